<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html lang="de">
<head><meta charset="UTF-8"><title>Fehler</title></head>
<body>
<h1>Es ist ein Fehler aufgetreten</h1>
<p>Die Seite konnte in Ihrem Browser nicht ausgeführt werden. Bitte laden Sie die Seite neu oder verwenden Sie einen aktuellen Browser.</p>
</body>
</html>
