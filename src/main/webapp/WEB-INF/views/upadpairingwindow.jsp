<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html lang="de">
<head><meta charset="UTF-8"><title>Unterschriftenpad koppeln</title></head>
<body>
<h1>Unterschriftenpad koppeln</h1>
<c:choose>
<c:when test="${fn:startsWith(url, 'http') or fn:startsWith(url, '/')}">
	<p><a href="<c:out value='${url}'/>">Kopplung starten</a></p>
</c:when>
<c:otherwise><p>Keine gültige Adresse: <c:out value="${url}"/></p></c:otherwise>
</c:choose>
</body>
</html>
