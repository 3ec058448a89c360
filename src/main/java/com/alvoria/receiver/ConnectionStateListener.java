/*
 * Turns each connectivity-change broadcast into a persistent status notification. onReceive reads
 * whether the network is up and passes that to sendLoggedInNotification. When the
 * login-notification setting is on, that method builds an online or offline notice naming the
 * current user and posts it under one fixed ID, so each new state replaces the previous one.
 */
package com.alvoria.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alvoria.activity.R;
import com.alvoria.activity.StubActivity;
import com.alvoria.model.KaixinConst;
import com.alvoria.model.NewsModel;
import com.alvoria.model.Setting;

public class ConnectionStateListener extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
				ConnectivityManager.CONNECTIVITY_ACTION)) {
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			// EXTRA_NO_CONNECTIVITY defaults to false when absent, so a broadcast without it
			// counts as online.
			sendLoggedInNotification(context, !noConnectivity);
		}
	}

	private void sendLoggedInNotification(Context context, boolean online) {
		if (Setting.getInstance().showLoginNotification()) {
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification();
			Intent intent = new Intent(context, StubActivity.class);
			PendingIntent pIntent = PendingIntent.getActivity(context, 0,
					intent, 0);
			
			String appname = context.getResources().getString(R.string.app_name_titlebar);
			String fname = NewsModel.getInstance().getRealname();
			String contentStr;
			if (online) {
				notification.icon = R.drawable.icon;
				contentStr = context.getResources().getString(R.string.online);
				// The name is appended only when non-empty, e.g. a name N gives the online text
				// followed by (N).
				if (fname != null && fname.length() > 0) {
					contentStr += "(" + fname + ")";
				}
				
			} else {
				notification.icon = R.drawable.offline_icon;
				contentStr = context.getResources().getString(R.string.offline);
				if (fname != null && fname.length() > 0) {
					contentStr += "(" + fname + ")";
				}
			}

			notification.tickerText = appname;
			notification.setLatestEventInfo(context, appname, contentStr,
					pIntent);
			// FLAG_NO_CLEAR keeps the notice from being dismissed by a clear-all action.
			notification.flags = Notification.FLAG_NO_CLEAR;
			nm.notify(KaixinConst.ID_ONLINE_NOTIFICATION, notification);
		}
	}
}
