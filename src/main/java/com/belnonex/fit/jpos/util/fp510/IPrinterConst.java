/*
 * Collects the fixed values of a receipt printer driver in one interface, which classes implement
 * so they can use the values unqualified, as LogicalDevice does. The values cover control bytes,
 * dot geometry, line widths and character counts for each paper size, chunk sizes for each
 * interface, error texts, bitmap and barcode limits, and timeouts. Barcode settings come in two
 * code sets, JavaPOS-style and internal, and the two use different numbers. Code that maps one set
 * to the other must therefore translate each value. The list ends with the property keys that name
 * printer models.
 */
package com.belnonex.fit.jpos.util.fp510;

public interface IPrinterConst {
    /**
     * ESC, CR, LF and space as ASCII byte values.
     */
    public static final byte G_ESC = 0x1B;
    public static final byte G_CR = 0x0D;
    public static final byte G_LF = 0x0A;
    public static final byte G_SPC = 0x20;
    
    /**
     * With 0.125 mm dots, one inch holds 25.4 / 0.125 = 203.2 dots.
     */
    public static final double G_INCH = 25.4;                       // 1 inch [mm]
    public static final double G_DOTWIDTH = 0.125;                  // dot width [mm]
    public static final double G_DOTHEIGHT = 0.125;                 // dot height [mm]

    public static final int  G_MINLINESPACING = 16;
    public static final int  G_MAXLINESPACING = 127;

    /**
     * Read as a dot count, this is 96 × 0.125 mm = 12 mm.
     */
    public static final double G_DOTSTOPAPERCUT = 96.0;

    // Printable line width in dots, by paper width / print width
    public static final int G_LINEWIDTH_83_53 = 640;
    /**
     * Converted with G_DOTWIDTH, these widths are 80, 72, 64, 54.5, 52.5, 48 and 45 mm of
     * printable line; for example, 576 × 0.125 = 72.
     */
    public static final int G_LINEWIDTH_80_48 = 576;
    public static final int G_LINEWIDTH_80_42 = 512;
    public static final int G_LINEWIDTH_60_36 = 436;
    public static final int G_LINEWIDTH_58_35 = 420;
    public static final int G_LINEWIDTH_58_32 = 384;
    public static final int G_LINEWIDTH_50_30 = 360;
    
    // Characters per line, by paper width / print width
    public static final String G_CHARSLIST_83_53 = "53,64,80";
    /**
     * Every group follows one pattern. The default is the first entry of the comma-separated list
     * and the max is its last entry. The NOFONTC list drops the last entry, and its max becomes
     * the new last entry. Dividing the line width by the counts gives about 12, 10 and 8 dots per
     * character, for example 640 / 53 ≈ 12, 640 / 64 = 10 and 640 / 80 = 8, which matches the HRI
     * widths below.
     */
    public static final int G_CHARSDEFAULT_83_53 = 53;
    public static final int G_CHARSMAX_83_53 = 80;
    public static final String G_CHARSLIST_NOFONTC_83_53 = "53,64";
    public static final int G_CHARSMAX_NOFONTC_83_53 = 64;
    
    public static final String G_CHARSLIST_80_48 = "48,57,72";
    public static final int G_CHARSDEFAULT_80_48 = 48;
    public static final int G_CHARSMAX_80_48 = 72;
    public static final String G_CHARSLIST_NOFONTC_80_48 = "48,57";
    public static final int G_CHARSMAX_NOFONTC_80_48 = 57;
    
    public static final String G_CHARSLIST_80_42 = "42,51,64";
    public static final int G_CHARSDEFAULT_80_42 = 42;
    public static final int G_CHARSMAX_80_42 = 64;
    public static final String G_CHARSLIST_NOFONTC_80_42 = "42,51";
    public static final int G_CHARSMAX_NOFONTC_80_42 = 51;
    
    public static final String G_CHARSLIST_60_36 = "36,43,54";
    public static final int G_CHARSDEFAULT_60_36 = 36;
    public static final int G_CHARSMAX_60_36 = 54;
    public static final String G_CHARSLIST_NOFONTC_60_36 = "36,43";
    public static final int G_CHARSMAX_NOFONTC_60_36 = 43;
    
