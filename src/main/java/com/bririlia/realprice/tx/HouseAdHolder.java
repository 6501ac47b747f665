/*
 * A list row holder that binds a house ad into its item view by passing it to AdUtils with a fixed
 * tag string.
 */
package com.bririlia.realprice.tx;

import android.view.View;

import com.bririlia.realprice.utils.AdUtils;
import com.bririlia.realprice.utils.houseads.HouseAd;

class HouseAdHolder extends TxHolder {
    HouseAdHolder(View itemView) {
        super(itemView);
    }

    void bind(HouseAd ad) {
        AdUtils.bindHouseAd(itemView, ad, "na_tx_list_filtered");
    }
}
