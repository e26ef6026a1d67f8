<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html>
<head><title>LDAP server</title></head>
<body>
<h1>LDAP server</h1>
<form method="post" action="${pageContext.request.contextPath}/ChangeDomain.do">
    <input type="hidden" name="domainId" value="<c:out value='${domainForm.domainId}'/>">
    <c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
    <c:forEach items="domainName,domainServer,domainServerPort,domainUser,domainBaseSearch,usernameTemplate,usernameMapping,firstnameMapping,lastnameMapping,emailMapping,memberMapping,memberOfMapping,userAttributeMapping,groupAttributeMapping,numberMapping" var="field">
        <label>${field} <input name="${field}" value="<c:out value='${domainForm[field]}'/>"></label><br>
    </c:forEach>
    <label>domainUserPassword <input name="domainUserPassword" type="password" placeholder="unchanged"></label><br>
    <c:forEach items="domainSpnego,ldapOverSsl,startTLS" var="field">
        <label>${field} <input name="${field}" type="checkbox" value="true" ${domainForm[field] ? 'checked' : ''}></label><br>
    </c:forEach>
    <button type="submit">Save</button>
</form>
</body>
</html>
