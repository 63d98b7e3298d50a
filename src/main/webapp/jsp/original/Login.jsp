<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<html>
<head><title>Login</title></head>
<body>
<h1>Login</h1>
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p class="error"><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p class="info"><%= infomessage_text %></p><% } %></dn:infoMessage>
<script>
// hpassword = Base64 of the SHA-1 of UTF-16LE(LoginToken + password), as HomeHandler checks it (crypto.subtle is https-only)
function hashLogin(f) {
  var s = f.LoginToken.value + f.password.value, b = [], h = [0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0];
  function rol(x, n) { return x << n | x >>> 32 - n; }
  for (var i = 0; i < s.length; i++) b.push(s.charCodeAt(i) & 255, s.charCodeAt(i) >> 8);
  var bits = b.length * 8;
  for (b.push(128); b.length % 64 != 56;) b.push(0);
  b.push(0, 0, 0, 0, bits >>> 24, bits >> 16 & 255, bits >> 8 & 255, bits & 255);
  for (var o = 0; o < b.length; o += 64) {
    var w = [], v = h.slice();
    for (var t = 0; t < 80; t++) {
      w[t] = t < 16 ? b[o + 4 * t] << 24 | b[o + 4 * t + 1] << 16 | b[o + 4 * t + 2] << 8 | b[o + 4 * t + 3] : rol(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
      var x = v[1], y = v[2], z = v[3], k = t < 20 ? (x & y | ~x & z) + 0x5A827999 : t < 40 ? (x ^ y ^ z) + 0x6ED9EBA1
        : t < 60 ? (x & y | x & z | y & z) + 0x8F1BBCDC : (x ^ y ^ z) + 0xCA62C1D6;
      v = [rol(v[0], 5) + k + v[4] + w[t] | 0, v[0], rol(x, 30), y, z];
    }
    for (i = 0; i < 5; i++) h[i] = h[i] + v[i] | 0;
  }
  for (s = '', i = 0; i < 20; i++) s += String.fromCharCode(h[i >> 2] >>> 24 - 8 * (i & 3) & 255);
  f.hpassword.value = btoa(s);
}
</script>
<form method="post" action="<%= request.getContextPath() %>/home.do" onsubmit="hashLogin(this)">
<input type="hidden" name="Action" value="Login">
<input type="hidden" name="LoginToken" value="<%= request.getAttribute("Home_LoginToken") %>">
<input type="hidden" name="hpassword" value="">
<label>User name <input type="text" name="username"></label><br>
<label>Password <input type="password" name="password"></label><br>
<button type="submit">Log in</button>
</form>
</body>
</html>
