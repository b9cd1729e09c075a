<%@ taglib prefix="t" uri="urn:com.cj.request:title" %>
[<t:title host="${param.u}" name='<%= request.getParameter ("n") %>' password='<%= request.getParameter ("p") %>'/>]
