package com.bririlia.realprice.api;

/**
 * Yearly average unit price of a region: y[i] is a year, py[i] its average in 萬/坪.
 */
public class RegionSummary {
    public int[] y;
    public float[] py;
}
