<%@ taglib prefix="t" uri="urn:com.cj.request:title" %>
[<t:title host="${param.u}" encoding="ISO-8859-1"/>]
