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
     * @param charData 解析データ
     * @param widthSize データの幅
     * @param heightSize データの高さ
     * @param securityLevel セキュリティレベル
     * @param qrWidth QRコードの解像度
     * @param bcPixel 1バイトを何ドットで印字するかの値
     * @return int
     */
    public static native int qrCodeWidthCheck(byte[] charData, int widthSize, int heightSize, int securityLevel, int qrWidth, int bcPixel);
}
