<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html>
<head><title>System rights</title></head>
<body>
<h1>System rights</h1>
<p class="${messageType}"><c:out value="${message}"/></p>
<table>
    <tr><th>User or group</th><th>Group</th><th>Right</th></tr>
    <c:forEach items="${alSystemProtection}" var="right">
        <tr><td><c:out value="${right.ownerName}"/></td><td>${right.group}</td><td><c:out value="${right.level}"/></td></tr>
    </c:forEach>
</table>
</body>
</html>
