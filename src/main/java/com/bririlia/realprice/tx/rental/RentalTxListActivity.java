/*
 * Lists rental transactions for the query carried by a sticky TxPayload event, mixes ad rows into
 * the list, and opens RentalTxActivity on tap. EventBus delivers the payload between onStart and
 * onStop. onMessageEvent stores it, fills the header and starts a network request, and a 200
 * response replaces mRentalTxs and installs a fresh adapter. The adapter maps list positions to
 * data indices or ad slots, requests each ad the first time its slot is bound, and keeps loaded
 * ads per slot until onDestroy calls destroyAds.
 */
package com.bririlia.realprice.tx.rental;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.R;
import com.bririlia.realprice.api.BackendApi;
import com.bririlia.realprice.api.RentalTx;
import com.bririlia.realprice.api.RetrofitHelper;
import com.bririlia.realprice.tx.TxPayload;
import com.bririlia.realprice.utils.AdUtils;
import com.bririlia.realprice.utils.SettingUtils;
import com.bririlia.realprice.utils.WindowInsetsUtils;
import com.bririlia.realprice.utils.houseads.HouseAd;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RentalTxListActivity extends Activity {
    private static final String TAG = "RentalTxListActivity";
    private static final String NATIVE_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";
    /**
     * Number of records between consecutive ad slots after the first one; the adapter steps
     * positions by this plus one because each gap also holds the ad row.
     */
    private static final int AD_INTERVAL = 20;
    private View mLoading;
    private RecyclerView mList;
    /**
     * The last payload handled; it is compared by identity so the same sticky event delivered
     * again does not trigger a second fetch.
     */
    private TxPayload mTxPayload;
    /**
     * Null until a 200 response arrives; the adapter reads it directly for both its counts and its
     * rows.
     */
    private ArrayList<RentalTx> mRentalTxs;
    private RentalTxListItemAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rental_tx_list);
        WindowInsetsUtils.apply(this);
        mLoading = findViewById(R.id.loading);
        mList = findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                ((LinearLayoutManager) Objects.requireNonNull(mList.getLayoutManager())).getOrientation());
        mList.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.destroyAds();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering also delivers the latest sticky TxPayload, which is how the first fetch
        // starts.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After unregistering, the next onStart delivers the sticky payload again, and the
        // identity check in onMessageEvent skips a repeat fetch.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(TxPayload txPayload) {
        if (mTxPayload == txPayload) return;
        mTxPayload = txPayload;
        updateHeader();
        fetchRentalTxs();
    }

    private void updateHeader() {
        if (mTxPayload.project != null) {
            ((TextView) findViewById(R.id.project_name)).setText(mTxPayload.project.name);
        } else {
            findViewById(R.id.project_name).setVisibility(View.GONE);
        }
        // The filter text comes from the launching intent, not from the payload; an empty or
        // missing extra leaves the view as laid out.
        String filterDesc = getIntent().getStringExtra("filter_desc");
        if (!TextUtils.isEmpty(filterDesc)) {
            ((TextView) findViewById(R.id.filter_description)).setText(filterDesc);
        }
    }

    private void fetchRentalTxs() {
        // Both callbacks hide it again, so the indicator shows for the whole request.
        mLoading.setVisibility(View.VISIBLE);
        String appVersion = SettingUtils.getAppVersion(this);
        Callback<ArrayList<RentalTx>> callback = new Callback<ArrayList<RentalTx>>() {
            @Override
            public void onResponse(Call<ArrayList<RentalTx>> call, Response<ArrayList<RentalTx>> response) {
                mLoading.setVisibility(View.GONE);
                // Any non-200 status keeps the current data and list untouched.
                if (HttpURLConnection.HTTP_OK != response.code()) return;

                mRentalTxs = response.body();
                showList();
            }

            @Override
            public void onFailure(Call<ArrayList<RentalTx>> call, Throwable t) {
                mLoading.setVisibility(View.GONE);
            }
        };
        // A project query takes priority. The address query is sent only without a project id and
        // needs both the country and the encoded addresses. If neither applies, no request is
        // sent.
        if (mTxPayload.rentalQueryProjectId != null) {
            RetrofitHelper.getClient(TAG, BackendApi.class)
                    .queryRentalTxsByProject(
                            mTxPayload.rentalQueryProjectId,
                            appVersion)
                    .enqueue(callback);
        } else if (mTxPayload.rentalQueryCountry != null && mTxPayload.rentalQueryAddrsBase64 != null) {
            RetrofitHelper.getClient(TAG, BackendApi.class)
                    .queryRentalTxsByAddresses(
                            mTxPayload.rentalQueryCountry,
                            mTxPayload.rentalQueryAddrsBase64,
                            appVersion)
                    .enqueue(callback);
        }
    }

    private void showList() {
        // A 200 response with a null body leaves the previous adapter in place.
        if (mRentalTxs == null) return;

        // A new adapter starts with empty ad maps, so every ad slot is requested again as it is
        // bound.
        mAdapter = new RentalTxListItemAdapter();
        mList.setAdapter(mAdapter);
    }

    class RentalTxListItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_TX = 0;
        private static final int TYPE_NATIVE_AD = 1;
        private static final int TYPE_HOUSE_AD = 2;
        /**
         * List position of the first ad row; the rows before it show data indices 0 to 9.
         */
        private static final int FIRST_AD_POSITION = 10;

        /**
         * Loaded ads are keyed by ad slot index, not by list position, so the callbacks convert
         * with adPositionForIndex before notifying.
         */
        private final SparseArray<NativeAd> mNativeAds = new SparseArray<>();
        private final SparseArray<HouseAd> mHouseAds = new SparseArray<>();
        /**
         * Slot indices with a request in flight; onBindViewHolder checks it so that rebinding a
         * placeholder does not start another request.
         */
        private final Set<Integer> mLoadingAdIndices = new HashSet<>();

        private int dataSize() {
            return mRentalTxs == null ? 0 : mRentalTxs.size();
        }

        // First ad after FIRST_AD_POSITION records, then one after every AD_INTERVAL records
        private int adSlotCount() {
            // Example: 11 records give one slot and 30 records still give one, while 31 records
            // give two, since (31 - 10 - 1) / 20 + 1 = 2. Ten or fewer records give none.
            return dataSize() <= FIRST_AD_POSITION ? 0 : ((dataSize() - FIRST_AD_POSITION - 1) / AD_INTERVAL) + 1;
        }

        void destroyAds() {
            for (int i = 0; i < mNativeAds.size(); i++) {
                // Native ads are destroyed one by one before the maps are cleared; house ads are
                // only dropped.
                mNativeAds.valueAt(i).destroy();
            }
            mNativeAds.clear();
            mHouseAds.clear();
            mLoadingAdIndices.clear();
        }

        private void loadAd(int adIndex) {
            AdUtils.loadAd(RentalTxListActivity.this, "na_rental_tx_list", NATIVE_AD_UNIT_ID, 1, new AdUtils.AdCallback() {
                @Override
                public void onHouseAd(@NonNull HouseAd ad) {
                    runOnUiThread(() -> {
                        // Storing the house ad switches getItemViewType for this slot to
                        // TYPE_HOUSE_AD, so the notify below makes the list create a HouseAdHolder
                        // in place of the placeholder.
                        mHouseAds.put(adIndex, ad);
                        mLoadingAdIndices.remove(adIndex);
                        notifyItemChanged(adPositionForIndex(adIndex));
                    });
                }

                @Override
                public void onNativeAd(@NonNull NativeAd ad) {
                    runOnUiThread(() -> {
                        // An ad that arrives after onDestroy ran destroyAds is not kept.
                        if (isDestroyed()) {
                            ad.destroy();
                            return;
                        }
                        mNativeAds.put(adIndex, ad);
                        mLoadingAdIndices.remove(adIndex);
                        notifyItemChanged(adPositionForIndex(adIndex));
                    });
                }
            });
        }

        private int adPositionForIndex(int adIndex) {
            // Each slot after the first lies AD_INTERVAL data rows plus one ad row further on:
            // index 0 is at position 10, index 1 at 31 and index 2 at 52.
            return FIRST_AD_POSITION + adIndex * (AD_INTERVAL + 1);
        }

        private boolean isAdPosition(int position) {
            if (position < FIRST_AD_POSITION) return false;
            int offset = position - FIRST_AD_POSITION;
            if (offset % (AD_INTERVAL + 1) != 0) return false;
            // Rejects slots beyond the data; with 30 records, position 31 is not an ad because
            // only one slot exists.
            return (offset / (AD_INTERVAL + 1)) < adSlotCount();
        }

        private int adsBefore(int position) {
            if (position < FIRST_AD_POSITION) return 0;
            int offset = position - FIRST_AD_POSITION;
            // Counts the ad rows before the position. For position 32 the offset is 22, giving 1 +
            // 1 = 2 ads, so dataIndex is 30. For position 30 the offset is 20, giving 0 + 1 = 1
            // ad, so dataIndex is 29. The result is capped at adSlotCount.
            int count = offset / (AD_INTERVAL + 1) + (offset % (AD_INTERVAL + 1) != 0 ? 1 : 0);
            return Math.min(count, adSlotCount());
        }

        private int adIndexAt(int position) {
            // Only meaningful when isAdPosition is true for the position.
            return (position - FIRST_AD_POSITION) / (AD_INTERVAL + 1);
        }

        private int dataIndex(int position) {
            return position - adsBefore(position);
        }

        @Override
        public int getItemViewType(int position) {
            if (!isAdPosition(position)) return TYPE_TX;
            // A slot shows a house ad if one was stored; otherwise it is a native slot, which
            // shows a placeholder until its native ad arrives.
            return mHouseAds.get(adIndexAt(position)) != null ? TYPE_HOUSE_AD : TYPE_NATIVE_AD;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_NATIVE_AD) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_native_ad_with_shimmer, parent, false);
                return new NativeAdHolder(view);
            }
            if (viewType == TYPE_HOUSE_AD) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_house_ad, parent, false);
                return new HouseAdHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_rental_tx, parent, false);
            return new RentalTxHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == TYPE_HOUSE_AD) {
                HouseAd ad = mHouseAds.get(adIndexAt(position));
                if (ad != null) {
                    ((HouseAdHolder) holder).bind(ad);
                }
                return;
            }
            if (viewType == TYPE_NATIVE_AD) {
                int adIndex = adIndexAt(position);
                NativeAd ad = mNativeAds.get(adIndex);
                if (ad != null) {
                    ((NativeAdHolder) holder).bind(ad);
                } else {
                    ((NativeAdHolder) holder).clear();
                    // The first bind of an empty slot starts the request; the index leaves the set
                    // when either callback stores an ad.
                    if (!mLoadingAdIndices.contains(adIndex)) {
                        mLoadingAdIndices.add(adIndex);
                        loadAd(adIndex);
                    }
                }
                return;
            }

            RentalTxHolder rtxHolder = (RentalTxHolder) holder;
            // dataIndex skips the ad rows above this position, so the index falls within
            // mRentalTxs.
            RentalTx rtx = mRentalTxs.get(dataIndex(position));
            rtxHolder.startDate.setText(rtx.getDateString(false));
            rtxHolder.layout.setText(rtx.getLayoutString());
            rtxHolder.buildingArea.setText(RentalTx.getArea(rtx.ba, true));
            rtxHolder.price.setText(rtx.getPriceString());
            rtxHolder.latest.setVisibility(rtx.isLatest() ? View.VISIBLE : View.GONE);
            rtxHolder.unitPrice.setText(rtx.getUnitPriceString());
            String svcLabel = rtx.getServiceChipLabel();
            if (svcLabel != null) {
                rtxHolder.serviceLabelText.setText(svcLabel);
                rtxHolder.serviceLabel.setVisibility(View.VISIBLE);
            } else {
                rtxHolder.serviceLabel.setVisibility(View.GONE);
            }
            if (!rtx.hasParkingSlot()) {
                rtxHolder.parking.setVisibility(View.GONE);
            } else {
                rtxHolder.parking.setVisibility(View.VISIBLE);
                rtxHolder.parking.setText(rtx.getParkingString());
            }

            rtxHolder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(v.getContext(), RentalTxActivity.class);
                // The record is passed as JSON, which RentalTxActivity parses back with Gson. The
                // project name is added only when the payload has a project, matching the header
                // shown here.
                intent.putExtra(RentalTxActivity.EXTRA_RTX, new Gson().toJson(rtx));
                if (mTxPayload.project != null) {
                    intent.putExtra(RentalTxActivity.EXTRA_PROJECT_NAME, mTxPayload.project.name);
                }
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return dataSize() + adSlotCount();
        }
    }

    static class RentalTxHolder extends RecyclerView.ViewHolder {
        final TextView startDate;
        final View latest;
        final View serviceLabel;
        final TextView serviceLabelText;
        final TextView layout;
        final TextView price;
        final TextView parking;
        final TextView buildingArea;
        final TextView unitPrice;

        RentalTxHolder(View itemView) {
            super(itemView);
            startDate = itemView.findViewById(R.id.start_date);
            latest = itemView.findViewById(R.id.latest);
            serviceLabel = itemView.findViewById(R.id.service_label);
            serviceLabelText = itemView.findViewById(R.id.service_label_text);
            layout = itemView.findViewById(R.id.layout);
            price = itemView.findViewById(R.id.price);
            parking = itemView.findViewById(R.id.parking);
            buildingArea = itemView.findViewById(R.id.building_area);
            unitPrice = itemView.findViewById(R.id.unit_price);
        }
    }

    static class NativeAdHolder extends RecyclerView.ViewHolder {
        private final NativeAdView adView;
        private final ShimmerFrameLayout shimmerView;

        NativeAdHolder(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.native_ad_view);
            shimmerView = itemView.findViewById(R.id.shimmer_view);
            // Shimmer starts at creation, so a new placeholder animates even before clear is
            // called.
            shimmerView.startShimmer();
        }

        /**
         * Used for a holder whose slot has no ad yet; it undoes any earlier bind on a recycled
         * holder.
         */
        void clear() {
            adView.setVisibility(View.GONE);
            shimmerView.setVisibility(View.VISIBLE);
            shimmerView.startShimmer();
        }

        void bind(@NonNull NativeAd ad) {
            shimmerView.stopShimmer();
            shimmerView.setVisibility(View.GONE);
            adView.setVisibility(View.VISIBLE);
            AdUtils.bindNativeAd(adView, ad);
        }
    }

    static class HouseAdHolder extends RecyclerView.ViewHolder {
        HouseAdHolder(View itemView) {
            super(itemView);
        }

        /**
         * Binds into the whole item view, using the same key string as the ad requests in loadAd.
         */
        void bind(@NonNull HouseAd ad) {
            AdUtils.bindHouseAd(itemView, ad, "na_rental_tx_list");
        }
    }
}
