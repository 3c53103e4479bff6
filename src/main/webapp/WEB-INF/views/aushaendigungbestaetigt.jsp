<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html lang="de">
<head><meta charset="UTF-8"><title>Empfang bestätigt</title></head>
<body>
<h1>Vielen Dank</h1>
<p>Der Empfang der Dokumente wurde bestätigt.</p>
</body>
</html>
