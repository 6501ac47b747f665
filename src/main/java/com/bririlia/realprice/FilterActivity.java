/*
 * Shows a screen of dropdown filters for real-estate transaction searches and remembers the user's
 * choices between visits. onCreate rebuilds a FilterSettings object from a JSON string kept by
 * SettingUtils, and each init method fills one spinner from a fixed option array and selects the
 * entry whose text equals the saved string. The country spinner's listener rebuilds the village
 * spinner from the VILLAGES row at the same index. Pressing apply runs applyFilterRules, which
 * saves the displayed texts as JSON and a key/value rule map through SettingUtils, then returns
 * RESULT_OK and finishes.
 */
package com.bririlia.realprice;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririlia.realprice.utils.LogEvent;
import com.bririlia.realprice.utils.SettingUtils;
import com.bririlia.realprice.utils.UserUtils;
import com.bririlia.realprice.views.BannerRotation;
import com.google.gson.Gson;

import java.util.HashMap;

public class FilterActivity extends Activity {

    private Spinner mYearRangeFilter;
    private Spinner mCountryFilter;
    private Spinner mVillageFilter;
    private Spinner mPriceFilter;
    private Spinner mBuildingTypeFilter;
    private Spinner mBuildingAreaFilter;
    private Spinner mBuildingCurrentAgeFilter;
    private Spinner mNotedTransactionFilter;

    private BannerRotation mBannerRotation;

    private FilterSettings mFilterSettings;

    /**
     * COUNTRIES and VILLAGES are parallel by index, so VILLAGES[i] lists the districts of
     * COUNTRIES[i]. Adding a country without a VILLAGES row at the same index makes
     * initVillageFilter throw ArrayIndexOutOfBoundsException when that country is selected.
     */
    public static final String[] COUNTRIES = new String[]{"新北市", "台北市", "桃園市", "台中市", "高雄市",
            "台南市", "新竹縣", "新竹市", "基隆市", "宜蘭縣", "嘉義縣", "嘉義市", "苗栗縣", "南投縣",
            "雲林縣", "彰化縣", "屏東縣", "花蓮縣", "台東縣", "金門縣", "澎湖縣", "連江縣"};

