/*
 * Shows one transaction group in a page fragment whose arguments hold only an id. getInstance
 * writes the payload as JSON into a private file named by a random UUID, and onCreateView reads it
 * back by that id. If writing or reading fails, the error is only printed, mTxPayload stays null
 * and update leaves the list without an adapter. Unlike TxListFilteredActivity, rows are not
 * re-sorted here, so year dividers follow the order the group already has.
 */
package com.bririlia.realprice.tx;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.R;
import com.bririlia.realprice.api.Transaction;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.UUID;

public class TxListFragment extends Fragment {

    private static final String TX_PAYLOAD_KEY = "tx_payload_key";

    private TxPayload mTxPayload;

    /**
     * Must run before the fragment is attached, since its arguments are set here; filterDesc may
     * be null and is stored as given.
     */
    static TxListFragment getInstance(Context context, TxPayload txPayload, String filterDesc) {

        TxListFragment fragment = new TxListFragment();

        // Gson writes compact JSON with no line breaks by default, which is what lets onCreateView
        // read the whole payload back with a single readLine.
        String json = new Gson().toJson(txPayload);
        String id = UUID.randomUUID().toString();
        File file = new File(context.getFilesDir(), id);
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            bw.write(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString(TX_PAYLOAD_KEY, id);
        bundle.putString("filter_desc", filterDesc);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String txPayloadId = getArguments().getString(TX_PAYLOAD_KEY);
        // Reads from the same files directory getInstance wrote to, keyed by the id kept in the
        // arguments.
        File txPayloadFile = new File(container.getContext().getFilesDir(), txPayloadId);
        try {
            BufferedReader br = new BufferedReader(new FileReader(txPayloadFile));
            String json = br.readLine();
            mTxPayload = new Gson().fromJson(json, TxPayload.class);
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        View view = inflater.inflate(R.layout.fragment_tx_list, container, false);

        update(view);

        return view;
    }

    /**
     * The file is kept through configuration changes and process restores, which rebuild the
     * fragment from its arguments, and deleted once the fragment is gone for good.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!requireActivity().isChangingConfigurations()) {
            new File(requireContext().getFilesDir(), getArguments().getString(TX_PAYLOAD_KEY)).delete();
        }
    }

    /**
     * Sets up a vertical list with dividers; the adapter is attached only when the payload was
     * read back successfully.
     */
    private void update(View view) {

        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(),
            ((LinearLayoutManager) list.getLayoutManager()).getOrientation());
        list.addItemDecoration(itemDecoration);

        if (mTxPayload != null) {
            list.setAdapter(new TxListItemAdapter(preprocess(mTxPayload.txGroup), mTxPayload,
                getArguments().getString("filter_desc")));
        }
    }

    /**
     * Builds the same row sequence as the activity's preprocess, but keeps the incoming order and
     * decides on the header by the group's type rather than its building type.
     */
    private ArrayList<Transaction> preprocess(Transaction.TxGroup txGroup) {
        ArrayList<Transaction> txs = new ArrayList<>();

        // add group header unless the group holds project info
        if (txGroup.txs.size() >= 3 && !(txGroup instanceof Transaction.TxGroupProjectInfo)) {
            txs.add(txGroup);
        }

        String prevYear = null;
        for (Transaction tx : txGroup.txs) {
            // A divider is inserted whenever the first three characters change from the previous
            // row. In an unsorted list, a year that comes back later therefore gets a second
            // divider.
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
