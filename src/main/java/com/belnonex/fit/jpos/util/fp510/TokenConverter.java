/*
 * Turns print requests into queues of Token objects held by a SendToken, then fills each token's
 * Data with printer command bytes in a second pass. The convert* and make* methods do the first
 * pass: they queue setup tokens such as header, line spacing, character set, font size, letter
 * quality and rotation. They then either parse text through convertToken, a byte-by-byte state
 * machine that separates 'ESC|' sequences from plain data, or add prebuilt payloads such as
 * bitmaps, barcodes and firmware. escCreate is the second pass: it walks the queue in order and
 * sends each token through buildESC to an esc* method, which writes bytes and updates the
 * EscapeAttribute held by the SendToken. Instance flags record an open transaction and an open
 * rotation, so each start call fails while one is open until the matching end call. Two
 * ByteArrayOutputStream buffers are shared by nearly every builder and are reset before each use.
 */
package com.belnonex.fit.jpos.util.fp510;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;

import jpos.JposConst;
import jpos.POSPrinterConst;

public class TokenConverter implements ITokenParameter, IPrinterConst, POSPrinterConst, JposConst {

    /**
     * Ready-made command bytes for the two logo tokens. escTopLogo and escBottomLogo assign these
     * arrays to the token as they are. While a field is null the logo token's Data is left as
     * makeToken left it.
     */
    private byte[] TopLogoData = null;
    private byte[] BottomLogoData = null;
    /**
     * Any nonzero value stops both logo tokens from receiving the stored logo bytes. Set only
     * through setLogoSetFlag.
     */
    private int LogoSetFlag = 0;

    /**
     * Read only by escToBarCodeToken. It picks G_BARCODE_ROTATE180 over G_BARCODE_NORMAL for
     * inline barcodes, and it sets the parameter of the rotate token queued after each inline
     * barcode.
     */
    private boolean Rec180TurnPrint = false;
    /**
     * These three flags shape addBitmapToken at queue time, not at escCreate time.
     * BitmapTurnPrint, together with the caller's fRotateEnable, selects the framed branch. In the
     * single-plane overload, Bitmap180TurnPrint is tested before BitmapTurnLeft to choose the
     * direction byte.
     */
    private boolean Bitmap180TurnPrint = false;
    private boolean BitmapTurnPrint = false;
    private boolean BitmapTurnLeft = false;

    /**
     * Collecting SendToken for a receipt transaction. startTransaction creates it, bufferEntry
     * moves tokens into it while isTransac is true, and getTransactionSendToken hands it out once
     * and clears the field.
     */
    private SendToken _transacToken = null;
    private boolean isTransac = false;

    /**
     * Buffer for a right or left side turn opened by startTurnPrint. bufferTurnPrintEntry appends
     * to it, and getRotateToken closes it with a trailer and a rotate-off token before detaching
     * it.
     */
    private SendToken _rotateToken = null;
    /**
     * isRotate is set by all four start methods and makes each of them refuse a second start until
     * endTurnPrint or end180TurnPrint clears it. isTurnRightOrLeft and is180Turn tell which kind
     * of rotation is open. The string and byte-array converters read both to pick their headers
     * and rotate tokens.
     */
    private boolean isRotate = false;
    private boolean isTurnRightOrLeft = false;
    private boolean isTurnRight = false;
    private boolean is180Turn = false;
    /**
     * Held only for setIsTranAndRotate90 and getIsTranAndRotate90, and cleared by endTurnPrint. It
     * is a separate value from atr.isTranAndRotate90, which the turn headers set during escCreate.
     */
    private boolean isTranAndRotate90 = false;

    /**
     * _byteArrayMain serves the queue-time builders and convertToken. _byteArrayWork serves the
     * esc* methods and the barcode text in escToBarCodeToken. Each user resets its buffer first
     * and takes a toByteArray copy at the end, so a token never keeps bytes that a later reset
     * would clear.
     */
    private ByteArrayOutputStream _byteArrayMain;
    private ByteArrayOutputStream _byteArrayWork;

    /**
     * convertToken resets this to -1 at the start of every call. An alignment from one string
     * therefore never reaches an inline barcode in the next string.
     */
    private int escAlignment = -1;

    /**
     * Code page used only by the width scan in getRotateWidth and by the two Thai group checks. It
     * starts at 998 and changes only through setCharacterSet. It is independent of
     * atr.CharacterSet, which drives the header bytes.
     */
    private int characterSet = 998;

    /**
     * Error levels handed to BarcodeGenerator for QR and micro QR symbols. They apply both to
     * convertBarcodeToSendToken and to inline 'ESC|...R' barcodes. Every other symbology is passed
     * 0.
     */
    public int qrErrorLevel = 0;
    public int microQRErrorLevel = 0;

    /**
     * Only the two reusable buffers are created here. The start state has no transaction, no
     * rotation, no logos and alignment memory -1.
     */
    public TokenConverter() {
        _byteArrayMain = new ByteArrayOutputStream();
        _byteArrayWork = new ByteArrayOutputStream();
    }

    /**
     * Builds the queue for one print string: setup tokens first, then the parsed text. When
     * Converter.getByteData returns null, the SendToken is still returned and holds only the setup
     * tokens. isImmediate marks output that bypasses a buffered side turn: it keeps the normal
     * header and, during a 180 rotation, closes the rotation after the text.
     */
    public SendToken convertStringToSendToken(int station, String data, int codePage, EscapeAttribute atr, boolean isImmediate) {
        SendToken sendToken;
        byte[] bufData;
        byte[] bufData2;

        sendToken = makeSendToken(station, atr);

        // A buffered side turn uses the turn header and turn line spacing. escTurnPrintHeader then
        // writes the spacing undoubled, while escHeader doubles it.
        if (this.isRotate && this.isTurnRightOrLeft && !isImmediate) {
            addTurnLineSpacingToken(sendToken, atr.LineSpacing);
            addHeaderTurnPrintToken(sendToken);
        } else {
            addLineSpacingToken(sendToken, atr.LineSpacing);
            addHeaderToken(sendToken);
        }
        // These tokens carry the caller's attribute values as parameters. During escCreate they
        // copy those values back into the SendToken's attribute, where later header and normal
        // tokens of the same queue read them.
        addCharacterSetToken(sendToken, atr.CharacterSet);
        addLineFontSizeNoToken(sendToken, atr.FontSizeNo);
        addRecLetterQualityToken(sendToken, atr.RecLetterQuality);
        // While a 180 rotation is open, each string opens with a rotate-on token, so the setting
        // is present in every queued string rather than only the first.
        if (this.is180Turn) {
            addRotateToken(sendToken, true);
        }

        // The third argument is false for text; convertBarcodeToSendToken passes true for QR
        // forms. A null result drops the text but keeps the setup tokens already queued.
        bufData = Converter.getByteData(codePage, data, false);
        if (bufData == null) {
            return sendToken;
        }

        // Runs before parsing, because convertToken ends a data run at every 0x0D or 0x0A byte and
        // turns each one into a CR token.
        bufData2 = Converter.convertCRCode(bufData);

        // Only code page 932 takes the extra Converter.convertKANJI step, using
        // atr.FuncConvertKanji. The converted array's own length is passed on rather than
        // bufData2's.
        if (codePage == 932) {
            byte[] bufData3 = Converter.convertKANJI(bufData2, atr.FuncConvertKanji);
            convertToken(bufData3, bufData3.length, sendToken, atr);
        } else {
            convertToken(bufData2, bufData2.length, sendToken, atr);
        }

        // Immediate output closes the 180 rotation at once. A buffered string leaves it open, and
        // makeTurnPrintTrailerToken later adds the rotate-off token.
        if (this.is180Turn && isImmediate == true) {
            addRotateToken(sendToken, false);
        }

        return sendToken;
    }

    /**
     * While a rotation is open, rebuilds the queue so that a line printed at more than single
     * height is followed by extra line-feed tokens. When a line ends, it inserts maxUnderLine - 1
     * tokens of 0x0A, where maxUnderLine is the largest height factor set on that line.
     * Height-raising tokens start the tracking, and width-only or reset tokens stop it. Without a
     * rotation the queue is returned untouched.
     */
    private void setCR(SendToken sendToken) {

        Token token;

        //180turn or not turn
        if (this.isRotate == false) {
            return;
        }

        byte[] scanData;

        // Height factor of the current line; 1 means no extra line feeds. It is reset to 1 after
        // each inserted block of feeds.
        int maxUnderLine = 1;

        boolean bCR = false;

        boolean bHscan = false;
        boolean bData = false;

        // Tokens move into a new queue in the order deQueue yields them, with extra tokens spliced
        // in. The SendToken's list is swapped for the new queue at the end.
        Queue queue = new Queue();

        while (sendToken.TokenList.isEmpty() == false) {
            token = (Token) sendToken.TokenList.deQueue();
            switch (token.TokenID) {
                case M_TK_DATA:
                    bCR = false;
                    // Data only matters after a height-raising token on the same line. The bytes
                    // are then scanned for a line break, stepping over two bytes at each 0x1C so
                    // the byte that follows it is never read as a break.
                    if (bHscan == true) {
                        if (bData == false) {
                            bData = true;
                        }
                        int i = 0;
                        scanData = token.Data;
                        while (i < token.DataLen) {
                            if (scanData[i] == 0x1c && (i + 1) < token.DataLen) {
                                i++;
                                i++;
                                continue;
                            }
                            if (scanData[i] == 0x0d || scanData[i] == 0x0a) {
                                i++;
                                bCR = true;
                                continue;
                            }
                            i++;
                        }
                        // The data token is enqueued here, ahead of its extra feeds, and continue
                        // skips the enqueue at the bottom of the loop so the token is not added
                        // twice. Example: after an HRATE token with parameter 3, a data token
                        // ending in 0x0A is followed by two new line-feed tokens, and
                        // TokenListAllDataSize grows by 2.
                        if (bCR == true) {
                            queue.enQueue(token);

                            for (i = 1; i < maxUnderLine; i++) {
                                Token crToken = new Token();
                                crToken.TokenID = M_TK_CR;

                                byte[] crCode = new byte[1];
                                crCode[0] = 0x0a;
                                crToken.Data = crCode;
                                crToken.DataLen = 1;

                                sendToken.TokenListAllDataSize++;
                                queue.enQueue(crToken);
                            }
                            maxUnderLine = 1;
                            bHscan = false;

                            bData = false;
                            bCR = false;
                            continue;
                        }
                    }
                    break;

                // Normal size, double width and width-rate tokens end height tracking for the
                // line. The line feeds already decided are not affected.
                case M_TK_WHNORMAL:
                    bHscan = false;
                    break;

                case M_TK_WDOUBLE:
                    bHscan = false;
                    break;

                // Double height and double width-and-height raise the line factor to at least 2. A
                // height-rate token raises it to its parameter. The first such token on a line
                // also turns tracking on.
                case M_TK_HDOUBLE:
                    if (bHscan == true) {
                        if (maxUnderLine < 2) {
                            maxUnderLine = 2;
                        }
                    } else {
                        bHscan = true;
                        maxUnderLine = 2;
                    }
                    break;

                case M_TK_WHDOUBLE:
                    if (bHscan == true) {
                        if (maxUnderLine < 2) {
                            maxUnderLine = 2;
                        }
                    } else {
                        bHscan = true;
                        maxUnderLine = 2;
                    }
                    break;

                case M_TK_WRATE:
                    bHscan = false;
                    break;

                // A height rate sets the factor directly on the first token of a line, but only
                // raises it on later ones. Example: rates 3 then 2 on one line leave 3.
                case M_TK_HRATE:
                    if (bHscan == true) {
                        if (maxUnderLine < (token.TokenParameter)) {
                            maxUnderLine = (token.TokenParameter);
                        }
                    } else {
                        bHscan = true;
                        maxUnderLine = (token.TokenParameter);
                    }
                    break;

                // A CR token on a tall line gets its extra feeds enqueued before itself, because
                // the enqueue at the bottom of the loop adds the CR token afterwards. Tracking
                // then restarts for the next line.
                case M_TK_CR:
                    if (bHscan == true) {
                        for (int i = 1; i < maxUnderLine; i++) {
                            Token crToken = new Token();
                            crToken.TokenID = M_TK_CR;

                            byte[] crCode = new byte[1];
                            crCode[0] = 0x0a;
                            crToken.Data = crCode;
                            sendToken.TokenListAllDataSize++;
                            queue.enQueue(crToken);
                        }
                        maxUnderLine = 1;
                        bHscan = false;
                        bData = false;
                        break;
                    }
                    break;

                default:
                    break;
            }
            queue.enQueue(token);
        }
        sendToken.TokenList = queue;
    }

