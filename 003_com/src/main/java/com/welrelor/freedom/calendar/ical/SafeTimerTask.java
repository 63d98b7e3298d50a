package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.Log;

import java.util.TimerTask;

/**
 * Wraps a TimerTask by catching and logging all
 * Throwables (like Exceptions).
 *
 * The start and end of the wrapped task are logged at level 2.
 * A Throwable thrown by the task is reported to the runtime state,
 * which is then told to recover. After every run the runtime error
 * state is checked; when it is set, the task is logged at level 0
 * and the runtime state is told to recover as well.
 */
class SafeTimerTask extends TimerTask {

    private TimerTask task;

    private static String[] strings = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
    };

    SafeTimerTask(TimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            Log.logLevel(2, strings[1] + task.getClass().getName());
            task.run();
            Log.logLevel(2, strings[0] + task.getClass().getName());
        }
        catch (Throwable e) {
            try
            {
                RuntimeState.getService().logError(e);
            }
            catch(Throwable t)
            {
                Log.logErrorAtLevel(0, t);
            }
            try
            {
                RuntimeState.getService().shutdown();
            }
            catch(Throwable t)
            {
                Log.logErrorAtLevel(0, t);
            } 
        }
        if(RuntimeState.getService().getState() != 0)
        {
            try
            {
                Log.logLevel(0, strings[2] + task.getClass().getName() + "");
            }
            catch(Throwable t)
            {
                Log.logErrorAtLevel(0, t);
            }
            try
            {
                RuntimeState.getService().shutdown();
            }
            catch(Throwable t)
            {
                Log.logErrorAtLevel(0, t);
            }
        }
    }

    private static char[] toChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= 12;
        }
        return c;
    }

    // XOR-decodes the characters with a repeating five-value key.
    private static String decode(char[] c) {
        int i = 0;
        for(int l=c.length;i<l;i++) {
            int k = 0;
            switch(i % 5) {
                case 0: k = 100; break;
                case 1: k = 75; break;
                case 2: k = 81; break;
                case 3: k = 47; break;
                default: k = 12;
            }
            c[i] = (char)(c[i] ^ k);
        }
        return new String(c).intern();
    }
}
