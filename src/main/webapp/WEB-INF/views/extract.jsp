<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html lang="${locale}">
<head><meta charset="UTF-8"><title>Extraktion</title></head>
<body>
<h1>Unterschriebene Dokumente extrahieren</h1>
<p><a href="${ctx}/admin">Zurück zur Administration</a></p>
<form id="filter" method="get" action="${ctx}/admin/extract">
	<label>Von (TT.MM.JJJJ) <input name="startdate" value="<c:out value='${startdate}'/>"></label>
	<label>Bis (TT.MM.JJJJ) <input name="enddate" value="<c:out value='${enddate}'/>"></label>
	<label>Benutzer <input name="userfilter" value="<c:out value='${userfilter}'/>"></label>
	<button type="submit">Filter übernehmen</button>
</form>
<p><a href="<c:url value='/admin/sessions.json'><c:param name='startdate' value='${startdate}'/><c:param name='enddate' value='${enddate}'/><c:param name='userfilter' value='${userfilter}'/></c:url>">Betroffene Vorgänge anzeigen (JSON)</a></p>
<p><button type="button" id="start">Extraktion starten</button> <span id="progress"></span></p>
<script>
document.getElementById('start').addEventListener('click', function () {
	var id = String(Date.now()), out = document.getElementById('progress');
	var query = new URLSearchParams(new FormData(document.getElementById('filter')));
	query.set('id', id);
	var opts = { method: 'POST', credentials: 'same-origin', headers: { 'X-Requested-With': 'XMLHttpRequest' } };
	var timer = setInterval(function () {
		fetch('${ctx}/admin/extractionprogress?id=' + id, { credentials: 'same-origin', headers: { 'Accept': 'application/json' } })
			.then(function (r) { return r.json(); })
			.then(function (d) { if (d.progressprecent >= 0) out.textContent = Math.round(d.progressprecent) + ' % ' + d.message; });
	}, 1000);
	this.disabled = true;
	fetch('${ctx}/admin/extractsigned?' + query, opts).then(function (r) {
		clearInterval(timer);
		if (!r.ok) throw new Error('HTTP ' + r.status);
		out.innerHTML = '<a href="${ctx}/admin/extractionfile?id=' + id + '">ZIP-Datei herunterladen</a>';
	}).catch(function (e) { clearInterval(timer); out.textContent = 'Fehler: ' + e.message; });
});
</script>
</body>
</html>
