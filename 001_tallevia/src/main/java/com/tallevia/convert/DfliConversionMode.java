package com.tallevia.convert;

/**
 * Conversion modes of the older convert dialog. COMPARE_ALL runs every mode and lets the user
 * compare the results.
 */
public enum DfliConversionMode {
    SMOOTH,
    BALANCED,
    SHARP,
    COMPARE_ALL
}
