package com.welrelor.freedom.accounts;

import com.welrelor.data.MessageSink;
import com.welrelor.sql.ListQuery;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.context2.TreeRegistry;
import com.welrelor.freedom.calendar.ical.DateValue;
import com.welrelor.freedom.calendar.ical.QueryUtil;
import com.welrelor.freedom.calendar.ical.SettingsKey;
import com.welrelor.freedom.service.AntispamService;
import com.welrelor.freedom.service.VirusScanService;
import com.welrelor.freedom.share.ObjectFactory;

public class CheckedSyncTask extends BaseTaskSource {
    /**
     * This field is public and mutable. While it is true, query runs the check on every call,
     * whatever the sequence value.
     */
    public static boolean debugFlag = false;

    private static String[] labels = new String[] { decodeString( decodeChars( "" ) ), decodeString( decodeChars( "" ) ) };

    @Override
    protected void configure( MessageSink ms ) { ms.showMessage( labels[1] ); ms.showMessage( labels[0] ); }

    @Override
    public ListQuery query() throws Exception {
        // The shift binds tighter than the comparison, so this divides by 64. The block runs once
        // nextSequence() reaches 128: 127 >> 6 = 1 fails, and 128 >> 6 = 2 passes.
        if (debugFlag || UserAccount.nextSequence() >> 6 > 1) {
            TreeRegistry reg = (TreeRegistry) RuntimeState.getService().getDatumProvider();
            int loginLimit = reg.readLimitSetting();

            ResultSetQuery prep = new SettingsKey().prepare();
            // False is bound to the first parameter before the count is read. firstIntOrMinusOne
            // gives -1 when no value comes back.
            prep.setBoolean( 1, false );
            int pendingLoginCount = QueryUtil.firstIntOrMinusOne( prep );

            // && binds tighter than ||, so retries are recorded in three cases: no count came
            // back; a nonzero limit is set, lastRunTime is nonzero and the count exceeds
            // lastRunTime plus all communities; or the limit is zero and the count exceeds a
            // nonzero defaultValue().
            if (pendingLoginCount == -1 ||
                loginLimit > 0 && pendingLoginCount > DatabaseManager.lastRunTime + RuntimeState.getService().getSettings().countAllCommunities() && DatabaseManager.lastRunTime != 0 ||
                loginLimit == 0 && pendingLoginCount > UserAccount.defaultValue() && UserAccount.defaultValue() != 0) {
                UserAccount.setPendingRetries( pendingLoginCount );
            }
            // The reset runs whether or not retries were recorded, so the next check waits for the
            // sequence to climb again.
            UserAccount.resetSequence();

            long expiryTime = new DateValue().absoluteTime();
            // Both service flags get the same value, true when the current time is below either of
            // the two bounds.
            boolean offlineCheck = expiryTime < 1064887992255L || expiryTime < ObjectFactory.expiry;
            VirusScanService.enabled = offlineCheck;
            AntispamService.available = offlineCheck;
        }

        return super.query();
    }

    private static char[] decodeChars( String s ) {
        char[] c = s.toCharArray(); if (c.length < 2) { c[0] ^= 0x61; } return c;
    }

    private static String decodeString(char[] c) {
        for (int i=0,l=c.length; i<l; i++) {
            switch(i%5) {
                case 0: c[i] ^= 0x62; break;
                case 1: c[i] ^= 0x32; break;
                case 2: c[i] ^= 0x73; break;
                case 3: c[i] ^= 0x2B; break;
                default: c[i] ^= 0x61; break;
            }
        }
        return new String(c).intern();
    }
}
