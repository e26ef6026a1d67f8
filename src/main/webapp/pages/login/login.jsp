<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html>
<head><title>Sign in</title><script src="${pageContext.request.contextPath}/wro/login.js"></script></head>
<body>
<h1>Sign in</h1>
<c:if test="${not empty message}"><p class="message"><c:out value="${message}"/></p></c:if>
<c:if test="${not hideLoginForm}">
    <form method="post" action="${pageContext.request.contextPath}/api/authentication/login">
        <label>User <input name="username" autofocus></label><br>
        <label>Password <input name="password" type="password"></label><br>
        <c:if test="${setDomain == 'TRUE'}">
            <label>Domain
                <select name="domain">
                    <option value="">(local user)</option>
                    <c:forEach items="${alDomains}" var="domain">
                        <option value="${domain.id}"><c:out value="${domain.domainName}"/></option>
                    </c:forEach>
                </select>
            </label><br>
        </c:if>
        <input type="hidden" name="redirectUrl" value="<c:out value='${redirectUrl}'/>">
        <c:if test="${not empty _csrf}"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:if>
        <button type="submit">Sign in</button>
    </form>
</c:if>
<div id="authenticators"></div>
<c:if test="${showAutoLogin}">
    <p><a href="${pageContext.request.contextPath}/Login.do">Sign in automatically</a></p>
</c:if>
<script>
    for (const button of JSON.parse('<c:out value="${authenticationButtons}"/>'.replace(/&#034;/g, '"'))) {
        const form = document.createElement('form');
        form.method = button.redirectType === 'POST' ? 'post' : 'get';
        form.action = button.url;
        const submit = document.createElement('button');
        submit.textContent = button.label;
        form.appendChild(submit);
        document.getElementById('authenticators').appendChild(form);
    }
</script>
</body>
</html>
