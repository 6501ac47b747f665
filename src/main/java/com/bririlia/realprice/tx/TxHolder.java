/*
 * Common ViewHolder base that lets header and item rows share one adapter type; it adds nothing
 * else.
 */
package com.bririlia.realprice.tx;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class TxHolder extends RecyclerView.ViewHolder {

    TxHolder(View v) {
        super(v);
    }
}
