/*
 * Outcome of a PGP check: the inherited state code plus, when set, the signer key ID and
 * per-signature entries.
 */
package com.welrelor.a.a.pgp;

import com.welrelor.crypto.ValidationState;

import java.util.Collection;

public class PgpResult extends ValidationState
{
    public Collection entries;
    public long keyId;

    /**
     * State for a signer key that the ring lookup did not find.
     */
    public static final int UNKNOWN_KEY = 10;
    public static final PgpResult UNSIGNED =
        new PgpResult(PgpUtil.RESULT_UNSIGNED);

    public PgpResult(int state)
    {
        super(state);
    }

    public PgpResult(int state, long keyId)
    {
        this(state);
        this.keyId = keyId;
    }
}
