/*
 * Fetches address lists from the backend through Retrofit and filters them by map bounds.
 * loadFromBackend sends the saved filter rules as Base64, without the village and transaction_date
 * keys, along with the app version. On a 200 reply it replaces the shared static list, which
 * getAddresses and queryBound then read. searchAddressByKeywordRemote runs a separate keyword
 * search whose results go straight to the caller and are never stored.
 */
package com.bririlia.realprice.address;

import android.content.Context;
import android.util.Base64;

import com.bririlia.realprice.api.Address;
import com.bririlia.realprice.api.BackendApi;
import com.bririlia.realprice.api.RetrofitHelper;
import com.bririlia.realprice.common.utils.LogUtils;
import com.bririlia.realprice.utils.SettingUtils;
import com.google.android.gms.maps.model.LatLngBounds;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class AddressManager {

    private static final String TAG = "AddressManager";

    /**
     * Null until the first successful load. A failed or non-200 load leaves the previous list in
     * place.
     */
    private static ArrayList<Address> sAddresses;

    public static ArrayList<Address> getAddresses() {
        return sAddresses;
    }

    public static void loadFromBackend(Context context, final Callback callback) {

        String filterRules = SettingUtils.getFilterRules(context);
        // Village and transaction date are removed from the rules sent here, so the loaded list is
        // not narrowed by those two filters.
        filterRules = SettingUtils.getFilterRulesExcludeKey(context, filterRules, "village");
        filterRules = SettingUtils.getFilterRulesExcludeKey(context, filterRules, "transaction_date");
        // Base64.DEFAULT wraps the output at 76 characters and ends it with a newline.
        filterRules = Base64.encodeToString(filterRules.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

        String version = SettingUtils.getAppVersion(context);

        RetrofitHelper.getClient(TAG, BackendApi.class)
                .getAddresses(filterRules, version)
                .enqueue(new retrofit2.Callback<ArrayList<Address>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Address>> call, Response<ArrayList<Address>> response) {
                        // A non-200 reply is only logged and is still reported through onDone, not
                        // onError, so the caller sees a finished load with the old list.
                        if (200 != response.code()) {
                            LogUtils.d(TAG, "errCode", response.code());
                        } else {
                            // Stored before onDone runs, so a callback that calls getAddresses or
                            // queryBound sees the new list.
                            sAddresses = response.body();
                        }
                        if (callback != null) {
                            callback.onDone();
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Address>> call, Throwable t) {
                        LogUtils.d(TAG, "onFailure", t);
                        if (callback != null) {
                            callback.onError(t);
                        }
                    }
                });
    }

    /**
     * Null addresses means the shared list is searched, and if that is also null the result is
     * empty. Bounds are exclusive: with southwest (25.0, 121.0) and northeast (25.1, 121.1), a
     * point at (25.05, 121.05) is kept, but one at latitude exactly 25.1 is dropped.
     */
    public static ArrayList<Address> queryBound(LatLngBounds bounds, ArrayList<Address> addresses) {

        ArrayList<Address> result = new ArrayList<>();
        ArrayList<Address> from;
        if (addresses == null) {
            from = sAddresses;
        } else {
            from = addresses;
        }
        if (from == null) {
            return result;
        }

        double minLat = bounds.southwest.latitude;
        double minLng = bounds.southwest.longitude;
        double maxLat = bounds.northeast.latitude;
        double maxLng = bounds.northeast.longitude;
        for (Address addr : from) {
            if (addr.lat <= minLat) {
                continue;
            }
            if (addr.lat >= maxLat) {
                continue;
            }
            if (addr.lng <= minLng) {
                continue;
            }
            if (addr.lng >= maxLng) {
                continue;
            }
            result.add(addr);
        }

        return result;
    }

    public static void searchAddressByKeywordRemote(
            Context context, String country, String keyword, SearchCallback callback) {

        String version = SettingUtils.getAppVersion(context);

        RetrofitHelper.getClient(TAG, BackendApi.class)
                .searchAddress(country, keyword, version)
                .enqueue(new retrofit2.Callback<ArrayList<Address>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Address>> call, Response<ArrayList<Address>> response) {
                        // The response code is not checked. Retrofit's body() is null for a
                        // non-2xx reply, so onResults then receives null.
                        callback.onResults(response.body());
                        callback.onFinished();
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Address>> call, Throwable t) {
                        // On failure only onFinished is called.
                        callback.onFinished();
                    }
                });
    }

    public interface Callback {
        void onDone();
        void onError(Throwable t);
    }

    public interface SearchCallback {
        void onFinished();
        void onResults(ArrayList<Address> results);
    }
}
