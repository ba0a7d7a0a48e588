/*
 * Declares native parallel-port operations: open by name, write, read, set and query completion
 * flags, and detect; none of them takes a handle or port argument.
 */
package galrarel.io;

public class ParallelPort {
    static {
        // Loading in the static block makes the native methods resolvable before any of them is
        // first called.
        LibIOFitp.loadLibrary();
    }

    public static native boolean openParallelPort(String portString);
    public static native boolean closeParallelPort();
    public static native boolean writeData(byte[] data, int offset, int count);
    public static native boolean setWriteComplete(boolean completion);
    public static native boolean isWriteComplete();
    public static native int readData(byte[] data, int size);
    public static native boolean setReadComplete(boolean completion);
    public static native boolean isReadComplete();
    public static native boolean detectParallelPort();
}
