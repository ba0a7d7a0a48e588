package com.belnonex.fit.jpos.util.fp510;

import java.io.ByteArrayOutputStream;

public class Converter implements IPrinterConst {

    /**
     * Shared static buffers make convertCRCode, convertKANJI and the ranged convertBinaryToString
     * unsafe to call from several threads at once; the returned arrays are copies and stay valid.
     */
    private static ByteArrayOutputStream _byteArray = new ByteArrayOutputStream();
    private static ByteArrayOutputStream _byteArrayBuf = new ByteArrayOutputStream();
    
    /**
     * Returns null when the charset is unknown to the JVM or encoding throws; code pages without a
     * branch are tried as "Cp" followed by the number, e.g. 437 becomes "Cp437".
     */
    public static byte[] getByteData(int codePage , String printData, boolean bOption ) {
        try {
            if (codePage == 932 ) {
                if( bOption == true ) {
                    byte bufData[] = printData.getBytes("Shift-JIS");
                    return bufData;
                }
                else {
                    byte bufData[] = printData.getBytes("ISO2022JP");
                    return bufData;
                }
            
            }
            else if( codePage == 936 ) {
                byte bufData[] = printData.getBytes("gb18030");
                return bufData;
            }
            else if( codePage == 950 ) {
                byte bufData[] = printData.getBytes("big5");
                return bufData;
            }
            else if( codePage == 998){
            	byte bufData[] = printData.getBytes("ASCII");
	            return bufData;
            }
            else if( codePage == 101){
            	byte bufData[] = printData.getBytes("ASCII");
	            return bufData;
            }
            else if( codePage == 103)
            {
            	byte bufData[] = printData.getBytes("ASCII");
	            return bufData;
            }
            else if( codePage == 102)
            {
            	byte bufData[] = printData.getBytes("Cp866");
	            return bufData;
            }
            else if( codePage == 851)
            {
            	byte bufData[] = printData.getBytes("ASCII");
	            return bufData;
            }
            else if( codePage == 28592)     //Latin2
            {
            	byte bufData[] = printData.getBytes("ISO8859_2");
	            return bufData;
            }
            else if( codePage == 28597)     //GREEK
            {
            	byte bufData[] = printData.getBytes("ISO8859_7");
	            return bufData;
            }
            else if (codePage == 869){

            	byte bufData[] = printData.getBytes("Cp869");
            	char work[] = new char[printData.length()];

            	char compareword = 0x20AC;

            	// Map the euro sign, which Cp869 cannot encode, to the printer's own code
            	for(int i=0; i < printData.length(); i++){

            		work[i] = printData.charAt(i);

            		// Relies on Cp869 giving one byte per char, so bufData[i] lines up with
            		// charAt(i); a euro that came out as '?' (0x3F) is replaced by 0x87, while a
            		// real '?' is kept.
            		if((bufData[i] == 0x3F) && (work[i] == compareword)){
            			bufData[i] = (byte)0x87;
            		}
            	}
            	return bufData;
            }
            else {
                byte bufData[] = printData.getBytes( "Cp" + String.valueOf( codePage ));
                return bufData;
            }
        }
        catch( Exception ex ) {
            return null;
        }
    }

    public static byte[] convertCRCode( byte[] data) {
        _byteArray.reset();
        long lSrc = 0;
        long lDest = 0;
        long lSrcLen = data.length;

        // Drop CR when it is followed by LF
        for( lSrc = 0; lSrc < lSrcLen; lSrc++) {
            // A CR is kept unless the very next byte is LF, so CR LF becomes LF while a lone CR,
            // including a trailing one, stays.
            if( (data[(int)lSrc] != 0x0d) ||
                (lSrc + 1L >= lSrcLen )||
                (data[(int)lSrc+1] != 0x0a)) {
                 _byteArray.write(data[(int)lSrc]);
                 lDest++;
            }
        }
        return _byteArray.toByteArray();
    }

