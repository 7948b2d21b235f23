/*
 * Sends in-process broadcasts through LocalBroadcastManager. Each one carries a command code and a
 * text extra, which NotificationReceiver unpacks and passes to its NotificationCallback.
 */
package ralvolia.clearingapp.communication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import ralvolia.clearingapp.log.FormatUtils;

public class BroadcastNotifier {

	private LocalBroadcastManager broadcastManager;

	public BroadcastNotifier(Context context) {
		FormatUtils.log(false, "BroadcastNotifier", "BroadcastNotifier");
		this.broadcastManager = LocalBroadcastManager.getInstance(context);
	}

	public void broadcast(int command, String extra) {
		FormatUtils.log(false, "BroadcastNotifier", "broadcastIntentWithResult: " + extra);
		Intent intent = new Intent();
		intent.setAction("CLEARINGAPP.BROADCAST");
		// The status is always RESULT_OK here, so the receiver always reads the command instead of
		// leaving it at -1.
		intent.putExtra("CLEARINGAPP.STATUS", Activity.RESULT_OK);
		intent.putExtra("CLEARINGAPP.COMMAND", command);
		intent.putExtra("CLEARINGAPP.EXTRA", extra);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

}
