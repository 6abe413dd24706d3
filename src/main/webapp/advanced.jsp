<%@ include file="/WEB-INF/header.jspf" %>
<%@ page import="cgn.config.message.ConfigMsg" %>
<jsp:useBean id="advancedBean" class="cgn.cbadmin.bean.AdvancedConfigBean" />
<h1>Advanced configuration</h1>
<%
String ct = request.getParameter("ct") == null ? "-1" : request.getParameter("ct");
String c = request.getParameter("c") == null ? "-1" : request.getParameter("c");
int add = request.getParameter("add") == null ? 0 : Integer.parseInt(request.getParameter("add"));
%>
<p>Component types:
<% for (ConfigMsg.ComponentTypeEntry type : advancedBean.getComponentTypes()) { %>
 <a href="advanced.jsp?ct=<%= type.getIdComponentType() %>"><%= type.getName() %></a>
<% } %></p>
<% if (!ct.equals("-1")) { %>
<p>Components:
<% for (ConfigMsg.ComponentEntry component : advancedBean.getComponents(ct)) { %>
 <a href="advanced.jsp?ct=<%= ct %>&c=<%= component.getIdComponent() %>"><%= component.getName() %></a>
<% } %></p>
<form method="post" action="AddComponentServlet"><input type="hidden" name="ct" value="<%= ct %>">New component <input name="name"> <input type="submit" value="Add"></form>
<%
	List<ConfigMsg.ConfigurationEntry> entries = advancedBean.getConfigurations(c, ct);
	session.setAttribute("configurationEntries", entries);
	Map<String, String> texts = advancedBean.getLanguageResources(entries, request.getLocale());
%>
<form method="post" action="AdvancedConfigServlet"><input type="hidden" name="ct" value="<%= ct %>"><input type="hidden" name="c" value="<%= c %>">
<table border="1"><tr><th>Name</th><th>Value</th><th>Description</th><th>Delete</th></tr>
<% for (ConfigMsg.ConfigurationEntry entry : entries) { String key = entry.getIdConfigEntry() + "*" + entry.getName(); %>
<tr><td><%= entry.getName() %></td>
 <td><input name="configuration*<%= key %>" value="<%= entry.getValue() %>"><input type="hidden" name="type*<%= key %>" value="<%= entry.getFlags() %>"></td>
 <td><%= texts != null && texts.get(entry.getDescription()) != null ? texts.get(entry.getDescription()) : "" %></td>
 <td><input type="checkbox" name="delete" value="<%= key %>"></td></tr>
<% } for (int i = 0; i < add; i++) { %>
<tr><td><input name="name<%= i %>"></td><td><input name="value<%= i %>"></td><td></td><td></td></tr>
<% } %>
</table>
<% if (!c.equals("-1")) { %><input type="submit" value="Save"> <a href="advanced.jsp?ct=<%= ct %>&c=<%= c %>&add=<%= add + 1 %>">one more entry</a><% } %></form>
<% } %>
<form method="post" action="ExportAdvancedConfigServlet"><input type="hidden" name="ct" value="<%= ct %>"><input type="hidden" name="c" value="<%= c %>"><input type="submit" value="Export"></form>
<form method="post" action="ImportAdvancedConfigServlet" enctype="multipart/form-data"><input type="hidden" name="ct" value="<%= ct %>"><input type="hidden" name="c" value="<%= c %>">
 <input type="file" name="importFile"> <label><input type="checkbox" name="keep" value="yes"> keep the entries the file does not hold</label> <input type="submit" value="Import"></form>
</body></html>
