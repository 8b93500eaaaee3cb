/*
 * Forwards each incoming broadcast to GCMNotificationIntentService through startWakefulService,
 * which holds a wake lock until the service calls completeWakefulIntent; any exception while
 * forwarding is swallowed.
 */
package com.welrara.golekdriver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Intent intent1 = intent.setComponent(new ComponentName(context.getPackageName(), GCMNotificationIntentService.class.getName()));
			startWakefulService(context, intent1);
			setResultCode(Activity.RESULT_OK);
		} catch (Exception ignored){}
	}
}
