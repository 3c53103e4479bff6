<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html lang="de">
<head><meta charset="UTF-8"><title>Hilfe</title></head>
<body>
<h1>Hilfe</h1>
<h2>Dokumente lesen</h2>
<p>Alle Seiten eines Dokuments werden untereinander angezeigt. Über „Dokument herunterladen“ erhalten Sie das Dokument als Datei.
Muss ein Dokument gelesen werden, bestätigen Sie dies mit „Gelesen bestätigen“.</p>
<c:if test="${not hideFillOut}">
<h2>Dokumente ausfüllen</h2>
<p>Formularfelder werden vor dem Unterschreiben ausgefüllt; Pflichtfelder müssen einen Wert haben.</p>
</c:if>
<h2>Unterschreiben</h2>
<p>Klicken Sie auf ein markiertes Unterschriftsfeld oder auf „Unterschreiben“. Unterschreiben Sie mit Maus, Finger oder Stift
in der weißen Fläche und wählen Sie „Unterschrift speichern“. Mit „Löschen“ beginnen Sie neu.</p>
<h2>Abschließen</h2>
<c:choose>
<c:when test="${extern}">
<p>Wenn Sie alle Dokumente bearbeitet haben, wählen Sie „Weiter zum Abschluss“ und dann „Bearbeitung abschließen“.
Ihr Berater erhält die Dokumente anschließend zurück.</p>
</c:when>
<c:otherwise>
<p>Wenn alle Pflichtunterschriften geleistet sind, beenden Sie den Vorgang mit „Vorgang beenden“.</p>
</c:otherwise>
</c:choose>
<p><a href="javascript:history.back()">Zurück</a></p>
</body>
</html>
