/*
 * Builds a paged price matrix for a group of transactions, with one column per unit or address
 * label and one row per floor. setData stores the payload and calls process, which groups the
 * transactions by label, by floor and by both into the shared maps and sorted key lists. showPage
 * then redraws the table for the current page, five labels at a time. onAttachedToWindow looks up
 * the table and page views and wires the paging buttons; it reads the label list, so setData must
 * run first. Tapping a label, a cell or a floor header posts a narrowed payload as a sticky event
 * and opens the filtered list screen.
 */
package com.bririlia.realprice.tx;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bririlia.realprice.R;
import com.bririlia.realprice.api.Transaction;
import com.bririlia.realprice.common.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class BidTableLayout extends LinearLayout {

	private static final int BID_PER_PAGE = 5;
	private static final int TEXT_SIZE = 13;

	/**
	 * Maps each label to every transaction filed under it; its key set becomes the column list.
	 */
	private final HashMap<String, ArrayList<Transaction>> mBidMapping = new HashMap<>();
	/**
	 * Maps each floor string to its transactions, holding only those not skipped from the chart;
	 * its keys become the rows.
	 */
	private final HashMap<String, ArrayList<Transaction>> mFlMapping = new HashMap<>();
	/**
	 * Maps label, then floor, to the transactions in that cell; it holds every transaction of each
	 * label, including skipped ones.
	 */
	private final HashMap<String, HashMap<String, ArrayList<Transaction>>> mGrid = new HashMap<>();
	private ArrayList<String> mBidList;
	private ArrayList<String> mFlList;

	private TextView mCurrentPageLabel;
	private TextView mTotalPageLabel;
	private TableLayout mTableLayout;

	private int mPageIndex = 0;
	private int mTotalPages = 0;
	private TxPayload mTxPayload;

	public BidTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		mTableLayout = findViewById(R.id.table);
		mCurrentPageLabel = findViewById(R.id.current_page);
		mTotalPageLabel = findViewById(R.id.total_page);

		// mBidList is filled by process, so setData must have run before attachment. With five or
		// fewer labels there is a single page and the controls are hidden.
		if (mBidList.size() <= BID_PER_PAGE) {
			findViewById(R.id.page_control).setVisibility(GONE);

		} else {
			findViewById(R.id.page_control).setVisibility(VISIBLE);

			findViewById(R.id.btn_prev_page).setOnClickListener(v -> {
				if (mPageIndex > 0) {
					mPageIndex--;
					showPage();
				}
			});

			findViewById(R.id.btn_next_page).setOnClickListener(v -> {
				// Moves on only if the next page starts inside the list: with 12 labels at index
				// 2, the check 15 < 12 fails.
				if ((mPageIndex + 1) * BID_PER_PAGE < mBidList.size()) {
					mPageIndex++;
					showPage();
				}
			});
		}
	}

	public void setData(final TxPayload txPayload) {
		mTxPayload = txPayload;
		process();
		mPageIndex = 0;
		// Deferred with post because showPage uses the table and labels that onAttachedToWindow
		// looks up.
		post(this::showPage);
	}

	private TextView makeTextView(String text) {
		TextView textView = new TextView(getContext());
		int padding = UiUtils.dpToPx(getContext(), 4);
		textView.setPadding(padding, padding, padding, padding);
		textView.setGravity(Gravity.CENTER);
		if (text != null) {
			textView.setText(text);
		}
		textView.setTextSize(TEXT_SIZE);
		return textView;
	}

	/**
	 * Rebuilds every grouping from mTxPayload; the maps are cleared first so a second setData does
	 * not mix old and new transactions.
	 */
	private void process() {
		mBidMapping.clear();
		mFlMapping.clear();
		mGrid.clear();
		boolean shouldFindBlockFromPresaleBid = false;

		Pattern villageRoadPattern = Pattern.compile(".+里.+鄰.+路");
		Pattern villageStreetPattern = Pattern.compile(".+里.+鄰.+街");
		Pattern roadPattern = Pattern.compile(".+里.+路");
		Pattern streetPattern = Pattern.compile(".+里.+街");
		Pattern districtRoadPattern = Pattern.compile(".+區.+路");
		Pattern districtStreetPattern = Pattern.compile(".+區.+街");

		Pattern normalFloorPattern = Pattern.compile(".+-[0-9]+F");
		Pattern format2FloorPattern = Pattern.compile(".+F[0-9]+");
		Pattern buildingPattern = Pattern.compile(".+棟[0-9]+樓號");

		// Block labels from the presale unit id are used only if every presale transaction kept
		// for the chart has an id ending in 棟, its floor in either format, then 號. A single
		// exception turns block mode off for the whole group.
		if (mTxPayload.project != null && mTxPayload.project.presale) {
			shouldFindBlockFromPresaleBid = true;
			for (Transaction tx : mTxPayload.txGroup.txs) {
				if (!tx.isPresale() || tx.shouldSkipFromChart()) {
					continue;
				}

				if (
					!tx.pb.endsWith("棟" + tx.getFloors(false, false) + "號") &&
					!tx.pb.endsWith("棟" + tx.getFloors(false, true) + "號")) {
					shouldFindBlockFromPresaleBid = false;
					break;
				}
			}
		}

		for (Transaction tx : mTxPayload.txGroup.txs) {
			// For a known project that is not presale, presale transactions are dropped; with no
			// project every transaction is kept.
			if (mTxPayload.project != null && !mTxPayload.project.presale && tx.isPresale()) {
				continue;
			}

			String bid = null;

			if (
				mTxPayload.project != null &&
				mTxPayload.project.presale &&
				tx.isPresale()
			) {
				if (!TextUtils.isEmpty(tx.pb)) {
					String presaleBid = tx.pb;
					// In block mode the label is the text before the first 棟. Otherwise floor
					// parts are cut off: from the first '-' when a '-<digits>F' form matches, from
					// the first 'F' for an 'F<digits>' form, and from the first 棟 for a
					// 棟<digits>樓號 form. A line break is then added after each remaining 棟.
					if (shouldFindBlockFromPresaleBid && presaleBid.contains("棟")) {
						bid = presaleBid.substring(0, presaleBid.indexOf("棟"));

					} else {
						if (normalFloorPattern.matcher(presaleBid).find()) {
							presaleBid = presaleBid.substring(0, presaleBid.indexOf("-"));
						}

						if (format2FloorPattern.matcher(presaleBid).find()) {
							presaleBid = presaleBid.substring(0, presaleBid.indexOf("F"));
						}

						if (buildingPattern.matcher(presaleBid).find()) {
							presaleBid = presaleBid.substring(0, presaleBid.indexOf("棟"));
						}

						bid = presaleBid.replace("棟", "棟\n");
					}
				}

			} else if (!tx.isPresale() && tx.addr.contains("號") && tx.addr.contains(tx.vl)) {
				// For existing units the label is the address after the last occurrence of the
				// village name, up to and including the first 號. A line break goes after each 路,
				// 段, 街, 巷 and 弄, and '-' becomes 之.
				String addr = tx.addr.substring(tx.addr.lastIndexOf(tx.vl) + tx.vl.length());
				addr = addr.substring(0, addr.indexOf("號") + 1);
				addr = addr.replace("路", "路\n");
				addr = addr.replace("段", "段\n");
				addr = addr.replace("街", "街\n");
				addr = addr.replace("巷", "巷\n");
				addr = addr.replace("弄", "弄\n");
				addr = addr.replace("-", "之");

				// Remove village and neighborhood
				if (
					villageRoadPattern.matcher(addr).find() ||
					villageStreetPattern.matcher(addr).find()
				) {
					addr = addr.substring(addr.indexOf("鄰") + 1);
				}

				// Remove village
				if (
					roadPattern.matcher(addr).find() ||
					streetPattern.matcher(addr).find()
				) {
					addr = addr.substring(addr.indexOf("里") + 1);
				}

				// Remove district
				if (
					districtRoadPattern.matcher(addr).find() ||
					districtStreetPattern.matcher(addr).find()
				) {
					addr = addr.substring(addr.indexOf("區") + 1);
				}

				// Each line is cut into pieces of at most five characters, which bounds header
				// width: a 12-character line becomes 5, 5 and 2. Empty pieces are dropped.
				String[] arr = addr.split("\n");
				ArrayList<String> addrList = new ArrayList<>();
				for (String s : arr) {
					while (s.length() > 5) {
						addrList.add(s.substring(0, 5));
						s = s.substring(5);
					}

					if (!TextUtils.isEmpty(s)) {
						addrList.add(s);
					}
				}

				bid = TextUtils.join("\n", addrList);
			}

			// Transactions with no derivable label share one placeholder column.
			if (TextUtils.isEmpty(bid)) {
				bid = "未知戶別";
			}

			// A label that is a suffix of an existing key, or has one as its suffix, joins that
			// key's column. When several keys qualify, the first in hash order wins.
			for (String b : mBidMapping.keySet()) {
				if (b.endsWith(bid) || bid.endsWith(b)) {
					bid = b;
					break;
				}
			}

			// Group by bid
			if (mBidMapping.get(bid) == null) {
				mBidMapping.put(bid, new ArrayList<>());
			}

			mBidMapping.get(bid).add(tx);

			// Group by floor
			if (!tx.shouldSkipFromChart()) {
				// Rows use the formatted floor string; transactions with an empty floor add no
				// row.
				String formatted = tx.getFloors(false, true);
				if (!TextUtils.isEmpty(formatted)) {
					if (mFlMapping.get(formatted) == null) {
						mFlMapping.put(formatted, new ArrayList<>());
					}

					mFlMapping.get(formatted).add(tx);
				}
			}
		}

		// Group matrix
		for (String bid : mBidMapping.keySet()) {
			ArrayList<Transaction> list = mBidMapping.get(bid);
			if (list == null) {
				continue;
			}

			for (Transaction tx : list) {
				if (mGrid.get(bid) == null) {
					mGrid.put(bid, new HashMap<>());
				}

				// Every transaction of the label enters the grid, but only floors present in
				// mFlList get a drawn row.
				String floors = tx.getFloors(false, true);
				if (mGrid.get(bid).get(floors) == null) {
					mGrid.get(bid).put(floors, new ArrayList<>());
				}

				mGrid.get(bid).get(floors).add(tx);
			}
		}

		// Sort
		mBidList = new ArrayList<>(mBidMapping.keySet());
		// Columns sort in string order. The page count below rounds up: 12 labels give 12 / 5 = 2,
		// plus 1 for the remainder, so 3 pages.
		Collections.sort(mBidList);

		// Total pages
		mTotalPages = (mBidList.size() / BID_PER_PAGE) + (mBidList.size() % BID_PER_PAGE == 0 ? 0 : 1);

		// Floors sort in reverse string order, so 12 precedes 05 and higher floors come first.
		mFlList = new ArrayList<>(mFlMapping.keySet());
		Collections.sort(mFlList, Collections.reverseOrder());
	}

	/**
	 * Rebuilds the whole table for mPageIndex: a header row of this page's labels, then one row
	 * per floor with one cell per label.
	 */
	private void showPage() {
		mTableLayout.removeAllViews();
		mTableLayout.setStretchAllColumns(true);

		mCurrentPageLabel.setText(String.valueOf(mPageIndex + 1));
		mTotalPageLabel.setText(String.valueOf(mTotalPages));

		final ArrayList<String> showBidList = new ArrayList<>(
			mBidList.subList(
				mPageIndex * BID_PER_PAGE,
				Math.min(mPageIndex * BID_PER_PAGE + BID_PER_PAGE, mBidList.size())
			)
		);

		// ---------- Color ----------
		double max = Double.MIN_VALUE;
		// The price extremes come from the first transaction of each visible cell, so only the
		// current page's columns count.
		double min = Double.MAX_VALUE;
		for (String bid : showBidList) {
			for (String fl : mFlList) {
				ArrayList<Transaction> txs = mGrid.get(bid).get(fl);
				if (txs == null || txs.isEmpty()) {
					continue;
				}

				double p = txs.get(0).getUnitPriceDouble(mTxPayload.parkingSlotUnitPrices);
				max = Math.max(max, p);
				min = Math.min(min, p);
			}
		}

		double range = max - min;
		String filterHighlight = null;
		// Without a project, the payload's first address decides which header is highlighted.
		if (mTxPayload.project == null) {
			filterHighlight = mTxPayload.addrArr[0];
		}

		// ---------- Click Listener ----------
		HashMap<String, OnClickListener> bidClickListenerMap = new HashMap<>();

		// ---------- Layout Params ----------
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		);

		// One-pixel gaps on the bottom and right separate the cells.
		layoutParams.bottomMargin = 1;
		layoutParams.rightMargin = 1;

		TypedValue outValue = new TypedValue();
		// The theme's selectable background is set as a foreground, giving touch feedback without
		// covering the cell colors.
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		int backgroundResId = outValue.resourceId;

		// ---------- First row ----------
		TableRow firstRow = new TableRow(getContext());
		// Empty corner cell above the floor labels.
		firstRow.addView(new Space(getContext()), layoutParams);

		for (String bid : showBidList) {
			TextView textView = makeTextView(bid);
			textView.setBackgroundColor(Color.parseColor("#999999"));
			textView.setTextColor(Color.WHITE);

			if (
				filterHighlight != null &&
				filterHighlight.endsWith(bid.replaceAll("\n", ""))
			) {
				// Highlighted when the address ends with the label once its inserted line breaks
				// are removed.
				textView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorHighlight));
				textView.setTextColor(Color.BLACK);
				textView.setTypeface(null, Typeface.BOLD);
			}

			// One listener per label, reused by every cell in its column. It posts a payload
			// holding only that label's transactions as a sticky event, so the list screen can
			// still receive it after it starts and subscribes.
			bidClickListenerMap.put(bid, view -> {
				TxPayload txPayload = new TxPayload();
				txPayload.project = mTxPayload.project;
				txPayload.parkingSlotUnitPrices = mTxPayload.parkingSlotUnitPrices;
				txPayload.txGroup = new Transaction.TxGroup(mBidMapping.get(bid));
				txPayload.txsSameAddr = mTxPayload.txsSameAddr;
				EventBus.getDefault().postSticky(txPayload);

				Intent intent = new Intent(view.getContext(), TxListFilteredActivity.class);
				intent.putExtra("filter_desc", bid.replaceAll("\n", ""));
				view.getContext().startActivity(intent);
			});

			FrameLayout frameLayout = new FrameLayout(getContext());
			frameLayout.setForeground(ContextCompat.getDrawable(getContext(), backgroundResId));
			frameLayout.setOnClickListener(bidClickListenerMap.get(bid));
			frameLayout.addView(textView);
			firstRow.addView(frameLayout, layoutParams);
		}

		mTableLayout.addView(firstRow);

		// ---------- Rows ----------
		for (String fl : mFlList) {
			TableRow row = new TableRow(getContext());
			TextView textView = makeTextView(null);

			final String label;
			// 全 becomes 全棟, and one leading zero is dropped before adding F, so 05 shows as 5F and
			// 12 as 12F.
			if (fl.equals("全")) {
				label = "全棟";
			} else if (fl.startsWith("0")) {
				label = fl.substring(1) + "F";
			} else {
				label = fl + "F";
			}

			FrameLayout frameLayout = new FrameLayout(getContext());
			frameLayout.setForeground(ContextCompat.getDrawable(getContext(), backgroundResId));
			// The floor header lists that floor's transactions from mFlMapping: all labels, not
			// just this page, and only those not skipped from the chart.
			frameLayout.setOnClickListener(v -> {
				TxPayload txPayload = new TxPayload();
				txPayload.project = mTxPayload.project;
				txPayload.parkingSlotUnitPrices = mTxPayload.parkingSlotUnitPrices;
				txPayload.txGroup = new Transaction.TxGroup(mFlMapping.get(fl));
				txPayload.txsSameAddr = mTxPayload.txsSameAddr;
				EventBus.getDefault().postSticky(txPayload);

				Intent intent = new Intent(v.getContext(), TxListFilteredActivity.class);
				intent.putExtra("filter_desc", label);
				v.getContext().startActivity(intent);
			});

			textView.setText(label);
			textView.setBackgroundColor(Color.parseColor("#999999"));
			textView.setTextColor(Color.WHITE);
			frameLayout.addView(textView);
			row.addView(frameLayout, layoutParams);

			for (String bid : showBidList) {
				ArrayList<Transaction> list = mGrid.get(bid).get(fl);

				FrameLayout container = new FrameLayout(getContext());
				container.setForeground(ContextCompat.getDrawable(getContext(), backgroundResId));
				container.setOnClickListener(bidClickListenerMap.get(bid));

				// An empty cell shows a dash; a filled cell shows the first transaction's unit
				// price.
				if (list == null || list.isEmpty()) {
					TextView t = new TextView(getContext());
					t.setGravity(Gravity.CENTER);
					t.setText("-");
					t.setTextSize(TEXT_SIZE);
					container.addView(t);

				} else {
					Transaction firstTx = list.get(0);
					TextView t = makeTextView(firstTx.getUnitPrice(mTxPayload.parkingSlotUnitPrices, false));

					double price = firstTx.getUnitPriceDouble(mTxPayload.parkingSlotUnitPrices);
					// Alpha scales linearly from 0 at the page minimum to 96 at the maximum: with
					// min 30, max 50 and price 40 it is 10 * 96 / 20 = 48. If every price on the
					// page is equal, range is zero, 0 / 0 gives NaN and the int cast yields 0, a
					// transparent cell.
					int alpha = (int) ((price - min) * 96.0 / range);
					container.setBackgroundColor(Color.argb(alpha, 208, 27, 96));
					container.addView(t);
				}

				row.addView(container, layoutParams);
			}

			mTableLayout.addView(row);
		}
	}
}
