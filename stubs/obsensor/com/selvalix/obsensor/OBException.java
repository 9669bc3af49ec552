// Stand-in for the camera SDK's OBException: the error the simulated EGO raises, not the vendor's code.
package com.selvalix.obsensor;

public class OBException extends RuntimeException {
    public OBException(String message) {
        super(message);
    }
}