    /**
     * Every row begins with "不限" at index 0. applyFilterRules treats position 0 as "no village
     * rule", so a new row must keep that entry first.
     */
    public static final String[][] VILLAGES = new String[][]{
            new String[]{"不限", "新莊區", "板橋區", "淡水區", "中和區", "汐止區", "三重區",
                    "林口區", "新店區", "三峽區", "土城區", "樹林區", "永和區", "蘆洲區", "五股區",
                    "鶯歌區", "泰山區", "八里區", "深坑區", "三芝區", "瑞芳區", "萬里區", "金山區",
                    "石門區", "雙溪區", "石碇區", "烏來區", "貢寮區", "平溪區", "坪林區"},
            new String[]{"不限", "中山區", "內湖區", "大安區", "北投區", "信義區", "松山區",
                    "文山區", "士林區", "中正區", "南港區", "大同區", "萬華區"},
            new String[]{"不限", "桃園區", "中壢區", "蘆竹區", "平鎮區", "八德區", "龜山區",
                    "楊梅區", "龍潭區", "大園區", "大溪區", "觀音區", "新屋區", "復興區"},
            new String[]{"不限", "西屯區", "南屯區", "北屯區", "北區", "南區", "西區", "大里區",
                    "太平區", "沙鹿區", "潭子區", "龍井區", "大雅區", "烏日區", "東區", "豐原區",
                    "大肚區", "中區", "清水區", "霧峰區", "神岡區", "后里區", "梧棲區", "外埔區",
                    "大甲區", "新社區", "大安區", "石岡區", "東勢區", "和平區"},
            new String[]{"不限", "左營區", "鼓山區", "三民區", "鳳山區", "楠梓區", "前鎮區",
                    "苓雅區", "新興區", "前金區", "鳥松區", "仁武區", "小港區", "岡山區",
                    "鹽埕區", "大寮區", "大社區", "橋頭區", "路竹區", "林園區", "永安區", "大樹區",
                    "梓官區", "甲仙區", "杉林區", "內門區", "桃源區", "那瑪夏區", "茄萣區",
                    "茂林區", "六龜區", "美濃區", "阿蓮區", "湖內區", "田寮區", "旗津區", "旗山區",
                    "燕巢區", "彌陀區"},
            new String[]{"不限", "永康區", "東區", "安平區", "北區", "中西區", "善化區",
                    "南區", "安南區", "仁德區", "新市區", "安定區", "歸仁區", "白河區", "新營區",
                    "佳里區", "新化區", "柳營區", "下營區", "東山區", "鹽水區", "六甲區", "玉井區",
                    "左鎮區", "山上區", "大內區", "楠西區", "後壁區", "西港區", "關廟區", "麻豆區",
                    "官田區", "七股區", "將軍區", "南化區", "北門區", "學甲區", "龍崎區"},
            new String[]{"不限", "竹北市", "竹東鎮", "新豐鄉", "湖口鄉", "寶山鄉", "新埔鎮",
                    "芎林鄉", "北埔鄉", "尖石鄉", "峨眉鄉", "五峰鄉", "關西鎮", "橫山鄉"},
            new String[]{"不限", "新竹市"},
            new String[]{"不限", "安樂區", "暖暖區", "信義區", "中正區", "七堵區", "中山區", "仁愛區"},
            new String[]{"不限", "礁溪鄉", "宜蘭市", "羅東鎮", "五結鄉", "頭城鎮", "三星鄉",
                    "南澳鄉", "蘇澳鎮", "冬山鄉", "大同鄉", "員山鄉", "壯圍鄉"},
            new String[]{"不限", "民雄鄉", "朴子市", "水上鄉", "六腳鄉", "新港鄉", "大林鎮",
                    "布袋鎮", "義竹鄉", "溪口鄉", "東石鄉", "太保市", "竹崎鄉", "梅山鄉", "阿里山鄉",
                    "中埔鄉", "鹿草鄉", "大埔鄉", "番路鄉"},
            new String[]{"不限", "嘉義市"},
            new String[]{"不限", "竹南鎮", "頭份巿", "三義鄉", "苗栗市", "大湖鄉", "泰安鄉",
                    "西湖鄉", "卓蘭鎮", "公館鄉", "銅鑼鄉", "苑裡鎮", "南庄鄉", "三灣鄉", "獅潭鄉",
                    "後龍鎮", "造橋鄉", "通霄鎮", "頭屋鄉"},
            new String[]{"不限", "草屯鎮", "南投市", "埔里鎮", "信義鄉", "魚池鄉", "竹山鎮",
                    "鹿谷鄉", "水里鄉", "名間鄉", "中寮鄉", "國姓鄉", "仁愛鄉", "集集鎮"},
            new String[]{"不限", "斗六市", "虎尾鎮", "斗南鎮", "二崙鄉", "西螺鎮", "北港鎮",
                    "口湖鄉", "元長鄉", "四湖鄉", "莿桐鄉", "水林鄉", "林內鄉", "東勢鄉", "褒忠鄉",
                    "土庫鎮", "台西鄉", "崙背鄉", "大埤鄉", "麥寮鄉", "古坑鄉"},
            new String[]{"不限", "彰化市", "員林市", "鹿港鎮", "溪湖鎮", "和美鎮", "芬園鄉",
                    "大村鄉", "田中鎮", "田尾鄉", "埤頭鄉", "竹塘鄉", "芳苑鄉", "二水鄉", "大城鄉",
                    "二林鎮", "北斗鎮", "溪州鄉", "埔心鄉", "福興鄉", "秀水鄉", "花壇鄉", "線西鄉",
                    "伸港鄉", "永靖鄉", "社頭鄉", "埔鹽鄉"},
            new String[]{"不限", "屏東巿", "潮州鎮", "九如鄉", "恆春鎮", "琉球鄉", "佳冬鄉",
                    "南州鄉", "東港鎮", "新園鄉", "林邊鄉", "枋山鄉", "牡丹鄉", "滿州鄉", "車城鄉",
                    "獅子鄉", "新埤鄉", "春日鄉", "枋寮鄉", "萬巒鄉", "高樹鄉", "鹽埔鄉", "里港鄉",
                    "瑪家鄉", "三地門鄉", "霧臺鄉", "長治鄉", "麟洛鄉", "泰武鄉", "來義鄉", "萬丹鄉",
                    "內埔鄉", "竹田鄉", "崁頂鄉"},
            new String[]{"不限", "花蓮市", "吉安鄉", "新城鄉", "壽豐鄉", "玉里鎮", "萬榮鄉",
                    "卓溪鄉", "富里鄉", "光復鄉", "秀林鄉", "鳳林鎮", "豐濱鄉", "瑞穗鄉"},
            new String[]{"不限","台東市","長濱鄉","成功鎮","太麻里鄉","達仁鄉","大武鄉",
                    "東河鄉","海端鄉","蘭嶼鄉","綠島鄉","延平鄉","卑南鄉","關山鎮","鹿野鄉","池上鄉" },
            new String[]{"不限", "金湖鎮", "金寧鄉", "烏坵鄉", "烈嶼鄉", "金城鎮", "金沙鎮"},
            new String[]{"不限", "白沙鄉", "湖西鄉", "七美鄉", "望安鄉", "西嶼鄉", "馬公市"},
            new String[]{"不限", "莒光鄉", "北竿鄉", "南竿鄉"}};

