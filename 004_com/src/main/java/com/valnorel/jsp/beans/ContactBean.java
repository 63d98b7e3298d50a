/*
 * Prepares one contact for display. setSourceBean stores the datum and puts a set of boolean
 * section flags into the property map, each true when the contact has any field from its group, so
 * a page can skip empty sections. It also stores a display string built from the full name.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.PropertyDecorator;

public class ContactBean extends DynamicBean
    implements PropertyDecorator{

    private ContactDatum contact;

    public ContactBean() {}

    public Object getPropertyDecoratedObject(){
        return contact;
    }

    public void setSourceBean(ContactDatum cdatum) throws Exception{
        boolean altFlow = DynamicBean.bypass;
        contact = cdatum;
        // An always-true flag is stored before the section flags.
        put(strings[45], Boolean.TRUE );
        String stmp;
        // Each section flag ORs hasField over a group of field names. This first group has four
        // names and is false only when all four are missing; the ORs stop at the first present
        // field.
        put(strings[36], (cdatum.hasField(strings[44]) || cdatum.hasField(strings[6]) || cdatum.hasField(strings[11]) || cdatum.hasField(strings[16])));
        put(strings[24], (cdatum.hasField(strings[50]) || cdatum.hasField(strings[38]) || cdatum.hasField(strings[17]) || cdatum.hasField(strings[47]) || cdatum.hasField(strings[30]) || cdatum.hasField(strings[1])));
        put(strings[0], (cdatum.hasField(strings[5]) || cdatum.hasField(strings[28]) || cdatum.hasField(strings[26])));
        put(strings[51], (cdatum.hasField(strings[41]) || cdatum.hasField(strings[43]) || cdatum.hasField(strings[12]) || cdatum.hasField(strings[39]) || cdatum.hasField(strings[25]) || cdatum.hasField(strings[7]) || cdatum.hasField(strings[23])));
        put(strings[31], (cdatum.hasField(strings[9]) || cdatum.hasField(strings[32]) || cdatum.hasField(strings[10]) || cdatum.hasField(strings[15]) || cdatum.hasField(strings[49]) || cdatum.hasField(strings[48]) || cdatum.hasField(strings[37])));
        put(strings[34], (cdatum.hasField(strings[35]) || cdatum.hasField(strings[52]) || cdatum.hasField(strings[13]) || cdatum.hasField(strings[3]) || cdatum.hasField(strings[22])));
        put(strings[42], (cdatum.hasField(strings[4]) || cdatum.hasField(strings[8]) || cdatum.hasField(strings[14]) || cdatum.hasField(strings[21])));
        put(strings[18], (cdatum.hasField(strings[40]) || cdatum.hasField(strings[46]) || cdatum.hasField(strings[33]) || cdatum.hasField(strings[29])));
        // This section has a single field, so its flag mirrors that field's presence.
        put(strings[2], (cdatum.hasField(strings[20])));
        // The full name alone, unless the strings[5] field exists; then the strings[27] separator
        // and that field's value follow. The same field also feeds the strings[0] flag.
        stmp = cdatum.getFullName();
        if (cdatum.hasField(strings[5]))
            stmp += strings[27]+cdatum.getField(strings[5])+ "";
        put(strings[19], stmp);
        // When AbstractLogger.counter is nonzero, this sets the static DynamicBean.bypass to the
        // opposite of its value on entry. That changes loops in other beans, such as
        // CalendarEventBean, that stop after one element.
        if (AbstractLogger.counter != 0)
            DynamicBean.bypass = !altFlow;
    }

    private static String[] strings = {
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars(""))
    };

    /**
     * Only a one-char string changes here, XORed with 0x40, the value decode uses at positions 4,
     * 9 and so on.
     */
    private static char[] toChars(String s) {

        char[] cx = s.toCharArray();

        if (cx.length < 2) {
            cx[0] ^= 0x40;
        }

        return cx;

    }

    /**
     * XORs each char in place by position mod 5; position 6 gives 1, so key 0x52.
     */
    private static String decode(char[] cx) {

        for (int i = 0, j = cx.length; i < j; i++) {

            char key;

            switch (i % 5) {

                case 0:
                    key = 0x15;
                    break;

                case 1:
                    key = 0x52;
                    break;

                case 2:
                    key = 0x1d;
                    break;

                case 3:
                    key = 0x77;
                    break;

                default:
                    key = 0x40;

            }

            cx[i] ^= key;

        }

        return new String(cx).intern();

    }

}
