<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title></title></head>
<body>
${htmlFragment}
</body>
</html>
