/*
 * Caches the views of one transaction list row: the date, a labels area with latest and presale
 * markers, price, unit price, building area, rooms, floors, a parking indicator and the price
 * change. The lookups run once when the row is created, so binding reuses them. The fields are
 * final and package-private, so code in this package reads them directly.
 */
package com.bririlia.realprice.tx;

import android.view.View;
import android.widget.TextView;

import com.bririlia.realprice.R;

class TxItemHolder extends TxHolder {

    final TextView transactionDate;
    final View labels;
    final View latest;
    final View presale;
    final TextView price;
    final TextView unitPrice;
    final TextView buildingArea;
    final TextView buildingRooms;
    final TextView floors;
    final TextView hasParkingSlot;
    final TextView priceDiff;

    TxItemHolder(View v) {
        super(v);
        transactionDate = v.findViewById(R.id.transaction_date);
        labels = v.findViewById(R.id.labels);
        latest = v.findViewById(R.id.latest);
        presale = v.findViewById(R.id.presale);
        price = v.findViewById(R.id.price);
        unitPrice = v.findViewById(R.id.unit_price);
        buildingArea = v.findViewById(R.id.building_area);
        buildingRooms = v.findViewById(R.id.building_rooms);
        floors = v.findViewById(R.id.floors);
        hasParkingSlot = v.findViewById(R.id.has_parking_slot);
        priceDiff = v.findViewById(R.id.price_diff);
    }
}