    public static final String G_CHARSLIST_58_35 = "35,42,52";
    public static final int G_CHARSDEFAULT_58_35 = 35;
    public static final int G_CHARSMAX_58_35 = 52;
    public static final String G_CHARSLIST_NOFONTC_58_35 = "35,42";
    public static final int G_CHARSMAX_NOFONTC_58_35 = 42;
    
    public static final String G_CHARSLIST_58_32 = "32,38,48";
    public static final int G_CHARSDEFAULT_58_32 = 32;
    public static final int G_CHARSMAX_58_32 = 48;
    public static final String G_CHARSLIST_NOFONTC_58_32 = "32,38";
    public static final int G_CHARSMAX_NOFONTC_58_32 = 38;
    
    /**
     * The 58_30 group holds the same values as the 50_30 group, but they are separate constants,
     * so changing one does not change the other.
     */
    public static final String G_CHARSLIST_58_30 = "30,36,45";
    public static final int G_CHARSDEFAULT_58_30 = 30;
    public static final int G_CHARSMAX_58_30 = 45;
    public static final String G_CHARSLIST_NOFONTC_58_30 = "30,36";
    public static final int G_CHARSMAX_NOFONTC_58_30 = 36;

    public static final String G_CHARSLIST_50_30 = "30,36,45";
    public static final int G_CHARSDEFAULT_50_30 = 30;
    public static final int G_CHARSMAX_50_30 = 45;
    public static final String G_CHARSLIST_NOFONTC_50_30 = "30,36";
    public static final int G_CHARSMAX_NOFONTC_50_30 = 36;

    /**
     * There is one value for each interface type in G_DEVICE_SERIAL, G_DEVICE_USB and
     * G_DEVICE_PARALLEL; USB gets the largest and serial the smallest.
     */
    public static final int G_COMMSENDSIZE_SER = 256;
    public static final int G_COMMSENDSIZE_USB = 2048;
    public static final int G_COMMSENDSIZE_PAR = 1024;

    // Error messages
    public static final String G_ERRMSG_HEADHOT       = "Head Hot";
    public static final String G_ERRMSG_COVEROPEN     = "Cover Open";
    public static final String G_ERRMSG_PAPEREND      = "Paper End";
    public static final String G_ERRMSG_BLACKMARK     = "Black Mark Error";
    public static final String G_ERRMSG_FATAL         = "Fatal Error";
    public static final String G_ERRMSG_OFFLINE       = "Power Off or Offline ";
    public static final String G_ERRMSG_CUTTERJAM     = "Cutter Jam";
    
    /**
     * This has the same value as G_BITIMAGE_MAX_VLINE. G_BITIMAGE_MAX_VLINE_2C is exactly half of
     * it (831), which is also the PDF417 maximum height and width.
     */
    public static final int G_ROTATE_MAX_WIDTH = 1662;

    // HRI character size
    public static final int G_HRI_WIDTH_12 = 12;
    /**
     * Widths pair with heights by suffix: widths 12 and 10 both use height 24, and width 8 uses
     * height 16.
     */
    public static final int G_HRI_WIDTH_10 = 10;
    public static final int G_HRI_WIDTH_8  = 8;
    public static final int G_HRI_HEIGHT_12 = 24;
    public static final int G_HRI_HEIGHT_10 = 24;
    public static final int G_HRI_HEIGHT_8 = 16;
    
    // Maximum download size
    public static final int G_MAXDOWNLOADSIZE = 65524;
    
    // Bit image
    public static final int G_BITMAPNO_MIN = 1;
    /**
     * Regular bitmap numbers run from 1 to 20 inclusive; G_BITMAPNO_L1 is one past that maximum,
     * so it cannot equal a regular number.
     */
    public static final int G_BITMAPNO_MAX = 20;
    public static final int G_BITMAPNO_L1 = 21;
    public static final int G_BITMAP_SIZEWAITTIME = 500; // [ms]
    public static final int G_BITMAP_ADDSIZE = 24;
    public static final int G_BITMAP_SWAP1 = 1;
    public static final int G_BITMAP_SWAP1_KC1 = 0x4C;
    public static final int G_BITMAP_SWAP1_KC2 = 0x31;
    public static final int G_BITMAP_SWAP2 = 0x1066;
    /**
     * Both key bytes of the second swap equal G_SPC.
     */
    public static final int G_BITMAP_SWAP2_KC1 = 0x20;
    public static final int G_BITMAP_SWAP2_KC2 = 0x20;

