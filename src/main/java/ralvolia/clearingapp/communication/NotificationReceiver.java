/*
 * Receives the local broadcasts built by BroadcastNotifier and reads the status, command and extra
 * from the intent's extras. It then forwards them to the callback given at construction.
 */
package ralvolia.clearingapp.communication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ralvolia.clearingapp.log.FormatUtils;

public class NotificationReceiver extends BroadcastReceiver {

	private NotificationCallback callback;

	public NotificationReceiver(NotificationCallback callback) {
		super();
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		FormatUtils.log(false, "NotificationReceiver", "onReceive broadcast");

		// An intent that is null or has no extras is dropped silently, and the callback is not
		// called.
		if (intent != null) {
			Bundle extrasBundle = intent.getExtras();

			if (extrasBundle != null) {

				int status = extrasBundle.getInt("CLEARINGAPP.STATUS");
				// The command stays -1 unless the status equals RESULT_OK. A missing status key
				// reads as 0, which is not RESULT_OK.
				int command = -1;
				if (status == Activity.RESULT_OK)
					command = extrasBundle.getInt("CLEARINGAPP.COMMAND");

				String extraData = extrasBundle.getString("CLEARINGAPP.EXTRA");

				FormatUtils.log(false, "NotificationReceiver", "onReceive broadcast: " + status + " & " + command + " & " + extraData);
				if (callback != null)
					callback.onResult(status, command, extraData);

				else
					FormatUtils.logError(false, "NotificationReceiver", "null callback !!");

			}
		}
	}

}
