/*
 * Serializable pair of an int count and a boolean hasLatest flag.
 */
package com.bririlia.realprice.api;

import java.io.Serializable;

public class RentalTxMetadata implements Serializable {
    public int count;
    public boolean hasLatest;
}
