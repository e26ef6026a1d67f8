<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html>
<head><title>My tasks</title></head>
<body>
<h1>My tasks</h1>
<c:if test="${not empty sessionScope.activityState}"><p>State: <c:out value="${sessionScope.activityState}"/></p></c:if>
<p><a href="${pageContext.request.contextPath}/ShowWorkListAction.do?redirect=ShowCalendar.do">Show the list</a></p>
</body>
</html>
