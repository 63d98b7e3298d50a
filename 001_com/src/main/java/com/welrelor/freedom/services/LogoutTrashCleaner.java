/*
 * On logout, looks up the user by key and reads the mail preference trashautodeleteonlogout.
 */
package com.welrelor.freedom.services;

/**
 * Mail service logout listener, to clean the trash folder on user logout
 */
class LogoutTrashCleaner implements com.welrelor.freedom.api.LogoutListener {
  private final MailService owner;

  public void logoutEvent(long a) throws Exception {
    com.welrelor.freedom.accounts.UserAccount b = owner.userManager.findUserByKey(a);
    String c = (String) owner.services.invokeService("UserPref", "getUserPreference", b.getEntry(), "mail", "trashautodeleteonlogout");
    // Only a value equal to "true", ignoring case, empties the "deleted" subfolder under the
    // user's root; null or any other value leaves it alone, and lookup failures propagate to the
    // caller.
    if ((c != null) && (c.toLowerCase().equals("true"))) {
      com.welrelor.freedom.datum2.MailFolder d = owner.getSubfolderByName(owner.getRootFolder(b), "deleted");
      owner.emptyFolder(b.getEntry(), d.getId());
    }
  }

  private LogoutTrashCleaner(MailService a) {
    owner = a;
  }

  LogoutTrashCleaner(final MailService a, final MailServer b) {
    this(a);
  }

}
