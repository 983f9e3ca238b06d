/*
 * Wraps a connected socket as an EventChannel, with buffered character streams over its input and
 * output, UTF-8 unless another charset is given. Writes sit in the writer's buffer until it is
 * flushed.
 */
package selveren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.Charset;

public class SocketChannel implements EventChannel {
    private final Socket mSocket;
    private final BufferedReader mReader;
    private final BufferedWriter mWriter;

    public SocketChannel(Socket pSocket) throws IOException {
        mSocket = pSocket;
        mReader = new BufferedReader(new InputStreamReader(pSocket.getInputStream(),Charset.forName("utf8")));
        mWriter = new BufferedWriter(new OutputStreamWriter(pSocket.getOutputStream(),Charset.forName("utf8")));
    }

    /**
     * Same as the constructor above, but the caller picks the charset for both directions.
     */
    public SocketChannel(Socket pSocket, Charset pCharset) throws IOException {
        mSocket = pSocket;
        mReader = new BufferedReader(new InputStreamReader(pSocket.getInputStream(),pCharset));
        mWriter = new BufferedWriter(new OutputStreamWriter(pSocket.getOutputStream(),pCharset));
    }

    @Override
    public BufferedReader reader() {
        return mReader;
    }

    @Override
    public BufferedWriter writer() {
        return mWriter;
    }

    /**
     * Closes the socket first, which ends a read blocked in another thread, then both buffered
     * streams, so the channel cannot be used again afterwards.
     */
    public void close() throws Exception {
        mSocket.close();
        mReader.close();
        mWriter.close();
    }

    /**
     * Exposes the socket for callers that need more than the two streams.
     */
    public Socket getSocket(){
        return mSocket;
    }
}
