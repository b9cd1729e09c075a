<%@ taglib prefix="t" uri="urn:com.cj.request:title" %>
[<t:title host="${param.u}">body</t:title>]
