/*
 * Forwards each received broadcast to GTalkService, retargeting the same intent, with its action
 * and extras, at that service and starting it.
 */
package com.google.android.gsf.gtalkservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gsf.gtalkservice.service.GTalkService;

public class PackageInstalledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, GTalkService.class);
        context.startService(intent);
    }
}
