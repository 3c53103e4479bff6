<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html lang="${locale}">
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Anmeldung</title><style>.error { color: #c00; }</style></head>
<body>
<h1>Anmeldung</h1>
<c:if test="${error}"><p class="error">Die Anmeldung ist fehlgeschlagen. Bitte prüfen Sie Ihre Eingaben.</p></c:if>
<form method="post" action="<c:url value='/login'/>">
<c:choose>
<c:when test="${downloader}">
	<%-- Download aus der E-Mail: Benutzername mit Präfix Downloader_, Passwort ist die Transaktionsnummer --%>
	<p>Bitte geben Sie die Transaktionsnummer (TAN) ein, die Sie erhalten haben.</p>
	<input type="hidden" name="username" value="Downloader_Kunde">
	<p><label>TAN <input type="password" name="password" required autofocus></label></p>
</c:when>
<c:otherwise>
	<p><label>E-Mail-Adresse <input name="username" autocomplete="username" required autofocus></label></p>
	<p><label>Passwort <input type="password" name="password" autocomplete="current-password" required></label></p>
</c:otherwise>
</c:choose>
	<p><button type="submit">Anmelden</button></p>
</form>
<c:if test="${not downloader}"><p><a href="<c:url value='/extern/sendPW'/>">Neues Passwort zusenden</a></p></c:if>
</body>
</html>
