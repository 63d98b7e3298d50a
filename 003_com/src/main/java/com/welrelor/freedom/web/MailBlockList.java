/*
 * pages through the mails of one folder for a user, with filter and order chosen by request
 * strings. loadMails turns those strings into ids, tells AbstractPager to reload when they change,
 * and stores the normalized choice in the session under a key per folder. fetchRange and
 * fetchCount are the callbacks that read a block and the total from MailService, and each fetched
 * mail is tied to this folder
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.BlockNavigationParameters;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.MailService;

import javax.servlet.http.HttpServletRequest;

public class MailBlockList extends AbstractPager
{
    /**
     * -1 means not chosen yet; it never equals a chosen id, so the first loadMails counts as a
     * change, and fetchRange treats it as 0
     */
    protected int sortOrder = -1;
    protected int filterMode = -1;
    protected MailFolderDatum folder;
    protected UserKey userKey;
    private static String[] strings = {
			 decodeString(decodeChars("")),
	 		 decodeString(decodeChars("")),
			 decodeString(decodeChars("")),
			 decodeString(decodeChars("")),
			 decodeString(decodeChars("")),
			 decodeString(decodeChars("")),
			 decodeString(decodeChars("")) };

	/**
	 * builds from a request directly, where the other constructor goes through a mail action
	 * handler; both keep the same folder and user
	 */
	public MailBlockList(HttpServletRequest request, ServerContext context, UserKey userKey, MailFolderDatum folder) throws Exception
	{
		super(request, context);
		this.folder = folder;
		this.userKey = userKey;
	}

	public MailBlockList(MailServlet.MailActionHandler handler, ServerContext context, UserKey userKey, MailFolderDatum folder) throws Exception
	{
		super(handler, context);
		this.folder = folder;
		this.userKey = userKey;		
	}

    public Datum[] loadMails(String order, String filter, int offset, int pageSize) throws Exception {
        int flag = HandlerServlet.debugFlag;
        int filterId;
        filterSelection: {
             // null or strings[6] gives 0 and normalizes filter to strings[6], so the saved
             // parameters hold no null filter; strings[1] gives 1, strings[4] gives 3, strings[5]
             // gives 4 and any other text 2
             if (filter == null || filter.equals(strings[6])) {
                  filterId = 0;
                  filter = strings[6];
                  if (flag == 0)
                       break filterSelection;
             }
             if (filter.equals(strings[1])) {
                  filterId = 1;
                  if (flag == 0)
                       break filterSelection;
             }
             if (filter.equals(strings[4])) {
                  filterId = 3;
                  if (flag == 0)
                       break filterSelection;
             }
             if (filter.equals(strings[5])) {
                  filterId = 4;
                  if (flag != 0)
                       filterId = 2;
             } else
                  filterId = 2;
        }
        int orderId;
        orderSelection: {
             // a missing order defaults by filter: with filter 0 it becomes 0 and strings[2],
             // otherwise 1 and strings[3]. A given order is 0 only for strings[2]
             if (order == null) {
                  if (filterId == 0) {
                       orderId = 0;
                       order = strings[2];
                       if (flag == 0)
                            break orderSelection;
                  }
                  orderId = 1;
                  order = strings[3];
                  if (flag == 0)
                       break orderSelection;
             }
             if (order.equals(strings[2])) {
                  orderId = 0;
                  if (flag != 0)
                       orderId = 1;
             } else
                  orderId = 1;
        }
        // runs after the order default, so a drafts folder with no filter still gets order 0 but
        // is fetched with filter 5
        if (folder.isDraftsFolder() && filterId == 0)
             filterId = 5;
        boolean changed;
        if (orderId != sortOrder || filterId != filterMode)
             changed = true;
        else
             changed = false;
        sortOrder = orderId;
        filterMode = filterId;
        // unlike DomainBlockList, offset is passed before pageSize here
        super.loadPage( offset, pageSize, changed);
        BlockNavigationParameters params = new BlockNavigationParameters(order, filter, offset, pageSize);
        // the session key is strings[0] followed by the folder id, so id 42 gives strings[0] +
        // "42"; getSession() creates a session when none exists
        HandlerServlet.setSessionAttribute(request.getSession(), strings[0] + folder.getId(), params);
        return getPage();
    }

	@Override
	protected Datum[] fetchRange(int pageSize, int offset) throws Exception {
        int flag = HandlerServlet.debugFlag;
        int intFilter = filterMode == -1 ? 0 : filterMode;
        int intOrder = sortOrder == -1 ? 0 : sortOrder;
        MailDatum[] mails = MailService.instance.
            getMailsBlock(userKey, getFolderId(), offset, pageSize, intFilter, intOrder);
        for (int k = 0; k < mails.length; ++k) {
            // each mail takes this folder as its would-be parent and copies its canDelete; a
            // non-zero debugFlag stops after the first mail
            mails[k].setWouldBeParent(folder);
            mails[k].canDelete = folder.canDelete;
            if (flag != 0)
                break;
        }
        // copied into a true Datum[] because the MailDatum[] from the service would throw
        // ArrayStoreException if a non-MailDatum were later stored into it
        Datum[] aresult = new Datum[mails.length];
        System.arraycopy(mails, 0, aresult, 0, mails.length);
        return aresult;
    }

    @Override
    protected int fetchCount() throws Exception {
        return MailService.instance.getNumMails(userKey, getFolderId());
    }

    public long getFolderId() {
        return folder.getId();
    }

    public MailFolderDatum getFolder() {
        return folder;
    }

    private static char[] decodeChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x4A;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0 :
                    chars[i] = (char) (chars[i]^0x61);
                    break;
                case 1 :
                    chars[i] = (char) (chars[i]^0x56);
                    break;
                case 2 :
                    chars[i] = (char) (chars[i]^0x2A);
                    break;
                case 3 :
                    chars[i] = (char) (chars[i]^0x3B);
                    break;
                default :
                    chars[i] = (char) (chars[i]^0x4A);
                    break;
            }
        }
        return new String(chars).intern();
    }
}
