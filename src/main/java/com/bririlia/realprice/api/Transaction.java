/*
 * Transaction holds one property sale record in public fields and derives display strings and
 * numbers from them. Dates are strings with a three-digit year at offset 0 and a two-digit month
 * at offset 3, and that year is 1911 less than the Gregorian year, since the code subtracts 1911
 * from the calendar year. Areas go from square meters to ping through m2ToArea, and prices are
 * divided by 10000. getUnitPriceDouble chooses how to take the parking slot out of the total price
 * and records its choice in parkingSlotPriceFlag. The nested TxGroup subclasses wrap a list of
 * transactions and copy shared fields from the first one.
 */
package com.bririlia.realprice.api;

import android.text.TextUtils;

import com.bririlia.realprice.assets.ParkingSlotUnitPrices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Transaction {

    public static final int FLAG_PARKING_SLOT_PRICE_NONE = 0;

    public static final int FLAG_PARKING_SLOT_PRICE_DATA_READY = 1;
    public static final int FLAG_PARKING_SLOT_PRICE_DATA_NOT_ENOUGH = 2;
    public static final int FLAG_PARKING_SLOT_PRICE_ZERO_AREA = 3;
    public static final int FLAG_PARKING_SLOT_PRICE_LOCAL_DATA_ESTIMATED = 4;
    public static final int FLAG_PARKING_SLOT_PRICE_PREBUILT_ESTIMATED = 5;

    /**
     * Changes only as a side effect of getUnitPriceDouble, so read it after that call. Branches
     * that don't assign it keep the earlier value, which starts as FLAG_PARKING_SLOT_PRICE_NONE.
     */
    public int parkingSlotPriceFlag = FLAG_PARKING_SLOT_PRICE_NONE;

    /**
     * Caches for getTransactionYearMonth and getTransactionMonth. They are filled on the first
     * successful parse and then returned without reading td again.
     */
    private String mTransactionYearMonth;
    private String mTransactionMonth;

    /**
     * Set only through setPrevTransaction; within this class only getPrevTransaction reads it.
     */
    private Transaction mPrevTx;

    public String addr;
    public double ba;
    public String bm;
    public String bt;
    public String cn;
    public String cd;
    public String fl;
    public double la;
    public String lz;
    public int latest;
    public int mgt;
    public String note;
    public int presale;
    public String sn;
    public String sign;
    public String tf;
    public long p;
    /**
     * Written by getUnitPriceDouble only in its two estimate branches, as a unit price times the
     * slot area in ping, truncated to long.
     */
    public long estimatedParkingSlotPrice;

    public double pa;
    public String pb;
    public long pp;
    public String pt;

    public int nb;
    public int nh;
    public int nr;
    public int pw;

    public double bap;
    public double bas;
    public double bab;

    public String td;
    public String vl;

    public ArrayList<Transaction> txs;

    public boolean isLand() {
        return "土地".equals(sign);
    }

    public boolean isLatest() {
        return latest == 1;
    }

    public boolean isPresale() {
        return presale == 1;
    }

    public void setPrevTransaction(Transaction tx) {
        mPrevTx = tx;
    }

    public Transaction getPrevTransaction() {
        return mPrevTx;
    }

    public String getSafeTransactionDate() {
        // Any length other than seven gets a leading zero, so "990315" becomes "0990315" and the
        // fixed offsets used below still find the year and month.
        return td.length() == 7 ? td : "0" + td;
    }

    public String getTransactionYearMonth() {
        if (mTransactionYearMonth != null) {
            return mTransactionYearMonth;
        }
        if (TextUtils.isEmpty(td)) {
            return "未知";
        }
        String date = getSafeTransactionDate();
        try {
            // For "1080315" this gives year "108" and month "03", trimmed to "3", giving "108年3月".
            String year = date.substring(0, 3);
            String month = date.substring(3, 5);
            if (month.startsWith("0")) {
                month = month.substring(1);
            }
            mTransactionYearMonth = year + "年" + month + "月";
            return mTransactionYearMonth;
        } catch (Exception e) {
            return "未知";
        }
    }

    public String getTransactionMonth() {
        if (mTransactionMonth != null) {
            return mTransactionMonth;
        }
        if (TextUtils.isEmpty(td)) {
            return "未知";
        }
        String date = getSafeTransactionDate();
        try {
            String month = date.substring(3, 5);
            if (month.startsWith("0")) {
                month = month.substring(1);
            }
            mTransactionMonth = month + "月";
            return mTransactionMonth;
        } catch (Exception e) {
            return "未知";
        }
    }

    public String getConstructionDate(boolean withChineseYear) {
        if (TextUtils.isEmpty(cd)) {
            return "未知";
        }
        try {
            String year = cd.substring(0, 3);
            if (!withChineseYear) {
                // Adding 1911 turns the stored year into a Gregorian one, so "108" becomes "2019".
                year = String.valueOf(Integer.parseInt(year) + 1911);
            }
            String month = cd.substring(3, 5);
            if (month.startsWith("0")) {
                month = month.substring(1);
            }
            return year + "年" + month + "月";
        } catch (Exception e) {
            return "未知";
        }
    }

    public float getBuildingAgeFloat() {
        if (TextUtils.isEmpty(cd) || TextUtils.isEmpty(td)) {
            // Float.MIN_VALUE acts as the unknown marker, and getBuildingAge compares against it
            // exactly. It is the smallest positive float, not a negative value.
            return Float.MIN_VALUE;
        }
        String txDate = getSafeTransactionDate();
        try {
            int txYear = Integer.parseInt(txDate.substring(0, 3));
            int buildingYear = Integer.parseInt(cd.substring(0, 3));
            int txMonth = Integer.parseInt(txDate.substring(3, 5));
            int buildingMonth = Integer.parseInt(cd.substring(3, 5));
            // The month difference is a fraction of a year: a transaction at 108/03 and
            // construction at 095/08 give 13 + (3 - 8) / 12, about 12.58.
            return txYear - buildingYear + (txMonth - buildingMonth) / 12.0F;
        } catch (Exception e) {
            return Float.MIN_VALUE;
        }
    }

    public String getBuildingAge() {
        float age = getBuildingAgeFloat();
        if (age == Float.MIN_VALUE) {
            return "未知";
        }
        return String.format("%.1f", age) + "年";
    }

    public String getCurrentAge() {
        if (TextUtils.isEmpty(cd)) {
            return "未知";
        }
        try {
            Calendar cal = Calendar.getInstance();
            // The current date is shifted by 1911 so it matches cd's year scale.
            int curYear = cal.get(Calendar.YEAR) - 1911;
            int curMonth = cal.get(Calendar.MONTH) + 1;
            int buildingYear = Integer.parseInt(cd.substring(0, 3));
            int buildingMonth = Integer.parseInt(cd.substring(3, 5));
            float age = curYear - buildingYear + (curMonth - buildingMonth) / 12.0F;
            return String.format("%.1f", age) + "年";
        } catch (Exception e) {
            return "未知";
        }
    }

    public int getMonthsAfterTransaction() {
        if (TextUtils.isEmpty(td)) {
            return 0;
        }
        String txDate = getSafeTransactionDate();
        try {
            Calendar cal = Calendar.getInstance();
            int curYear = cal.get(Calendar.YEAR) - 1911;
            int curMonth = cal.get(Calendar.MONTH) + 1;
            int txYear = Integer.parseInt(txDate.substring(0, 3));
            int txMonth = Integer.parseInt(txDate.substring(3, 5));
            int year = curYear - txYear;
            int month = curMonth - txMonth;
            // Borrows a year when the month difference is negative: 112/02 against 108/05 gives
            // year 4 and month -3, which becomes 3 years and 9 months, so the method returns 45.
            if (month < 0) {
                month = 12 + month;
                --year;
            }
            return year * 12 + month;
        } catch (Exception e) {
            return 0;
        }
    }

    private double getPriceDouble() {
        // Total price in ten-thousand units.
        return (p / 10000.0F);
    }

    public String getPrice(boolean isWithUnit) {
        return String.valueOf(Math.round(getPriceDouble())) + (isWithUnit ? "萬" : "");
    }

    /**
     * Unit price in 10 thousand NT dollars per ping.
     */
    public double getUnitPriceDouble(HashMap<String, Double> selfBuiltParkingSlotUnitPrices) {
        double unitPrice = 0.0;
        if ("車位".equals(sign)) {
            // Parking-only sales use the slot area pa, rounded to two decimals. A zero area leaves
            // the result at 0.
            double area = getAreaDouble(pa);
            if (area > 0) {
                unitPrice = (float) p / area / 10000.0;
            }
        } else if (isLand()) {
            // Land sales divide by the land area la instead of the building area.
            double area = m2ToArea(la);
            if (area > 0) {
                unitPrice = (float) p / area / 10000.0;
            }
        } else {
            // Parking slots are priced separately from the building when known or estimable
            if (TextUtils.isEmpty(pt)) {
                // With no parking type, the whole price is spread over the whole building area.
                unitPrice = getPriceDouble() / m2ToArea(ba);
            } else {
                // A zero slot area leaves nothing to subtract, so the full building area is used.
                if (pa == 0) {
                    parkingSlotPriceFlag = FLAG_PARKING_SLOT_PRICE_ZERO_AREA;
                    unitPrice = getPriceDouble() / m2ToArea(ba);
                } else if (pp > 0) {
                    parkingSlotPriceFlag = FLAG_PARKING_SLOT_PRICE_DATA_READY;
                    // Example: p = 12,000,000, pp = 1,500,000, ba = 100, pa = 10 gives (1200 -
                    // 150) / 27.225, about 38.57.
                    unitPrice = (getPriceDouble() - getParkingPriceDouble()) /
                            (m2ToArea(ba - pa));
                } else { // no recorded parking slot price, estimate it
                    // A null map falls back to the plain ratio without touching the flag.
                    if (selfBuiltParkingSlotUnitPrices == null) {
                        unitPrice = getPriceDouble() / m2ToArea(ba);
                    } else {
                        // Local estimates are looked up by parking type pt. On a miss,
                        // ParkingSlotUnitPrices.getUnitPrice(this) is tried next, and only if both
                        // are null is the data flagged as not enough.
                        Double estimatedPrice = selfBuiltParkingSlotUnitPrices.get(pt);
                        if (estimatedPrice == null) {
                            Double prebuiltPrice = ParkingSlotUnitPrices.getUnitPrice(this);
                            if (prebuiltPrice == null) {
                                parkingSlotPriceFlag = FLAG_PARKING_SLOT_PRICE_DATA_NOT_ENOUGH;
                                unitPrice = getPriceDouble() / m2ToArea(ba);
                            } else {
                                parkingSlotPriceFlag = FLAG_PARKING_SLOT_PRICE_PREBUILT_ESTIMATED;
                                // The estimate is subtracted directly from the ten-thousand-unit
                                // total, so it is taken in that same unit.
                                estimatedParkingSlotPrice = (long)
                                        (prebuiltPrice * m2ToArea(pa));
                                unitPrice = (getPriceDouble() - estimatedParkingSlotPrice) /
                                        m2ToArea(ba - pa);
                            }
                        } else {
                            parkingSlotPriceFlag = FLAG_PARKING_SLOT_PRICE_LOCAL_DATA_ESTIMATED;
                            estimatedParkingSlotPrice = (long)
                                    (estimatedPrice * m2ToArea(pa));
                            unitPrice = (getPriceDouble() - estimatedParkingSlotPrice) /
                                    m2ToArea(ba - pa);
                        }
                    }
                }
            }
        }
        return unitPrice;
    }

    public String getUnitPrice(HashMap<String, Double> selfBuiltParkingSlotUnitPrices, boolean isWithUnit) {
        // Rounds to two decimals, so 38.567 becomes Math.round(3856.7) = 3857, then 38.57.
        return String.valueOf(Math.round(getUnitPriceDouble(selfBuiltParkingSlotUnitPrices)*100)/100.0) + (isWithUnit ? "萬/坪" : "");
    }

    public double getBuildingAreaDoubleExcludeParkingSlot() {
        return m2ToArea(ba - pa);
    }

    public static String getArea(double m2, boolean isWithUnit) {
        return String.valueOf(Math.round(m2ToArea(m2)*100)/100.0) + (isWithUnit ? "坪" : "");
    }

    public static double getAreaDouble(double m2) {
        // Rounded to two decimals. getUnitPriceDouble divides by this rounded value for
        // parking-only sales.
        return Math.round(m2ToArea(m2) * 100)/100.0;
    }

    private static double m2ToArea(double m2) {
        // 100 m² gives 30.25 ping.
        return m2 * 0.3025;
    }

    public String getBuildingType() {
        // Both elevator building labels collapse into one category. "其他" shows the sign instead
        // when it is the parking value.
        switch (bt) {
            case "套房(1房1廳1衛)":
                return "套房";
            case "公寓(5樓含以下無電梯)":
                return "公寓";
            case "華廈(10層含以下有電梯)":
            case "住宅大樓(11層含以上有電梯)":
                return "住宅大樓/華廈";
            case "店面(店鋪)":
                return "店面";
            case "其他":
                if ("車位".equals(sign)) {
                    return sign;
                } else {
                    return "其他";
                }
            case "透天厝":
                return bt;
            case "辦公商業大樓":
                return bt;
            case "工廠":
                return bt;
            case "廠辦":
                return bt;
            case "農舍":
                return bt;
            case "倉庫":
                return bt;
            default:
                return bt;
        }
    }

    public String getTotalFloors() {
        return convertFloor(tf) + "樓";
    }

    /**
     * @param append 加上尾綴「樓」
     * @param pad 個位數前綴數字「0」
     */
    public String getFloors(boolean append, boolean pad) {
        // The "全" value is returned as is, ignoring both flags.
        if (fl.equals("全")){
            return "全";
        }
        String ret = "";
        String str = "";
        String suffix = "樓";
        // Floors are split on the full-width comma and joined with "、", so "一層，二層" becomes "1、2".
        String[] floorArr = fl.split("，");
        for (int i=0; i<floorArr.length; ++i) {
            String floor = floorArr[i];
            String converted = convertFloor(floor);
            // Only the first floor is padded, and only when it is a single character, so "五層"
            // becomes "05".
            if (pad && i == 0) {
                if (converted.length() == 1) {
                    converted = "0" + converted;
                }
            }
            str += converted;
            if (i < floorArr.length - 1) {
                str += "、";
            }
        }
        // The forms with a leading "、" are removed before the bare forms, so no stray separator is
        // left when such a phrase follows a floor.
        str = str.replace("、見其它登記事項", "");
        str = str.replace("見其它登記事項", "");
        str = str.replace("、見其他登記事項", "");
        str = str.replace("見其他登記事項", "");
        str = str.replace("、電梯樓梯間", "");
        str = str.replace("電梯樓梯間", "");
        // A trailing "樓" is stripped so the suffix is never doubled when append is true.
        if (str.endsWith("樓")) {
            str = str.substring(0, str.length()-1);
        }
        ret += str;
        ret += append ? suffix : "";
        return ret;
    }

    public boolean shouldSkipFromChart() {
        if (bt.equals("店面(店鋪)")) {
            return true;
        }

        // A shop, or a record whose first listed floor is exactly 1, is skipped. Any other first
        // floor keeps the record in the chart.
        if (!getFloors(false, false).equals("1")
                && !getFloors(false, false).startsWith("1、")) {
            return false;
        }
        return true;
    }

    private String convertFloor(String str) {
        // Digits are replaced first, so the "十" loop below works on mixed text such as "2十3".
        str = str.replace("層", "");
        str = str.replace("一", "1");
        str = str.replace("二", "2");
        str = str.replace("三", "3");
        str = str.replace("四", "4");
        str = str.replace("五", "5");
        str = str.replace("六", "6");
        str = str.replace("七", "7");
        str = str.replace("八", "8");
        str = str.replace("九", "9");
        str = str.replace("地下", "B");
        while (true) {
            int index = str.indexOf("十");
            if (index < 0) {
                break;
            }
            // A leading "十" becomes "1": "十" gives "10", and "十5" gives "15".
            if (index == 0) {
                if (str.length() == 1) {
                    str = "10";
                } else {
                    str = "1" + str.substring(1);
                }
            } else if (index == str.length()-1) {
                // A trailing "十" becomes "0": "2十" gives "20".
                str = str.substring(0, str.length()-1) + "0";
            } else {
                // A "十" in the middle is dropped: "2十3" gives "23". The loop repeats until no "十"
                // is left.
                str = str.substring(0, index) +
                        str.substring(index+1);
            }
        }
        return str;
    }

    public String getBuildingRooms() {
        // Room counts are shown only when pw is 1; any other value gives the no-partition label.
        if (pw == 1) {
            return nr + "房" + nh + "廳" + nb + "衛";
        } else {
            return "無隔間";
        }
    }

    public String getParkingType() {
        if (TextUtils.isEmpty(pt)) {
            return "無";
        }
        return pt;
    }

    public double getParkingPriceDouble() {
        return (pp / 10000.0F);
    }

    public String getParkingPrice() {
        double parkingPrice = getParkingPriceDouble();
        // Zero means no recorded parking price. Otherwise the double is printed as is, for example
        // "150.0萬".
        if (parkingPrice == 0) {
            return "未登錄";
        } else {
            return parkingPrice + "萬";
        }
    }

    public String getManagementOrg() {
        return mgt == 1 ? "有" : "無";
    }

    public String getNote() {
        if (TextUtils.isEmpty(note)) {
            return "無";
        } else {
            return note;
        }
    }

    @Override
    public String toString() {
        return sn + " " + addr;
    }

    public static class TxGroup extends Transaction {

        /**
         * The list is stored, not copied. An empty list leaves every copied field at its default.
         */
        public TxGroup(ArrayList<Transaction> txs) {
            this.txs = txs;
            if (!txs.isEmpty()) {
                Transaction tx = txs.get(0);
                presale = tx.presale;
                addr = tx.addr;
                tf = tx.tf;
                cd = tx.cd;
                // sign is assigned before the isLand() check below, which reads this object's own
                // sign.
                sign = tx.sign;
                bt = tx.getBuildingType();
                if ("辦公商業大樓".equals(bt)) {
                    bt = "商辦";
                } else if ("住宅大樓".equals(bt)) {
                    bt = "大樓";
                } else if (isLand()) {
                    bt = "土地";
                }
            }
        }
    }

    /**
     * Adds no fields or behavior beyond TxGroup; it is a separate type only.
     */
    public static class TxGroupProjectInfo extends Transaction.TxGroup {
        public TxGroupProjectInfo(ArrayList<Transaction> txs) {
            super(txs);
        }
    }

    /**
     * Has no members of its own, so each instance carries default field values.
     */
    public static class YearDivider extends Transaction {

    }
}
