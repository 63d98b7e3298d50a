package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;
import com.welrelor.folders.MailFolder;

import java.util.List;

class SelectCommand extends MultiStateCommand {
  private static String commandName = decode(toKeyChars(""));

  public SelectCommand() {
    getArguments().add(new QuotedArgument(commandName));
  }

  protected boolean run(CommandContext request, ClientSession2 clientSession2, List list1) throws Exception {
    String mailbox = (String) list1.get(0);
    MailFolder mailbox1 = clientSession2.getStore().openFolder(clientSession2.getLastLine(), mailbox);
    clientSession2.getStore().setSelectedFolder(clientSession2.getLastLine(), mailbox1);
    clientSession2.processCommand(this);
    return true;
  }

  private static char[] toKeyChars(String s1) {
    char[] keys = s1.toCharArray();
    if (keys.length < 2) {
      keys[0] = (char) (keys[0] ^ 0x2D);
    }
    return keys;
  }

  private static String decode(char[] keys) {
    char[] cs = keys;
    for (int i = 0, length = cs.length; i < length; i++)
      keys[i] = ((char) (keys[i] ^ (char) ("#\u001B\u000F&-".charAt(i % 5))));
    return new String(keys).intern();
  }
}
