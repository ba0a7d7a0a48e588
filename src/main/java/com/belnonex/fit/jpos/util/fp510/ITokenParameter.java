/*
 * Defines integer token codes, each formed as an offset added to M_TK_BASE, so HEADER is 100, BOLD
 * 104 and COMMAND 201. The offsets fall into separate bands: 0 to 29, 50 to 58, 100 to 101, 201 to
 * 205, 301 to 308 and 401 to 402, plus a 9000 range. Every resulting value is distinct, so a code
 * identifies exactly one constant.
 */
package com.belnonex.fit.jpos.util.fp510;

public interface ITokenParameter {

    public static final int M_TK_BASE = 100;
    public static final int M_TK_HEADER = (M_TK_BASE + 0);
    public static final int M_TK_DATA = (M_TK_BASE + 1);
    public static final int M_TK_TOPLOGO =      (M_TK_BASE + 2);
    public static final int M_TK_BOTTOMLOGO = (M_TK_BASE + 3);
    public static final int M_TK_BOLD =         (M_TK_BASE + 4);
    /**
     * A _VOID code is its matching code plus 9000: BOLD 104 pairs with BOLD_VOID 9104, and ITALIC,
     * REVERSE, STRIKEOUT, SUBSCRIPT and SUPERSCRIPT follow the same rule, so subtracting 9000
     * recovers the matching code.
     */
    public static final int M_TK_BOLD_VOID = (M_TK_BASE + 9004);
    public static final int M_TK_STAMP =        (M_TK_BASE + 5);

    public static final int M_TK_ITALIC =       (M_TK_BASE + 6);
    public static final int M_TK_ITALIC_VOID =(M_TK_BASE + 9006);

    public static final int M_TK_RED = (M_TK_BASE + 7);
    public static final int M_TK_REVERSE = (M_TK_BASE + 8);
    public static final int M_TK_REVERSE_VOID = (M_TK_BASE + 9008);
    public static final int M_TK_RIGHT = (M_TK_BASE + 9);
    public static final int M_TK_WHNORMAL = (M_TK_BASE + 10);
    public static final int M_TK_WDOUBLE = (M_TK_BASE + 11);
    public static final int M_TK_HDOUBLE = (M_TK_BASE + 12);
    public static final int M_TK_WHDOUBLE = (M_TK_BASE + 13);
    public static final int M_TK_CENTER = (M_TK_BASE + 14);
    public static final int M_TK_NORMAL = (M_TK_BASE + 15);
    public static final int M_TK_CUT = (M_TK_BASE + 16);
    public static final int M_TK_FEEDCUT = (M_TK_BASE + 17);
    public static final int M_TK_CHANGEFONT = (M_TK_BASE + 18);
    public static final int M_TK_FEEDCUTSTAMP = (M_TK_BASE + 19);
    public static final int M_TK_HATCHING = (M_TK_BASE + 20);
    public static final int M_TK_BITMAP = (M_TK_BASE + 21);
    public static final int M_TK_ANYFEED = (M_TK_BASE + 22);
    public static final int M_TK_UNITFEED = (M_TK_BASE + 23);
    public static final int M_TK_UNDERLINE = (M_TK_BASE + 24);
    public static final int M_TK_REVERSEFEED = (M_TK_BASE + 25);
    public static final int M_TK_WRATE = (M_TK_BASE + 26);
    public static final int M_TK_HRATE = (M_TK_BASE + 27);
    public static final int M_TK_TURNPRINTHEADER = (M_TK_BASE + 28);
    public static final int M_TK_STRIKEOUT = (M_TK_BASE + 29);
    public static final int M_TK_STRIKEOUT_VOID =(M_TK_BASE + 9029);

    /**
     * Offsets jump from 29 to 50. A new code placed in any gap must avoid every existing sum,
     * including the _VOID codes in the 9000 range.
     */
    public static final int M_TK_RAWBITMAP = (M_TK_BASE + 50);
    public static final int M_TK_TURNPRINT = (M_TK_BASE + 51);
    public static final int M_TK_BARCODE = (M_TK_BASE + 52);
    public static final int M_TK_ROTATE = (M_TK_BASE + 53);
    public static final int M_TK_LEFTTURNPRINTHEADER = (M_TK_BASE + 54);
    public static final int M_TK_RIGHTTURNPRINTHEADER = (M_TK_BASE + 55);
    public static final int M_TK_TURNPRINTTRAILER = (M_TK_BASE + 56);
    public static final int M_TK_CR = (M_TK_BASE + 57);
    public static final int M_TK_LEFT = (M_TK_BASE + 58);

    public static final int M_TK_STAMPDOWNLOAD = (M_TK_BASE + 100);
    public static final int M_TK_COMMAND =      (M_TK_BASE + 101);

    public static final int M_TK_CUSTOMCOLOR = (M_TK_BASE + 201);
    public static final int M_TK_COLOR = (M_TK_BASE + 202);
    /**
     * Values are base plus offset, so SUBSCRIPT is 303 even though offset 303 belongs to
     * FONTSIZENO, whose value is 403; compare constants, not offsets.
     */
    public static final int M_TK_SUBSCRIPT = (M_TK_BASE + 203);
    public static final int M_TK_SUBSCRIPT_VOID = (M_TK_BASE + 9203);
    public static final int M_TK_SUPERSCRIPT = (M_TK_BASE + 204);
    public static final int M_TK_SUPERSCRIPT_VOID =(M_TK_BASE + 9204);

    public static final int M_TK_DIRECTCOM = (M_TK_BASE + 205);

    public static final int M_TK_LINESPACING = (M_TK_BASE + 301);
    public static final int M_TK_TURN_LINESPACING = (M_TK_BASE + 302);
    public static final int M_TK_FONTSIZENO = (M_TK_BASE + 303);
    public static final int M_TK_RECLETTERQUALITY = (M_TK_BASE + 304);
    public static final int M_TK_CHARACTERSET = (M_TK_BASE + 305);
    public static final int M_TK_INITIALIZE = (M_TK_BASE + 306);
    public static final int M_TK_STAMPDELETE = (M_TK_BASE + 307);
    public static final int M_TK_NVRAMCHECK = (M_TK_BASE + 308);

    public static final int M_TK_DIRECTIO = (M_TK_BASE + 401);
    public static final int M_TK_UPDFIRMW = (M_TK_BASE + 402);

    /**
     * Same byte as IPrinterConst.G_ESC.
     */
    public static final byte M_ESC = 0x1B;
}
