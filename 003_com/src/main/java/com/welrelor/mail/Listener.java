package com.welrelor.mail;

public interface Listener
{
    /**
     * Handle the given event.
     * @param  event    the event to handle
     */
    public void handle(
        Event2 event
    );
}