    /**
     * Holds the displayed text of each spinner, not the rule values, and is round-tripped through
     * Gson. A null field means nothing was saved, and the matching spinner then stays on its first
     * option.
     */
    public static class FilterSettings {
        public String yearRange;
        public String country;
        public String village;
        public String price;
        public String buildingType;
        public String buildingArea;
        public String buildingCurrentAge;
        public String notedTransaction;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // With no stored JSON, a blank FilterSettings is used, so every field starts null.
        String filterSettings = SettingUtils.getFilterSettings(this);
        if (filterSettings != null) {
            mFilterSettings = new Gson().fromJson(filterSettings, FilterSettings.class);
        } else {
            mFilterSettings = new FilterSettings();
        }

        // Country must be set up before village because initVillageFilter reads the country
        // spinner's position. The building type listener uses the area and age spinners, which are
        // assigned only by the two calls after it, so those calls must stay in onCreate ahead of
        // any selection callback.
        initYearRangeFilter();
        initCountryFilter();
        initVillageFilter();
        initPriceFilter();
        initBuildingTypeFilter();
        initBuildingAreaFilter();
        initBuildingCurrentAgeFilter();
        initNotedTransactionFilter();

        // Settings and rules are stored before the user-info update and the log call.
        // setResult(RESULT_OK) then tells the launching activity that filters were applied before
        // finish closes this screen.
        findViewById(R.id.btn_apply).setOnClickListener(view -> {
            applyFilterRules();
            UserUtils.updateUserInfo(view.getContext());
            LogEvent.filter(view.getContext());
            setResult(RESULT_OK);
            finish();
        });

        mBannerRotation = findViewById(R.id.banner_rotation_container);
        // Opening this screen clears the "unread_ind_filter" marker.
        SettingUtils.unsetUnreadIndicator(this, "unread_ind_filter");

        LogEvent.onViewFilter(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner rotation runs under the "filter_rotation" key only while the activity is in
        // the foreground and is paused again in onPause.
        mBannerRotation.onResume("filter_rotation");
    }

