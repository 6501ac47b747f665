/*
 * Shows transaction analysis for a map bounding box, with one tab per property type. onCreate
 * reads the four corner coordinates from the launching intent, wires two switches that post the
 * current toggles as a sticky AnalysisOptions event, and starts one backend query. The query
 * result is sorted and kept in mAnalysisDataSet, which the pager adapter reads for both titles and
 * fragments. The adapter is attached only once that list is ready. A failed, non-200, null or
 * empty result ends in the same empty state through mQueryCallback.
 */
package com.bririlia.realprice.region;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.bririlia.realprice.R;
import com.bririlia.realprice.api.AnalysisData;
import com.bririlia.realprice.api.BackendApi;
import com.bririlia.realprice.api.RegionAnalysis;
import com.bririlia.realprice.api.RetrofitHelper;
import com.bririlia.realprice.common.utils.LogUtils;
import com.bririlia.realprice.utils.LogEvent;
import com.bririlia.realprice.utils.SettingUtils;
import com.bririlia.realprice.views.BannerRotation;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegionAnalysisActivity extends FragmentActivity {
    private static final String TAG = "RegionAnalysisActivity";

    /**
     * Intent extra keys for the south-west and north-east corners; a missing key reads as 0 in
     * onCreate.
     */
    public static final String EXTRA_SWLAT = "swlat";
    public static final String EXTRA_SWLNG = "swlng";
    public static final String EXTRA_NELAT = "nelat";
    public static final String EXTRA_NELNG = "nelng";

    // components
    private PagerSlidingTabStrip mTabs;
    private ViewPager mPager;
    private View mLoading;
    private View mEmpty;
    private BannerRotation mBannerRotation;

    // background
    private double mSwLat;
    private double mSwLng;
    private double mNeLat;
    private double mNeLng;
    private String mCountry;
    /**
     * Filled by queryAnalysis and sorted by tx_sum, largest first, then read by MyPagerAdapter for
     * every tab title and page.
     */
    private ArrayList<AnalysisData> mAnalysisDataSet;
    /**
     * Local copies of the two toggles; each switch change posts both together, so every event
     * carries the full state.
     */
    private boolean mShowAllAges = true;
    private boolean mMedianOrAvg = true;

    /**
     * Routes query outcomes to the UI; onError reuses onEmpty, so a network failure and a region
     * with no data look the same.
     */
    private final QueryCallback mQueryCallback = new QueryCallback() {
        @Override
        public void onDone() {
            showDetails();
        }

        @Override
        public void onEmpty() {
            // The loading view fades to transparent first and is removed from the layout only when
            // the fade ends.
            mLoading.animate().alpha(0).withLayer().withEndAction(() -> mLoading.setVisibility(View.GONE));
            mEmpty.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(Throwable t) {
            onEmpty();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_analysis);
        mTabs = findViewById(R.id.tabs);
        mPager = findViewById(R.id.pager);
        mLoading = findViewById(R.id.loading);
        mEmpty = findViewById(R.id.empty);

        // data filter
        SwitchView switchAgeRange = findViewById(R.id.switch_age_range);
        // runOnUiThread runs the block at once when called on the UI thread, as it is from
        // onCreate.
        runOnUiThread(() -> {
            switchAgeRange.setToggle(mShowAllAges);
            switchAgeRange.setCallback(onOff -> {
                mShowAllAges = onOff;
                // A new options object per change carries both current flags; postSticky also
                // keeps this latest event on the bus.
                AnalysisOptions analysisOptions = new AnalysisOptions();
                analysisOptions.showAllAges = mShowAllAges;
                analysisOptions.medianOrAvg = mMedianOrAvg;
                EventBus.getDefault().postSticky(analysisOptions);
            });
        });
        SwitchView switchCountingMethod = findViewById(R.id.switch_counting_method);
        runOnUiThread(() -> {
            switchCountingMethod.setToggle(mMedianOrAvg);
            switchCountingMethod.setCallback(onOff -> {
                mMedianOrAvg = onOff;
                // Mirrors the age switch but flips the counting flag, still sending both values.
                AnalysisOptions analysisOptions = new AnalysisOptions();
                analysisOptions.showAllAges = mShowAllAges;
                analysisOptions.medianOrAvg = mMedianOrAvg;
                EventBus.getDefault().postSticky(analysisOptions);
            });
        });

        mBannerRotation = findViewById(R.id.banner_rotation_container);

        // extract bounds from extra
        Intent intent = getIntent();
        mSwLat = intent.getDoubleExtra(EXTRA_SWLAT, 0);
        mSwLng = intent.getDoubleExtra(EXTRA_SWLNG, 0);
        mNeLat = intent.getDoubleExtra(EXTRA_NELAT, 0);
        mNeLng = intent.getDoubleExtra(EXTRA_NELNG, 0);
        // The country rule from settings is sent along with the bounds in the query.
        mCountry = SettingUtils.getCountryRule(this);

        // Started once here; its result arrives asynchronously through mQueryCallback.
        queryAnalysis();

        SettingUtils.unsetUnreadIndicator(this, "unread_ind_region_analysis");
        LogEvent.onViewRegionAnalysis(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner rotation is resumed with a screen key here and paused in onPause, matching
        // the activity's visible lifetime.
        mBannerRotation.onResume("region_analysis");
    }

    @Override
    public void onPause() {
        super.onPause();
        mBannerRotation.onPause();
    }

    private void queryAnalysis() {
        String version = SettingUtils.getAppVersion(this);
        final BackendApi backendApi = RetrofitHelper.getClient(TAG, BackendApi.class);
        // Retrofit on Android delivers onResponse and onFailure on the main thread, so the
        // callbacks touch views directly.
        backendApi.queryRegionAnalysis(mCountry, mSwLat, mSwLng, mNeLat, mNeLng, version).enqueue(new Callback<RegionAnalysis>() {
            @Override
            public void onResponse(Call<RegionAnalysis> call, Response<RegionAnalysis> response) {
                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // is logged and shown as empty.
                if (200 != response.code()) {
                    LogUtils.d(TAG, "errCode", response.code());
                    mQueryCallback.onEmpty();
                    return;
                }

                RegionAnalysis analysis = response.body();
                if (null == analysis) {
                    mQueryCallback.onEmpty();
                    return;
                }

                // The backend list itself becomes the adapter's data source.
                mAnalysisDataSet = analysis.type_data;
                if (mAnalysisDataSet.isEmpty()) {
                    mQueryCallback.onEmpty();
                    return;
                }
                // Sorts by tx_sum, largest first, so the busiest type is the first tab; for sums
                // 12 and 30 the comparator gives 12 - 30 = -18, placing 30 first.
                Collections.sort(mAnalysisDataSet, (o1, o2) -> o2.tx_sum - o1.tx_sum);
                mQueryCallback.onDone();
            }

            @Override
            public void onFailure(Call<RegionAnalysis> call, Throwable t) {
                LogUtils.d(TAG, "onFailure", t);
                mQueryCallback.onError(t);
            }
        });
    }

    private void showDetails() {
        mLoading.animate().alpha(0).withLayer().withEndAction(() -> mLoading.setVisibility(View.GONE));
        // The adapter is created only after mAnalysisDataSet is filled and sorted.
        mPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT));
        // Keeps up to 10 pages on each side of the current one alive, so their views exist when an
        // options event asks them to redraw.
        mPager.setOffscreenPageLimit(10);
        // The tab strip takes its titles from the pager's adapter, which is set just above.
        mTabs.setViewPager(mPager);
    }

    /**
     * Outcomes of the region query, called from the Retrofit callback.
     */
    public interface QueryCallback {
        void onDone();

        void onEmpty();

        void onError(Throwable t);
    }

    /**
     * Builds one RegionAnalysisFragment per entry of mAnalysisDataSet, in its sorted order.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        MyPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Shortens the known long type names and keeps unknown ones whole, then appends the
            // tx_sum count; "公寓(5樓含以下無電梯)" with 42 gives "公寓 (42)".
            String type = mAnalysisDataSet.get(position).type;
            String txSum = " (" + mAnalysisDataSet.get(position).tx_sum + ")";
            switch (type) {
                case "店面(店鋪)": return "店面" + txSum;
                case "套房(1房1廳1衛)": return "套房" + txSum;
                case "辦公商業大樓": return "商辦" + txSum;
                case "公寓(5樓含以下無電梯)": return "公寓" + txSum;
                case "住宅大樓(11層含以上有電梯)": return "住宅大樓" + txSum;
                case "華廈(10層含以下有電梯)": return "華廈" + txSum;
                default: return type + txSum;
            }
        }

        @Override
        public RegionAnalysisFragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it holds no fragment for the position yet;
            // the data is passed in through arguments.
            return RegionAnalysisFragment.getInstance(mAnalysisDataSet.get(position));
        }

        @Override
        public int getCount() {
            // Zero before the list exists.
            return mAnalysisDataSet == null ? 0 : mAnalysisDataSet.size();
        }
    }
}
