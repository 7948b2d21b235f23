/*
 * Polls every initDelay until the reader is ready (state 0), then claims it with state 3 and asks
 * the SDK for the version up to three times. It restores state 0 if unchanged and broadcasts the
 * result, possibly "", with code 310. It gives up without broadcasting once the reader is no
 * longer initialized.
 */
package ralvolia.clearingapp.media;

import android.os.SystemClock;
import android.text.TextUtils;

import ralvolia.clearingapp.log.FormatUtils;

class ReaderVersionThread extends Thread {
    final CardReader reader;
    ReaderVersionThread(CardReader reader) {
        this.reader = reader;
    }
    public void run(){
        String version = "";
        while(true) {
            if (reader.readerState == 0) {
                FormatUtils.log(false, "SS505", "getReaderVersion ready");
                reader.readerState = 3;
                for (int i = 3; i > 0; --i) {
                    try {
                        version = reader.sdk.getVersion(reader.initDelay);
                    } catch (Exception e) {
                        FormatUtils.logError(false, "SS505", "Reader last error" + reader.sdk.getLastError());
                    }
                    if (!TextUtils.isEmpty(version)) {
                        break;
                    }
                }
                // stopReader or stopSinWave may have set the state to -1 meanwhile; that state is
                // left as is.
                if (reader.readerState == 3) {
                    reader.readerState = 0;
                }
                reader.messenger.broadcast(310, version);
                break;
            } else {
                SystemClock.sleep(reader.initDelay);
                if (!reader.initialized) {
                    break;
                }
            }
        }
    }
}
