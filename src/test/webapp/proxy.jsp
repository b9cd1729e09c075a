<%@ taglib prefix="t" uri="urn:com.cj.request:title" %>
[<t:title host="http://title.invalid/p" proxyHost="127.0.0.1" proxyPort="${param.port}"/>]
