/*
 * Checks that CountryBounds maps a point to the country whose outline holds it, once its asset has
 * loaded asynchronously. Also checks that every listed country's center falls inside that
 * country's own outline.
 */
package com.bririlia.realprice.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bririlia.realprice.FilterActivity;
import com.bririlia.realprice.TestSupport;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryBoundsTest {

    @Test
    public void locateCountryTakesTheFirstCountryInListOrderWhosePolygonHoldsThePoint() {
        CountryBounds.loadFromAsset(RuntimeEnvironment.getApplication());
        LatLng taipei = new LatLng(25.031, 121.552);
        // The asset has loaded once the Taipei point resolves.
        TestSupport.waitUntil(() -> CountryBounds.locateCountry(taipei) != null);
        // 新北市's coarse outline surrounds 台北市, which comes first in "countries".
        assertEquals("台北市", CountryBounds.locateCountry(taipei));
        assertEquals("新北市", CountryBounds.locateCountry(new LatLng(25.06, 121.75)));
        // A point out at sea matches no outline, and null input gives null.
        assertNull(CountryBounds.locateCountry(new LatLng(24.0, 122.5)));
        assertNull(CountryBounds.locateCountry(null));
    }

    @Test
    public void everyCountryCenterLiesInThatCountry() {
        // Otherwise the camera, sent to a chosen country's center, would switch the filter away.
        LocationCenters.loadFromAsset(RuntimeEnvironment.getApplication());
        CountryBounds.loadFromAsset(RuntimeEnvironment.getApplication());
        TestSupport.waitUntil(() -> LocationCenters.getCenter("連江縣") != null
                && CountryBounds.locateCountry(new LatLng(25.031, 121.552)) != null);
        // Each name in FilterActivity.COUNTRIES must map back to itself through its center.
        for (String country : FilterActivity.COUNTRIES) {
            assertEquals(country, CountryBounds.locateCountry(LocationCenters.getCenter(country)));
        }
    }
}
