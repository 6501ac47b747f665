/*
 * Robolectric tests of TxListActivity, the screen listing sales for a project or for a set of
 * addresses. It also holds helpers that the other tx tests import: listIntent builds the launch
 * intent, open waits for loading to end, page finds a pager page's view, click captures the
 * activity a view starts, startFrom launches that activity after checking its class, and row finds
 * a sale row by price. Each test runs against a local backend started in setUp, and one test
 * points the app at a plain HTTP server serving fixed JSON. Together they cover the overview grid,
 * tabs, recreation, favourites, push hints, errors and parking price rules.
 */
package com.bririlia.realprice.tx;

import static com.bririlia.realprice.TestSupport.visibleText;
import static com.bririlia.realprice.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bririlia.realprice.R;
import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.api.Transaction;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.projects.ProjectManager;
import com.bririlia.realprice.projects.ReportProblemsActivity;
import com.bririlia.realprice.utils.FavoriteUtils;
import com.bririlia.realprice.utils.SettingUtils;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TxListActivityTest {
    /**
     * These lat and lng equal the ones listIntent puts in every intent, so the street-view check
     * reads the same point either way.
     */
    static final String PROJECT_101 = "{\"id\":\"101\",\"name\":\"安和苑\",\"company\":\"安和建設\",\"lat\":25.0319,\"lng\":121.546}";
    static final String DAAN = "台北市大安區";

    private BackendServer mServer;
    /**
     * Set only by the parking test, which is why tearDown checks it for null.
     */
    private HttpServer mFake;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        mServer.stop();
        if (mFake != null) {
            mFake.stop(0);
        }
    }

    /** As MainActivity starts the list: lat, lng and a project or an address list. */
    static Intent listIntent(String projectJson, String... addrs) {
        // The project JSON takes precedence: when it is non-null, the addresses are not put into
        // the intent at all.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TxListActivity.class)
                .putExtra("lat", 25.0319).putExtra("lng", 121.546);
        return projectJson != null ? intent.putExtra("project", projectJson) : intent.putExtra("addr_list", addrs);
    }

    static TxListActivity open(Intent intent) {
        // setup drives create, start and resume. The loading view turning GONE marks the fetch as
        // finished.
        TxListActivity a = Robolectric.buildActivity(TxListActivity.class, intent).setup().get();
        waitUntil(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
        return a;
    }

    static View page(TxListActivity a, int position) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". A page
        // is therefore found only after the pager has created it.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    static Intent click(View v) {
        v.performClick();
        // getNextStartedActivity takes the next queued intent off the application's queue. Each
        // click's intent should be read once, in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> T startFrom(Class<T> cls, Intent intent) {
        // Fails at once if the click opened a different screen than the one expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        waitUntil(() -> true);
        return a;
    }

    /** The row of a transaction list whose price (萬) is this text. */
    static View row(RecyclerView list, String price) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling to each position makes its holder bound before it is looked up. Year and
            // header rows are skipped by the TxItemHolder check, and when no row matches, the
            // AssertionError names the price.
            list.scrollToPosition(i);
            waitUntil(() -> true);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder instanceof TxItemHolder && price.equals(((TxItemHolder) holder).price.getText().toString())) {
                return holder.itemView;
            }
        }
        throw new AssertionError(price);
    }

    private static ViewGroup gridRow(Activity a, int row) {
        // Row 0 of the grid holds the unit headers, and each later row is one floor.
        return (ViewGroup) ((TableLayout) a.findViewById(R.id.table)).getChildAt(row);
    }

    private static int listSize(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount();
    }

    @Test
    public void projectOverviewOpensGroupsUnitsFloorsAndStreetView() {
        TxListActivity a = open(listIntent(PROJECT_101));
        // A project gives a single page, so the tabs are hidden and the grid shows no page
        // control.
        assertEquals(View.GONE, a.findViewById(R.id.tabs).getVisibility());
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
        String overview = visibleText(page(a, 0));
        assertTrue(overview, overview.startsWith("大安區\n12樓\n"));
        // The overview lists each group with its number, type, top floor and count of sales.
        assertTrue(overview, overview.contains("1.\n住宅大樓/華廈\n12樓\n5筆\n2.\n套房\n12樓\n1筆\n"));
        assertEquals(View.GONE, a.findViewById(R.id.page_control).getVisibility());
        assertEquals("信安街\n10號\n信安街\n12號\n", visibleText(gridRow(a, 0)));
        // The first floor row holds the floor 12F, a "-" under 信安街10號 and 111.99 under 信安街12號.
        assertEquals("12F\n-\n111.99\n", visibleText(gridRow(a, 1)));

        // Child 1 is the second group, 套房, and its filtered list gets the group's filter
        // description.
        Intent intent = click(((ViewGroup) a.findViewById(R.id.tx_group_container)).getChildAt(1));
        assertEquals("套房", intent.getStringExtra("filter_desc"));
        assertEquals(2, listSize(startFrom(TxListFilteredActivity.class, intent)));

        // Child 0 of the header row carries no text, so child 2 is 信安街12號.
        intent = click(gridRow(a, 0).getChildAt(2));
        TxListFilteredActivity unit = startFrom(TxListFilteredActivity.class, intent);
        assertTrue(visibleText(unit.findViewById(android.R.id.content)).startsWith("安和苑\n信安街12號\n"));
        // a header, then three sales of three years, each under its year
        assertEquals(7, listSize(unit));

        // Child 0 of a floor row is that floor's header, and clicking it filters by floor.
        intent = click(gridRow(a, 1).getChildAt(0));
        assertEquals("12F", intent.getStringExtra("filter_desc"));
        assertEquals(2, listSize(startFrom(TxListFilteredActivity.class, intent)));

        // The street view opens at the project's lat and lng. The panorama arrives through a
        // callback and is awaited.
        StreetViewActivity street = startFrom(StreetViewActivity.class, click(a.findViewById(R.id.btn_street_view)));
        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        ((StreetViewPanoramaView) street.findViewById(R.id.street_view_panorama)).getStreetViewPanoramaAsync(p -> panorama[0] = p);
        waitUntil(() -> panorama[0] != null);
        LatLng position = panorama[0].getLocation().position;
        assertEquals("25.0319,121.546", position.latitude + "," + position.longitude);
    }

    @Test
    public void overviewWithItsCacheClearedAndListsOutliveARecreate() {
        // Every cache file is deleted before recreating, so the recreated overview cannot rely on
        // them and must still show the header.
        ActivityController<TxListActivity> project = Robolectric.buildActivity(TxListActivity.class, listIntent(PROJECT_101)).setup();
        waitUntil(() -> project.get().findViewById(R.id.loading).getVisibility() == View.GONE);
        for (File f : project.get().getCacheDir().listFiles()) {
            f.delete();
        }
        project.recreate();
        waitUntil(() -> project.get().findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals("安和苑\n安和建設\n", visibleText(project.get().findViewById(R.id.project)));

        ActivityController<TxListActivity> land = Robolectric.buildActivity(TxListActivity.class,
                listIntent(null, DAAN + "樂業街20號", DAAN + "通化街100號")).setup();
        waitUntil(() -> land.get().findViewById(R.id.loading).getVisibility() == View.GONE);
        // The address list is recreated too, and it still holds its nine items afterwards.
        land.recreate();
        waitUntil(() -> land.get().findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(9, ((RecyclerView) page(land.get(), 0)).getAdapter().getItemCount());
        // the four lists' payload files go when the screen closes
        String[] payloads = land.get().getFilesDir().list();
        land.pause().stop().destroy();
        // Destroying the activity removes four files from the files directory, one for each list
        // shown.
        assertEquals(payloads.length - 4, land.get().getFilesDir().list().length);
    }

    @Test
    public void addressOverviewPagesUnitsAndHighlightsTheAddress() {
        // Seven addresses do not fit on one page of the grid, so it pages as 1 of 2, with six
        // cells in the first header row.
        TxListActivity a = open(listIntent(null, DAAN + "臥龍街50號", DAAN + "通化街100號", DAAN + "安和路二段180號",
                DAAN + "信安街10號", DAAN + "信安街12號", "台北市信義區吳興街200號", "台北市信義區崇德街30號"));
        assertEquals("1/2", ((TextView) a.findViewById(R.id.current_page)).getText() + "/"
                + ((TextView) a.findViewById(R.id.total_page)).getText());
        assertEquals(6, gridRow(a, 0).getChildCount());
        a.findViewById(R.id.btn_next_page).performClick();
        waitUntil(() -> true);
        // The second page holds the remaining two addresses.
        assertEquals("臥龍街\n50號\n通化街\n100號\n", visibleText(gridRow(a, 0)));
        int highlight = ContextCompat.getColor(a, R.color.colorHighlight);
        // Only the cell of the first address passed in is highlighted; its neighbour keeps another
        // colour.
        assertEquals(highlight, ((ColorDrawable) ((ViewGroup) gridRow(a, 0).getChildAt(1)).getChildAt(0).getBackground()).getColor());
        assertNotEquals(highlight, ((ColorDrawable) ((ViewGroup) gridRow(a, 0).getChildAt(2)).getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void landGivesOneTabPerGroupWithHeaderYearsAndRows() {
        TxListActivity a = open(listIntent(null, DAAN + "樂業街20號", DAAN + "通化街100號"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabs).getVisibility());
        PagerAdapter tabs = ((ViewPager) a.findViewById(R.id.pager)).getAdapter();
        String titles = "";
        for (int i = 0; i < tabs.getCount(); i++) {
            // The regex cuts everything from '/' through the next ')' and puts ')' back, so
            // "公寓(5樓/x)" reads "公寓(5樓)".
            titles += tabs.getPageTitle(i).toString().replaceAll("/[^)]*\\)", ")") + " ";
        }
        // There are four tabs, one per group, in the order shown.
        assertEquals("公寓(5樓) 土地(樓) 店面(5樓) 透天厝(3樓) ", titles);
        RecyclerView list = (RecyclerView) page(a, 0);
        // a header, 4 years, 4 sales
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals(TxGroupHeaderHolder.class, list.findViewHolderForAdapterPosition(0).getClass());
        // Child 1 is the year row and child 2 is the sale under it.
        assertEquals("114年\n6月\n2609\n+11%\n86.39萬/坪\n30.2\n3房1廳1衛\n4\n",
                visibleText(list.getChildAt(1)) + visibleText(list.getChildAt(2)));
    }

    @Test
    public void favouriteStarAddsIntoDirectoriesAndRemoves() {
        // Favourites are cleared and every directory after index 0 is deleted, so the test starts
        // with one directory and no entries.
        FavoriteUtils.getAll().clear();
        while (FavoriteUtils.getDirectories().size() > 1) {
            FavoriteUtils.deleteDir(RuntimeEnvironment.getApplication(), 1);
        }
        String addr = DAAN + "臥龍街50號";
        TxListActivity a = open(listIntent(null, addr));
        ImageView star = a.findViewById(R.id.ic_fav);

        Dialog dialog = tapStar(a);
        // Tapping the star sets a result on the activity that asks its caller to clear tiles.
        assertEquals(16, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("clear_tiles", false));
        assertEquals(addr, ((TextView) dialog.findViewById(R.id.address)).getText().toString());
        // An empty name and the reserved name are each refused with their message, and nothing is
        // saved.
        addToNewDirectory(dialog, "", "請輸入目錄名稱");
        addToNewDirectory(dialog, "新增一個目錄", "不合法的目錄名稱");
        assertTrue(FavoriteUtils.getAll().isEmpty());
        addToNewDirectory(dialog, "家", null);
        assertEquals("家", FavoriteUtils.getAll().get(0).directory);
        // A successful save switches the star to the filled drawable.
        assertEquals(R.drawable.ic_star_filled, shadowOf(star.getDrawable()).getCreatedFromResId());

        // While the address is a favourite, tapping the star removes it at once and restores the
        // empty star.
        a.findViewById(R.id.btn_fav).performClick();
        assertTrue(FavoriteUtils.getAll().isEmpty());
        assertEquals(R.drawable.ic_star, shadowOf(star.getDrawable()).getCreatedFromResId());

        dialog = tapStar(a);
        // A name that already exists is refused. Picking 家 at spinner position 2 then adds the
        // address to that directory.
        addToNewDirectory(dialog, "家", "目錄已經存在");
        ((Spinner) dialog.findViewById(R.id.directories)).setSelection(2);
        dialog.findViewById(R.id.btn_add).performClick();
        assertEquals("家", FavoriteUtils.getAll().get(0).directory);
        assertTrue(FavoriteUtils.isFavorite(addr));
    }

    private static Dialog tapStar(Activity a) {
        // The dialog is taken as the latest one shown after the tap.
        a.findViewById(R.id.btn_fav).performClick();
        waitUntil(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    /** Picks "new directory", names it and taps add: the error shown, or the dialog closes. */
    private static void addToNewDirectory(Dialog dialog, String name, String error) {
        ((Spinner) dialog.findViewById(R.id.directories)).setSelection(1);
        // Position 1 is the new-directory entry, which reveals the name input. With a null error,
        // the wait ends when the dialog closes; otherwise it ends when the message appears in the
        // dialog's window.
        waitUntil(() -> dialog.findViewById(R.id.directory_input).getVisibility() == View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.directory_edit_text)).setText(name);
        dialog.findViewById(R.id.btn_add).performClick();
        waitUntil(() -> error == null ? !dialog.isShowing()
                : visibleText(dialog.getWindow().getDecorView()).contains(error));
    }

    @Test
    public void projectHeaderReportButtonAndPushHint() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are turned off and a token is stored before launch, so the activity's
        // report to the backend carries both.
        shadowOf(nm).setNotificationsEnabled(false);
        SettingUtils.setFcmToken(RuntimeEnvironment.getApplication(), "token-1");
        ActivityController<TxListActivity> controller =
                Robolectric.buildActivity(TxListActivity.class, listIntent(PROJECT_101)).setup();
        TxListActivity a = controller.get();
        assertEquals("安和苑\n安和建設\n", visibleText(a.findViewById(R.id.project)));
        // Opening a project records it as the first interested project.
        assertEquals("101", ProjectManager.getInterestedProjects(a).get(0).id);
        // The backend is told of it, and that notifications are off.
        waitUntil(() -> mServer.getRecorded().stream().anyMatch(r -> r.path.equals("users/update")
                && "[101]".equals(r.params.get("interested")) && "0".equals(r.params.get("notify"))));
        // The report button passes the project JSON on to ReportProblemsActivity.
        Intent intent = click(a.findViewById(R.id.btn_report));
        assertEquals(ReportProblemsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("project").contains("\"id\":\"101\""));

        View hint = a.findViewById(R.id.hint_enable_push_notifications);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // The hint opens the app's notification settings.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, click(hint).getAction());
        shadowOf(nm).setNotificationsEnabled(true);
        // After notifications are enabled, a pause and resume hides the hint, so visibility is
        // checked again on resume.
        controller.pause().resume();
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void noTransactionsShowEmptyViewAndAFailedConnectionASnackbar() {
        // A road with no sales shows the empty view. Then, with the backend stopped, a new list
        // shows the connection-failed text.
        assertEquals(View.VISIBLE, open(listIntent(null, DAAN + "無此路1號")).findViewById(R.id.tx_list_empty).getVisibility());
        mServer.stop();
        TxListActivity a = open(listIntent(null, DAAN + "臥龍街50號"));
        waitUntil(() -> visibleText(a.getWindow().getDecorView()).contains(a.getString(R.string.connection_failed)));
    }

    /** A 華廈 sale in 中山區 on the third of seven floors, dated some months back. */
    private static Transaction sale(String addr, int monthsAgo, String cd, long p, String pt, long pp) {
        // The date uses the ROC year: the Gregorian year minus 1911 in three digits, then the
        // month and day 10. Counting back from now keeps the 36-month window meaningful. A null cd
        // makes a land sale with no floors or construction date. A parking type gives 10 m² of
        // parking.
        Transaction tx = new Transaction();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -monthsAgo);
        tx.td = String.format("%03d%02d10", c.get(Calendar.YEAR) - 1911, c.get(Calendar.MONTH) + 1);
        tx.addr = "台北市中山區" + addr;
        tx.cn = "台北市";
        tx.vl = "中山區";
        tx.sign = cd == null ? "土地" : "房地(土地+建物)";
        tx.bt = cd == null ? "其他" : "華廈(10層含以下有電梯)";
        tx.tf = cd == null ? "" : "七層";
        tx.fl = cd == null ? "" : "三層";
        tx.cd = cd == null ? "" : cd;
        tx.p = p;
        tx.ba = 100;
        tx.la = 30;
        tx.pt = pt;
        tx.pa = pt.isEmpty() ? 0 : 10;
        tx.pp = pp;
        return tx;
    }

    @Test
    public void parkingUnitPricesAndGroupsFollowTheRules() throws Exception {
        byte[] body = new Gson().toJson(new Transaction[]{
                sale("甲路1號", 2, "0900101", 20_000_000, "坡道平面", 1_210_000),
                sale("甲路1號", 5, "0900101", 16_000_000, "坡道平面", 0),
                sale("甲路3號", 30, "0900101", 18_000_000, "坡道平面", 1_210_000),
                // older than 36 months: not counted
                sale("甲路5號", 40, "0900101", 15_000_000, "坡道平面", 9_000_000),
                // the only sample of its type: no price for it
                sale("乙路1號", 1, "1000101", 30_000_000, "坡道機械", 500_000),
                sale("丙段1號", 4, null, 40_000_000, "", 0)}).getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        mFake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request path gets the same JSON body.
        mFake.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mFake.start();
        // backend.base.url is set to the fake server before any list opens.
        System.setProperty("backend.base.url", "http://127.0.0.1:" + mFake.getAddress().getPort() + "/");

        TxListActivity a = open(listIntent(null, "台北市中山區甲路1號"));
        // grouped by type, floors and construction date, the group of the newest sale first
        PagerAdapter tabs = ((ViewPager) a.findViewById(R.id.pager)).getAdapter();
        // There are three groups: 乙路's 坡道機械 sale, the 甲路 sales sharing type, floors and
        // construction date, and the land sale.
        assertEquals(3, tabs.getCount());
        assertTrue(tabs.getPageTitle(2).toString().startsWith("土地("));
        RecyclerView group = (RecyclerView) page(a, 1);
        // 乙路's sale is a group of its own: its year and itself
        assertEquals(2, ((RecyclerView) page(a, 0)).getAdapter().getItemCount());
        // +25% on the previous sale at the same address; 甲路3號 has none
        assertEquals("+25%", ((TextView) row(group, "2000").findViewById(R.id.price_diff)).getText().toString());
        assertEquals("", ((TextView) row(group, "1800").findViewById(R.id.price_diff)).getText().toString());

        // the unrecorded slot is priced from the two recent ones of its type: 2,420,000 / 6.05坪
        // = 40萬/坪, so 121萬 for its 3.025坪, and the unit price (1600 - 121) / 27.225坪
        Intent intent = click(row(group, "1600"));
        // The intent carries the per-type parking prices in 萬/坪 as JSON. 坡道機械 is absent from it.
        assertEquals("{\"坡道平面\":40.0}", intent.getStringExtra("parking_slot_unit_prices"));
        TxActivity tx = startFrom(TxActivity.class, intent);
        // 100 m² is 30.25坪 and the 10 m² slot is 3.025坪, which leaves 27.225坪. Then 1479萬 / 27.225
        // = 54.33, and the estimated slot price is flagged as an estimate.
        assertEquals("54.33 未登錄，估算為121萬 (此為估算的價格，僅供參考)", ((TextView) tx.findViewById(R.id.unit_price)).getText()
                + " " + ((TextView) tx.findViewById(R.id.parking_price)).getText()
                + " " + ((TextView) tx.findViewById(R.id.parking_price_flag)).getText());
    }
}
