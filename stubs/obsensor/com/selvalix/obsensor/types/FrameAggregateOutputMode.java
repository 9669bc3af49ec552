// Stand-in for the camera SDK's FrameAggregateOutputMode: how frames are grouped into sets, not the vendor's code.
package com.selvalix.obsensor.types;

public enum FrameAggregateOutputMode {
    /** Each frame set carries the frames of one stream as they come, not one frame per stream. */
    OB_FRAME_AGGREGATE_OUTPUT_DISABLE
}
