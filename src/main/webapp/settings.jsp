<%@ include file="/WEB-INF/header.jspf" %>
<%@ page import="org.apache.http.NameValuePair" %>
<jsp:useBean id="trustedIpsBean" class="cgn.cbadmin.bean.GetTrustedIpsBean" />
<jsp:useBean id="keystoreBean" class="cgn.cbadmin.bean.GetKeystoreContent" />
<% if ("trustedips".equals(request.getParameter("site"))) { %>
<h1>Trusted addresses</h1>
<p>IPv4 addresses, address/bits (8-30), address/netmask or lower-case DNS names.</p>
<%
	List<String> addresses = new ArrayList<String>();
	if (trustedIpsBean.getIps() != null) addresses.addAll(trustedIpsBean.getIps());
	if (request.getParameter("drop") != null) addresses.remove(Integer.parseInt(request.getParameter("drop")));
	if (request.getParameter("add") != null || addresses.isEmpty()) addresses.add("");
%>
<form method="post" action="ModifyTrustedAddresses">
<% for (int i = 0; i < addresses.size(); i++) { %>
 <p><input name="address_<%= i %>" value="<%= addresses.get(i) %>"> <a href="settings.jsp?site=trustedips&drop=<%= i %>">leave out</a></p>
<% } %>
 <input type="submit" value="Save"> <a href="settings.jsp?site=trustedips&add=1">one more address</a></form>
<h2>Certificates</h2>
<ul><% String usedAlias = keystoreBean.getUsedAlias(); for (NameValuePair certificate : keystoreBean.getCertificates()) { %>
 <li><%= certificate.getName() %>: <%= certificate.getValue() %><%= certificate.getName().equals(usedAlias) ? " (used by the server)" : "" %></li>
<% } %></ul>
<% } else { %>
<h1>Password</h1>
<form method="post" action="ChangePasswordServlet">Current password <input type="password" name="actpassword">
 New password <input type="password" name="password"> <input type="submit" value="Change"></form>
<% } %>
</body></html>
