<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Attach files from this computer</title></head>
<body>
<h1>Attach files from this computer</h1>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:outAttachmentGroup>
<form method="post" action="<%= outattachmentgroup_linkuploadfiles %>" enctype="multipart/form-data">
<label>File <input type="file" name="File1"></label><br>
<label>File <input type="file" name="File2"></label><br>
<label>File <input type="file" name="File3"></label><br>
<button type="submit">Attach</button>

</form>
</dn:outAttachmentGroup>
</body>
</html>
