/*
 * Shows one transaction group as a list. The payload arrives as a sticky EventBus event, and only
 * the filter description comes from the launching Intent. Registering in onStart makes EventBus
 * deliver any sticky TxPayload at once on the main thread, which runs updateUI. Unregistering in
 * onStop stops later deliveries while the screen is hidden. updateUI fills the header texts and
 * hands a flattened row list, built by preprocess, to TxListItemAdapter, while the banner rotation
 * starts and stops with resume and pause.
 */
package com.bririlia.realprice.tx;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.R;
import com.bririlia.realprice.api.Transaction;
import com.bririlia.realprice.utils.LogEvent;
import com.bririlia.realprice.views.BannerRotation;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TxListFilteredActivity extends Activity {

    private RecyclerView mList;
    private TxPayload mTxPayload;

    private BannerRotation mBannerRotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tx_list_filtered);

        mList = findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this,
            ((LinearLayoutManager) mList.getLayoutManager()).getOrientation());
        mList.addItemDecoration(itemDecoration);

        mBannerRotation = findViewById(R.id.banner_rotation_container);

        LogEvent.onViewTransactionListFiltered(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        mBannerRotation.onResume("tx_list_filtered");
    }

    @Override
    public void onPause() {
        super.onPause();

        mBannerRotation.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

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
     * Because the subscription is sticky, a payload posted before this activity registered is
     * still received on registration; each delivery replaces the stored payload and rebuilds the
     * adapter.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TxPayload txPayload) {
        mTxPayload = txPayload;
        updateUI();
    }

    private void updateUI() {

        if (mTxPayload.project != null) {
            ((TextView) findViewById(R.id.project_name)).setText(mTxPayload.project.name);
        } else {
            findViewById(R.id.project_name).setVisibility(View.GONE);
        }

        // The filter text is shown only when it is non-empty, but the raw value is always passed
        // to the adapter, which forwards it to the analysis screen.
        String filterDesc = getIntent().getStringExtra("filter_desc");
        if (!TextUtils.isEmpty(filterDesc)) {
            ((TextView) findViewById(R.id.filter_description)).setText(filterDesc);
        }

        if (mTxPayload != null) {

            // An empty group shows the empty-state view and leaves the list with no adapter.
            if (mTxPayload.txGroup.txs.isEmpty()) {
                findViewById(R.id.tx_list_empty).setVisibility(View.VISIBLE);
                return;
            }

            mList.setAdapter(new TxListItemAdapter(preprocess(mTxPayload.txGroup), mTxPayload, filterDesc));
        }
    }

    /**
     * Flattens a group into the adapter's rows: an optional group header, then transactions newest
     * first, with a year divider before each change of year.
     */
    private ArrayList<Transaction> preprocess(Transaction.TxGroup txGroup) {
        ArrayList<Transaction> txs = new ArrayList<>();

        // Sorts the payload's own list in place, in descending order of the date string; string
        // order matches date order because the dates share the fixed-width year-month-day layout
        // the adapter parses.
        Collections.sort(txGroup.txs, (o1, o2) -> -o1.getSafeTransactionDate().compareTo(o2.getSafeTransactionDate()));

        // add group header unless the group is storefronts
        if (txGroup.txs.size() >= 3 && !txGroup.bt.equals("店面")) {
            // The group object itself becomes the header row; the adapter recognises it by type
            // and draws its chart.
            txs.add(txGroup);
        }

        String prevYear = null;
        for (Transaction tx : txGroup.txs) {
            // The first three characters are the year, as the adapter reads them and adds 1911.
            // Example: dates 1120315, 1120101 and 1111201 give divider, tx, tx, divider, tx,
            // because only the last one does not start with 112.
            if (prevYear == null || !tx.getSafeTransactionDate().startsWith(prevYear)) {
                // add year divider
                prevYear = tx.getSafeTransactionDate().substring(0, 3);
                Transaction.YearDivider yearDivider = new Transaction.YearDivider();
                yearDivider.td = tx.getSafeTransactionDate();
                txs.add(yearDivider);
            }
            txs.add(tx);
        }

        return txs;
    }
}
