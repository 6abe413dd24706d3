<%@ include file="/WEB-INF/header.jspf" %>
<jsp:useBean id="caConfigBean" class="cgn.cbadmin.bean.GetCaConfigBean" />
<jsp:useBean id="log4jBean" class="cgn.cbadmin.bean.Log4jBean" />
<jsp:useBean id="cicaConfigBean" class="cgn.cbadmin.bean.GetCicaConfigBean" />
<jsp:useBean id="blfConfigBean" class="cgn.cbadmin.bean.BLFConfigBean" />
<h1>Traces</h1>
<%
ArrayList<CADescriptor> descriptors = null;
try {
	descriptors = caConfigBean.getAllCAAppList();
} catch (java.io.IOException e) {
	out.println("<p>Error: " + CaUtil.noCBStarterConnection + "</p>");
}
%>
<form method="post" action="PermanentTraceControlServlet"><table border="1"><tr><th>Adapter</th><th>Running</th><th>Applications</th><th>Trace mode</th><th>Log</th></tr>
<%
if (descriptors != null) for (CADescriptor ca : descriptors) {
	String key = "t*" + ca.getCaName() + "#" + ca.getCaPort();
	String mode = ca.getPermanentTrace() ? "bind" : ca.getStoppedTrace() ? "stop" : "auto";
%>
<tr><td><%= ca.getCaName() %></td><td><%= ca.getRunning() %></td><td><%= ca.getCaApps() %></td>
 <td><input type="hidden" name="<%= key %>" value="<%= mode %>"><select name="<%= key %>*trace_selection">
 <% for (String m : new String[] {"auto", "bind", "stop"}) { %><option<%= m.equals(mode) ? " selected" : "" %>><%= m %></option><% } %></select></td>
 <td><% for (int logId = 0; logId <= 2; logId++) { %>
  <a href="LogServlet?logId=<%= logId %>&caName=<%= ca.getCaName() %>&ajax=false"><%= new String[] {"log", "trace", "all"}[logId] %></a>
  (<a href="LogServlet?logId=<%= logId %>&caName=<%= ca.getCaName() %>&ajax=true">more</a>,
  <a href="LogServlet?logId=<%= logId %>&caName=<%= ca.getCaName() %>&action=clear&caPort=<%= ca.getCaPort() %>">clear</a>)
 <% } %></td></tr>
<% } %>
</table><input type="submit" value="Change trace modes"></form>
<h2>Component logs</h2>
<form method="post" action="Log4jModifyServlet"><table border="1"><tr><th>Component</th><th>Level</th><th>Backups</th><th>File size</th></tr>
<% for (Log4jComponent component : log4jBean.getAllLog4jPropertiesComponents()) { int id = component.getComponent().getId(); %>
<tr><td><%= component.getComponent().getName() %><input type="hidden" name="componentName<%= id %>" value="<%= component.getComponent().getName() %>"></td>
 <td><select name="level<%= id %>"><% for (String level : Log4jBean.levels) { %><option<%= level.equals(component.getLogLevel()) ? " selected" : "" %>><%= level %></option><% } %></select></td>
 <td><input name="MaxBackupIndex<%= id %>" value="<%= component.getMaxBackupIndex() %>"></td>
 <td><input name="MaxFileSize<%= id %>" value="<%= component.getMaxFileSize() %>"><select name="MaxFileUnit<%= id %>">
 <% for (String unit : Log4jBean.sizeUnits) { %><option<%= unit.equals(component.getMaxFileUnit()) ? " selected" : "" %>><%= unit %></option><% } %></select></td></tr>
<% } %>
</table><button name="reset" value="no">Change</button> <button name="reset" value="yes">Reset to defaults</button></form>
<h2>CICA log</h2>
<%
try {
	Map<String, String> cica = cicaConfigBean.getCicaConfig().getMap();
%>
<form method="post" action="CicaModifyLogServlet"><input type="hidden" name="CICA_ADMIN_PORT" value="<%= cica.get("CICA_ADMIN_PORT") %>">
 Files <input name="LOG_DEFAULT_MAX_FILES" value="<%= cica.get("LOG_DEFAULT_MAX_FILES") %>"> size <input name="LOG_DEFAULT_MAX_FILE_SIZE" value="<%= cica.get("LOG_DEFAULT_MAX_FILE_SIZE") %>">
 <select name="MaxFileUnitDebug"><% for (String unit : GetCicaConfigBean.sizeUnits) { %><option<%= unit.equals("MB") ? " selected" : "" %>><%= unit %></option><% } %></select>
 Message files <input name="LOG_MSG_MAX_FILES" value="<%= cica.get("LOG_MSG_MAX_FILES") %>"> size <input name="LOG_MSG_MAX_FILE_SIZE" value="<%= cica.get("LOG_MSG_MAX_FILE_SIZE") %>">
 <select name="MaxFileUnitTrace"><% for (String unit : GetCicaConfigBean.sizeUnits) { %><option<%= unit.equals("MB") ? " selected" : "" %>><%= unit %></option><% } %></select>
 Level <select name="LOG_LEVEL"><% for (Map.Entry<String, Integer> level : GetCicaConfigBean.logLevelUnits.entrySet()) { %><option value="<%= level.getValue() %>"<%= String.valueOf(level.getValue()).equals(cica.get("LOG_LEVEL")) ? " selected" : "" %>><%= level.getKey() %></option><% } %></select>
 <input type="submit" value="Change"></form>
<a href="CicaModifyLogServlet?reset=yes">Reset CICA log settings to defaults</a>
<%
} catch (Exception e) {
	out.println("<p>Error: the CICA configuration could not be read.</p>");
}
BLFBean blf = blfConfigBean.getBLFConfig();
%>
<h2>BLF log</h2>
<% if (blf == null) { %><p>Error: the BLF configuration could not be read.</p><% } else { %>
<form method="post" action="BLFModifyLogServlet">Size <input name="BLF_LOG_DEFAULT_MAX_FILE_SIZE" value="<%= blf.getLog_fsize() %>">
 <select name="MaxFileUnitDebug"><% for (String unit : BLFConfigBean.sizeUnits) { %><option<%= unit.equals("MB") ? " selected" : "" %>><%= unit %></option><% } %></select>
 Level <select name="BLF_LOG_LEVEL"><% for (Map.Entry<String, Integer> level : BLFConfigBean.logLevelUnits.entrySet()) { %><option value="<%= level.getValue() %>"<%= level.getValue() == (blf.isLog_enabled() ? blf.getLog_level() : 0) ? " selected" : "" %>><%= level.getKey() %></option><% } %></select>
 <input type="submit" value="Change"></form>
<a href="BLFModifyLogServlet?reset=yes">Reset BLF log settings to defaults</a>
<% } %>
</body></html>
