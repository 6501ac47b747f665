package com.bririlia.realprice.tx;

import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.api.Transaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gson writes this to a file in TxListFragment, and the adapter posts it sticky on EventBus.
 */
public class TxPayload implements Serializable {
    double lat;
    double lng;
    ArrayList<Transaction.TxGroup> txGroups;
    Transaction.TxGroup txGroup;
    HashMap<String, ArrayList<Transaction>> txsSameAddr;
    HashMap<String, Double> parkingSlotUnitPrices;
    String[] addrArr;
    public ProjectData.Project project;
    // Rental query read by tx.rental.RentalTxListActivity: a project id, or a country with a
    // Base64 address list.
    public String rentalQueryProjectId;
    public String rentalQueryCountry;
    public String rentalQueryAddrsBase64;
}
