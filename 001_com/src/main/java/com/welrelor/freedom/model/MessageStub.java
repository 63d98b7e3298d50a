/*
 * Empty MailMessage subclass that adds no state or behavior to its parent.
 */
package com.welrelor.freedom.model;

public class MessageStub extends MailMessage
{

    public MessageStub()
    {
    }

}
