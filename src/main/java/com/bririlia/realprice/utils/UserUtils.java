/*
 * Sends this device's state to the backend through asynchronous Retrofit calls built by
 * RetrofitHelper, each gated on a push token that is neither empty nor the literal BLACKLISTED.
 * register uses the token passed in and, only on an HTTP 200 reply, sets the registered flag in
 * SettingUtils; updateUserInfo and notifyLaunch read the stored token instead. updateUserInfo
 * gathers the country rule, the full filter string, interested project IDs, a notification flag
 * and the app version. Failures are only logged.
 */
package com.bririlia.realprice.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.bririlia.realprice.api.BackendApi;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.api.RetrofitHelper;
import com.bririlia.realprice.common.utils.LogUtils;
import com.bririlia.realprice.projects.ProjectManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserUtils {
    private static final String TAG = "UserUtils";

    public static void register(final Context context, final String token) {
        // Skips the request entirely for the BLACKLISTED marker or an empty token, so the
        // registered flag stays false.
        if (!"BLACKLISTED".equals(token) && !TextUtils.isEmpty(token)) {
            String version = SettingUtils.getAppVersion(context);
            BackendApi api = RetrofitHelper.getClient(TAG, BackendApi.class);
            api.register(token, version).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Any other status, including other 2xx codes, leaves the app unregistered;
                    // this callback runs after register has returned, using the context captured
                    // here.
                    if (200 != response.code()) {
                        LogUtils.d(TAG, "register", "errCode", response.code());
                    } else {
                        LogUtils.d(TAG, "register", "done");
                        SettingUtils.setRegistered(context);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    LogUtils.d(TAG, "register", "onFailure", t);
                }
            });
        }
    }

    public static void updateUserInfo(Context context) {
        String fcmToken = SettingUtils.getFcmToken(context);
        if (!"BLACKLISTED".equals(fcmToken) && !TextUtils.isEmpty(fcmToken)) {
            String region = SettingUtils.getCountryRule(context);
            String filters = SettingUtils.getFilterRules(context);
            String version = SettingUtils.getAppVersion(context);
            ArrayList<ProjectData.Project> projects = ProjectManager.getInterestedProjects(context);
            ArrayList<Integer> interestedProjectIds = new ArrayList<>();
            // Project IDs are strings; any that do not parse as integers are skipped, so IDs 12, x
            // and 7 become the JSON array [12,7].
            for (ProjectData.Project project : projects) {
                try {
                    interestedProjectIds.add(Integer.parseInt(project.id));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String interested_project_ids = new Gson().toJson(interestedProjectIds);
            // check if I can notify Android users
            boolean notify = areNotificationsEnabled(context);
            BackendApi api = RetrofitHelper.getClient(TAG, BackendApi.class);
            api.updateUserInfo(fcmToken, region, filters, interested_project_ids, notify ? 1 : 0, version).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Logged as done for any HTTP status, since only transport failures reach
                    // onFailure.
                    LogUtils.d(TAG, "updateUserInfo", "done");
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    LogUtils.d(TAG, "updateUserInfo", "onFailure", t);
                }
            });
        }
    }

    /**
     * @return {@code true} if notifications are enabled
     */
    public static boolean areNotificationsEnabled(Context context) {
        // Below Android O there are no channels, so the compat check of the app-level switch
        // decides alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } else {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android O the app-level switch must be on and no channel may be at
            // IMPORTANCE_NONE; one blocked channel makes the result false even if others are
            // enabled, while an app with no channels counts as enabled.
            if (nm.areNotificationsEnabled()) {
                List<NotificationChannel> channels = nm.getNotificationChannels();
                for (NotificationChannel channel : channels) {
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public static void notifyLaunch(Context context) {
        // Reads the stored token, so this sends nothing until a token has been saved with
        // setFcmToken.
        String fcmToken = SettingUtils.getFcmToken(context);
        if (!"BLACKLISTED".equals(fcmToken) && !TextUtils.isEmpty(fcmToken)) {
            String version = SettingUtils.getAppVersion(context);
            BackendApi api = RetrofitHelper.getClient(TAG, BackendApi.class);
            api.notifyLaunch(fcmToken, version).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    LogUtils.d(TAG, "notifyLaunch", "done");
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    LogUtils.d(TAG, "notifyLaunch", "onFailure", t);
                }
            });
        }
    }

}
