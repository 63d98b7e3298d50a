<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Search contacts</title></head>
<body>
<h1>Search contacts</h1>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Home">Home</a> | <a href="<%= request.getContextPath() %>/mail.do?Action=ViewBase">Mail</a> | <a href="<%= request.getContextPath() %>/calendar.do?Action=ViewBase">Calendar</a> | <a href="<%= request.getContextPath() %>/contact.do?Action=ViewBase">Contacts</a> | <a href="<%= request.getContextPath() %>/file.do?Action=ViewBase">Files</a> | <a href="<%= request.getContextPath() %>/mboard.do?Action=ViewBase">Message boards</a> | <a href="<%= request.getContextPath() %>/whitelist.do?Action=ViewBase">White list</a> | <a href="<%= request.getContextPath() %>/home.do?Action=EditPrefs">Preferences</a> | <a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:contactSearch>
<table class="contactSearch">
<tr><th>contactsearch_linknew</th><td><a href="<%= contactsearch_linknew %>">contactsearch_linknew</a></td></tr>
<tr><th>contactsearch_linkexecute</th><td><a href="<%= contactsearch_linkexecute %>">contactsearch_linkexecute</a></td></tr>
</table>
<form method="post" action="<%= contactsearch_linkexecute %>">
<% String matchTypes = "<option value=\"0\" selected>contains</option><option value=\"1\">contains the words in this order</option><option value=\"2\">contains any of the words</option><option value=\"3\">begins with</option><option value=\"4\">is exactly</option>"; %>
<label>Name <input type="text" name="first"></label><br><label>match type <select name="MatchName"><%= matchTypes %></select></label><br>
<label>Company <input type="text" name="company"></label><br><label>match type <select name="MatchCompany"><%= matchTypes %></select></label><br>
<label>Notes <input type="text" name="notes"></label><br><label>match type <select name="MatchNotes"><%= matchTypes %></select></label><br>
<label>E-mail <input type="text" name="email"></label><br><label>match type <select name="MatchEmail"><%= matchTypes %></select></label><br>
<label>Address <input type="text" name="address"></label><br><label>match type <select name="MatchAddress"><%= matchTypes %></select></label><br>
<label>Department <input type="text" name="department"></label><br><label>match type <select name="MatchDepartment"><%= matchTypes %></select></label><br>
<label>Custom 1 <input type="text" name="custom1"></label><br><label>match type <select name="MatchCustom1"><%= matchTypes %></select></label><br>
<label>Custom 2 <input type="text" name="custom2"></label><br><label>match type <select name="MatchCustom2"><%= matchTypes %></select></label><br>
<label>Custom 3 <input type="text" name="custom3"></label><br><label>match type <select name="MatchCustom3"><%= matchTypes %></select></label><br>
<label>Custom 4 <input type="text" name="custom4"></label><br><label>match type <select name="MatchCustom4"><%= matchTypes %></select></label><br>
<button type="submit">Search</button>

</form>
</dn:contactSearch>
</body>
</html>
