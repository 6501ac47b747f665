/*
 * Checks the values Transaction derives from its raw fields. Dates are read from ROC-calendar
 * strings of six or seven digits. Areas are given in ping, and floor texts in Chinese numerals
 * become digits. Some sales are kept off the chart, and unit prices take off a parking slot's
 * recorded or estimated price. Each case builds a bare Transaction and sets only the fields it
 * needs.
 */
package com.bririlia.realprice.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.assets.ParkingSlotUnitPrices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

    private static Transaction tx(String td, String cd) {
        Transaction tx = new Transaction();
        tx.td = td;
        tx.cd = cd;
        return tx;
    }

    @Test
    public void datesReadTheRocYearOfSixOrSevenDigits() {
        // The six-digit 990105 reads as seven-digit 0990105, year 099, month 1.
        Transaction t = tx("990105", "0890312");
        assertEquals("0990105", t.getSafeTransactionDate());
        assertEquals("099年1月", t.getTransactionYearMonth());
        assertEquals("1月", t.getTransactionMonth());
        // 99/01 against 89/03: 10 years less 2 months
        assertEquals("9.8年", t.getBuildingAge());
        // An empty date on either side gives 未知.
        assertEquals("未知", tx("", "0890312").getTransactionYearMonth());
        assertEquals("未知", tx("1120315", "").getBuildingAge());
        // ROC year 87 plus 1911 gives 1998.
        assertEquals("1998年3月", tx("1120315", "0870312").getConstructionDate(false));

        // 14 months back, across a year boundary whenever this month is before March
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -14);
        // Gregorian year minus 1911 gives the ROC year, padded to three digits; Calendar months
        // count from zero, hence the +1.
        Transaction old = tx(String.format("%03d%02d01", c.get(Calendar.YEAR) - 1911, c.get(Calendar.MONTH) + 1), "");
        assertEquals(14, old.getMonthsAfterTransaction());
    }

    @Test
    public void areasAreInPingRoundedToHundredths() {
        // 100 m² times 0.3025 gives 30.25 ping; 29.95 gives 9.059875, shown as 9.06; 33 gives
        // 9.9825, kept as 9.98.
        assertEquals("30.25坪", Transaction.getArea(100, true));
        assertEquals("9.06", Transaction.getArea(29.95, false));
        assertEquals(9.98, Transaction.getAreaDouble(33), 0);
        Transaction t = tx("1120315", "");
        t.ba = 120;
        t.pa = 20;
        // (120 − 20) m² is 100 m², which is 30.25 ping, so the slot area comes off before
        // converting.
        assertEquals(30.25, t.getBuildingAreaDoubleExcludeParkingSlot(), 1e-9);
    }

    private static Transaction floors(String fl, String bt) {
        Transaction t = tx("1120315", "");
        t.fl = fl;
        t.tf = "二十三層";
        t.bt = bt;
        return t;
    }

    @Test
    public void floorsTurnChineseNumeralsIntoDigits() {
        // The total floors text 二十三層 gives 23樓.
        assertEquals("23樓", floors("", "").getTotalFloors());
        assertEquals("12", floors("十二層", "").getFloors(false, false));
        assertEquals("10樓", floors("十層", "").getFloors(true, false));
        assertEquals("20", floors("二十層", "").getFloors(false, false));
        assertEquals("B1", floors("地下一層", "").getFloors(false, false));
        assertEquals("03、4", floors("三層，四層", "").getFloors(false, true));
        // Text after the comma that is not a floor is dropped.
        assertEquals("3", floors("三層，見其他登記事項", "").getFloors(false, false));
        assertEquals("全", floors("全", "").getFloors(true, true));

        // Shops, and walk-ups sold as several floors together, are kept off the chart; a single
        // floor of a walk-up is charted.
        assertTrue(floors("三層", "店面(店鋪)").shouldSkipFromChart());
        assertTrue(floors("一層，二層", "公寓(5樓含以下無電梯)").shouldSkipFromChart());
        assertFalse(floors("十一層", "公寓(5樓含以下無電梯)").shouldSkipFromChart());
    }

    /**
     * A 2000萬 sale of house and slot in 大安區 with 110 m², which is 33.275 ping, of building area.
     * Slot type, slot area and slot price vary by case.
     */
    private static Transaction priced(String pt, double pa, long pp) {
        Transaction t = tx("1120315", "");
        t.sign = "房地(土地+建物)+車位";
        t.cn = "台北市";
        t.vl = "大安區";
        t.p = 20_000_000;
        t.ba = 110;
        t.pt = pt;
        t.pa = pa;
        t.pp = pp;
        return t;
    }

    @Test
    public void unitPriceDeductsTheParkingSlotWhenItsPriceIsKnownOrEstimated() {
        HashMap<String, Double> local = new HashMap<>(Collections.singletonMap("坡道平面", 40.0));
        // recorded: (2000 - 250)萬 / 30.25坪
        Transaction recorded = priced("坡道平面", 10, 2_500_000);
        assertEquals(1750 / 30.25, recorded.getUnitPriceDouble(local), 1e-9);
        // A recorded slot price sets the flag for ready data rather than an estimate.
        assertEquals(Transaction.FLAG_PARKING_SLOT_PRICE_DATA_READY, recorded.parkingSlotPriceFlag);
        // no slot area, or no prices to estimate from: nothing is deducted
        Transaction zeroArea = priced("坡道平面", 0, 0);
        assertEquals(2000 / 33.275, zeroArea.getUnitPriceDouble(local), 1e-9);
        assertEquals(Transaction.FLAG_PARKING_SLOT_PRICE_ZERO_AREA, zeroArea.parkingSlotPriceFlag);
        // A null price map with no recorded price also deducts nothing.
        assertEquals(2000 / 33.275, priced("坡道平面", 10, 0).getUnitPriceDouble(null), 1e-9);

        // without a price of the list's own, from the bundled table of the village: 大安區 坡道機械
        // 19萬/坪, so 57萬 for 3.025坪
        ParkingSlotUnitPrices.loadFromAsset(RuntimeEnvironment.getApplication());
        Transaction prebuilt = priced("坡道機械", 10, 0);
        // The local map has no 坡道機械 price, so the bundled table is used. It loads asynchronously,
        // so the wait lasts until it can price this slot.
        TestSupport.waitUntil(() -> ParkingSlotUnitPrices.getUnitPrice(prebuilt) != null);
        assertEquals((2000 - 57) / 30.25, prebuilt.getUnitPriceDouble(local), 1e-9);
        assertEquals(Transaction.FLAG_PARKING_SLOT_PRICE_PREBUILT_ESTIMATED, prebuilt.parkingSlotPriceFlag);
        Transaction unknown = priced("坡道機械", 10, 0);
        // A district missing from the table gives no estimate, and the flag records too little
        // data.
        unknown.vl = "無此區";
        assertEquals(2000 / 33.275, unknown.getUnitPriceDouble(local), 1e-9);
        assertEquals(Transaction.FLAG_PARKING_SLOT_PRICE_DATA_NOT_ENOUGH, unknown.parkingSlotPriceFlag);

        // land by its land area, parking slots by theirs rounded to 3.03坪
        Transaction land = priced("", 0, 0);
        land.sign = "土地";
        land.la = 100;
        // 100 m² of land is 30.25 ping, and 2000 / 30.25 is 66.115…, shown as 66.12萬/坪.
        assertEquals("66.12萬/坪", land.getUnitPrice(local, true));
        Transaction slot = priced("坡道平面", 10, 0);
        slot.sign = "車位";
        slot.p = 1_500_000;
        // 150萬 over 3.03 ping is 49.504…, shown as 49.5.
        assertEquals("49.5", slot.getUnitPrice(local, false));
        // A group of one office building sale reports its type as 商辦.
        assertEquals("商辦", new Transaction.TxGroup(new ArrayList<>(Collections.singletonList(floors("三層", "辦公商業大樓")))).bt);
    }
}
