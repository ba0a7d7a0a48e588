package galrarel.io;

public class SerialDevice {
    static {
        LibIOFitp.loadLibrary();
    }

    /**
     * 指定したシリアルポートをオープンする。
     * 返される値はハンドルとして他のメソッドに渡す。
     * @param portString ポートの文字列（例：COM1:）
     * @param baudRate ボーレート
     * @param dataBit データビット
     * @param stopBit ストップビット
     * @param parity パリティ
     * @param flowControl フロー制御
     * @param timeout タイムアウト
     * @return long
     */
    public static native long openSerialPort(String portString, int baudRate, int dataBit, int stopBit, int parity, int flowControl, int timeout);
    /**
     * Takes the handle returned by openSerialPort; every other handle-taking method needs that
     * same value.
     */
    public static native boolean closeSerialPort(long handle);
    public static native boolean writeData(long handle, byte[] data, int offset, int count, int timeout);
    public static native int readData(long handle, byte[] data, int offset, int count, int timeout);
    public static native boolean isDSR(long handle);
    /**
     * Looks a port up by name, so unlike isDSR it needs no open handle.
     */
    public static native boolean getDsrByName(String portString);
    public static native int putLogMsg(String logMsg);
}
