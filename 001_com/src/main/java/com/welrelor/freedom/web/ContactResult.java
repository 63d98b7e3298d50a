/*
 * Carries an error and a mail message; neither constructor assigns them, so both fields start as
 * null.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.MailMessage;

class ContactResult
{
  Exception error;
  MailMessage blockNav;
  
  ContactResult(MailServlet handler, Placeholder marker) {
    this(handler);
  }
  
  private ContactResult(MailServlet handler) {}
}