    public static byte[] convertKANJI( byte[] data ,int funcConvertKanji ) {
        boolean isKatakana = false;
        boolean isKanji = false;

        int point=0;

        _byteArray.reset();

        while( point < data.length ) {
            //Escape character
            if( data[point] == 0x1b ) {
                //End of data 
                if( point+2 >= data.length ) {
                    _byteArray.write(data[point++]);
                    continue;
                }
                else if( data[point+1] == 0x24 ) {
                    if (data[point+2] == 0x42 ) {
                        //SOSI Convert the function to valid status.
                        if( funcConvertKanji == 1 ) {
                            _byteArray.write(0x1c);
                            _byteArray.write(0x26);
                        }
                        //Kanzi mode ON
                        isKanji = true;                    
                        point+=3;
                        if( isKatakana == true ) {
                            //Reset katakana mode OFF
                            isKatakana = false;
                        }
                        continue;
                    }
                    else {
                        _byteArray.write(data[point++]);
                        continue;
                    }
                }
                else if( data[point+1] == 0x28 ) {
                    if ( data[point+2] == 0x42 ) {
                        // ESC ( B that ends katakana returns to plain mode without sending
                        // kanji-off, because katakana-on already sent it.
                        if( isKatakana == true ) {
                            //Reset katakana mode
                            isKatakana = false;
                        }
                        else {
                            //SOSI Convert the function to valid status.
                            if( funcConvertKanji == 1 ) {
                                _byteArray.write(0x1c);
                                _byteArray.write(0x2e);
                            }
                            //Kanzi mode OFF
                            isKanji = false;
                        }                   
                        point+=3;
                        continue;
                    }
                    else if( data[point + 2] == 0x49 ) {
                        point+=3;
                        //Katakana mode ON
                        isKatakana = true;
                        //SOSI Convert the function to valid status.
                        if( funcConvertKanji == 1 ) {
                            _byteArray.write(0x1c);
                            _byteArray.write(0x2e);
                        }
                        //Kanzimode OFF
                        isKanji = false;
                        continue;
                    }
                    else {
                        _byteArray.write(data[point++]);
                        continue;
                    }                   
                }
                else {
                    _byteArray.write(data[point++]);
                    continue;
                }
            }    
            //In katakana mode
            else if( isKatakana == true ) {
                if( funcConvertKanji == 1 ) {
                    // Katakana is sent with its high bit set, e.g. 0x31 becomes 0xB1.
                    _byteArray.write((byte)(data[point] + 0x80));
                }
            }
            //In kanji mode
            else if( isKanji == true ) {
                if( funcConvertKanji == 1 ) {
                    _byteArray.write((byte)(data[point]));
                }
            }
            //Otherwise
            else {
                _byteArray.write((byte)(data[point]));
            }
            point++;
        }
        return _byteArray.toByteArray();
    }

    /*
     * Convert a value with the specified mapping mode.
     * Unknown modes return the value unchanged.
     * param  value  :  ready to convert
     */
    public static int convertDotWithMapMode( int value,int mapMode ) {
        double dSrc = value;
        double dDist = 0d;

        switch( mapMode ) {
            case G_PTR_MM_DOTS:
                dDist = dSrc;
                break;
            case G_PTR_MM_TWIPS:
                // Scales by 1/8 first; e.g. 100 in mode 2 gives 100*0.125*1440/25.4 = 708 after
                // truncation toward zero.
                dDist = dSrc * G_DOTWIDTH * 1440d / G_INCH;
                break;
            case G_PTR_MM_ENGLISH:
                dDist = dSrc * G_DOTWIDTH * 1000d / G_INCH;
                break;
            case G_PTR_MM_METRIC:
                dDist = dSrc * G_DOTWIDTH * 100d;
                break;
            default:
                dDist = dSrc;
                break;
        }

        // The cast truncates toward zero, so fractions are lost and negative values round up.
        return (int)dDist;
    }

    /*
     * Convert a value of the specified MapMode to dots.
     * Unknown modes return the value unchanged.
     * mapMode:MapMode which is currently set by the printer
     * param  value  :  ready to convert
     */
    public static int convertToDot( int value,int mapMode ) {
        double dSrc = value;
        double dDist = 0d;
        switch( mapMode ) {
            case G_PTR_MM_DOTS:
                dDist = dSrc;
                break;
            case G_PTR_MM_TWIPS:
                // e.g. 1800 in mode 2 gives 1800*25.4/180 = 254.
                dDist = dSrc * G_INCH / 180d;
                break;
            case G_PTR_MM_ENGLISH:
                dDist = dSrc * G_INCH / 125d;
                break;
            case G_PTR_MM_METRIC:
                dDist = dSrc / 12.5d;
                break;
            default:
                dDist = dSrc;
                break;
        }
        return (int)dDist;
    }

