@param com.valdador.pwfl.webapp.maintenance.MaintenanceStatus model
@param String contextPath
@param String etag
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <meta name="etag" content="${etag}">
    <title>${model.status()}</title>
</head>
<body>
<h1>${model.status()}</h1>
<p><a href="${contextPath}/">${contextPath}/</a></p>
</body>
</html>
