/*
 * Holds one rental transaction as public fields and formats them into display strings with Chinese
 * unit suffixes. Area figures go through m2ToArea, so square metres are shown in 坪.
 */
package com.bririlia.realprice.api;

public class RentalTx {
    public int latest;

    public String sdate;
    public String addr;
    public int p;
    public int pp;
    public double pa;
    public String pt;
    public String rt;
    public String bt;
    public String nt;
    public String eqp;
    public String svc;
    public int el;
    public int nr;
    public int nh;
    public int nb;
    public double ba;
    public int fnt;

    public boolean isLatest() {
        return latest == 1;
    }

    /**
     * Converts, then rounds to two decimals: 33.3 m² gives 10.07325, times 100 is 1007.325, which
     * rounds to 1007 and divides back to 10.07, shown as "10.07坪" when appendUnit is true.
     */
    public static String getArea(double m2, boolean appendUnit) {
        return (Math.round(m2ToArea(m2) * 100) / 100.0) + (appendUnit ? "坪" : "");
    }

    public String getPriceString() {
        return p + "元/月";
    }

    // sdate is a 7-digit yyyMMdd string
    public String getDateString(boolean withDay) {
        // e.g. "1120305" gives "112年03月05日", or "112年03月" without the day; any other length, or
        // null, is returned as is.
        if (sdate != null && sdate.length() == 7) {
            String year = sdate.substring(0, 3);
            String month = sdate.substring(3, 5);
            String day = sdate.substring(5, 7);
            return withDay ? (year + "年" + month + "月" + day + "日") : (year + "年" + month + "月");
        } else {
            return sdate;
        }
    }

    /**
     * Checks run in order: the two bt values win, then a non-empty rt other than the whole-unit
     * value, and only then the room counts, e.g. nr=3, nh=2, nb=1 gives "3房2廳1衛".
     */
    public String getLayoutString() {
        if (bt.equals("辦公商業大樓")) return "商辦";
        if (bt.equals("店面(店鋪)")) return "店面";
        if (!rt.isEmpty() && !"整棟(戶)出租".equals(rt)) return rt;
        return nr + "房" + nh + "廳" + nb + "衛";
    }

    /**
     * Maps five exact svc values to shorter labels; null or any unlisted value returns null.
     */
    public String getServiceChipLabel() {
        if (svc == null) return null;
        String label;
        switch (svc) {
            case "社會住宅代管":
                label = "社宅代管";
                break;
            case "一般代管":
                label = "代管";
                break;
            case "一般包租":
                label = "包租";
                break;
            case "一般轉租":
                label = "轉租";
                break;
            case "社會住宅包租轉租":
                label = "社宅包租";
                break;
            default:
                label = null;
        }
        return label;
    }

    public String getParkingString() {
        if (pt.isEmpty()) {
            return "無車位";
        } else {
            return "含車位";
        }
    }

    public boolean hasParkingSlot() {
        return !pt.isEmpty();
    }

    public String getParkingPriceString() {
        return pp + "元/月";
    }

    public String getUnitPriceString() {
        // p is divided by ba in 坪 and rounded: p=15000 with ba=50 gives 15.125 坪 and
        // 15000/15.125≈991.7, shown as "(每坪992元)".
        return "(每坪" + Math.round(p / m2ToArea(ba)) + "元)";
    }

    private static double m2ToArea(double m2) {
        return m2 * 0.3025;
    }
}
