/*
 * Handles a signed-in user's mail identities: listing them, loading one into a form, saving one,
 * and deleting one or several. BaseServlet obtains an IdentityAction through createHandler. Its
 * dispatch stores the user's key and then compares the action name against entries of a constant
 * table to pick the matching method. Each method reads request parameters through
 * getLocalizedString and calls the remote service or the application context with that key. It
 * then stores the results as request attributes and selects a view. Save and both deletes finish
 * by re-running the list step, so each of them ends on the identity list.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.remote.RequestResponse;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.RandomUtil;

import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class IdentityServlet extends BaseServlet
{
  static final String paramName = decryptString(decodeString(""));
  /**
   * Static, so one value is shared by every instance of this servlet; each initialize call
   * overwrites it with the container's name for the servlet.
   */
  public static String servletName;

  @Override
  protected RequestHandler createHandler()
  {
    // Each call returns a new IdentityAction, so the userKey that dispatch caches belongs to that
    // handler alone.
    return new IdentityAction();
  }

  @Override
  public void initialize(ServletConfig config)
    throws ServletException
  {
    super.initialize(config);
    servletName = config.getServletName();
  }

  public static final String attrName = decryptString(decodeString(""));
  public static final String namespace = decryptString(decodeString(""));
  public static final String attachmentName = decryptString(decodeString(""));
  public static final String identityName = decryptString(decodeString(""));
  public static final String sortName = decryptString(decodeString(""));
  public static final String folderName = decryptString(decodeString(""));
  /**
   * A shared zero-length array that callers can use instead of allocating an empty String array
   * each time.
   */
  public static final String[] emptyNames = new String[0];

  // First step of decoding a string constant
  private static char[] decodeString(String string)
  {
    // toCharArray returns a new array, so the in-place XOR here and in decryptString never alters
    // the literal itself.
    char[] result = string.toCharArray();
    // A one-character literal gets this extra XOR with 110 before the keyed pass; longer literals
    // reach decryptString unchanged.
    if (result.length < 2)
      result[0] = (char) (result[0] ^ 110);
    return result;
  }

  // Second step of decoding a string constant: XOR with a five-value key
  private static String decryptString(char[] string)
  {
    // The key is chosen by index modulo 5; for example index 7 gives 7 % 5 = 2 and key 39.
    // Interning the result lets equal constants share one String instance.
    for (int j = 0, m = string.length; j < m; j++)
      string[j] = (char) (string[j] ^ ((char) (j % 5 == 0 ? 65 : j % 5 == 1
          ? 54
          : j % 5 == 2 ? 39 : j % 5 == 3 ? 85 : 110)));
    return new String(string).intern();
  }

  class IdentityAction extends RequestHandler
  {
    /**
     * Set at the start of every dispatch and read by every action method, so those methods only
     * work after dispatch has assigned it.
     */
    private UserKey userKey;
    /**
     * Entries are addressed by position throughout this handler as action names, parameter names,
     * attribute keys, view names and call names; inserting or reordering an entry shifts every use
     * after it.
     */
    private static String[] lookups = {xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")), xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")), xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")),
        xorDecode(xorCharsAlt("")), xorDecode(xorCharsAlt(""))};

    IdentityAction()
    {
      super();
    }

    private void listIdentities() throws Exception
    {
      // The service answers with a Map, and only its values collection goes to the request; the
      // keys are dropped.
      Map identities = ((Map) RequestResponse.getService().query(lookups[0],
          lookups[4], userKey));
      request.setAttribute(lookups[3], identities.values());
      setView(lookups[2]);
    }

    private void loadIdentity() throws Exception
    {
      // The name parameter is optional here. Without it, an identity with an empty name is shown
      // so the form opens blank for a new entry.
      String fullName = getLocalizedString(lookups[13], false);
      MailIdentity identity;
      if (fullName == null)
      {
        identity = new MailIdentity("");
        if (BaseServlet.debugFlag != 0)
          identity = (MailIdentity) BaseServlet.appContext.invokeWithTwoArgs(
              lookups[0], lookups[16], userKey, fullName);
      } else
      {
        // With a name, the stored identity is fetched through the application context, using the
        // same first table key as every other call in this handler.
        identity = (MailIdentity) BaseServlet.appContext.invokeWithTwoArgs(
            lookups[0], lookups[16], userKey, fullName);
      }
      request.setAttribute(lookups[14], identity);
      setView(lookups[15]);
    }

    private void saveIdentity() throws Exception
    {
      // When no name is posted, a new one is built from RandomUtil.randomToken(8), an underscore
      // (char 95) and the current time in milliseconds, so each new identity gets its own key.
      String fullName = getLocalizedString(lookups[13], false);
      if (fullName == null)
        fullName = RandomUtil.randomToken(8) + (char) 95 + System
            .currentTimeMillis();
      MailIdentity identity = new MailIdentity(fullName);
      identity.setFullname(getLocalizedString(lookups[21], false));
      // Unlike the other fields, the from address is read with the one-argument
      // getLocalizedString.
      identity.setFromAddress(getLocalizedString(lookups[24]));
      identity.setReplyToAddress(getLocalizedString(lookups[23], false));
      // The signature comes from one parameter and falls back to a second when the first is
      // absent. It is trimmed only when present, so a missing signature is stored as null.
      String signature = getLocalizedString(lookups[19], false);
      if (signature == null)
        signature = getLocalizedString(lookups[18], false);
      if (signature != null)
        signature = signature.trim();
      identity.setSignature(signature);
      identity.setDescription(getLocalizedString(lookups[20], false));
      String smimeId = getLocalizedString(lookups[22], false);
      // A posted certificate value equal to lookups[25] means no certificate and is stored as
      // null.
      if (smimeId != null && smimeId.equals(lookups[25]))
        smimeId = null;
      identity.setSmimeFullCertName(smimeId);
      BaseServlet.appContext.invokeWithTwoArgs(lookups[0], lookups[17],
          userKey, identity);
      // Re-listing after the store shows the saved identity together with the others.
      listIdentities();
    }

    private void deleteIdentity() throws Exception
    {
      String fullName = getLocalizedString(lookups[13]);
      BaseServlet.appContext.invokeWithTwoArgs(lookups[0], lookups[1], userKey,
          fullName);
      listIdentities();
    }

    private void deleteIdentities() throws Exception
    {
      // Each selected name is deleted by its own call. An exception from one call stops the loop,
      // so later names are left in place and the list is not rebuilt.
      String[] selected = getSelectedIds(false);
      for (int j = 0, m = selected.length; j < m; j++)
      {
        BaseServlet.appContext.invokeWithTwoArgs(lookups[0], lookups[1],
            userKey, selected[j]);
        if (BaseServlet.debugFlag != 0)
          break;
      }
      listIdentities();
    }

    @Override
    protected void dispatch(String actionName) throws Exception
    {
      // These request attribute and user-manager view settings are applied before any action runs,
      // whichever branch is taken later.
      request.setAttribute(lookups[9], lookups[8]);
      getUserMgr().setView(lookups[10]);
      // The key is read once here and cached for the action methods that follow.
      userKey = getUserKey();
      // Names are tested in this order: list, load, delete selected, delete one, save. A name
      // matching none falls through to the LocalizedException, which carries code 1 and the name.
      if (actionName.equals(lookups[12]))
      {
        listIdentities();
        if (BaseServlet.debugFlag == 0)
          return;
      }
      if (actionName.equals(lookups[5]))
      {
        loadIdentity();
        if (BaseServlet.debugFlag == 0)
          return;
      }
      if (actionName.equals(lookups[11]))
      {
        deleteIdentities();
        if (BaseServlet.debugFlag == 0)
          return;
      }
      if (actionName.equals(lookups[6]))
      {
        deleteIdentity();
        if (BaseServlet.debugFlag == 0)
          return;
      }
      if (actionName.equals(lookups[7]))
      {
        saveIdentity();
        if (BaseServlet.debugFlag == 0)
          return;
      }
      throw new LocalizedException(1, actionName);
    }

    // First step of decoding a string constant
    private static char[] xorCharsAlt(String string)
    {
      // Same scheme as decodeString above: only a one-character literal gets the extra XOR, here
      // with '0'.
      char[] result = string.toCharArray();
      if (result.length < 2)
        result[0] = (char) (result[0] ^ '0');
      return result;
    }

    // Second step of decoding a string constant: XOR with a five-value key
    private static String xorDecode(char[] a)
    {
      // Keyed by index modulo 5 as in decryptString, with different key characters; for example
      // index 6 gives 6 % 5 = 1 and key ':'.
      for (int j = 0, m = a.length; j < m; j++)
        a[j] = (char) (a[j] ^ (j % 5 == 0 ? '^' : j % 5 == 1 ? ':' : j % 5 == 2
            ? 'W'
            : j % 5 == 3 ? 'C' : '0'));
      return new String(a).intern();
    }
  }

}
