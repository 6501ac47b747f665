/*
 * Drives ReportProblemsActivity as a transaction list's report button opens it, against the local
 * test backend. Setup stores the country, push token and reporter details. It starts
 * TxListActivity with a project, clicks its report button and builds the report activity from the
 * intent that was started. It then waits until the map is ready and the project name is filled in.
 * Tests tap the map to move the pin, confirm or cancel through the submit dialog, and read the
 * parameters of the projects/report-problems request that the backend records.
 */
package com.bririlia.realprice.projects;

import static com.bririlia.realprice.TestSupport.visibleText;
import static com.bririlia.realprice.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bririlia.realprice.R;
import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.backend.BackendServer;
import com.bririlia.realprice.tx.TxListActivity;
import com.bririlia.realprice.utils.PrefUtils;
import com.bririlia.realprice.utils.SettingUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ReportProblemsActivityTest {

    private BackendServer mServer;
    private Application mApp;
    private Activity mActivity;
    private GoogleMap mMap;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startBackend();
        mApp = RuntimeEnvironment.getApplication();
        SettingUtils.setFilterRule(mApp, "country", "台北市");
        SettingUtils.setFcmToken(mApp, "token-1");
        // These stored reporter details should prefill the form, and the first test checks that an
        // edited name is saved back.
        PrefUtils.setString(mApp, null, "reporter_name", "王小明");
        PrefUtils.setString(mApp, null, "reporter_email", "ming@example.com");

        // The transaction list of 吳興晴苑, as a project row opens it, and its report button.
        Intent txIntent = new Intent(mApp, TxListActivity.class)
                .putExtra("lat", 25.0302).putExtra("lng", 121.5588)
                .putExtra("project", "{\"id\": \"102\", \"name\": \"吳興晴苑\", \"company\": \"晴苑開發\", "
                        + "\"lat\": 25.0302, \"lng\": 121.5588}");
        // Reaching the report activity through TxListActivity's button means it gets exactly the
        // intent that screen builds.
        Activity txList = Robolectric.buildActivity(TxListActivity.class, txIntent).setup().get();
        txList.findViewById(R.id.btn_report).performClick();
        Intent report = shadowOf(txList).getNextStartedActivity();
        mActivity = Robolectric.buildActivity(ReportProblemsActivity.class, report).setup().get();
        MapView mapView = mActivity.findViewById(R.id.map_view);
        // The map arrives asynchronously, so mMap stays null until this callback runs, and the
        // wait below depends on that.
        mapView.getMapAsync(map -> mMap = map);
        waitUntil(() -> mMap != null && text(R.id.edt_project_name).length() > 0);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Taps the map 150 px right of and 100 px above its centre; answers where that is. */
    private LatLng tapMap() {
        MapView mapView = mActivity.findViewById(R.id.map_view);
        // The offset keeps the tapped point away from the camera target, so the sent coordinates
        // can be told apart from the project's.
        Point point = new Point(mapView.getWidth() / 2 + 150, mapView.getHeight() / 2 - 100);
        // Converts the screen point to coordinates before the tap, giving the value the report is
        // expected to send.
        LatLng latLng = mMap.getProjection().fromScreenLocation(point);
        long t = SystemClock.uptimeMillis();
        // A press and then a release at the same spot 50 ms later.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        return latLng;
    }

    /**
     * button is a DialogInterface button constant. Each submit first shows a confirmation dialog,
     * and in these tests only the positive button leads to a request.
     */
    private void submit(int button) {
        mActivity.findViewById(R.id.btn_submit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleText(dialog.getWindow().getDecorView()).contains("是否要送出表單?"));
        dialog.getButton(button).performClick();
    }

    private Map<String, String> waitForReport() {
        // The request is sent in the background, and the parameters of the first matching recorded
        // request are returned.
        waitUntil(() -> mServer.getRecorded().stream().anyMatch(r -> r.path.equals("projects/report-problems")));
        return mServer.getRecorded().stream().filter(r -> r.path.equals("projects/report-problems"))
                .collect(Collectors.toList()).get(0).params;
    }

    @Test
    public void aTappedPinIsReportedWithTheForm() {
        // The form and the pin start from the project.
        assertEquals("吳興晴苑", text(R.id.edt_project_name));
        assertEquals("晴苑開發", text(R.id.edt_project_company));
        assertEquals("王小明", text(R.id.edt_reporter_name));
        assertEquals("ming@example.com", text(R.id.edt_reporter_email));
        assertEquals(new LatLng(25.0302, 121.5588), mMap.getCameraPosition().target);
        // The camera starts centred on the project at zoom 19.
        assertEquals(19f, mMap.getCameraPosition().zoom, 0f);

        LatLng pin = tapMap();
        ((EditText) mActivity.findViewById(R.id.edt_comment)).setText("位置標錯了");
        ((EditText) mActivity.findViewById(R.id.edt_reporter_name)).setText("林大華");
        submit(DialogInterface.BUTTON_POSITIVE);

        Map<String, String> params = waitForReport();
        assertEquals("102", params.get("project_id"));
        assertEquals("吳興晴苑", params.get("project_name"));
        assertEquals("位置標錯了", params.get("comment"));
        assertEquals("林大華", params.get("reporter_name"));
        assertEquals("token-1", params.get("token"));
        // The sent coordinates are those of the tapped point, not the project's.
        assertEquals(pin.latitude, Double.parseDouble(params.get("lat")), 1e-9);
        assertEquals(pin.longitude, Double.parseDouble(params.get("lng")), 1e-9);

        // After a successful send, submit is disabled and dimmed to half alpha and reset is
        // disabled too.
        waitUntil(() -> !mActivity.findViewById(R.id.btn_submit).isEnabled());
        assertEquals("已收到您回報的問題，我們會盡快處理。", ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.findViewById(R.id.btn_reset).isEnabled());
        assertEquals(0.5f, mActivity.findViewById(R.id.btn_submit).getAlpha(), 0f);
        // The edited reporter name replaces the stored one.
        assertEquals("林大華", PrefUtils.getString(mApp, null, "reporter_name", null));
    }

    @Test
    public void resetRestoresTheProjectAndCancelSendsNothing() {
        tapMap();
        ((EditText) mActivity.findViewById(R.id.edt_comment)).setText("草稿");
        // Cancelling sends nothing, and the count check below shows only one request arrives in
        // total.
        submit(DialogInterface.BUTTON_NEGATIVE);

        // Reset clears the comment and puts the pin back on the project, so the later send carries
        // the project's coordinates despite the earlier tap.
        mActivity.findViewById(R.id.btn_reset).performClick();
        assertEquals("", text(R.id.edt_comment));
        submit(DialogInterface.BUTTON_POSITIVE);

        Map<String, String> params = waitForReport();
        assertEquals(1, mServer.getRecorded().stream().filter(r -> r.path.equals("projects/report-problems")).count());
        assertEquals(25.0302, Double.parseDouble(params.get("lat")), 1e-9);
        assertEquals(121.5588, Double.parseDouble(params.get("lng")), 1e-9);
    }

    @Test
    public void withoutAProjectTheFormIsSentWithoutAnId() {
        // An intent without a project extra leaves the name empty. The test fills it in, and the
        // request then carries no project_id.
        mActivity = Robolectric.buildActivity(ReportProblemsActivity.class,
                new Intent(mApp, ReportProblemsActivity.class)).setup().get();
        ((EditText) mActivity.findViewById(R.id.edt_project_name)).setText("新案");
        submit(DialogInterface.BUTTON_POSITIVE);

        Map<String, String> params = waitForReport();
        assertNull(params.get("project_id"));
        assertEquals("新案", params.get("project_name"));
    }
}
