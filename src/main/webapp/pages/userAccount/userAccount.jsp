<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html>
<head><title>My account</title></head>
<body>
<h1>My account</h1>
<ul>
    <c:forEach items="${tabMenuItems}" var="tab">
        <li id="${tab.key}"><a href="${pageContext.request.contextPath}${tab.path}"><c:out value="${tab.label}"/></a></li>
    </c:forEach>
</ul>
</body>
</html>
