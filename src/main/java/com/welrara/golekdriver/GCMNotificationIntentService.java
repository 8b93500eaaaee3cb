package com.welrara.golekdriver;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GCMNotificationIntentService extends IntentService {

	public GCMNotificationIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Scans every running service for UpdateLocation. A SecurityException counts as "not running".
	 */
	private boolean isLocationServiceRunning() {
		try {
			ActivityManager manager = (ActivityManager) this
					.getSystemService(Context.ACTIVITY_SERVICE);
			if (manager != null) {
				for (ActivityManager.RunningServiceInfo service : manager
						.getRunningServices(Integer.MAX_VALUE)) {
					if (UpdateLocation.class.getName().equals(
							service.service.getClassName())) {
						return true;
					}
				}
			}
		} catch (SecurityException ignore) {
		}
		return false;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you
		// received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		String statusTransaction, tipeTransaction, idTransaction;

		// An absent or empty bundle, or a non-message type, does nothing here, but the wake lock
		// is still released below.
		if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				statusTransaction = String.valueOf(extras
						.get("status_transaction"));
				tipeTransaction = String.valueOf(extras.get("tipe_transaction"));
				idTransaction = String.valueOf(extras.get("id_transaction"));
				// status_transaction holds a decimal integer. Codes other than 0, 9 and 10 are
				// ignored, and so is a missing or non-numeric status.
				int code;
				try {
					code = Integer.parseInt(statusTransaction);
				} catch (NumberFormatException e) {
					code = -1;
				}
				switch (code){
					case 0: //Receive new order
						Intent popUp = new Intent(getApplicationContext(), PopUpOrder.class);
						// Starting an activity from a service context requires
						// FLAG_ACTIVITY_NEW_TASK.
						popUp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						popUp.putExtra("tipe_transaction", tipeTransaction);
						popUp.putExtra("id_transaction", idTransaction);
						startActivity(popUp);
						break;
					case 9: //Cancel order
						DatabaseHelper myDbHelper = new DatabaseHelper(this);
						try {
							myDbHelper.checkAndCopyDatabase();
						} catch (Exception ignored) {
						}
						myDbHelper.openDatabase();
						// On a cancelled order the stored columns are reset to "0" before tracking
						// stops and the driver is notified.
						myDbHelper.updateColumnsGHI("0","0","0");
						myDbHelper.close();
						try {
							// UpdateLocation is stopped only when it is found running. Any failure
							// here does not block the notification.
							if(isLocationServiceRunning()){
								Intent dataUpdateLocTracking = new Intent(getApplicationContext(), UpdateLocation.class);
								getApplicationContext().stopService(dataUpdateLocTracking);
							}
						} catch (Exception ignored){
						}
						Intent resultIntentOne = new Intent(this, DoOrder.class);
						// REORDER_TO_FRONT brings an existing DoOrder instance forward instead of
						// stacking a new one.
						resultIntentOne.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						// FLAG_UPDATE_CURRENT updates the extras of a matching pending intent that
						// already exists.
						PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntentOne, PendingIntent.FLAG_UPDATE_CURRENT);
						NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(this)
										.setContentTitle(this.getResources().getString(R.string.GCMTitleCancelOrder))
										.setContentText(this.getResources().getString(R.string.GCMTextCancelOrder,idTransaction))
										.setSmallIcon(R.mipmap.ic_launcher);
						mBuilder.mContentIntent = resultPendingIntent;
						mBuilder.b();
						mBuilder.setContentText(this.getResources().getString(R.string.GCMTextCancelOrder, idTransaction));
						mBuilder.a();
						if (mNotifyMgr != null) {
							// Cancel and feedback share id 9001, so a newer notification replaces
							// the previous one.
							mNotifyMgr.notify(9001, mBuilder.build());
						}
						// Listeners must register for this exact action string to refresh.
						sendBroadcast(new Intent("DoOrderRefresh"));
						break;
					case 10: //Feedback
						Intent resultIntentTwo = new Intent(this, History.class);
						resultIntentTwo.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						PendingIntent resultPendingIntent2 = PendingIntent.getActivity(this, 0, resultIntentTwo, PendingIntent.FLAG_UPDATE_CURRENT);
						NotificationManager mNotifyMgr2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						NotificationCompat.Builder mBuilder2 =
								new NotificationCompat.Builder(this);
						mBuilder2.setContentTitle(this.getResources().getString(R.string.GCMTitleReview));
						mBuilder2.setContentText(this.getResources().getString(R.string.GCMTextReview, idTransaction));
						mBuilder2.setSmallIcon(R.mipmap.ic_launcher);
						mBuilder2.mContentIntent = resultPendingIntent2;
						mBuilder2.b();
						mBuilder2.setContentText(this.getResources().getString(R.string.GCMTextReview, idTransaction));
						mBuilder2.a();
						if (mNotifyMgr2 != null) {
							mNotifyMgr2.notify(9001, mBuilder2.build());
						}
						break;
				}
			}

		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
