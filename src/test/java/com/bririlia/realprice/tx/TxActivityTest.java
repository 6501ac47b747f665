/*
 * Robolectric tests of the TxActivity detail screen, reached the way a user would reach it. A
 * TxListActivity is opened with the shared helpers of TxListActivityTest, a row is clicked, and
 * the captured intent starts the detail activity. Each test gets a fresh local backend from setUp,
 * which tearDown stops. Screens are compared through texts, which turns a list of view ids into
 * one line in the order given.
 */
package com.bririlia.realprice.tx;

import static com.bririlia.realprice.TestSupport.visibleText;
import static com.bririlia.realprice.tx.TxListActivityTest.DAAN;
import static com.bririlia.realprice.tx.TxListActivityTest.click;
import static com.bririlia.realprice.tx.TxListActivityTest.listIntent;
import static com.bririlia.realprice.tx.TxListActivityTest.open;
import static com.bririlia.realprice.tx.TxListActivityTest.page;
import static com.bririlia.realprice.tx.TxListActivityTest.row;
import static com.bririlia.realprice.tx.TxListActivityTest.startFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririlia.realprice.R;
import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TxActivityTest {
    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The texts of these views, or "-" for a view that is not shown, joined by spaces. */
    private static String texts(Activity a, int... ids) {
        // Android's isShown is false when the view or any ancestor is not visible. So a hidden
        // section puts "-" in place of each of its fields instead of failing.
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            TextView v = a.findViewById(id);
            sb.append(sb.length() == 0 ? "" : " ").append(v.isShown() ? v.getText() : "-");
        }
        return sb.toString();
    }

    @Test
    public void buildingAndLandSalesShowTheirSectionsSameAddressSalesAndMortgage() {
        // Page 0 of this address list is its first tab. The row is picked by its price text in 萬.
        TxListActivity list = open(listIntent(null, DAAN + "樂業街20號", DAAN + "通化街100號"));
        TxActivity a = startFrom(TxActivity.class, click(row((RecyclerView) page(list, 0), "2609")));
        assertEquals("2609 86.39 台北市大安區通化街100號 114年6月 9.06坪 住", texts(a, R.id.price, R.id.unit_price,
                R.id.address, R.id.transaction_date, R.id.land_area, R.id.land_zone));
        assertEquals("公寓 44.2年 - 5樓 4樓 30.2坪 0.0坪 3房1廳1衛 加強磚造", texts(a, R.id.building_type,
                R.id.building_age, R.id.presale_bid, R.id.total_floors, R.id.floors, R.id.building_area,
                R.id.building_area_primary, R.id.rooms, R.id.materials));
        assertEquals("無車位 - - RPS00004 無 無", texts(a, R.id.no_parking_slot, R.id.parking_type,
                R.id.parking_price_flag_title, R.id.sn, R.id.note, R.id.management_org));
        // 2609萬 with the default 80% loan
        assertEquals("2609 2087.2", texts(a, R.id.mc_total_price, R.id.mc_loan_amount));

        // Five sales share this address. The first row carries the date, the price and the change
        // on the previous sale.
        RecyclerView same = a.findViewById(R.id.txs_same_addr);
        assertEquals(5, same.getAdapter().getItemCount());
        assertEquals("114年6月\n2609萬\n+11%\n", visibleText(same.getChildAt(0)));
        // A detail opened from a same-address row gets no same-address list. Its own container is
        // therefore hidden rather than showing a nested list.
        Intent intent = click(same.getChildAt(1));
        assertNull(intent.getStringExtra(TxActivity.EXTRA_TXS_SAME_ADDR));
        TxActivity prev = startFrom(TxActivity.class, intent);
        assertEquals("110年4月", texts(prev, R.id.transaction_date));
        assertFalse(prev.findViewById(R.id.container_txs_same_addr).isShown());

        // Page 1 is the land tab. A land sale has no building or parking data, so those views read
        // "-".
        TxActivity land = startFrom(TxActivity.class, click(row((RecyclerView) page(list, 1), "5200")));
        assertEquals("382.0 13.61坪 - - -", texts(land, R.id.unit_price, R.id.land_area, R.id.building_type,
                R.id.no_parking_slot, R.id.parking_price_flag_title));
    }

    @Test
    public void presaleSaleShowsItsBidAndRecordedParkingPrice() {
        TxListActivity list = open(listIntent("{\"id\":\"103\",\"name\":\"信義晨曦\",\"presale\":true}"));
        assertEquals("預售屋", ((TextView) list.findViewById(R.id.age)).getText().toString());
        // Child 0 of the header row shows no text, so child 1 is unit A.
        ViewGroup units = (ViewGroup) ((TableLayout) list.findViewById(R.id.table)).getChildAt(0);
        assertEquals("A\nB\n", visibleText(units));
        TxListFilteredActivity unitA = startFrom(TxListFilteredActivity.class, click(units.getChildAt(1)));

        // For a presale sale, building age is hidden, the bid shows the pb text, and all three
        // area fields read as undisclosed.
        TxActivity a = startFrom(TxActivity.class, click(row(unitA.findViewById(R.id.list), "4342")));
        assertEquals("- A棟17號 預售屋未揭露 預售屋未揭露 預售屋未揭露", texts(a, R.id.building_age, R.id.presale_bid,
                R.id.building_area_primary, R.id.building_area_secondary, R.id.building_area_balcony));
        // The recorded parking price is shown with the flag saying it was registered, not
        // estimated, and that the unit price excludes the slot.
        assertEquals("坡道平面 10.2坪 340.0萬 (此為實際登錄的價格) 計算成交單價扣除了停車位的價格與坪數。", texts(a, R.id.parking_type,
                R.id.parking_area, R.id.parking_price, R.id.parking_price_flag, R.id.parking_price_flag_title));
    }
}
