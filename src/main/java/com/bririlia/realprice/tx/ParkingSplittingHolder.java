/*
 * A row holder that looks up a SwitchView once at construction and exposes it to callers.
 */
package com.bririlia.realprice.tx;

import android.view.View;

import com.bririlia.realprice.R;
import com.bririlia.realprice.region.SwitchView;

class ParkingSplittingHolder extends TxHolder {
    final SwitchView switchView;

    ParkingSplittingHolder(View itemView) {
        super(itemView);
        switchView = itemView.findViewById(R.id.switch_parking_splitting);
    }
}
