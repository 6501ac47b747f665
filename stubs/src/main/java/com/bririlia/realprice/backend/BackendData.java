// Stand-in for the app's backend BackendData: the sample records and every answer computed from them.
package com.bririlia.realprice.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToDoubleFunction;
import java.util.zip.CRC32;

/**
 * The sample data of the resources backend/*.json and every answer of the backend computed from it.
 * Dates are roc-era yyyMMdd strings; the month of the newest sale is the data's "now" (the latest
 * disclosure), against which year ranges, building ages and "latest" are measured. Years in the
 * answers are roc years.
 */
class BackendData {

    private static final double PING = 0.3025;

    static class Address {
        String addr;
        double lat;
        double lng;
        int p;
    }

    static class Project {
        String id;
        String name;
        String company;
        String country;
        double lat;
        double lng;
        boolean presale;
        boolean newbie;
    }

    /**
     * A sale in the raw form the app's Transaction reads.
     */
    static class Sale {
        String addr;
        double ba;
        String bm;
        String bt;
        String cn;
        String cd;
        String fl;
        double la;
        String lz;
        int latest;
        int mgt;
        String note;
        int presale;
        String sn;
        String sign;
        String tf;
        long p;
        double pa;
        String pb;
        long pp;
        String pt;
        int nb;
        int nh;
        int nr;
        int pw;
        double bap;
        double bas;
        double bab;
        String td;
        String vl;
    }

    static class AnalysisData {
        String type;
        int tx_sum;
        List<Integer> years = new ArrayList<>();
        List<Integer> tx;
        List<Integer> tx_10y;
        List<Float> up;
        List<Float> up_10y;
        List<Float> up_m;
        List<Float> up_m_10y;
        List<Integer> tp;
        List<Integer> tp_10y;
        List<Integer> tp_m;
        List<Integer> tp_m_10y;
        List<Float> area;
        List<Float> area_10y;
        List<Float> area_m;
        List<Float> area_m_10y;
    }

    private final Gson mGson = new Gson();
    private final List<Address> mAddresses;
    private final List<Project> mProjects;
    private final List<Sale> mSales;
    private final List<JsonObject> mRentals;
    private final List<JsonObject> mHouseAds;
    private final List<JsonObject> mPlacements;
    private final Map<String, Address> mAddressByText = new HashMap<>();
    private final int mNowMonth;
    private final String mProjectsJson;
    private final String mMatchReportJson;

    BackendData() {
        mAddresses = read("addresses.json", new TypeToken<List<Address>>() {}.getType());
        mProjects = read("projects.json", new TypeToken<List<Project>>() {}.getType());
        mSales = read("sales.json", new TypeToken<List<Sale>>() {}.getType());
        mRentals = read("rentals.json", new TypeToken<List<JsonObject>>() {}.getType());
        mHouseAds = read("house-ads.json", new TypeToken<List<JsonObject>>() {}.getType());
        mPlacements = read("placements.json", new TypeToken<List<JsonObject>>() {}.getType());
        for (Address a : mAddresses) {
            mAddressByText.put(a.addr, a);
        }
        int now = 0;
        for (Sale s : mSales) {
            now = Math.max(now, month(s.td));
        }
        mNowMonth = now;
        for (Sale s : mSales) {
            s.latest = month(s.td) == mNowMonth ? 1 : 0;
        }
        int rentalNow = 0;
        for (JsonObject r : mRentals) {
            rentalNow = Math.max(rentalNow, month(r.get("sdate").getAsString()));
        }
        for (JsonObject r : mRentals) {
            r.addProperty("latest", month(r.get("sdate").getAsString()) == rentalNow ? 1 : 0);
        }
        mProjectsJson = buildProjectsJson();
        mMatchReportJson = buildMatchReportJson();
    }

    private <T> T read(String name, Type type) {
        try (Reader reader = new InputStreamReader(
                BackendData.class.getResourceAsStream("/backend/" + name), StandardCharsets.UTF_8)) {
            return mGson.fromJson(reader, type);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read backend/" + name, e);
        }
    }

