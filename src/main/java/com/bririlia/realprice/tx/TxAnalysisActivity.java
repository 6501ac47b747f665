/*
 * Shows trend analysis for a set of sales received as a sticky EventBus TxPayload rather than
 * through the intent. The activity registers in onStart and unregisters in onStop. Because the
 * subscription is sticky, a payload posted before the activity started is delivered on
 * registration, and each delivery rebuilds the pager. The median/average switch posts sticky
 * AnalysisOptions for the pages to read, and the pager holds a single TxAnalysisFragment tab.
 */
package com.bririlia.realprice.tx;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.bririlia.realprice.R;
import com.bririlia.realprice.region.AnalysisOptions;
import com.bririlia.realprice.region.SwitchView;
import com.bririlia.realprice.utils.LogEvent;
import com.bririlia.realprice.views.BannerRotation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TxAnalysisActivity extends FragmentActivity {

    private BannerRotation mBannerRotation;

    private PagerSlidingTabStrip mTabs;
    private ViewPager mPager;

    private TxPayload mTxPayload;
    /**
     * true selects median, and the switch is set to this value when it is set up.
     */
    private boolean mMedianOrAvg = true;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_tx_analysis);

        mTabs = findViewById(R.id.tabs);
        mPager = findViewById(R.id.pager);

        final SwitchView switchView = findViewById(R.id.switch_counting_method);
        // onCreate already runs on the main thread, so this block runs right away; it sets the
        // initial toggle before attaching the callback.
        runOnUiThread(() -> {
            switchView.setToggle(mMedianOrAvg);
            switchView.setCallback(isChecked -> {
                mMedianOrAvg = isChecked;
                AnalysisOptions options = new AnalysisOptions();
                options.medianOrAvg = mMedianOrAvg;
                // Posting sticky keeps the latest choice for subscribers that register later, such
                // as a page created after the toggle.
                EventBus.getDefault().postSticky(options);
            });
        });

        mBannerRotation = findViewById(R.id.banner_rotation_container);
    }

    @Override
    public void onResume() {
        super.onResume();
        mBannerRotation.onResume("tx_analysis");
    }

    @Override
    public void onPause() {
        super.onPause();
        mBannerRotation.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered checks stop EventBus from rejecting a second registration or an
        // unregister of an object that was never registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Runs on the main thread for the retained sticky payload at registration and again for each
     * new post while registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(TxPayload payload) {
        mTxPayload = payload;
        showAnalysis();
    }

    private void showAnalysis() {
        LogEvent.onViewTxAnalysis(this);

        // A null or empty "filter_desc" extra leaves the description view as the layout defines
        // it.
        String filterDesc = getIntent().getStringExtra("filter_desc");
        if (!TextUtils.isEmpty(filterDesc)) {
            TextView textView = findViewById(R.id.filter_description);
            textView.setText(filterDesc);
        }

        if (mTxPayload.project != null) {
            findViewById(R.id.project).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.project_name)).setText(mTxPayload.project.name);
            // A blank company name leaves that view unchanged while the project name is still
            // shown.
            if (!TextUtils.isEmpty(mTxPayload.project.getCompany())) {
                ((TextView) findViewById(R.id.project_company)).setText(mTxPayload.project.getCompany());
            }
        }

        // A fresh adapter is set on every payload, so the pages are recreated with the new data.
        mPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT));
        mPager.setOffscreenPageLimit(2);
        mTabs.setViewPager(mPager);
    }

    private static class MyPagerAdapter extends FragmentPagerAdapter {

        MyPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int pos) {
            // Every position returns the same factory result; getCount limits the pager to one
            // page.
            return TxAnalysisFragment.getInstance();
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return "成交趨勢";
        }
    }
}
