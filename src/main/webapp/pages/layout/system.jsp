<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<c:set var="tile" value="${requestScope['org.apache.struts.taglib.tiles.CompContext']}"/>
<!DOCTYPE html>
<html>
<head>
    <title><c:out value="${tile.getAttribute('title')}"/></title>
    <script src="${pageContext.request.contextPath}/wro/system.js"></script>
</head>
<body>
${tile.getAttribute('body')}
</body>
</html>
