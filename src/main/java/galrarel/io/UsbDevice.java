package galrarel.io;

public class UsbDevice {
    static {
        LibIOFitp.loadLibrary();
    }

    public static native boolean openUsbPort(String portName, int reJudge, String deviceName, String usbName);

    public static native boolean closeUsbPort(int port);

    /**
     * No port or handle is passed, so this writes to the port opened by openUsbPort.
     */
    public static native boolean writeData(byte[] data, int count, int timeout, int delay, int proc);

    public static native int readData(byte[] result, int count, int timeout);

    public static native boolean detectUsbDevice(int port);

    public static native int usbDeviceList(int[] vid, int[] pid, int word, String str1, String str2);
}
