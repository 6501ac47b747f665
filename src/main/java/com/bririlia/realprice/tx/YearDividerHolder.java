/*
 * Holds the text view that shows a year divider row's year label.
 */
package com.bririlia.realprice.tx;

import android.view.View;
import android.widget.TextView;

import com.bririlia.realprice.R;

class YearDividerHolder extends TxHolder {

    final TextView year;

    YearDividerHolder(View itemView) {
        super(itemView);

        year = itemView.findViewById(R.id.year);
    }
}
