/*
 * Stores an object as Base64 of its Gson JSON inside a small binary wrapper, and reads it back.
 * save works on a new thread and writes a header of three ints, a run of random characters, the
 * Base64 bytes and then a second random run. load reads the header, skips the first run, reads
 * exactly the encoded bytes and ignores the trailing run. The data length is split into two random
 * parts, and the reader only uses their sum.
 */
package com.bririlia.realprice.utils;

import android.content.Context;
import android.util.Base64;

import com.bririlia.realprice.common.utils.LogUtils;
import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * 混淆工具类，用于将数据序列化后进行Base64编码并添加随机字符
 */
public class ConfusionUtils {

    private static final String TAG = "ConfusionUtils";

    /**
     * 读取混淆数据文件并反序列化
     *
     * @param in   输入流
     * @param type 类型
     * @return 反序列化后的对象
     */
    public static Object load(InputStream in, Type type) throws Exception {
        // The stream is closed here once reading finishes, so callers must not reuse it.
        DataInputStream din = new DataInputStream(in);

        // 读取元数据
        int len1 = din.readInt();
        int len2 = din.readInt();
        int randomLen = din.readInt();

        // 跳过随机字符
        for (int i = 0; i < randomLen; i++) {
            // writeChar writes two bytes per char, so each readChar consumes one written random
            // character.
            din.readChar();
        }

        // 读取Base64编码的JSON
        byte[] data = new byte[len1 + len2];
        din.readFully(data);
        din.close();

        String json = new String(Base64.decode(data, Base64.DEFAULT));
        return new Gson().fromJson(json, type);
    }

    public interface SaveCallback {
        void onDone();
        void onError(Throwable e);
    }

    /**
     * 序列化对象并保存到文件（异步执行）
     *
     * @param filename 保存的文件名（相对于context.getFilesDir()）
     * @param obj      要保存的对象
     * @param callback 回调
     */
    public static void save(Context context, String filename, Object obj, SaveCallback callback) {
        new Thread() {
            @Override
            public void run() {
                File file = new File(context.getFilesDir(), filename);
                // A Gson failure is only logged: json stays null, nothing is written, and the
                // callback gets neither onDone nor onError.
                String json = null;
                try {
                    json = new Gson().toJson(obj);
                } catch (Exception e) {
                    LogUtils.e(TAG, "exception", e);
                }
                if (json != null) {
                    json = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                    try {
                        DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));

                        byte[] data = json.getBytes(StandardCharsets.UTF_8);
                        // len1 falls in 0..65534 and may exceed data.length, which makes the first
                        // header int negative; the two ints still sum to data.length.
                        int len1 = (int) (Math.random() * 0xffff);
                        // len2, from 0 to 63, is how many random characters are written before the
                        // data and again after it.
                        int len2 = (int) (Math.random() * 0x40);

                        // 写入元数据
                        dos.writeInt(data.length - len1);
                        dos.writeInt(len1);
                        dos.writeInt(len2);

                        // 写入随机字符
                        String randomChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
                        for (int i = 0; i < len2; i++) {
                            dos.writeChar(randomChars.charAt((int) (Math.random() * 64)));
                        }

                        dos.write(data);

                        for (int i = 0; i < len2; i++) {
                            dos.writeChar(randomChars.charAt((int) (Math.random() * 64)));
                        }

                        dos.close();

                        // Callbacks run on this background thread, not on the thread that called
                        // save.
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
            }
        }.start();
    }
}
