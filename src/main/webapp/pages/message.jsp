<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html>
<head><title><c:out value="${message}"/></title></head>
<body>
<p class="message"><c:out value="${message}"/></p>
</body>
</html>
