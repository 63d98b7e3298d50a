<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Login</title></head>
<body>
<h1>Login</h1>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<script>
// hpassword = Base64 of the digest of UTF-16LE(LoginToken + password), as HomeHandler checks it
async function hashLogin(f) {
  var s = f.LoginToken.value + f.password.value;
  var b = new Uint8Array(s.length * 2);
  for (var i = 0; i < s.length; i++) { var c = s.charCodeAt(i); b[2 * i] = c & 255; b[2 * i + 1] = c >> 8; }
  var d = new Uint8Array(await crypto.subtle.digest('SHA-1', b));
  f.hpassword.value = btoa(String.fromCharCode.apply(null, d));
  f.submit();
}
</script>
<form method="post" action="<%= request.getContextPath() %>/home.do" onsubmit="hashLogin(this); return false;">
<input type="hidden" name="Action" value="Login">
<input type="hidden" name="LoginToken" value="<%= request.getAttribute("Home_LoginToken") %>">
<input type="hidden" name="hpassword" value="">
<label>User name <input type="text" name="username"></label><br>
<label>Password <input type="password" name="password"></label><br>
<button type="submit">Log in</button>
</form>
</body>
</html>
