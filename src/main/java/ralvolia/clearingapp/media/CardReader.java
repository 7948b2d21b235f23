/*
 * Drives an audio-jack card reader through CardReaderSdk. HeadsetStateReceiver reports plug
 * changes through onResult: plugging in raises the music volume, starts the SDK sine wave and
 * launches ReaderInitThread, and unplugging stops the reader and restores the saved volume. The
 * init, version and swipe threads share state through the package-private fields, chiefly the
 * static readerState and exitSwipe. They report through messenger broadcasts with code 300 for the
 * ready flag, 310 for the version and 1 for card data. initReader must run first, and closeReader
 * unregisters the receiver and stops the reader.
 */
package ralvolia.clearingapp.media;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.text.TextUtils;

import card.reader.audio.sdk.CardReaderSdk;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.communication.BroadcastNotifier;
import ralvolia.clearingapp.communication.NotificationCallback;
import ralvolia.clearingapp.log.FormatUtils;

public class CardReader implements NotificationCallback {

    /**
     * Set by initReader and cleared by closeReader, so getInstance returns null outside that
     * window.
     */
    private static CardReader instance = null;

    private AudioManager audioManager = null;
    /**
     * Music-stream volume captured in initReader and restored by stopReader; while the reader is
     * in use the stream is set to maxVolume.
     */
    private int savedVolume;
    private int maxVolume;
    /**
     * Read from an integer resource; used both as the init argument to the SDK and as the sleep
     * interval of the polling threads.
     */
    int initDelay;
    /**
     * Passed to the SDK's KSN, random and swipe reads.
     */
    private int respondDelay;
    HeadsetStateReceiver headsetReceiver;
    Boolean headsetPlugged = false;
    /**
     * Every loop in CardSwipeThread checks this, so setting it true ends a swipe session once the
     * current SDK call returns.
     */
    Boolean exitSwipe = false;
    private Context context;
    CardReaderSdk sdk = null;
    /**
     * Static, so a new CardReader sees the state left by an earlier one; the code uses -1 for
     * stopped, 0 for ready and idle, 2 for a swipe loop running, and 3 for a version read in
     * progress.
     */
    static int readerState = -1;    // -1,0,1,2,3
    Boolean initialized = false;
    BroadcastNotifier messenger = null;
    /**
     * Tracks whether headsetReceiver is registered, so closeReader unregisters it at most once.
     */
    private boolean receiverRegistered = false;
    // ************************************************ -parseSwipeData-
    String parseSwipeData(String readerKey) {
        FormatUtils.log(false , "SS505", "getSwippedData");
        String swipeData = null;
        // tracks[1] starts null, so if the swipe data is empty or decryption throws, the caller
        // gets null.
        String[] tracks = new String[]{"", null, null};
        if (!TextUtils.isEmpty(readerKey)) {
            try {
                swipeData = sdk.readSwipe(respondDelay);
            } catch (Exception e) {
                FormatUtils.log(false , "SS505", "getCardSwipe exception" + e.toString() + " " +  sdk.getLastError());
                return null;
            }
            try {
                if (!TextUtils.isEmpty(swipeData)) {
                    tracks = parseCardInfo(sdk.decrypt(readerKey, swipeData));
                }
            } catch (Exception e) {
                FormatUtils.logError(false , "SS505", "getCardSwipe Decryption exception:" + e.toString() + " " + sdk.getLastError());
            }
            return  tracks[1];
        }
        return null;
    }
    // ************************************************ getInstance
    public static CardReader getInstance() {
        return instance;
    }
    // ************************************************ parseCardInfo
    private String[] parseCardInfo(String cardInfo) {
        FormatUtils.log(false , "SS505", "getCardInfo with length:" + (cardInfo == null ? 0 : cardInfo.length()));
        String[] out = new String[]{"","",""};
        String markerA1 = "A1", markerA2 = "A2", markerA3 = "A3";
        String subA1 = "", subA2 = "", subA3 = "";
        try{
            if (!TextUtils.isEmpty(cardInfo) && cardInfo.startsWith(markerA1)){
                String substr = cardInfo.substring(markerA1.length());
                // Example: for "A1xxA2yyA3zz", substr is "xxA2yyA3zz"; A2 sits at 2, so subA1 is
                // "xx" and track two starts at 4; A3 sits at 6, giving subA2 "yy" and subA3 "zz".
                int indexA1 = substr.indexOf(markerA2);
                // When A2 is absent or at index 0, subA1 stays empty and track two is taken from
                // offset 2.
                int indexA2 = markerA2.length();
                if(indexA1 > 0) {
                    subA1 = substr.substring(0, indexA1);
                    indexA2 = indexA1 + markerA2.length();
                }
                int indexA3 = substr.indexOf(markerA3);
                // An A3 at offset 0 is treated like a missing one: track two then runs to the end
                // and track three is empty.
                if(indexA3 > 0) {
                    subA2 = substr.substring(indexA2, indexA3);
                    subA3 = substr.substring(indexA3 + markerA3.length());
                } else {
                    subA2 = substr.substring(indexA2);
                    subA3 = "";
                }
                out[0] = FormatUtils.decodeHex(subA1);
                out[1] = FormatUtils.decodeHex(subA2);
                out[2] = FormatUtils.decodeHex(subA3);

                FormatUtils.log(false , "SS505", "getCardInfo out 1 length:" + (out[0] == null ? 0 : out[0].length()));
                FormatUtils.log(false , "SS505", "getCardInfo out 2 length:" + (out[1] == null ? 0 : out[1].length()));
                FormatUtils.log(false , "SS505", "getCardInfo out 3 length:" + (out[2] == null ? 0 : out[2].length()));
            }
        } catch (Exception e) {
            FormatUtils.logError(false , "SS505", "getCardInfo exception:" + e.toString());
        }
        return out;
    }
    // ************************************************ startSinWave
    final boolean startSinWave(){
        FormatUtils.log(false , "SS505", "GenerateSinWave");
        boolean bRetVal = false;
        try {
            if(sdk.prepareAudio()){
                sdk.startSinWave();
                audioManager.setMode(AudioManager.MODE_NORMAL);
                bRetVal = true;
            }
        } catch (Exception e) {
            FormatUtils.logError(false , "SS505", "GenerateSinWave exception: " + e.toString());
        }
        return bRetVal;
    }
    // ************************************************ stopSinWave
    final void stopSinWave(){
        FormatUtils.log(false , "SS505", "closeSinWave");
        try{
            if(sdk != null){
                // Marks the reader stopped before stopping the tone, so ReaderVersionThread and
                // the CardSwipeThread wait loop no longer see the ready state 0.
                readerState = -1;
                sdk.stopSinWave();
            }
        } catch (Exception e) {
            FormatUtils.logError(false, "SS505", "closeSinWave exception: " + e.toString());
        }
    }
    // ************************************************ -startInitThread-
    private void startInitThread() {
        FormatUtils.log(false , "SS505", "doInitialization");
        ReaderInitThread thread = new ReaderInitThread(this);
        thread.start();
    }
    // ************************************************ reinitReader
    final Boolean reinitReader(){
        FormatUtils.log(false , "SS505", "readerReInit");
        stopSinWave();
        sdk.reinitRequested = true;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        return startSinWave();
    }
    // ************************************************ getReaderKey
    final String fetchReaderKey() {
        FormatUtils.log(false , "SS505", "getReaderKey");
        String out = "";
        try {
            String ksn = sdk.getKsn(respondDelay);
            if (ksn == null) {
                // A "cancel all" error is only logged; the method still throws and returns "".
                if(sdk.getLastError().equalsIgnoreCase("cancel all") == true) {
                    FormatUtils.log(false , "SS505", "getCardSwipe reader get ksn cancel all");
                }
                throw new Exception("ksn is null");
            }
            String r = sdk.getRandom(respondDelay);
            if (r == null) {
                if(sdk.getLastError().equalsIgnoreCase("cancel all") == true) {
                    FormatUtils.log(false , "SS505", "getCardSwipe reader get random cancel all");
                }
                throw new Exception("random is null");
            }
            out = sdk.computeKey(r, ksn);
        } catch (Exception e) {
            FormatUtils.logError(false , "SS505", "getReaderKey encryption exception:" + e.toString());
        }
        return out;
    }
    // ****************************************************************************************** override
    // ******************************************************************************************** onResult
    @Override
    public void onResult(int serviceID, int callID, String argument) {
            if(serviceID == 8659 && callID == 888){
                try{
                    FormatUtils.log(false, "SS505", "get message HeadsetPlugged: " + argument);
                    headsetPlugged = Boolean.parseBoolean(argument);
                    if(headsetPlugged) {
                        detectHeadset();
                    } else {
                        stopReader();
                        messenger.broadcast(300, "false");
                    }
                } catch (Exception ex) {
                    FormatUtils.logError(false, "SS505", "notifyCall exception:  " + ex.toString());
                }
            }
    }
    // ****************************************************************************************** public
    // ************************************************ init
    public void initReader(Context context, AudioManager audioManager) {
        FormatUtils.log(false , "SS505", "init");
        instance = this;
        this.audioManager = audioManager;
        this.context = context;

        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            headsetReceiver = new HeadsetStateReceiver(this); // Headset is plugged in OFF ON
            // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver can get the current plug
            // state right after registering, not only later changes.
            context.registerReceiver(headsetReceiver, filter);
            receiverRegistered = true;

            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            initDelay = context.getResources().getInteger(R.integer.ReaderRespondInitDelay);
            respondDelay = context.getResources().getInteger(R.integer.ReaderRespondDelay);

            if(messenger == null) {
                messenger = new BroadcastNotifier(context);
            }

        } catch (Exception e) {
            FormatUtils.logError(false , "SS505", "Reader init exception" + e.toString());
            receiverRegistered = false;
            headsetReceiver = null;
            sdk = null;
            return;
        }

