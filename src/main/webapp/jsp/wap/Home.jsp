<%@ page contentType="text/vnd.wap.wml; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="/WEB-INF/valnorel.tld" prefix="dn" %>
<?xml version="1.0"?>
<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" "http://www.wapforum.org/DTD/wml_1.1.xml">
<wml>
<card id="home" title="Home">
<dn:errorMessage><% if (errormessage_ispresent.booleanValue()) { %><p><%= errormessage_text %></p><% } %></dn:errorMessage>
<dn:infoMessage><% if (infomessage_ispresent.booleanValue()) { %><p><%= infomessage_text %></p><% } %></dn:infoMessage>
<dn:account><p>Welcome <%= account_fullname %></p></dn:account>
<p><a href="<%= request.getContextPath() %>/home.do?Action=Logout">Log out</a></p>
</card>
</wml>
