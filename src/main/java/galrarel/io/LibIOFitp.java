package galrarel.io;

import com.belnonex.fit.jpos.util.fp510.OSType;

public class LibIOFitp {
    /**
     * Shared by ParallelPort, SerialDevice and UsbDevice so all three bind to the same native
     * library.
     */
    public static void loadLibrary() {
        if(OSType.isWindows){
            System.loadLibrary("libIOFitp2");
        } else {
            System.loadLibrary("IOFitp2");
        }
    }
}
