/*
 * Keeps the user's favorites, which are saved addresses or projects, and their named directories
 * in two static lists. The lists are stored as Gson JSON strings in preferences. load reads them
 * on a background thread, and every change rewrites both lists through save. Directory positions
 * follow getDirectories: index 0 is the default directory, meaning favorites with no directory,
 * and index n is sFavoriteDirs[n - 1]. getDirectoryOptions adds the create-new entry at index 1,
 * which shifts the named directories by one more. The nested BillingUtils wraps the Play Billing
 * client for subscription lookup, purchase, acknowledgement and ownership checks.
 */
package com.bririlia.realprice.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.common.utils.LogUtils;
import com.bririlia.realprice.utils.PrefUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FavoriteUtils
{
    /**
     * One saved entry. Address favorites are matched on the addresses array and project favorites
     * on project.id; a null or empty directory places the entry in the default directory.
     */
    public static class Favorite
    {
        /**
         * delete and isFavorite match when the given address equals any element, so one entry can
         * answer to several address strings.
         */
        public String[] addresses;

        // optional fields.
        public double lat;
        public double lng;
        public String country;
        public ProjectData.Project project;
        @Deprecated
        public String filterRules;
        /**
         * Either a name held in sFavoriteDirs or null/empty for the default directory; deleteDir
         * resets it to null.
         */
        public String directory;
        public String note;
    }

    private static final String TAG = FavoriteUtils.class.getSimpleName();
    /**
     * These keys locate the stored JSON; changing either would leave data saved under the old key
     * unread.
     */
    private static final String PREF_FAVORITES = "favorites";
    private static final String PREF_FAVORITE_DIRECTORIES = "favorite_dirs";
    /**
     * Shown at index 0 in both getDirectories and getDirectoryOptions. createDir refuses this
     * label and DIR_OPT_CREATE_NEW as directory names.
     */
    private static final String DIR_OPT_DEFAULT = "預設的目錄";
    public static final int DIR_OPT_DEFAULT_INDEX = 0;
    private static final String DIR_OPT_CREATE_NEW = "新增一個目錄";
    public static final int DIR_OPT_CREATE_NEW_INDEX = 1;

    /**
     * Negative results from createDir; 0 means the directory was created.
     */
    public static final int DIR_CREATE_NEW_FAILURE_EMPTY = -1;
    public static final int DIR_CREATE_NEW_FAILURE_DUPLICATE = -2;
    public static final int DIR_CREATE_NEW_FAILURE_ILLEGAL = -3;

    /**
     * load replaces this list with a new object, so a reference taken earlier from getAll keeps
     * pointing at the old list.
     */
    private static ArrayList<Favorite> sFavorites = new ArrayList<>();
    private static ArrayList<String> sFavoriteDirs = new ArrayList<>(); // 會被放在 Favorite.directory

    /**
     * Returns the live list itself, not a copy, so later adds and deletes show through it until
     * load replaces it.
     */
    public static ArrayList<Favorite> getAll()
    {
        return sFavorites;
    }

    /**
     * pos uses getDirectories indexing. Example: with sFavoriteDirs = [A, B], pos 2 selects B. A
     * pos beyond the list makes get throw IndexOutOfBoundsException.
     */
    public static ArrayList<Favorite> getAll(int pos)
    {
        ArrayList<Favorite> result = new ArrayList<>();
        if(DIR_OPT_DEFAULT_INDEX == pos) {
            for(Favorite item : sFavorites) {
                // isEmpty counts both null and "" as the default directory.
                if(TextUtils.isEmpty(item.directory)) {
                    result.add(item);
                }
            }
        } else {
            String directory = getDirectories().get(pos);
            for(Favorite item : sFavorites) {
                if(directory.equals(item.directory)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * A new list on each call, with the default label prepended so index n maps to sFavoriteDirs[n
     * - 1].
     */
    public static ArrayList<String> getDirectories()
    {
        ArrayList<String> directories = new ArrayList<>();
        directories.add(DIR_OPT_DEFAULT);
        directories.addAll(sFavoriteDirs);
        return directories;
    }

    /**
     * Example: with sFavoriteDirs = [A], this returns [default, create-new, A], so option 2 is
     * directory position 1 in getDirectories.
     */
    public static ArrayList<String> getDirectoryOptions()
    {
        ArrayList<String> directories = new ArrayList<>();
        directories.add(DIR_OPT_DEFAULT);
        directories.add(DIR_OPT_CREATE_NEW);
        directories.addAll(sFavoriteDirs);
        return directories;
    }

    /**
     * No duplicate check: the same favorite added twice becomes two entries, and both lists are
     * saved at once.
     */
    public static synchronized void add(Context context, Favorite data)
    {
        sFavorites.add(data);
        save(context);
    }

    /**
     * The checks run in order, empty, then duplicate, then reserved label, and the first failure
     * is returned. Example: creating A when A already exists returns -2 and nothing is saved.
     */
    public static synchronized int createDir(Context context, String name)
    {
        if(TextUtils.isEmpty(name)) {
            return DIR_CREATE_NEW_FAILURE_EMPTY;
        }

        if(sFavoriteDirs.contains(name)) {
            return DIR_CREATE_NEW_FAILURE_DUPLICATE;
        }

        if(DIR_OPT_DEFAULT.equals(name) || DIR_OPT_CREATE_NEW.equals(name)) {
            return DIR_CREATE_NEW_FAILURE_ILLEGAL;
        }

        sFavoriteDirs.add(name);
        save(context);

        // Logged only after a successful create.
        LogEvent.addFavoriteDirectory(context);

        return 0;
    }

    /**
     * Removes at most one entry: the first whose addresses contain the address. Entries that are
     * null or have no addresses are skipped.
     */
    public static synchronized void delete(Context context, String address)
    {
        if(sFavorites.isEmpty() || TextUtils.isEmpty(address)) {
            return;
        }
        for(Favorite favorite : sFavorites) {
            if(favorite == null || favorite.addresses == null) {
                continue;
            }
            if(Arrays.asList(favorite.addresses).contains(address)) {
                // Leaving the loop straight after the removal means the iterator is never advanced
                // over the changed list, which would otherwise throw
                // ConcurrentModificationException.
                sFavorites.remove(favorite);
                break;
            }
        }
        // Saved even when no entry matched.
        save(context);
    }

    /**
     * Removes at most the first entry whose project id equals project.id; entries without a
     * project or id are skipped.
     */
    public static synchronized void delete(Context context, ProjectData.Project project)
    {
        if(sFavorites.isEmpty()) {
            return;
        }
        for(Favorite favorite : sFavorites) {
            if(favorite.project == null || favorite.project.id == null) {
                continue;
            }
            if(favorite.project.id.equals(project.id)) {
                sFavorites.remove(favorite);
                break;
            }
        }
        save(context);
    }

    /**
     * pos uses getDirectories indexing, and 0, the default directory, is ignored. The directory's
     * favorites are kept and moved to the default by clearing their directory field.
     */
    public static synchronized void deleteDir(Context context, int pos)
    {
        if(pos == DIR_OPT_DEFAULT_INDEX) {
            return;
        }
        // Example: with sFavoriteDirs = [A, B], pos 1 deletes A.
        String name = getDirectories().get(pos);
        sFavoriteDirs.remove(name);
        if(!sFavorites.isEmpty()) {
            for(Favorite item : sFavorites) {
                if(name.equals(item.directory)) {
                    item.directory = null;
                }
            }
        }
        save(context);

        LogEvent.deleteFavoriteDirectory(context);
    }

    /**
     * Both lists are serialized whole on every call, so one change rewrites all stored favorites.
     */
    private static void save(Context context)
    {
        PrefUtils.setString(
                context, null, PREF_FAVORITES, new Gson().toJson(sFavorites)
        );

        PrefUtils.setString(
                context, null, PREF_FAVORITE_DIRECTORIES, new Gson().toJson(sFavoriteDirs)
        );
    }

    public static void load(Context context)
    {
        // Reads on a background thread. Until it finishes, getters see the previous lists, which
        // are empty on a fresh start. A missing key leaves the current list untouched. It holds
        // the class lock, so changes and isFavorite wait for the loaded lists.
        new Thread() {
            public void run()
            {
                // Uses the same monitor as the static synchronized methods.
                synchronized(FavoriteUtils.class) {
                    long t1 = System.currentTimeMillis();

                    String jsonString = PrefUtils.getString(
                            context, null, PREF_FAVORITES, null
                    );
                    if(jsonString != null) {
                        // The TypeToken keeps the element type, so elements come back as Favorite
                        // objects rather than generic maps.
                        sFavorites = new Gson().fromJson(jsonString, new TypeToken<ArrayList<Favorite>>(){}.getType());
                    }

                    jsonString = PrefUtils.getString(
                            context, null, PREF_FAVORITE_DIRECTORIES, null
                    );
                    if(jsonString != null) {
                        sFavoriteDirs = new Gson().fromJson(jsonString, new TypeToken<ArrayList<String>>(){}.getType());
                    }

                    // The timing is used only for the debug log line.
                    long t2 = System.currentTimeMillis();
                    LogUtils.d(TAG, "load favorites", (t2 - t1) + "ms");
                }
            }
        }.start();
    }

    /**
     * A linear scan over all favorites; entries without addresses are skipped.
     */
    public static synchronized boolean isFavorite(String address)
    {
        for(Favorite item : sFavorites) {
            if(item.addresses != null && Arrays.asList(item.addresses).contains(address)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized boolean isFavorite(ProjectData.Project projectData)
    {
        for(Favorite item : sFavorites) {
            // A null projectData.id never matches, because equals(null) is false.
            if(item.project != null && item.project.id != null && item.project.id.equals(projectData.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Typical order: makeClient, then connect; once connected, getSkuDetail and buySku. Purchase
     * results go to the listener given to makeClient, where ackPurchase can acknowledge them, and
     * checkPurchased queries owned subscriptions.
     */
    public static class BillingUtils
    {
        private static final String TAG = BillingUtils.class.getSimpleName();

        /**
         * Only onError must be implemented; the other hooks default to doing nothing.
         */
        public abstract static class BillingClientCallback
        {
            protected void onConnected() { }
            protected void onDisconnected() { }
            protected abstract void onError(int responseCode, String debugMessage);
            protected void onSkuDetails(SkuDetails skuDetail) { }
        }

        public static BillingClient makeClient(Activity activity, PurchasesUpdatedListener listener)
        {
            // The billing library requires enablePendingPurchases before build. The listener
            // receives every purchase update for this client.
            return BillingClient.newBuilder(activity)
                    .enablePendingPurchases()
                    .setListener(listener)
                    .build();
        }

        /**
         * A null callback is allowed and just skips notification. A disconnect is only reported,
         * and connect must be called again to reconnect.
         */
        public static void connect(BillingClient billingClient, BillingClientCallback callback)
        {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    int responseCode = billingResult.getResponseCode();
                    if(responseCode == BillingClient.BillingResponseCode.OK) {
                        if(callback != null) callback.onConnected();
                    } else {
                        if(callback != null) {
                            callback.onError(
                                    billingResult.getResponseCode(), billingResult.getDebugMessage()
                            );
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    if(callback != null) callback.onDisconnected();
                }
            });
        }

        /**
         * Queries one SKU as a subscription and passes the first details or null. The billing
         * result code is not examined, so an error reaches the callback as null.
         */
        public static void getSkuDetail(BillingClient billingClient, String sku, BillingClientCallback callback)
        {
            List<String> skuList = new ArrayList<>();
            skuList.add(sku);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                if(callback != null) {
                    if(skuDetailsList == null || skuDetailsList.isEmpty()) {
                        callback.onSkuDetails(null);
                    } else {
                        callback.onSkuDetails(skuDetailsList.get(0));
                    }
                }
            });
        }

        /**
         * The outcome does not come back here; it arrives at the PurchasesUpdatedListener given to
         * makeClient.
         */
        public static void buySku(BillingClient billingClient, Activity activity, SkuDetails skuDetails)
        {
            billingClient.launchBillingFlow(activity,
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
        }

        public static void ackPurchase(BillingClient billingClient, Purchase purchase)
        {
            // Only completed purchases are acknowledged; pending ones and those already
            // acknowledged are left alone. The acknowledgement result is only logged.
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // [必要]
                if(!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(ack, billingResult -> {
                        LogUtils.d(TAG, "onAcknowledgePurchaseResponse",
                                billingResult.getResponseCode(), billingResult.getDebugMessage());
                    });
                }
            }
        }

        public interface CheckPurchaseCallback
        {
            void onCallback(boolean isPurchased);
        }

        /**
         * Queries owned subscriptions ("subs" is the subscription type) and matches on each
         * purchase's first SKU. The callback runs once: true at the first purchased match,
         * otherwise false.
         */
        public static void checkPurchased(BillingClient billingClient, String sku, CheckPurchaseCallback callback)
        {
            billingClient.queryPurchasesAsync("subs", (billingResult, purchases) -> {
                boolean isPurchased = false;
                for(Purchase purchase : purchases) {
                    if(purchase.getSkus().get(0).equals(sku)) {
                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            callback.onCallback(true);
                            isPurchased = true;
                            break;
                        }
                    }
                }
                // The flag keeps false from also being sent after a true.
                if(!isPurchased) {
                    callback.onCallback(false);
                }
            });
        }
    }
}
