/*
 * Header row holder for a transaction list, exposing the analysis button group and the up_chart
 * scatter chart; it extends TxHolder so headers and items can share one adapter.
 */
package com.bririlia.realprice.tx;

import android.view.View;
import android.view.ViewGroup;

import com.bririlia.realprice.R;
import com.github.mikephil.charting.charts.ScatterChart;

class TxGroupHeaderHolder extends TxHolder {

    final ViewGroup btnAnalysis;
    final ScatterChart upChart;

    TxGroupHeaderHolder(View v) {
        super(v);
        btnAnalysis = v.findViewById(R.id.btn_analysis);
        upChart = v.findViewById(R.id.up_chart);
    }
}
