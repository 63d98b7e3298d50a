<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Preferences</title></head>
<body>
<h1>Preferences</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<form method="post" action="<%= request.getContextPath() %>/home.do">
<input type="hidden" name="Action" value="UpdatePrefs">
<dn:preference name="web_defaultnrows">
<label>Rows per page <input type="text" name="web_defaultnrows" value="<%= preference_value == null ? "" : preference_value %>"></label><br>
</dn:preference>
<label>Layout <select name="web_layout"><dn:layoutList><option value="<%= layoutlist_id %>"><%= layoutlist_name %></option></dn:layoutList></select></label><br>
<dn:preference name="web_timezone">
<label>Time zone <input type="text" name="web_timezone" value="<%= preference_value == null ? "" : preference_value %>"></label><br>
</dn:preference>
<dn:preference name="web_i18nbundlecode">
<label>Language <input type="text" name="web_i18nbundlecode" value="<%= preference_value == null ? "" : preference_value %>"></label><br>
</dn:preference>
<button type="submit">OK</button>

</form>
<h2>Password</h2>
<form method="post" action="<%= request.getContextPath() %>/home.do">
<input type="hidden" name="Action" value="UpdatePassword">
<label>Current password <input type="password" name="password"></label><br>
<label>New password <input type="password" name="Password1"></label><br>
<label>New password again <input type="password" name="Password2"></label><br>
<button type="submit">OK</button>

</form>
</body>
</html>
