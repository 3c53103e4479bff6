<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Hauptseite: Unterschreiben, Zusammenfassung, Vorgangsverwaltung und Zusammenfassung der Fernbearbeitung --%>
<!DOCTYPE html>
<html lang="de">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Dokumente unterschreiben</title>
<style>
	body { font-family: sans-serif; margin: 1em; }
	.page { position: relative; max-width: 900px; margin: 0 0 1em; border: 1px solid #999; }
	.page img.pageimg { display: block; width: 100%; }
	.field { position: absolute; border: 2px dashed #c00; background: rgba(255, 255, 0, .3); cursor: pointer; box-sizing: border-box; }
	.field.signed { border: 1px solid #090; background: none; cursor: default; }
	.field img { width: 100%; height: 100%; object-fit: contain; }
	#pad { position: fixed; left: 0; top: 0; right: 0; bottom: 0; background: rgba(0, 0, 0, .5); }
	#pad > div { background: #fff; max-width: 640px; margin: 10vh auto; padding: 1em; }
	#pad canvas { width: 100%; border: 1px solid #333; touch-action: none; background: #fff; }
	.error { color: #c00; }
</style>
<c:if test="${not empty customerstyles}"><style>${customerstyles}</style></c:if>
</head>
<body>
<c:choose>

<%-- Fernbearbeitung: Zusammenfassung für den Kunden (InSignExternService) --%>
<c:when test="${showExternSummary}">
	<h1>Zusammenfassung</h1>
	<p>Vorgang vom <c:out value="${extdate}"/>, Absender: <c:out value="${extsender}"/></p>
	<c:if test="${not empty extsubject}"><h2><c:out value="${extsubject}"/></h2></c:if>
	<c:if test="${not empty exttext}"><p><c:out value="${exttext}"/></p></c:if>
	<p>Dokumente: ${commaSepratedDocList}</p>
	<ul>
	<c:forEach items="${dokumente}" var="d">
		<li><a href="<c:url value='/get/document'><c:param name='sessionid' value='${session.id}'/><c:param name='docid' value='${d.id}'/><c:param name='externtoken' value='${externtoken}'/></c:url>"><c:out value="${d.displayname}"/></a></li>
	</c:forEach>
	</ul>
	<c:choose>
	<c:when test="${externBearbeitungFinished}">
		<p>Die Bearbeitung ist abgeschlossen<c:if test="${not empty summary.externTimestamp}"> (<c:out value="${summary.externTimestamp}"/>)</c:if>. Vielen Dank!</p>
		<c:if test="${eMailBerater}"><p>Ihr Berater wurde per E-Mail benachrichtigt.</p></c:if>
	</c:when>
	<c:otherwise>
		<p><a href="<c:url value='/index'><c:param name='sessionid' value='${session.id}'/></c:url>">Zurück zu den Dokumenten</a></p>
		<form method="post" action="<c:url value='/extern/bearbeitung/fertig'/>">
			<input type="hidden" name="sessionid" value="<c:out value='${session.id}'/>">
			<input type="hidden" name="clientInfo" value="{}">
			<p>Dokumente per E-Mail mitsenden:
				<label><input type="radio" name="withDocuments" value="true" checked> ja</label>
				<label><input type="radio" name="withDocuments" value="false"> nein</label></p>
			<button type="submit">Bearbeitung abschließen</button>
		</form>
	</c:otherwise>
	</c:choose>
</c:when>

<%-- Zusammenfassung (InSignViewController.zusammenfassung) --%>
<c:when test="${processStep == 'zusammenfassung'}">
	<h1>Zusammenfassung: <c:out value="${session.displayname}"/></h1>
	<p>Kunde: <c:out value="${session.displaycustomer}"/>, Berater: <c:out value="${user.fullName}"/></p>
	<p>Abgeschlossene Dokumente: ${signeddocs}, ausgehändigte Dokumente: ${origdocs}</p>
	<ul>
	<c:forEach items="${session.documentList}" var="d">
		<li><a href="<c:url value='/get/document'><c:param name='sessionid' value='${session.id}'/><c:param name='docid' value='${d.id}'/></c:url>"><c:out value="${d.displayNameWithExtension}"/></a></li>
	</c:forEach>
	</ul>
	<p><a href="<c:url value='/index'><c:param name='sessionid' value='${session.id}'/></c:url>">Zurück zu den Dokumenten</a>
	<c:if test="${fromVV}"> | <a href="<c:url value='/load'><c:param name='sessionid' value='${session.id}'/></c:url>">Zur Vorgangsverwaltung</a></c:if>
	| <a href="<c:url value='/configure/beenden'><c:param name='sessionid' value='${session.id}'/></c:url>">Vorgang beenden</a></p>
</c:when>

<%-- Vorgangsverwaltung (InSignViewController.load / loadForOffline) --%>
<c:when test="${isVorgangsverwaltung}">
	<h1>Vorgangsverwaltung</h1>
	<c:choose>
	<c:when test="${not empty session}">
		<p>Vorgänge von <c:out value="${user.fullName}"/>:</p>
		<ul id="vv" data-ctx="${pageContext.request.contextPath}" data-sessionid="<c:out value='${session.id}'/>"></ul>
		<p id="status"></p>
		<script src="<c:url value='/js/insign.js'/>"></script>
	</c:when>
	<c:otherwise><p>Es ist kein Vorgang geladen.</p></c:otherwise>
	</c:choose>
</c:when>

<%-- Unterschreiben (InSignViewController.index, auch als /embeddedsigpad) --%>
<c:when test="${not empty sessionid}">
	<h1><c:out value="${session.displayname}"/></h1>
	<p>Kunde: <c:out value="${session.displaycustomer}"/>, Berater: <c:out value="${user.fullName}"/></p>
	<p id="status"></p>
	<div id="insign" data-ctx="${pageContext.request.contextPath}" data-sessionid="<c:out value='${sessionid}'/>" data-docid="<c:out value='${param.docid}'/>"></div>
	<p>
	<c:choose>
	<c:when test="${modus == 'extern'}">
		<a href="<c:url value='/extern/summary'><c:param name='sessionid' value='${sessionid}'/></c:url>">Weiter zum Abschluss</a>
		| <a href="<c:url value='/extern/hilfe'/>">Hilfe</a>
	</c:when>
	<c:otherwise>
		<a href="<c:url value='/zusammenfassung'><c:param name='sessionid' value='${sessionid}'/></c:url>">Zusammenfassung</a>
		| <a href="<c:url value='/configure/beenden'><c:param name='sessionid' value='${sessionid}'/></c:url>">Vorgang beenden</a>
		| <a href="<c:url value='/hilfe'/>">Hilfe</a>
	</c:otherwise>
	</c:choose>
	</p>
	<div id="pad" hidden>
		<div>
			<p id="padtitle"></p>
			<canvas width="600" height="200"></canvas>
			<p><button type="button" data-act="save">Unterschrift speichern</button>
			<button type="button" data-act="clear">Löschen</button>
			<button type="button" data-act="cancel">Abbrechen</button></p>
		</div>
	</div>
	<script src="<c:url value='/js/insign.js'/>"></script>
</c:when>

<c:otherwise>
	<h1>Kein Vorgang</h1>
	<p>Es wurde kein Vorgang angegeben.</p>
</c:otherwise>
</c:choose>
<c:if test="${showImpressum}"><footer><spring:message code="impressum.text" text="" htmlEscape="false"/></footer></c:if>
</body>
</html>
