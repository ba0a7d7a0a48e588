package com.belnonex.fit.jpos.util.fp510;

/**
 * Plain holder of print settings with public fields and no checks; every field defaults to zero,
 * false or null.
 */
public class EscapeAttribute {
    public int Station;
    public int FontSizeNo;
    public byte LineSpacing;
    public boolean isTurnRightOrLeft;           // 90turn printing on/off status 
    public boolean isTranAndRotate90;           //90turn is a transparent mode printing on/off status 
    public int RecLineChars;
    public String RecLineCharsList;
    public boolean RecLetterQuality;
    public int RecLinesToPaperCut;
    public int CharacterSet;
    public int MapMode;
    public boolean isCapRec2Color;
    public int Smoothing;                       // The image zoom ON/OFF 0 = OFF 1 = ON
    /**
     * Not a boolean, unlike isTurnRightOrLeft: it selects one of four rotations.
     */
    public int rotateSpecial;                   // The rotation designated time 0 = normal character 1 = rotated 90   2 = rotated 180 3 = rotated 270
    public int RecLineWidth;                    // Characters of width
    public int Func2DBarcode;
    public int FuncPrintSpeedMax;               // Also enables the maximum print speed function. 0 = disabled 1 = enabled
    public int FuncPNESense;                    // Sensor configuration value of the paper near-end / end
    public int FuncConvertKanji;
    public int FuncFontC;                       // Which fonts assigned to the font type C(C and D)
    public String DefaultFont;                  // Should select either two characters default font
    public int FuncDisableQR;
    public boolean Bold;
    public int UnderLine;
    public boolean Reverse;
    public boolean WDouble;
    public boolean HDouble;
    public boolean SubScript;
    public boolean SuperScript;
    public int Wrate;
    public int Hrate;
    public boolean PageTurn;
    public boolean StrikeOut;
}
