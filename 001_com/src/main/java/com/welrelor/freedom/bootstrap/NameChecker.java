package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.UserEntry;

/**
 * Checks the names that users give to the objects they share. A share name becomes part of the
 * "$owner$name" vroot of every link to it, so it may not be empty nor hold '$' or a slash.
 */
class NameChecker
{
    /** The user whose name is checked, named in the messages. */
    static String contextFor(UserEntry user)
    {
        return user.username;
    }

    /** The name without surrounding blanks, or a LocalizedException saying what is wrong. */
    static String validateName(String user, String kind, String name) throws LocalizedException
    {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.length() == 0)
            throw new LocalizedException("Please enter a name");
        for (int i = 0; i < trimmed.length(); i++)
        {
            char c = trimmed.charAt(i);
            if (c == '$' || c == '/' || c == '\\')
                throw new LocalizedException("Invalid character in name, in position {0}", new Object[] { new Integer(i + 1) });
        }
        return trimmed;
    }
}
