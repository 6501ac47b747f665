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
    ProjectData.Project project;
}
