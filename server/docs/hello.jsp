<html><body>
<% Integer n = (Integer) session.getAttribute("n"); n = n == null ? new Integer(1) : new Integer(n.intValue() + 1); session.setAttribute("n", n); %>
Hello <%= request.getParameter("name") %>, visit <%= n %>.
</body></html>
