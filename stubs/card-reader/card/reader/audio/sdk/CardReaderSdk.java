// Stand-in for the audio-jack card reader's SDK (a device that can't be had here). It acts as a
// reader that answers once its tone is started; presentSwipe hands it a card for a test or a try.
package card.reader.audio.sdk;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CardReaderSdk {

    private static CardReaderSdk instance;
    private static final String VERSION = "Audio reader stand-in 1.0";

    public boolean reinitRequested = false;

    private final LinkedBlockingQueue<String> swipes = new LinkedBlockingQueue<String>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean toneOn = false;
    private int ksnCounter = 0;
    private String sessionKey = null;
    private String lastError = "";

    public static synchronized CardReaderSdk getInstance() {
        if (instance == null) {
            instance = new CardReaderSdk();
        }
        return instance;
    }

    public boolean prepareAudio() {
        return true;
    }

    public void startSinWave() {
        toneOn = true;
        reinitRequested = false;
    }

    public void stopSinWave() {
        toneOn = false;
    }

    private boolean answers(int delay) {
        if (!toneOn) {
            lastError = "no reader";
            sleep(delay);
        }
        return toneOn;
    }

    public boolean init(int delay) throws TimeoutException {
        if (!answers(delay)) {
            throw new TimeoutException("reader did not answer");
        }
        return true;
    }

    public synchronized String getKsn(int delay) {
        return answers(delay) ? String.format("FFFF9876543210%06X", ++ksnCounter) : null;
    }

    public String getRandom(int delay) {
        if (!answers(delay)) {
            return null;
        }
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    /** The session key both sides derive from the reader's random and key serial number. */
    public synchronized String computeKey(String rnd, String ksn) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((rnd + ksn).getBytes("US-ASCII"));
        sessionKey = hex(digest).substring(0, 32);
        return sessionKey;
    }

    /** Waits up to delay ms for a swipe; returns it encrypted under the session key, or null. */
    public String readSwipe(int delay) throws InterruptedException {
        if (!answers(delay)) {
            return null;
        }
        String swipe = swipes.poll(delay, TimeUnit.MILLISECONDS);
        if (swipe == null) {
            lastError = "timeout";
            return null;
        }
        return hex(xor(swipe.getBytes(), sessionKey));
    }

    public String decrypt(String key, String data) {
        byte[] bytes = new byte[data.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(xor(bytes, key));
    }

    public String getVersion(int delay) {
        return answers(delay) ? VERSION : null;
    }

    public String getLastError() {
        return lastError;
    }

    /** A card passes through the reader: its tracks, as the reader reads them. */
    public void presentSwipe(String track1, String track2, String track3) {
        swipes.add("A1" + hex(track1.getBytes()) + "A2" + hex(track2.getBytes()) + "A3" + hex(track3.getBytes()));
    }

    private static byte[] xor(byte[] bytes, String key) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) (bytes[i] ^ key.charAt(i % key.length()));
        }
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static void sleep(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
