/*
 * Handles expiry callbacks from the login listener list by scheduling a RecreateCertTask for that
 * user ID, passing itself so the task can reach FullCertService.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.api.ExpiryListener;
import com.welrelor.freedom.context2.RuntimeState;

class CertLoginListener implements ExpiryListener
{
    final FullCertService service;

    CertLoginListener(FullCertService service)
    throws Exception
    {
        this.service = service;
    }

    public void onExpiry(long userId) throws Exception {

          RuntimeState.getService().scheduleTask(2, new RecreateCertTask(this, userId), false);

       }
}
