package com.zerog.ia.installer.util.mrj;

/**
 * A Mac OS four-character type code, such as a special folder type.
 */
public class MRJOSType {

    private final String code;

    public MRJOSType(String code) {
        this.code = code;
    }

    public String toString() {
        return code;
    }
}
