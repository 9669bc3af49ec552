package com.selvalix.obsensor;

import com.selvalix.obsensor.types.ConvertFormat;

public class FormatConvertFilter extends Filter{

    public FormatConvertFilter() {
        super(nCreate());
    }

    /**
     * Set the format conversion type
     *
     * @param formatType The format conversion type
     */
    public void setFormatType(ConvertFormat formatType) {
        throwInitializeException();
        // The enum's numeric value is stored under "convertType". A null formatType throws
        // NullPointerException.
        setConfigValue("convertType", formatType.value());
    }

    private static native long nCreate();

    private static native void nSetFormatConvertType(int formatType, long handle);
}
