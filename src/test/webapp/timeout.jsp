<%@ taglib prefix="t" uri="urn:com.cj.request:title" %>
[<t:title timeout="5000"/>]