    /**
     * Months since year 0 of a roc date: "1140618" gives 114 * 12 + 5.
     */
    private static int month(String rocDate) {
        String d = rocDate.length() == 7 ? rocDate : "0" + rocDate;
        return Integer.parseInt(d.substring(0, 3)) * 12 + Integer.parseInt(d.substring(3, 5)) - 1;
    }

    private static int year(Sale s) {
        return month(s.td) / 12;
    }

    private static boolean isBuilding(Sale s) {
        return !"土地".equals(s.sign) && s.ba > 0;
    }

    /**
     * 萬 per 坪, without the parking slot when its price is recorded.
     */
    private static double unitPrice(Sale s) {
        double m2 = s.pp > 0 ? s.ba - s.pa : s.ba;
        return (s.p - s.pp) / (m2 * PING) / 10000.0;
    }

    private static double areaWithoutParking(Sale s) {
        return (s.ba - s.pa) * PING;
    }

    /**
     * Building age in years when sold; 0 for presale, -1 when unknown.
     */
    private static double age(Sale s) {
        if (s.cd == null || s.cd.isEmpty()) {
            return s.presale == 1 ? 0 : -1;
        }
        return (month(s.td) - month(s.cd)) / 12.0;
    }

    /**
     * Age at the data's "now", as the filter's 屋齡 means it.
     */
    private double currentAge(Sale s) {
        if (s.cd == null || s.cd.isEmpty()) {
            return s.presale == 1 ? 0 : -1;
        }
        return (mNowMonth - month(s.cd)) / 12.0;
    }

    /**
     * The building-type filter value of a sale, as FilterActivity writes it.
     */
    private static String filterType(Sale s) {
        if ("土地".equals(s.sign)) {
            return "土地";
        }
        switch (s.bt) {
            case "華廈(10層含以下有電梯)":
            case "住宅大樓(11層含以上有電梯)":
                return "住宅大樓華廈";
            case "公寓(5樓含以下無電梯)":
                return "公寓";
            case "套房(1房1廳1衛)":
                return "套房";
            case "店面(店鋪)":
                return "店面";
            default:
                return s.bt;
        }
    }

    /**
     * "lo,hi" with either side empty for no bound; both ends included.
     */
    private static boolean inRange(double x, String range) {
        String[] r = range.split(",", -1);
        double lo = r[0].trim().isEmpty() ? -Double.MAX_VALUE : Double.parseDouble(r[0].trim());
        double hi = r.length < 2 || r[1].trim().isEmpty() ? Double.MAX_VALUE : Double.parseDouble(r[1].trim());
        return lo <= x && x <= hi;
    }

