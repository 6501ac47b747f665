/*
 * Shows the full detail of one property sale. The sale arrives as Gson JSON in an intent extra.
 * Two optional extras add a list of other sales at the same address and a parking-slot unit-price
 * map that feeds the unit-price text. onCreate decodes the extras, looks up every view and then
 * calls showTransaction once to fill them. The banner rotation starts and stops with onResume and
 * onPause, and tapping a same-address row opens another copy of this screen for that sale.
 */
package com.bririlia.realprice.tx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.R;
import com.bririlia.realprice.api.Transaction;
import com.bririlia.realprice.utils.LogEvent;
import com.bririlia.realprice.views.BannerRotation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class TxActivity extends Activity {

    /**
     * Key of the required extra holding the sale as Gson JSON; if it is absent or decodes to null,
     * the activity finishes before touching any view.
     */
    public static final String EXTRA_TX = "tx";
    /**
     * Key of the optional extra holding a JSON array of sales at the same address; its presence
     * alone makes the list container visible.
     */
    public static final String EXTRA_TXS_SAME_ADDR = "txs_same_addr";

    private BannerRotation mBannerRotation;

    private Transaction mTx;
    private ArrayList<Transaction> mTxsSameAddr;
    /**
     * Map from string key to parking-slot unit price, decoded from the "parking_slot_unit_prices"
     * extra; it stays null when that extra is missing and is handed to getUnitPrice unchanged.
     */
    private HashMap<String, Double> mParkingSlotUnitPrices;

    private TextView mPrice;
    private TextView mUnitPrice;
    private TextView mAddress;
    private TextView mTransactionDate;

    private View mBuilding;
    private TextView mBuildingType;
    private TextView mBuildingCurrentAge;
    private TextView mBuildingAge;
    private TextView mTotalFloors;
    private TextView mFloors;
    private TextView mBuildingArea;
    private TextView mBuildingAreaPrimary;
    private TextView mBuildingAreaSecondary;
    private TextView mBuildingAreaBalcony;
    private TextView mRooms;
    private TextView mMaterials;

    private TextView mLandArea;
    private TextView mLandZone;
    private View mParking;
    private View mNoParkingSlot;
    private View mWithParkingSlot;
    private TextView mParkingType;
    private TextView mParkingArea;
    private TextView mParkingPrice;
    private TextView mParkingPriceFlag;
    private TextView mParkingPriceFlagTitle;
    private TextView mSN;
    private TextView mNote;
    private TextView mManagementOrg;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_tx);

        final String txJson = getIntent().getStringExtra(EXTRA_TX);

        final Gson gson = new Gson();

        // Gson returns null for a null string, so a missing extra lands in the null check below;
        // the return is needed because the rest of onCreate dereferences mTx.
        mTx = gson.fromJson(txJson, Transaction.class);
        if (mTx == null) {
            finish();
            return;
        }

        final String txsSameAddrJson = getIntent().getStringExtra(EXTRA_TXS_SAME_ADDR);
        if (txsSameAddrJson != null) {
            // An anonymous TypeToken subclass keeps the generic element type, which a plain class
            // literal would lose to erasure.
            Type type = new TypeToken<ArrayList<Transaction>>(){}.getType();
            mTxsSameAddr = gson.fromJson(txsSameAddrJson, type);
            // The container is shown even when the array is empty; in that case the list simply
            // has no rows.
            findViewById(R.id.container_txs_same_addr).setVisibility(View.VISIBLE);
        }

        final String parkingSlotUnitPricesJson = getIntent().getStringExtra("parking_slot_unit_prices");
        if (parkingSlotUnitPricesJson != null) {
            Type typeToken = new TypeToken<HashMap<String, Double>>() {
            }.getType();
            mParkingSlotUnitPrices = gson.fromJson(parkingSlotUnitPricesJson, typeToken);
        }

        mPrice = findViewById(R.id.price);
        mUnitPrice = findViewById(R.id.unit_price);
        mAddress = findViewById(R.id.address);
        mTransactionDate = findViewById(R.id.transaction_date);

        mBuilding = findViewById(R.id.building);
        mBuildingType = findViewById(R.id.building_type);
        mBuildingCurrentAge = findViewById(R.id.building_current_age);
        mBuildingAge = findViewById(R.id.building_age);
        mTotalFloors = findViewById(R.id.total_floors);
        mFloors = findViewById(R.id.floors);
        mBuildingArea = findViewById(R.id.building_area);
        mBuildingAreaPrimary = findViewById(R.id.building_area_primary);
        mBuildingAreaSecondary = findViewById(R.id.building_area_secondary);
        mBuildingAreaBalcony = findViewById(R.id.building_area_balcony);
        mRooms = findViewById(R.id.rooms);
        mMaterials = findViewById(R.id.materials);

        mLandArea = findViewById(R.id.land_area);
        mLandZone = findViewById(R.id.land_zone);
        mParking = findViewById(R.id.parking);
        // These parking views are searched under mParking, while the flag title below is searched
        // in the whole layout, so the land branch of showTransaction must hide it separately.
        mNoParkingSlot = mParking.findViewById(R.id.no_parking_slot);
        mWithParkingSlot = mParking.findViewById(R.id.with_parking_slot);
        mParkingType = mParking.findViewById(R.id.parking_type);
        mParkingArea = mParking.findViewById(R.id.parking_area);
        mParkingPrice = mParking.findViewById(R.id.parking_price);
        mParkingPriceFlag = mParking.findViewById(R.id.parking_price_flag);
        mParkingPriceFlagTitle = findViewById(R.id.parking_price_flag_title);

        mSN = findViewById(R.id.sn);
        mNote = findViewById(R.id.note);
        mManagementOrg = findViewById(R.id.management_org);

        mBannerRotation = findViewById(R.id.banner_rotation_container);

        // The list is only wired up when the extra was decoded, and mTxsSameAddr is never
        // reassigned afterwards.
        if (mTxsSameAddr != null) {
            RecyclerView txsSameAddrView = findViewById(R.id.txs_same_addr);
            txsSameAddrView.setLayoutManager(new LinearLayoutManager(this));
            // Nested scrolling is off so the list scrolls with the surrounding page rather than on
            // its own.
            txsSameAddrView.setNestedScrollingEnabled(false);
            txsSameAddrView.setAdapter(new TxsSameAddrAdapter(mTxsSameAddr));

            // The divider orientation is read back from the layout manager just set, which is
            // vertical by default.
            DividerItemDecoration decoration = new DividerItemDecoration(
                    this, ((LinearLayoutManager) txsSameAddrView.getLayoutManager()).getOrientation());
            txsSameAddrView.addItemDecoration(decoration);
        }

        // This must run after every view lookup above. Afterwards the calculator is seeded from
        // the raw price p divided by 10000 and rounded, so for example 12,345,678 becomes 1235.
        showTransaction();
        // The mortgage calculator starts from this sale's total price in 萬.
        ((MortgageCalculatorView) findViewById(R.id.mortgage_calculator))
                .setInitialTotalPriceWan((int) Math.round(mTx.p / 10000.0));
        // The view event is logged only after the screen has been filled.
        LogEvent.onViewTransaction(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // "tx_detail" is the placement tag for the banners; rotation is paused again in onPause.
        mBannerRotation.onResume("tx_detail");
    }

    @Override
    public void onPause() {
        super.onPause();
        mBannerRotation.onPause();
    }

    /**
     * Fills all views from mTx. Land hides the building block, the parking block and the flag
     * title. Other types fill building data and then pick the parking texts from
     * parkingSlotPriceFlag. Visibility is never reset, which is fine because this runs once per
     * activity.
     */
    private void showTransaction() {
        mPrice.setText(mTx.getPrice(false));
        mUnitPrice.setText(mTx.getUnitPrice(mParkingSlotUnitPrices, false));
        mAddress.setText(mTx.addr);
        mTransactionDate.setText(mTx.getTransactionYearMonth());

        // Land area and zone are shown for every sale type, not only for land.
        mLandArea.setText(Transaction.getArea(mTx.la, true));
        mLandZone.setText(mTx.lz);

        if (mTx.isLand()) {
            mBuilding.setVisibility(View.GONE);
            mParking.setVisibility(View.GONE);
            mParkingPriceFlagTitle.setVisibility(View.GONE);
        } else {
            mBuilding.setVisibility(View.VISIBLE);
            mBuildingType.setText(mTx.getBuildingType());

            mBuildingCurrentAge.setText(mTx.getCurrentAge());
            mBuildingAge.setText(mTx.getBuildingAge());
            mTotalFloors.setText(mTx.getTotalFloors());

            mFloors.setText(mTx.getFloors(true,false));

            mBuildingArea.setText(Transaction.getArea(mTx.ba, true));
            // Presale sales show the fixed "not disclosed for presale" text in all three area
            // sub-fields instead of bap, bas and bab. The total building area above is still
            // shown.
            if (mTx.isPresale()) {
                mBuildingAreaPrimary.setText("預售屋未揭露");
                mBuildingAreaSecondary.setText("預售屋未揭露");
                mBuildingAreaBalcony.setText("預售屋未揭露");
            } else {
                mBuildingAreaPrimary.setText(Transaction.getArea(mTx.bap, true));
                mBuildingAreaSecondary.setText(Transaction.getArea(mTx.bas, true));
                mBuildingAreaBalcony.setText(Transaction.getArea(mTx.bab, true));
            }
            mRooms.setText(mTx.getBuildingRooms());
            mMaterials.setText(mTx.bm);

            mParking.setVisibility(View.VISIBLE);
            // A parking type of "無" counts as having no slot: the no-slot view is shown and both
            // flag texts are hidden.
            if (mTx.getParkingType().equals("無") || mTx.isLand()) {
                mWithParkingSlot.setVisibility(View.GONE);
                mNoParkingSlot.setVisibility(View.VISIBLE);

                mParkingPriceFlag.setVisibility(View.GONE);
                mParkingPriceFlagTitle.setVisibility(View.GONE);
            } else {
                mWithParkingSlot.setVisibility(View.VISIBLE);
                mNoParkingSlot.setVisibility(View.GONE);

                mParkingType.setText(mTx.getParkingType());
                mParkingArea.setText(Transaction.getArea(mTx.pa, true));

                // NONE and ZERO_AREA hide both flag texts. DATA_READY and DATA_NOT_ENOUGH show the
                // recorded price and explain whether it was deducted from the unit price. The two
                // estimated cases show estimatedParkingSlotPrice in 萬 and name its source: the
                // same community, or vl. A flag matching no case leaves the texts as the layout
                // defines them.
                switch (mTx.parkingSlotPriceFlag) {
                    case Transaction.FLAG_PARKING_SLOT_PRICE_NONE:
                        mParkingPriceFlag.setVisibility(View.GONE);
                        mParkingPriceFlagTitle.setVisibility(View.GONE);
                        break;
                    case Transaction.FLAG_PARKING_SLOT_PRICE_DATA_READY:
                        mParkingPrice.setText(mTx.getParkingPrice());
                        mParkingPriceFlag.setText("(此為實際登錄的價格)");
                        mParkingPriceFlagTitle.setText("計算成交單價扣除了停車位的價格與坪數。");
                        break;
                    case Transaction.FLAG_PARKING_SLOT_PRICE_DATA_NOT_ENOUGH:
                        mParkingPrice.setText(mTx.getParkingPrice());
                        mParkingPriceFlag.setText("(數據不足無法估算車位價格)");
                        mParkingPriceFlagTitle.setText("目前無法估算停車位的價格。計算成交單價時未扣除停車位價格與坪數。");
                        break;
                    case Transaction.FLAG_PARKING_SLOT_PRICE_ZERO_AREA:
                        mParkingPriceFlag.setVisibility(View.GONE);
                        mParkingPriceFlagTitle.setVisibility(View.GONE);
                        break;
                    case Transaction.FLAG_PARKING_SLOT_PRICE_LOCAL_DATA_ESTIMATED:
                        mParkingPrice.setText("未登錄，估算為" + mTx.estimatedParkingSlotPrice + "萬");
                        mParkingPriceFlag.setText("(此為估算的價格，僅供參考)");
                        mParkingPriceFlagTitle.setText("計算成交單價時扣除了停車位的價格與坪數。由於未登錄車位價格，車位 [" + mTx.estimatedParkingSlotPrice + "萬] " +
                                "是參考同社區其他交易估算而得。");
                        break;
                    case Transaction.FLAG_PARKING_SLOT_PRICE_PREBUILT_ESTIMATED:
                        mParkingPrice.setText("未登錄，估算為" + mTx.estimatedParkingSlotPrice + "萬");
                        mParkingPriceFlag.setText("(此為估算的價格，僅供參考)");
                        mParkingPriceFlagTitle.setText("計算成交單價時扣除了停車位的價格與坪數。由於未登錄車位價格，車位 [" + mTx.estimatedParkingSlotPrice + "萬] " +
                                "是參考 [" + mTx.vl + "] 其他交易估算而得。");
                        break;
                }
            }
        }

        mSN.setText(mTx.sn);
        mNote.setText(mTx.getNote());
        mManagementOrg.setText(mTx.getManagementOrg());

        // Presale swaps the building-age block for the presale-bid block filled from pb. Otherwise
        // the bid block is hidden and the age block shown.
        if (mTx.isPresale()) {
            findViewById(R.id.building_age_container).setVisibility(View.GONE);
            findViewById(R.id.presale_bid_container).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.presale_bid)).setText(mTx.pb);
        } else {
            findViewById(R.id.presale_bid_container).setVisibility(View.GONE);
            findViewById(R.id.building_age_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches the date, price and price-change views of one same-address row so binding does not
     * search the row again.
     */
    static class TxsSameAddrItemHolder extends RecyclerView.ViewHolder {

        final TextView transactionDate;
        final TextView price;
        final TextView priceDiff;

        TxsSameAddrItemHolder(View v) {
            super(v);
            transactionDate = v.findViewById(R.id.transaction_date);
            price = v.findViewById(R.id.price);
            priceDiff = v.findViewById(R.id.price_diff);
        }
    }

    /**
     * An inner, non-static class, so the row click listener can call startActivity on the
     * enclosing activity.
     */
    class TxsSameAddrAdapter extends RecyclerView.Adapter<TxsSameAddrItemHolder> {

        private final ArrayList<Transaction> txs;

        TxsSameAddrAdapter(ArrayList<Transaction> txs) {
            this.txs = txs;
        }

        @Override
        public TxsSameAddrItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_tx_same_addr, parent, false);
            return new TxsSameAddrItemHolder(view);
        }

        @Override
        public void onBindViewHolder(TxsSameAddrItemHolder holder, int position) {
            final Transaction tx = txs.get(position);

            holder.transactionDate.setText(tx.getTransactionYearMonth());
            holder.price.setText(tx.getPrice(true));

            // diff is the percentage change from the previous sale, round((p / prev.p − 1) × 100).
            // For example 1,100 against 1,000 gives 10, shown as "+10%" in red; 900 gives −10,
            // shown as "-10%" in gray; no change gives "+0%" in red.
            Transaction prevTx = tx.getPrevTransaction();
            if (prevTx != null) {
                int diff = (int) Math.round(((double) tx.p / prevTx.p - 1) * 100f);
                holder.priceDiff.setText((diff >= 0 ? "+" : "") + diff + "%");
                if (diff >= 0) {
                    holder.priceDiff.setTextColor(Color.RED);
                } else {
                    holder.priceDiff.setTextColor(Color.GRAY);
                }
            } else {
                // Rows are recycled, so the text must be cleared here or a row without a previous
                // sale would keep another row's percentage.
                holder.priceDiff.setText("");
            }

            // The new screen receives only EXTRA_TX, so it shows no same-address list and no
            // parking-slot price map, and its unit price is computed with a null map.
            holder.itemView.setOnClickListener((View v) -> {
                Intent intent = new Intent(v.getContext(), TxActivity.class);
                intent.putExtra(TxActivity.EXTRA_TX, new Gson().toJson(tx));
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows instead of an exception.
            return txs == null ? 0 : txs.size();
        }
    }
}
