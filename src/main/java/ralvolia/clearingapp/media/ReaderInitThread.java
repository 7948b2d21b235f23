/*
 * Tries to initialize the reader through the SDK in up to 11 rounds, each with up to 12 init
 * attempts. A round runs only while the headset is plugged in, the reader is not yet initialized
 * and the tone starts. Success sets state 0, marks the reader initialized and broadcasts 300
 * "true". A round that ends without success stops the tone and broadcasts 300 "false" before the
 * next round.
 */
package ralvolia.clearingapp.media;

import android.os.SystemClock;

import java.util.concurrent.TimeoutException;

import ralvolia.clearingapp.log.FormatUtils;

class ReaderInitThread extends Thread {
    final CardReader reader;
    ReaderInitThread(CardReader reader) {
        this.reader = reader;
    }
    public void run(){
        FormatUtils.log(false , "SS505", "DoInitialization Thread is Running");
        boolean inited = false;
        // The condition is checked before every round and calls startSinWave each time, so each
        // round restarts the tone; after success, initialized ends the loop.
        for (int initCounter1 = 0; initCounter1 < 11 && !reader.initialized && reader.headsetPlugged && reader.startSinWave(); initCounter1++) {
            int initCounter2 = 0;
            while (initCounter2 < 12) {
                try {
                    FormatUtils.log(false, "SS505", "init loop# " + initCounter2);
                    inited = reader.sdk.init(reader.initDelay);
                    if (inited) {
                        reader.readerState = 0;
                        FormatUtils.log(false, "SS505", "Init loop DONE");
                        reader.initialized = true;
                        reader.messenger.broadcast(300, "true");
                        break;
                    }
                } catch (Exception e) {
                    // Timeouts are retried after 20 ms; any other exception ends the round.
                    if (e instanceof TimeoutException) {
                        FormatUtils.logError(false, "SS505", "init timeout");
                        SystemClock.sleep(20);
                    } else {
                        FormatUtils.logError(false, "SS505", "init exception" + e.toString());
                        break;
                    }
                }
                initCounter2++;
                // Example: attempts 0 to 5 run, the counter reaches 6, the tone is restarted
                // through reinitReader, then attempts 6 to 11 run; if the restart fails the round
                // ends early.
                if (initCounter2 == 6 && !reader.reinitReader()) {    // connect reader again halfway through
                    break;
                }
            }
            if(!inited){
                reader.initialized = false;
                reader.stopSinWave();
                reader.messenger.broadcast(300, "false");
            }
        }
    }
}
