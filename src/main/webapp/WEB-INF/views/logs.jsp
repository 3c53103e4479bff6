<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<!DOCTYPE html>
<html lang="${locale}">
<head><meta charset="UTF-8"><title>Protokolle</title></head>
<body>
<h1>Protokolle</h1>
<table border="1">
<tr><th>Datei</th><th>Geändert</th><th>Größe (Bytes)</th><th></th></tr>
<c:forEach items="${logs}" var="l">
	<tr><td><a href="<c:url value='/admin/logreader'><c:param name='logfile' value='${l.name}'/></c:url>"><c:out value="${l.name}"/></a></td>
	<td><fmt:formatDate value="${l.date}" pattern="dd.MM.yyyy HH:mm:ss"/></td><td>${l.size}</td>
	<td><a href="<c:url value='/admin/logrollover'><c:param name='logfile' value='${l.name}'/></c:url>"
		onclick="fetch(this.href, { credentials: 'same-origin' }).then(function () { location.reload(); }); return false;">Neue Datei beginnen</a></td></tr>
</c:forEach>
</table>
<c:if test="${empty logs}"><p>Keine Protokolldateien gefunden.</p></c:if>
</body>
</html>
