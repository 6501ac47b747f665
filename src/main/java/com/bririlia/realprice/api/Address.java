package com.bririlia.realprice.api;

/**
 * One address with transactions, as the backend lists it. p is the project id, 0 when the address
 * belongs to no project; lat 0 means no coordinates.
 */
public class Address {
    public String addr;
    public double lat;
    public double lng;
    public int p;

    /**
     * Client-side cache of VisitedAddressManager (1 visited, -1 not, 0 unknown), never sent or
     * stored as JSON.
     */
    public transient int visited;
}
