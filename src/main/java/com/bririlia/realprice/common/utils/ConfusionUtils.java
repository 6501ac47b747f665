/*
 * Saves an object as Gson JSON, Base64-encoded, inside a small binary container whose header and
 * random padding hide where the payload starts and how long it is. save writes the file on a
 * background thread under the app's files directory, and load reads the same layout back from any
 * stream. The layout is three big-endian ints, then N padding chars, then the Base64 bytes, then N
 * more padding chars. The first two ints add up to the payload length and the third is N, so load
 * never reads the trailing padding.
 */
package com.bririlia.realprice.common.utils;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public class ConfusionUtils {

    private static final String TAG = "ConfusionUtils";

    /**
     * Alphabet the padding characters are drawn from, so the padding uses the same characters as
     * the Base64 payload.
     */
    private static final String Base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Reports how save ended; both methods are called on the worker thread that save starts, not
     * on the caller's thread.
     */
    public interface SaveCallback {

        void onDone();

        void onError(Throwable t);

    }

    public static Object load(InputStream inputStream, Type typeOfT) throws Exception {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        // Only the sum of the first two ints matters. A 1000-byte payload split at 300 is stored
        // as 700 then 300; a 100-byte payload split at 500 is stored as -400 then 500, and the sum
        // is still 100.
        int len1 = dataInputStream.readInt();
        int len2 = dataInputStream.readInt();
        int len3 = dataInputStream.readInt();

        // Skip the random padding characters written before the payload
        for (int i = 0; i < len3; i++) {
            // readChar consumes two bytes per char, matching writeChar in save, so the payload
            // starts right after 2*len3 bytes.
            dataInputStream.readChar();
        }

        byte[] strBytes = new byte[len1 + len2];
        dataInputStream.readFully(strBytes);
        dataInputStream.close();

        String jsonStr = new String(Base64.decode(strBytes, Base64.DEFAULT));
        Gson gson = new Gson();
        // Returns whatever Gson builds for typeOfT, so callers must cast to the type they passed.
        return gson.fromJson(jsonStr, typeOfT);
    }

    public static void save(final Context context, final String fileName, final Object o,
                            final SaveCallback callback) {
        // save returns at once; the file may still be partly written until the callback fires.
        new Thread() {
            @Override
            public void run() {
                File saveFile = new File(context.getFilesDir(), fileName);
                String jsonStr = null;
                try {
                    Gson gson = new Gson();
                    jsonStr = gson.toJson(o);
                } catch (Exception e) {
                    LogUtils.e(TAG, "exception", e);
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
                // If serialisation fails, onError has been called and nothing is written.
                if (jsonStr == null) {
                    return;
                }
                String base64Str = Base64.encodeToString(jsonStr.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                try (DataOutputStream fstream =
                             new DataOutputStream(new FileOutputStream(saveFile))) {
                    byte[] strBytes = base64Str.getBytes(StandardCharsets.UTF_8);
                    // len1 is a random split in [0, 0xffff) and len2 a random padding count in [0,
                    // 64).
                    int len1 = (int) (Math.random() * 0xffff);
                    int len2 = (int) (Math.random() * 64);
                    int len3 = strBytes.length - len1;

                    // The header order is (len3, len1, len2), which load reads back as its len1,
                    // len2 and len3; the names swap roles between the two methods.
                    fstream.writeInt(len3);
                    fstream.writeInt(len1);
                    fstream.writeInt(len2);

                    for (int i = 0; i < len2; i++) {
                        fstream.writeChar(Base64Chars.charAt((int) (Math.random() * Base64Chars.length())));
                    }

                    fstream.write(strBytes);

                    // Trailing padding uses the same count as the leading padding and is ignored
                    // by load.
                    for (int i = 0; i < len2; i++) {
                        fstream.writeChar(Base64Chars.charAt((int) (Math.random() * Base64Chars.length())));
                    }

                    // The stream is closed before onDone so the bytes are flushed when success is
                    // reported; try-with-resources closes it again afterwards.
                    fstream.close();
                    if (callback != null) {
                        callback.onDone();
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "exception", e);
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }
        }.start();
    }

}
