<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html>
<head><title>LDAP servers</title></head>
<body>
<h1>LDAP servers</h1>
<c:if test="${not empty message}"><p class="${messageType}"><c:out value="${message}"/></p></c:if>
<table>
    <tr><th>Domain</th><th>Server</th><th>Port</th><th>Base</th><th></th></tr>
    <c:forEach items="${alDomains}" var="domain">
        <tr>
            <td><c:out value="${domain.domainName}"/></td>
            <td><c:out value="${domain.domainServerAdres}"/></td>
            <td>${domain.domainServerPort}</td>
            <td><c:out value="${domain.domainBaseSearch}"/></td>
            <td>
                <a href="${pageContext.request.contextPath}/EditDomain.do?domainId=${domain.id}">Edit</a>
                <a href="${pageContext.request.contextPath}/DeleteDomain.do?domainId=${domain.id}">Delete</a>
            </td>
        </tr>
    </c:forEach>
</table>
</body>
</html>
