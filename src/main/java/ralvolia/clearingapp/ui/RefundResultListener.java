/*
 * Receives true when refund checks pass, false on exit or failure.
 */
package ralvolia.clearingapp.ui;

public interface RefundResultListener {
    void onComplete(Boolean result);
}
