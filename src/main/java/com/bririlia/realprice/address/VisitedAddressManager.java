package com.bririlia.realprice.address;

import android.content.Context;

import com.bririlia.realprice.api.Address;
import com.bririlia.realprice.common.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * Set of visited address strings, stored as JSON in the app files directory and loaded lazily on
 * first use.
 */
public class VisitedAddressManager {

    private static final String TAG = "VisitedAddressManager";
    private static final String FILE = "visited-addresses.json";

    private static HashSet<String> sSet;

    /**
     * Address.visited caches the answer: 1 means visited, -1 means not, any other value means not
     * yet checked. Only the first check reads the set, so clear() does not reset flags already
     * cached on existing Address objects.
     */
    public static synchronized boolean isVisited(Context context, Address addr) {

        if (addr.visited == 1) {
            return true;
        }
        if (addr.visited == -1) {
            return false;
        }

        if (sSet == null) {
            load(context);
        }
        if (sSet == null) {
            return false;
        }

        addr.visited = sSet.contains(addr.addr) ? 1 : -1;
        return addr.visited == 1;
    }

    public static synchronized void setVisited(Context context, Address addr) {
        addr.visited = 1;

        if (sSet == null) {
            load(context);
        }
        sSet.add(addr.addr);

        save(context);
    }

    public static synchronized void clear(Context context) {
        sSet = new HashSet<>();
        save(context);
    }

    /**
     * A missing or empty file gives an empty set. An unreadable or malformed file is logged and
     * also gives an empty set, which the next save overwrites.
     */
    private static void load(Context context) {

        File file = new File(context.getFilesDir(), FILE);
        if (!file.exists()) {
            sSet = new HashSet<>();
            return;
        }

        HashSet<String> set;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            reader.close();
            set = new Gson().fromJson(sb.toString(), new TypeToken<Set<String>>(){}.getType());
        } catch (Exception e) {
            LogUtils.e(TAG, "exception", e);
            set = new HashSet<>();
        }

        // Gson returns null for an empty file.
        sSet = set != null ? set : new HashSet<>();
    }

    /**
     * Each save starts a new low-priority thread. That thread serializes the shared set at the
     * moment it runs and writes the whole file again, holding the class lock, so the set does not
     * change while it is written and saves do not overlap.
     */
    private static void save(final Context context) {

        if (sSet == null) {
            return;
        }

        Thread th = new Thread() {
            @Override
            public void run() {
                synchronized (VisitedAddressManager.class) {
                    String contents = new Gson().toJson(sSet);
                    File file = new File(context.getFilesDir(), FILE);
                    try {
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
                        writer.write(contents);
                        writer.close();
                    } catch (Exception e) {
                        LogUtils.e(TAG, "exception", e);
                    }
                }
            }
        };
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
    }
}
