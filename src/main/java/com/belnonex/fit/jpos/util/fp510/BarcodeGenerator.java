/*
 * Builds printer command bytes for one barcode, or returns null when the data or its size cannot
 * be printed. getBarCodeData checks the byte count, then every byte, for the chosen symbology. It
 * then takes either a two-dimensional path (PDF417 sized by searching rows, columns and module
 * size; QR and micro QR sized by BarCode.qrCodeWidthCheck) or a one-dimensional path. The
 * one-dimensional path calls getBarCodeWidth, which tries narrow-bar widths through
 * getBarCodeWidthDot and leaves the widest fit in the static fields trueWidth and narrowDot for
 * getBarCodeData to read next. Both paths put orientation and alignment commands before the symbol
 * and closing commands after it.
 */
package com.belnonex.fit.jpos.util.fp510;

import galrarel.barcode.BarCode;

import java.io.ByteArrayOutputStream;

import jpos.POSPrinterConst;

/**
 * 
 * @class BarcodeGenerator バーコード生成用クラス
 */
public class BarcodeGenerator implements POSPrinterConst, IPrinterConst {

    /** ドット換算のバーコード幅 */
    private static int trueWidth = 0;
    /** 細バー幅(ドット単位) */
    private static int narrowDot = 0;

    /**
     * バーコード印字用のコマンド列を作成する。
     * 
     * @param station
     *            型：整数 入力 JournalStation/ReceiptStation
     * @param barcodeData
     *            型：byte[] 入力　バーコードキャラクタ列
     * @return byte[] 生成したコマンド列。生成できない場合はnull
     */
    public static byte[] getBarCodeData(int station, byte[] barcodeData, int localSymbology,
                                        int localHeight, int localWidthDot, int localAlign,
                                        int localTextPosition, int rotation, int recLineWidth,
                                        int recLineChars, int maxWidth, boolean isRotate,
                                        boolean isCapRec2Color, int funcFontC, int errLv) {

        // trueWide and trueHeight hold the dot size chosen on the two-dimensional path. trueWide
        // is then checked against maxWidth and doubled for the vertical print area; the
        // one-dimensional path uses the static trueWidth for the same purposes.
        int trueWide = 0;
        int trueHeight = 0;
        int font = 0;
        int fontHeight = 0;
        int errorCorrectingCodeWord = 32;
        int codeRows = 0;
        int rows = 0;
        int codeXDim = 0;
        int xDim = 0;
        int codeYDim = 0;
        int yDim = 0;
        int codeColumns = 0;
        int columns = 0;
        int blockWidth = 0;
        int blockHeight = 0;
        // fSuccess ends the nested PDF417 search loops once a size fits: each loop level tests it
        // after its inner loop returns and breaks in turn, so the first fit found is kept.
        boolean fSuccess = false;
        // Code128 parse state carried from byte to byte: fSpecific marks that the previous byte
        // was a '{' data byte, so the current byte is a special character. lSpecificChar counts
        // the set letter and every special character. codeSet is the active set (1 = A, 2 = B, 3 =
        // C). codeSetChg with fCodeSetChg hold a pending one-byte shift armed by 'S'.
        boolean fSpecific = false;
        int lSpecificChar = 0;
        int codeSet = 0;
        int codeSetChg = 0;
        boolean fCodeSetChg = false;

        // isTwoDimension is set only by the length check, for PDF417, QR and micro QR within their
        // ranges, and it selects which branch runs after validation.
        boolean isTwoDimension = false;
        int qr_module = 0;
        int qr_print_dot = 0;

        int cnt = 0;
        // Commands are appended here in print order. Any early return of null drops what was
        // already written, so the caller never receives a partial sequence.
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        boolean isInvalid = false;

        // barcodeData must not be null: reading its length throws NullPointerException before any
        // check runs.
        int length = barcodeData.length;

        // シンボル体系ごとにデータ長を確認
        switch (localSymbology) {
        // First pass checks only the byte count. EAN8 accepts 7 or 8 bytes; ITF needs an even
        // count above zero (6 passes, 7 and 0 fail); Codabar needs at least 3; Code128 needs at
        // least 3, room for '{', the set letter and one data byte. A symbology not listed here is
        // rejected.
        case PTR_BCS_UPCA: // UPC-A(11-12桁)
            if ((length == 11) || (length == 12)) {
                isInvalid = false;
            } else {
                isInvalid = true;
            }
            break;
        case PTR_BCS_UPCE: // UPC-E(11-12桁)
            if ((length == 11) || (length == 12)) {
                isInvalid = false;
            } else {
                isInvalid = true;
            }
            break;
        case PTR_BCS_EAN8: // EAN8(7-8桁)
            if ((length == 7) || (length == 8)) {
                isInvalid = false;
            } else {
                isInvalid = true;
            }
            break;
        case PTR_BCS_JAN13: // JAN13(12-13桁)
            if ((length == 12) || (length == 13)) {
                isInvalid = false;
            } else {
                isInvalid = true;
            }
            break;
        // The zero test is separate because 0 % 2 is 0, so an empty input would otherwise pass the
        // even-count rule.
        case PTR_BCS_ITF: // ITF（すべて数字の１バイトコード）
            if (length % 2 != 0) {
                isInvalid = true;
            }
            if (length == 0) {
                isInvalid = true;
            }
            break;
        case PTR_BCS_Codabar: // Codabar
            if (length < 3) {
                isInvalid = true;
            }
            break;
        case PTR_BCS_Code39: // Code39
            if (length == 0) {
                isInvalid = true;
            }
            break;
        case PTR_BCS_Code93: // Code93
            if (length == 0) {
                isInvalid = true;
            }
            break;
        case PTR_BCS_Code128: // Code128
            if (length <= 2) {
                isInvalid = true;
            }
            break;
        case PTR_BCS_PDF417: // PDF417
            if (length >= 1 && length <= 1069) {
                isInvalid = false;
                isTwoDimension = true;
            } else {
                isInvalid = false;
            }
            break;
        // These ranges only bound the byte count. Whether the data fits a symbol of the requested
        // size is decided later by BarCode.qrCodeWidthCheck.
        case PTR_BCS_QRCODE: // QRコード
            if (length >= 1 && length <= 7089) {
                isInvalid = false;
                isTwoDimension = true;
            } else {
                isInvalid = true;
            }
            break;
        case PTR_BCS_UQRCODE: // マイクロQRコード
            if (length >= 1 && length <= 35) {
                isInvalid = false;
                isTwoDimension = true;
            } else {
                isInvalid = true;
            }
            break;
        default:
            isInvalid = true;
            break;
        }
        if (isInvalid) {
            return null;
        }

        // Second pass walks each byte with cnt and stops at the first invalid one. Besides
        // validating, it gathers what the width formulas need: charLen for the character count,
        // ctWChr for the wlen term, and for Code128 lSpecificChar and lCode128_C_Char.
        int charLen = 0;
        isInvalid = false;
        int ctWChr = 0;
        int lCode128_C_Char = 0;
        cnt = 0;
        while (true) {
            if (cnt >= length) {
                break;
            }
            switch (localSymbology) {
            case PTR_BCS_UPCA: // UPC-A(11-12桁)
            // FALL Through
            case PTR_BCS_UPCE: // UPC-E(11-12桁)
            // FALL Through
            case PTR_BCS_EAN8: // EAN8(7-8桁)
            // FALL Through
            case PTR_BCS_JAN13: // JAN13(12-13桁)
            // FALL Through
            case PTR_BCS_ITF: // ITF（すべて数字の１バイトコード）
                // Only ASCII digits '0' to '9' pass for these numeric symbologies. Any other byte
                // fails the range test, including bytes above 0x7f, which are negative as Java
                // bytes.
                if (barcodeData[cnt] < 0x30 || 0x39 < barcodeData[cnt]) {
                    isInvalid = true;
                }
                charLen = length;
                break;
            case PTR_BCS_Codabar: // Codabar
                // Codabar accepts digits, 'A' to 'D', '$', '+', ':' and '-', '.', '/'; any other
                // byte is invalid.
                if (((barcodeData[cnt] >= 0x30) && (barcodeData[cnt] <= 0x39))
                        || ((barcodeData[cnt] >= 0x41) && (barcodeData[cnt] <= 0x44))
                        || (barcodeData[cnt] == 0x24) || (barcodeData[cnt] == 0x2b)
                        || (barcodeData[cnt] == 0x3a)
                        || ((barcodeData[cnt] >= 0x2d) && (barcodeData[cnt] <= 0x2f))) {
                    // '+', ':', '.' and '/' add to ctWChr, which getBarCodeWidthDot bills at 4
                    // narrow plus 3 wide elements each instead of 5 narrow plus 2 wide.
                    if ((barcodeData[cnt] == 0x2b) || (barcodeData[cnt] == 0x3a)
                            || (barcodeData[cnt] == 0x2e) || (barcodeData[cnt] == 0x2f)) {
                        ctWChr++;
                    }
                    // The first and last byte must be one of 'A' to 'D' and are also counted in
                    // ctWChr, while those letters anywhere in between are rejected. Example:
                    // "A123B" passes with ctWChr 2, "1234" fails at index 0, and "A1B2C" fails at
                    // index 2.
                    if (cnt == 0 || cnt == length - 1) {
                        if ((barcodeData[cnt] >= 0x41) && (barcodeData[cnt] <= 0x44)) {
                            ctWChr++;
                        } else {
                            isInvalid = true;
                        }
                    } else {
                        if ((barcodeData[cnt] >= 0x41) && (barcodeData[cnt] <= 0x44)) {
                            isInvalid = true;
                        }
                    }
                } else {
                    isInvalid = true;
                }
                charLen = length;
                break;
            case PTR_BCS_Code39: // Code39
                // Code39 accepts digits, 'A' to 'Z', space, '+', '$', '%' and '-', '.', '/'. The
                // flag is reset to false for each good byte, but the loop stops at the first bad
                // one, so an earlier failure is never overwritten.
                if ((0x30 <= barcodeData[cnt] && barcodeData[cnt] <= 0x39)
                        || (0x41 <= barcodeData[cnt] && barcodeData[cnt] <= 0x5a)
                        || barcodeData[cnt] == 0x20 || barcodeData[cnt] == 0x2b
                        || (0x24 <= barcodeData[cnt] && barcodeData[cnt] <= 0x25)
                        || (0x2d <= barcodeData[cnt] && barcodeData[cnt] <= 0x2f)) {
                    isInvalid = false;
                } else {
                    isInvalid = true;
                }
                charLen = length;
                break;
            case PTR_BCS_Code93: // Code93
                // Bytes are signed, so they are masked to 0..255 first. Other ASCII bytes outside
                // the list below pass without being counted.
                if ((barcodeData[cnt] & 0xff) > 0x7f) {
                    isInvalid = true;
                }
                // Bytes in this set add to ctWChr, which getBarCodeWidthDot bills at 9 narrow
                // units each; every other byte is billed at 18. Example: "AB!" gives ctWChr 2 out
                // of length 3, and '!' still passes validation.
                if (((barcodeData[cnt] >= 0x30) && (barcodeData[cnt] <= 0x39))
                        || (((barcodeData[cnt] >= 0x41) && (barcodeData[cnt] <= 0x5a)))
                        || (barcodeData[cnt] == 0x20) || (barcodeData[cnt] == 0x24)
                        || (barcodeData[cnt] == 0x25) || (barcodeData[cnt] == 0x2b)
                        || ((barcodeData[cnt] >= 0x2d) && (barcodeData[cnt] <= 0x2f))) {
                    ctWChr++;
                }
                charLen = length;
                break;
            case PTR_BCS_Code128: // Code128
                // Code128 data must begin "{A", "{B" or "{C", which picks code set A, B or C
                // (codeSet 1, 2, 3). The leading '{' is not counted, but the set letter is counted
                // in lSpecificChar.
                if (cnt == 0) {
                    if (barcodeData[cnt] != 0x7b) {
                        // {以外はエラー
                        isInvalid = true;
                        // This break leaves only the switch; the isInvalid test after the switch
                        // then ends the byte loop.
                        break;
                    }
                } else if (cnt == 1) {
                    if (barcodeData[cnt] == 0x41) {
                        codeSet = 1;
                    } else if (barcodeData[cnt] == 0x42) {
                        codeSet = 2;
                    } else if (barcodeData[cnt] == 0x43) {
                        codeSet = 3;
                    } else {
                        // 2文字目は指定コードAB Cの大文字であること。
                        isInvalid = true;
                        break;
                    }
                    lSpecificChar++;
                }
                // From the third byte on, each byte is either a special character following a '{'
                // or a data byte checked against the active set or a pending shift.
                if (cnt >= 2) {
                    if (fSpecific) {
                        // Only '{', '1' to '4', 'A', 'B', 'C' and 'S' are accepted right after a
                        // '{'. Each accepted one counts toward lSpecificChar and clears fSpecific,
                        // so the byte after it is data again.
                        if ((barcodeData[cnt] == 0x7b) || (barcodeData[cnt] == 0x31)
                                || (barcodeData[cnt] == 0x32) || (barcodeData[cnt] == 0x33)
                                || (barcodeData[cnt] == 0x34) || (barcodeData[cnt] == 0x41)
                                || (barcodeData[cnt] == 0x42) || (barcodeData[cnt] == 0x43)
                                || (barcodeData[cnt] == 0x53)) {
                            lSpecificChar++;
                            fSpecific = false;
                            // With a shift pending, the special character is judged by the shift
                            // target. Toward A (codeSetChg 1), 'A', 'C' and '{' are rejected, 'B'
                            // switches to B, and 'S' re-arms a shift toward B. Toward B, 'B' and
                            // 'C' are rejected, 'A' switches to A, and 'S' re-arms a shift toward
                            // A. fCodeSetChg is cleared first, so the shift ends here unless 'S'
                            // sets it again.
                            if (fCodeSetChg) {
                                fCodeSetChg = false;
                                switch (codeSetChg) {
                                case 1:
                                    if (barcodeData[cnt] == 0x41) {
                                        // コードの切り替えには本特殊文字が使えない
                                        isInvalid = true;
                                        break;
                                    } else if (barcodeData[cnt] == 0x42) {
                                        codeSet = 2;
                                    } else if (barcodeData[cnt] == 0x43) {
                                        // コードの切り替えには本特殊文字が使えない
                                        isInvalid = true;
                                        break;
                                    } else if (barcodeData[cnt] == 0x53) {
                                        codeSetChg = 2;
                                        fCodeSetChg = true;
                                        break;
                                    } else if (barcodeData[cnt] == 0x7b) {
                                        // 連続は出来ない
                                        isInvalid = true;
                                        break;
                                    }
                                    break;
                                case 2:
                                    if (barcodeData[cnt] == 0x42) {
                                        // コードの切り替えには本特殊文字が使えない
                                        isInvalid = true;
                                        break;
                                    } else if (barcodeData[cnt] == 0x41) {
                                        codeSet = 1;
                                    } else if (barcodeData[cnt] == 0x43) {
                                        // コードの切り替えには本特殊文字が使えない
                                        isInvalid = true;
                                        break;
                                    } else if (barcodeData[cnt] == 0x53) {
                                        codeSetChg = 1;
                                        fCodeSetChg = true;
                                        break;
                                    }
                                    break;
                                default:
                                    // 指定したコードが範囲外
                                    break;
                                }
                            } else {
                                // Without a shift, a letter switches the active set. In A and B
                                // the other two letters switch, 'S' arms a one-byte shift to the
                                // other of A and B, and the set's own letter is rejected. In set A
                                // a second '{' is also rejected. '1' to '4' pass without changing
                                // anything.
                                switch (codeSet) {
                                case 1:
                                    if (barcodeData[cnt] == 0x41) {
                                        // コードの切り替えには本特殊文字が使えない
                                        isInvalid = true;
                                        break;
                                    } else if (barcodeData[cnt] == 0x42) {
                                        codeSet = 2;
                                    } else if (barcodeData[cnt] == 0x43) {
                                        codeSet = 3;
                                    } else if (barcodeData[cnt] == 0x53) {
                                        codeSetChg = 2;
                                        fCodeSetChg = true;
                                        break;
                                    } else if (barcodeData[cnt] == 0x7b) {
                                        // 連続は出来ない
                                        isInvalid = true;
                                        break;
                                    }
                                    break;
                                case 2:
                                    if (barcodeData[cnt] == 0x42) {
                                        // コードの切り替えには本特殊文字が使えない
                                        isInvalid = true;
                                        break;
                                    } else if (barcodeData[cnt] == 0x41) {
                                        codeSet = 1;
                                    } else if (barcodeData[cnt] == 0x43) {
                                        codeSet = 3;
                                    } else if (barcodeData[cnt] == 0x53) {
                                        codeSetChg = 1;
                                        fCodeSetChg = true;
                                    }
                                    break;
                                // In set C, only 'A', 'B' and '1' are accepted after a '{': 'A'
                                // and 'B' switch sets and '1' passes unchanged. '{', 'C', 'S' and
                                // '2' to '4' are all rejected.
                                case 3:
                                    if (barcodeData[cnt] == 0x7b) {
                                        isInvalid = true;
                                        break;
                                    } else if ((barcodeData[cnt] == 0x32) || (barcodeData[cnt] == 0x33)
                                            || (barcodeData[cnt] == 0x34)) {
                                        // FNC2～FNC4は使用不可
                                        isInvalid = true;
                                        break;
                                    } else if (barcodeData[cnt] == 0x43) {
                                        isInvalid = true;
                                        break;
                                    } else if (barcodeData[cnt] == 0x41) {
                                        codeSet = 1;
                                        break;
                                    } else if (barcodeData[cnt] == 0x42) {
                                        codeSet = 2;
                                        break;
                                    } else if (barcodeData[cnt] == 0x7b) {
                                        isInvalid = true;
                                        break;
                                    } else if (barcodeData[cnt] == 0x53) {
                                        // SHIFTは使用不可
                                        isInvalid = true;
                                        break;
                                    } else if (barcodeData[cnt] == 0x32) {
                                        // code set Cでは切り替えられない
                                        isInvalid = true;
                                        break;
                                    } else if (barcodeData[cnt] == 0x33) {
                                        // code set Cでは切り替えられない
                                        isInvalid = true;
                                        break;
                                    } else if (barcodeData[cnt] == 0x34) {
                                        // code set Cでは切り替えられない
                                        isInvalid = true;
                                    }
                                    break;
                                default:
                                    break;
                                }
                            }
                        } else {
                            // 特殊文字として使えない文字
                            isInvalid = true;
                        }
                    } else {
                        // 特殊文字指定か
                        if (barcodeData[cnt] == 0x7b) {
                            // {で特殊文字指定を開始
                            if (fSpecific) {
                                fSpecific = false;
                            } else {
                                // A '{' data byte only arms fSpecific and is not itself counted in
                                // lSpecificChar. Example: "{A12{B34" ends with lSpecificChar 2
                                // (the 'A' and the second 'B') and charLen 8 - 2 = 6.
                                fSpecific = true;
                            }
                        } else {
                            // A pending shift checks exactly one data byte against the shifted set
                            // and then clears itself, so the next data byte is judged by codeSet
                            // again.
                            if (fCodeSetChg) {
                                switch (codeSetChg) {
                                case 1:
                                    // Set A rejects any byte whose unsigned value is above 0x5f;
                                    // control bytes below 0x20 pass.
                                    if ((barcodeData[cnt] & 0xff) > 0x5f) {
                                        // コードAに該当しない
                                        isInvalid = true;
                                    }
                                    break;
                                case 2:
                                    // Set B uses a signed comparison that accepts 0x20 to 0x7f.
                                    // Bytes 0x80 to 0xff are negative as Java bytes and fail,
                                    // along with control bytes below 0x20.
                                    if ((barcodeData[cnt] >= 0x20) && (barcodeData[cnt] <= 0x7f)) {
                                        // OK
                                    } else {
                                        // コードBに該当しない
                                        isInvalid = true;
                                    }
                                    break;
                                default:
                                    // 指定したコードが範囲外
                                    isInvalid = true;
                                    break;
                                }
                                fCodeSetChg = false;
                            } else {
                                switch (codeSet) {
                                case 1:
                                    if ((barcodeData[cnt] & 0xff) > 0x5f) {
                                        // コードAに該当しない
                                        isInvalid = true;
                                    }
                                    break;
                                case 2:
                                    if ((barcodeData[cnt] >= 0x20) && (barcodeData[cnt] <= 0x7f)) {
                                        // OK
                                    } else {
                                        // コードBに該当しない
                                        isInvalid = true;
                                    }
                                    break;
                                case 3:
                                    // 文字数加算
                                    lCode128_C_Char++;
                                    if ((barcodeData[cnt] & 0xff) > 0x63) {
                                        // コードCに該当しない
                                        isInvalid = true;
                                    }
                                    break;
                                default:
                                    // コードが指定されていない
                                    isInvalid = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Recomputed on every pass, so after the last byte charLen is the byte count minus
                // the set letter and all special characters. The leading '{' and every escaping
                // '{' stay in the count.
                charLen = length - lSpecificChar;
                break;
            case PTR_BCS_PDF417: // PDF417
                charLen = length;
                break;
            case PTR_BCS_QRCODE: // QRコード
            case PTR_BCS_UQRCODE: // マイクロQRコード
                charLen = length;
                break;
            default:
                break;
            }
            if (isInvalid) {
                break;
            }
            cnt++;
        }
        if (isInvalid) {
            return null;
        }
        // 二次元バーコード
        if (isTwoDimension) {
            switch (localSymbology) {
            case PTR_BCS_PDF417: // PDF417
                // Codeword estimate: 5 per full group of 6 bytes, one per leftover byte, plus 2,
                // then 4 more for codeWord. Example: 20 bytes give 1 + 5*3 + 2 + 1 = 19 and
                // codeWord 23.
                int dataCodeWords = 1 + 5 * (length / 6) + (length % 6) + 1;
                int codeWord = dataCodeWords + 4;

                // Both searches stop at the first fit. When the area is at least as wide as tall,
                // fewer rows are tried first, which favours wide symbols; otherwise fewer columns
                // are tried first, which favours tall ones. For each grid holding codeWord, xDim
                // runs 8 down to 2 and yDim 8 down to 2, so the largest fitting module is taken.
                if (localWidthDot >= localHeight) {
                    for (rows = 3; rows <= 90; rows++) {
                        for (columns = 1; columns <= 30; columns++) {
                            if (codeWord <= rows * columns) {
                                for (xDim = 8; xDim >= 2; xDim--) {
                                    // Width is xDim times (17 per column for columns + 2, plus
                                    // 35); height is yDim*xDim per row. Example: codeWord 23 in
                                    // 400 by 200 dots. Three rows need 8 columns, and 2*(17*10+35)
                                    // = 410 exceeds 400. Four rows with 6 columns give 2*(17*8+35)
                                    // = 342, and yDim 8 gives 8*2*4 = 64 within 200, so the result
                                    // is columns 6, xDim 2, yDim 8.
                                    blockWidth = ((xDim) * (17 * (columns + 2) + 35));
                                    if (blockWidth <= localWidthDot) {
                                        for (yDim = 8; yDim >= 2; yDim--) {
                                            blockHeight = ((yDim) * xDim * rows);
                                            if (blockHeight > localHeight) {
                                                continue;
                                            }
                                            codeColumns = columns;
                                            codeXDim = xDim;
                                            // codeRows is always left at 0, so the rows byte sent
                                            // later is 0 whatever row count the search settled on.
                                            // Only the column count, xDim and yDim reflect the
                                            // search.
                                            codeRows = 0;
                                            codeYDim = yDim;
                                            trueWide = blockWidth;
                                            trueHeight = blockHeight;
                                            fSuccess = true;
                                            break;
                                        }
                                        if (fSuccess) {
                                            break;
                                        }
                                    }
                                }
                                if (fSuccess) {
                                    break;
                                }
                            }
                        }
                        if (fSuccess) {
                            break;
                        }
                    }
                } else {
                    // Same fit test as the branch above, with the row and column loops swapped.
                    for (columns = 1; columns <= 30; columns++) {
                        for (rows = 3; rows <= 90; rows++) {
                            if (codeWord <= rows * columns) {
                                for (xDim = 8; xDim >= 2; xDim--) {
                                    blockWidth = ((xDim) * (17 * (columns + 2) + 35));
                                    if (blockWidth <= localWidthDot) {
                                        for (yDim = 8; yDim >= 2; yDim--) {
                                            blockHeight = ((yDim) * xDim * rows);
                                            if (blockHeight > localHeight) {
                                                continue;
                                            }
                                            codeColumns = columns;
                                            codeXDim = xDim;
                                            codeRows = 0;
                                            codeYDim = yDim;
                                            fSuccess = true;
                                            trueWide = blockWidth;
                                            trueHeight = blockHeight;
                                            break;
                                        }
                                        if (fSuccess) {
                                            break;
                                        }
                                    }
                                }
                                if (fSuccess) {
                                    break;
                                }
                            }
                        }
                        if (fSuccess) {
                            break;
                        }
                    }
                }
                // Fallback when nothing fit both limits. It fixes the module at 2x2 and ignores
                // localHeight, so trueHeight can exceed the requested height.
                if (!fSuccess) {
                    xDim = 2;
                    yDim = 2;
                    // 最小モジュールで高さを問わずに再計算
                    if (codeWord <= 920) {
                        for (rows = 3; rows <= 90; rows++) {
                            for (columns = 30; columns > 0; columns--) {
                                if (codeWord <= rows * columns) {
                                    blockWidth = ((xDim) * (17 * (columns + 2) + 35));
                                    if (blockWidth <= localWidthDot) {
                                        codeColumns = columns;
                                        codeXDim = xDim;
                                        codeRows = 0;
                                        codeYDim = yDim;

                                        trueWide = (17 * (columns + 2) + 35) * xDim;
                                        trueHeight = (yDim) * (rows) * xDim;
                                        fSuccess = true;
                                        break;
                                    }
                                }
                            }
                            if (fSuccess) {
                                break;
                            }
                        }
                    }
                }
                if (!fSuccess) {
                    isInvalid = true;
                }
                break;
            case PTR_BCS_QRCODE: // QRコード
            case PTR_BCS_UQRCODE: // マイクロQRコード
                // The call receives the data, its length, the symbology, errLv and the available
                // width and height. A positive result is taken as the side of the symbol in dots,
                // for both width and height; zero or less rejects the request.
                qr_print_dot = BarCode.qrCodeWidthCheck(barcodeData, barcodeData.length,
                        localSymbology, errLv, localWidthDot, localHeight);
                if (qr_print_dot > 0) {
                    trueWide = qr_print_dot;
                    trueHeight = qr_print_dot;
                    // localHeight, not a computed value, becomes the module-size byte sent in the
                    // QR commands below.
                    qr_module = localHeight;
                } else {
                    isInvalid = true;
                }
                break;
            default:
                break;
            }

            if (isInvalid) {
                return null;
            }

            // Orientation prefix. At 0° with isRotate, the 0x1b 0x7b command is sent with 0 before
            // the symbol and 1 after it. At 180° the values are reversed: 1 before and 0 after. A
            // rotation not listed writes neither prefix nor suffix.
            switch (rotation) {
            case G_BARCODE_NORMAL: // 横比例
                if (isRotate) {
                    // (受領書印字)0°
                    byteArray.write(0x1b);
                    byteArray.write(0x7b);
                    byteArray.write(0x00);
                }
                // PTR_BC_RIGHT, PTR_BC_CENTER and PTR_BC_LEFT map to the 0x1b 0x61 value 2, 1 or
                // 0. Any other localAlign is taken as a left offset in dots. It is rejected if
                // trueWide plus the offset exceeds maxWidth, and otherwise sent low byte first.
                // Example: 300 is sent as 44 then 1, since 300 = 1*256 + 44.
                switch (localAlign) {
                case PTR_BC_RIGHT: // 右
                    byteArray.write(0x1b);
                    byteArray.write(0x61);
                    byteArray.write(0x02);
                    break;
                case PTR_BC_CENTER: // 中央
                    byteArray.write(0x1b);
                    byteArray.write(0x61);
                    byteArray.write(0x01);
                    break;
                case PTR_BC_LEFT: // 左
                    byteArray.write(0x1b);
                    byteArray.write(0x61);
                    byteArray.write(0x00);
                    break;
                default: // 左からの位置
                    if (trueWide + localAlign > maxWidth) {
                        return null;
                    }
                    byteArray.write(0x1d);
                    byteArray.write(0x4c);
                    byteArray.write((byte) (localAlign % 256));
                    byteArray.write((byte) (localAlign / 256));
                    break;
                }
                break;
            case G_BARCODE_LEFT90: // 縦1行
            case G_BARCODE_RIGHT90: // 縦2行
                // For 90° and 270°, the area width is the full recLineWidth and its length is
                // twice the symbol width. That length must not exceed 1662 dots when
                // isCapRec2Color is set, or 3324 otherwise. Example: trueWide 400 gives basey 800,
                // within both limits.
                int basex = recLineWidth;
                int basey = 2 * trueWide;
                if (isCapRec2Color) {
                    if (basey > 1662) {
                        // 制限内に収まらない
                        return null;
                    }
                } else {
                    if (basey > 3324) {
                        return null;
                    }
                }

                // Two-dimensional symbols in vertical mode always start at position 0, so yL and
                // yH are both 0.
                int position = 0;

                byte yH = (byte) (position / 256);
                byte yL = (byte) (position % 256);
                // 位置指定モードに設定する。
                byteArray.write(0x1b);
                byteArray.write(0x4c);
                // 印字方向を設定する。
                byteArray.write(0x1b);
                byteArray.write(0x54);
                if (rotation == G_BARCODE_RIGHT90) {
                    byteArray.write(0x03);
                } else {
                    byteArray.write(0x01);
                }

                // 印字領域のサイズを設定する。
                byteArray.write(0x1b);
                byteArray.write(0x57);
                // The four zero bytes come before basex and basey, each written low byte first;
                // the closing 0x1d 0x24 pair is followed by yL and yH.
                byteArray.write(0x00);
                byteArray.write(0x00);
                byteArray.write(0x00);
                byteArray.write(0x00);
                byteArray.write((byte) (basex % 256));
                byteArray.write((byte) (basex / 256));
                byteArray.write((byte) (basey % 256));
                byteArray.write((byte) (basey / 256));
                byteArray.write(0x1d);
                byteArray.write(0x24);
                byteArray.write(yL);
                byteArray.write(yH);

                break;
            case G_BARCODE_ROTATE180: // 180°
                byteArray.write(0x1b);
                byteArray.write(0x7b);
                byteArray.write(0x01);
                switch (localAlign) {
                case PTR_BC_RIGHT: // 右
                    byteArray.write(0x1b);
                    byteArray.write(0x61);
                    byteArray.write(0x02);
                    break;
                case PTR_BC_CENTER: // 中央
                    byteArray.write(0x1b);
                    byteArray.write(0x61);
                    byteArray.write(0x01);
                    break;
                case PTR_BC_LEFT: // 左
                    byteArray.write(0x1b);
                    byteArray.write(0x61);
                    byteArray.write(0x00);
                    break;
                default: // 左からの位置
                    // 左マージン設定
                    byteArray.write(0x1d);
                    byteArray.write(0x4c);
                    byteArray.write((byte) (localAlign % 256));
                    byteArray.write((byte) (localAlign / 256));
                    break;
                }
                break;
            }

            // PDF417 is sent as a chain of 0x1d 0x28 0x6b commands, each with a two-byte count,
            // low byte first, of the bytes after it, then 0x30 and a function byte. 0x41 to 0x44
            // carry codeColumns, codeRows, codeXDim and codeYDim; 0x45 and 0x46 carry fixed
            // values; 0x50 is followed by the data and 0x51 comes last.
            switch (localSymbology) {
            case PTR_BCS_PDF417: // PDF417
                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x03);
                byteArray.write(0x00);
                byteArray.write(0x30);
                byteArray.write(0x41);
                byteArray.write((byte) codeColumns);
                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x03);
                byteArray.write(0x00);
                byteArray.write(0x30);
                byteArray.write(0x42);
                byteArray.write((byte) codeRows);
                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x03);
                byteArray.write(0x00);
                byteArray.write(0x30);
                byteArray.write(0x43);
                byteArray.write((byte) codeXDim);
                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x03);
                byteArray.write(0x00);
                byteArray.write(0x30);
                byteArray.write(0x44);
                byteArray.write((byte) codeYDim);
                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x04);
                byteArray.write(0x00);
                byteArray.write(0x30);
                byteArray.write(0x45);
                byteArray.write(0x30);
                byteArray.write(0x31);
                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x03);
                byteArray.write(0x00);
                byteArray.write(0x30);
                byteArray.write(0x46);
                byteArray.write(0x00);
                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                // The count covers the three bytes 0x30 0x50 0x30 plus the data. Example: 300 data
                // bytes give 303, written as 47 then 1.
                byteArray.write((byte) ((length + 3) % 256));
                byteArray.write((byte) ((length + 3) / 256));
                byteArray.write(0x30);
                byteArray.write(0x50);
                byteArray.write(0x30);
                for (cnt = 0; cnt < length; cnt++) {
                    byteArray.write(barcodeData[cnt]);
                }
                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x03);
                byteArray.write(0x00);
                byteArray.write(0x30);
                byteArray.write(0x51);
                byteArray.write(0x30);
                break;
            // QR and micro QR send the same sequence except for the byte after 0x31 0x41 (0x32
            // versus 0x33). The size byte is qr_module, that is localHeight, and the level byte is
            // 0x30 + errLv, so errLv 1 is sent as '1'.
            case PTR_BCS_QRCODE: // QRコード
                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x04);
                byteArray.write(0x00);
                byteArray.write(0x31);
                byteArray.write(0x41);
                byteArray.write(0x32);
                byteArray.write(0x00);

                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x03);
                byteArray.write(0x00);
                byteArray.write(0x31);
                byteArray.write(0x43);
                byteArray.write((byte) qr_module);

                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x03);
                byteArray.write(0x00);
                byteArray.write(0x31);
                byteArray.write(0x45);
                byteArray.write((byte) (0x30 + errLv));

                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                // Same count rule as PDF417: the three bytes 0x31 0x50 0x30 plus the data length,
                // low byte first.
                byteArray.write((byte) ((barcodeData.length + 3) % 256));
                byteArray.write((byte) ((barcodeData.length + 3) / 256));
                byteArray.write(0x31);
                byteArray.write(0x50);
                byteArray.write(0x30);
                byteArray.write(barcodeData, 0, barcodeData.length);

                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x03);
                byteArray.write(0x00);
                byteArray.write(0x31);
                byteArray.write(0x51);
                byteArray.write(0x30);
                break;
            case PTR_BCS_UQRCODE: // マイクロQRコード
                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x04);
                byteArray.write(0x00);
                byteArray.write(0x31);
                byteArray.write(0x41);
                byteArray.write(0x33);
                byteArray.write(0x00);

                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x03);
                byteArray.write(0x00);
                byteArray.write(0x31);
                byteArray.write(0x43);
                byteArray.write((byte) qr_module);

                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x03);
                byteArray.write(0x00);
                byteArray.write(0x31);
                byteArray.write(0x45);
                byteArray.write((byte) (0x30 + errLv));

                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write((byte) ((barcodeData.length + 3) % 256));
                byteArray.write((byte) ((barcodeData.length + 3) / 256));
                byteArray.write(0x31);
                byteArray.write(0x50);
                byteArray.write(0x30);
                byteArray.write(barcodeData, 0, barcodeData.length);

                byteArray.write(0x1d);
                byteArray.write(0x28);
                byteArray.write(0x6b);
                byteArray.write(0x03);
                byteArray.write(0x00);
                byteArray.write(0x31);
                byteArray.write(0x51);
                byteArray.write(0x30);
                break;
            }

            // Suffix matching the prefix: the vertical modes end with a single 0x0c, while 0° with
            // isRotate and 180° send the opposite 0x1b 0x7b value from the one sent before the
            // symbol.
            switch (rotation) {
            case G_BARCODE_NORMAL: // 横比例
                if (isRotate) {
                    // (受領書印字)0°
                    byteArray.write(0x1b);
                    byteArray.write(0x7b);
                    byteArray.write(0x01);
                }
                break;
            case G_BARCODE_LEFT90: // 縦1行
            case G_BARCODE_RIGHT90: // 縦2行
                byteArray.write(0x0c);
                break;
            case G_BARCODE_ROTATE180: // 180°
                byteArray.write(0x1b);
                byteArray.write(0x7b);
                byteArray.write(0x00);
                break;
            }

            // A dot offset left a margin in effect, so the margin is set back to 0 after the
            // symbol; the three named alignments send nothing here. This step depends only on
            // localAlign, so it runs for every rotation, including the vertical ones.
            switch (localAlign) {
                case PTR_BC_RIGHT: // 右
                case PTR_BC_CENTER: // 中央
                case PTR_BC_LEFT: // 左
                    break;
                default:
                    // 左マージンを戻す
                    byteArray.write(0x1d);
                    byteArray.write(0x4c);
                    byteArray.write(0x00);
                    byteArray.write(0x00);
                    break;
                }

        } // 一次元バーコード
        else {
            // UPC-Eはゼロ圧縮できるUPC-Aデータのみ受け付ける
            switch (localSymbology) {
            // UPC-E input is the 11-digit UPC-A form. It must start with '0' and match one pattern
            // over indexes 3 to 10: index 3 '0' to '2' with indexes 4 to 7 all '0'; index 3 '3' to
            // '9' with 4 to 8 '0'; index 4 '1' to '9' with 5 to 9 '0'; or index 5 '1' to '9' with
            // 6 to 9 '0' and index 10 '5' to '9'. Example: "01200000345" matches the first. The
            // length check guarantees index 10 exists.
            case PTR_BCS_UPCE: // UPC-E(11-12桁)
                if (barcodeData[0] != 0x30) {
                    return null;
                }
                if ((barcodeData[3] == 0x30 && barcodeData[4] == 0x30 && barcodeData[5] == 0x30
                        && barcodeData[6] == 0x30 && barcodeData[7] == 0x30)
                        || (barcodeData[3] == 0x31 && barcodeData[4] == 0x30 && barcodeData[5] == 0x30
                                && barcodeData[6] == 0x30 && barcodeData[7] == 0x30)
                        || (barcodeData[3] == 0x32 && barcodeData[4] == 0x30 && barcodeData[5] == 0x30
                                && barcodeData[6] == 0x30 && barcodeData[7] == 0x30)
                        || (barcodeData[3] >= 0x33 && barcodeData[3] <= 0x39 && barcodeData[4] == 0x30
                                && barcodeData[5] == 0x30 && barcodeData[6] == 0x30 && barcodeData[7] == 0x30
                                && barcodeData[8] == 0x30)
                        || (barcodeData[4] >= 0x31 && barcodeData[4] <= 0x39 && barcodeData[5] == 0x30
                                && barcodeData[6] == 0x30 && barcodeData[7] == 0x30 && barcodeData[8] == 0x30
                                && barcodeData[9] == 0x30)
                        || (barcodeData[5] >= 0x31 && barcodeData[5] <= 0x39 && barcodeData[6] == 0x30
                                && barcodeData[7] == 0x30 && barcodeData[8] == 0x30 && barcodeData[9] == 0x30
                                && barcodeData[10] >= 0x35 && barcodeData[10] <= 0x39)) {
                    break;
                }
                return null;
            default:
                break;
            }

            // narrowDot, trueWidth に細バー幅とバーコード幅を設定
            boolean fRet = getBarCodeWidth(localSymbology, rotation, charLen, ctWChr, localWidthDot);
            if (fRet == false) {
                return null;
            }

            // A width that fits localWidthDot can still exceed maxWidth, so the two limits are
            // checked separately.
            if(trueWidth > maxWidth) {
                // 最大幅を超えている
                return null;
            }

            // 各パラメーターから必要な変数の設定(コマンド処理の前の変換処理)
            int HRIChars = 0;
            switch (localSymbology) {
            case PTR_BCS_UPCA: // UPC-A(11-12桁)
                HRIChars = 12;
                break;
            case PTR_BCS_UPCE: // UPC-E(11-12桁)
                HRIChars = 8;
                break;
            case PTR_BCS_EAN8: // EAN8(７-８桁)
                HRIChars = 8;
                break;
            case PTR_BCS_JAN13: // JAN13(12-13桁)
                HRIChars = 13;
                break;
            case PTR_BCS_ITF: // ITF（すべて数字の１バイトコード）
                HRIChars = charLen;
                break;
            case PTR_BCS_Codabar: // Codabar
                HRIChars = charLen;
                break;
            case PTR_BCS_Code39: // Code39
                HRIChars = charLen + 2;
                break;
            case PTR_BCS_Code93: // Code93
                HRIChars = (charLen + 2) + (charLen - ctWChr);
                break;
            case PTR_BCS_Code128: // Code128
                HRIChars = charLen - lSpecificChar + lCode128_C_Char;
                break;
            default:
                break;
            }

            // パラメータの位置とbar幅から適切なフォント種別を判定
            if (localTextPosition == PTR_BC_TEXT_NONE) {
                // Without HRI text, fontHeight stays 0, and the font byte sent later is 0x00.
                font = 12;
            } else {
                // With HRI text, a 1-dot narrow bar rejects UPC-A, UPC-E, EAN8, JAN13, Code93 and
                // Code128. It switches ITF to font 8 with 16-dot height and Codabar to font 10.
                // Every other case, including Code39 at any width, uses font 12 with 24-dot
                // height.
                switch (localSymbology) {
                case PTR_BCS_UPCA: // UPC-A(11-12桁)
                // FALL Through
                case PTR_BCS_UPCE: // UPC-E(11-12桁)
                // FALL Through
                case PTR_BCS_EAN8: // EAN8(７-８桁)
                // FALL Through
                case PTR_BCS_JAN13: // JAN13(12-13桁)
                {
                    // 細バーチェック
                    if (narrowDot == 1) {
                        return null;
                    } else {
                        font = 12;
                        fontHeight = 24;
                    }
                    break;
                }
                case PTR_BCS_ITF: // ITF（すべて数字の１バイトコード）
                    if (narrowDot == 1) {
                        font = 8;
                        fontHeight = 16;
                    } else {
                        font = 12;
                        fontHeight = 24;
                    }
                    break;
                case PTR_BCS_Codabar: // Codabar
                    if (narrowDot == 1) {
                        font = 10;
                        fontHeight = 24;
                    } else {
                        font = 12;
                        fontHeight = 24;
                    }
                    break;
                case PTR_BCS_Code39: // Code39
                    // 常に12ﾄﾞｯﾄ
                    font = 12;
                    fontHeight = 24;
                    break;
                case PTR_BCS_Code93: // Code93
                    // FALL Through
                case PTR_BCS_Code128: // Code128
                    // 細バーチェック
                    if (narrowDot == 1) {
                        return null;
                    }
                    font = 12;
                    fontHeight = 24;
                    break;
                }

            }

            // HRI所定
            int HriDot = 0;
            // HriDot is the room kept for HRI text, fontHeight plus 2; font 12 gives 26. It is
            // used only to shift the start position in the vertical layouts below.
            switch (localTextPosition) {
            case PTR_BC_TEXT_BELOW: // 下
            case PTR_BC_TEXT_ABOVE: // 上
                HriDot = fontHeight + 2;
                break;
            case PTR_BC_TEXT_NONE: // 非印字
                HriDot = 0;
                break;
            }

            // Same orientation prefix and alignment rules as the two-dimensional path, with the
            // static trueWidth in place of trueWide.
            switch (rotation) {
            case G_BARCODE_NORMAL: // 横比例
                if (isRotate) {
                    // (受領書印字)0°
                    byteArray.write(0x1b);
                    byteArray.write(0x7b);
                    byteArray.write(0x00);
                }
                switch (localAlign) {
                case PTR_BC_RIGHT: // 右
                    byteArray.write(0x1b);
                    byteArray.write(0x61);
                    byteArray.write(0x02);
                    break;
                case PTR_BC_CENTER: // 中央
                    byteArray.write(0x1b);
                    byteArray.write(0x61);
                    byteArray.write(0x01);
                    break;
                case PTR_BC_LEFT: // 左
                    byteArray.write(0x1b);
                    byteArray.write(0x61);
                    byteArray.write(0x00);
                    break;
                default: // 左からの位置

                    if(trueWidth + localAlign  > maxWidth) {
                        return null;
                    }
                    byteArray.write(0x1d);
                    byteArray.write(0x4c);
                    byteArray.write((byte) (localAlign % 256));
                    byteArray.write((byte) (localAlign / 256));
                    break;
                }
                break;
            case G_BARCODE_LEFT90: // 縦1行
            case G_BARCODE_RIGHT90: // 縦2行
                int basex = recLineWidth;
                // Same area and limit as the two-dimensional vertical case. Example: trueWidth 285
                // gives basey 570.
                int basey = 2 * trueWidth;
                if (isCapRec2Color) {
                    if (basey > 1662) {
                        // 制限内に収まらない
                        return null;
                    }
                } else {
                    if (basey > 3324) {
                        return null;
                    }
                }

                int position;
                // Start position across the line. RIGHT starts at recLineWidth - 1, moved in by
                // HriDot when text is below. LEFT and dot offsets start at localHeight, moved out
                // by HriDot when text is above. CENTER uses the midpoint of recLineWidth and
                // localHeight. Example: recLineWidth 576, localHeight 80, text below, HriDot 26:
                // RIGHT gives 549, LEFT 80, CENTER 328.
                switch (localAlign) {
                case PTR_BC_RIGHT: // 右
                    if (localTextPosition == PTR_BC_TEXT_BELOW) {
                        // HRIが最後まで印字されるように位置補正
                        position = (recLineWidth - 1) - HriDot;
                    } else {
                        position = (recLineWidth - 1);
                    }
                    break;
                case PTR_BC_LEFT: // 左
                    position = localHeight;
                    // バーコードが最後まで印字されるように位置補正
                    if (localTextPosition == PTR_BC_TEXT_ABOVE) {
                        position = localHeight + HriDot;
                    }
                    break;
                case PTR_BC_CENTER: // 中央
                    position = (recLineWidth + localHeight) / 2;
                    break;
                default:
                    position = localHeight;
                    // バーコードが最後まで印字されるように位置補正
                    if (localTextPosition == PTR_BC_TEXT_ABOVE) {
                        position = localHeight + HriDot;
                    }
                    break;
                }

                // Split low byte first. Example: 549 becomes yL 37 and yH 2, since 2*256 + 37 =
                // 549.
                byte yH = (byte) (position / 256);
                byte yL = (byte) (position % 256);
                // 位置指定モードに設定する。
                byteArray.write(0x1b);
                byteArray.write(0x4c);
                // 印字方向を設定する。
                byteArray.write(0x1b);
                byteArray.write(0x54);
                if (rotation == G_BARCODE_RIGHT90) {
                    byteArray.write(0x03);
                } else {
                    byteArray.write(0x01);
                }

                // 印字領域のサイズを設定する。
                byteArray.write(0x1b);
                byteArray.write(0x57);
                byteArray.write(0x00);
                byteArray.write(0x00);
                byteArray.write(0x00);
                byteArray.write(0x00);
                byteArray.write((byte) (basex % 256));
                byteArray.write((byte) (basex / 256));
                byteArray.write((byte) (basey % 256));
                byteArray.write((byte) (basey / 256));
                byteArray.write(0x1d);
                byteArray.write(0x24);
                byteArray.write(yL);
                byteArray.write(yH);
                break;
            case G_BARCODE_ROTATE180: // 180°
                byteArray.write(0x1b);
                byteArray.write(0x7b);
                byteArray.write(0x01);
                switch (localAlign) {
                case PTR_BC_RIGHT: // 右
                    byteArray.write(0x1b);
                    byteArray.write(0x61);
                    byteArray.write(0x02);
                    break;
                case PTR_BC_CENTER: // 中央
                    byteArray.write(0x1b);
                    byteArray.write(0x61);
                    byteArray.write(0x01);
                    break;
                case PTR_BC_LEFT: // 左
                    byteArray.write(0x1b);
                    byteArray.write(0x61);
                    byteArray.write(0x00);
                    break;
                default: // 左からの位置
                    // 左マージン設定
                    byteArray.write(0x1d);
                    byteArray.write(0x4c);
                    byteArray.write((byte) (localAlign % 256));
                    byteArray.write((byte) (localAlign / 256));
                    break;
                }
                break;
            }
            // バーコードの高さ
            byteArray.write(0x1d);
            byteArray.write(0x68);
            // The cast keeps only the low 8 bits of localHeight.
            byteArray.write((byte) localHeight);

            // HRIのキャラクタ印字位置(HRI選択)
            byteArray.write(0x1d);
            byteArray.write(0x48);
            // HRI position byte: 2 for below, 1 for above, 0 for none.
            switch (localTextPosition) {
            case PTR_BC_TEXT_BELOW: // 下
                byteArray.write(0x02);
                break;
            case PTR_BC_TEXT_ABOVE: // 上
                byteArray.write(0x01);
                break;
            case PTR_BC_TEXT_NONE: // 非印字
                byteArray.write(0x00);
                break;
            }

            // HRIフォント種別
            byte bData = 0x00;
            // Font byte: font 12 sends 0x00, font 10 sends 0x01, and font 8 sends 0x01 when
            // funcFontC is 0 and 0x02 otherwise.
            switch (font) {
            case 12:
                bData = 0x00;
                break;
            case 10:
                bData = 0x01;
                break;
            case 8:
                if(funcFontC == 0) {
                    bData = 0x01;
                } else {
                    bData = 0x02;
                }
                break;
            default:
                bData = 0x02;
                break;
            }

            byteArray.write(0x1d);
            byteArray.write(0x66);
            byteArray.write(bData);

            // 細バー幅
            byteArray.write(0x1d);
            byteArray.write(0x77);
            // narrowDot, from 1 to 6 as chosen by getBarCodeWidth, is sent as the bar-width value.
            byteArray.write((byte) narrowDot);

            // バーコード印字
            byteArray.write(0x1d);
            byteArray.write(0x6b);
            // The fixed-length symbologies send a fixed count: 11 bytes for UPC-A and UPC-E, 7 for
            // EAN8, 12 for JAN13, so the last byte of a 12-, 8- or 13-byte input is not sent. The
            // others send length as one byte followed by every input byte; for Code128 that
            // includes the '{' sequences.
            switch (localSymbology) {
            case PTR_BCS_UPCA: // UPC-A(11-12桁)
                byteArray.write(0x41);
                byteArray.write((byte) 11);
                for (cnt = 0; cnt < 11; cnt++) {
                    byteArray.write(barcodeData[cnt]);
                }
                break;
            case PTR_BCS_UPCE: // UPC-E(11-12桁)
                byteArray.write(0x42);
                byteArray.write((byte) 11);
                for (cnt = 0; cnt < 11; cnt++) {
                    byteArray.write(barcodeData[cnt]);
                }
                break;
            case PTR_BCS_EAN8: // EAN8(７-８桁)
                byteArray.write(0x44);
                byteArray.write((byte) 7);
                for (cnt = 0; cnt < 7; cnt++) {
                    byteArray.write(barcodeData[cnt]);
                }
                break;
            case PTR_BCS_JAN13: // JAN13(12-13桁)
                byteArray.write(0x43);
                byteArray.write((byte) 12);
                for (cnt = 0; cnt < 12; cnt++) {
                    byteArray.write(barcodeData[cnt]);
                }
                break;
            case PTR_BCS_ITF: // ITF（すべて数字の１バイトコード）
                byteArray.write(0x46);
                byteArray.write((byte) length);
                for (cnt = 0; cnt < length; cnt++) {
                    byteArray.write(barcodeData[cnt]);
                }
                break;
            case PTR_BCS_Codabar: // Codabar
                byteArray.write(0x47);
                byteArray.write((byte) length);
                for (cnt = 0; cnt < length; cnt++) {
                    byteArray.write(barcodeData[cnt]);
                }
                break;
            case PTR_BCS_Code39: // Code39
                byteArray.write(0x45);
                byteArray.write((byte) length);
                for (cnt = 0; cnt < length; cnt++) {
                    byteArray.write(barcodeData[cnt]);
                }
                break;
            case PTR_BCS_Code93: // Code93
                byteArray.write(0x48);
                byteArray.write((byte) length);
                for (cnt = 0; cnt < length; cnt++) {
                    byteArray.write(barcodeData[cnt]);
                }
                break;
            case PTR_BCS_Code128: // Code128
                byteArray.write(0x49);
                byteArray.write((byte) length);
                for (cnt = 0; cnt < length; cnt++) {
                    byteArray.write(barcodeData[cnt]);
                }
                break;
            default:
                break;
            }

            // Closing orientation commands, the same as on the two-dimensional path.
            switch (rotation) {
            case G_BARCODE_NORMAL: // 横比例
                if (isRotate) {
                    // (受領書印字)0°
                    byteArray.write(0x1b);
                    byteArray.write(0x7b);
                    byteArray.write(0x01);
                }
                break;
            case G_BARCODE_LEFT90: // 縦1行
            case G_BARCODE_RIGHT90: // 縦2行
            {
                byteArray.write(0x0c);
                break;
            }
            case G_BARCODE_ROTATE180: // 180°
                byteArray.write(0x1b);
                byteArray.write(0x7b);
                byteArray.write(0x00);
                break;
            }

            // The margin set for a dot offset is returned to 0, for every rotation.
            switch (localAlign) {
            case PTR_BC_RIGHT: // 右
            case PTR_BC_CENTER: // 中央
            case PTR_BC_LEFT: // 左
                break;
            default:
                // 左マージンを戻す
                byteArray.write(0x1d);
                byteArray.write(0x4c);
                byteArray.write(0x00);
                byteArray.write(0x00);
                break;
            }

        }

        // Reached only when every check passed; the stream holds the prefix, the symbol commands
        // and the suffix in that order.
        return byteArray.toByteArray();
    }

    /**
     * getBarCodeWidthDotのメイン処理を行う。
     * 
     * @param barCodeType
     *            型：整数 入力　バーコード種別
     * @param length
     *            型：整数 入力　キャラクタ列長
     * @param dotNarrow
     *            型：整数 入力　細バー幅
     * @param dotWide
     *            型：整数 入力　太バー幅
     * @param wlen
     *            型：整数　入力 ASCIIコードキャラクタでの太バー幅文字数
     * @param fRot
     *            型：整数　入力 90°，270°の場合
     * @return 整数 バーコード幅
     */
    public static int getBarCodeWidthDot(int barCodeType, int length,
            int dotNarrow, int dotWide, int wlen, int fRot) {
        // Returns the symbol width in dots for one narrow width dotNarrow and one wide width
        // dotWide, or 0 for a symbology not listed.
        int ret = 0;

        switch (barCodeType) {
        case PTR_BCS_UPCA: // UPC-A
            // Fixed-length symbologies scale a fixed unit count: 95 for UPC-A and JAN13, 51 for
            // UPC-E, 67 for EAN8. With dotNarrow 2, UPC-A is 190 dots.
            ret = 95 * dotNarrow;
            break;
        case PTR_BCS_UPCE: // UPC-E
            ret = 51 * dotNarrow;
            break;
        case PTR_BCS_EAN8: // EAN8
            ret = 67 * dotNarrow;
            break;
        case PTR_BCS_JAN13: // JAN13
            ret = 95 * dotNarrow;
            break;
        case PTR_BCS_ITF: // ITF（すべて数字の１バイトコード）
            // ITF: 4 narrow units, then 3 narrow plus 2 wide per digit, then 2 narrow plus 1 wide.
            // Example: 10 digits with narrow 1 and wide 3 give 4 + 9*10 + 2 + 3 = 99.
            ret = 4 * dotNarrow + (3 * dotNarrow + 2 * dotWide) * length + 2 * dotNarrow + dotWide;
            break;
        case PTR_BCS_Codabar: // Codabar
            // Codabar: characters outside wlen cost 5 narrow plus 2 wide, the wlen characters cost
            // 4 narrow plus 3 wide, and dotNarrow*(length + 1) is added. Example: "A123B" with
            // wlen 2, narrow 1 and wide 3: 11*3 + 13*2 + 6 = 65.
            ret = (5 * dotNarrow + 2 * dotWide) * (length - wlen)
                    + (4 * dotNarrow + 3 * dotWide) * (wlen) + dotNarrow
                    * (length + 1);
            break;
        case PTR_BCS_Code39: // Code39
            // Code39: one extra character plus each of length characters costs 6 narrow, 3 wide
            // and 1 narrow, and a final 6 narrow plus 3 wide is added. Example: 5 characters with
            // narrow 1 and wide 3 give 16 + 16*5 + 15 = 111.
            ret = 6 * dotNarrow + 3 * dotWide + 1 * dotNarrow
                    + (6 * dotNarrow + 3 * dotWide + 1 * dotNarrow) * length + 6 * dotNarrow + 3 * dotWide;
            break;
        // Code93: wlen characters cost 9 narrow units, the other length - wlen cost 18, plus 9, 18
        // and 10 more. Example: length 4, wlen 4, dotNarrow 2: 18 + 72 + 0 + 36 + 20 = 146.
        case PTR_BCS_Code93: // Code93
            // ドットにして返す
            ret = 9 * dotNarrow + 9 * dotNarrow * wlen + 9 * dotNarrow * 2
                    * (length - wlen) + 18 * dotNarrow + 10 * dotNarrow;
            break;
        // Code128: 11 units per character plus 11 and 13 more. Example: "{B1234" has charLen 5, so
        // dotNarrow 2 gives 22 + 110 + 26 = 158.
        case PTR_BCS_Code128: // Code128
        // ドットにして返す
            ret = 11 * dotNarrow + 11 * dotNarrow * length + 13 * dotNarrow;
            break;
        default:
            break;
        }

        return ret;
    }

    /**
     * getBarCodeWidthのメイン処理を行う。
     * 
     * @param barCodeType
     *            型：整数 入力　バーコード種別
     * @param rotateType
     *            型：整数 入力　回転角度種別
     * @param datalength
     *            型：整数 入力　キャラクタ列長
     * @param wlen
     *            型：整数　入力 ASCIIコードキャラクタでの太バー幅文字数
     * @param widthMax
     *            型：整数　入力 バー幅最大値
     * @return 真理値 バーコード幅取得成否
     */
    public static boolean getBarCodeWidth(int barCodeType, int rotateType,
            int datalength, int wlen, int widthMax) {
        // fRot records only whether the rotation is vertical. Any rotation outside the four listed
        // returns false before a width is tried.
        int fRot;
        switch (rotateType) {
        case G_BARCODE_NORMAL: // 0 degree
        case G_BARCODE_ROTATE180: // 180 degrees
            fRot = 0;
            break;
        case G_BARCODE_LEFT90: // 90 degrees
        case G_BARCODE_RIGHT90: // 270 degrees
            fRot = 1;
            break;
        default:
            return false;
        }
        int dotNarrow = 0;
        int dotWide = 0;
        int width = 0;
        // Tries narrow widths 1 to 6 and keeps the widest result no greater than widthMax. The
        // widths rise with the narrow width, so this is the largest narrow width that fits.
        // Example: UPC-A in 300 dots: 95, 190 and 285 fit and 380 does not, so narrowDot 3 and
        // trueWidth 285.
        for (int cnt = 1; cnt <= 6; cnt++) {
            switch (barCodeType) {
            case PTR_BCS_UPCA: // UPC-A(11-12桁)
                // FALL Through
            case PTR_BCS_UPCE: // UPC-E(11-12桁)
                // FALL Through
            case PTR_BCS_EAN8: // EAN8(７-８桁)
                // FALL Through
            case PTR_BCS_JAN13: // JAN13(12-13桁)
                // FALL Through
            case PTR_BCS_Code93: // Code93
                // FALL Through
            case PTR_BCS_Code128: // Code128
            {
                // ドットにして返す
                int l = getBarCodeWidthDot(barCodeType, datalength, cnt, 0,
                        wlen, fRot);

                // These symbologies have no separate wide bar, so 0 is passed as dotWide.
                if (l <= widthMax && l > width) {
                    dotNarrow = cnt;
                    width = l;
                }
            }
                break;
            case PTR_BCS_ITF: // ITF（すべて数字の１バイトコード）
                // FALL Through
            case PTR_BCS_Codabar: // Codabar
                // FALL Through
            case PTR_BCS_Code39: // Code39
                // ITF, Codabar and Code39 pair each narrow width with one wide width: 1 with 3, 2
                // with 5, 3 with 9, 4 with 11, 5 with 14, 6 with 18. rangeStart equals rangeEnd,
                // so the inner loop runs once per pair.
                int rangeStart=0;
                int rangeEnd=0;
                switch(cnt) {
                case 1:
                    rangeStart=3;
                    rangeEnd=3;
                    break;
                case 2:
                    rangeStart=5;
                    rangeEnd=5;
                    break;
                case 3:
                    rangeStart=9;
                    rangeEnd=9;
                    break;
                case 4:
                    rangeStart=11;
                    rangeEnd=11;
                    break;
                case 5:
                    rangeStart=14;
                    rangeEnd=14;
                    break;
                case 6:
                    rangeStart=18;
                    rangeEnd=18;
            }

                for(int cnt2=rangeStart;cnt2<=rangeEnd;cnt2++) {
                    int l = getBarCodeWidthDot(barCodeType, datalength, cnt,
                            cnt2, wlen, fRot);

                    if (l <= widthMax && l > width) {
                        dotNarrow = cnt;
                        dotWide = cnt2;
                        width = l;
                    }
                }
                break;
            }
        }

        // dotNarrow still 0 means even the 1-dot width exceeded widthMax, or the symbology is not
        // one listed. The static fields are then left unchanged.
        if (dotNarrow == 0) {
            // 最大幅に収まる細バー幅がない
            return false;
        }
        // The fields are static and shared by every caller of the class. Each successful call
        // overwrites them, and getBarCodeData reads them right after its own call.
        trueWidth = width;
        narrowDot = (byte) dotNarrow;

        return true;
    }
}
