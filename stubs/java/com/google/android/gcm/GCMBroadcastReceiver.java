// Stand-in for the GCM client library's receiver (com.google.android.gcm), which no registry serves:
// it hands each push intent on to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, GCMBaseIntentService.getServiceClassName(context));
        context.startService(intent);
    }
}
