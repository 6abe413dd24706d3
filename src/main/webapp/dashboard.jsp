<%@ include file="/WEB-INF/header.jspf" %>
<%@ page import="cgn.config.message.ConfigMsg, cgn.csta.configdbclient.ConfigDBClient" %>
<jsp:useBean id="caConfigBean" class="cgn.cbadmin.bean.GetAllCaConfigBean" />
<jsp:useBean id="versionBean" class="cgn.cbadmin.bean.GetVersionBean" />
<jsp:useBean id="markerBean" class="cgn.cbadmin.bean.V6MarkerBean" />
<h1>Connectivity adapters</h1>
<%
Map<String, String> profiles = new TreeMap<String, String>();
try {
	ConfigDBClient profileClient = new ConfigDBClient("cbadmin");
	for (ConfigMsg.ComponentEntry profile : profileClient.getComponents(profileClient.getComponentTypeId("ca4000_temp"))) {
		for (ConfigMsg.ConfigurationEntry entry : profileClient.getAllConfiguration(profile.getIdComponent(), null)) {
			if (entry.getName().equals("PROFILE_NAME")) profiles.put(profile.getName(), entry.getValue());
		}
	}
} catch (Exception e) {
	out.println("<p>Error: the profiles could not be read.</p>");
}
ArrayList<CaConfig> caConfigs = new ArrayList<CaConfig>();
try {
	caConfigs = caConfigBean.getAllCaConfig();
} catch (java.io.IOException e) {
	out.println("<p>Error: " + CaUtil.noCBStarterConnection + "</p>");
}
HashMap<String, HashMap<String, String>> caPropsList = new HashMap<String, HashMap<String, String>>();
Map<String, String> appAttribs = (Map<String, String>) session.getAttribute("appAttribs");
session.removeAttribute("appAttribs");
for (CaConfig ca : caConfigs) {
	String name = ca.getCaName();
	int port = ca.getCaPort();
	HashMap<String, String> props = new HashMap<String, String>();
	props.put("TCP_PORT", String.valueOf(port));
	caPropsList.put(name, props);
%>
<h2><%= name %><%= name.equals(session.getAttribute("caName")) ? " (selected)" : "" %></h2>
<p>Status: <%= ca.getStatus() %>, running: <%= ca.getRunning() %>, admin port: <%= port %>, link <%= ca.getGwLink() %>,
 sub-app <%= ca.getGwSubApp() %>, profile: <%= ca.getProfileName() %><%= ca.getProfileChanged() ? " (changed)" : "" %>,
 offered mode needed: <%= ca.getOfferedModeNeeded() %></p>
<form method="post" action="GetConfigRequestServlet"><input type="hidden" name="caName" value="<%= name %>"><input type="submit" value="Select"></form>
<form method="post" action="StartStopCaServlet"><input type="hidden" name="caName" value="<%= name %>">
 <button name="action" value="start">Start</button> <button name="action" value="stop">Stop</button> <button name="action" value="forceStop">Force stop</button>
 <a href="StartStopCaServlet?action=restart&caName=<%= name %>">Restart</a></form>
<form method="post" action="RemoveCaServlet"><input type="hidden" name="caName" value="<%= name %>"><input type="submit" value="Delete adapter"></form>
<form method="post" action="ModifyCAInitCfgServlet"><input type="hidden" name="editCA_name" value="<%= name %>">
 Link <input name="editCA_link" value="<%= ca.getGwLink() %>"> Sub-app <input name="editCA_subapp" value="<%= ca.getGwSubApp() %>">
 Profile <select name="editCA_profile"><% for (String table : profiles.keySet()) { %><option value="<%= table %>"<%= profiles.get(table).equals(ca.getProfileName()) ? " selected" : "" %>><%= profiles.get(table) %></option><% } %></select>
 Apply the profile's entries <select name="editCA_profileChange"><option value="no">no</option><option value="yes">yes</option></select>
 <input type="submit" value="Change"></form>
<form method="post" action="ModifyCAExtCfgServlet"><input type="hidden" name="caName" value="<%= name %>"><input type="hidden" name="profileName" value="<%= ca.getProfileName() %>">
<% for (Map.Entry<String, Boolean> flag : new TreeMap<String, Boolean>(ca.getExtFunctionality()).entrySet()) { %>
 <label><input type="checkbox" name="extFunctionality" value="<%= flag.getKey() %>"<%= flag.getValue() ? " checked" : "" %>><%= flag.getKey() %></label>
 <input type="hidden" name="old_<%= flag.getKey() %>" value="<%= flag.getValue() ? 1 : 0 %>">
<% } %> <input type="submit" value="Change extended functionality"></form>
<table border="1"><tr><th>Application</th><th>TCP port</th><th>Allowed IP</th><th>External DNIS</th><th>Connected</th><th></th></tr>
<% for (AppConfig app : ca.getCaApps()) { %>
<tr><td><%= app.getAppName() %></td><td><%= app.getAppPort() %></td><td><%= app.getAllowedIP() %></td><td><%= app.getExtDNIS() %></td><td><%= app.getConnected() %></td>
 <td><a href="CaAppModifyServlet?caName=<%= name %>&appId=<%= app.getAppId() %>">Edit</a>
 <a href="CaAppDeleteServlet?caName=<%= name %>&appId=<%= app.getAppId() %>&caPort=<%= port %>">Delete</a></td></tr>
<% } %></table>
<%
	if (appAttribs != null && name.equals(session.getAttribute("caName"))) {
		for (String key : appAttribs.keySet()) {
			if (!key.startsWith("APP_NAME_")) continue;
			String n = key.substring("APP_NAME_".length());
%>
<form method="post" action="CaAppModifyServlet"><input type="hidden" name="editApp_caName" value="<%= name %>"><input type="hidden" name="editApp_caPort" value="<%= port %>"><input type="hidden" name="appId" value="<%= key %>">
<% for (String field : new String[] {"APP_NAME", "TCP_PORT", "TCP_ALLOWED_IP", "USE_EXTERNAL_DNIS"}) { %>
 <%= field %> <input name="<%= field %>" value="<%= appAttribs.get(field + "_" + n) %>"><input type="hidden" name="old_<%= field %>" value="<%= appAttribs.get(field + "_" + n) %>">
<% } %> <input type="submit" value="Change application"></form>
<%
		}
	}
%>
<form method="post" action="AddNewCAAppServlet"><input type="hidden" name="newApp_caName" value="<%= name %>"><input type="hidden" name="newApp_caPort" value="<%= port %>">
 New application <input name="APP_NAME"> TCP port <input name="TCP_PORT"> Allowed IP <input name="TCP_ALLOWED_IP" value="0.0.0.0">
 External DNIS <select name="USE_EXTERNAL_DNIS"><option>0</option><option>1</option></select> <input type="submit" value="Add application"></form>
<form method="post" action="GetStatisticsDataServlet"><input type="hidden" name="caName" value="<%= name %>"><input type="hidden" name="cbDriverPort" value="<%= port %>"><input type="submit" value="Statistics"></form>
<a href="ClearStatsServlet?cbDriverPort=<%= port %>">Clear statistics</a> |
<a href="OfferedModeServlet?link=<%= ca.getGwLink() %>&subApp=<%= ca.getGwSubApp() %>">Offered mode</a> |
<a href="SysdiagServlet?caName=<%= name %>">Diagnostics</a>
<form method="post" action="UpdateDeviceListServlet"><input type="hidden" name="caName" value="<%= name %>"><input type="hidden" name="TCP_PORT" value="<%= port %>"><input type="submit" value="Switching devices changed"></form>
<form method="post" action="OfferedModeServlet"><input type="hidden" name="link" value="<%= ca.getGwLink() %>"><input type="hidden" name="subApp" value="<%= ca.getGwSubApp() %>">
 Offered mode <select name="offeredMode"><option>ON</option><option>OFF</option></select> <input type="submit" value="Set"></form>
<% } session.setAttribute("caPropsList", caPropsList); %>
<h2>New connectivity adapter</h2>
<form method="post" action="AddNewCAServlet">Name <input name="newCA_name"> Link <input name="newCA_link"> Sub-app <input name="newCA_subapp">
 Profile <select name="newCA_profile"><% for (String table : profiles.keySet()) { %><option value="<%= table %>"><%= profiles.get(table) %></option><% } %></select>
 <input type="submit" value="Add adapter"></form>
