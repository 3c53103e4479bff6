<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html lang="${locale}">
<head><meta charset="UTF-8"><title>Einstellungen</title></head>
<body>
<h1>Einstellungen</h1>
<p>Vorgang: <c:out value="${session.displayname}"/> (<c:out value="${session.id}"/>)</p>
<p>Berater: <c:out value="${user.fullName}"/> &lt;<c:out value="${user.email}"/>&gt;</p>
<p>Angemeldet als: <c:out value="${securityInfo.userName}"/></p>
<h2>Oberfläche</h2>
<table>
<c:forEach items="${guiProperties}" var="p">
	<tr><td><c:out value="${p.key}"/></td><td><c:out value="${p.value}"/></td></tr>
</c:forEach>
</table>
<c:if test="${fn:startsWith(callbackurl, 'http') or fn:startsWith(callbackurl, '/')}">
	<p><a href="<c:out value='${callbackurl}'/>">Zurück</a></p>
</c:if>
</body>
</html>
