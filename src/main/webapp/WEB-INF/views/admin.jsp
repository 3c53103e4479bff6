<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html lang="${locale}">
<head><meta charset="UTF-8"><title>Administration</title>
<style>.error { color: #c00; } td { vertical-align: top; } small { color: #555; }</style>
</head>
<body>
<h1>Administration</h1>
<p><a href="${ctx}/admin">Übersicht</a> | <a href="${ctx}/admin/table">Alle Einstellungen</a>
| <a href="${ctx}/admin/extract">Extraktion</a> | <a href="${ctx}/admin/logs">Protokolle</a>
| <a href="${ctx}/docs">API-Dokumentation</a> | <a href="${ctx}/admin/systemcheck.json">Systemprüfung</a>
| <a href="${ctx}/admin/inSign_Konfiguration.properties">Konfiguration exportieren</a>
| <a href="${ctx}/admin/apply">Konfiguration übernehmen</a>
| <a href="${ctx}/admin/resetAll" onclick="return confirm('Alle Einstellungen auf die Standardwerte zurücksetzen?')">Alle zurücksetzen</a>
| <a href="${ctx}/logout">Abmelden</a></p>
<c:if test="${not empty fn:trim(err)}"><p class="error"><c:out value="${err}"/></p></c:if>

<p>Bereiche:
<c:forEach items="${appData.configurationElementTags}" var="t">
	<a href="<c:url value='/admin'><c:param name='tag' value='${t}'/></c:url>"><c:out value="${t}"/></a>
</c:forEach></p>
<p>Konfigurationsdatei: <c:out value="${appData.saveFileLocation}"/></p>

<c:if test="${tag != 'start'}">
<form id="settings" method="post" action="${ctx}/admin">
<c:forEach items="${appData.configurationElementTags}" var="t">
<c:if test="${t == tag}">
<h2><c:out value="${t}"/></h2>
<table>
<c:forEach items="${appData.configurationElement}" var="e" varStatus="s">
<c:if test="${e.tag == t}">
	<tr><td><label for="ce${s.index}"><c:out value="${e.key}"/></label></td>
	<td><c:choose>
	<c:when test="${not empty e.possibleValues or e.type == appData.m_boolean}">
		<select id="ce${s.index}" name="configurationElement[${s.index}].value">
		<c:forEach items="${not empty e.possibleValues ? e.possibleValues : fn:split('true,false', ',')}" var="v">
			<option value="${fn:escapeXml(v)}" ${v == e.value ? 'selected' : ''}><c:out value="${v}"/></option>
		</c:forEach>
		</select>
	</c:when>
	<c:otherwise>
		<input id="ce${s.index}" name="configurationElement[${s.index}].value" value="${fn:escapeXml(e.value)}" size="60">
	</c:otherwise>
	</c:choose>
	<br><small><c:out value="${e.description}"/> (Standard: <c:out value="${e.defaultValue}"/>)</small></td></tr>
</c:if>
</c:forEach>
</table>
</c:if>
</c:forEach>
<p><button type="submit">Speichern</button> <span id="result"></span></p>
</form>
<script>
document.getElementById('settings').addEventListener('submit', function (ev) {
	ev.preventDefault();
	var out = document.getElementById('result');
	fetch(this.action, { method: 'POST', credentials: 'same-origin', body: new URLSearchParams(new FormData(this)),
		headers: { 'X-Requested-With': 'XMLHttpRequest', 'Accept': 'application/json' } })
		.then(function (r) { return r.json(); })
		.then(function (d) { out.textContent = d.error ? 'Fehler: ' + d.message : 'Gespeichert.'; })
		.catch(function (e) { out.textContent = 'Fehler: ' + e.message; });
});
</script>
</c:if>

<h2>Konfiguration importieren</h2>
<form method="post" action="${ctx}/admin/import" enctype="multipart/form-data">
	<input type="file" name="file" required> <button type="submit">Importieren</button>
</form>
</body>
</html>
