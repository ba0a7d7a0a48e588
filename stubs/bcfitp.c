/*
 * libBCFitp.so: stand-in for the maker's native barcode library behind
 * galrarel.barcode.BarCode, which cannot be had. Written from its caller in
 * BarcodeGenerator; the QR and Micro QR encoding is done by libqrencode.
 */
#include <jni.h>
#include <qrencode.h>
#include <stdlib.h>

/* Returns the symbol's width in dots, or 0 when the data cannot be encoded or does not fit. */
JNIEXPORT jint JNICALL Java_galrarel_barcode_BarCode_qrCodeWidthCheck(JNIEnv *env, jclass cls, jbyteArray data,
        jint length, jint symbology, jint level, jint maxWidth, jint dotsPerModule) {
    static const QRecLevel levels[] = {QR_ECLEVEL_L, QR_ECLEVEL_M, QR_ECLEVEL_Q, QR_ECLEVEL_H};
    if (level < 0 || level > 3 || length <= 0 || dotsPerModule <= 0) return 0;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    QRcode *code = NULL;
    if (symbology == 204) {
        code = QRcode_encodeData(length, (const unsigned char *)bytes, 0, levels[level]);
    } else if (symbology == 205) {
        for (int version = 1; version <= 4 && !code; version++) {
            code = QRcode_encodeDataMQR(length, (const unsigned char *)bytes, version, levels[level]);
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (!code) return 0;
    jint width = code->width * dotsPerModule;
    QRcode_free(code);
    return width <= maxWidth ? width : 0;
}
