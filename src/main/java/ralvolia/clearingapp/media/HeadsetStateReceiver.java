/*
 * Turns Android headset-plug broadcasts into CardReader notifications. A plug counts only when
 * both the state and microphone extras are 1, so headphones without a microphone count as
 * unplugged. The callback receives 8659, 888 and "true" or "false", and only on a change from the
 * last value seen. The last value starts as unplugged, so repeated broadcasts with the same state,
 * or an initial unplugged one, are ignored.
 */
package ralvolia.clearingapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ralvolia.clearingapp.communication.NotificationCallback;
import ralvolia.clearingapp.log.FormatUtils;

public class HeadsetStateReceiver extends BroadcastReceiver {
    private Boolean headsetPlugged = false;
    private NotificationCallback callback = null;
    public HeadsetStateReceiver(NotificationCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        FormatUtils.log(false , "HeadsetStateReceiver", "onReceive ");
        Boolean plugged = false;
        int state = 0;
        int microphone = 0;
        String headset;
        if(intent != null) {
            String action = intent.getAction();
            if(TextUtils.isEmpty(action) == false) {
                if(action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // Missing extras default to -1, which counts as unplugged.
                    state = intent.getIntExtra("state", -1);
                    microphone = intent.getIntExtra("microphone", -1);
                    plugged = ((state == 1) && (microphone == 1));
                    if(headsetPlugged != plugged) {
                        headsetPlugged = plugged;
                        FormatUtils.log(false, "HeadsetStateReceiver", "onReceive with headset " + headsetPlugged);
                        if(callback != null) {
                            headset = String.valueOf(plugged);
                            callback.onResult(8659, 888, headset);                   // notify manager
                        } else {
                            FormatUtils.logError(false , "HeadsetStateReceiver", "null callback !!");
                        }
                    }
                }
            }
        }
    }
}
