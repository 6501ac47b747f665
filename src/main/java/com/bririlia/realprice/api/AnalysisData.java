package com.bririlia.realprice.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Yearly figures of one building type. Every series is parallel to years; 0 means no data. The
 * _m series are medians, the others averages; the _10y series count only buildings at most 10
 * years old when sold. up is in 萬/坪, tp in 萬, area in 坪.
 */
public class AnalysisData implements Serializable {
    public String type;
    public int tx_sum;
    public ArrayList<Integer> years;
    public ArrayList<Integer> tx;
    public ArrayList<Integer> tx_10y;
    public ArrayList<Float> up;
    public ArrayList<Float> up_10y;
    public ArrayList<Float> up_m;
    public ArrayList<Float> up_m_10y;
    public ArrayList<Integer> tp;
    public ArrayList<Integer> tp_10y;
    public ArrayList<Integer> tp_m;
    public ArrayList<Integer> tp_m_10y;
    public ArrayList<Float> area;
    public ArrayList<Float> area_10y;
    public ArrayList<Float> area_m;
    public ArrayList<Float> area_m_10y;
}