    @Override
    public void onPause() {
        super.onPause();
        mBannerRotation.onPause();
    }

    private void initYearRangeFilter() {
        String[] filterOptions = new String[]{"不限", "近1年", "近3年"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.list_item_spinner, filterOptions);
        mYearRangeFilter = findViewById(R.id.year_range_filter);
        mYearRangeFilter.setAdapter(adapter);
        // yearRange is null both when nothing was saved and when "不限" was applied, because
        // applyFilterRules stores it only for a non-zero position. It is filled with "不限" here so
        // the loop matches index 0.
        if (mFilterSettings.yearRange == null) {
            mFilterSettings.yearRange = filterOptions[0];
        }
        // Matching is by exact text. An unknown or null value matches nothing and leaves the
        // spinner on its default first item.
        for (int i = 0, len = filterOptions.length; i < len; i++) {
            if (filterOptions[i].equals(mFilterSettings.yearRange)) {
                mYearRangeFilter.setSelection(i);
                break;
            }
        }
    }

    private void initCountryFilter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.list_item_spinner, COUNTRIES);
        mCountryFilter = findViewById(R.id.country_filter);
        mCountryFilter.setAdapter(adapter);
        // Each country selection, including the first callback after setup, rebuilds the village
        // list. The saved village text is then looked up in the new row; for example, "信義區"
        // appears under both 台北市 and 基隆市, so it stays selected when switching between them, while
        // other changes fall back to "不限".
        mCountryFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                initVillageFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // COUNTRIES has no "不限" entry, so a missing saved country leaves 新北市 at index 0, and
        // applyFilterRules always sends a country rule.
        for (int i = 0, len = COUNTRIES.length; i < len; i++) {
            if (COUNTRIES[i].equals(mFilterSettings.country)) {
                mCountryFilter.setSelection(i);
                break;
            }
        }
    }

    private void initVillageFilter() {
        // The selected country position indexes VILLAGES directly, which relies on the two arrays
        // staying aligned.
        int position = mCountryFilter.getSelectedItemPosition();
        String[] villages = VILLAGES[position];
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.list_item_spinner, villages);
        mVillageFilter = findViewById(R.id.village_filter);
        mVillageFilter.setAdapter(adapter);
        for (int i = 0, len = villages.length; i < len; i++) {
            if (villages[i].equals(mFilterSettings.village)) {
                mVillageFilter.setSelection(i);
                break;
            }
        }
    }

    private void initPriceFilter() {
        String[] priceOptions = new String[]{"不限", "低於500萬", "500萬~1000萬", "高於1000萬"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.list_item_spinner, priceOptions);
        mPriceFilter = findViewById(R.id.price_filter);
        mPriceFilter.setAdapter(adapter);
        for (int i = 0, len = priceOptions.length; i < len; i++) {
            if (priceOptions[i].equals(mFilterSettings.price)) {
                mPriceFilter.setSelection(i);
                break;
            }
        }
    }

    private void initBuildingTypeFilter() {
        String[] typeOptions = new String[]{"不限", "住宅大樓/華廈", "公寓", "套房", "透天厝",
                "店面", "辦公商業大樓", "廠辦", "土地"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.list_item_spinner, typeOptions);
        mBuildingTypeFilter = findViewById(R.id.building_type_filter);
        mBuildingTypeFilter.setAdapter(adapter);
        // With no saved type, no restore is attempted and the spinner stays on "不限".
        if (mFilterSettings.buildingType != null) {
            for (int i = 0, len = typeOptions.length; i < len; i++) {
                // The merged option "住宅大樓/華廈" is also selected when the saved value is "住宅大樓" or
                // "華廈" on its own, so settings stored under either single name restore to this
                // entry.
                if (typeOptions[i].equals("住宅大樓/華廈") &&
                        (mFilterSettings.buildingType.equals("住宅大樓") ||
                                mFilterSettings.buildingType.equals("華廈"))) {
                    mBuildingTypeFilter.setSelection(i);
                    break;
                } else if (typeOptions[i].equals(mFilterSettings.buildingType)) {
                    mBuildingTypeFilter.setSelection(i);
                    break;
                }
            }
        }
        mBuildingTypeFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Land has no building area or age, so those filters are reset and disabled
                boolean isLand = view != null && "土地".equals(((TextView) view).getText());
                // A null view counts as not land. The check compares the displayed text "土地", not
                // its position (index 8).
                if (isLand) {
                    // Resetting to index 0 ("不限") before disabling means applyFilterRules adds no
                    // building_area or construction_date rule while land is chosen.
                    mBuildingAreaFilter.setSelection(0);
                    mBuildingCurrentAgeFilter.setSelection(0);
                }
                mBuildingAreaFilter.setEnabled(!isLand);
                mBuildingCurrentAgeFilter.setEnabled(!isLand);
                // An alpha of 0.4 dims the disabled spinners; 1.0 restores them.
                mBuildingAreaFilter.setAlpha(isLand ? 0.4f : 1.0f);
                mBuildingCurrentAgeFilter.setAlpha(isLand ? 0.4f : 1.0f);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initBuildingAreaFilter() {
        String[] areaOptions = new String[]{"不限", "小於20坪", "20~30坪", "30~40坪", "40~50坪", "大於50坪"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.list_item_spinner, areaOptions);
        mBuildingAreaFilter = findViewById(R.id.building_area_filter);
        mBuildingAreaFilter.setAdapter(adapter);
        for (int i = 0, len = areaOptions.length; i < len; i++) {
            if (areaOptions[i].equals(mFilterSettings.buildingArea)) {
                mBuildingAreaFilter.setSelection(i);
                break;
            }
        }
    }

    private void initBuildingCurrentAgeFilter() {
        String[] currentAgeOptions = new String[]{"不限", "小於10年", "10~20年", "20~30年", "大於30年"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.list_item_spinner, currentAgeOptions);
        mBuildingCurrentAgeFilter = findViewById(R.id.building_current_age_filter);
        mBuildingCurrentAgeFilter.setAdapter(adapter);
        for (int i = 0, len = currentAgeOptions.length; i < len; i++) {
            if (currentAgeOptions[i].equals(mFilterSettings.buildingCurrentAge)) {
                mBuildingCurrentAgeFilter.setSelection(i);
                break;
            }
        }
    }

    private void initNotedTransactionFilter() {
        String[] filterOptions = new String[]{"顯示", "不顯示"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.list_item_spinner, filterOptions);
        mNotedTransactionFilter = findViewById(R.id.noted_transaction_filter);
        mNotedTransactionFilter.setAdapter(adapter);
        for (int i = 0, len = filterOptions.length; i < len; i++) {
            if (filterOptions[i].equals(mFilterSettings.notedTransaction)) {
                mNotedTransactionFilter.setSelection(i);
                break;
            }
        }
    }

    /**
     * Builds two results from the current spinner states: a fresh FilterSettings holding display
     * texts for restoring the screen, and a rule map holding only active constraints, under the
     * keys country, village, year_range, price, building_type, building_area, construction_date
     * and noted.
     */
    private void applyFilterRules() {
        HashMap<String, String> filterRules = new HashMap<>();

        FilterSettings settings = new FilterSettings();

        // Country is always added to the rules because it has no "不限" option.
        settings.country = mCountryFilter.getSelectedItem().toString();
        filterRules.put("country", settings.country);

        settings.village = mVillageFilter.getSelectedItem().toString();
        int villagePosition = mVillageFilter.getSelectedItemPosition();
        // Position 0 ("不限") adds no village rule, but settings.village still keeps the text "不限"
        // so the screen restores it.
        if (villagePosition != 0) {
            filterRules.put("village", settings.village);
        }

        String yearRange = mYearRangeFilter.getSelectedItem().toString();
        int yearRangePosition = mYearRangeFilter.getSelectedItemPosition();
        // Unlike the other fields, yearRange is stored in the settings only when it is not "不限",
        // so a later restore sees null.
        if (yearRangePosition != 0) {
            filterRules.put("year_range", yearRange);
            settings.yearRange = yearRange;
        }

        int position = mPriceFilter.getSelectedItemPosition();
        settings.price = mPriceFilter.getSelectedItem().toString();
        String range = null;
        // Maps the price position to a "min,max" string in currency units, where 萬 is 10,000. For
        // example, position 2 ("500萬~1000萬") gives "5000001,10000000". Lower bounds are offset by
        // one so the ranges do not overlap, and the empty upper part of "10000001," leaves the top
        // range open.
        switch (position) {
            case 1:
                range = "0,5000000";
                break;
            case 2:
                range = "5000001,10000000";
                break;
            case 3:
                range = "10000001,";
                break;
            default:
                break;
        }
        // Position 0 leaves range null, which TextUtils.isEmpty treats as empty, so "不限" adds no
        // price key.
        if (!TextUtils.isEmpty(range)) {
            filterRules.put("price", range);
        }

        position = mBuildingTypeFilter.getSelectedItemPosition();
        settings.buildingType = mBuildingTypeFilter.getSelectedItem().toString();
        if (position != 0) {
            String buildingType = mBuildingTypeFilter.getSelectedItem().toString();
            // The combined option is sent without its slash, as "住宅大樓華廈". All other types are sent
            // exactly as shown.
            if ("住宅大樓/華廈".equals(buildingType)) {
                buildingType = "住宅大樓華廈";
            }
            filterRules.put("building_type", buildingType);
        }

        position = mBuildingAreaFilter.getSelectedItemPosition();
        settings.buildingArea = mBuildingAreaFilter.getSelectedItem().toString();
        range = null;
        // Area ranges are in 坪, and adjacent ranges share their endpoints. For example, position 1
        // gives "0,20" and position 2 gives "20,30", while position 5 gives the open-ended "50,".
        switch (position) {
            case 1:
                range = "0,20";
                break;
            case 2:
                range = "20,30";
                break;
            case 3:
                range = "30,40";
                break;
            case 4:
                range = "40,50";
                break;
            case 5:
                range = "50,";
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(range)) {
            filterRules.put("building_area", range);
        }

        position = mBuildingCurrentAgeFilter.getSelectedItemPosition();
        settings.buildingCurrentAge = mBuildingCurrentAgeFilter.getSelectedItem().toString();
        range = null;
        // Building age is sent under the key "construction_date" as a bracketed "[min,max]"
        // string, where an empty side means unbounded. For example, position 2 ("10~20年") gives
        // "[10,20]", and position 4 gives "[30,]".
        switch (position) {
            case 1:
                range = "[,10]";
                break;
            case 2:
                range = "[10,20]";
                break;
            case 3:
                range = "[20,30]";
                break;
            case 4:
                range = "[30,]";
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(range)) {
            filterRules.put("construction_date", range);
        }

        position = mNotedTransactionFilter.getSelectedItemPosition();
        settings.notedTransaction = mNotedTransactionFilter.getSelectedItem().toString();
        // "顯示" (index 0) adds nothing. Only "不顯示" (index 1) adds noted=false to the rules.
        switch (position) {
            case 0:
                break;
            case 1:
                filterRules.put("noted", "false");
                break;
        }

        // The new settings replace the in-memory copy and are saved as JSON, which onCreate parses
        // on the next visit. The rule map is stored alongside them.
        mFilterSettings = settings;
        SettingUtils.setFilterSettings(this, new Gson().toJson(settings));
        SettingUtils.setFilterRules(this, filterRules);
    }
}
