/*
 * Callback that NotificationReceiver calls with each broadcast's status, command and extra text.
 */
package ralvolia.clearingapp.communication;

public interface NotificationCallback {
    void onResult(int status, int command, String result);

}
