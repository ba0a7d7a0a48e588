/*
 * Holds integer constants: DirectIO command codes, including paired set and get codes for QR and
 * micro QR error levels, and extended error codes built on a base of 10000.
 */
package com.belnonex.fit.jpos.util.fp510;

public interface IFP510Const {

    public static final int JPOS_FIT_DIO_BIN = 0;

    //--for DirectIO
    public static final int JPOS_FIT_DIO_SET_QRERRORLV = 20;
    public static final int JPOS_FIT_DIO_GET_QRERRORLV = 21;
    public static final int JPOS_FIT_DIO_SET_MICROQRERRORLV = 22;
    public static final int JPOS_FIT_DIO_GET_MICROQRERRORLV = 23;

    public static final int JPOS_FIT_DIO_NOT_ASB = 101;
    
    //for extended error
    public static final int FITERREXT = 10000; 
    /**
     * Each extended code is the base plus an offset, so JPOS_FIT_EPTR_FATAL is 10003 and
     * JPOS_FIT_EPTR_CUTTERJAM is 10008.
     */
    public static final int JPOS_FIT_EPTR_BLACKMARK = FITERREXT + 1; 
    public static final int JPOS_FIT_EPTR_FATAL = FITERREXT + 3; 
    public static final int JPOS_FIT_EPTR_OVERHEAT = FITERREXT + 6; 
    public static final int JPOS_FIT_EPTR_CUTTERJAM = FITERREXT + 8; 
    
}
