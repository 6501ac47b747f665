/*
 * Exercises MainActivity end to end under Robolectric with native graphics. Each test saves filter
 * rules, starts the screen against a newly started backend through launch(), and waits in settle()
 * until loading ends and the region chart has data. It then drives taps, camera moves and activity
 * results. Dots are checked by rendering the activity and comparing pixels near a projected point
 * with the top-left pixel, taken as the blank map. setUp resets remote-config values, the theme
 * and visited addresses, and several tests reach private fields and a private method by
 * reflection, so renaming those members breaks them.
 */
package com.bririlia.realprice;

import static com.bririlia.realprice.TestSupport.render;
import static com.bririlia.realprice.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bririlia.realprice.address.AddressManager;
import com.bririlia.realprice.address.AddressSearchActivity;
import com.bririlia.realprice.address.VisitedAddressManager;
import com.bririlia.realprice.api.Address;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.common.utils.UiUtils;
import com.bririlia.realprice.projects.ProjectManager;
import com.bririlia.realprice.projects.ProjectsActivity;
import com.bririlia.realprice.region.RegionAnalysisActivity;
import com.bririlia.realprice.tx.TxListActivity;
import com.bririlia.realprice.utils.FavoriteUtils;
import com.bririlia.realprice.utils.SettingUtils;
import com.bririlia.realprice.utils.theme.ThemeUtils;
import com.bririlia.realprice.utils.vip.VipActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The map screen as Android drives it, against the backend stand-in. The dots are checked on a
 * rendering of the map view, so graphics are native.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The camera target expected for the country 台北市 at zoom 15, as the first-run and launch tests
     * assert.
     */
    private static final LatLng TAIPEI = new LatLng(25.031, 121.552);
    /**
     * Position of 台北市大安區通化街100號, used by the dot, card and list tests.
     */
    private static final LatLng TONGHUA_100 = new LatLng(25.03, 121.55);
    /**
     * Position of 台北市大安區臥龍街50號. With only a country rule it has a dot, but under building_type=公寓
     * it has none.
     */
    private static final LatLng WOLONG_50 = new LatLng(25.0272, 121.5478);
    /**
     * Every remote-config key some test sets. setUp clears each one, so a value set by one test
     * cannot reach the next.
     */
    private static final String[] RC_KEYS = {"latest_app_version", "force_upgrade_app_version",
            "questionnaire_enabled", "questionnaire_title", "questionnaire_subtitle", "questionnaire_url",
            "enable_interstitial_ads"};

    private BackendServer mServer;
    private Context mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        for (String key : RC_KEYS) {
            // A null value clears the key, so these settings are held outside any one activity and
            // must be reset before every test.
            FirebaseRemoteConfig.setServerValue(key, null);
        }
        // Theme 0 is the light theme that the dot-colour comparisons start from. Picking dark
        // stores 1.
        ThemeUtils.initTheme(0);
        // Visited addresses change the dot colour, so each test starts with none.
        VisitedAddressManager.clear(mApp);
    }

    @After
    public void tearDown() {
        // mServer stays null in tests that never call create(), for example the connection-failure
        // test.
        if (mServer != null) {
            mServer.stop();
        }
    }

    // Jobs.

    @Test
    public void firstRunDialogSavesTheCountryAndGoesToItsCenter() {
        // With no rules saved, the screen shows the country dialog, which the next wait polls for.
        setRules("");
        MainActivity a = create(new Intent(mApp, MainActivity.class));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.country_filter);
        spinner.setSelection(Arrays.asList(FilterActivity.COUNTRIES).indexOf("台北市"));
        dialog.findViewById(R.id.btn_apply).performClick();
        settle(a);

        assertFalse(dialog.isShowing());
        assertEquals("country=台北市", SettingUtils.getFilterRules(mApp));
        assertTrue(SettingUtils.getFilterSettings(mApp).contains("\"country\":\"台北市\""));
        // Choosing 台北市 moves the camera to TAIPEI at zoom 15 and stores only the country rule.
        assertCamera(a, TAIPEI, 15);
        // The rules panel follows the chosen country.
        assertEquals("台北市", text(a, R.id.filter_rules_country_text));
        assertEquals(View.VISIBLE, rowVisibility(a, R.id.filter_rules_country_text));
    }

    @Test
    public void addressesOfTheSavedFilterAreDrawnAsDots() {
        MainActivity a = launch("country=台北市;building_type=公寓");
        HashSet<String> loaded = new HashSet<>();
        for (Address address : AddressManager.getAddresses()) {
            loaded.add(address.addr);
        }
        // The 公寓 rule limits the loaded addresses to exactly these two.
        assertEquals(new HashSet<>(Arrays.asList("台北市大安區通化街100號", "台北市信義區吳興街200號")), loaded);
        Bitmap screen = render(a);
        assertTrue(dotAt(a, screen, TONGHUA_100));
        assertFalse(dotAt(a, screen, WOLONG_50));
        // The MRT station 信義安和 of the stations asset.
        assertTrue(dotAt(a, screen, new LatLng(25.0331, 121.5528)));
    }

    @Test
    public void permissionResultKeepsOneDotOverlay() {
        MainActivity a = launch("country=台北市");
        // A denied location result with request code 1 must still leave one dot overlay drawn.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dotAt(a, render(a), WOLONG_50));

        // A new filter without that address must leave no stale dot behind.
        setRules("country=台北市;building_type=公寓");
        // Request code 2 is the filter screen's. RESULT_OK makes the screen reload with the rules
        // saved just before, giving 2 addresses.
        shadowOf(a).receiveResult(tapStarts(a, R.id.btn_filter_small, FilterActivity.class, 2), Activity.RESULT_OK, new Intent());
        waitUntil(() -> AddressManager.getAddresses().size() == 2 && visibility(a, R.id.loading) == View.GONE);
        // No dot may remain at 臥龍街50號 once the new filter excludes it.
        assertFalse(dotAt(a, render(a), WOLONG_50));
    }

    @Test
    public void launchWithoutPermissionShowsTheCountryCenterWithRegionCircleAndSummary() {
        MainActivity a = launch("country=台北市");
        assertCamera(a, TAIPEI, 15);
        // Without a granted permission, the screen asks for fine location and shows the country
        // centre.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.VISIBLE, visibility(a, R.id.region_circle_view));
        assertEquals(View.VISIBLE, visibility(a, R.id.region_summary));
        assertTrue(((LineChart) a.findViewById(R.id.region_summary_chart)).getData().getEntryCount() > 0);

        // The summary opens the region analysis of the circle's box around the center.
        Intent started = tapStarts(a, R.id.region_summary, RegionAnalysisActivity.class, 8);
        // The extras give the circle's box: swlat below the centre latitude and nelat above it.
        assertTrue(started.getDoubleExtra("swlat", 0) < TAIPEI.latitude && TAIPEI.latitude < started.getDoubleExtra("nelat", 0));

        // At zoom 13 the circle, the summary and the address card are all hidden.
        moveCamera(a, TAIPEI, 13);
        assertEquals(View.GONE, visibility(a, R.id.region_circle_view));
        assertEquals(View.GONE, visibility(a, R.id.region_summary));
        assertEquals(View.GONE, visibility(a, R.id.selected_address_container));
    }

    @Test
    public void nearestCardShowsAddressesOfNoProjectAndProjects() {
        MainActivity a = launch("country=台北市");
        // The version stays -1 until projects are loaded. The project checks below need them.
        waitUntil(() -> ProjectManager.getVersion() != -1);
        // At the center the nearest address wins, shown without its city.
        assertEquals(View.VISIBLE, visibility(a, R.id.selected_address_container));
        assertEquals("大安區通化街100號", text(a, R.id.selected_address));

        // The addresses of project 101 lie nearer than the project, but only p == 0 can be chosen.
        moveCamera(a, new LatLng(25.0319, 121.5459), 15);
        assertEquals(View.GONE, visibility(a, R.id.selected_address_container));
        assertEquals(View.VISIBLE, visibility(a, R.id.selected_project_container));
        assertEquals("安和苑", text(a, R.id.selected_project));
        // The presale label is hidden for 安和苑 and shown for 信義晨曦.
        assertEquals(View.GONE, visibility(a, R.id.presale_label));

        moveCamera(a, new LatLng(25.0345, 121.5574), 15);
        assertEquals("信義晨曦", text(a, R.id.selected_project));
        assertEquals(View.VISIBLE, visibility(a, R.id.presale_label));
        // The new-transactions label must follow hasNewTxs("103"), so this check holds whichever
        // way the data falls.
        assertEquals(ProjectManager.hasNewTxs("103") ? View.VISIBLE : View.GONE,
                visibility(a, R.id.new_txs_project_label));
    }

    @Test
    public void cardTapOpensTheTransactionListWhichMayAskForARedraw() throws Exception {
        MainActivity a = launch("country=台北市");
        waitUntil(() -> ProjectManager.getVersion() != -1);
        // The dot colour before the address is visited, for the comparison below.
        int unvisited = pixelNear(a, render(a), TONGHUA_100);
        // The visited file is empty and not read yet.
        new FileOutputStream(new File(mApp.getFilesDir(), "visited-addresses.json")).close();
        // The private static sSet is nulled so the manager reads the empty file again on next use.
        // Renaming that field breaks this test.
        Field set = VisitedAddressManager.class.getDeclaredField("sSet");
        set.setAccessible(true);
        set.set(null, null);
        // Request code 24 is the transaction list's. The card tap also marks the address visited.
        Intent started = tapStarts(a, R.id.selected_address_container, TxListActivity.class, 24);
        assertEquals(TONGHUA_100.latitude, started.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(TONGHUA_100.longitude, started.getDoubleExtra("lng", 0), 1e-9);
        // The list gets only the one address, because the others loaded do not match it.
        assertArrayEquals(new String[]{"台北市大安區通化街100號"}, started.getStringArrayExtra("addr_list"));
        Address visited = new Address();
        visited.addr = "台北市大安區通化街100號";
        assertTrue(VisitedAddressManager.isVisited(a, visited));
        Bitmap screen = render(a);
        // The visited dot is drawn in a different colour from the unvisited one.
        assertNotEquals(unvisited, pixelNear(a, screen, TONGHUA_100));

        // The list asks for a redraw once a favourite was added there.
        FavoriteUtils.Favorite favorite = new FavoriteUtils.Favorite();
        favorite.addresses = new String[]{"台北市大安區臥龍街50號"};
        FavoriteUtils.add(a, favorite);
        // clear_tiles makes the map redraw, so the newly favourited 臥龍街50號 dot changes colour. The
        // favourite is deleted afterwards so it does not outlast the test.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("clear_tiles", true));
        assertNotEquals(pixelNear(a, screen, WOLONG_50), pixelNear(a, render(a), WOLONG_50));
        FavoriteUtils.delete(a, "台北市大安區臥龍街50號");

        moveCamera(a, new LatLng(25.0319, 121.546), 15);
        // Near project 101, the card tap passes the project serialized with its id.
        started = tapStarts(a, R.id.selected_project_container, TxListActivity.class, 24);
        assertTrue(started.getStringExtra("project").contains("\"id\":\"101\""));
    }

    @Test
    public void filterRulesPanelShowsTheRulesAndHides() {
        // The panel is built from these saved settings. yearRange 不限 hides the year row, and with
        // no area given the area row is hidden too.
        SettingUtils.setFilterSettings(mApp, "{\"country\":\"台北市\",\"buildingType\":\"辦公商業大樓\",\"yearRange\":\"不限\",\"price\":\"低於500萬\"}");
        MainActivity a = launch("country=台北市;building_type=辦公商業大樓");
        // The building type is shown as the short label 商辦.
        assertEquals("商辦", text(a, R.id.filter_rules_building_type_text));
        assertEquals("低於500萬", text(a, R.id.filter_rules_price_range_text));
        assertEquals(View.GONE, rowVisibility(a, R.id.filter_rules_year_range_text));
        assertEquals(View.GONE, rowVisibility(a, R.id.filter_rules_area_range_text));

        // Request code 2. The intent is kept so its result can be delivered after the panel is
        // dismissed.
        Intent filter = tapStarts(a, R.id.filter_rules, FilterActivity.class, 2);
        a.findViewById(R.id.btn_dismiss_filter_rules).performClick();
        assertEquals(View.GONE, visibility(a, R.id.filter_rules));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) a.findViewById(R.id.questionnaire_card).getLayoutParams();
        // Dismissing the panel sets the questionnaire card's bottom margin to 18 dp.
        assertEquals(UiUtils.dpToPx(a, 18), params.bottomMargin);

        // A new filter shows the panel again.
        shadowOf(a).receiveResult(filter, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, visibility(a, R.id.filter_rules));
    }

    @Test
    public void themePickerRedrawsTheDotsInTheChosenTheme() {
        MainActivity a = launch("country=台北市");
        // The dot colour in the light theme set by setUp.
        int light = pixelNear(a, render(a), TONGHUA_100);
        a.findViewById(R.id.btn_theme_picker).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.theme_dark).performClick();
        // After dark is picked, getTheme returns 1; the 0 passed is the value used when none is
        // stored.
        assertEquals(1, ThemeUtils.getTheme(a, 0));
        assertNotEquals(light, pixelNear(a, render(a), TONGHUA_100));
    }

    @Test
    public void faqAndDrawerButtonsOpenTheirScreens() {
        MainActivity a = launch("country=台北市");
        a.findViewById(R.id.btn_faq).performClick();
        // The FAQ dialog is showing when its dot_address view is shown.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dot_address).isShown());

        // Request codes: filter 2, favourites 4, project search 4, address search 4.
        tapStarts(a, R.id.btn_filter_small, FilterActivity.class, 2);
        tapStarts(a, R.id.btn_favorites, FavoriteActivity.class, 4);
        tapStarts(a, R.id.btn_project_search_small, ProjectsActivity.class, 4);
        a.findViewById(R.id.btn_vip_subscription).performClick();
        assertEquals(VipActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btn_feedback).performClick();
        // Feedback starts an ACTION_VIEW intent and not one of the app's screens.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

        // A place picked in another screen is where the camera goes.
        Intent place = new Intent().putExtra("lat", 25.0345).putExtra("lng", 121.5574);
        shadowOf(a).receiveResult(tapStarts(a, R.id.btn_address_search_small, AddressSearchActivity.class, 4), Activity.RESULT_OK, place);
        // The camera reaches zoom 16 asynchronously after the result, so it is polled before the
        // exact check.
        waitUntil(() -> map(a).getCameraPosition().zoom == 16);
        assertCamera(a, new LatLng(25.0345, 121.5574), 16);
    }

    @Test
    public void versionDialogIsForcedOptionalOrAbsent() {
        // Each pair gives the latest and forced versions. The matching negative button is exit for
        // the first case, later for the second, and no dialog at all for the third.
        long[][] cases = {{185, 181}, {185, 180}, {185, 190}};
        int[] negative = {R.string.exit, R.string.will_do_later, 0};
        for (int i = 0; i < cases.length; i++) {
            FirebaseRemoteConfig.setServerValue("latest_app_version", cases[i][0]);
            FirebaseRemoteConfig.setServerValue("force_upgrade_app_version", cases[i][1]);
            // Resetting makes getLatestDialog report only the dialog from this case's new launch.
            ShadowDialog.reset();
            MainActivity a = launch("country=台北市");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (negative[i] == 0) {
                assertNull(dialog);
                continue;
            }
            assertEquals(a.getString(negative[i]), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitUntil(() -> !dialog.isShowing());
            // Only the exit button finishes the activity; will_do_later leaves it running.
            assertEquals(negative[i] == R.string.exit, a.isFinishing());
        }
    }

    @Test
    public void questionnaireCardOpensItsUrl() {
        FirebaseRemoteConfig.setServerValue("questionnaire_enabled", true);
        FirebaseRemoteConfig.setServerValue("questionnaire_title", "問卷");
        FirebaseRemoteConfig.setServerValue("questionnaire_subtitle", "三分鐘");
        FirebaseRemoteConfig.setServerValue("questionnaire_url", "https://forms.example/q");
        MainActivity a = launch("country=台北市");
        View card = a.findViewById(R.id.questionnaire_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The card shows the title and subtitle from remote config, and a tap opens the configured
        // URL.
        assertEquals("問卷\n三分鐘\n", TestSupport.visibleText(card));
        card.performClick();
        assertEquals("https://forms.example/q", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationsOpenTheMatchReportScreens() {
        // Type 2 is FCMServiceTest's.
        Intent intent = new Intent(mApp, MainActivity.class).putExtra("notification_id", "7")
                .putExtra("notification_type", 3);
        MainActivity a = launch("country=台北市", intent);
        // Idling for one second lets a delayed start from the notification extras run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ProjectsActivity.class.getName(), started.getComponent().getClassName());
        // A type-3 notification opens ProjectsActivity on its match-report tab.
        assertEquals("match-report", started.getStringExtra("tab"));
    }

    @Test
    public void backClosesTheDrawerThenZoomsOutThenLeaves() {
        MainActivity a = launch("country=台北市");
        DrawerLayout drawer = a.findViewById(R.id.drawer);
        a.findViewById(R.id.btn_menu).performClick();
        // The drawer slides as it is drawn.
        waitUntil(() -> {
            drawer.computeScroll();
            return drawer.isOpen();
        });
        // The first back closes the open drawer, which again settles only as it is drawn.
        a.onBackPressed();
        waitUntil(() -> {
            drawer.computeScroll();
            return !drawer.isOpen();
        });
        // Zoom 16.5 is above 15, so back zooms out to 15 instead of leaving. At 15, the next back
        // finishes the activity.
        moveCamera(a, TAIPEI, 16.5F);
        a.onBackPressed();
        waitUntil(() -> map(a).getCameraPosition().zoom == 15);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void interstitialShowsOnReturnOnlyAfterFortySeconds() throws Exception {
        FirebaseRemoteConfig.setServerValue("enable_interstitial_ads", true);
        MainActivity a = launch("country=台北市");
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // The first return comes before 40 s have passed, so no interstitial shows and music stays
        // unmuted.
        shadowOf(a).receiveResult(tapStarts(a, R.id.region_summary, RegionAnalysisActivity.class, 8), Activity.RESULT_OK, null);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // The screen's clock is the real one: the load is moved 41 s back.
        Field loadTime = MainActivity.class.getDeclaredField("mAdmobInterstitialAdLoadTime");
        loadTime.setAccessible(true);
        // Moving the load time back by 41000 ms makes the next return count as more than forty
        // seconds after the load.
        loadTime.setLong(a, loadTime.getLong(a) - 41000);
        shadowOf(a).receiveResult(tapStarts(a, R.id.region_summary, RegionAnalysisActivity.class, 8), Activity.RESULT_OK, null);
        // Muted while shown, unmuted once dismissed.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        waitUntil(() -> !audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void connectionFailureShowsTheSnackbar() {
        // Points the backend URL property at port 1 on localhost, so the screen's requests fail to
        // connect.
        System.setProperty("backend.base.url", "http://127.0.0.1:1/");
        setRules("country=台北市");
        // Built directly instead of through create(), so no backend is started for this test.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> visibility(a, R.id.loading) == View.GONE);
        assertTrue(TestSupport.visibleText(a.getWindow().getDecorView()).contains(a.getString(R.string.connection_failed)));
    }

    @Test
    public void cameraSettlingInAnotherCountrySwitchesTheFilter() {
        MainActivity a = launch("country=台北市;village=大安區");
        // A camera settling at this point switches the rules to country=新北市 alone, dropping the
        // village, and no addresses are loaded for it.
        moveCamera(a, new LatLng(25.06, 121.75), 15);
        waitUntil(() -> visibility(a, R.id.loading) == View.GONE);
        assertEquals("country=新北市", SettingUtils.getFilterRules(mApp));
        assertTrue(SettingUtils.getFilterSettings(mApp).contains("\"country\":\"新北市\""));
        assertEquals("新北市", text(a, R.id.filter_rules_country_text));
        assertEquals(0, AddressManager.getAddresses().size());
    }

    // Rules the jobs rest on.

    @Test
    public void similarAddressesAreSpellingsOfTheSamePlace() throws Exception {
        // Only built, not set up: the test needs just the private field and method, not a running
        // screen.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        ArrayList<Address> bound = new ArrayList<>();
        for (String addr : new String[]{"臺北市大安區通化街100號", "新北市永和區通化街100號", "台北市大安區通化街100號之1",
                "大安區通化街100號", "台北市大安區通化街200號", "", "臺北101"}) {
            Address address = new Address();
            address.addr = addr;
            bound.add(address);
        }
        Field field = MainActivity.class.getDeclaredField("mAddresses");
        field.setAccessible(true);
        // Replaces the private address list by reflection with the spellings below.
        field.set(a, bound);
        Method method = MainActivity.class.getDeclaredMethod("findSimilarAddresses", String.class);
        method.setAccessible(true);
        // The result includes the query itself, although that exact string is not in the list. It
        // also includes the 臺 spelling, the other city with the same street, the 之1 suffix and the
        // form without a city, but not number 200, the empty string or 臺北101.
        assertEquals(new HashSet<>(Arrays.asList("台北市大安區通化街100號", "臺北市大安區通化街100號", "新北市永和區通化街100號",
                "台北市大安區通化街100號之1", "大安區通化街100號")),
                new HashSet<>(Arrays.asList((String[]) method.invoke(a, "台北市大安區通化街100號"))));
        // An empty query gives null instead of an empty array.
        assertNull(method.invoke(a, ""));
        // Short addresses match by what follows their first character alone.
        assertEquals(new HashSet<>(Arrays.asList("台北101", "臺北101")),
                new HashSet<>(Arrays.asList((String[]) method.invoke(a, "台北101"))));
    }

    // Helpers.

    private void setRules(String rules) {
        HashMap<String, String> map = new HashMap<>();
        // Parses key=value pairs separated by semicolons and skips empty segments, so "" saves an
        // empty rule map.
        for (String rule : rules.split(";")) {
            if (!rule.isEmpty()) {
                map.put(rule.split("=")[0], rule.split("=")[1]);
            }
        }
        SettingUtils.setFilterRules(mApp, map);
    }

    /**
     * Starts the screen against a new backend.
     */
    private MainActivity create(Intent intent) {
        // Stops any earlier server first, so a test that launches several times, like the version
        // test, has one server per launch.
        tearDown();
        try {
            mServer = TestSupport.startBackend();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity launch(String rules) {
        return launch(rules, new Intent(mApp, MainActivity.class));
    }

    private MainActivity launch(String rules, Intent intent) {
        setRules(rules);
        MainActivity a = create(intent);
        settle(a);
        return a;
    }

    /** Waits for the addresses, the camera and the region summary. */
    private void settle(MainActivity a) {
        LineChart chart = a.findViewById(R.id.region_summary_chart);
        // The wait ends only when the loading view is GONE and the chart has data. Both are
        // needed, because the chart is filled separately from the address load.
        waitUntil(() -> visibility(a, R.id.loading) == View.GONE && chart.getData() != null);
    }

    private void moveCamera(MainActivity a, LatLng target, float zoom) {
        map(a).moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        // The condition is already true; the call is made only for the work waitUntil does before
        // checking it.
        waitUntil(() -> true);
    }

    private static GoogleMap map(MainActivity a) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) a.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    private static void assertCamera(MainActivity a, LatLng target, float zoom) {
        GoogleMap map = map(a);
        // Latitude, longitude and zoom are each compared within 1e-6.
        assertEquals(target.latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(target.longitude, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(zoom, map.getCameraPosition().zoom, 1e-6);
    }

    private static int visibility(MainActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** The visibility of a rule text's row. */
    private static int rowVisibility(MainActivity a, int id) {
        // The rule text's parent view is its row, and it is the row that is hidden.
        return ((View) a.findViewById(id).getParent()).getVisibility();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The screen a tap on the view starts for a result, checked with its request code. */
    private static Intent tapStarts(MainActivity a, int id, Class<?> screen, int requestCode) {
        a.findViewById(id).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // Checks both the started screen and its request code, so a wrong code fails even when the
        // screen is right.
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** The first pixel within 2 px of the point that is not the blank map, or the blank colour. */
    private static int pixelNear(MainActivity a, Bitmap screen, LatLng point) {
        android.graphics.Point p = map(a).getProjection().toScreenLocation(point);
        int blank = screen.getPixel(0, 0);
        // Scans a 5 by 5 square row by row from its top-left corner and returns the first pixel
        // that differs from the corner colour. The point must be at least 2 px inside the bitmap,
        // or getPixel throws.
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                int pixel = screen.getPixel(p.x + dx, p.y + dy);
                if (pixel != blank) {
                    return pixel;
                }
            }
        }
        return blank;
    }

    private static boolean dotAt(MainActivity a, Bitmap screen, LatLng point) {
        // A dot is present when some pixel within 2 px of the point differs from the top-left
        // pixel taken as blank.
        return pixelNear(a, screen, point) != screen.getPixel(0, 0);
    }
}
