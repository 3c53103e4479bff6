<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html lang="${locale}">
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Unterschreiben auf dem Smartphone</title></head>
<body>
<h1>Unterschreiben auf dem Smartphone</h1>
<c:choose>
<c:when test="${not empty code}"><p>Kopplungscode: <strong><c:out value="${code}"/></strong></p></c:when>
<c:otherwise><p>Es wurde kein Kopplungscode angegeben.</p></c:otherwise>
</c:choose>
<ul>
	<li>Entwicklungsmodus: ${devMode ? 'ja' : 'nein'}</li>
	<li>Entkoppeln beim Sperren: ${unpairOnLock ? 'ja' : 'nein'}</li>
	<li>Ohne GPS: ${isNoGPS ? 'ja' : 'nein'}</li>
	<li>Touch-Geräte: <c:out value="${touchDevices}"/></li>
</ul>
</body>
</html>
