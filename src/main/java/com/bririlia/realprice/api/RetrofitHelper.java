package com.bririlia.realprice.api;

import android.os.Handler;
import android.os.Looper;

import com.bririlia.realprice.common.Constants;
import com.bririlia.realprice.common.utils.LogUtils;

import java.util.HashMap;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds one Retrofit per base URL and keeps it. The base URL is Constants.BACKEND_BASE_URL unless
 * the system property "backend.base.url" is set. Callbacks run on the main thread.
 */
public class RetrofitHelper {

    private static final HashMap<String, Retrofit> sRetrofits = new HashMap<>();

    public static synchronized <T> T getClient(String tag, Class<T> service) {
        String baseUrl = System.getProperty("backend.base.url", Constants.BACKEND_BASE_URL);
        Retrofit retrofit = sRetrofits.get(baseUrl);
        if (retrofit == null) {
            LogUtils.d(tag, "new Retrofit ", baseUrl);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build();
            sRetrofits.put(baseUrl, retrofit);
        }
        return retrofit.create(service);
    }
}
