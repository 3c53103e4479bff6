<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html lang="${locale}">
<head><meta charset="UTF-8"><title>Anmeldung</title><style>.error { color: #c00; }</style></head>
<body>
<h1>Anmeldung</h1>
<c:if test="${error}"><p class="error">Die Anmeldung ist fehlgeschlagen. Bitte prüfen Sie Benutzername und Passwort.</p></c:if>
<form method="post" action="<c:url value='/login'/>">
	<p><label>Benutzername <input name="username" autocomplete="username" required autofocus></label></p>
	<p><label>Passwort <input type="password" name="password" autocomplete="current-password" required></label></p>
	<p><button type="submit">Anmelden</button></p>
</form>
</body>
</html>
