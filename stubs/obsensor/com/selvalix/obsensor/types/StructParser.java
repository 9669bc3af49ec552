// Stand-in for the camera SDK's StructParser: fills @StructField fields from device bytes, not the vendor's code.
package com.selvalix.obsensor.types;

import java.lang.reflect.Field;

public final class StructParser {
    private StructParser() {
    }

    /**
     * Reads each @StructField field of target from bytes, little-endian. A long takes the 1 to 8
     * bytes unsigned (bytes 01 00 00 00 give 1); a float takes 4 bytes of IEEE 754. False when bytes
     * is too short or a field has another type or size.
     */
    public static boolean parseBytes(Object target, byte[] bytes) {
        try {
            for (Field field : target.getClass().getDeclaredFields()) {
                StructField place = field.getAnnotation(StructField.class);
                if (place == null) {
                    continue;
                }
                int offset = place.offset();
                int size = place.size();
                if (offset < 0 || size < 1 || size > 8 || offset + size > bytes.length) {
                    return false;
                }
                long raw = 0;
                for (int i = offset + size - 1; i >= offset; i--) {
                    raw = raw << 8 | (bytes[i] & 0xFF);
                }
                field.setAccessible(true);
                if (field.getType() == long.class) {
                    field.setLong(target, raw);
                } else if (field.getType() == float.class && size == 4) {
                    field.setFloat(target, Float.intBitsToFloat((int) raw));
                } else {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            return false;
        }
    }
}
