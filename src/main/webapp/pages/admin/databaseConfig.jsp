<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Database setup</title></head>
<body>
<h1>Database setup</h1>
<p>The system runs on its embedded database. Keep it, or move to a PostgreSQL server.</p>
<form id="embedded">
    <button type="submit">Keep the embedded database</button>
</form>
<form id="standalone">
    <label>JDBC URL <input name="url" value="jdbc:postgresql://localhost:5432/pwfl" size="50"></label><br>
    <label>User <input name="user"></label><br>
    <label>Password <input name="password" type="password"></label><br>
    <button type="submit">Use this PostgreSQL database</button>
</form>
<p id="result"></p>
<script>
    const api = '${pageContext.request.contextPath}/api/init/database/';
    const csrf = {'${_csrf.headerName}': '${_csrf.token}'};
    const result = document.getElementById('result');
    document.getElementById('embedded').onsubmit = async event => {
        event.preventDefault();
        await fetch(api + 'embedded', {method: 'POST', headers: csrf});
        location.href = '${pageContext.request.contextPath}/';
    };
    document.getElementById('standalone').onsubmit = async event => {
        event.preventDefault();
        const response = await fetch(api + 'standalone', {
            method: 'POST',
            headers: {...csrf, 'Content-Type': 'application/json'},
            body: JSON.stringify(Object.fromEntries(new FormData(event.target)))
        });
        const validation = await response.json();
        result.textContent = !validation.success ? 'The database cannot be reached with these settings.'
            : validation.restarting ? 'Saved. The system restarts on the new database.'
            : 'Saved. Restart the server to use the new database.';
    };
</script>
</body>
</html>