    /**
     * Measures the text inside each left or right turn block. It stores the widest line into both
     * the block's header token and its trailer token, where escLeftTurnPrint or escRightTurnPrint
     * turn it into the area's height. A character costs fontSize times the current width factor,
     * and two-byte characters cost twice that. Example: font number 1 (12 units), width rate 2 and
     * the line 'AB' give 12 * 2 * 2 = 48. The token order is kept; only parameters change.
     */
    public void getRotateWidth(SendToken sendToken) {
        Token token;
        Token TokenRotate = null;
        int maxWidth = 0;
        int bufmaxWidth = 0;
        int fontSize = 0;
        int times = 1;

        // bScan is true from a left or right turn header up to its trailer. Outside such a block,
        // tokens pass through with no change to width or parameters.
        boolean bScan = false;
        boolean bKanjiIn = false;
        boolean bCR = false;
        int thaiCounter = 0;

        Queue queue = new Queue();

        while (sendToken.TokenList.isEmpty() == false) {
            token = (Token) sendToken.TokenList.deQueue();
            switch (token.TokenID) {

                case M_TK_DATA:
                case M_TK_DIRECTIO:
                    // Plain data and transparent data are both measured. FS & and FS . (0x1C 0x26
                    // and 0x1C 0x2E) switch two-byte mode on and off and add no width.
                    if (bScan == true) {
                        int i = 0;
                        while (i < token.DataLen) {
                            if (token.Data[i] == 0x1c && (i + 1) < token.DataLen) {
                                if (token.Data[i + 1] == 0x26) {
                                    bKanjiIn = true;
                                    i++;
                                    i++;//FS &
                                    continue;
                                }
                                if (token.Data[i + 1] == 0x2e) {
                                    bKanjiIn = false;
                                    i++;
                                    i++;//FS .
                                    continue;
                                }
                            }

                            // A line break closes the current line. Its width is kept if it is the
                            // widest so far, and the running count restarts at 0.
                            if (token.Data[i] == 0x0d || token.Data[i] == 0x0a) {
                                i++;
                                if (bufmaxWidth > maxWidth) {
                                    maxWidth = bufmaxWidth;
                                }
                                bufmaxWidth = 0;
                                continue;
                            }

                            // Code page 936: bytes 0x20-0x7F take one cell. A lead byte 0x81-0xFE
                            // with a second byte in 0x40-0x7E or 0x80-0xFE takes two cells and
                            // consumes two bytes. A lead byte with a digit second byte and another
                            // lead-and-digit pair after it forms a four-byte character of two
                            // cells. Example: 0xB0 0xA1 with fontSize 12 and factor 1 adds 24, and
                            // 0x81 0x30 0x81 0x30 also adds 24.
                            if (characterSet == 936) {     //GB2312
                                if (token.Data[i] >= 0x20 && token.Data[i] <= 0x7f) {
                                    bufmaxWidth = bufmaxWidth + (fontSize * times);
                                    i++;
                                    continue;
                                }
                                if ((token.Data[i] & 0xff) >= 0x81 && (token.Data[i] & 0xff) <= 0xfe) {
                                    if ((token.Data[i + 1] >= 0x40 && token.Data[i + 1] <= 0x7e) || ((token.Data[i + 1] & 0xff) >= 0x80 && (token.Data[i + 1] & 0xff) <= 0xfe)) {
                                        bufmaxWidth = bufmaxWidth + (fontSize * 2 * times);
                                        i = i + 2;
                                        continue;
                                    } else if (token.Data[i + 1] >= 0x30 && token.Data[i + 1] <= 0x39) {
                                        if ((token.Data[i + 2] & 0xff) >= 0x81 && (token.Data[i + 2] & 0xff) <= 0xfe && token.Data[i + 3] >= 0x30 && token.Data[i + 3] <= 0x39) {
                                            bufmaxWidth = bufmaxWidth + (fontSize * 2 * times);
                                            i = i + 4;
                                            continue;
                                        } else {
                                            bufmaxWidth = bufmaxWidth + (fontSize * times);
                                            i++;
                                            continue;
                                        }
                                    } else {
                                        bufmaxWidth = bufmaxWidth + (fontSize * times);
                                        i++;
                                        continue;
                                    }
                                }
                                bufmaxWidth = bufmaxWidth + (fontSize * times);
                                i++;
                                continue;
                            } else if (characterSet == 950) {
                                if ((token.Data[i] >= 0x20 && token.Data[i] <= 0xa0) || token.Data[i] == 0xff) {
                                    bufmaxWidth = bufmaxWidth + (fontSize * times);
                                    i++;
                                    continue;
                                }
                                bufmaxWidth = bufmaxWidth + (fontSize * 2 * times);
                                i++;
                                i++;
                                continue;
                            }

                            // Between FS & and FS . every character is taken as two bytes and two
                            // cells, whatever the byte values are.
                            if (bKanjiIn == true) {
                                bufmaxWidth = bufmaxWidth + (fontSize * 2 * times);
                                i++;//KANJI
                                i++;
                                continue;
                            }

                            // Code page 874: thaiCounter follows combining sequences. A group A
                            // byte adds a cell and opens a sequence. Up to two group B bytes right
                            // after it add nothing. Any other byte adds a cell and resets the
                            // count. Example: A, B, B adds one cell, and A, B, B, B adds two,
                            // because the third B is read in state 0 and counted like a base byte.
                            if (characterSet == 874/*IBM Thai*/) {
                                switch (thaiCounter) {
                                    case 0:
                                        if (ThaiCharCheckGroupA(token.Data[i]) == true) {
                                            thaiCounter = 1;
                                        }
                                        bufmaxWidth = bufmaxWidth + (fontSize * times);
                                        i++;
                                        break;

                                    case 1:
                                        if (ThaiCharCheckGroupA(token.Data[i]) == true) {
                                            bufmaxWidth = bufmaxWidth + (fontSize * times);
                                            i++;
                                            thaiCounter = 1;
                                            break;
                                        } else if (ThaiCharCheckGroupB(token.Data[i]) == true) {
                                            i++;
                                            thaiCounter = 2;
                                            break;
                                        } else {
                                            bufmaxWidth = bufmaxWidth + (fontSize * times);
                                            i++;
                                            thaiCounter = 0;
                                            break;
                                        }

                                    case 2:/*combo*/
                                        if (ThaiCharCheckGroupA(token.Data[i]) == true) {
                                            bufmaxWidth = bufmaxWidth + (fontSize * times);
                                            i++;
                                            thaiCounter = 1;
                                            break;
                                        } else if (ThaiCharCheckGroupB(token.Data[i]) == true) {
                                            i++;
                                            thaiCounter = 0;
                                            break;
                                        } else {
                                            bufmaxWidth = bufmaxWidth + (fontSize * times);
                                            i++;
                                            thaiCounter = 0;
                                            break;
                                        }
                                }
                                continue;
                            }
                            // Any other code page counts one cell per byte.
                            bufmaxWidth = bufmaxWidth + (fontSize * times);
                            i++;
                            continue;
                        }

                        // The Thai combining state carries across transparent-data tokens but
                        // restarts after each plain data token.
                        if (token.TokenID != M_TK_DIRECTIO) {
                            thaiCounter = 0;
                        }
                    }
                    break;

                // The width factor for later characters is 1 for normal and reset tokens, 2 for
                // double-width tokens and the parameter for rate tokens. Double-height and
                // height-rate tokens have no case here, so they leave the factor unchanged.
                case M_TK_WHNORMAL:
                    if (bScan == true) {
                        times = 1;
                    }
                    break;

                case M_TK_WDOUBLE:
                    if (bScan == true) {
                        times = 2;
                    }
                    break;

                case M_TK_WHDOUBLE:
                    if (bScan == true) {
                        times = 2;
                    }
                    break;

                case M_TK_NORMAL:
                    if (bScan == true) {
                        times = 1;
                    }
                    break;

                case M_TK_WRATE:
                    if (bScan == true) {
                        times = (token.TokenParameter);
                        // No parameter means factor 1, as in escWrate.
                        if (times == -1) {
                            times = 1;
                        }
                    }
                    break;

                // A turn-print header resets the factor to 1, as the attribute clear in
                // escTurnPrintHeader does for the printed text.
                case M_TK_TURNPRINTHEADER:
                    if (bScan == true) {
                        times = 1;
                    }
                    break;

                // The header is remembered so the trailer can write the measured width into it.
                // Measuring starts here with the counters as the previous trailer left them.
                case M_TK_LEFTTURNPRINTHEADER:
                case M_TK_RIGHTTURNPRINTHEADER:
                    TokenRotate = token;
                    bScan = true;
                    break;

                // A parameter of 0 makes buildESC drop the trailer's bytes, so only a trailer that
                // closes a measured block with some width keeps them. Example: lines of 120 and 96
                // units put 120 on both the header and the trailer, and the counters return to 0
                // for the next block.
                case M_TK_TURNPRINTTRAILER:
                    token.TokenParameter = 0;
                    if (bScan == true) {
                        if (bufmaxWidth > maxWidth) {
                            maxWidth = bufmaxWidth;
                        }
                        bufmaxWidth = 0;
                        TokenRotate.TokenParameter = maxWidth;
                        token.TokenParameter = maxWidth;
                        maxWidth = 0;
                        bufmaxWidth = 0;
                        bScan = false;
                    }
                    break;

                case M_TK_CR:
                    if (bScan == true) {
                        if (bufmaxWidth > maxWidth) {
                            maxWidth = bufmaxWidth;
                        }
                        bufmaxWidth = 0;
                    }
                    break;

                // Font numbers 1, 2 and 3 map to 12, 10 and 8 units per cell. Other numbers keep
                // the previous size, which starts at 0 and then adds no width at all.
                case M_TK_FONTSIZENO:
                    if (bScan == true) {
                        switch (token.TokenParameter) {
                            case 1:
                                fontSize = 12;
                                break;
                            case 2:
                                fontSize = 10;
                                break;
                            case 3:
                                fontSize = 8;
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                default:
                    break;
            }
            queue.enQueue(token);
        }
        sendToken.TokenList = queue;
    }

    /**
     * True for bytes in 0xA0-0xD0, 0xD2-0xD3, 0xDB-0xE6 and 0xEF-0xFF, and only while characterSet
     * is 874. Masking with 0xFF makes a negative byte compare as 0-255.
     */
    private boolean ThaiCharCheckGroupA(int ThaiCHar) {
        int TempData;
        switch (characterSet) {
            case 874:
                TempData = (ThaiCHar & 0x000000FF);
                if (TempData >= 0xA0 && TempData <= 0xD0) {
                    return true;
                }
                if (TempData >= 0xD2 && TempData <= 0xD3) {
                    return true;
                }
                if (TempData >= 0xDB && TempData <= 0xE6) {
                    return true;
                }
                if (TempData >= 0xEF && TempData <= 0xFF) {
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * True for 0xD1, 0xD4-0xDA and 0xE7-0xEE under code page 874. getRotateWidth counts these
     * bytes as taking no cell when they follow a group A byte. Under any other code page the
     * result is false.
     */
    private boolean ThaiCharCheckGroupB(int ThaiCHar) {
        int TempData;
        switch (characterSet) {
            case 874:
                TempData = (ThaiCHar & 0x000000FF);
                if (TempData == 0xD1) {
                    return true;
                }
                if (TempData >= 0xD4 && TempData <= 0xDA) {
                    return true;
                }
                if (TempData >= 0xE7 && TempData <= 0xEE) {
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Wraps raw bytes for direct output. It queues the same setup tokens as
     * convertStringToSendToken, then one transparent-data token holding the caller's array itself,
     * with no escape parsing. With no immediate flag, a side turn always selects the turn header
     * here, and a 180 rotation is never closed by this method.
     */
    public SendToken convertByteArrayToToken(int station, byte[] data, EscapeAttribute atr) {
        SendToken sendToken;

        sendToken = makeSendToken(station, atr);

        if (this.isRotate && this.isTurnRightOrLeft) {
            addTurnLineSpacingToken(sendToken, atr.LineSpacing);
            addHeaderTurnPrintToken(sendToken);
        } else {
            addLineSpacingToken(sendToken, atr.LineSpacing);
            addHeaderToken(sendToken);
        }
        addCharacterSetToken(sendToken, atr.CharacterSet);
        addLineFontSizeNoToken(sendToken, atr.FontSizeNo);
        addRecLetterQualityToken(sendToken, atr.RecLetterQuality);
        if (this.is180Turn) {
            addRotateToken(sendToken, true);
        }

        // The array is not parsed, so 'ESC|' bytes inside it reach the printer as written;
        // getRotateWidth still measures it during a side turn.
        addTransparentDataToken(sendToken, data);

        return sendToken;
    }

    /**
     * Builds a queue holding a header and one barcode token whose bytes come from
     * BarcodeGenerator. A plain Exception is thrown when the data cannot be encoded or the
     * generator returns null, so callers get an exception instead of an empty queue. Only the QR
     * forms encode the string with the third getByteData argument set to true and pass a
     * configured error level.
     */
    public SendToken convertBarcodeToSendToken(int station, String data, int symbology, int height, int width, int alignment,
            int textPosition, int rotation, int recLineWidth, int maxWidth, int codePage, EscapeAttribute atr) throws Exception {
        SendToken sendToken;
        byte[] bufData;
        int errLv = 0;

        sendToken = makeSendToken(station, atr);

        switch (symbology) {
            case PTR_BCS_QRCODE:
            case PTR_BCS_UQRCODE:
                bufData = Converter.getByteData(codePage, data, true);
                break;

            default:
                bufData = Converter.getByteData(codePage, data, false);
                break;
        }
        if (bufData == null) {
            throw new Exception();
        }

        switch(symbology){
            case PTR_BCS_QRCODE:
                 errLv = qrErrorLevel;
                 break;
            case PTR_BCS_UQRCODE:
                 errLv = microQRErrorLevel;
                 break;
            default:
                 break;
        }

        // Most arguments pass straight through. isRotate tells the generator whether a rotation is
        // open, and atr supplies line chars, two-color support and FuncFontC.
        byte[] bufBarcodeData = BarcodeGenerator.getBarCodeData(station, bufData, symbology, height, width, alignment, textPosition,
                rotation, recLineWidth, atr.RecLineChars, maxWidth, this.isRotate, atr.isCapRec2Color, atr.FuncFontC, errLv);

        if (bufBarcodeData == null) {
            throw new Exception();
        }

        // The header is queued after generation, so a failed barcode leaves no partial queue
        // behind for the caller.
        addHeaderToken(sendToken);
        addBarCodeToken(sendToken, bufBarcodeData);

        return sendToken;
    }

    /**
     * Encodes the string with atr.CharacterSet as its code page and queues it as one
     * firmware-update token. No header or setup tokens are added. An encoding failure throws.
     */
    public SendToken convertFirmwareFileToSendToken(int station, String data, EscapeAttribute atr) throws Exception {
        SendToken sendToken;
        byte[] bufData;

        sendToken = makeSendToken(station, atr);

        bufData = Converter.getByteData(atr.CharacterSet, data, false);
        if (bufData == null) {
            throw new Exception();
        }

        addFirmwareFileToken(sendToken, bufData);

        return sendToken;
    }

    /**
     * Opens a right or left turn and returns a header plus the turn header token. It returns null
     * and changes nothing while any rotation is open. Unlike startTurnPrint, it returns the tokens
     * at once and does not create _rotateToken.
     */
    public SendToken makeTurnSendToken(int station, boolean isRight, EscapeAttribute atr) {
        SendToken sendToken;

        if (this.isRotate == true) {
            return null;
        }

        sendToken = makeSendToken(station, atr);
        addHeaderToken(sendToken);
        addTransactionTurnPrintHeaderToken(sendToken, isRight);

        this.isRotate = true;
        this.isTurnRightOrLeft = true;
        this.isTurnRight = isRight;
        return sendToken;
    }

    /**
     * Opens a 180 rotation and returns a header plus a rotate token whose parameter follows
     * bis180Turn. It returns null while a rotation is open. is180Turn becomes true whatever
     * bis180Turn was, so strings converted later open with rotate-on tokens.
     */
    public SendToken make180TurnSendToken(int station, boolean bis180Turn, EscapeAttribute atr) {
        SendToken sendToken;

        if (this.isRotate == true) {
            return null;
        }

        sendToken = makeSendToken(station, atr);
        addHeaderToken(sendToken);
        addRotateToken(sendToken, bis180Turn);

        this.isRotate = true;
        this.is180Turn = true;
        return sendToken;
    }

    /**
     * Returns a trailer with atr's line spacing and a rotate-off token, or null when no rotation
     * is open. The rotation flags stay set; endTurnPrint or end180TurnPrint clears them.
     */
    public SendToken makeTurnPrintTrailerToken(int station, EscapeAttribute atr) {
        SendToken sendToken;

        if (this.isRotate == false) {
            return null;
        }

        sendToken = makeSendToken(station, atr);
        addTurnPrintTrailerToken(sendToken, atr.LineSpacing);
        addRotateToken(sendToken, false);
        return sendToken;
    }

    /**
     * Opens a buffered side turn. It returns 1 when a rotation is already open, 2 when no
     * SendToken exists, and 0 after setting the flags. The buffer starts with only the left or
     * right turn header; text arrives through bufferTurnPrintEntry.
     */
    public int startTurnPrint(int station, boolean isRight, EscapeAttribute atr) {
        if (this.isRotate == true) {
            return 1;
        }

        this._rotateToken = makeSendToken(station, atr);
        addTransactionTurnPrintHeaderToken(this._rotateToken, isRight);
        if (this._rotateToken == null) {
            return 2;
        }

        this.isRotate = true;
        this.isTurnRightOrLeft = true;
        this.isTurnRight = isRight;
        return 0;
    }

    /**
     * Opens a 180 rotation without queuing anything. Each string converted afterwards adds its own
     * rotate-on token. Returns false while a rotation is open.
     */
    public boolean start180TurnPrint() {
        if (this.isRotate == true) {
            return false;
        }
        this.is180Turn = true;
        this.isRotate = true;
        return true;
    }

    public boolean is180TurnPrint() {
        return this.is180Turn;
    }

    public boolean isTurnRightOrLeft() {
        return this.isTurnRightOrLeft;
    }

    public void setIsTranAndRotate90(boolean value) {
        this.isTranAndRotate90 = value;
    }

    public boolean getIsTranAndRotate90() {
        return this.isTranAndRotate90;
    }

    /**
     * Parses data through convertToken for station 2, with no header or setup tokens. The station
     * number is fixed here and not taken from the caller.
     */
    public SendToken convertClearOutputToken(byte[] data, EscapeAttribute atr) {
        SendToken sendToken;

        sendToken = makeSendToken(2, atr);

        convertToken(data, data.length, sendToken, atr);

        return sendToken;
    }

    /**
     * Queues a header and a raster bitmap token. This overload takes a second plane and uses the
     * addBitmapToken variant built from 0x1D 0x38 0x4C blocks. Letter quality comes from atr, not
     * from an argument.
     */
    public SendToken convertBitmapToken(int station, int alignment, byte[] bitmapData, byte[] bitmapData2,
            int bitmapWidthParByte, int realWidth, int realHeight, boolean fRotateEnable, EscapeAttribute atr) {
        SendToken sendToken = makeSendToken(station, atr);

        addHeaderToken(sendToken);
        addBitmapToken(sendToken, alignment, atr.RecLetterQuality, bitmapData, bitmapData2, bitmapWidthParByte, realWidth, realHeight, fRotateEnable, atr);

        return sendToken;
    }

    /**
     * Single-plane form. It uses the addBitmapToken variant that writes the image as one 0x1D 0x76
     * 0x30 block.
     */
    public SendToken convertBitmapToken(int station, int alignment, byte[] bitmapData,
            int bitmapWidthParByte, int realWidth, int realHeight, boolean fRotateEnable, EscapeAttribute atr) {
        SendToken sendToken = makeSendToken(station, atr);

        addHeaderToken(sendToken);
        addBitmapToken(sendToken, alignment, atr.RecLetterQuality, bitmapData, bitmapWidthParByte, realWidth, realHeight, fRotateEnable, atr);

        return sendToken;
    }

    /**
     * Queues only a bitmap store token for slot bitmapNumber, with no header or setup tokens. All
     * bytes are built at queue time.
     */
    public SendToken convertSetBitmapToken(int station, int bitmapNumber, byte[] bitmapData, byte[] bitmapData2,
            int bitmapWidthParByte, int realWidth, int realHeight, boolean is2Color, EscapeAttribute atr) {
        SendToken sendToken = makeSendToken(station, atr);

        addBitmapSetToken(sendToken, bitmapNumber, bitmapData, bitmapData2, bitmapWidthParByte, realWidth, realHeight, is2Color);

        return sendToken;
    }

    /**
     * Queues one fixed NVRAM check token with no header.
     */
    public SendToken convertNVRAMSizeToken(int station, EscapeAttribute atr) {
        SendToken sendToken = makeSendToken(station, atr);

        addNVRAMCheckToken(sendToken);

        return sendToken;
    }

    /**
     * Queues one delete token for slot bitmapNumber with no header.
     */
    public SendToken convertDeleteBitmapToken(int station, int bitmapNumber, EscapeAttribute atr) {
        SendToken sendToken = makeSendToken(station, atr);

        addBitmapDeleteToken(sendToken, bitmapNumber);

        return sendToken;
    }

    /**
     * TokenConverter<BR>
     * SendTokenを作成する。<BR>
     *
     * @param station 出力土台
     * @param atr エスケープ属性
     * @return 作成されたSendToken
     */
    private SendToken makeSendToken(int station, Object atr) {
        // The SendToken receives this converter and the attribute object. escCreate later reads
        // that attribute back and casts it to EscapeAttribute.
        SendToken sendToken = new SendToken(station, this, atr);
        return sendToken;
    }

    /**
     * Only the receipt station buffers: for any other station the method returns true and changes
     * nothing. On the receipt it returns false while a transaction is open; otherwise it creates
     * an empty collecting SendToken and sets the flag.
     */
    public boolean startTransaction(int station, EscapeAttribute atr) {
        if (station == PTR_S_RECEIPT) {
            if (this.isTransac) {
                return false;
            } else {
                this._transacToken = makeSendToken(station, atr);
                if (this._transacToken == null) {
                    return false;
                }
                this.isTransac = true;
            }
        } else {
            return true;
        }

        return true;
    }

    /**
     * Clears the flag but keeps _transacToken, so the collected tokens can still be fetched with
     * getTransactionSendToken after this call. Returns false when no transaction was open.
     */
    public boolean endTransaction() {
        if (!this.isTransac) {
            return false;
        } else {
            this.isTransac = false;
        }
        return true;
    }

    /**
     * Hands the collected tokens over once. Later calls return null until startTransaction creates
     * a new buffer.
     */
    public SendToken getTransactionSendToken() {
        SendToken st = _transacToken;
        this._transacToken = null;
        return st;
    }

    /**
     * Moves every token of st into the transaction buffer in dequeue order, leaving st empty. The
     * loop dequeues before it tests for empty, so st has to hold at least one token. Returns
     * false, with st untouched, when no transaction is open.
     */
    public boolean bufferEntry(SendToken st) {
        if (!this.isTransac) {
            return false;
        }

        while (true) {
            Token tk = (Token) st.TokenList.deQueue();
            this._transacToken.TokenList.enQueue(tk);
            if (st.TokenList.isEmpty()) {
                break;
            }
        }
        return true;
    }

    /**
     * The same move as bufferEntry, into the side-turn buffer. It is allowed only while a right or
     * left turn is open, so a 180 rotation is refused with false.
     */
    public boolean bufferTurnPrintEntry(SendToken st) {
        if (!(this.isRotate && this.isTurnRightOrLeft)) {
            return false;
        }

        while (true) {
            Token tk = (Token) st.TokenList.deQueue();
            this._rotateToken.TokenList.enQueue(tk);
            if (st.TokenList.isEmpty()) {
                break;
            }
        }
        return true;
    }

    public boolean isTransaction() {

        return this.isTransac;
    }

    /**
     * Finishes the buffered side turn. It marks the buffer's attribute as a side turn, appends a
     * trailer with the given spacing and a rotate-off token, then detaches and returns the buffer.
     * Returns null once isRotate is false, so this has to run before endTurnPrint.
     */
    public SendToken getRotateToken(int recLineSpacing) {
        if (!this.isRotate) {
            return null;
        } else {
            SendToken st = this._rotateToken;
            setEscAtrTurn((EscapeAttribute) this._rotateToken.EscapeAttribute);//For 90Turn
            addTurnPrintTrailerToken(st, recLineSpacing);
            addRotateToken(st, false);
            this._rotateToken = null;
            return st;
        }
    }

    /**
     * Copies the side-turn flag into atr. escNormal, escFeedCut and escUnitFeed read it to keep
     * their values undoubled during a side turn.
     */
    public void setEscAtrTurn(EscapeAttribute atr) {
        atr.isTurnRightOrLeft = isTurnRightOrLeft();
    }

    /**
     * Clears isTranAndRotate90 on every call, even when no rotation is open. With doPrint false
     * the buffered side-turn tokens are discarded. With true the buffer is kept, but
     * getRotateToken already returns null afterwards, because isRotate is now false.
     */
    public boolean endTurnPrint(boolean doPrint) {
        this.isTranAndRotate90 = false;
        if (this.isRotate == false) {
            return false;
        } else {
            this.isRotate = false;
            this.isTurnRightOrLeft = false;
            this.is180Turn = false;
            if (doPrint == false) {
                this._rotateToken = null;
            }
        }
        return true;
    }

    /**
     * Clears the same rotation flags as endTurnPrint but keeps _rotateToken and isTranAndRotate90.
     */
    public boolean end180TurnPrint() {
        if (this.isRotate == false) {
            return false;
        } else {
            this.isRotate = false;
            this.isTurnRightOrLeft = false;
            this.is180Turn = false;
        }
        return true;
    }

    /**
     * Marker tokens for the header, turn header and alignments carry no bytes until escCreate.
     * Their esc* method then builds the bytes from the attribute state at that point in the queue.
     */
    private void addHeaderToken(SendToken sendToken) {
        Token token = new Token();

        token.TokenID = M_TK_HEADER;
        sendToken.TokenList.enQueue(token);
    }

    /**
     * Header used for text inside a buffered side turn. escTurnPrintHeader writes the line spacing
     * undoubled, while escHeader doubles it.
     */
    private void addHeaderTurnPrintToken(SendToken sendToken) {
        Token token = new Token();

        token.TokenID = M_TK_TURNPRINTHEADER;
        sendToken.TokenList.enQueue(token);
    }

    /**
     * The generator's bytes become the token's data as they are. buildESC has no case for barcode
     * tokens, so escCreate leaves them unchanged.
     */
    private void addBarCodeToken(SendToken sendToken, byte[] data) {
        Token token = new Token();

        token.TokenID = M_TK_BARCODE;
        token.Data = data;
        token.DataLen = data.length;

        sendToken.TokenList.enQueue(token);
    }

    /**
     * Alignment tokens queued directly here, outside parsing, come only from escToBarCodeToken,
     * which re-adds the string's alignment after an inline barcode.
     */
    private void addLeftToken(SendToken sendToken) {
        Token token = new Token();

        token.TokenID = M_TK_LEFT;
        sendToken.TokenList.enQueue(token);
    }

    private void addCenterToken(SendToken sendToken) {
        Token token = new Token();

        token.TokenID = M_TK_CENTER;
        sendToken.TokenList.enQueue(token);
    }

    private void addRightToken(SendToken sendToken) {
        Token token = new Token();

        token.TokenID = M_TK_RIGHT;
        sendToken.TokenList.enQueue(token);
    }

    /**
     * Keeps the encoded file bytes as its data. No esc* method rewrites this token.
     */
    private void addFirmwareFileToken(SendToken sendToken, byte[] data) {
        Token token = new Token();

        token.TokenID = M_TK_UPDFIRMW;
        token.Data = data;
        token.DataLen = data.length;

        sendToken.TokenList.enQueue(token);
    }

    /**
     * The header's TokenParameter is the width that getRotateWidth stores. escLeftTurnPrint and
     * escRightTurnPrint turn it into the area's height and emit nothing when it is 0.
     */
    private void addTransactionTurnPrintHeaderToken(SendToken sendToken, boolean isTurnRight) {
        Token token = new Token();

        if (isTurnRight) {
            token.TokenID = M_TK_RIGHTTURNPRINTHEADER;
        } else {
            token.TokenID = M_TK_LEFTTURNPRINTHEADER;
        }

        sendToken.TokenList.enQueue(token);
    }

    /**
     * Parameter 1 turns rotation on and 0 turns it off. escRotate writes 0x1B 0x7B followed by
     * that value.
     */
    public void addRotateToken(SendToken sendToken, boolean is180Turn) {
        Token token = new Token();

        token.TokenID = M_TK_ROTATE;

        if (is180Turn) {
            token.TokenParameter = 1;
        } else {
            token.TokenParameter = 0;
        }

        sendToken.TokenList.enQueue(token);
    }

    /**
     * Builds the full command bytes for a single-plane raster image at queue time, because
     * buildESC has no case for raw bitmap tokens. The framed branch sets a mode, a direction and
     * an area, places the image and ends with 0x0C. Otherwise only an alignment command comes
     * before the image. The raster header is 0x1D 0x76 0x30 followed by a mode byte, the width in
     * bytes and the height in dots, each as low byte then high byte.
     */
    private void addBitmapToken(SendToken sendToken, int alignment, boolean recLetterQuality, byte[] bitmapData,
            int bitmapWidthParByte, int realWidth, int realHeight, boolean fRotateEnable, EscapeAttribute atr) {
        // _byteArrayMain is shared with convertToken and the other builders, so it is cleared
        // first and copied out at the end.
        this._byteArrayMain.reset();

        Token token = new Token();

        token.TokenID = M_TK_RAWBITMAP;

        // Framing needs both the caller's fRotateEnable and the converter's BitmapTurnPrint flag.
        // Either one being false leads to the plain alignment path below.
        if (fRotateEnable == true && BitmapTurnPrint == true) {
            int basex;
            int basey;
            int hight_wk;
            basex = atr.RecLineWidth;
            // Inside this branch BitmapTurnPrint is true, so basey is realWidth * 2. Example: a
            // 200-dot wide image gives basey 400, written later as 0x90 0x01.
            if (BitmapTurnPrint == true) {
                basey = realWidth * 2;
            } else {
                basey = realHeight * 2;
            }

            this._byteArrayMain.write(0x1B);
            this._byteArrayMain.write(0x4C);

            this._byteArrayMain.write(0x1B);
            this._byteArrayMain.write(0x54);
            // Direction byte after 0x1B 0x54: 2 when Bitmap180TurnPrint is set, otherwise 1 when
            // BitmapTurnLeft is set and 3 when it is not.
            if (Bitmap180TurnPrint == true) {
                this._byteArrayMain.write(0x02);
            } else if (BitmapTurnPrint == true) {
                if (BitmapTurnLeft == true) {
                    this._byteArrayMain.write(0x01);
                } else {
                    this._byteArrayMain.write(0x03);
                }
            } else {
                this._byteArrayMain.write(0x00);
            }

            // The area command is 0x1B 0x57 with four zero origin bytes, then width basex
            // (atr.RecLineWidth) and height basey, each low byte first. Example: RecLineWidth 576
            // is written 0x40 0x02.
            this._byteArrayMain.write(0x1B);
            this._byteArrayMain.write(0x57);
            this._byteArrayMain.write(0x00);
            this._byteArrayMain.write(0x00);
            this._byteArrayMain.write(0x00);
            this._byteArrayMain.write(0x00);
            this._byteArrayMain.write((byte) (basex % 256));
            this._byteArrayMain.write((byte) (basex / 256));
            this._byteArrayMain.write((byte) (basey % 256));
            this._byteArrayMain.write((byte) (basey / 256));

            // The position after 0x1D 0x24 is realHeight in this branch, capped at RecLineWidth -
            // 1. Example: realHeight 600 with RecLineWidth 576 becomes 575, written 0x3F 0x02.
            this._byteArrayMain.write(0x1D);
            this._byteArrayMain.write(0x24);
            if (BitmapTurnPrint == true) {
                hight_wk = realHeight;
                if (hight_wk >= atr.RecLineWidth) {
                    hight_wk = atr.RecLineWidth - 1;
                }
                this._byteArrayMain.write((byte) (hight_wk % 256));
                this._byteArrayMain.write((byte) (hight_wk / 256));
            } else {
                hight_wk = realHeight * 2;
                if (hight_wk >= atr.RecLineWidth) {
                    hight_wk = atr.RecLineWidth - 1;
                }
                this._byteArrayMain.write((byte) (hight_wk % 256));
                this._byteArrayMain.write((byte) (hight_wk / 256));
            }
            if (BitmapTurnPrint == false) {
                if (alignment == PTR_BM_CENTER) {
                    int offset = (atr.RecLineWidth - realWidth) / 2;
                    this._byteArrayMain.write(0x1b);
                    this._byteArrayMain.write(0x24);
                    this._byteArrayMain.write((byte) (offset % 256));
                    this._byteArrayMain.write((byte) (offset / 256));
                }
                if (alignment == PTR_BM_RIGHT) {
                    int offset = (atr.RecLineWidth - realWidth);
                    this._byteArrayMain.write(0x1b);
                    this._byteArrayMain.write(0x24);
                    this._byteArrayMain.write((byte) (offset % 256));
                    this._byteArrayMain.write((byte) (offset / 256));
                }
            }
        } else {
            // Unframed images start with the alignment command 0x1B 0x61 followed by 0, 1 or 2.
            // Any alignment value besides the three constants falls back to 0, as for left.
            this._byteArrayMain.write(0x1B);
            this._byteArrayMain.write(0x61);
            if (alignment == PTR_BM_LEFT) {
                this._byteArrayMain.write(0x00);
            } else if (alignment == PTR_BM_CENTER) {
                this._byteArrayMain.write(0x01);
            } else if (alignment == PTR_BM_RIGHT) {
                this._byteArrayMain.write(0x02);
            } else {
                this._byteArrayMain.write(0x00);
            }
        }
        // Mode byte: 0 in letter quality and 3 otherwise.
        this._byteArrayMain.write(0x1D);
        this._byteArrayMain.write(0x76);
        this._byteArrayMain.write(0x30);
        if (recLetterQuality == true) {
            this._byteArrayMain.write(0x00);
        } else {
            this._byteArrayMain.write(0x03);
        }
        // Width is bitmapWidthParByte, the bytes per row, and height is realHeight in dots, each
        // split low byte first. Example: 300 rows are written 0x2C 0x01.
        this._byteArrayMain.write((byte) (bitmapWidthParByte % 256));
        this._byteArrayMain.write((byte) (bitmapWidthParByte / 256));
        this._byteArrayMain.write((byte) (realHeight % 256));
        this._byteArrayMain.write((byte) (realHeight / 256));
        this._byteArrayMain.write(bitmapData, 0, bitmapData.length);

        // The framed area ends with 0x0C after the image data.
        if (fRotateEnable == true && BitmapTurnPrint == true) {
            this._byteArrayMain.write(0x0c);
        }

        token.Data = this._byteArrayMain.toByteArray();
        token.DataLen = token.Data.length;

        sendToken.TokenList.enQueue(token);
    }

    /**
     * Builds one or two image planes as blocks that each open with 0x1D 0x38 0x4C and a four-byte
     * length, then a closing 0x1D 0x28 0x4C block, all at queue time. The first plane is tagged
     * 0x31; a second plane, tagged 0x32, is added only when bitmapData2 is not null. Letter
     * quality selects the scale bytes 1,1 and anything else 2,2. The framed branch also doubles
     * the area for the 2,2 scale.
     */
    private void addBitmapToken(SendToken sendToken, int alignment, boolean recLetterQuality, byte[] bitmapData, byte[] bitmapData2,
            int bitmapWidthParByte, int realWidth, int realHeight, boolean fRotateEnable, EscapeAttribute atr) {
        this._byteArrayMain.reset();

        Token token = new Token();

        token.TokenID = M_TK_RAWBITMAP;

        int calK;
        // calK is the byte count of one plane: whole bytes per row times rows. Example: 203 x 100
        // dots gives (203 + 7) / 8 = 26 bytes per row, so calK is 2600.
        calK = (realWidth + 7) / 8;
        calK = calK * realHeight;

        // The framed path depends on BitmapTurnPrint and fRotateEnable only. Bitmap180TurnPrint is
        // not read in this overload, so the direction byte is 1 for left and 3 otherwise.
        if (this.BitmapTurnPrint == true && fRotateEnable == true) {
            int basex;
            int basey;
            int hight_wk;
            basex = atr.RecLineWidth;
            basey = realWidth * 2;

            this._byteArrayMain.write(0x1B);
            this._byteArrayMain.write(0x4C);

            if (this.BitmapTurnLeft == true) {
                this._byteArrayMain.write(0x1B);
                this._byteArrayMain.write(0x54);
                this._byteArrayMain.write(0x01);
            } else {
                this._byteArrayMain.write(0x1B);
                this._byteArrayMain.write(0x54);
                this._byteArrayMain.write(0x03);
            }

            this._byteArrayMain.write(0x1B);
            this._byteArrayMain.write(0x57);
            this._byteArrayMain.write(0x00);
            this._byteArrayMain.write(0x00);
            this._byteArrayMain.write(0x00);
            this._byteArrayMain.write(0x00);
            // Without letter quality the area is twice as wide and as tall, to match the 2,2 scale
            // bytes. Example: RecLineWidth 576 becomes 1152, written 0x80 0x04.
            if (recLetterQuality == true) {
                this._byteArrayMain.write((byte) (basex % 256));
                this._byteArrayMain.write((byte) (basex / 256));
                this._byteArrayMain.write((byte) (basey % 256));
                this._byteArrayMain.write((byte) (basey / 256));
            } else {
                this._byteArrayMain.write((byte) ((basex * 2) % 256));
                this._byteArrayMain.write((byte) ((basex * 2) / 256));
                this._byteArrayMain.write((byte) ((basey * 2) % 256));
                this._byteArrayMain.write((byte) ((basey * 2) / 256));
            }
            //Set Side Cut
            this._byteArrayMain.write(0x1D);
            this._byteArrayMain.write(0x24);
            // The position after 0x1D 0x24 is realHeight in letter quality and realHeight * 2
            // otherwise, capped at RecLineWidth - 1 in both cases.
            if (recLetterQuality == true) {
                hight_wk = realHeight;
                if (hight_wk >= atr.RecLineWidth) {
                    hight_wk = atr.RecLineWidth - 1;
                }
                this._byteArrayMain.write((byte) (hight_wk % 256));
                this._byteArrayMain.write((byte) (hight_wk / 256));
            } else {
                hight_wk = realHeight * 2;
                if (hight_wk >= atr.RecLineWidth) {
                    hight_wk = atr.RecLineWidth - 1;
                }
                this._byteArrayMain.write((byte) (hight_wk % 256));
                this._byteArrayMain.write((byte) (hight_wk / 256));
            }

            this._byteArrayMain.write(0x1D);
            this._byteArrayMain.write(0x38);
            this._byteArrayMain.write(0x4C);

            // The length field is calK + 10: the image bytes plus the ten parameter bytes that
            // follow it (0x30 0x70 0x30, two scale bytes, the plane tag and four size bytes). It
            // is split into four bytes, low first. Example: calK 2600 gives 2610 = 0x0A32, written
            // 0x32 0x0A 0x00 0x00.
            int sizewk;
            int p4, p3, p2, p1;
            p4 = (calK + 10) / 16777216;
            sizewk = (calK + 10) % 16777216;
            p3 = sizewk / 65536;
            sizewk = sizewk % 65536;
            p2 = sizewk / 256;
            p1 = sizewk % 256;
            this._byteArrayMain.write((byte) p1);
            this._byteArrayMain.write((byte) p2);
            this._byteArrayMain.write((byte) p3);
            this._byteArrayMain.write((byte) p4);

            this._byteArrayMain.write(0x30);
            this._byteArrayMain.write(0x70);
            this._byteArrayMain.write(0x30);

            if (recLetterQuality == true) {
                this._byteArrayMain.write(0x01);
                this._byteArrayMain.write(0x01);
            } else {
                this._byteArrayMain.write(0x02);
                this._byteArrayMain.write(0x02);
            }

            this._byteArrayMain.write(0x31);
            this._byteArrayMain.write((byte) (realWidth % 256));
            this._byteArrayMain.write((byte) (realWidth / 256));
            this._byteArrayMain.write((byte) (realHeight % 256));
            this._byteArrayMain.write((byte) (realHeight / 256));
            this._byteArrayMain.write(bitmapData, 0, bitmapData.length);

            // The second plane reuses p1 to p4, so bitmapData2 is expected to hold as many bytes
            // as a calK-sized plane.
            if (bitmapData2 != null) {
                this._byteArrayMain.write(0x1D);
                this._byteArrayMain.write(0x38);
                this._byteArrayMain.write(0x4C);
                this._byteArrayMain.write((byte) p1);
                this._byteArrayMain.write((byte) p2);
                this._byteArrayMain.write((byte) p3);
                this._byteArrayMain.write((byte) p4);

                this._byteArrayMain.write(0x30);
                this._byteArrayMain.write(0x70);
                this._byteArrayMain.write(0x30);
                if (recLetterQuality == true) {
                    this._byteArrayMain.write(0x01);
                    this._byteArrayMain.write(0x01);
                } else {
                    this._byteArrayMain.write(0x02);
                    this._byteArrayMain.write(0x02);
                }
                this._byteArrayMain.write(0x32);
                this._byteArrayMain.write((byte) (realWidth % 256));
                this._byteArrayMain.write((byte) (realWidth / 256));
                this._byteArrayMain.write((byte) (realHeight % 256));
                this._byteArrayMain.write((byte) (realHeight / 256));
                this._byteArrayMain.write(bitmapData2, 0, bitmapData2.length);
            }

            // The fixed closing block (length 2, then 0x30 0x32) follows every image block. In the
            // framed branch, 0x0C then ends the area.
            this._byteArrayMain.write(0x1D);
            this._byteArrayMain.write(0x28);
            this._byteArrayMain.write(0x4C);
            this._byteArrayMain.write(0x02);
            this._byteArrayMain.write(0x00);
            this._byteArrayMain.write(0x30);
            this._byteArrayMain.write(0x32);

            this._byteArrayMain.write(0xc);
        } else {
            // The unframed path writes the same blocks in the same order. The length arithmetic is
            // repeated here with the same numbers.
            this._byteArrayMain.write(0x1D);
            this._byteArrayMain.write(0x38);
            this._byteArrayMain.write(0x4C);

            int sizewk;
            int p4, p3, p2, p1;
            p4 = (calK + 10) / 16777216;
            sizewk = (calK + 10) % 16777216;
            p3 = sizewk / 65536;
            sizewk = sizewk % 65536;
            p2 = sizewk / 256;
            p1 = sizewk % 256;
            this._byteArrayMain.write((byte) p1);
            this._byteArrayMain.write((byte) p2);
            this._byteArrayMain.write((byte) p3);
            this._byteArrayMain.write((byte) p4);

            this._byteArrayMain.write(0x30);
            this._byteArrayMain.write(0x70);
            this._byteArrayMain.write(0x30);
            if (recLetterQuality == true) {
                this._byteArrayMain.write(0x01);
                this._byteArrayMain.write(0x01);
            } else {
                this._byteArrayMain.write(0x02);
                this._byteArrayMain.write(0x02);
            }
            this._byteArrayMain.write(0x31);
            this._byteArrayMain.write((byte) (realWidth % 256));
            this._byteArrayMain.write((byte) (realWidth / 256));
            this._byteArrayMain.write((byte) (realHeight % 256));
            this._byteArrayMain.write((byte) (realHeight / 256));

            this._byteArrayMain.write(bitmapData, 0, bitmapData.length);

            if (bitmapData2 != null) {
                this._byteArrayMain.write(0x1D);
                this._byteArrayMain.write(0x38);
                this._byteArrayMain.write(0x4C);
                this._byteArrayMain.write((byte) p1);
                this._byteArrayMain.write((byte) p2);
                this._byteArrayMain.write((byte) p3);
                this._byteArrayMain.write((byte) p4);

                this._byteArrayMain.write(0x30);
                this._byteArrayMain.write(0x70);
                this._byteArrayMain.write(0x30);
                if (recLetterQuality == true) {
                    this._byteArrayMain.write(0x01);
                    this._byteArrayMain.write(0x01);
                } else {
                    this._byteArrayMain.write(0x02);
                    this._byteArrayMain.write(0x02);
                }
                this._byteArrayMain.write(0x32);
                this._byteArrayMain.write((byte) (realWidth % 256));
                this._byteArrayMain.write((byte) (realWidth / 256));
                this._byteArrayMain.write((byte) (realHeight % 256));
                this._byteArrayMain.write((byte) (realHeight / 256));

                this._byteArrayMain.write(bitmapData2, 0, bitmapData2.length);
            }

            // Here the alignment command sits after the image blocks and just before the closing
            // block, unlike the single-plane overload, which aligns before the image.
            this._byteArrayMain.write(0x1B);
            this._byteArrayMain.write(0x61);
            if (alignment == PTR_BM_LEFT) {
                this._byteArrayMain.write(0x00);
            } else if (alignment == PTR_BM_CENTER) {
                this._byteArrayMain.write(0x01);
            } else if (alignment == PTR_BM_RIGHT) {
                this._byteArrayMain.write(0x02);
            } else {
                this._byteArrayMain.write(0x00);
            }

            this._byteArrayMain.write(0x1D);
            this._byteArrayMain.write(0x28);
            this._byteArrayMain.write(0x4C);
            this._byteArrayMain.write(0x02);
            this._byteArrayMain.write(0x00);
            this._byteArrayMain.write(0x30);
            this._byteArrayMain.write(0x32);
        }

        // toByteArray copies the shared buffer, so the next builder's reset does not touch this
        // token's bytes.
        token.Data = this._byteArrayMain.toByteArray();
        token.DataLen = token.Data.length;

        sendToken.TokenList.enQueue(token);
    }

    /**
     * Builds a store command that keeps one or two planes in bitmap slot bitmapNumber. The width
     * written is taken from the data, not from realWidth: the bytes per row times 8. realHeight
     * has to be positive, since it divides the data length. Example: 2600 bytes over 100 rows
     * gives 26 bytes per row, width 208 and calK 2600.
     */
    private void addBitmapSetToken(SendToken sendToken,
            int bitmapNumber, byte[] bitmapData, byte[] bitmapData2,
            int bitmapWidthParByte, int realWidth, int realHeight, boolean is2Color) {
        int p1, p2, p3, p4;
        int sizewk;
        int width;
        // Integer division drops any leftover bytes, so a data length that is not a multiple of
        // realHeight rounds the width down to whole bytes.
        width = (bitmapData.length / realHeight) * 8;
        int calK;
        calK = (width + 7) / 8;
        calK = calK * realHeight;

        this._byteArrayMain.reset();

        Token token = new Token();

        token.TokenID = M_TK_STAMPDOWNLOAD;

        this._byteArrayMain.write(0x1D);
        this._byteArrayMain.write(0x38);
        this._byteArrayMain.write(0x4C);

        // The length counts one plane plus 11 parameter bytes, or two planes plus 12 when the
        // second plane adds its own tag byte. Example: calK 2600 gives 2611 for one color and 5212
        // for two.
        if (is2Color == false) {
            p4 = (calK + 11) / 16777216;
            sizewk = (calK + 11) % 16777216;
        } else {
            p4 = (calK * 2 + 12) / 16777216;
            sizewk = (calK * 2 + 12) % 16777216;
        }

        p3 = sizewk / 65536;
        sizewk = sizewk % 65536;
        p2 = sizewk / 256;
        p1 = sizewk % 256;
        this._byteArrayMain.write((byte) p1);
        this._byteArrayMain.write((byte) p2);
        this._byteArrayMain.write((byte) p3);
        this._byteArrayMain.write((byte) p4);

        this._byteArrayMain.write(0x30);
        this._byteArrayMain.write(0x43);
        this._byteArrayMain.write(0x30);

        // Slot 21 gets the key bytes 0x4C 0x31. Any other slot gets 0x20 and then 0x20 plus the
        // slot number, so slot 3 gives 0x20 0x23, the same form escBitmap and addBitmapDeleteToken
        // write.
        if (bitmapNumber == 21) {
            this._byteArrayMain.write(0x4c);
            this._byteArrayMain.write(0x31);
        } else {
            this._byteArrayMain.write(0x20);
            this._byteArrayMain.write(0x20 + (byte) bitmapNumber);
        }

        // The color count byte is 1 or 2, and it matches the number of tagged planes written
        // below.
        if (is2Color == false) {
            this._byteArrayMain.write(0x01);
        } else {
            this._byteArrayMain.write(0x02);
        }
        this._byteArrayMain.write((byte) (width % 256));
        this._byteArrayMain.write((byte) (width / 256));
        this._byteArrayMain.write((byte) (realHeight % 256));
        this._byteArrayMain.write((byte) (realHeight / 256));

        this._byteArrayMain.write(0x31);
        this._byteArrayMain.write(bitmapData, 0, bitmapData.length);

        // With is2Color set, bitmapData2 has to be non-null; it follows the tag 0x32.
        if (is2Color == true) {
            this._byteArrayMain.write(0x32);
            this._byteArrayMain.write(bitmapData2, 0, bitmapData2.length);
        }

        token.Data = this._byteArrayMain.toByteArray();
        token.DataLen = token.Data.length;

        sendToken.TokenList.enQueue(token);
    }

    /**
     * A fixed seven-byte command built at queue time. buildESC has no case for this token, so the
     * bytes reach the queue unchanged.
     */
    private void addNVRAMCheckToken(SendToken sendToken) {
        this._byteArrayMain.reset();

        Token token = new Token();

        token.TokenID = M_TK_NVRAMCHECK;

        this._byteArrayMain.write(0x1D);
        this._byteArrayMain.write(0x28);
        this._byteArrayMain.write(0x4C);
        this._byteArrayMain.write(0x02);
        this._byteArrayMain.write(0x00);
        this._byteArrayMain.write(0x30);
        this._byteArrayMain.write(0x03);

        token.Data = this._byteArrayMain.toByteArray();
        token.DataLen = token.Data.length;

        sendToken.TokenList.enQueue(token);
    }

    /**
     * Delete command for one slot, using the same 0x20-based key as the store and print commands.
     * The length field 4 covers the four bytes after it. Example: slot 5 gives 0x20 0x25.
     */
    private void addBitmapDeleteToken(SendToken sendToken, int bitmapNumber) {
        this._byteArrayMain.reset();

        Token token = new Token();

        token.TokenID = M_TK_STAMPDELETE;

        this._byteArrayMain.write(0x1D);
        this._byteArrayMain.write(0x28);
        this._byteArrayMain.write(0x4C);
        this._byteArrayMain.write(0x04);
        this._byteArrayMain.write(0x00);
        this._byteArrayMain.write(0x30);
        this._byteArrayMain.write(0x42);
        this._byteArrayMain.write(0x20);
        this._byteArrayMain.write(0x20 + (byte) bitmapNumber);

        token.Data = this._byteArrayMain.toByteArray();
        token.DataLen = token.Data.length;

        sendToken.TokenList.enQueue(token);
    }

    /**
     * Trailer bytes are 0x0C, then 0x1B 0x33 with the spacing. The cast binds before the multiply,
     * and write keeps the low eight bits, so the value is twice the spacing modulo 256. Example:
     * 30 gives 60, and 150 gives 0x2C. buildESC keeps these bytes only when getRotateWidth has
     * given the token a nonzero width.
     */
    private void addTurnPrintTrailerToken(SendToken sendToken, int recLineSpacing) {
        this._byteArrayMain.reset();

        Token token = new Token();

        token.TokenID = M_TK_TURNPRINTTRAILER;
        this._byteArrayMain.write(0x0C);
        this._byteArrayMain.write(0x1B);
        this._byteArrayMain.write(0x33);
        this._byteArrayMain.write((byte) recLineSpacing * 2);

        token.Data = this._byteArrayMain.toByteArray();
        token.DataLen = token.Data.length;

        sendToken.TokenList.enQueue(token);
    }

    /**
     * The caller's array is stored without a copy. buildESC has no case for this token, so its
     * bytes pass through escCreate unchanged.
     */
    private void addTransparentDataToken(SendToken sendToken, byte[] data) {
        Token token = new Token();

        token.TokenID = M_TK_DIRECTIO;
        token.Data = data;
        token.DataLen = data.length;

        sendToken.TokenList.enQueue(token);
    }

    /**
     * Spacing, character set, font size and letter quality tokens produce no bytes. In escCreate
     * they write their parameter into the shared attribute for the tokens that come after them.
     */
    private void addLineSpacingToken(SendToken sendToken, int lineSpacing) {
        Token token = new Token();

        token.TokenID = M_TK_LINESPACING;
        token.TokenParameter = lineSpacing;

        sendToken.TokenList.enQueue(token);
    }

    /**
     * Has the same effect as the plain spacing token in escCreate. Only the ID differs, and
     * getRotateWidth and setCR have no case for either ID.
     */
    private void addTurnLineSpacingToken(SendToken sendToken, int lineSpacing) {
        Token token = new Token();

        token.TokenID = M_TK_TURN_LINESPACING;
        token.TokenParameter = lineSpacing;

        sendToken.TokenList.enQueue(token);
    }

    private void addCharacterSetToken(SendToken sendToken, int characterSet) {
        Token token = new Token();

        token.TokenID = M_TK_CHARACTERSET;
        token.TokenParameter = characterSet;

        sendToken.TokenList.enQueue(token);
    }

    private void addLineFontSizeNoToken(SendToken sendToken, int fontSizeNo) {
        Token token = new Token();

        token.TokenID = M_TK_FONTSIZENO;
        token.TokenParameter = fontSizeNo;

        sendToken.TokenList.enQueue(token);
    }

    /**
     * Stored as 1 or 0, and escRecLetterQuality rebuilds the boolean from any nonzero value.
     */
    private void addRecLetterQualityToken(SendToken sendToken, boolean letterQuality) {
        Token token = new Token();

        token.TokenID = M_TK_RECLETTERQUALITY;

        if (letterQuality) {
            token.TokenParameter = 1;
        } else {
            token.TokenParameter = 0;
        }

        sendToken.TokenList.enQueue(token);
    }

    /**
     * Splits data into tokens. Runs of plain bytes become DATA tokens, each 0x0D or 0x0A becomes a
     * CR token, and 'ESC|' sequences are matched byte by byte into attribute tokens. lStartIdx
     * marks where the pending piece starts and lCurrIdx the byte being read. Once a sequence is
     * complete, a terminal state emits a token over the piece so makeToken can read its digits. A
     * mismatch returns to state 0 without consuming the byte, and the partial sequence becomes the
     * start of the next data run.
     */
    private void convertToken(byte[] data, int dataSize, SendToken sendToken, EscapeAttribute atr) {
        int lCurrIdx = 0;
        int lStartIdx = 0;
        int state;
        byte b;
        boolean voidFlag;

        // voidFlag records a single '!' inside the current sequence. State 0 clears it at each
        // ESC.
        state = 0;
        voidFlag = false;
        this.escAlignment = -1;

        while (true) {
            // The loop runs until lCurrIdx passes dataSize, one step past the last byte. getByte
            // returns 0 there, so a sequence ending on the last byte still reaches its terminal
            // state and emits its token.
            if (lCurrIdx > dataSize) {
                break;
            }

            switch (state) {
                case 0:
                    // State 0 scans data. At ESC, CR or LF the pending bytes are flushed as a DATA
                    // token. ESC moves to state 1 and clears the cancel flag; CR and LF go to
                    // state 49, which emits a one-byte CR token.
                    if ((getByte(data, dataSize, lCurrIdx) == 0x1b)
                            || (getByte(data, dataSize, lCurrIdx) == 0x0d)
                            || (getByte(data, dataSize, lCurrIdx) == 0x0a)) {
                        if (lCurrIdx - lStartIdx > 0) {
                            makeToken(M_TK_DATA, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                        }
                        if (getByte(data, dataSize, lCurrIdx) == 0x1b) {
                            state = 1;
                            voidFlag = false;
                            lStartIdx = lCurrIdx;
                            lCurrIdx++;
                        } else if (getByte(data, dataSize, lCurrIdx) == 0x0d) {
                            state = 49;
                            lStartIdx = lCurrIdx;
                            lCurrIdx++;
                        } else if (getByte(data, dataSize, lCurrIdx) == 0x0a) {
                            state = 49;
                            lStartIdx = lCurrIdx;
                            lCurrIdx++;
                        }
                        break;
                    }
                    lCurrIdx++;
                    break;

                // ESC must be followed by '|' (0x7C). Otherwise the ESC stays as the first byte of
                // the next data run.
                case 1:
                    b = getByte(data, dataSize, lCurrIdx);
                    switch (b) {
                        case 0x7c:
                            state = 2;
                            lCurrIdx++;
                            break;
                        default:
                            state = 0;
                            break;
                    }
                    break;

                // State 2 reads the first character after 'ESC|'. Letters b, r, s, t, c, i, N, l,
                // f, u, v, h and P lead to fixed sequences. '1' to '4' go to states 4 to 7, so
                // that a 'C' right after them can select a size. '0' and '5' to '9' go to state 3.
                case 2:
                    b = getByte(data, dataSize, lCurrIdx);
                    switch (b) {
                        case 0x62:
                            state = 9;
                            lCurrIdx++;
                            break;

                        case 0x72:
                            state = 12;
                            lCurrIdx++;
                            break;

                        case 0x73:
                            state = 10;
                            lCurrIdx++;
                            break;

                        case 0x74:
                            state = 8;
                            lCurrIdx++;
                            break;

                        case 0x63:
                            state = 13;
                            lCurrIdx++;
                            break;

                        case 0x69:
                            state = 11;
                            lCurrIdx++;
                            break;

                        case 0x50:
                            state = 29;
                            lCurrIdx++;
                            break;

                        case 0x4e:
                            state = 14;
                            lCurrIdx++;
                            break;

                        case 0x6c:
                            state = 33;
                            lCurrIdx++;
                            break;

                        case 0x66:
                            state = 48;
                            lCurrIdx++;
                            break;

                        case 0x75:
                            state = 34;
                            lCurrIdx++;
                            break;

                        case 0x76:
                            state = 37;
                            lCurrIdx++;
                            break;

                        case 0x35:
                        case 0x36:
                        case 0x37:
                        case 0x38:
                        case 0x39:
                            state = 3;
                            lCurrIdx++;
                            break;

                        case 0x31:
                            state = 4;
                            lCurrIdx++;
                            break;

                        case 0x32:
                            state = 5;
                            lCurrIdx++;
                            break;

                        case 0x33:
                            state = 6;
                            lCurrIdx++;
                            break;

                        case 0x34:
                            state = 7;
                            lCurrIdx++;
                            break;

                        case 0x30:
                            state = 3;
                            lCurrIdx++;
                            break;

                        case 0x68:
                            state = 36;
                            lCurrIdx++;
                            break;

                        // A single '!' after "ESC|" marks the sequence as a cancel form, so
                        // ESC|!bC gives 9104 instead of 104. A second '!' aborts the sequence.
                        // voidFlag is cleared at every ESC, so it holds for this sequence only.
                        case 0x21:
                            if (voidFlag == true) {
                                state = 0;//不当の為cancel
                            } else {
                                voidFlag = true;
                                lCurrIdx++;
                            }
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // State 3 reads further digits and then the command letter. Digits keep it in
                // state 3, so a size form like '12C' finds no 'C' case and falls back to data.
                // Letters: h or v then C for rates, l then F, s then P or C, r then F or C, u then
                // C or F, f then P, T or C, P for cut, R for barcode, E for direct bytes and B for
                // a stored bitmap.
                case 3:
                    b = getByte(data, dataSize, lCurrIdx);
                    switch (b) {
                        case 0x30:
                        case 0x31:
                        case 0x32:
                        case 0x33:
                        case 0x34:
                        case 0x35:
                        case 0x36:
                        case 0x37:
                        case 0x38:
                        case 0x39:
                            state = 3;
                            lCurrIdx++;
                            break;

                        case 0x68:
                            state = 36;
                            lCurrIdx++;
                            break;

                        case 0x6c:
                            state = 33;
                            lCurrIdx++;
                            break;

                        case 0x73:
                            state = 31;
                            lCurrIdx++;
                            break;

                        case 0x72:
                            state = 35;
                            lCurrIdx++;
                            break;

                        case 0x75:
                            state = 34;
                            lCurrIdx++;
                            break;

                        case 0x76:
                            state = 37;
                            lCurrIdx++;
                            break;

                        case 0x66:
                            state = 30;
                            lCurrIdx++;
                            break;

                        case 0x50:
                            state = 29;
                            lCurrIdx++;
                            break;

                        case 0x52:
                            state = 57;
                            lCurrIdx++;
                            break;

                        // 'E' after the digits passes the next bytes through unparsed; state 56
                        // takes the count from these digits.
                        case 0x45:
                            state = 56;
                            lCurrIdx++;
                            break;

                        case 0x42:
                            state = 32;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // States 4 to 7 accept everything state 3 accepts, plus a 'C' straight after the
                // single digit. 1C, 2C, 3C and 4C lead to states 15 to 18: normal, double width,
                // double height and double both.
                case 4://31
                    b = getByte(data, dataSize, lCurrIdx);
                    switch (b) {
                        case 0x30:
                        case 0x31:
                        case 0x32:
                        case 0x33:
                        case 0x34:
                        case 0x35:
                        case 0x36:
                        case 0x37:
                        case 0x38:
                        case 0x39:
                            state = 3;
                            lCurrIdx++;
                            break;

                        case 0x68:
                            state = 36;
                            lCurrIdx++;
                            break;

                        case 0x6c:
                            state = 33;
                            lCurrIdx++;
                            break;

                        case 0x73:
                            state = 31;
                            lCurrIdx++;
                            break;

                        case 0x72:
                            state = 35;
                            lCurrIdx++;
                            break;

                        case 0x75:
                            state = 34;
                            lCurrIdx++;
                            break;

                        case 0x76:
                            state = 37;
                            lCurrIdx++;
                            break;

                        case 0x66:
                            state = 30;
                            lCurrIdx++;
                            break;

                        case 0x50:
                            state = 29;
                            lCurrIdx++;
                            break;

                        case 0x52:
                            state = 57;
                            lCurrIdx++;
                            break;

                        case 0x45:
                            state = 56;
                            lCurrIdx++;
                            break;

                        // Only this digit leads 'C' to the normal-size state 15. A second digit
                        // moves on to state 3, where 'C' is not accepted.
                        case 0x43:
                            state = 15;
                            lCurrIdx++;
                            break;

                        case 0x42:
                            state = 32;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // Digit '2': as state 3, except that 'C' goes to the double-width state.
                case 5:
                    b = getByte(data, dataSize, lCurrIdx);
                    switch (b) {
                        case 0x30:
                        case 0x31:
                        case 0x32:
                        case 0x33:
                        case 0x34:
                        case 0x35:
                        case 0x36:
                        case 0x37:
                        case 0x38:
                        case 0x39:
                            state = 3;
                            lCurrIdx++;
                            break;

                        case 0x68:
                            state = 36;
                            lCurrIdx++;
                            break;

                        case 0x6c:
                            state = 33;
                            lCurrIdx++;
                            break;

                        case 0x73:
                            state = 31;
                            lCurrIdx++;
                            break;

                        case 0x72:
                            state = 35;
                            lCurrIdx++;
                            break;

                        case 0x75:
                            state = 34;
                            lCurrIdx++;
                            break;

                        case 0x76:
                            state = 37;
                            lCurrIdx++;
                            break;

                        case 0x66:
                            state = 30;
                            lCurrIdx++;
                            break;

                        case 0x50:
                            state = 29;
                            lCurrIdx++;
                            break;

                        case 0x52:
                            state = 57;
                            lCurrIdx++;
                            break;

                        case 0x45:
                            state = 56;
                            lCurrIdx++;
                            break;

                        // Here 'C' leads to state 16, which queues a double-width token.
                        case 0x43:
                            state = 16;
                            lCurrIdx++;
                            break;

                        case 0x42:
                            state = 32;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // Digit '3': as state 3, except that 'C' goes to the double-height state.
                case 6:
                    b = getByte(data, dataSize, lCurrIdx);
                    switch (b) {
                        case 0x30:
                        case 0x31:
                        case 0x32:
                        case 0x33:
                        case 0x34:
                        case 0x35:
                        case 0x36:
                        case 0x37:
                        case 0x38:
                        case 0x39:
                            state = 3;
                            lCurrIdx++;
                            break;

                        case 0x68:
                            state = 36;
                            lCurrIdx++;
                            break;

                        case 0x6c:
                            state = 33;
                            lCurrIdx++;
                            break;

                        case 0x73:
                            state = 31;
                            lCurrIdx++;
                            break;

                        case 0x72:
                            state = 35;
                            lCurrIdx++;
                            break;

                        case 0x75:
                            state = 34;
                            lCurrIdx++;
                            break;

                        case 0x76:
                            state = 37;
                            lCurrIdx++;
                            break;

                        case 0x66:
                            state = 30;
                            lCurrIdx++;
                            break;

                        case 0x50:
                            state = 29;
                            lCurrIdx++;
                            break;

                        case 0x52:
                            state = 57;
                            lCurrIdx++;
                            break;

                        case 0x45:
                            state = 56;
                            lCurrIdx++;
                            break;

                        // Here 'C' leads to state 17, which queues a double-height token.
                        case 0x43:
                            state = 17;
                            lCurrIdx++;
                            break;

                        case 0x42:
                            state = 32;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // Digit '4': as state 3, except that 'C' goes to the state for double width and
                // height.
                case 7:
                    b = getByte(data, dataSize, lCurrIdx);
                    switch (b) {
                        case 0x30:
                        case 0x31:
                        case 0x32:
                        case 0x33:
                        case 0x34:
                        case 0x35:
                        case 0x36:
                        case 0x37:
                        case 0x38:
                        case 0x39:
                            state = 3;
                            lCurrIdx++;
                            break;

                        case 0x68:
                            state = 36;
                            lCurrIdx++;
                            break;

                        case 0x6c:
                            state = 33;
                            lCurrIdx++;
                            break;

                        case 0x73:
                            state = 31;
                            lCurrIdx++;
                            break;

                        case 0x72:
                            state = 35;
                            lCurrIdx++;
                            break;

                        case 0x75:
                            state = 34;
                            lCurrIdx++;
                            break;

                        case 0x76:
                            state = 37;
                            lCurrIdx++;
                            break;

                        case 0x66:
                            state = 30;
                            lCurrIdx++;
                            break;

                        case 0x50:
                            state = 29;
                            lCurrIdx++;
                            break;

                        case 0x52:
                            state = 57;
                            lCurrIdx++;
                            break;

                        case 0x45:
                            state = 56;
                            lCurrIdx++;
                            break;

                        // Here 'C' leads to state 18, which queues a double width-and-height
                        // token.
                        case 0x43:
                            state = 18;
                            lCurrIdx++;
                            break;

                        case 0x42:
                            state = 32;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // After 't': 'b' then 'C' gives subscript, 'p' then 'C' superscript, and 'L' the
                // top logo.
                case 8:
                    b = getByte(data, dataSize, lCurrIdx);
                    switch (b) {
                        case 0x62://ESC|tb
                            state = 52;
                            lCurrIdx++;
                            break;

                        case 0x70://ESC|tp
                            state = 54;
                            lCurrIdx++;
                            break;

                        case 0x4C:
                            state = 19;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // After 'b': 'L' gives the bottom logo and 'C' gives bold.
                case 9:
                    b = getByte(data, dataSize, lCurrIdx);
                    switch (b) {
                        case 0x4C:
                            state = 20;
                            lCurrIdx++;
                            break;

                        case 0x43:
                            state = 21;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // After 's': 'L' gives the stamp, 'C' hatching, 'P' feed-cut-stamp, and 't' then
                // 'C' strike-out. 'C' and 'P' share the terminal states of the digit forms, where
                // the missing number becomes -1.
                case 10:
                    b = getByte(data, dataSize, lCurrIdx);
                    switch (b) {
                        case 0x4C:
                            state = 22;
                            lCurrIdx++;
                            break;

                        case 0x43:
                            state = 41;
                            lCurrIdx++;
                            break;

                        case 0x50:
                            state = 40;
                            lCurrIdx++;
                            break;

                        case 0x74://ESC|st
                            state = 58;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // After 'i' only 'C' is accepted, and it gives italic.
                case 11:
                    b = getByte(data, dataSize, lCurrIdx);
                    switch (b) {
                        case 0x43:
                            state = 23;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // After 'r': 'v' then 'C' gives reverse, 'C' red, 'A' right alignment and 'F'
                // reverse feed.
                case 12:
                    b = getByte(data, dataSize, lCurrIdx);
                    switch (b) {
                        case 0x76:
                            state = 25;
                            lCurrIdx++;
                            break;

                        case 0x43:
                            state = 24;
                            lCurrIdx++;
                            break;

                        case 0x41:
                            state = 26;
                            lCurrIdx++;
                            break;

                        case 0x46:
                            state = 45;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // After 'c' only 'A' is accepted, and it gives center alignment.
                case 13:
                    b = getByte(data, dataSize, lCurrIdx);
                    switch (b) {
                        case 0x41:
                            state = 27;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // Terminal states run one iteration after the last letter was consumed and read no
                // byte. Each emits the token for lStartIdx..lCurrIdx, moves lStartIdx past it and
                // returns to state 0.
                case 14:
                    makeToken(M_TK_NORMAL, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    // ESC|N resets the remembered alignment. ESC|rA sets it to -3 and ESC|cA sets
                    // it to -2. escToBarCodeToken reads this value to restore the alignment after
                    // it emits a barcode.
                    this.escAlignment = -1;
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                // The size tokens carry no number; their bytes come from escWHNormal, escWDouble,
                // escHDouble and escWHDouble.
                case 15:
                    makeToken(M_TK_WHNORMAL, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 16:
                    makeToken(M_TK_WDOUBLE, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 17:
                    makeToken(M_TK_HDOUBLE, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 18:
                    makeToken(M_TK_WHDOUBLE, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                // Logo tokens carry no data here; escTopLogo and escBottomLogo attach the stored
                // bytes later.
                case 19:
                    makeToken(M_TK_TOPLOGO, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 20:
                    makeToken(M_TK_BOTTOMLOGO, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                // With the '!' flag, bold, italic, reverse, subscript, superscript and strike-out
                // emit their _VOID IDs. Other sequences ignore the flag, so 'ESC|!N' gives the
                // same token as 'ESC|N'.
                case 21:
                    if (voidFlag == false) {
                        makeToken(M_TK_BOLD, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    } else {
                        makeToken(M_TK_BOLD_VOID, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    }
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 22:
                    makeToken(M_TK_STAMP, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 23:
                    if (voidFlag == false) {
                        makeToken(M_TK_ITALIC, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    } else {
                        makeToken(M_TK_ITALIC_VOID, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    }
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 24:
                    makeToken(M_TK_RED, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                // 'rv' needs a final 'C' to make a reverse token.
                case 25:
                    switch (b = getByte(data, dataSize, lCurrIdx)) {
                        case 0x43:
                            state = 28;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                case 26:
                    makeToken(M_TK_RIGHT, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    this.escAlignment = -3;
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 27:
                    makeToken(M_TK_CENTER, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    this.escAlignment = -2;
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 28:
                    if (voidFlag == false) {
                        makeToken(M_TK_REVERSE, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    } else {
                        makeToken(M_TK_REVERSE_VOID, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    }
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                // Cut can come with or without digits. makeToken reads the number as a percentage,
                // or -1 when there is none, and escCutPaper checks its range.
                case 29:
                    makeToken(M_TK_CUT, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                // Digit form of 'f': 'P' gives feed and cut, 'T' font change and 'C' color. State
                // 48 does the same for 'f' with no digits.
                case 30:
                    switch (b = getByte(data, dataSize, lCurrIdx)) {
                        case 0x50:
                            state = 38;
                            lCurrIdx++;
                            break;

                        case 0x54:
                            state = 39;
                            lCurrIdx++;
                            break;

                        case 0x43:
                            state = 51;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // Digit form of 's': 'P' gives feed-cut-stamp and 'C' hatching.
                case 31:
                    switch (b = getByte(data, dataSize, lCurrIdx)) {
                        case 0x50:
                            state = 40;
                            lCurrIdx++;
                            break;

                        case 0x43:
                            state = 41;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // 'B' after digits selects a stored bitmap. The number becomes the slot that
                // validateCheck and escBitmap test against G_BITMAPNO_MIN and G_BITMAPNO_MAX.
                case 32:
                    makeToken(M_TK_BITMAP, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                // 'l' then 'F' gives a line feed. States 34 to 37 finish 'uC' underline, 'uF' unit
                // feed, 'rF' reverse feed, 'rC' custom color, 'hC' width rate and 'vC' height
                // rate.
                case 33:
                    switch (b = getByte(data, dataSize, lCurrIdx)) {
                        case 0x46:
                            state = 42;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                case 34:
                    switch (b = getByte(data, dataSize, lCurrIdx)) {
                        case 0x43:
                            state = 44;
                            lCurrIdx++;
                            break;

                        case 0x46:
                            state = 43;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                case 35:
                    switch (b = getByte(data, dataSize, lCurrIdx)) {
                        case 0x46:
                            state = 45;
                            lCurrIdx++;
                            break;

                        case 0x43:
                            state = 50;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                case 36:
                    switch (b = getByte(data, dataSize, lCurrIdx)) {
                        case 0x43:
                            state = 46;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                case 37:
                    switch (b = getByte(data, dataSize, lCurrIdx)) {
                        case 0x43:
                            state = 47;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // The remaining terminal states emit tokens whose number, when the kind has one,
                // makeToken reads from the digits in the piece.
                case 38:
                    makeToken(M_TK_FEEDCUT, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 39:
                    makeToken(M_TK_CHANGEFONT, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 40:
                    makeToken(M_TK_FEEDCUTSTAMP, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 41:
                    makeToken(M_TK_HATCHING, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 42:
                    makeToken(M_TK_ANYFEED, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 43:
                    makeToken(M_TK_UNITFEED, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 44:
                    makeToken(M_TK_UNDERLINE, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 45:
                    makeToken(M_TK_REVERSEFEED, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                // 'hC' is the width rate and 'vC' the height rate. Their number is the factor 1 to
                // 8 that validateCheck, escWrate and escHrate accept.
                case 46:
                    makeToken(M_TK_WRATE, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 47:
                    makeToken(M_TK_HRATE, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 48:
                    switch (b = getByte(data, dataSize, lCurrIdx)) {
                        case 0x50:
                            state = 38;
                            lCurrIdx++;
                            break;

                        case 0x54:
                            state = 39;
                            lCurrIdx++;
                            break;

                        case 0x43:
                            state = 51;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                // Each CR or LF byte becomes its own CR token, so CR LF yields two. escCR then
                // turns each into one 0x0A byte.
                case 49:
                    makeToken(M_TK_CR, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                // 'rC' after digits gives a custom color token and 'fC' a color token; buildESC
                // has no case for either.
                case 50:
                    makeToken(M_TK_CUSTOMCOLOR, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                case 51:
                    makeToken(M_TK_COLOR, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                // 'tb' and 'tp' need a final 'C' to become subscript and superscript.
                case 52:
                    switch (b = getByte(data, dataSize, lCurrIdx)) {
                        case 0x43:
                            state = 53;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                case 53:
                    if (voidFlag == false) {
                        makeToken(M_TK_SUBSCRIPT, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    } else {
                        makeToken(M_TK_SUBSCRIPT_VOID, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    }
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;
                case 54:
                    switch (b = getByte(data, dataSize, lCurrIdx)) {
                        case 0x43:
                            state = 55;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                case 55:
                    if (voidFlag == false) {
                        makeToken(M_TK_SUPERSCRIPT, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    } else {
                        makeToken(M_TK_SUPERSCRIPT_VOID, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    }
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                // 'E' after digits copies the next N bytes into a direct token without parsing
                // them, where N is the number. N is cut to the bytes left, and 0 drops the
                // sequence with no output. Example: 'ESC|3E' followed by 1B 40 41 gives one token
                // holding those three bytes, and scanning resumes after them. Example: 'ESC|9E'
                // with 3 bytes left copies 3.
                case 56:
                    int directDataLength = getTokenParameter(data, lStartIdx, dataSize);
                    if (directDataLength + lCurrIdx > dataSize) {
                        directDataLength = dataSize - lCurrIdx;
                    }
                    if (directDataLength <= 0) {
                        state = 0;
                        lStartIdx = lCurrIdx;
                        break;
                    }
                    int cnt = 0;
                    Token token = new Token();
                    token.TokenID = M_TK_DIRECTCOM;
                    token.TokenParameter = directDataLength;
                    // The direct token gets its own copy through _byteArrayMain.
                    // TokenListAllDataSize is raised here, because makeToken is not used for this
                    // token.
                    this._byteArrayMain.reset();
                    do {
                        this._byteArrayMain.write(data[lCurrIdx + cnt]);
                        cnt++;
                    } while (cnt < directDataLength);
                    token.Data = this._byteArrayMain.toByteArray();
                    token.DataLen = directDataLength;

                    sendToken.TokenList.enQueue(token);
                    sendToken.TokenListAllDataSize += token.DataLen;
                    lCurrIdx = lCurrIdx + directDataLength;

                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                // The digits in "ESC|nR" give the length of the barcode description that follows.
                // The description is skipped only when escToBarCodeToken returns true. On false,
                // those bytes are scanned again as ordinary data.
                case 57:
                    directDataLength = getTokenParameter(data, lStartIdx, dataSize);
                    if (directDataLength + lCurrIdx > dataSize) {
                        directDataLength = dataSize - lCurrIdx;
                    }
                    if (directDataLength <= 0) {
                        state = 0;
                        lStartIdx = lCurrIdx;
                        break;
                    }
                    // escToBarCodeToken reads the description from lCurrIdx, just after 'R', in
                    // the form s<digits>h<digits>w<digits>a<digits>t<digits>d<data>e. Example:
                    // with 'ESC|17R' the next 17 bytes form the description.
                    if (this.escToBarCodeToken(data, directDataLength, sendToken, lCurrIdx, atr) == true) {
                        lCurrIdx = lCurrIdx + directDataLength;
                    }
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;

                // 'st' needs a final 'C' to make a strike-out token.
                case 58:
                    switch (b = getByte(data, dataSize, lCurrIdx)) {
                        case 0x43:
                            state = 59;
                            lCurrIdx++;
                            break;

                        default:
                            state = 0;
                            break;
                    }
                    break;

                case 59:
                    if (voidFlag == false) {
                        makeToken(M_TK_STRIKEOUT, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    } else {
                        makeToken(M_TK_STRIKEOUT_VOID, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
                    }
                    lStartIdx = lCurrIdx;
                    state = 0;
                    break;
            }
        }

        // After the loop lCurrIdx is dataSize + 1, and the decrement makes the last DATA token end
        // exactly at the end of the array. Example: 'AB' alone ends with lStartIdx 0 and lCurrIdx
        // 2, which gives one DATA token of two bytes.
        if (lStartIdx < dataSize) {
            lCurrIdx--;
            makeToken(M_TK_DATA, data, lStartIdx, lCurrIdx - lStartIdx, sendToken);
        }
    }

    /**
     * Returns 0 for any index at or beyond dataSize. 0 matches no ESC, CR, LF or command letter,
     * so the extra iteration in convertToken finishes a pending sequence without reading past the
     * array.
     */
    private byte getByte(byte[] data, long dataSize, long currentIdx) {
        if (currentIdx < dataSize) {
            return data[(int) currentIdx];
        }

        return 0;
    }

    /**
     * Creates one token for the piece starting at lStartIdx with dataSize bytes. Kinds that take a
     * number get the first run of digits in the piece as TokenParameter, or -1 when there is none;
     * every other kind gets -1. Only DATA tokens receive bytes here, and their do-while copies one
     * byte before testing, so callers pass a length of at least 1. Example: the piece 'ESC|3lF'
     * gives an any-feed token with parameter 3.
     */
    private void makeToken(int tokenID, byte[] data, long lStartIdx, long dataSize, SendToken sendToken) {
        long cnt = 0;
        Token token = new Token();
        token.TokenID = tokenID;

        switch (tokenID) {
            case M_TK_CUT:
            case M_TK_FEEDCUT:
            case M_TK_CHANGEFONT:
            case M_TK_FEEDCUTSTAMP:
            case M_TK_HATCHING:
            case M_TK_BITMAP:
            case M_TK_ANYFEED:
            case M_TK_UNITFEED:
            case M_TK_UNDERLINE:
            case M_TK_REVERSEFEED:
            case M_TK_WRATE:
            case M_TK_HRATE:
            case M_TK_CUSTOMCOLOR:
            case M_TK_COLOR:
                token.TokenParameter = getTokenParameter(data, lStartIdx, dataSize);
                break;
            default:
                token.TokenParameter = -1;
                break;
        }
        if (tokenID == M_TK_DATA) {
            this._byteArrayMain.reset();
            do {
                this._byteArrayMain.write(data[(int) (lStartIdx + cnt)]);
                cnt++;
            } while (cnt < dataSize);

            token.Data = this._byteArrayMain.toByteArray();
            token.DataLen = dataSize;
        }

        // TokenListAllDataSize adds this token's DataLen. escCreate sets the total back to 0
        // before building commands.
        sendToken.TokenList.enQueue(token);
        sendToken.TokenListAllDataSize += token.DataLen;
    }

    /**
     * Skips non-digit bytes from index, then reads the first run of decimal digits as a number.
     * Returns -1 when no digit appears within dataSize bytes. Example: ESC '|' '1' '2' 'h' 'C'
     * gives 12. A second number later in the piece is never read.
     */
    private int getTokenParameter(byte[] data, long index, long dataSize) {
        int cnt = 0;
        while ((cnt < dataSize) && (isDigit(data[(int) index + cnt]) == false)) {
            cnt++;
        }
        if (cnt == dataSize) {
            return (-1);
        }

        int value = 0;
        while ((cnt < dataSize) && (isDigit(data[(int) index + cnt]) == true)) {
            value = value * 10 + (data[(int) index + cnt] - (byte) '0');
            cnt++;
        }
        return value;
    }

    /**
     * Classifies a parsed token: 0 accepted, 1 number out of range, 2 for a kind this converter
     * builds no command for. 1 comes only from cut, feed-cut, underline and rate tokens. 2 comes
     * from stamp, italic, font change, feed-cut-stamp, hatching, reverse feed, colors, subscript
     * and superscript, from red without two-color support, and from a bitmap slot out of range.
     * IDs without a case count as accepted.
     */
    public int validateCheck(Token token, boolean isCapRec2Color) {
        int validateResult;
        switch (token.TokenID) {
            case M_TK_TOPLOGO:
                validateResult = 0;
                break;
            case M_TK_BOTTOMLOGO:
                validateResult = 0;
                break;
            case M_TK_BOLD:
            case M_TK_BOLD_VOID:
                validateResult = 0;
                break;
            case M_TK_STAMP:
                validateResult = 2;
                break;
            case M_TK_ITALIC:
            case M_TK_ITALIC_VOID:
                validateResult = 2;
                break;
            case M_TK_RED:
                if (isCapRec2Color) {
                    validateResult = 0;
                } else {
                    validateResult = 2;
                }
                break;
            case M_TK_REVERSE:
            case M_TK_REVERSE_VOID:
                validateResult = 0;
                break;
            case M_TK_RIGHT:
            case M_TK_WHNORMAL:
            case M_TK_WDOUBLE:
            case M_TK_HDOUBLE:
            case M_TK_WHDOUBLE:
            case M_TK_CENTER:
            case M_TK_NORMAL:
                validateResult = 0;
                break;
            case M_TK_CUT:
                // A cut percentage must be 1 to 100 or absent (-1); escCutPaper applies the same
                // range when it builds the command.
                if (token.TokenParameter != -1 && (token.TokenParameter < 1 || token.TokenParameter > 100)) {
                    validateResult = 1;
                } else {
                    validateResult = 0;
                }
                break;
            case M_TK_FEEDCUT:
                if (token.TokenParameter != -1 && (token.TokenParameter < 1 || token.TokenParameter > 100)) {
                    validateResult = 1;
                } else {
                    validateResult = 0;
                }
                break;
            case M_TK_CHANGEFONT:
            case M_TK_FEEDCUTSTAMP:
            case M_TK_HATCHING:
                validateResult = 2;
                break;
            case M_TK_BITMAP:
                // Stored-bitmap numbers outside G_BITMAPNO_MIN..G_BITMAPNO_MAX give 2, and
                // escBitmap emits nothing for them.
                if (token.TokenParameter >= G_BITMAPNO_MIN && token.TokenParameter <= G_BITMAPNO_MAX) {
                    validateResult = 0;
                } else {
                    validateResult = 2;
                }
                break;
            case M_TK_ANYFEED:
            case M_TK_UNITFEED:
                validateResult = 0;
                break;
            case M_TK_UNDERLINE:
                // Underline accepts no number, or 1 or 2; escUnderLine applies the same set.
                switch (token.TokenParameter) {
                    case -1:
                    case 1:
                    case 2:
                        validateResult = 0;
                        break;
                    default:
                        validateResult = 1;
                        break;
                }
                break;
            case M_TK_REVERSEFEED:
                validateResult = 2;
                break;
            case M_TK_WRATE:
            case M_TK_HRATE:
                // Rate factors 1 to 8 or no number are accepted; escWrate and escHrate drop the
                // token for anything else.
                switch (token.TokenParameter) {
                    case -1:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        validateResult = 0;
                        break;
                    default:
                        validateResult = 1;
                        break;
                }
                break;
            case M_TK_STRIKEOUT:
            case M_TK_STRIKEOUT_VOID:
                validateResult = 0;
                break;
            case M_TK_BARCODE:
                validateResult = 0;
                break;
            case M_TK_CUSTOMCOLOR:
            case M_TK_COLOR:
                validateResult = 2;
                break;
            case M_TK_SUBSCRIPT:
            case M_TK_SUBSCRIPT_VOID:
                validateResult = 2;
                break;
            case M_TK_SUPERSCRIPT:
            case M_TK_SUPERSCRIPT_VOID:
                validateResult = 2;
                break;
            case M_TK_DIRECTCOM:
                validateResult = 0;
                break;
            default:
                validateResult = 0;
                break;
        }
        return validateResult;
    }

    /**
     * Accepts only the ASCII digits '0' to '9'.
     */
    private boolean isDigit(byte data) {
        if (data >= (byte) '0' && data <= (byte) '9') {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Second pass: walks the queue without removing tokens and fills each token's Data through
     * buildESC, using the attribute object stored in the SendToken. Order matters, because most
     * esc* methods read and update that shared attribute. Example: a height-rate token builds its
     * byte from the width factor left by the width-rate tokens before it.
     */
    public void escCreate(SendToken sendToken) {
        Enumeration e;
        Object atr;
        // The running total is set to 0 before the walk.
        sendToken.TokenListAllDataSize = 0;
        e = sendToken.TokenList.getEnumeration();
        while (e.hasMoreElements()) {
            Token token = (Token) e.nextElement();
            atr = sendToken.EscapeAttribute;
            buildESC(token, atr);
        }
    }

    /**
     * Dispatches on token ID. Kinds with no command here get Data null and DataLen 0. IDs without
     * a case, such as DATA, transparent and direct data, barcodes, raw bitmaps, stored-bitmap
     * store and delete, and NVRAM checks, keep the bytes made in the first pass. The method is
     * synchronized on the converter, so one token at a time uses _byteArrayWork.
     */
    private synchronized void buildESC(Token token, Object atr) {
        switch (token.TokenID) {
            case M_TK_HEADER:
                escHeader(token, (EscapeAttribute) atr);
                break;

            case M_TK_TOPLOGO:
                escTopLogo(token, (EscapeAttribute) atr);
                break;

            case M_TK_BOTTOMLOGO:
                escBottomLogo(token, (EscapeAttribute) atr);
                break;

            case M_TK_BOLD:
                escBold(token, (EscapeAttribute) atr, false);
                break;

            // Stamp, italic, font change, feed-cut-stamp, hatching, reverse feed, subscript and
            // superscript are cleared to no data. The _VOID forms of italic, subscript and
            // superscript have no case and keep whatever makeToken left.
            case M_TK_STAMP:
                token.Data = null;
                token.DataLen = 0;
                break;

            case M_TK_ITALIC:
                token.Data = null;
                token.DataLen = 0;
                break;

            case M_TK_RED:
                escRed(token, (EscapeAttribute) atr);
                break;

            case M_TK_REVERSE:
                escReverse(token, (EscapeAttribute) atr, false);
                break;

            case M_TK_RIGHT:
                escRight(token, (EscapeAttribute) atr);
                break;

            case M_TK_WHNORMAL:
                escWHNormal(token, (EscapeAttribute) atr);
                break;

            case M_TK_WDOUBLE:
                escWDouble(token, (EscapeAttribute) atr);
                break;

            case M_TK_HDOUBLE:
                escHDouble(token, (EscapeAttribute) atr);
                break;

            case M_TK_WHDOUBLE:
                escWHDouble(token, (EscapeAttribute) atr);
                break;

            case M_TK_CENTER:
                escCenter(token, (EscapeAttribute) atr);
                break;

            case M_TK_NORMAL:
                escNormal(token, (EscapeAttribute) atr);
                break;

            case M_TK_CUT:
                escCutPaper(token, (EscapeAttribute) atr);
                break;

            case M_TK_FEEDCUT:
                escFeedCut(token, (EscapeAttribute) atr);
                break;

            case M_TK_CHANGEFONT:
                token.Data = null;
                token.DataLen = 0;
                break;

            case M_TK_FEEDCUTSTAMP:
                token.Data = null;
                token.DataLen = 0;
                break;

            case M_TK_HATCHING:
                token.Data = null;
                token.DataLen = 0;
                break;

            case M_TK_BITMAP:
                escBitmap(token, (EscapeAttribute) atr);
                break;

            case M_TK_ANYFEED:
                escLineFeed(token, (EscapeAttribute) atr);
                break;

            case M_TK_UNITFEED:
                escUnitFeed(token, (EscapeAttribute) atr);
                break;

            case M_TK_UNDERLINE:
                escUnderLine(token, (EscapeAttribute) atr);
                break;

            case M_TK_REVERSEFEED:
                token.Data = null;
                token.DataLen = 0;
                break;

            case M_TK_WRATE:
                escWrate(token, (EscapeAttribute) atr);
                break;

            case M_TK_HRATE:
                escHrate(token, (EscapeAttribute) atr);
                break;

            case M_TK_TURNPRINTHEADER:
                escTurnPrintHeader(token, (EscapeAttribute) atr);
                break;

            case M_TK_STRIKEOUT:
                escStrikeOut(token, (EscapeAttribute) atr, false);
                break;

            case M_TK_ROTATE:
                escRotate(token, (EscapeAttribute) atr);
                break;

            case M_TK_LEFTTURNPRINTHEADER:
                escLeftTurnPrint(token, (EscapeAttribute) atr);
                break;

            case M_TK_RIGHTTURNPRINTHEADER:
                escRightTurnPrint(token, (EscapeAttribute) atr);
                break;

            // A trailer keeps its 0x0C and spacing bytes only when getRotateWidth gave it a
            // nonzero width. In every case it clears the side-turn flags on the attribute, so
            // later normal, feed-cut and unit-feed tokens double their values again.
            case M_TK_TURNPRINTTRAILER:
                if (token.TokenParameter == 0) {
                    token.Data = null;
                    token.DataLen = 0;
                }
                escAtrTranAndRotateFalse((EscapeAttribute) atr);
                break;

            // CR tokens always get a fresh single byte, whatever byte they came from.
            case M_TK_CR:
                escCR(token, (EscapeAttribute) atr);
                break;

            case M_TK_LEFT:
                escLeft(token, (EscapeAttribute) atr);
                break;

            case M_TK_SUBSCRIPT:
                token.Data = null;
                token.DataLen = 0;
                break;

            case M_TK_SUPERSCRIPT:
                token.Data = null;
                token.DataLen = 0;
                break;

            case M_TK_LINESPACING:
                escLineSpacing(token, (EscapeAttribute) atr);
                break;

            case M_TK_TURN_LINESPACING:
                escTurnLineSpacing(token, (EscapeAttribute) atr);
                break;

            case M_TK_FONTSIZENO:
                escFontSizeNo(token, (EscapeAttribute) atr);
                break;

            case M_TK_RECLETTERQUALITY:
                escRecLetterQuality(token, (EscapeAttribute) atr);
                break;

            case M_TK_CHARACTERSET:
                escCharacterSet(token, (EscapeAttribute) atr);
                break;

            case M_TK_BOLD_VOID:
                escBold(token, (EscapeAttribute) atr, true);
                break;

            case M_TK_REVERSE_VOID:
                escReverse(token, (EscapeAttribute) atr, true);
                break;

            case M_TK_STRIKEOUT_VOID:
                escStrikeOut(token, (EscapeAttribute) atr, true);
                break;

            // Unknown IDs fall through with their data unchanged.
            default:
                break;
        }
    }

    /**
     * ハンドル→コマンド変換 ヘッダ<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escHeader(Token token, EscapeAttribute atr) {
        byte dx;

        // Builds the base block: 0x1E, a font byte, an attribute byte, the line spacing, two
        // code-page table bytes, a zero byte and four bytes chosen from the line-chars list.
        // Smoothing and two-byte setup commands follow. escTurnPrintHeader and escNormal build the
        // same layout, so a change here usually has to be copied to both.
        this._byteArrayWork.reset();

        //AllClear
        clearAttribute(atr);
        this._byteArrayWork.write(0x1E);

        // The font byte's upper four bits are set twice from FontSizeNo. 1 clears them; 2 sets
        // 0x10 and 0x40; 3 does the same unless atr.FuncFontC is nonzero, when it sets 0x20 and
        // 0x80; any other number sets all four. Example: FontSizeNo 2 writes 0x50, and 3 with
        // FuncFontC nonzero writes 0xA0.
        dx = 0x00;

        dx = (byte) (dx & 0xfc);//bit 0,1
        dx = (byte) (dx & 0xf3);//bit 2,3
        switch (atr.FontSizeNo) {
            case 1:
                dx = (byte) (dx & 0xcf);
                break;
            case 2:
                dx = (byte) (dx | (0x10));
                dx = (byte) (dx & 0xdf);
                break;
            case 3:
                if (atr.FuncFontC == 0) {
                    dx = (byte) (dx | (0x10));
                    dx = (byte) (dx & 0xdf);
                } else {
                    dx = (byte) (dx & 0xef);
                    dx = (byte) (dx | 0x20);
                }
                break;
            default:
                dx = (byte) (dx | 0x30);
                break;
        }

        switch (atr.FontSizeNo) {
            case 1:
                dx = (byte) (dx & 0x3f);
                break;
            case 2:
                dx = (byte) (dx | (0x40));
                dx = (byte) (dx & 0x7f);
                break;
            case 3:
                if (atr.FuncFontC == 0) {
                    dx = (byte) (dx | (0x40));
                    dx = (byte) (dx & 0x7f);
                } else {
                    dx = (byte) (dx & 0xbf);
                    dx = (byte) (dx | 0x80);
                }
                break;
            default:
                dx = (byte) (dx | 0xc0);
                break;
        }
        this._byteArrayWork.write(dx);

        // Every mask acts on 0, so this byte is always written as 0x00.
        dx = 0x00;
        dx = (byte) (dx & 0xfc);//bit 0,1 reserve
        dx = (byte) (dx & 0xfb);//bit 2 ストローク
        dx = (byte) (dx & 0xf7);//bit 3 IPシミュレーション
        dx = (byte) (dx & 0xdf);//bit 5 縦倍 normal
        dx = (byte) (dx & 0xbf);//bit 6 横倍 normal

        this._byteArrayWork.write(dx);
        // Line spacing is doubled here, and write keeps the low eight bits. Example: 30 gives 60.
        this._byteArrayWork.write((byte) (2 * atr.LineSpacing));

        //cpTHAI - Thai oriented code page (874)
        //cpJISJ - SHIFT-JIS (932)
        //cpGB2312 - GB 2312 (936)
        //cpKSC - KSC5601 (949)

        dx = 0x00;
        // The next two bytes come from fixed tables keyed by atr.CharacterSet. The first table has
        // a default of 0. The second has no assignment in its default, so a code page missing from
        // it writes 0.
        switch (atr.CharacterSet) {
            case 874:
                dx = (byte) 0;
                break;
            case 932:
                dx = 8;
                break;
            case 936:
                dx = 0;
                break;
            case 949:
                dx = 13;
                break;
            case 950:
                dx = 0;
                break;
            default:
                dx = 0;
                break;
        }
        this._byteArrayWork.write(dx);

        // Negative table values are written as their two's-complement byte, so -1 goes out as
        // 0xFF.
        dx = 0x00;
        switch (atr.CharacterSet) {
            case 101:
                dx = (byte) (-2);
                break;
            case 102:
                dx = (byte) (-3);
                break;
            case 103:
                dx = 26;
                break;
            case 437:
                dx = 0;
                break;
            case 850:
                dx = 2;
                break;
            case 851:
                dx = (byte) (-7);
                break;
            case 852:
                dx = 18;
                break;
            case 857:
                dx = 8;
                break;
            case 858:
                dx = 19;
                break;
            case 860:
                dx = 3;
                break;
            case 863:
                dx = 4;
                break;
            case 864:
                dx = 40;
                break;
            case 865:
                dx = 5;
                break;
            case 866:
                dx = 17;
                break;
            case 869:
                dx = (byte) (-6);
                break;
            case 874:
                dx = (byte) (-8);
                break;
            case 932:
                dx = 1;
                break;
            case 936:
                dx = 0;
                break;
            case 949:
                dx = 1;
                break;
            case 950:
                dx = 0;
                break;
            case 998:
                dx = (byte) (-1);
                break;
            case 1250:
                dx = 45;
                break;
            case 1251:
                dx = 46;
                break;
            case 1252:
                dx = 16;
                break;
            case 28592:
                dx = (byte) (-5);
                break;
            case 28597:
                dx = (byte) (-4);
                break;
            default:
                break;
        }
        this._byteArrayWork.write(dx);

        dx = 0x0;//dummy
        this._byteArrayWork.write(dx);

        // The line-chars list picks four bytes, 0, 0, then a low and high pair. Any list not
        // matched gets the last set. The pairs are the same ones escLeftTurnPrint writes as its
        // area width. Example: '53,64' writes 0x80 0x02, which is 640.
        if (atr.RecLineCharsList.equals("53,64,80") || atr.RecLineCharsList.equals("53,64")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x80);
            this._byteArrayWork.write(0x02);
        } else if (atr.RecLineCharsList.equals("48,57,72") || atr.RecLineCharsList.equals("48,57")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x40);
            this._byteArrayWork.write(0x02);
        } else if (atr.RecLineCharsList.equals("42,51,64") || atr.RecLineCharsList.equals("42,51")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x02);
        } else if (atr.RecLineCharsList.equals("36,43,54") || atr.RecLineCharsList.equals("36,43")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0xb4);
            this._byteArrayWork.write(0x01);
        } else if (atr.RecLineCharsList.equals("35,42,52") || atr.RecLineCharsList.equals("35,42")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0xa4);
            this._byteArrayWork.write(0x01);
        } else if (atr.RecLineCharsList.equals("32,38,48") || atr.RecLineCharsList.equals("32,38")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x80);
            this._byteArrayWork.write(0x01);
        } else {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x68);
            this._byteArrayWork.write(0x01);
        }

        // Smoothing bytes are 0x1D 0x62 followed by n. n is 3 or 1 for Smoothing 2 or 1 in letter
        // quality, and 0 in every other case.
        if (atr.RecLetterQuality == true) {
            if (atr.Smoothing == 2) {
                this._byteArrayWork.write(0x1d);
                this._byteArrayWork.write(0x62);
                this._byteArrayWork.write(0x03);
            } else if (atr.Smoothing == 1) {
                this._byteArrayWork.write(0x1d);
                this._byteArrayWork.write(0x62);
                this._byteArrayWork.write(0x01);
            } else {
                this._byteArrayWork.write(0x1d);
                this._byteArrayWork.write(0x62);
                this._byteArrayWork.write(0x00);
            }
        } else {
            this._byteArrayWork.write(0x1d);
            this._byteArrayWork.write(0x62);
            this._byteArrayWork.write(0x00);
        }

        // Two-byte setup by code page. 936 and 950 select code system 2 and switch two-byte mode
        // on; 949 selects 2 and switches it off; 932 selects 0 and switches it off only when
        // FuncConvertKanji is 0. Every other code page selects 0 and switches it off.
        switch (atr.CharacterSet) {
            case 932:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x00);
                if (atr.FuncConvertKanji == 0) {//Kanji Mode
                    this._byteArrayWork.write(0x1c);//FS
                    this._byteArrayWork.write(0x2e);//KANJI OFF
                }
                break;
            case 936:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x02);
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x26);//KANJI ON
                break;
            case 950:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x02);
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x26);//KANJI ON
                break;
            case 949:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x02);
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x2e);//KANJI OFF
                break;
            default:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x00);
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x2e);//KANJI OFF
                break;
        }

        // The token gets a copy of the work buffer, so the next token's reset cannot change these
        // bytes.
        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;//属性だけ

        atr.Hrate = 1;
        atr.Wrate = 1;
    }

    /**
     * 文字属性をクリアする<BR>
     *
     * @param atr ESC属性
     */
    private void clearAttribute(EscapeAttribute atr) {
        // Only character-level attributes are reset. Alignment, line spacing, character set, font
        // size and the rotation flags keep their values.
        atr.Bold = false;
        atr.UnderLine = 0;
        atr.Reverse = false;
        atr.WDouble = false;
        atr.HDouble = false;
        atr.StrikeOut = false;
        atr.SubScript = false;
        atr.SuperScript = false;
        atr.Wrate = 1;
        atr.Hrate = 1;
    }

    /**
     * ハンドル→コマンド変換 回転印字用ヘッダ<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escTurnPrintHeader(Token token, EscapeAttribute atr) {
        byte dx;

        // Same layout and tables as escHeader. The one difference is that the line spacing byte is
        // written undoubled.
        this._byteArrayWork.reset();
        //AllClear
        clearAttribute(atr);
        this._byteArrayWork.write(0x1E);

        dx = 0x00;

        dx = (byte) (dx & 0xfc);//bit 0,1
        dx = (byte) (dx & 0xf3);//bit 2,3
        switch (atr.FontSizeNo) {
            case 1:
                dx = (byte) (dx & 0xcf);
                break;
            case 2:
                dx = (byte) (dx | (0x10));
                dx = (byte) (dx & 0xdf);
                break;
            case 3:
                if (atr.FuncFontC == 0) {
                    dx = (byte) (dx | (0x10));
                    dx = (byte) (dx & 0xdf);
                } else {
                    dx = (byte) (dx & 0xef);
                    dx = (byte) (dx | 0x20);
                }
                break;
            default:
                dx = (byte) (dx | 0x30);
                break;
        }

        switch (atr.FontSizeNo) {
            case 1:
                dx = (byte) (dx & 0x3f);
                break;
            case 2:
                dx = (byte) (dx | (0x40));
                dx = (byte) (dx & 0x7f);
                break;
            case 3:
                if (atr.FuncFontC == 0) {
                    dx = (byte) (dx | (0x40));
                    dx = (byte) (dx & 0x7f);
                } else {
                    dx = (byte) (dx & 0xbf);
                    dx = (byte) (dx | 0x80);
                }
                break;
            default:
                dx = (byte) (dx | 0xc0);
                break;
        }
        this._byteArrayWork.write(dx);

        dx = 0x00;
        dx = (byte) (dx & 0xfc);//bit 0,1 reserve
        dx = (byte) (dx & 0xfb);//bit 2 ストローク
        dx = (byte) (dx & 0xf7);//bit 3 IPシミュレーション
        dx = (byte) (dx & 0xdf);//bit 5 縦倍
        dx = (byte) (dx & 0xbf);//bit 6 横倍

        this._byteArrayWork.write(dx);
        // Unlike escHeader, the spacing goes out undoubled, and write keeps its low eight bits.
        // Example: 30 gives 30.
        this._byteArrayWork.write(atr.LineSpacing);

        //cpTHAI - Thai oriented code page (874)
        //cpJISJ - SHIFT-JIS (932)
        //cpGB2312 - GB 2312 (936)
        //cpKSC - KSC5601 (949)
        //cpBIG5 - BIG5 (950)
        dx = 0x00;
        switch (atr.CharacterSet) {
            case 874:
                dx = (byte) 0;
                break;
            case 932:
                dx = 8;
                break;
            case 936:
                dx = 0;
                break;
            case 949:
                dx = 13;
                break;
            case 950:
                dx = 0;
                break;
            default:
                dx = 0;
                break;
        }
        this._byteArrayWork.write(dx);

        dx = 0x00;
        switch (atr.CharacterSet) {
            case 101:
                dx = (byte) (-2);
                break;
            case 102:
                dx = (byte) (-3);
                break;
            case 103:
                dx = 26;
                break;
            case 437:
                dx = 0;
                break;
            case 850:
                dx = 2;
                break;
            case 851:
                dx = (byte) (-7);
                break;
            case 852:
                dx = 18;
                break;
            case 857:
                dx = 8;
                break;
            case 858:
                dx = 19;
                break;
            case 860:
                dx = 3;
                break;
            case 863:
                dx = 4;
                break;
            case 864:
                dx = 40;
                break;
            case 865:
                dx = 5;
                break;
            case 866:
                dx = 17;
                break;
            case 869:
                dx = (byte) (-6);
                break;
            case 874:
                dx = (byte) (-8);
                break;
            case 932:
                dx = 1;
                break;
            case 936:
                dx = 0;
                break;
            case 949:
                dx = 1;
                break;
            case 950:
                dx = 0;
                break;
            case 998:
                dx = (byte) (-1);
                break;
            case 1250:
                dx = 45;
                break;
            case 1251:
                dx = 46;
                break;
            case 1252:
                dx = 16;
                break;
            case 28592:
                dx = (byte) (-5);
                break;
            case 28597:
                dx = (byte) (-4);
                break;
            default:
                break;
        }
        this._byteArrayWork.write(dx);

        dx = 0x0;//dummy
        this._byteArrayWork.write(dx);
        if (atr.RecLineCharsList.equals("53,64,80") || atr.RecLineCharsList.equals("53,64")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x80);
            this._byteArrayWork.write(0x02);
        } else if (atr.RecLineCharsList.equals("48,57,72") || atr.RecLineCharsList.equals("48,57")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x40);
            this._byteArrayWork.write(0x02);
        } else if (atr.RecLineCharsList.equals("42,51,64") || atr.RecLineCharsList.equals("42,51")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x02);
        } else if (atr.RecLineCharsList.equals("36,43,54") || atr.RecLineCharsList.equals("36,43")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0xb4);
            this._byteArrayWork.write(0x01);
        } else if (atr.RecLineCharsList.equals("35,42,52") || atr.RecLineCharsList.equals("35,42")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0xa4);
            this._byteArrayWork.write(0x01);
        } else if (atr.RecLineCharsList.equals("32,38,48") || atr.RecLineCharsList.equals("32,38")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x80);
            this._byteArrayWork.write(0x01);
        } else {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x68);
            this._byteArrayWork.write(0x01);
        }

        if (atr.RecLetterQuality == true) {
            if (atr.Smoothing == 2) {
                this._byteArrayWork.write(0x1d);
                this._byteArrayWork.write(0x62);
                this._byteArrayWork.write(0x03);
            } else if (atr.Smoothing == 1) {
                this._byteArrayWork.write(0x1d);
                this._byteArrayWork.write(0x62);
                this._byteArrayWork.write(0x01);
            } else {
                this._byteArrayWork.write(0x1d);
                this._byteArrayWork.write(0x62);
                this._byteArrayWork.write(0x00);
            }
        } else {
            this._byteArrayWork.write(0x1d);
            this._byteArrayWork.write(0x62);
            this._byteArrayWork.write(0x00);
        }

        switch (atr.CharacterSet) {
            case 932:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x00);
                if (atr.FuncConvertKanji == 0) {//Kanji Mode
                    this._byteArrayWork.write(0x1c);//FS
                    this._byteArrayWork.write(0x2e);//KANJI OFF
                }
                break;
            case 936:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x02);
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x26);//KANJI ON
                break;
            case 950:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x02);
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x26);//KANJI ON
                break;
            case 949:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x02);
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x2e);//KANJI OFF
                break;
            default:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x00);
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x2e);//KANJI OFF
                break;
        }

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;//属性だけ

        atr.Hrate = 1;
        atr.Wrate = 1;
    }

    /**
     * ハンドル→コマンド変換 ノーマル<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escNormal(Token token, EscapeAttribute atr) {
        byte dx;

        // Rebuilds the full base block for 'ESC|N', so every character attribute returns to its
        // base state. Unlike escHeader, it adapts the spacing to side turns and leaves Wrate and
        // Hrate at the values clearAttribute set.
        this._byteArrayWork.reset();
        //AllClear
        clearAttribute(atr);
        this._byteArrayWork.write(0x1E);

        dx = 0x00;

        dx = (byte) (dx & 0xfc);//bit 0,1
        dx = (byte) (dx & 0xf3);//bit 2,3
        switch (atr.FontSizeNo) {
            case 1:
                dx = (byte) (dx & 0xcf);
                break;
            case 2:
                dx = (byte) (dx | (0x10));
                dx = (byte) (dx & 0xdf);
                break;
            case 3:
                if (atr.FuncFontC == 0) {
                    dx = (byte) (dx | (0x10));
                    dx = (byte) (dx & 0xdf);
                } else {
                    dx = (byte) (dx & 0xef);
                    dx = (byte) (dx | 0x20);
                }
                break;
            default:
                dx = (byte) (dx | 0x30);
                break;
        }

        switch (atr.FontSizeNo) {
            case 1:
                dx = (byte) (dx & 0x3f);
                break;
            case 2:
                dx = (byte) (dx | (0x40));
                dx = (byte) (dx & 0x7f);
                break;
            case 3:
                if (atr.FuncFontC == 0) {
                    dx = (byte) (dx | (0x40));
                    dx = (byte) (dx & 0x7f);
                } else {
                    dx = (byte) (dx & 0xbf);
                    dx = (byte) (dx | 0x80);
                }
                break;
            default:
                dx = (byte) (dx | 0xc0);
                break;
        }
        this._byteArrayWork.write(dx);

        dx = 0x00;
        dx = (byte) (dx & 0xfc);//bit 0,1 reserve
        dx = (byte) (dx & 0xfb);//bit 2 ストローク
        dx = (byte) (dx & 0xf7);//bit 3 IPシミュレーション
        dx = (byte) (dx & 0xdf);//bit 5 縦倍
        dx = (byte) (dx & 0xbf);//bit 6 横倍

        this._byteArrayWork.write(dx);
        // Spacing is written as is while either side-turn flag is set, and doubled otherwise.
        // Example: 30 gives 30 in a side turn and 60 outside one.
        if (atr.isTurnRightOrLeft || atr.isTranAndRotate90) {//for 90Turn
            this._byteArrayWork.write(atr.LineSpacing);
        } else {
            this._byteArrayWork.write((byte) (2 * atr.LineSpacing));
        }

        //cpTHAI - Thai oriented code page (874)
        //cpJISJ - SHIFT-JIS (932)
        //cpGB2312 - GB 2312 (936)
        //cpKSC - KSC5601 (949)
        //cpBIG5 - BIG5 (950)
        dx = 0x00;
        switch (atr.CharacterSet) {
            case 874:
                dx = (byte) 0;
                break;
            case 932:
                dx = 8;
                break;
            case 936:
                dx = 0;
                break;
            case 949:
                dx = 13;
                break;
            case 950:
                dx = 0;
                break;
            default:
                dx = 0;
                break;
        }
        this._byteArrayWork.write(dx);

        dx = 0x00;
        switch (atr.CharacterSet) {
            case 101:
                dx = (byte) (-2);
                break;
            case 102:
                dx = (byte) (-3);
                break;
            case 103:
                dx = 26;
                break;
            case 437:
                dx = 0;
                break;
            case 850:
                dx = 2;
                break;
            case 851:
                dx = (byte) (-7);
                break;
            case 852:
                dx = 18;
                break;
            case 857:
                dx = 8;
                break;
            case 858:
                dx = 19;
                break;
            case 860:
                dx = 3;
                break;
            case 863:
                dx = 4;
                break;
            case 864:
                dx = 40;
                break;
            case 865:
                dx = 5;
                break;
            case 866:
                dx = 17;
                break;
            case 869:
                dx = (byte) (-6);
                break;
            case 874:
                dx = (byte) (-8);
                break;
            case 932:
                dx = 1;
                break;
            case 936:
                dx = 0;
                break;
            case 949:
                dx = 1;
                break;
            case 950:
                dx = 0;
                break;
            case 998:
                dx = (byte) (-1);
                break;
            case 1250:
                dx = 45;
                break;
            case 1251:
                dx = 46;
                break;
            case 1252:
                dx = 16;
                break;
            case 28592:
                dx = (byte) (-5);
                break;
            case 28597:
                dx = (byte) (-4);
                break;
            default:
                break;
        }
        this._byteArrayWork.write(dx);

        dx = 0x0;//dummy
        this._byteArrayWork.write(dx);
        if (atr.RecLineCharsList.equals("53,64,80") || atr.RecLineCharsList.equals("53,64")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x80);
            this._byteArrayWork.write(0x02);
        } else if (atr.RecLineCharsList.equals("48,57,72") || atr.RecLineCharsList.equals("48,57")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x40);
            this._byteArrayWork.write(0x02);
        } else if (atr.RecLineCharsList.equals("42,51,64") || atr.RecLineCharsList.equals("42,51")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x02);
        } else if (atr.RecLineCharsList.equals("36,43,54") || atr.RecLineCharsList.equals("36,43")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0xb4);
            this._byteArrayWork.write(0x01);
        } else if (atr.RecLineCharsList.equals("35,42,52") || atr.RecLineCharsList.equals("35,42")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0xa4);
            this._byteArrayWork.write(0x01);
        } else if (atr.RecLineCharsList.equals("32,38,48") || atr.RecLineCharsList.equals("32,38")) {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x80);
            this._byteArrayWork.write(0x01);
        } else {
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0);
            this._byteArrayWork.write(0x68);
            this._byteArrayWork.write(0x01);
        }

        if (atr.RecLetterQuality == true) {
            if (atr.Smoothing == 2) {
                this._byteArrayWork.write(0x1d);
                this._byteArrayWork.write(0x62);
                this._byteArrayWork.write(0x03);
            } else if (atr.Smoothing == 1) {
                this._byteArrayWork.write(0x1d);
                this._byteArrayWork.write(0x62);
                this._byteArrayWork.write(0x01);
            } else {
                this._byteArrayWork.write(0x1d);
                this._byteArrayWork.write(0x62);
                this._byteArrayWork.write(0x00);
            }
        } else {
            this._byteArrayWork.write(0x1d);
            this._byteArrayWork.write(0x62);
            this._byteArrayWork.write(0x00);
        }

        switch (atr.CharacterSet) {
            case 932:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x00);
                if (atr.FuncConvertKanji == 0) {//Kanji Mode
                    this._byteArrayWork.write(0x1c);//FS
                    this._byteArrayWork.write(0x2e);//KANJI OFF
                }
                break;
            case 936:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x02);
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x26);//KANJI ON
                break;
            case 950:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x02);
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x26);//KANJI ON
                break;
            case 949:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x02);
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x2e);//KANJI OFF
                break;
            default:
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x43);//KANJI code system
                this._byteArrayWork.write(0x00);
                this._byteArrayWork.write(0x1c);//FS
                this._byteArrayWork.write(0x2e);//KANJI OFF
                break;
        }

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;//属性だけ
    }

    /**
     * ハンドル→コマンド変換 左寄せ<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escLeft(Token token, EscapeAttribute atr) {
        // Alignment commands are 0x1B 0x61 with 0 for left, 1 for center and 2 for right. They
        // neither read nor change atr.
        this._byteArrayWork.reset();
        this._byteArrayWork.write(0x1B);
        this._byteArrayWork.write(0x61);
        this._byteArrayWork.write(0x00);

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 右寄せ<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escRight(Token token, EscapeAttribute atr) {
        this._byteArrayWork.reset();

        this._byteArrayWork.write(0x1B);
        this._byteArrayWork.write(0x61);
        this._byteArrayWork.write(0x02);

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 中央寄せ<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escCenter(Token token, EscapeAttribute atr) {
        this._byteArrayWork.reset();

        this._byteArrayWork.write(0x1B);
        this._byteArrayWork.write(0x61);
        this._byteArrayWork.write(0x01);

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * Only the receipt station gets a command; the journal and any other station get no data. No
     * number or 100 selects 0x1B 0x69, 1 to 99 selects 0x1B 0x6D, and numbers outside 1 to 100
     * drop the token.
     */
    private void escCutPaper(Token token, EscapeAttribute atr) {
        switch (atr.Station) {
            case PTR_S_RECEIPT:
                if (token.TokenParameter == -1) {
                } else if (token.TokenParameter >= 1 && token.TokenParameter <= 100) {
                } else {
                    token.Data = null;
                    token.DataLen = 0;
                    return;
                }
                this._byteArrayWork.reset();

                // Only the percentage 100, or no percentage, picks the first command. Every other
                // accepted value picks 0x1B 0x6D without passing the number on.
                if (token.TokenParameter == -1 || token.TokenParameter == 100) {
                    this._byteArrayWork.write(0x1B);
                    this._byteArrayWork.write(0x69);
                } else {
                    this._byteArrayWork.write(0x1B);
                    this._byteArrayWork.write(0x6d);
                }

                token.Data = this._byteArrayWork.toByteArray();
                token.DataLen = token.Data.length;
                return;
            case PTR_S_JOURNAL:
            default:
                token.Data = null;
                token.DataLen = 0;
                return;
        }
    }

    /**
     * Builds the stored-bitmap command for slot TokenParameter with the key 0x20, 0x20 + number.
     * Example: slot 1 gives 0x20 0x21. The length 6 covers the six bytes after it. Slots out of
     * range get no data.
     */
    private void escBitmap(Token token, EscapeAttribute atr) {
        if (token.TokenParameter >= G_BITMAPNO_MIN && token.TokenParameter <= G_BITMAPNO_MAX) {
            this._byteArrayWork.reset();

            this._byteArrayWork.write(0x1D);
            this._byteArrayWork.write(0x28);
            this._byteArrayWork.write(0x4C);
            this._byteArrayWork.write(0x06);
            this._byteArrayWork.write(0x00);
            this._byteArrayWork.write(0x30);
            this._byteArrayWork.write(0x45);
            this._byteArrayWork.write(0x20);
            this._byteArrayWork.write(0x20 + (byte) token.TokenParameter);

            // The scale bytes are 1,1 in letter quality and 2,2 otherwise, the same choice the
            // queue-time bitmap builders make.
            if (atr.RecLetterQuality == true) {
                this._byteArrayWork.write(0x01);
                this._byteArrayWork.write(0x01);
            } else {
                this._byteArrayWork.write(0x02);
                this._byteArrayWork.write(0x02);
            }

            token.Data = this._byteArrayWork.toByteArray();
            token.DataLen = token.Data.length;
        } else {
            token.Data = null;
            token.DataLen = 0;
            return;
        }
    }

    /**
     * ハンドル→コマンド変換 ボールド<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escBold(Token token, EscapeAttribute atr, boolean isVoid) {
        // The attribute flag follows isVoid. The command's last byte is 1 to start and 0 for the
        // cancel form.
        atr.Bold = !isVoid;

        this._byteArrayWork.reset();

        this._byteArrayWork.write(0x1B);
        this._byteArrayWork.write(0x45);

        if (!isVoid) {
            this._byteArrayWork.write(0x01);
        } else {
            this._byteArrayWork.write(0x00);
        }

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 取消線<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escStrikeOut(Token token, EscapeAttribute atr, boolean isVoid) {
        // Writes 0x1B 0x2D and then 0x1C 0x2D, each followed by 4 to start or 0 for the cancel
        // form. atr.StrikeOut follows the same choice.
        atr.StrikeOut = !isVoid;

        this._byteArrayWork.reset();

        this._byteArrayWork.write(0x1B);
        this._byteArrayWork.write(0x2D);

        if (!isVoid) {
            this._byteArrayWork.write(0x04);
        } else {
            this._byteArrayWork.write(0x00);
        }

        this._byteArrayWork.write(0x1c);
        this._byteArrayWork.write(0x2d);
        if (!isVoid) {
            this._byteArrayWork.write(0x04);
        } else {
            this._byteArrayWork.write(0x00);
        }

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 反転印字<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escReverse(Token token, EscapeAttribute atr, boolean isVoid) {
        // atr.Reverse and the last byte both follow isVoid: 1 to start, 0 for the cancel form.
        atr.Reverse = !isVoid;

        this._byteArrayWork.reset();

        this._byteArrayWork.write(0x1D);
        this._byteArrayWork.write(0x42);
        if (!isVoid) {
            this._byteArrayWork.write(0x01);
        } else {
            this._byteArrayWork.write(0x00);
        }
        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 ノーマル<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escWHNormal(Token token, EscapeAttribute atr) {
        // The size commands are 0x1D 0x21 with one byte: 0x00 normal, 0x10 double width, 0x01
        // double height, 0x11 both. WDouble and HDouble are set to match, while Wrate and Hrate
        // are left as they are.
        atr.WDouble = false;
        atr.HDouble = false;

        this._byteArrayWork.reset();

        this._byteArrayWork.write(0x1D);
        this._byteArrayWork.write(0x21);
        this._byteArrayWork.write(0x00);

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 W倍角印字<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escWDouble(Token token, EscapeAttribute atr) {
        int dx = 0;
        atr.WDouble = true;
        atr.HDouble = false;

        this._byteArrayWork.reset();

        this._byteArrayWork.write(0x1D);
        this._byteArrayWork.write(0x21);
        dx = dx | 0x10;
        this._byteArrayWork.write(dx);

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 H倍角印字<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escHDouble(Token token, EscapeAttribute atr) {
        int dx = 0;
        atr.WDouble = false;
        atr.HDouble = true;

        this._byteArrayWork.reset();

        this._byteArrayWork.write(0x1D);
        this._byteArrayWork.write(0x21);
        dx = dx | 0x01;
        this._byteArrayWork.write(dx);

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 WH倍角印字<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escWHDouble(Token token, EscapeAttribute atr) {
        int dx = 0;
        atr.WDouble = true;
        atr.HDouble = true;

        this._byteArrayWork.reset();

        this._byteArrayWork.write(0x1D);
        this._byteArrayWork.write(0x21);
        dx = dx | 0x11;
        this._byteArrayWork.write(dx);

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 Hレート<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escHrate(Token token, EscapeAttribute atr) {
        // The height factor goes into the low four bits as factor - 1 and the current width factor
        // into the high four bits, so a height change keeps the width set earlier. Example: Wrate
        // 2 with 'ESC|3vC' gives (1 << 4) + 2 = 0x12. No number resets the height to 1; numbers
        // outside 1 to 8 drop the token and leave atr unchanged.
        int dx = 0;
        this._byteArrayWork.reset();
        switch (token.TokenParameter) {

            case -1:
                atr.Hrate = 1;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                atr.Hrate = token.TokenParameter;
                break;
            default:
                token.Data = null;
                token.DataLen = 0;
                return;
        }

        this._byteArrayWork.write(0x1D);
        this._byteArrayWork.write(0x21);
        // With no number, only the width half is written, so the height part is 0, which matches
        // the reset Hrate of 1.
        if (token.TokenParameter != -1) {
            dx = (((byte) (atr.Wrate - 1)) << 4) + (byte) (token.TokenParameter - 1);
            this._byteArrayWork.write(dx);
        } else {
            dx = (((byte) (atr.Wrate - 1)) << 4);
            this._byteArrayWork.write(dx);
        }
        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 Wレート<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escWrate(Token token, EscapeAttribute atr) {
        // Mirror of escHrate: the width factor goes into the high four bits and the current height
        // factor into the low four. Example: Hrate 3 with 'ESC|2hC' gives (1 << 4) + 2 = 0x12. No
        // number resets the width to 1 and keeps the height.
        int dx = 0;
        this._byteArrayWork.reset();

        switch (token.TokenParameter) {

            case -1:
                atr.Wrate = 1;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                atr.Wrate = token.TokenParameter;
                break;
            default:
                token.Data = null;
                token.DataLen = 0;
                return;
        }

        this._byteArrayWork.write(0x1D);
        this._byteArrayWork.write(0x21);

        if (token.TokenParameter != -1) {
            dx = (((byte) (token.TokenParameter - 1)) << 4) + (byte) (atr.Hrate - 1);
            this._byteArrayWork.write(dx);
        } else {
            dx = (byte) (atr.Hrate - 1);
            this._byteArrayWork.write(dx);
        }
        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 赤<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escRed(Token token, EscapeAttribute atr) {
        // Red needs atr.isCapRec2Color; without it the token gets no data. When allowed, the same
        // seven fixed bytes are written every time.
        if (atr.isCapRec2Color == false) {
            token.Data = null;
            token.DataLen = 0;
            return;
        }

        this._byteArrayWork.reset();

        this._byteArrayWork.write(0x1D);
        this._byteArrayWork.write(0x28);
        this._byteArrayWork.write(0x4E);
        this._byteArrayWork.write(0x02);
        this._byteArrayWork.write(0x00);
        this._byteArrayWork.write(0x30);
        this._byteArrayWork.write(0x32);

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 アンダーライン<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escUnderLine(Token token, EscapeAttribute atr) {
        // No number acts as 1. The value goes out after both 0x1B 0x2D and 0x1C 0x2D and is stored
        // in atr.UnderLine. Values other than 1 and 2 drop the token.
        this._byteArrayWork.reset();
        switch (token.TokenParameter) {
            case -1:
                atr.UnderLine = 1;
                this._byteArrayWork.write(0x1b);
                this._byteArrayWork.write(0x2d);
                this._byteArrayWork.write((byte) atr.UnderLine);

                this._byteArrayWork.write(0x1c);
                this._byteArrayWork.write(0x2d);
                this._byteArrayWork.write((byte) atr.UnderLine);
                break;
            case 1:
                atr.UnderLine = 1;
                this._byteArrayWork.write(0x1b);
                this._byteArrayWork.write(0x2d);
                this._byteArrayWork.write((byte) atr.UnderLine);

                this._byteArrayWork.write(0x1c);
                this._byteArrayWork.write(0x2d);
                this._byteArrayWork.write((byte) atr.UnderLine);
                break;

            case 2:
                atr.UnderLine = 2;
                this._byteArrayWork.write(0x1b);
                this._byteArrayWork.write(0x2d);
                this._byteArrayWork.write((byte) atr.UnderLine);

                this._byteArrayWork.write(0x1c);
                this._byteArrayWork.write(0x2d);
                this._byteArrayWork.write((byte) atr.UnderLine);
                break;
            default:
                token.Data = null;
                token.DataLen = 0;
                return;
        }

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 カットまでの紙送り＋カット<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escFeedCut(Token token, EscapeAttribute atr) {
        // Feeds atr.RecLinesToPaperCut lines, doubled during a side turn and capped at 255, then
        // picks the cut bytes the same way escCutPaper does. A negative line count or a number
        // outside 1 to 100 drops the token. Example: 6 lines in a side turn give 0x1B 0x64 0x0C
        // and then the cut bytes.
        int feedLines;

        if (atr.isTurnRightOrLeft || atr.isTranAndRotate90) {//for 90Turn
            feedLines = atr.RecLinesToPaperCut * 2;
        } else {
            feedLines = atr.RecLinesToPaperCut;
        }

        // The cap keeps the count within the single byte that follows 0x1B 0x64.
        if (feedLines > 255) {
            feedLines = 255;
        }
        if (feedLines < 0) {
            token.Data = null;
            token.DataLen = 0;
            return;
        }
        if (token.TokenParameter == -1) {
        } else if (token.TokenParameter >= 1 && token.TokenParameter <= 100) {
        } else {
            token.Data = null;
            token.DataLen = 0;
            return;
        }

        this._byteArrayWork.reset();

        this._byteArrayWork.write(0x1B);
        this._byteArrayWork.write(0x64);
        this._byteArrayWork.write((byte) feedLines);

        if (token.TokenParameter == -1 || token.TokenParameter == 100) {
            this._byteArrayWork.write(0x1B);
            this._byteArrayWork.write(0x69);
        } else {
            this._byteArrayWork.write(0x1B);
            this._byteArrayWork.write(0x6d);
        }
        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 ロゴ<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escTopLogo(Token token, EscapeAttribute atr) {
        // The token gets the stored bytes by reference, and only when a logo is set and
        // LogoSetFlag is 0. Otherwise its Data stays as makeToken left it.
        if (this.TopLogoData == null) {
            return;
        }
        if (this.LogoSetFlag != 0) {
            return;
        }

        token.Data = this.TopLogoData;
        token.DataLen = this.TopLogoData.length;
    }

    /**
     * ハンドル→コマンド変換 ロゴ<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escBottomLogo(Token token, EscapeAttribute atr) {
        // Same rules as escTopLogo, applied to the bottom logo bytes.
        if (this.BottomLogoData == null) {
            return;
        }
        if (this.LogoSetFlag != 0) {
            return;
        }

        token.Data = this.BottomLogoData;
        token.DataLen = this.BottomLogoData.length;
    }

    /**
     * ハンドル→コマンド変換 180度回転<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escRotate(Token token, EscapeAttribute atr) {
        // Writes 0x1B 0x7B followed by 0 for parameter 0 and 1 for any other value.
        this._byteArrayWork.reset();

        if (token.TokenParameter == 0) {
            this._byteArrayWork.write(0x1B);
            this._byteArrayWork.write(0x7B);
            this._byteArrayWork.write(0x00);
        } else {
            this._byteArrayWork.write(0x1B);
            this._byteArrayWork.write(0x7B);
            this._byteArrayWork.write(0x01);
        }
        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 折返しの左回転基準（帳票符）点<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escLeftTurnPrint(Token token, EscapeAttribute atr) {
        // Opens a left side-turn area. It writes 0x1B 0x4C, the direction 0x1B 0x54 0x01, and the
        // area command 0x1B 0x57 with a zero origin, a width taken from the line-chars list and a
        // height of twice the measured width.
        byte dxL;
        byte dxH;
        byte dyL;
        byte dyH;

        // Set before the zero check, so later spacing, feed-cut and unit-feed tokens switch to
        // side-turn values even when this header writes nothing.
        atr.isTranAndRotate90 = true;

        this._byteArrayWork.reset();

        if (atr.RecLineCharsList.equals("53,64,80") || atr.RecLineCharsList.equals("53,64")) {
            dxL = (byte) 0x80;
            dxH = 0x02;
        } else if (atr.RecLineCharsList.equals("48,57,72") || atr.RecLineCharsList.equals("48,57")) {
            dxL = 0x40;
            dxH = 0x02;
        } else if (atr.RecLineCharsList.equals("42,51,64") || atr.RecLineCharsList.equals("42,51")) {
            dxL = 0x00;
            dxH = 0x02;
        } else if (atr.RecLineCharsList.equals("36,43,54") || atr.RecLineCharsList.equals("36,43")) {
            dxL = (byte) 0xb4;
            dxH = 0x01;
        } else if (atr.RecLineCharsList.equals("35,42,52") || atr.RecLineCharsList.equals("35,42")) {
            dxL = (byte) 0xa4;
            dxH = 0x01;
        } else if (atr.RecLineCharsList.equals("32,38,48") || atr.RecLineCharsList.equals("32,38")) {
            dxL = (byte) 0x80;
            dxH = 0x01;
        } else {
            dxL = 0x68;
            dxH = 0x01;
        }

        // A width of 0 means getRotateWidth measured nothing for the block, and the token gets no
        // data.
        if (token.TokenParameter == 0) {
            token.Data = null;
            token.DataLen = 0;
            return;
        }
        // The width is capped at 831 with two-color support and at 1662 without, before doubling.
        if (atr.isCapRec2Color) {
            if (token.TokenParameter > 831) {
                token.TokenParameter = 831;
            }
        } else {
            if (token.TokenParameter > 1662) {
                token.TokenParameter = 1662;
            }
        }
        // The height is twice the width, low byte first. Example: 120 gives 240, written 0xF0
        // 0x00; 1000 without two-color support gives 2000, written 0xD0 0x07.
        dyL = (byte) ((token.TokenParameter * 2) % 256);
        dyH = (byte) ((token.TokenParameter * 2) / 256);

        this._byteArrayWork.write(0x1B);
        this._byteArrayWork.write(0x4C);

        this._byteArrayWork.write(0x1B);
        this._byteArrayWork.write(0x54);
        this._byteArrayWork.write(0x01);

        this._byteArrayWork.write(0x1B);
        this._byteArrayWork.write(0x57);
        this._byteArrayWork.write(0x00);
        this._byteArrayWork.write(0x00);
        this._byteArrayWork.write(0x00);
        this._byteArrayWork.write(0x00);
        this._byteArrayWork.write(dxL);
        this._byteArrayWork.write(dxH);
        this._byteArrayWork.write(dyL);
        this._byteArrayWork.write(dyH);

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 折返しの右回転基準（帳票符）点<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escRightTurnPrint(Token token, EscapeAttribute atr) {
        // The same as escLeftTurnPrint, except the direction byte after 0x1B 0x54 is 0x03.
        byte dxL;
        byte dxH;
        byte dyL;
        byte dyH;

        atr.isTranAndRotate90 = true;

        this._byteArrayWork.reset();
        if (atr.RecLineCharsList.equals("53,64,80") || atr.RecLineCharsList.equals("53,64")) {
            dxL = (byte) 0x80;
            dxH = 0x02;
        } else if (atr.RecLineCharsList.equals("48,57,72") || atr.RecLineCharsList.equals("48,57")) {
            dxL = 0x40;
            dxH = 0x02;
        } else if (atr.RecLineCharsList.equals("42,51,64") || atr.RecLineCharsList.equals("42,51")) {
            dxL = 0x00;
            dxH = 0x02;
        } else if (atr.RecLineCharsList.equals("36,43,54") || atr.RecLineCharsList.equals("36,43")) {
            dxL = (byte) 0xb4;
            dxH = 0x01;
        } else if (atr.RecLineCharsList.equals("35,42,52") || atr.RecLineCharsList.equals("35,42")) {
            dxL = (byte) 0xa4;
            dxH = 0x01;
        } else if (atr.RecLineCharsList.equals("32,38,48") || atr.RecLineCharsList.equals("32,38")) {
            dxL = (byte) 0x80;
            dxH = 0x01;
        } else {
            dxL = 0x68;
            dxH = 0x01;
        }

        if (token.TokenParameter == 0) {
            token.Data = null;
            token.DataLen = 0;
            return;
        }
        if (atr.isCapRec2Color) {
            if (token.TokenParameter > 831) {
                token.TokenParameter = 831;
            }
        } else {
            if (token.TokenParameter > 1662) {
                token.TokenParameter = 1662;
            }
        }
        dyL = (byte) ((token.TokenParameter * 2) % 256);
        dyH = (byte) ((token.TokenParameter * 2) / 256);

        this._byteArrayWork.write(0x1B);
        this._byteArrayWork.write(0x4C);

        this._byteArrayWork.write(0x1B);
        this._byteArrayWork.write(0x54);
        this._byteArrayWork.write(0x03);

        this._byteArrayWork.write(0x1B);
        this._byteArrayWork.write(0x57);
        this._byteArrayWork.write(0x00);
        this._byteArrayWork.write(0x00);
        this._byteArrayWork.write(0x00);
        this._byteArrayWork.write(0x00);
        this._byteArrayWork.write(dxL);
        this._byteArrayWork.write(dxH);
        this._byteArrayWork.write(dyL);
        this._byteArrayWork.write(dyH);

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 ユニット紙送り<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escUnitFeed(Token token, EscapeAttribute atr) {
        // Converts the unit count to dots with Converter.convertToDot and atr.MapMode, then writes
        // them after 0x1B 0x4A. No number means one unit, and a negative count drops the token.
        int feedUnits;
        int feedDots;
        if (token.TokenParameter == -1) {
            feedUnits = 1;
        } else {
            feedUnits = token.TokenParameter;
        }

        if (feedUnits < 0) {
            token.Data = null;
            token.DataLen = 0;
            return;
        }

        // The dot count stays as converted during a page turn or either side-turn state, and is
        // doubled otherwise.
        if (atr.PageTurn || atr.isTurnRightOrLeft || atr.isTranAndRotate90) {//for Pageturn//for 90Turn
            feedDots = Converter.convertToDot(feedUnits, atr.MapMode);
        } else {
            feedDots = Converter.convertToDot(feedUnits, atr.MapMode) * 2;
        }
        // The cap keeps the value within the single count byte. Example: a conversion of 150
        // doubled to 300 is written as 255.
        if (feedDots > 255) {
            feedDots = 255;
        }

        this._byteArrayWork.reset();
        this._byteArrayWork.write(0x1B);
        this._byteArrayWork.write(0x4A);
        this._byteArrayWork.write((byte) feedDots);

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * ハンドル→コマンド変換 行紙送り<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escLineFeed(Token token, EscapeAttribute atr) {
        // No number feeds one line, counts over 255 are capped, and a negative count drops the
        // token. Unlike escFeedCut, the count is not doubled in a side turn.
        int feedLines;
        if (token.TokenParameter == -1) {
            feedLines = 1;
        } else if (token.TokenParameter > 255) {
            feedLines = 255;
        } else {
            feedLines = token.TokenParameter;
        }

        if (feedLines < 0) {
            token.Data = null;
            token.DataLen = 0;
            return;
        }

        this._byteArrayWork.reset();
        this._byteArrayWork.write(0x1B);
        this._byteArrayWork.write(0x64);
        this._byteArrayWork.write((byte) feedLines);

        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * Stored through a byte cast, so only the low eight bits survive and they are read back as a
     * signed value. The headers that run later use the stored value.
     */
    private void escLineSpacing(Token token, EscapeAttribute atr) {
        atr.LineSpacing = (byte) token.TokenParameter;
    }

    /**
     * Same effect as escLineSpacing. The header that follows decides whether the value is doubled.
     */
    private void escTurnLineSpacing(Token token, EscapeAttribute atr) {
        atr.LineSpacing = (byte) token.TokenParameter;
    }

    /**
     * Read by the headers and escNormal that come after it to choose the font byte.
     */
    private void escFontSizeNo(Token token, EscapeAttribute atr) {
        atr.FontSizeNo = token.TokenParameter;
    }

    /**
     * Any nonzero parameter means letter quality. This choice drives the smoothing bytes and the
     * scale bytes of stored bitmaps.
     */
    private void escRecLetterQuality(Token token, EscapeAttribute atr) {
        if (token.TokenParameter == 0) {
            atr.RecLetterQuality = false;
        } else {
            atr.RecLetterQuality = true;
        }
    }

    /**
     * Only atr.CharacterSet changes. The characterSet field used by getRotateWidth is set
     * separately through setCharacterSet.
     */
    private void escCharacterSet(Token token, EscapeAttribute atr) {
        atr.CharacterSet = token.TokenParameter;
    }

    /**
     * 回転印字終了時に回転関連の属性を解除する<BR>
     *
     * @param atr ESC属性
     */
    private void escAtrTranAndRotateFalse(EscapeAttribute atr) {
        // Runs for every trailer token, whether or not the trailer keeps its bytes.
        atr.isTurnRightOrLeft = false;
        atr.isTranAndRotate90 = false;
    }

    /**
     * ハンドル→コマンド変換 CR<BR>
     *
     * @param token Token
     * @param atr ESC属性
     */
    private void escCR(Token token, EscapeAttribute atr) {
        // CR and LF input both become one 0x0A byte.
        this._byteArrayWork.reset();
        this._byteArrayWork.write(0x0a);
        token.Data = this._byteArrayWork.toByteArray();
        token.DataLen = token.Data.length;
    }

    /**
     * The logo arrays are stored by reference and later assigned to tokens without being copied.
     */
    public synchronized void setBottomLogo(byte[] data) {
        this.BottomLogoData = data;
    }

    public synchronized void setTopLogo(byte[] data) {
        this.TopLogoData = data;
    }

    /**
     * Any nonzero value suppresses both logos in escTopLogo and escBottomLogo.
     */
    public synchronized void setLogoSetFlag(int value) {
        this.LogoSetFlag = value;
    }

    /**
     * Affects only inline barcodes built by escToBarCodeToken, both the generator's rotate mode
     * and the rotate token queued after the barcode.
     */
    public synchronized void setRec180TurnPrint(boolean value) {
        this.Rec180TurnPrint = value;
    }

    public synchronized void setBitmap180TurnPrint(boolean value) {
        this.Bitmap180TurnPrint = value;
    }

    public synchronized boolean getBitmap180TurnPrint() {
        return this.Bitmap180TurnPrint;
    }

    /**
     * The bitmap flags are read when addBitmapToken runs at queue time, not when escCreate runs.
     */
    public synchronized void setBitmapTurnPrint(boolean value) {
        this.BitmapTurnPrint = value;
    }

    public synchronized void setBitmapTurnLeft(boolean value) {
        this.BitmapTurnLeft = value;
    }

    public synchronized boolean getIsRotate() {
        return this.isRotate;
    }

    /**
     * バーコード用エスケープシーケンスを解析し、バーコードトークンを追加する<BR>
     *
     * @param pData データ
     * @param lDataLen バーコード部分の長さ
     * @param sendToken 追加先のSendToken
     * @param lCurrIdx バーコード部分の開始位置
     * @param atr ESC属性
     * @return 解析できた場合はtrue(バーコード部分を読み飛ばす)
     */
    private boolean escToBarCodeToken(byte[] pData, int lDataLen, SendToken sendToken, int lCurrIdx, EscapeAttribute atr) {
        int Cnt;
        int Symbology = 0;
        int Height = 0;
        int Width = 0;
        int Alignment = 0;
        int TextPosition = 0;
        int errLv = 0;
        int FlagMinus;

        int State;
        int localSymbology, localAlign, localTextPosition, localHeight, localWidth;
        int RotateMode;

        // Parses 's' symbology, 'h' height, 'w' width, 'a' alignment, 't' text position and 'd'
        // data, ending with 'e'. Each letter ends the number before it. The data bytes collect in
        // _byteArrayWork.
        State = 0;
        this._byteArrayWork.reset();

        FlagMinus = 0;
        localSymbology = 0;
        localAlign = 0;
        localTextPosition = 0;
        localHeight = 0;
        localWidth = 0;

        // Any unexpected byte returns false, and convertToken then scans the description again as
        // ordinary data.
        for (Cnt = lCurrIdx; Cnt < (lDataLen + lCurrIdx); Cnt++) {
            switch (State) {
                case 0://Syn

                    if (pData[Cnt] == 0x73) {//small s
                        State = 1;
                        FlagMinus = 0;
                    } else {
                        return false;
                    }
                    break;

                // The symbology digits build a decimal number; the 'h' ends it, and any other
                // non-digit byte returns false.
                case 1://Symbology

                    if (pData[Cnt] == 0x68) {//small h
                        State = 2;
                        FlagMinus = 0;
                    } else {
                        if (isDigit(pData[Cnt]) == true) {
                            Symbology = Symbology * 10 + (pData[Cnt] - (byte) '0');
                        } else {
                            return false;
                        }
                    }
                    break;

                case 2://Height

                    if (pData[Cnt] == 0x77) {//small w
                        State = 3;
                        FlagMinus = 0;
                    } else {
                        if (isDigit(pData[Cnt]) == true) {
                            Height = Height * 10 + (pData[Cnt] - (byte) '0');
                        } else {
                            return false;
                        }
                    }
                    break;

                case 3://Width

                    if (pData[Cnt] == 0x61) {//small a
                        State = 4;
                        FlagMinus = 0;
                    } else {
                        if (isDigit(pData[Cnt]) == true) {
                            Width = Width * 10 + (pData[Cnt] - (byte) '0');
                        } else {
                            return false;
                        }
                    }
                    break;

                case 4://Align

                    if (pData[Cnt] == 0x74) {//small t
                        State = 5;
                        FlagMinus = 0;
                    } else {
                        // A '-' before the digits makes each following digit subtract. Example:
                        // '-12' gives 0 * 10 - 1 = -1, then -1 * 10 - 2 = -12. A '-' after some
                        // digits only changes the digits that follow it.
                        if (pData[Cnt] == 0x2d) {//-
                            FlagMinus = 1;
                        } else {
                            if (isDigit(pData[Cnt]) == true) {
                                if (FlagMinus == 1) {
                                    Alignment = Alignment * 10 - (pData[Cnt] - (byte) '0');
                                } else {
                                    Alignment = Alignment * 10 + (pData[Cnt] - (byte) '0');
                                }
                            } else {
                                return false;
                            }
                        }
                    }
                    break;

                case 5://TextPosition

                    if (pData[Cnt] == 0x64) {//small d
                        State = 6;
                        FlagMinus = 0;
                    } else {
                        if (pData[Cnt] == 0x2d) {//-
                            FlagMinus = 1;
                        } else {
                            if (isDigit(pData[Cnt]) == true) {
                                if (FlagMinus == 1) {
                                    TextPosition = TextPosition * 10 - (pData[Cnt] - (byte) '0');
                                } else {
                                    TextPosition = TextPosition * 10 + (pData[Cnt] - (byte) '0');
                                }
                            } else {
                                return false;
                            }
                        }
                    }
                    break;

                case 6://BarcodeData

                    //最後は'e'
                    if (lDataLen + lCurrIdx - 1 == Cnt) {
                        // Bytes after 'd' are data up to the slice's last byte, which must be 'e'.
                        // An 'e' earlier in the data is kept as data. Setting Cnt past the end
                        // stops the loop.
                        if (pData[Cnt] == 0x65) {//small e
                            State = 7;
                            Cnt = lDataLen + lCurrIdx;
                            FlagMinus = 0;
                        } else {
                            return false;
                        }
                    } else {
                        this._byteArrayWork.write(pData[Cnt]);
                    }
                    break;

                default:
                    return false;
            }
        }

        // State 7 is reached only through the final 'e', so a slice that stops earlier, even
        // before 'd', is rejected below.
        byte[] pBarData = this._byteArrayWork.toByteArray();

        //エンドマークが無い場合はエラー
        if (State != 7) {
            return false;
        }

        //Dummy用に2を設定
        int InnerStation = 2;

        // From here on each rejection returns true. The description has been fully read, so it is
        // skipped and no barcode token is queued. Only the listed symbologies go on; PDF417 also
        // needs atr.Func2DBarcode to be nonzero, and the QR forms need atr.FuncDisableQR to be 0.
        switch (Symbology) {
            case PTR_BCS_UPCA:
            case PTR_BCS_UPCE:
            case PTR_BCS_JAN8:
            case PTR_BCS_JAN13:
            case PTR_BCS_ITF:
            case PTR_BCS_Codabar:
            case PTR_BCS_Code39:
            case PTR_BCS_Code93:
            case PTR_BCS_Code128:
                localSymbology = Symbology;
                break;
            case PTR_BCS_PDF417:
                if (atr.Func2DBarcode != 0) {
                    localSymbology = PTR_BCS_PDF417;
                } else {
                    return true;
                }
                break;

            case PTR_BCS_QRCODE:
            case PTR_BCS_UQRCODE:
                if (atr.FuncDisableQR == 0) {
                    localSymbology = Symbology;
                } else {
                    return true;
                }
                break;
            default:
                //ESCまで返す
                return true;
        }

        //Check Height
        if (Height < 1) {
            // A zero height or width still skips the description with no barcode queued.
            return true;
        }

        //Check Width
        if (Width < 1) {
            return true;
        }

        // The three alignment constants pass through unchanged. Any other number is a position in
        // map-mode units; it is converted to dots and must lie within 0..RecLineWidth.
        switch (Alignment) {
            case PTR_BC_RIGHT:
                localAlign = PTR_BC_RIGHT;
                break;
            case PTR_BC_CENTER:
                localAlign = PTR_BC_CENTER;
                break;
            case PTR_BC_LEFT:
                localAlign = PTR_BC_LEFT;
                break;
            default:
                localAlign = Converter.convertToDot(Alignment, atr.MapMode);
                if (localAlign < 0 || localAlign > atr.RecLineWidth) {
                    return true;
                }
                break;
        }

        // During a side turn, PDF417, QR and micro QR are forced to left alignment, whatever the
        // description asked for.
        if((localSymbology == PTR_BCS_PDF417 ||
                    localSymbology == PTR_BCS_QRCODE ||
                    localSymbology == PTR_BCS_UQRCODE)
                && getIsRotate() && this.isTurnRightOrLeft()) {
            localAlign = PTR_BC_LEFT;
        }

        // Only the three text-position constants are accepted.
        switch (TextPosition) {
            case PTR_BC_TEXT_BELOW:
                localTextPosition = PTR_BC_TEXT_BELOW;
                break;
            case PTR_BC_TEXT_ABOVE:
                localTextPosition = PTR_BC_TEXT_ABOVE;
                break;
            case PTR_BC_TEXT_NONE:
                localTextPosition = PTR_BC_TEXT_NONE;
                break;
            default:
                return true;
        }

        // Height and width are converted to dots only after the alignment and text position checks
        // have passed.
        localHeight = Converter.convertToDot(Height, atr.MapMode);
        localWidth = Converter.convertToDot(Width, atr.MapMode);

        //Check Height
        if (localSymbology == PTR_BCS_PDF417) {
            // During a side turn, PDF417's height is checked against the line width and its width
            // against G_PDF417_MAXWIDTH. Outside a side turn the bounds are G_PDF417_MAXHEIGHT and
            // the line width.
            if (getIsRotate() && this.isTurnRightOrLeft()) { //PDF-417
                if (localHeight < G_PDF417_MINHEIGHT || localHeight > atr.RecLineWidth) {
                    return true;
                }
                if (localWidth < G_PDF417_MINWIDTH || localWidth > G_PDF417_MAXWIDTH) {
                    return true;
                }
            } else {
                if (localHeight < G_PDF417_MINHEIGHT || localHeight > G_PDF417_MAXHEIGHT) {
                    return true;
                }
                if (localWidth < G_PDF417_MINWIDTH || localWidth > atr.RecLineWidth) {
                    return true;
                }
            }
        } else {
            // Linear symbols are limited to 255 dots of height.
            if (localHeight > 255) {
                return true;
            }
        }
        if ((localSymbology == PTR_BCS_QRCODE) || (localSymbology == PTR_BCS_UQRCODE)) {
            if (localHeight < 1 || localWidth > atr.RecLineWidth) {
                return true;
            }

            // For the QR forms, a height above 16 dots is replaced by 3 before it goes to the
            // generator. Widths below G_QRCODE_MIN_DOT or G_UQRCODE_MIN_DOT reject the barcode.
            if (localHeight > 16) {
                localHeight = 3;
            }

            if (localSymbology == PTR_BCS_QRCODE) {
                if (localWidth < G_QRCODE_MIN_DOT) {
                    return true;
                }
            } else {
                if (localWidth < G_UQRCODE_MIN_DOT) {
                    return true;
                }
            }
        }

        // Widths other than PDF417's must fit the line; PDF417 was checked above.
        int MaxWidth = atr.RecLineWidth;
        if (localSymbology != PTR_BCS_PDF417) {
            if (localWidth > MaxWidth) {
                return true;
            }
        }

        // The rotation follows Rec180TurnPrint, and the same flag sets the parameter of the rotate
        // token queued after the barcode.
        RotateMode = G_BARCODE_NORMAL;
        if (this.Rec180TurnPrint == true) {
            RotateMode = G_BARCODE_ROTATE180;
        }

        switch (localSymbology) {
            case PTR_BCS_QRCODE:
                errLv = qrErrorLevel;
                break;
            case PTR_BCS_UQRCODE:
                errLv = microQRErrorLevel;
                break;
            default:
                break;
        }

        // The station passed is the fixed value set above, not the caller's, and isRotate tells
        // the generator whether a rotation is open.
        byte[] bufBarcodeData = BarcodeGenerator.getBarCodeData(InnerStation, pBarData,
                localSymbology, localHeight, localWidth, localAlign, localTextPosition,
                RotateMode, atr.RecLineWidth, atr.RecLineChars, MaxWidth, this.isRotate,
                atr.isCapRec2Color, atr.FuncFontC, errLv);
        // A null result from the generator also skips the description with no barcode queued.
        if (bufBarcodeData == null) {
            return true;
        }

        addBarCodeToken(sendToken, bufBarcodeData);

        // Re-adds the alignment last set by 'ESC|rA' or 'ESC|cA' in this string, or left for -1.
        // escAlignment is only ever -1, -2 or -3, so the default branch adds nothing.
        switch (this.escAlignment) {
            case -3://Right
                addRightToken(sendToken);
                break;
            case -2://Center
                addCenterToken(sendToken);
                break;
            case -1://Left
                addLeftToken(sendToken);
                break;
            default:
                break;
        }

        // Every inline barcode is followed by a rotate token: on when Rec180TurnPrint is set, off
        // otherwise.
        addRotateToken(sendToken, this.Rec180TurnPrint);

        return true;
    }

    /**
     * Sets the code page used by getRotateWidth and the Thai checks. The headers use
     * atr.CharacterSet instead.
     */
    public void setCharacterSet(int value) {
        characterSet = value;
    }

}
