/*
 * Checks that AddressManager.queryBound keeps only addresses lying strictly inside the given
 * bounds.
 */
package com.bririlia.realprice.address;

import static org.junit.Assert.assertEquals;

import com.bririlia.realprice.api.Address;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AddressManagerTest {

    @Test
    public void queryBoundKeepsOnlyPointsStrictlyInside() {
        LatLngBounds bounds = new LatLngBounds(new LatLng(25.0, 121.5), new LatLng(25.1, 121.6));
        Address inside = address(25.05, 121.55);
        // Only the first point is inside: the next four lie on the south, north, west and east
        // edges, and the last lies north of the box. An inclusive comparison would let the edge
        // points through.
        ArrayList<Address> addresses = new ArrayList<>(Arrays.asList(inside, address(25.0, 121.55),
                address(25.1, 121.55), address(25.05, 121.5), address(25.05, 121.6), address(25.2, 121.55)));
        assertEquals(Arrays.asList(inside), AddressManager.queryBound(bounds, addresses));
    }

    /**
     * Builds an Address with only its coordinates set.
     */
    private static Address address(double lat, double lng) {
        Address address = new Address();
        address.lat = lat;
        address.lng = lng;
        return address;
    }
}
