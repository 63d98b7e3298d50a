/*
 * pages through the domains visible to one user, with a filter and a sort order chosen by request
 * strings. loadDomains maps those strings to ids, remembers them, and tells AbstractPager to
 * reload when either changes. fetchRange and fetchCount are the callbacks that read a block and
 * the total from UserService
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.UserService;

public class DomainBlockList extends AbstractPager
{
    /**
     * both start at -1, which none of the chosen ids equals, so the first loadDomains call always
     * counts as a change
     */
    private int sortOrder = -1;
    private int filterMode = -1;
    private UserKey userKey;
    private static String[] strings = {
             decodeString(decodeChars("")),
             decodeString(decodeChars("")),
             decodeString(decodeChars("")) };

    public DomainBlockList(AdminServlet.AdminActionHandler handler, ServerContext context, UserKey userKey) throws Exception
	{
		super(handler, context);
		this.userKey = userKey;
	}

    public Datum[] loadDomains(String order, String filter, int pageSize, int offset) throws Exception {
        int flag = HandlerServlet.debugFlag;
        int filterId;
        // filter null or strings[0] gives 0, strings[2] gives 1 and any other text gives 2; below,
        // order null gives 1, strings[1] gives 0 and anything else gives 1
        filterSelection: {
             if (filter == null || filter.equals(strings[0])) {
                  filterId = 0;
                  if (flag == 0)
                       break filterSelection;
             }
             if (filter.equals(strings[2])) {
                  filterId = 1;
                  if (flag != 0)
                       filterId = 2;
             } else
                  filterId = 2;
        }
        int orderId;
        orderSelection: {
             if (order == null) {
                  orderId = 1;
                  if (flag == 0)
                       break orderSelection;
             }
             if (order.equals(strings[1])) {
                  orderId = 0;
                  if (flag != 0)
                       orderId = 1;
             } else
                  orderId = 1;
        }
        // for example, two calls with the same filter and order make the second one pass changed
        // as false
        boolean changed;
        if (orderId != sortOrder || filterId != filterMode)
             changed = true;
        else
             changed = false;
        sortOrder = orderId;
        filterMode = filterId;
        super.loadPage( pageSize, offset, changed);
        return getPage();
    }

    /**
     * hands the current filter and sort ids to the service, which takes offset before pageSize
     */
    @Override
    protected Datum[] fetchRange(int pageSize, int offset) throws Exception {
        return UserService.instance.getDomainsByBlock(userKey, offset, pageSize, filterMode, sortOrder);
    }

    @Override
    protected int fetchCount() throws Exception {
        // takes only the user key, so the total does not depend on filterMode
        return UserService.instance.getTotalDomains(userKey);
    }

    private static char[] decodeChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x59;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0 :
                    chars[i] = (char) (chars[i]^0x2B);
                    break;
                case 1 :
                    chars[i] = (char) (chars[i]^0x2);
                    break;
                case 2 :
                    chars[i] = (char) (chars[i]^0x5C);
                    break;
                case 3 :
                    chars[i] = (char) (chars[i]^0x58);
                    break;
                default :
                    chars[i] = (char) (chars[i]^0x59);
                    break;
            }
        }
        return new String(chars).intern();
    }
}
