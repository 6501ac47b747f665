package com.bririlia.realprice.api;

import java.util.ArrayList;

/**
 * One AnalysisData per building type found in the region.
 */
public class RegionAnalysis {
    public ArrayList<AnalysisData> type_data;
}
