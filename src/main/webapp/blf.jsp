<%@ include file="/WEB-INF/header.jspf" %>
<jsp:useBean id="blfConfigBean" class="cgn.cbadmin.bean.BLFConfigBean" />
<h1>BLF</h1>
<p>Version: <%= blfConfigBean.getBLFversion() %>, running: <%= blfConfigBean.getBlfRunning() %></p>
<form method="post" action="EnableDisableBLFServlet"><button name="action" value="start">Start</button> <button name="action" value="stop">Stop</button></form>
<% BLFBean blf = blfConfigBean.getBLFConfig(); if (blf == null) { %><p>Error: the BLF configuration could not be read.</p><% } else { %>
<form method="post" action="BLFModifyServlet">
 CA port <input name="CA_PORT" value="<%= blf.getCstaport() %>">
 <label><input type="checkbox" name="srv_overwrite"> BLF port</label> <input name="BLF_PORT" value="<%= blf.getListenport() %>">
 <label><input type="checkbox" name="time_overwrite"> Sync time</label> <input name="SYNC_HOUR" value="<%= blf.getSyncHour() %>">:<input name="SYNC_MINUTE" value="<%= blf.getSyncMinute() %>">
 SSL <select name="SSL_ENABLED"><option value="0">off</option><option value="1"<%= blf.isSslEnabled() ? " selected" : "" %>>on</option></select>
 <input type="submit" value="Change"></form>
<p>Sync user: <%= blf.getSyncUsername() %></p>
<% } %>
<form method="post" action="BLFSyncServlet"><input type="hidden" name="sync_now" value="yes"><input type="submit" value="Synchronize now"></form>
<form method="post" action="BLFSysdiagServlet"><input type="submit" value="Download BLF logs"></form>
<a href="BLFSysdiagServlet?action=clear">Clear BLF logs</a>
</body></html>
