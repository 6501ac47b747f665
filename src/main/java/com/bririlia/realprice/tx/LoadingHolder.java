/*
 * A row holder for a loading item that adds nothing to its base.
 */
package com.bririlia.realprice.tx;

import android.view.View;

class LoadingHolder extends TxHolder {
    LoadingHolder(View itemView) {
        super(itemView);
    }
}
