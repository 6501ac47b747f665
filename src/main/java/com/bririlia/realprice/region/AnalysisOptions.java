/*
 * Holds the two chart toggles that the activity posts as one event.
 */
package com.bririlia.realprice.region;

public class AnalysisOptions {
    public boolean showAllAges;
    public boolean medianOrAvg;
}