    // Map modes
    public static final int G_PTR_MM_DOTS      = 1;
    /**
     * The map modes, the station and the bitmap alignment use the same numbers as the JavaPOS
     * POSPrinter constants, so values from a JavaPOS caller can be compared with them directly.
     */
    public static final int G_PTR_MM_TWIPS     = 2;
    public static final int G_PTR_MM_ENGLISH   = 3;
    public static final int G_PTR_MM_METRIC    = 4;
    
    // Station
    public static final int G_PTR_S_RECEIPT = 2;
    
    // Bitmap alignment
    public static final int G_PTR_BM_LEFT = -1;
    public static final int G_PTR_BM_CENTER = -2;
    public static final int G_PTR_BM_RIGHT = -3;

    // Internal barcode types
    public static final int G_BARCODE_UPCA = 0;
    /**
     * The internal types run without gaps from 0 to 11, unlike the JavaPOS codes below, which
     * start at 101, so every mapping must translate the value.
     */
    public static final int G_BARCODE_UPCE = 1;
    public static final int G_BARCODE_JAN13 = 2;
    public static final int G_BARCODE_JAN8 = 3;
    public static final int G_BARCODE_CODE39 = 4;
    public static final int G_BARCODE_ITF = 5;
    public static final int G_BARCODE_CODABAR = 6;
    public static final int G_BARCODE_CODE93 = 7;
    public static final int G_BARCODE_CODE128 = 8;
    public static final int G_BARCODE_PDF417 = 9;
    public static final int G_BARCODE_QRCODE = 10;
    public static final int G_BARCODE_UQRCODE = 11;

    // JavaPOS barcode symbologies
    public static final int G_PTR_BCS_UPCA = 101;
    /**
     * JAN8/EAN8 and JAN13/EAN13 are aliases with equal values, so a switch over these codes can
     * list only one name from each pair; duplicate case labels do not compile.
     */
    public static final int G_PTR_BCS_UPCE = 102;
    public static final int G_PTR_BCS_JAN8 = 103;
    public static final int G_PTR_BCS_EAN8 = 103;
    public static final int G_PTR_BCS_JAN13 = 104;
    public static final int G_PTR_BCS_EAN13 = 104;
    public static final int G_PTR_BCS_TF = 105;
    public static final int G_PTR_BCS_ITF = 106;
    public static final int G_PTR_BCS_Codabar = 107;
    public static final int G_PTR_BCS_Code39 = 108;
    public static final int G_PTR_BCS_Code93 = 109;
    public static final int G_PTR_BCS_Code128 = 110;
    public static final int G_PTR_BCS_UPCA_S = 111;
    public static final int G_PTR_BCS_UPCE_S = 112;
    public static final int G_PTR_BCS_UPCD1 = 113;
    public static final int G_PTR_BCS_UPCD2 = 114;
    public static final int G_PTR_BCS_UPCD3 = 115;
    public static final int G_PTR_BCS_UPCD4 = 116;
    public static final int G_PTR_BCS_UPCD5 = 117;
    public static final int G_PTR_BCS_EAN8_S = 118;
    public static final int G_PTR_BCS_EAN13_S = 119;
    public static final int G_PTR_BCS_EAN128 = 120;
    public static final int G_PTR_BCS_OCRA = 121;
    public static final int G_PTR_BCS_OCRB = 122;
    public static final int G_PTR_BCS_Code128_Parsed = 123;
    public static final int G_PTR_BCS_RSS14 = 131;
    public static final int G_PTR_BCS_RSS_EXPANDED = 132;
    public static final int G_PTR_BCS_PDF417 = 201;
    public static final int G_PTR_BCS_MAXICODE = 202;
    public static final int G_PTR_BCS_QRCODE = 204;
    public static final int G_PTR_BCS_UQRCODE = 205;

