/*
 * Runs one swipe session for CardReader. It polls every initDelay until the reader is ready (state
 * 0) or exitSwipe is set, then marks state 2 and loops: fetch a session key, announce readiness,
 * read swipes, until exitSwipe becomes true. Readiness goes out as 300 "false" while the key is
 * being obtained and 300 "true" once it is, and each accepted track goes out with code 1. On exit
 * the state returns to 0 only if nothing else changed it.
 */
package ralvolia.clearingapp.media;

import android.text.TextUtils;

import ralvolia.clearingapp.log.FormatUtils;

class CardSwipeThread extends Thread {
    final CardReader reader;
    CardSwipeThread(CardReader reader) {
        this.reader = reader;
    }
    public void run(){
        FormatUtils.log( false , "SS505", "getCardSwipe is running");
        Boolean wait = true;
        while (wait) {                                     //wait until ready
            if (reader.exitSwipe || reader.readerState == 0) {
                wait = false;
            } else {
                try {
                    sleep(reader.initDelay);
                } catch (InterruptedException e) {
                    FormatUtils.logError(false, "SS505", "getCardSwipe " + e.toString());
                }
            }
        }
        if(!reader.exitSwipe) {
            reader.readerState = 2;
            while(!reader.exitSwipe) {
                // ------------------------ DO SWIPE
                FormatUtils.log(false, "SS505", "getCardSwipe do swipe");
                Boolean swipe = true;
                String key = null;
                while (!reader.exitSwipe) {             //wait until ready
                    if(swipe) {
                        // "false" is sent once per round, before the first key attempt, not on
                        // every retry.
                        reader.messenger.broadcast(300, "false");
                        swipe = false;
                    }
                        FormatUtils.log(false, "SS505", "getCardSwipe reader get key");
                        // fetchReaderKey returns "" on failure, so this loop retries with no pause
                        // until a key arrives or exitSwipe is set.
                        key = reader.fetchReaderKey();
                        if (!TextUtils.isEmpty(key)) {
                            break;
                        }
                }
                if(!reader.exitSwipe) {
                    FormatUtils.log(false, "SS505", "getCardSwipe reader ready");
                    reader.messenger.broadcast(300, "true");
                }
                String value = null;
                while (!reader.exitSwipe) {             //wait until accepted
                    if(key != null){
                        // parseSwipeData returns null or "" until a card is read and decoded, so
                        // this keeps polling the SDK until a track is obtained.
                        if(!TextUtils.isEmpty(value = reader.parseSwipeData(key))) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (!reader.exitSwipe && !TextUtils.isEmpty(value)) {
                    FormatUtils.log(false, "SS505", "getCardSwipe info length:" + value.length());
                    reader.messenger.broadcast(1, value);
                }
            }
            // stopReader or stopSinWave may have set the state to -1 meanwhile; only this thread's
            // own state 2 is reset to 0, so a stopped reader stays stopped.
            if(reader.readerState == 2) {
                reader.readerState = 0;
            }
            FormatUtils.log(false, "SS505", "getCardSwipe done with: " + String.valueOf(reader.exitSwipe));
        }
    }
}
