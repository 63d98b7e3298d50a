/*
 * declares an empty package-private class with no members
 */
package com.welrelor.freedom.web;

 class MailServlet$0
 {
 }
