/*
 * Socket input stream subclass that remembers its socket and the count from its last bulk read. It
 * sits in java.net so it can reach the package-private SocketInputStream and PlainSocketImpl.
 */
package java.net;

import java.io.IOException;



@SuppressWarnings("unused")
public final class ManagedSocketInputStream
    extends SocketInputStream {

    private final Socket fWilySocket;

    ManagedSocketInputStream(PlainSocketImpl impl) throws IOException {
        super(impl);
        fWilySocket = impl.socket;
    }
    
    /**
     * Shared by every thread reading this stream, so getTempResult reports whichever bulk read
     * stored a value last; -1 means end of stream.
     */
    private int fTempResult;
    public final int read(byte b[], int off, int length) throws IOException {
        fTempResult = super.read(b,off,length);
        return getTempResult();
    }
    
    public final Socket getWilySocket() {
        return fWilySocket;
    }

    public final int getTempResult() {
        return fTempResult;
    }
    
}
