/*
 * Plain data holder with public list fields: years, tp, area, rooms and unit prices, each with a
 * Medium counterpart, plus transaction counts; it has no logic.
 */
package com.bririlia.realprice.tx;

import java.util.ArrayList;

public class TxAnalysis {

    public ArrayList<Integer> years;

    public ArrayList<Integer> tp;
    public ArrayList<Float> area;
    public ArrayList<Float> rooms;
    public ArrayList<Float> unitPrices;
    public ArrayList<Integer> tpMedium;
    public ArrayList<Float> areaMedium;
    public ArrayList<Float> roomsMedium;
    public ArrayList<Float> unitPricesMedium;
    public ArrayList<Integer> numTxs;
}
