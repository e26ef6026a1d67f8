<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Views</title></head>
<body>
<h1>Views</h1>
</body>
</html>
