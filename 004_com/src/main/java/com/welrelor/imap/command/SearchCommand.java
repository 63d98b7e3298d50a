/*
 * Implements a SEARCH-style command on the selected folder: the key list is normalized, turned
 * into filter entities, passed to MailFolder.search, and the matching messages are printed on one
 * line. A first pass rewrites some keys into pairs in place. A second pass turns each key and its
 * arguments into Marked, Textual, Titled, Ordered, Dated, Tagged or Linked filters, keeps plain
 * sequence sets aside, and lets a negation key flip the next filter built. The found UIDs are then
 * limited to those sets and printed as UIDs or sequence numbers, depending on whether the request
 * is authenticated.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;
import com.welrelor.folders.MailFolder;
import com.welrelor.folders.ResponseException;
import com.welrelor.folders.SequenceMatcher;
import com.welrelor.folders.SequenceSet;
import com.welrelor.model.Dated;
import com.welrelor.model.Entity;
import com.welrelor.model.Linked;
import com.welrelor.model.Marked;
import com.welrelor.model.Ordered;
import com.welrelor.model.Tagged;
import com.welrelor.model.Textual;
import com.welrelor.model.Titled;
import com.welrelor.util.LogFacade;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class SearchCommand extends StateCommand {
    /**
     * Search keys, result prefix and error texts, picked out by index in run, nextArgument and
     * nextDate.
     */
    private static String[] strings = new String[]{decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars(""))};

    /**
     * A single quoted-argument parser supplies run with one List of key tokens.
     */
    public SearchCommand() {
        getArguments().add(new QuotedArgumentParser(strings[38]));
    }

    /**
     * Returns true after the completion response, or early without any result line when the stop
     * key described below is met.
     */
    protected boolean run(CommandContext request, ClientSession2 clientSession2, List list1) throws Exception {

        int flag = FetchCommand.flowFlag;
        MailFolder mailbox = clientSession2.getSelectedFolder();
        List itemFilters = new ArrayList();

        boolean negate = false;
        List indexes = null;
        // This token list is changed in place by the expansion pass, so later passes see the
        // rewritten keys.
        List list = (List) list1.get(0);

        int n = 0;

        // some keys are replaced in place by a pair of keys
        while (n < list.size()) {

            String tempString = ((String) list.get(n)).toUpperCase();

            expand:
            {
                // Inserting at n twice leaves strings[36] before strings[29]; after n++ the loop
                // stands on the second inserted key, which is then checked itself.
                if (tempString.equals(strings[31])) {
                    list.remove(n);
                    list.add(n, strings[29]);

                    list.add(n, strings[36]);

                    if (flag == 0)
                        break expand;
                }
                // This key becomes strings[29] followed by the negation key strings[8], so that
                // negation applies to whatever key comes after the pair.
                if (tempString.equals(strings[20])) {
                    list.remove(n);

                    list.add(n, strings[8]);
                    list.add(n, strings[29]);
                }
            }
            n++;
            if (flag != 0)
                break;
        }


        Iterator localIterator = list.iterator();
        while (localIterator.hasNext()) {
            Entity entity = null;
            String token = ((String) localIterator.next()).trim().toUpperCase();
            // Flag-style keys become Marked filters labelled with the key as given, with no
            // argument consumed.
            if ((token.equals(strings[21])) || (token.equals(strings[19]))
                    || (token.equals(strings[28])) || (token.equals(strings[32]))
                    || (token.equals(strings[29])) || (token.equals(strings[10]))) {
                entity = new Marked();
                entity.setLabel(token);
            } else if ((token.equals(strings[9])) || (token.equals(strings[16]))
                    || (token.equals(strings[14])) || (token.equals(strings[33]))
                    || (token.equals(strings[4])) || (token.equals(strings[7]))) {
                // Text keys consume exactly one following token as the text to match; nextArgument
                // fails if none is left.
                entity = new Textual();
                entity.setLabel(token);
                String argument = nextArgument(token, localIterator);
                ((Textual) entity).setText(argument);
            } else if ((token.equals(strings[26])) || (token.equals(strings[18]))
                    || (token.equals(strings[30])) || (token.equals(strings[11]))
                    || (token.equals(strings[36]))) {
                // These keys drop their first two characters for the label and force the filter
                // enabled, so a negation before them turns it off.
                entity = new Marked();
                entity.setLabel(token.substring(2));
                entity.setEnabled(true);
            } else if (token.equals(strings[5])) {
                // This key consumes two following tokens, first as title and then as summary.
                Titled matcher = new Titled();
                matcher.setLabel(token);
                matcher.setTitle(nextArgument(token, localIterator));
                matcher.setSummary(nextArgument(token, localIterator));
                entity = matcher;
            } else if (token.equals(strings[6])) {
                Ordered positionalMatcher = new Ordered();
                positionalMatcher.setLabel(token);
                // Priority 1 here and -1 for strings[23] give the direction of comparison against
                // the numeric position parsed from the next token.
                positionalMatcher.setPriority(1);
                positionalMatcher.setPosition(Long.parseLong(nextArgument(token, localIterator)));
                entity = positionalMatcher;
            } else if (token.equals(strings[23])) {
                Ordered positionalMatcher = new Ordered();
                positionalMatcher.setLabel(token);
                positionalMatcher.setPriority(-1);
                positionalMatcher.setPosition(Long.parseLong(nextArgument(token, localIterator)));
                entity = positionalMatcher;
            } else {
                // The negation key toggles a pending flag and builds no filter, so two in a row
                // cancel out.
                if (token.equals(strings[8])) {
                    negate = !negate;
                    if (flag == 0)
                        continue;
                }
                // Meeting strings[24] un-negated, or strings[35] negated, sends the completion
                // response at once; the remaining keys are ignored and no search is run.
                if (((token.equals(strings[24])) && (!negate)) || ((token.equals(strings[35])) && (negate))) {
                    clientSession2.processCommand(this);
                    return true;
                }
                // The three date-key groups differ only in the size value stored on Dated: -1, 1
                // or 0.
                if ((token.equals(strings[12])) || (token.equals(strings[1]))) {
                    Date date = nextDate(clientSession2, token, localIterator);
                    Dated filter = new Dated();
                    filter.setLabel(token);
                    filter.setSize(-1);
                    filter.setDate(date);
                    entity = filter;
                } else if ((token.equals(strings[3])) || (token.equals(strings[25]))) {
                    Date date = nextDate(clientSession2, token, localIterator);
                    Dated sizeArg = new Dated();
                    sizeArg.setLabel(token);
                    sizeArg.setSize(1);
                    sizeArg.setDate(date);
                    entity = sizeArg;
                } else if ((token.equals(strings[15])) || (token.equals(strings[17]))) {
                    Date date = nextDate(clientSession2, token, localIterator);
                    Dated internalDate = new Dated();
                    internalDate.setLabel(token);
                    internalDate.setSize(0);
                    internalDate.setDate(date);
                    entity = internalDate;
                } else if (token.equals(strings[22])) {
                    // This key yields a Tagged filter with no label set.
                    entity = new Tagged();
                } else if (token.equals(strings[13])) {
                    // The next token is parsed into a SequenceSet that the Linked filter holds as
                    // its target.
                    String sequence = nextArgument(token, localIterator);

                    SequenceSet sequenceSetMatcher = new SequenceSet(sequence);
                    Linked linkedNameMatcher = new Linked();
                    linkedNameMatcher.setTarget(sequenceSetMatcher);
                    entity = linkedNameMatcher;

                    linkedNameMatcher.setLabel(token);
                } else if (!token.equals(strings[2])) {
                    SequenceSet sequenceMatcher;
                    try {
                        sequenceMatcher = new SequenceSet(token);
                    } catch (Exception e) {
                        throw new ResponseException(strings[27] + token + "");
                    }
                    if (indexes == null) {
                        indexes = new ArrayList();
                    }
                    indexes.add(sequenceMatcher);
                }
            }
            // A pending negation is used up only by a key that built a filter; sequence-set tokens
            // leave it pending for the next filter.
            if ((negate)
                    && (entity != null)) {
                negate = false;
                entity.setEnabled(!entity.isEnabled());
            }
            if (entity != null) {
                itemFilters.add(entity);
            }
            if (flag != 0)
                break;
        }
        // Returns UIDs as Long values, which are mapped back to sequence numbers below.
        List uids = mailbox.search(itemFilters);

        PrintWriter writer = clientSession2.getWriter();
        writer.print(strings[34]);
        n = 0;
        while (n < uids.size()) {
            long uid = ((Long) uids.get(n)).longValue();
            // A UID that maps to sequence -1 is skipped; otherwise the sequence number must lie in
            // every collected set, so the sets act as an intersection.
            int index = (int) mailbox.getMessageList().getSequenceByUid(uid);
            if ((index != -1) && (indexes != null))
                for (int j = 0; j < indexes.size(); j++) {
                    SequenceMatcher matcher = (SequenceMatcher) indexes.get(j);
                    if (!matcher.contains(index))
                        index = -1;
                    if (flag == 0) continue;
                    break;
                }
            output:
            if (index != -1) {
                // Authenticated requests list UIDs, others list sequence numbers, all on the
                // single line opened with strings[34].
                if (request.isAuthenticated()) {
                    writer.print(" " + uid);
                    if (flag == 0)
                        break output;
                }
                writer.print(" " + index);
            }
            n++;
            if (flag != 0)
                break;
        }
        writer.println();
        clientSession2.processCommand(this);
        return true;
    }

    /**
     * Consumes one token from the shared iterator; running out raises a ResponseException naming
     * the key that needed it.
     */
    private String nextArgument(String label, Iterator argument) throws Exception {
        if (!argument.hasNext()) {
            throw new ResponseException(strings[37] + label);
        } else {
            String date = (String) argument.next();
            return date;
        }
    }

    /**
     * Parses the next token with pattern strings[0] in Locale.US, using the time zone the store
     * gives for the session's last line.
     */
    private Date nextDate(ClientSession2 clientSession2, String label, Iterator argument) throws Exception {
        String date = nextArgument(label, argument);
        DateFormat formatter = new SimpleDateFormat(strings[0], Locale.US);
        formatter.setTimeZone(clientSession2.getStore().getTimeZone(clientSession2.getLastLine()));
        Object dateTime = null;
        try {
            return formatter.parse(date);
        } catch (ParseException formatException) {
            LogFacade.logError(31, formatException);
            throw new ResponseException(formatException.getMessage());
        }
    }

    /**
     * Reports that this command is not recordable.
     */
    public boolean isRecordable() {
        return false;
    }

    private static char[] toKeyChars(String s1) {
        char[] keys = s1.toCharArray();
        if (keys.length < 2) {
            keys[0] = (char) (keys[0] ^ 0x69);
        }
        return keys;
    }

    private static String decode(char[] keys) {
        char[] cs = keys;
        for (int i = 0, length = cs.length; i < length; i++)
            keys[i] = ((char) (keys[i] ^ (char) ("M+v9i".charAt(i % 5))));
        return new String(keys).intern();
    }
}
