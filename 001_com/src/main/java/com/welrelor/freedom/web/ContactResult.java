package com.welrelor.freedom.web;

import com.welrelor.freedom.model.Payload;

/**
 * Carries an error and a payload; the marker argument only selects the package-visible
 * constructor.
 */
class ContactResult
{
  Exception error;
  Payload blockNav;
  
  ContactResult(MailServlet handler, Placeholder marker) {
    this(handler);
  }
  
  private ContactResult(MailServlet handler) {}
}
