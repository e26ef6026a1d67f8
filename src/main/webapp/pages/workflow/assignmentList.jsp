<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%@ taglib prefix="fmt" uri="jakarta.tags.fmt" %>
<!DOCTYPE html>
<html>
<head><title>Tasks of <c:out value="${realusername}"/></title></head>
<body>
<h1>Tasks of <c:out value="${realusername}"/></h1>
<p>${iMaxPageSize} tasks, ${iPageSize} a page</p>
<table id="task">
    <tr><th>Process</th><th>Description</th><th>Task</th><th>Since</th></tr>
    <c:forEach items="${assignments}" var="task">
        <tr>
            <td><c:out value="${task.processName}"/></td>
            <td><c:out value="${task.processDescription}"/></td>
            <td><c:out value="${task.activityName}"/></td>
            <td><fmt:formatDate value="${task.activityStart}" pattern="yyyy-MM-dd HH:mm"/></td>
        </tr>
    </c:forEach>
</table>
</body>
</html>
