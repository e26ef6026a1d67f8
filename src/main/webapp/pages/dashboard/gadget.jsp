<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html>
<head><title><c:out value="${gadgetInstance.name}"/></title></head>
<body>
<h1><c:out value="${gadgetInstance.name}"/></h1>
<p><c:out value="${gadgetInstance.description}"/></p>
<div id="gadget" data-id="<c:out value="${gadgetId}"/>" data-url="<c:out value="${gadgetUrl}"/>"
     data-audit-start="<c:out value="${auditStartDate}"/>" data-gadget="<c:out value="${gadget}"/>"></div>
</body>
</html>