    /**
     * Convert the binary data to string object in the following format.
     * Used to forcase the binary print data in the DirectIO Method.
     * 
     * Send data in following format:
     * -------------------------------------------------------
     *     Addr : +0 +1 +2 +3 +4 +5 +6 +7 +8 +9 +A +B +C +D +E +F
     *     -------------------------------------------------------
     *     0000 : 1B 70 30 FF 01 01 00 00 00 00 00 00 00 00 00 00
     *     0010 : 00 00 00 C8 02 EE 6D 07 10 06 00 00 02 00 C8 00
     *     0020 : 14 00 06 00 0C 00 01 01 11 01 FF FF 00 00 00 00
     *     0030 : 00 00 00 00 00 00 00 00 00 00 00 00 FF FF 00 00
     *     0040 : 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00
     *     0050 : 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00
     *     0060 : FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF
     *     0070 : 00 00 00 00 00 00 01 03 00 00 00 00 00 00 00 00
     *     0080 : 00 00 00 00 00 00 30 30 30 30 00 00 00 00 00 00
     *     0090 : 00 00 00 00 00 00 30 30 30 30 30 30 30 30 30 30
     *     00A0 : 30 30 30 31 31 31 31 30 00 00 00 00 00 00 00 00
     *     00B0 : FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF
     *
     * @param buf binary print data.
     * @return the formatted dump.
     */
    public static String convertBinaryToString(byte[] buf) {
        StringBuffer strBuf = new StringBuffer("\n");

        strBuf.append("    Addr : +0 +1 +2 +3 +4 +5 +6 +7 +8 +9 +A +B +C +D +E +F\n");
        strBuf.append("    -------------------------------------------------------\n");

        String strHexBuf;
        int hexDataLen;
        // Runs buf.length/16 + 1 rows, so a length that is a multiple of 16, including 0, ends
        // with one blank padded row.
        for (int i = 0; i <= buf.length / 16; i++) {

            // Display hex value of address columns
            strHexBuf = Integer.toHexString(i * 16).toUpperCase();

            // Write Starting spaces before address columns
            strBuf.append("    ");

            switch (strHexBuf.length()) {
                case 1 :
                    strBuf.append("000");
                    break;
                case 2 :
                    strBuf.append("00");
                    break;
                case 3 :
                    strBuf.append("0");
                    break;
                default :
            }

            strBuf.append(strHexBuf);

            // Write address columns
            strBuf.append(" :");

            hexDataLen =
                (buf.length - 16 * i >= 16) ? 16 : buf.length - 16 * i;
            for (int j = 0; j < 16; j++) {

                // Check Length of data
                if (j >= hexDataLen) {

                    // Pad missing data
                    strBuf.append("    ");
                } else {

                    // Display hex value of data columns
                    strHexBuf = Integer.toHexString(buf[i * 16 + j]).toUpperCase();

                    if (strHexBuf.length() == 1) {
                        strBuf.append(" 0");
                        strBuf.append(strHexBuf);
                    } else if (strHexBuf.length() == 8) {

                        // Negative byte: keep the last two hex digits
                        strBuf.append(" ");
                        strBuf.append(strHexBuf.substring(6, 8));
                    } else {

                        // Write hex data
                        strBuf.append(" ");
                        strBuf.append(strHexBuf);
                    }
                }
            }

            // Write LF

            strBuf.append("\n");
        }
        return strBuf.toString();
    }

    /**
     * Convert the binary data(with position and length) to string object in the following format.
     * Used to forcase the binary print data in the DirectIO Method.
     * 
     * Send data in following format:
     * -------------------------------------------------------
     *     Addr : +0 +1 +2 +3 +4 +5 +6 +7 +8 +9 +A +B +C +D +E +F
     *     -------------------------------------------------------
     *     0000 : 1B 70 30 FF 01 01 00 00 00 00 00 00 00 00 00 00
     *     0010 : 00 00 00 C8 02 EE 6D 07 10 06 00 00 02 00 C8 00
     *     0020 : 14 00 06 00 0C 00 01 01 11 01 FF FF 00 00 00 00
     *     0030 : 00 00 00 00 00 00 00 00 00 00 00 00 FF FF 00 00
     *     0040 : 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00
     *     0050 : 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00
     *     0060 : FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF
     *     0070 : 00 00 00 00 00 00 01 03 00 00 00 00 00 00 00 00
     *     0080 : 00 00 00 00 00 00 30 30 30 30 00 00 00 00 00 00
     *     0090 : 00 00 00 00 00 00 30 30 30 30 30 30 30 30 30 30
     *     00A0 : 30 30 30 31 31 31 31 30 00 00 00 00 00 00 00 00
     *     00B0 : FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF
     *
     * @param buf binary print data.
     * @param index Indicate the position of convert start in the buffer.
     * @param sendlen Indicate the length of data which has to convert in the buffer.
     * @return Convert string or abnormal information.
     */
    public static String convertBinaryToString(byte[] buf, int index, int sendlen) {
        _byteArrayBuf.reset();
        try {
            // An index or length outside buf throws here, and the caller gets the "index error!!"
            // text instead of a dump.
            _byteArrayBuf.write(buf, index, sendlen);
        }
        catch( Exception ex ) {
            return "index error!!";
        }
        return convertBinaryToString(_byteArrayBuf.toByteArray());
    }
}
