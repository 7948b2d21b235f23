/*
 * Listens for hardware key broadcasts by registering a YKeyReceiver for a custom action, accepting
 * them only from senders that hold the app's clearing permission. initKeyboard sets the static
 * instance and context and then registers. pauseListening unregisters and resumeListening
 * registers again. The registered flag prevents a double registration, and the receiver is created
 * once and reused.
 */
package ralvolia.clearingapp.media;

import android.content.Context;
import android.content.IntentFilter;

import ralvolia.clearingapp.log.FormatUtils;

public class YKeyKeyboard {

    private static YKeyKeyboard instance = null;
    private Context context;
    private YKeyReceiver receiver;
    private boolean registered = false;

    // ******************** getInstance
    public static YKeyKeyboard getInstance() {
        return instance;
    }
    // ******************** registerYKey
    private void registerYKey(){
        FormatUtils.log(false, "YKeyKeyboard", "registerYkey: " + registered);
        // Guarding on registered keeps a repeated resume from registering the same receiver twice.
        if(!registered){
            try {
                if (receiver == null) {
                    receiver = new YKeyReceiver(context);
                }
                IntentFilter keyFilter = new IntentFilter("com.uplicali.ykey");
                keyFilter.addCategory("android.intent.category.DEFAULT");
                // Only broadcasters holding the given permission are delivered, and the null
                // handler makes onReceive run on the main thread.
                context.registerReceiver(receiver, keyFilter, "ralvolia.clearingapp.permission.CLEARING", null);
                registered = true;
            } catch (Exception e) {
                FormatUtils.logError(false , "YKeyKeyboard", "pause exception" + e.toString());
            }
        }
    }
    // ************************************************ public
    // ******************** init
    public void initKeyboard(Context ctxt) {
        FormatUtils.log( false , "YKeyKeyboard", "init");
        instance = this;
        // context must be set before registerYKey, which uses it both to build the receiver and to
        // register it.
        context = ctxt;
        registerYKey();
    }
    // ******************** pause
    public void pauseListening() {
        FormatUtils.log(false , "YKeyKeyboard", "pause");
        try {
            // Unregistering is attempted even when not registered; the exception Android throws
            // then is caught and logged.
            if(receiver != null) {
                context.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            FormatUtils.logError(false , "YKeyKeyboard", "pause exception" + e.toString());
        }
        // Cleared even if unregistering failed, so a later resume registers again.
        registered = false;
    }
    // ******************** resume
    public void resumeListening() {
        FormatUtils.log(false , "YKeyKeyboard", "resume");
        registerYKey();
    }
}