<h2>Host</h2>
<%
versionBean.setServletContext(application);
versionBean.setCaPropsList(caPropsList);
if (caPropsList.containsKey(session.getAttribute("caName"))) versionBean.setCaName((String) session.getAttribute("caName"));
String[] labels = {"CBStarter", "Adapter driver", "Switch", "Installed package", "cbadmin"};
for (int i = 0; i < labels.length; i++) {
	String version;
	try {
		version = i == 0 ? versionBean.getCbStarterVersion() : i == 1 ? versionBean.getAnyCbDriverVersion()
			: i == 2 ? versionBean.getHiPathVersion() : i == 3 ? versionBean.getMainVersion() : versionBean.getCbAdminVersion();
	} catch (Exception e) {
		version = "not available";
	}
	out.println("<p>" + labels[i] + " version: " + version + "</p>");
}
%>
<p>CSTA status: <%= markerBean.getCstaStatus() %></p>
<p><a href="SysdiagServlet">Diagnostics of the host</a> | <a href="RedirectToSsoXCIServlet">XCI</a> | <a href="GetNewCAFormDataServlet">New adapter form data (JSON)</a></p>
<form method="post" action="GetCaDataAsyncServlet"><input type="submit" value="Adapters (JSON)"></form>
<form method="post" action="GetAllCADataServlet"><input type="submit" value="Adapter configuration (JSON)"></form>
</body></html>
