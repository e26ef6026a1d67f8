<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html>
<head><title>Columns of the view</title></head>
<body>
<h1>Columns of the view</h1>
<ul>
    <c:forEach items="${viewVariableList}" var="variable">
        <li id="<c:out value='${variable.variableId}'/>"><c:out value="${variable.variableName}"/></li>
    </c:forEach>
</ul>
</body>
</html>