    /**
     * Parses the k=v;k=v rule string of SettingUtils.setFilterRules.
     */
    static Map<String, String> parseRules(String rules) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String rule : rules.split(";")) {
            int eq = rule.indexOf('=');
            if (eq > 0) {
                map.put(rule.substring(0, eq).trim(), rule.substring(eq + 1).trim());
            }
        }
        return map;
    }

    private boolean matches(Sale s, Map<String, String> rules) {
        for (Map.Entry<String, String> rule : rules.entrySet()) {
            String v = rule.getValue();
            switch (rule.getKey()) {
                case "country":
                    if (!v.equals(s.cn)) return false;
                    break;
                case "village":
                    if (!v.equals(s.vl)) return false;
                    break;
                case "year_range":
                    // "近1年" / "近3年": within that many years of the newest sale.
                    if (mNowMonth - month(s.td) >= Integer.parseInt(v.replaceAll("\\D", "")) * 12) return false;
                    break;
                case "price":
                    if (!inRange(s.p, v)) return false;
                    break;
                case "building_type":
                    if (!v.equals(filterType(s))) return false;
                    break;
                case "building_area":
                    if (!inRange(("土地".equals(s.sign) ? s.la : s.ba) * PING, v)) return false;
                    break;
                case "construction_date":
                    double age = currentAge(s);
                    if (age < 0 || !inRange(age, v.replace("[", "").replace("]", ""))) return false;
                    break;
                case "noted":
                    if ("false".equals(v) && s.note != null && !s.note.isEmpty()) return false;
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private static boolean inBounds(Address a, double[] bounds) {
        return a != null && bounds[0] <= a.lat && a.lat <= bounds[2] && bounds[1] <= a.lng && a.lng <= bounds[3];
    }

    /**
     * Addresses with at least one sale passing every rule.
     */
    List<Address> addresses(Map<String, String> rules) {
        List<Address> result = new ArrayList<>();
        for (Address a : mAddresses) {
            for (Sale s : mSales) {
                if (s.addr.equals(a.addr) && matches(s, rules)) {
                    result.add(a);
                    break;
                }
            }
        }
        return result;
    }

    List<Address> searchAddresses(String country, String keyword) {
        List<Address> result = new ArrayList<>();
        String k = keyword == null ? "" : keyword.replaceAll("\\s", "");
        if (k.isEmpty()) {
            return result;
        }
        for (Address a : mAddresses) {
            if ((country == null || a.addr.startsWith(country)) && a.addr.contains(k)) {
                result.add(a);
            }
        }
        return result;
    }

    private List<String> projectAddresses(String projectId) {
        List<String> result = new ArrayList<>();
        for (Address a : mAddresses) {
            if (a.p != 0 && String.valueOf(a.p).equals(projectId)) {
                result.add(a.addr);
            }
        }
        return result;
    }

    List<Sale> salesOfProject(String projectId) {
        return salesOfAddresses(null, projectAddresses(projectId));
    }

    List<Sale> salesOfAddresses(String country, Collection<String> addrs) {
        List<Sale> result = new ArrayList<>();
        for (Sale s : mSales) {
            if (addrs.contains(s.addr) && (country == null || country.equals(s.cn))) {
                result.add(s);
            }
        }
        return result;
    }

    List<JsonObject> rentalsOfProject(String projectId) {
        return rentalsOfAddresses(null, projectAddresses(projectId));
    }

    List<JsonObject> rentalsOfAddresses(String country, Collection<String> addrs) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject r : mRentals) {
            String addr = r.get("addr").getAsString();
            if (addrs.contains(addr) && (country == null || addr.startsWith(country))) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * Yearly average unit price (萬/坪, one decimal) of the building sales in the bounds
     * (swLat, swLng, neLat, neLng) passing the rules.
     */
    JsonObject regionSummary(Map<String, String> rules, double[] bounds) {
        TreeMap<Integer, List<Sale>> byYear = new TreeMap<>();
        for (Sale s : mSales) {
            if (isBuilding(s) && inBounds(mAddressByText.get(s.addr), bounds) && matches(s, rules)) {
                byYear.computeIfAbsent(year(s), y -> new ArrayList<>()).add(s);
            }
        }
        JsonArray y = new JsonArray();
        JsonArray py = new JsonArray();
        for (Map.Entry<Integer, List<Sale>> e : byYear.entrySet()) {
            y.add(e.getKey());
            py.add(Math.round(stat(e.getValue(), BackendData::unitPrice, false) * 10) / 10.0);
        }
        JsonObject summary = new JsonObject();
        summary.add("y", y);
        summary.add("py", py);
        return summary;
    }

    /**
     * Per building type, per year from its first to its last sale: counts, averages and medians
     * of unit price, total price and area; the _10y series keep buildings at most 10 years old.
     */
    Map<String, List<AnalysisData>> regionAnalysis(String country, double[] bounds) {
        Map<String, List<Sale>> byType = new LinkedHashMap<>();
        for (Sale s : mSales) {
            if (isBuilding(s) && (country == null || country.equals(s.cn))
                    && inBounds(mAddressByText.get(s.addr), bounds)) {
                byType.computeIfAbsent(s.bt, t -> new ArrayList<>()).add(s);
            }
        }
        List<AnalysisData> typeData = new ArrayList<>();
        for (Map.Entry<String, List<Sale>> e : byType.entrySet()) {
            List<Sale> sales = e.getValue();
            int first = Integer.MAX_VALUE;
            int last = Integer.MIN_VALUE;
            for (Sale s : sales) {
                first = Math.min(first, year(s));
                last = Math.max(last, year(s));
            }
            AnalysisData a = new AnalysisData();
            a.type = e.getKey();
            a.tx_sum = sales.size();
            List<List<Sale>> all = new ArrayList<>();
            List<List<Sale>> young = new ArrayList<>();
            for (int y = first; y <= last; y++) {
                a.years.add(y);
                List<Sale> ofYear = new ArrayList<>();
                List<Sale> youngOfYear = new ArrayList<>();
                for (Sale s : sales) {
                    if (year(s) == y) {
                        ofYear.add(s);
                        if (age(s) >= 0 && age(s) <= 10) {
                            youngOfYear.add(s);
                        }
                    }
                }
                all.add(ofYear);
                young.add(youngOfYear);
            }
            ToDoubleFunction<Sale> one = s -> 1;
            ToDoubleFunction<Sale> up = BackendData::unitPrice;
            ToDoubleFunction<Sale> tp = s -> s.p / 10000.0;
            ToDoubleFunction<Sale> area = BackendData::areaWithoutParking;
            a.tx = ints(all, one, null);
            a.tx_10y = ints(young, one, null);
            a.up = floats(all, up, false);
            a.up_10y = floats(young, up, false);
            a.up_m = floats(all, up, true);
            a.up_m_10y = floats(young, up, true);
            a.tp = ints(all, tp, false);
            a.tp_10y = ints(young, tp, false);
            a.tp_m = ints(all, tp, true);
            a.tp_m_10y = ints(young, tp, true);
            a.area = floats(all, area, false);
            a.area_10y = floats(young, area, false);
            a.area_m = floats(all, area, true);
            a.area_m_10y = floats(young, area, true);
            typeData.add(a);
        }
        Map<String, List<AnalysisData>> analysis = new HashMap<>();
        analysis.put("type_data", typeData);
        return analysis;
    }

    /**
     * Average, or median when median is true; the count when median is null; 0 for no sales.
     */
    private static double stat(List<Sale> sales, ToDoubleFunction<Sale> f, Boolean median) {
        if (sales.isEmpty()) {
            return 0;
        }
        if (median == null) {
            return sales.size();
        }
        double[] v = sales.stream().mapToDouble(f).sorted().toArray();
        if (!median) {
            return Arrays.stream(v).average().getAsDouble();
        }
        int n = v.length;
        return n % 2 == 1 ? v[n / 2] : (v[n / 2 - 1] + v[n / 2]) / 2;
    }

    private static List<Integer> ints(List<List<Sale>> perYear, ToDoubleFunction<Sale> f, Boolean median) {
        List<Integer> result = new ArrayList<>();
        for (List<Sale> sales : perYear) {
            result.add((int) Math.round(stat(sales, f, median)));
        }
        return result;
    }

    private static List<Float> floats(List<List<Sale>> perYear, ToDoubleFunction<Sale> f, boolean median) {
        List<Float> result = new ArrayList<>();
        for (List<Sale> sales : perYear) {
            result.add(Math.round(stat(sales, f, median) * 100) / 100f);
        }
        return result;
    }

    private JsonObject withoutServerFields(Object record) {
        JsonObject o = mGson.toJsonTree(record).getAsJsonObject();
        o.remove("country");
        o.remove("image");
        return o;
    }

    /**
     * projects.json: {"version": crc, "projects": {country: [project...]}}.
     */
    private String buildProjectsJson() {
        JsonObject byCountry = new JsonObject();
        for (Project p : mProjects) {
            if (!byCountry.has(p.country)) {
                byCountry.add(p.country, new JsonArray());
            }
            byCountry.getAsJsonArray(p.country).add(withoutServerFields(p));
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", crc(byCountry.toString()));
        root.add("projects", byCountry);
        return root.toString();
    }

    /**
     * project-match-report.json: {"report": {country: [{id, p (name), lat, n}...]}}, one entry
     * per project address with sales in the latest disclosure, n being their count.
     */
    private String buildMatchReportJson() {
        JsonObject byCountry = new JsonObject();
        for (Project p : mProjects) {
            for (String addr : projectAddresses(p.id)) {
                int n = 0;
                for (Sale s : mSales) {
                    if (s.addr.equals(addr) && s.latest == 1) {
                        n++;
                    }
                }
                if (n == 0) {
                    continue;
                }
                JsonObject entry = new JsonObject();
                entry.addProperty("id", p.id);
                entry.addProperty("p", p.name);
                entry.addProperty("lat", p.lat);
                entry.addProperty("n", n);
                if (!byCountry.has(p.country)) {
                    byCountry.add(p.country, new JsonArray());
                }
                byCountry.getAsJsonArray(p.country).add(entry);
            }
        }
        JsonObject root = new JsonObject();
        root.add("report", byCountry);
        return root.toString();
    }

    private static int crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return (int) (crc.getValue() & 0x7fffffff);
    }

    String projectsJson() {
        return mProjectsJson;
    }

    String projectsVersion() {
        return String.valueOf(crc(mProjectsJson));
    }

    String matchReportJson() {
        return mMatchReportJson;
    }

    String matchReportVersion() {
        return String.valueOf(crc(mMatchReportJson));
    }

    /**
     * popular: the (at most 2) projects with the most sales in the last 3 years; new_txs: the
     * projects with sales in the latest disclosure; placements: those bought in the country.
     */
    JsonObject highlight(String country, String baseUrl) {
        Map<String, Integer> recent = new LinkedHashMap<>();
        JsonArray newTxs = new JsonArray();
        for (Project p : mProjects) {
            if (country != null && !country.equals(p.country)) {
                continue;
            }
            int count = 0;
            boolean latest = false;
            for (Sale s : salesOfProject(p.id)) {
                count += mNowMonth - month(s.td) < 36 ? 1 : 0;
                latest |= s.latest == 1;
            }
            if (count > 0) {
                recent.put(p.id, count);
            }
            if (latest) {
                newTxs.add(p.id);
            }
        }
        JsonArray popular = new JsonArray();
        recent.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                .limit(2)
                .forEach(e -> popular.add(e.getKey()));
        JsonArray placements = new JsonArray();
        for (JsonObject pl : mPlacements) {
            if (country == null || country.equals(pl.get("country").getAsString())) {
                JsonObject o = withoutServerFields(pl);
                o.addProperty("image_url", baseUrl + "images/placement-" + pl.get("placement_id").getAsString() + ".png");
                placements.add(o);
            }
        }
        JsonObject highlight = new JsonObject();
        highlight.add("popular", popular);
        highlight.add("new_txs", newTxs);
        highlight.add("placements", placements);
        return highlight;
    }

    /**
     * The house ads for everyone ("" country) and those of the given country.
     */
    JsonArray houseAds(String country, String baseUrl) {
        JsonArray ads = new JsonArray();
        for (JsonObject ad : mHouseAds) {
            String adCountry = ad.get("country").getAsString();
            if (adCountry.isEmpty() || adCountry.equals(country)) {
                JsonObject o = withoutServerFields(ad);
                o.addProperty("image_url", baseUrl + "images/ad-" + ad.get("ad_id").getAsInt() + ".png");
                ads.add(o);
            }
        }
        return ads;
    }

    /**
     * The image spec ({color, width, height}) behind an image name "ad-<id>" or
     * "placement-<placement_id>", or null.
     */
    JsonObject image(String name) {
        for (JsonObject ad : mHouseAds) {
            if (name.equals("ad-" + ad.get("ad_id").getAsInt())) {
                return ad.getAsJsonObject("image");
            }
        }
        for (JsonObject pl : mPlacements) {
            if (name.equals("placement-" + pl.get("placement_id").getAsString())) {
                return pl.getAsJsonObject("image");
            }
        }
        return null;
    }
}
