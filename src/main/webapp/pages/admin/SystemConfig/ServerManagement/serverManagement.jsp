<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Server management</title></head>
<body>
<h1>Server management</h1>
<p>Server: <%= application.getServerInfo() %></p>
</body>
</html>
