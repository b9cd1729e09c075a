<%@ taglib prefix="t" uri="urn:com.cj.request:title" %>
<p>Printed: <t:title host="${param.url}">this body is not shown</t:title></p>
<p>Stored: <t:title id="pageTitle" host="${param.url}"/><%= pageTitle %></p>