        // The SDK is fetched only after the rest of setup succeeds; a failure here leaves sdk
        // null.
        try {
            sdk = CardReaderSdk.getInstance();
        } catch (Exception e) {
            sdk = null;
        }
    }
    // ************************************************ setExitSwipe
    public void setExitSwipe(Boolean isSwipe) {
        FormatUtils.log(false , "SS505", "setExitSwipe " + isSwipe);
        exitSwipe = isSwipe;
    }
    // ************************************************ detectHeadset
    public void detectHeadset() {
        FormatUtils.log(false , "SS505", "doDetect");
        if(headsetPlugged) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
            try{
                if(startSinWave()) {
                    startInitThread();
                }
            } catch (Exception e) {
                FormatUtils.logError(false , "SS505", "doDetect exception: " + e.toString());
            }
        }
    }
    // ************************************************ stopReader
    public void stopReader(){
        FormatUtils.log(false , "SS505", "stop");
        try {
            exitSwipe = true;
            initialized = false;
            readerState = -1;
            stopSinWave();
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        } catch (Exception e) {
            FormatUtils.logError(false , "SS505", "stop exception " + e.toString());
        }
    }
    // ************************************************ getHeadsetPlugged
    public Boolean getHeadsetPlugged(){
        return headsetPlugged;
    }
    // ************************************************ getInitialized
    public Boolean getInitialized(){
        return initialized;
    }
    // ************************************************ fetchReaderVersion
    public void fetchReaderVersion() {
        FormatUtils.log(false , "SS505", "getReaderVersion");
            if(sdk != null && initialized && readerState != 3){
                ReaderVersionThread thread = new ReaderVersionThread(this);
                thread.start();
            }
    }
    // ************************************************ startCardSwipe
    public void startCardSwipe() {
        FormatUtils.log(false , "SS505", "getCardSwipe");
            if(sdk != null && readerState != 2){
                CardSwipeThread thread = new CardSwipeThread(this);
                thread.start();
            }
    }
    // ************************************************ closeReader
    public void closeReader() {
        FormatUtils.log(false , "SS505", "CloseReader");
        instance = null;
            try{
                if(receiverRegistered && headsetReceiver != null) {
                    context.unregisterReceiver(headsetReceiver);
                    receiverRegistered = false;
                }
                if(readerState != -1 || headsetPlugged) {
                    stopReader();
                }
            } catch (Exception e) {
                FormatUtils.logError(false , "SS505", "CloseReader exception" + e.toString());
                receiverRegistered = false;
            }
    }
}
