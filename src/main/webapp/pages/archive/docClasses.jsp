<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html>
<head><title>Document classes</title></head>
<body>
<h1>Document classes</h1>
<table>
    <tr><th>Class</th><th>Description</th></tr>
    <c:forEach items="${alDocClasses}" var="docClass" end="${iPageSize - 1}">
        <tr>
            <td><c:out value="${docClass.name}"/></td>
            <td><c:out value="${docClass.description}"/></td>
        </tr>
    </c:forEach>
</table>
<c:if test="${alDocClasses.size() > iPageSize}"><p>${alDocClasses.size() - iPageSize} more</p></c:if>
</body>
</html>
