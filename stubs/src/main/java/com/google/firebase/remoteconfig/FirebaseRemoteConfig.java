// Stand-in for Firebase Remote Config FirebaseRemoteConfig: serves the activated copy of values tests set with setServerValue.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Google's servers can't be had: tests set the "server" values with the static
 * setServerValue(key, value) (null removes the key); fetchAndActivate() makes them the active ones.
 * Keys never set read as false / 0 / "".
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Map<String, String> serverValues = new HashMap<>();

    private final Map<String, String> activeValues = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** For tests: sets (or with null removes) a value on the stand-in server. */
    public static void setServerValue(String key, Object value) {
        synchronized (serverValues) {
            if (value == null) {
                serverValues.remove(key);
            } else {
                serverValues.put(key, String.valueOf(value));
            }
        }
    }

    /** The settings (a fetch interval) mean nothing without a server to fetch from. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Answers true when the activated values differ from the ones active before. */
    public Task<Boolean> fetchAndActivate() {
        boolean changed;
        synchronized (serverValues) {
            synchronized (activeValues) {
                changed = !activeValues.equals(serverValues);
                activeValues.clear();
                activeValues.putAll(serverValues);
            }
        }
        return Tasks.forResult(changed);
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        // Remote Config's true forms.
        return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("t")
                || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("y") || value.equalsIgnoreCase("on");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getString(String key) {
        synchronized (activeValues) {
            String value = activeValues.get(key);
            return value == null ? "" : value;
        }
    }
}