    public static final int G_PTR_BCS_OTHER = 501;

    // JavaPOS barcode alignment
    public static final int G_PTR_BC_LEFT = -1;
    /**
     * JavaPOS alignment is -1 left, -2 center and -3 right, while the internal set at
     * G_BARCODE_RIGHT swaps the ends: -1 is right and -2 is left.
     */
    public static final int G_PTR_BC_CENTER = -2;
    public static final int G_PTR_BC_RIGHT = -3;

    // JavaPOS HRI position
    public static final int G_PTR_BC_TEXT_NONE = -11;
    /**
     * JavaPOS HRI positions are -11 to -13, while the internal ones at G_BARCODEHRI_NONE are 1 to
     * 3, in the same none, above, below order.
     */
    public static final int G_PTR_BC_TEXT_ABOVE = -12;
    public static final int G_PTR_BC_TEXT_BELOW = -13;

    // Internal barcode alignment
    public static final int G_BARCODE_RIGHT = -1;
    public static final int G_BARCODE_LEFT = -2;
    public static final int G_BARCODE_CENTER = -3;

    // Internal barcode rotation
    public static final int G_BARCODE_NORMAL = 1;
    /**
     * Only NORMAL has the same value (1) as G_PTR_RP_NORMAL. The internal order is left, right,
     * then 180, while the JavaPOS codes 257 and 258 put right before left.
     */
    public static final int G_BARCODE_LEFT90 = 2;
    public static final int G_BARCODE_RIGHT90 = 3;
    public static final int G_BARCODE_ROTATE180 = 4;

    // Internal HRI position
    public static final int G_BARCODEHRI_NONE = 1;
    public static final int G_BARCODEHRI_ABOVE = 2;
    public static final int G_BARCODEHRI_BELOW = 3;

    // JavaPOS rotation
    public static final int G_PTR_RP_NORMAL = 1;
    /**
     * 257, 258 and 259 are 0x101, 0x102 and 0x103.
     */
    public static final int G_PTR_RP_RIGHT90 = 257;
    public static final int G_PTR_RP_LEFT90 = 258;
    public static final int G_PTR_RP_ROTATE180 = 259;
    
    // Bit image line limits
    public static final int G_BITIMAGE_MAX_VLINE = 1662;
    public static final int G_BITIMAGE_MAX_VLINE_2C = 831;
    public static final int G_BITIMAGE_MAX_VLINE_SET = 2304;
    
    // Firmware update
    public static final int G_FIRMWARE_TIMEOUT = 6000;
    public static final int G_FARM_SEND_TIMEOUT = 3000;
    public static final int G_FARM_BLOCKSIZE = 5120;
    public static final int OPOS_SUE_UF_FAILED_DEV_OK = 2201;
    public static final int G_FARM_PROG_COMPLETE = 100;

    public static final int G_FARM_RGET_TIMEOUT = 12000;

    public static final int G_RESET_WAITTIME = 5000;

    // Send queue
    public static final int G_OUTPUTID_MAX = 65535;
    public static final int G_RECEIVE_MAX = 1024;
    
    // Device interface types
    public static final int G_DEVICE_SERIAL     = 1;
    public static final int G_DEVICE_PARALLEL   = 2;
    public static final int G_DEVICE_USB        = 3;
    
    // PDF417 size limits
    public static final int G_PDF417_MINHEIGHT = 12;
    public static final int G_PDF417_MAXHEIGHT = 831;
    public static final int G_PDF417_MINWIDTH = 172;
    public static final int G_PDF417_MAXWIDTH = 831;
    
    // QR code minimum size
    public static final int G_QRCODE_MIN_DOT = 21;
    public static final int G_UQRCODE_MIN_DOT = 11;

    // Printer model property names
    public static final String G_PR_1000 = "FP1000";
    /**
     * LogicalDevice reads these as property keys from a JposEntry and parses each value as a
     * boolean.
     */
    public static final String G_PR_510II = "FP510II";
    public static final String G_PR_2000 = "FP2000";
    public static final String G_PR_2200 = "FP2200";
}
