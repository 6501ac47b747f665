/*
 * Shows a summary page for one transaction payload: village, distinct building heights and ages, a
 * street-view button, a list of transaction groups and the unit matrix. getInstance writes the
 * payload as JSON to a new cache file and passes only the file name as an argument. onCreateView
 * reads the file back, inflates the layout and calls update, which fills every section. Group rows
 * and the matrix hand narrowed payloads to the filtered list screen through sticky EventBus posts.
 */
package com.bririlia.realprice.tx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bririlia.realprice.R;
import com.bririlia.realprice.api.Transaction;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class ProjectInfoFragment extends Fragment {

	private static final String TX_PAYLOAD_KEY = "tx_payload_key";

	private TxPayload mTxPayload;

	/**
	 * Each call creates a new cache file named by a random UUID. A failed write is only logged;
	 * the fragment is still returned, and onCreateView later finds no payload.
	 */
	static ProjectInfoFragment getInstance(Context context, TxPayload txPayload) {
		ProjectInfoFragment fragment = new ProjectInfoFragment();

		// Save data
		Gson gson = new Gson();
		String txPayloadString = gson.toJson(txPayload);
		String fileName = UUID.randomUUID().toString();
		File file = new File(context.getCacheDir(), fileName);
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
			bw.write(txPayloadString);

		} catch (Exception e) {
			e.printStackTrace();
		}

		Bundle args = new Bundle();
		args.putString(TX_PAYLOAD_KEY, fileName);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String fileName = getArguments().getString(TX_PAYLOAD_KEY);
		File file = new File(container.getContext().getCacheDir(), fileName);
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			// A single readLine is enough because Gson's default output contains no line breaks.
			String line = br.readLine();
			mTxPayload = new Gson().fromJson(line, TxPayload.class);
			br.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// A payload that could not be read, as after the cache was cleared, leaves the page without
		// a view, since the grid and buttons need it.
		if (mTxPayload == null) {
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_project_info, container, false);

		update(view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reads the first transaction of txGroup, so the group must not be empty.
	 */
	private void update(View view) {
		// Village
		((TextView) view.findViewById(R.id.village)).setText(mTxPayload.txGroup.txs.get(0).vl);

		// Floors
		Set<String> floorsSet = new HashSet<>();
		// Collects the distinct total-floor strings and joins them with 、. HashSet order is
		// unspecified, so the order shown can vary.
		for (Transaction tx : mTxPayload.txGroup.txs) {
			floorsSet.add(tx.getTotalFloors());
		}

		String floorsStr[] = new String[floorsSet.size()];
		floorsSet.toArray(floorsStr);
		((TextView) view.findViewById(R.id.total_floors)).setText(TextUtils.join("、", floorsStr));

		// Age
		if (mTxPayload.project != null && mTxPayload.project.presale) {
			((TextView) view.findViewById(R.id.age)).setText("預售屋");

		} else {
			Set<String> ageSet = new HashSet<>();
			for (Transaction tx : mTxPayload.txGroup.txs) {
				// Unknown ages are left out; if every age is unknown the field stays empty.
				if (!"未知".equals(tx.getCurrentAge())) {
					ageSet.add(tx.getCurrentAge());
				}
			}

			String ageStr[] = new String[ageSet.size()];
			ageSet.toArray(ageStr);
			((TextView) view.findViewById(R.id.age)).setText(TextUtils.join("、", ageStr));
		}

		// Street View
		view.findViewById(R.id.btn_street_view).setOnClickListener(v -> {
			Intent intent = new Intent(getContext(), StreetViewActivity.class);
			intent.putExtra("lat", mTxPayload.lat);
			intent.putExtra("lng", mTxPayload.lng);
			startActivity(intent);
		});

		// Tx group
		LinearLayout container = view.findViewById(R.id.tx_group_container);
		container.removeAllViews();

		// Groups start at index 1, so the group at index 0 gets no row, and each row's number
		// matches its list index.
		int i = 1;
		while (i < mTxPayload.txGroups.size()) {
			final ArrayList<Transaction> txs = mTxPayload.txGroups.get(i).txs;
			Transaction firstTx = txs.get(0);

			View groupView = getLayoutInflater().inflate(R.layout.project_info_tx_group_item, container, false);
			((TextView) groupView.findViewById(R.id.index)).setText(i + ".");
			((TextView) groupView.findViewById(R.id.bt)).setText(firstTx.getBuildingType());
			((TextView) groupView.findViewById(R.id.tf)).setText(firstTx.getTotalFloors());
			((TextView) groupView.findViewById(R.id.num)).setText(txs.size() + "筆");
			groupView.findViewById(R.id.presale).setVisibility(firstTx.isPresale() ? View.VISIBLE : View.GONE);

			boolean isLatest = false;
			// The latest badge shows if any transaction in the group is marked latest.
			for (Transaction tx : txs) {
				if (tx.isLatest()) {
					isLatest = true;
					break;
				}
			}

			groupView.findViewById(R.id.latest).setVisibility(isLatest ? View.VISIBLE : View.GONE);

			// Posts a payload restricted to this group that keeps the project, addresses, parking
			// prices and same-address list, then opens the filtered list titled by the building
			// type.
			groupView.setOnClickListener(v -> {
				TxPayload txPayload = new TxPayload();
				txPayload.project = mTxPayload.project;
				txPayload.addrArr = mTxPayload.addrArr;
				txPayload.parkingSlotUnitPrices = mTxPayload.parkingSlotUnitPrices;
				txPayload.txGroup = new Transaction.TxGroup(txs);
				txPayload.txsSameAddr = mTxPayload.txsSameAddr;
				EventBus.getDefault().postSticky(txPayload);

				Intent intent = new Intent(getContext(), TxListFilteredActivity.class);
				intent.putExtra("filter_desc", firstTx.getBuildingType());
				startActivity(intent);
			});

			container.addView(groupView);
			i++;
		}

		// Units matrix
		BidTableLayout bidTableLayout = view.findViewById(R.id.bid_table);
		// The matrix gets the full payload, including the project and addresses it uses for
		// highlighting.
		bidTableLayout.setData(mTxPayload);
	}
}
