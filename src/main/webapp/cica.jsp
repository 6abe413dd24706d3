<%@ include file="/WEB-INF/header.jspf" %>
<jsp:useBean id="cicaConfigBean" class="cgn.cbadmin.bean.GetCicaConfigBean" />
<h1>CICA</h1>
<p>Running: <%= CicaRunningBean.isCicaRunning() %></p>
<form method="post" action="StartStopCicaServlet"><button name="action" value="start">Start</button> <button name="action" value="stop">Stop</button>
 <a href="StartStopCicaServlet?action=restart">Restart</a></form>
<%
try {
	CicaConfigEntry cica = cicaConfigBean.getCicaConfig();
%>
<table border="1"><% for (Map.Entry<String, String> entry : new TreeMap<String, String>(cica.getMap()).entrySet()) { %>
<tr><td><%= entry.getKey() %></td><td><%= entry.getValue() %></td></tr><% } %></table>
<p><a href="<%= cica.getLink() %>">Advanced configuration</a></p>
<form method="post" action="CicaModifyServlet">CA port <input name="CA_PORT" value="<%= cica.getMap().get("CA_PORT") %>">
 <input type="hidden" name="CICA_ADMIN_PORT" value="<%= cica.getMap().get("CICA_ADMIN_PORT") %>"> <input type="submit" value="Change"></form>
<%
} catch (Exception e) {
	out.println("<p>Error: the CICA configuration could not be read.</p>");
}
%>
</body></html>
