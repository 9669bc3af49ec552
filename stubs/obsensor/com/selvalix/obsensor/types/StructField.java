// Stand-in for the camera SDK's StructField: where a field lies in a device struct, not the vendor's code.
package com.selvalix.obsensor.types;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The field's bytes: size bytes from offset, little-endian. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StructField {
    int offset();

    int size();
}
