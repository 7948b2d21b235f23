/*
 * Forwards hardware key events: each broadcast carrying a non-blank "HWKeyEvent" string extra is
 * rebroadcast through BroadcastNotifier with code 2. The notifier is built in the constructor from
 * the context given there, not from the one passed to onReceive.
 */
package ralvolia.clearingapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ralvolia.clearingapp.communication.BroadcastNotifier;
import ralvolia.clearingapp.log.FormatUtils;

public class YKeyReceiver extends BroadcastReceiver
{
    private BroadcastNotifier messenger = null;

    public YKeyReceiver(Context context){
        if(messenger == null) {
            messenger = new BroadcastNotifier(context);
        }
    }
    // ************************************************ onReceive
    @Override
    public void onReceive(Context context, Intent intent) {
        FormatUtils.log(false, "YKeyReceiver", "onReceive");
        if (intent != null) {
            String value = intent.getStringExtra("HWKeyEvent");
            // Blank or whitespace-only values are dropped, but the value is forwarded untrimmed.
            if((value != null) && !TextUtils.isEmpty(value.trim())){
                FormatUtils.log(false, "YKeyReceiver", "onReceive with:" + value);
                messenger.broadcast(2, value);
            }
        }
    }
}
