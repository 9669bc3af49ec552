/*
 * Single-method listener that takes an EgoStateReport as its argument.
 */
package com.selvalix.obsensor;

import com.selvalix.obsensor.types.EgoStateReport;

public interface EgoStateCallback {
    void onEgoState(EgoStateReport report);
}
