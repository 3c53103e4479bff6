<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html lang="de">
<head><meta charset="UTF-8"><title>Elektronische Unterschrift</title></head>
<body>
<h1>Elektronische Unterschrift</h1>
<ul>
	<li><a href="${pageContext.request.contextPath}/anmelden">Anmelden</a> (Administration, Protokolle)</li>
	<li><a href="${pageContext.request.contextPath}/docs">API-Dokumentation</a></li>
</ul>
</body>
</html>
