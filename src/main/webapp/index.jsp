<html><head><title>cbadmin</title></head><body>
<h1>cbadmin</h1>
<%
if (session.getAttribute("AuthServletResponse") != null) out.println("<p>" + session.getAttribute("AuthServletResponse") + "</p>");
session.removeAttribute("AuthServletResponse");
if (request.getParameter("errorMsg") != null) out.println("<p>" + request.getParameter("errorMsg") + "</p>");
%>
<form method="post" action="AuthServlet">Password: <input type="password" name="password"> <input type="submit" value="Log in"></form>
</body></html>
