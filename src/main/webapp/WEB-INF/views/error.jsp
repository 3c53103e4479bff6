<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html lang="de">
<head><meta charset="UTF-8"><title>Fehler</title></head>
<body>
<h1>Fehler</h1>
<p>Der Demo-Vorgang konnte nicht gestartet werden. Details stehen im Protokoll des Servers.</p>
<p><a href="${pageContext.request.contextPath}/">Zur Startseite</a></p>
</body>
</html>
