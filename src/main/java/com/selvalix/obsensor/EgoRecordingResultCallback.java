/*
 * Single-method listener that is passed an EgoRecordingResult.
 */
package com.selvalix.obsensor;

import com.selvalix.obsensor.types.EgoRecordingResult;

public interface EgoRecordingResultCallback {
    void onEgoRecordingResult(EgoRecordingResult result);
}
