/*
 * Declares native USB operations; the integer port given to openUsbPort also selects the device in
 * the close, write, read, detect and list calls.
 */
package galrarel.io;

public class UsbDevice {
    static {
        // The shared I/O library is loaded once, when the class initializes.
        LibIOFitp.loadLibrary();
    }

    public static native boolean openUsbPort(String serialNumber, int port, String vendorID, String productID);

    public static native boolean closeUsbPort(int port);

    public static native boolean writeData(byte[] data, int offset, int count, int timeout, int port);

    public static native int readData(byte[] data, int count, int port);

    public static native boolean detectUsbDevice(int port);

    public static native int usbDeviceList(int[] devices, int[] serials, int port, String vendorID, String productID);
}
