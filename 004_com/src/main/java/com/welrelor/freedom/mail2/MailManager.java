package com.welrelor.freedom.mail2;

import java.io.File;

/**
 * The web-mail service of the newer server (its operations are called through MailManager.instance,
 * which is not written yet). Here only what the other classes read of it so far: the control-flow
 * flag that the services test in their loops and branches (it stays false) and the folder under
 * which the users' mail folders lie.
 */
public class MailManager {
    public static MailManager instance;
    public static boolean loopBreakFlag;
    public static File rootDir;
}
