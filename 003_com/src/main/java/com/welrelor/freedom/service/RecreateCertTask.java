package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.Task;

class RecreateCertTask implements Task
{
    final long userId;
    final CertLoginListener certLoginListener;

    RecreateCertTask(CertLoginListener certLoginListener, long userId)
    throws Exception
    {
        this.certLoginListener = certLoginListener;
        this.userId = userId;
    }

    public void execute() throws Exception {

          UserAccount userClass = RuntimeState.getService().getSettings().loadUserClassById(userId);
          UserKey userKey = userClass.getUserKey();

          // check the flag
          boolean pref = UserPreferenceService.instance.getUserPreferenceBoolean(userKey, encodedStrings[1], encodedStrings[0], false);
          if (pref)
          {
              UserPreferenceService.instance.deleteUserPreference(userKey, encodedStrings[1], encodedStrings[0]);
              certLoginListener.service.ensureDefaultCert(userClass.getUserKey());
          }
    }

    private static String[] encodedStrings = 
      {
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      };

    private static char[] xorToChars(String value)
       {
       char[] result = value.toCharArray();
       if (result.length < 2)
          result[0] = (char)(result[0] ^ 'B');

       return result;
       }

    private static String xorToString(char[] value)
       {
       for (int i = 0, j = value.length ; j > i ; ++i)
          value[i] = (char)(value[i] ^ ("|:,\u0001B").charAt(i % 5));

       return new String(value).intern();
       }
}
