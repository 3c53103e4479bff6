<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Fehlerseite für Status 599 (Zugriffsfehler); Titel und Text legt InSignBaseService.handleExceptionsAsHTML in die Sitzung --%>
<!DOCTYPE html>
<html lang="de">
<head><meta charset="UTF-8"><title>Kein Zugriff</title></head>
<body>
<h1><c:out value="${not empty sessionScope.lastErrortitle ? sessionScope.lastErrortitle : 'Kein Zugriff'}"/></h1>
<p><c:out value="${not empty sessionScope.lastErrormessage ? sessionScope.lastErrormessage : requestScope['javax.servlet.error.message']}"/></p>
<p>Der Vorgang ist nicht verfügbar, abgelaufen oder bereits abgeschlossen, oder Ihre Sitzung ist abgelaufen.</p>
<p><a href="${pageContext.request.contextPath}/">Zur Startseite</a></p>
</body>
</html>
