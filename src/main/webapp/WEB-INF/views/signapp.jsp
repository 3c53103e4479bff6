<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Unterschreiben ohne App (InSignAppViewController.signapp): koppelt mit dem Code aus dem Link und unterschreibt, was der Berater anfordert (js/insign.js) --%>
<!DOCTYPE html>
<html lang="${locale}">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Unterschreiben auf dem Smartphone</title>
<style>
	body { font-family: sans-serif; margin: 1em; }
	#pad canvas { width: 100%; border: 1px solid #333; touch-action: none; background: #fff; }
	.error { color: #c00; }
</style>
</head>
<body>
<h1>Unterschreiben auf dem Smartphone</h1>
<c:choose>
<c:when test="${not empty code}">
	<p id="status"></p>
	<div id="signapp" data-ctx="${pageContext.request.contextPath}" data-code="<c:out value='${code}'/>"
		data-messages="<c:out value='${messages}'/>" data-key="<c:out value='${checksumKey}'/>"></div>
	<div id="pad" hidden>
		<p id="padtitle"></p>
		<canvas width="600" height="200"></canvas>
		<p><button type="button" data-act="save">Unterschrift senden</button>
		<button type="button" data-act="clear">Löschen</button>
		<button type="button" data-act="cancel">Abbrechen</button></p>
	</div>
	<script src="<c:url value='/webjars/jsencrypt/3.3.2/bin/jsencrypt.min.js'/>"></script>
	<script src="<c:url value='/js/insign.js'/>"></script>
</c:when>
<c:otherwise><p>Es wurde kein Kopplungscode angegeben.</p></c:otherwise>
</c:choose>
</body>
</html>
