/*
 * TimerTask wrapper that logs, with the wrapped task's class name, before and after that task
 * runs. Any Throwable from the task is reported to the RuntimeContext, and a restart is requested;
 * each of those recovery calls is guarded, so a failure there is only logged. After the run,
 * whether it succeeded or failed, a non-zero context state logs a message and requests another
 * restart.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.LogFacade;

import java.util.TimerTask;

class LoggingTimerTask extends TimerTask {
    private TimerTask task;
    private static String[] strings = new String[]{
            decode(toXorChars(""
            )), decode(toXorChars("" +
            "")), decode(toXorChars(""))
    };

    LoggingTimerTask(TimerTask cmd) {
        task = cmd;
    }

    public void run() {
        try {
            LogFacade.log(2, strings[0] +
                    task.getClass().getName());
            task.run();
            LogFacade.log(2, strings[1] +
                    task.getClass().getName());
        } catch (Throwable t) {
            try {
                RuntimeContext.getContext().reportError(t);
            } catch (Throwable t2) {
                // Errors from reporting are logged at level 0 and swallowed, so the restart below
                // is still attempted.
                LogFacade.logError(0, t2);
            }
            try {
                RuntimeContext.getContext().restart();
            } catch (Throwable t2) {
                LogFacade.logError(0, t2);
            }
        }

        // This check runs after both success and failure, so a failed run with a non-zero state
        // requests restart twice.
        if (RuntimeContext.getContext().getState() != 0) {
            try {
                LogFacade.log(0, strings[2] +
                        task.getClass().getName() + "");
            } catch (Throwable e) {
                LogFacade.logError(0, e);
            }
            try {
                RuntimeContext.getContext().restart();
            } catch (Throwable e) {
                LogFacade.logError(0, e);
            }
        }
    }

    // A single-character string gets an extra XOR pass before decoding.
    private static char[] toXorChars(String s) {
        char[] ac = s.toCharArray();
        if (ac.length < 2) {
            ac[0] ^= 'C';
        }
        return ac;
    }

    // Reverses the rotating XOR applied to the string constants.
    private static String decode(char[] ac) {
        char ac2[] = ac;
        int j = ac2.length;
        for (int i = 0; j > i; i++) {
            char c = ac2[i];
            int k;
            // The key repeats every five characters: index 6 gives 6 % 5 = 1, so the key is 13.
            switch (i % 5) {
                case 0: // '\0'
                    k = 7;
                    break;

                case 1: // '\001'
                    k = 13;
                    break;

                case 2: // '\002'
                    k = 71;
                    break;

                case 3: // '\003'
                    k = 108;
                    break;

                default:
                    k = 67;
                    break;
            }
            ac2[i] = (char) (c ^ k);
        }

        return (new String(ac2)).intern();
    }
}
