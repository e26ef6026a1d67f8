<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<!DOCTYPE html>
<html>
<head><title>Search</title></head>
<body>
<h1>Search</h1>
<form id="search" data-search-id="<c:out value='${searchId}'/>" data-started="<c:out value='${auditStartDate}'/>">
    <input type="hidden" name="searchFormModel" value="<c:out value='${encodedSearchFormModel}'/>">
</form>
</body>
</html>
