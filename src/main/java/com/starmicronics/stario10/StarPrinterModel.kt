package com.starmicronics.stario10

/**
 * Printer model enum.
 */
enum class StarPrinterModel {
    /**
     * Unknown.
     */
    Unknown,

    /**
     * TSP650II.
     */
    TSP650II,

    /**
     * TSP700II.
     */
    TSP700II,

    /**
     * TSP800II.
     */
    TSP800II,

    /**
     * FVP10.
     */
    FVP10,

    /**
     * Some constants have no doc comment. Each ordinal follows declaration order, so inserting an
     * entry shifts the ordinals of all later ones.
     */
    TSP100U,

    TSP100GT,

    TSP100ECO,

    TSP100LAN,

    /**
     * TSP100III.
     */
    TSP100IIIW,

    /**
     * TSP100III.
     */
    TSP100IIILAN,

    /**
     * TSP100III.
     */
    TSP100IIIBI,

    /**
     * TSP100III.
     */
    TSP100IIIU,

    /**
     * TSP100IV.
     */
    TSP100IV,

    /**
     * mPOP.
     */
    mPOP,

    /**
     * mC-Print2.
     */
    mC_Print2,

    /**
     * mC-Print3.
     */
    mC_Print3,

    SM_S210i,

    SM_S230i,

    SM_T300,

    SM_T300i,

    SM_T400i,

    /**
     * SM-L200.
     */
    SM_L200,

    /**
     * SM-L300.
     */
    SM_L300,

    /**
     * BSC10.
     */
    BSC10,

    /**
     * TSP43.
     */
    TSP043,

    SP700,

    TUP500,

    SK1_2xx,

    SK1_3xx
}
