<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html lang="de">
<head><meta charset="UTF-8"><title>Einstellungen</title></head>
<body>
<h1>Alle Einstellungen</h1>
<p><a href="${pageContext.request.contextPath}/admin">Zurück zur Administration</a></p>
<table border="1">
<tr><th>Bereich</th><th>Schlüssel</th><th>Wert</th><th>Standard</th><th>Typ</th><th>Beschreibung</th></tr>
<c:forEach items="${appData.configurationElement}" var="e">
	<tr><td><c:out value="${e.tag}"/></td><td><c:out value="${e.key}"/></td><td><c:out value="${e.value}"/></td>
	<td><c:out value="${e.defaultValue}"/></td><td><c:out value="${e.type}"/></td><td><c:out value="${e.description}"/></td></tr>
</c:forEach>
</table>
</body>
</html>
