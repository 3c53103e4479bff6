<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html lang="de">
<head><meta charset="UTF-8"><title>API-Dokumentation</title></head>
<body>
<h1>API-Dokumentation</h1>
<p>Version: <c:out value="${version}"/> | <a href="?type=public">öffentlich</a> | <a href="?type=private">intern</a> | <a href="?type=both">alle</a></p>
${index}
<c:forEach items="${methods}" var="m">
${m}
</c:forEach>
</body>
</html>
