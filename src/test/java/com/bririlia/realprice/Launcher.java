/*
 * Prints a report of the first launch instead of asserting. It lists the camera, the loaded
 * addresses and how many of them show a dot on screen, the region summary chart's values, the
 * selected card and every visible text. A dot counts as drawn when the pixel at the address's
 * projected screen point differs from the top-left pixel, which is taken as the blank map colour.
 * The backend is stopped in finally, so a failed wait or exception still shuts it down.
 */
package com.bririlia.realprice;

import static com.bririlia.realprice.TestSupport.waitUntil;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.widget.Spinner;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.bririlia.realprice.address.AddressManager;
import com.bririlia.realprice.api.Address;
import com.bririlia.realprice.backend.BackendServer;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Starts the app as Android does (MyApplication, then MainActivity to resumed) against the backend
 * stand-in, answers the first-run country dialog with 台北市 as a user would, and prints what the
 * map screen shows. Run with: mvn -B -q test -Dtest=Launcher (kept out of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Started before any screen exists, so the activity's first requests have a server to
        // reach.
        BackendServer server = TestSupport.startBackend();
        try {
            // Android creates the manifest's providers before the first screen; Robolectric doesn't.
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
            Robolectric.setupContentProvider(PicassoProvider.class);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The first-run dialog is shown asynchronously once the activity is set up, so it is
            // polled for.
            waitUntil(() -> ShadowDialog.getLatestDialog() != null);

            Dialog dialog = ShadowDialog.getLatestDialog();
            Spinner spinner = dialog.findViewById(R.id.country_filter);
            System.out.println("First-run dialog (" + spinner.getCount() + " countries):\n"
                    + TestSupport.visibleText(dialog.getWindow().getDecorView()));
            spinner.setSelection(Arrays.asList(FilterActivity.COUNTRIES).indexOf("台北市"));
            System.out.println("Chosen: " + spinner.getSelectedItem() + "\n");
            // Applying saves the country and starts loading. The next wait polls until the loading
            // view is gone and the chart has data.
            dialog.findViewById(R.id.btn_apply).performClick();

            LineChart chart = activity.findViewById(R.id.region_summary_chart);
            waitUntil(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE
                    && chart.getData() != null);

            MapView mapView = activity.findViewById(R.id.map_view);
            // A one-element array lets the async callback store the map from a lambda, which can
            // only capture effectively final locals.
            GoogleMap[] map = new GoogleMap[1];
            mapView.getMapAsync(m -> map[0] = m);
            waitUntil(() -> map[0] != null);
            CameraPosition camera = map[0].getCameraPosition();
            System.out.println("Camera: " + camera.target + ", zoom " + camera.zoom);

            // A rendering of the whole activity; its pixels are compared below at each address's
            // projected screen point.
            Bitmap screen = TestSupport.render(activity);
            int loaded = AddressManager.getAddresses().size();
            int inView = 0;
            int drawn = 0;
            for (Address address : AddressManager.getAddresses()) {
                Point p = map[0].getProjection().toScreenLocation(new LatLng(address.lat, address.lng));
                // Addresses with a nonzero p are skipped, as are points outside the bitmap. For
                // example, x = -3 or x equal to the bitmap width is out, while x from 0 to width -
                // 1 is in.
                if (address.p != 0 || p.x < 0 || p.y < 0 || p.x >= screen.getWidth() || p.y >= screen.getHeight()) {
                    continue;
                }
                inView++;
                // Only the single pixel at the point is tested against the corner colour, so a dot
                // that happens to match the blank colour there is not counted.
                if (screen.getPixel(p.x, p.y) != screen.getPixel(0, 0)) {
                    drawn++;
                }
            }
            System.out.println("Addresses loaded: " + loaded + "; address dots drawn: " + drawn + " of the "
                    + inView + " addresses of no project in view");

            StringBuilder summary = new StringBuilder();
            // Only the first dataset is printed. Each x is cast to int and shown as the year, and
            // y is printed as the value in 萬/坪.
            ILineDataSet set = chart.getData().getDataSets().get(0);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                summary.append(" ").append((int) e.getX()).append(": ").append(e.getY());
            }
            System.out.println("Region summary (year: 萬/坪):" + summary);

            // Uses the address card when it is visible and otherwise the project card, whether or
            // not that card is visible.
            View card = activity.findViewById(R.id.selected_address_container).getVisibility() == View.VISIBLE
                    ? activity.findViewById(R.id.selected_address_container)
                    : activity.findViewById(R.id.selected_project_container);
            System.out.println("Selected card: " + TestSupport.visibleText(card).replace('\n', ' ').trim());
            System.out.println("\nScreen texts:\n" + TestSupport.visibleText(activity.getWindow().getDecorView()));
        } finally {
            server.stop();
        }
    }
}
