package galrarel.barcode;

import com.belnonex.fit.jpos.util.fp510.OSType;

public class BarCode {
    static {
        // On Windows the library name keeps the "lib" prefix, since System.loadLibrary there adds
        // no prefix; elsewhere it adds one.
        if (OSType.isWindows) {
            System.loadLibrary("libBCFitp");
        } else {
            System.loadLibrary("BCFitp");
        }
    }

    /**
     * QRコードの幅をチェックする。
     * @param data 解析データ
     * @param dataLength データの長さ
     * @param symbology シンボル (204:QRコード, 205:マイクロQRコード)
     * @param errorLevel 誤り訂正レベル (0-3)
     * @param maxWidth 最大幅(ドット)
     * @param dotsPerModule 1モジュールを何ドットで印字するかの値
     * @return int シンボルの幅(ドット)、印字できない場合は0
     */
    public static native int qrCodeWidthCheck(byte[] data, int dataLength, int symbology, int errorLevel, int maxWidth, int dotsPerModule);
}
