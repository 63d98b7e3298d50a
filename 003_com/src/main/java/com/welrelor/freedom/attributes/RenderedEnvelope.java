/*
 * Fixes the text of a Message2 at creation, using the connection's target, when it has one, as the
 * primary value that render writes.
 */
package com.welrelor.freedom.attributes;

import com.welrelor.freedom.server.Connection2;
import com.welrelor.freedom.server.Jid;

public class RenderedEnvelope implements Envelope {
    private Connection2 context;
    private String rendered;

    public RenderedEnvelope(Connection2 context, Message2 message) {
        this.context = context;
        Jid target = context.getTarget();
        // Rendering happens once here, so later changes to the message or to the target do not
        // change toString.
        rendered = message.render(target == null ? null :
                target.toString());
    }

    public Connection2 getContext() {
        return context;
    }

    public String toString() {
        return rendered;
    }
}
