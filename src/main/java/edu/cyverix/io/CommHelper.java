/*
 * Wraps one socket with a single object stream pair, so text lines and serialized objects share
 * the connection. Strings written with writeUTF and objects must be read back in the same order
 * they were sent. The send methods are synchronized, so two threads cannot interleave their bytes.
 * The input side counts every byte it reads.
 */
package edu.cyverix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * One socket with one object stream pair: text lines and serialized objects
 * travel on the same connection.
 */
public class CommHelper {
    private Socket _socket;
    private ObjectOutputStream _out;
    private ObjectInputStream _in;
    private long _bytesReceived;

    public void initSocket(Socket socket) throws IOException {
        _socket = socket;
        // Disables Nagle's algorithm, so short messages go out at once rather than waiting to be
        // batched.
        socket.setTcpNoDelay(true);
        _out = new ObjectOutputStream(socket.getOutputStream());
        // Sends the stream header now: the peer's ObjectInputStream constructor blocks until it
        // reads it, so two sides that both opened input first would wait on each other.
        _out.flush();
        _in = new ObjectInputStream(new FilterInputStream(socket.getInputStream()) {
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0)
                    _bytesReceived++;
                return b;
            }

            public int read(byte[] buf, int off, int len) throws IOException {
                int n = super.read(buf, off, len);
                // End of stream returns -1, and a zero-length read returns 0; neither adds to the
                // count.
                if (n > 0)
                    _bytesReceived += n;
                return n;
            }
        });
    }

    public Socket getSocket() {
        return _socket;
    }

    /** The number of bytes read from the socket so far. */
    public long getBytesReceived() {
        return _bytesReceived;
    }

    public synchronized void sendLine(String line) throws IOException {
        _out.writeUTF(line);
        _out.flush();
    }

    public String receiveLine() throws IOException {
        return _in.readUTF();
    }

    public synchronized void sendObject(Object o) throws IOException {
        _out.writeObject(o);
        // Clears the stream's handle table, so a later send of the same, changed object carries
        // its current state instead of a back-reference.
        _out.reset();
        _out.flush();
    }

    public Object receiveObject() throws IOException, ClassNotFoundException {
        return _in.readObject();
    }

    /**
     * Close errors are ignored, and nothing happens if initSocket was never called.
     */
    public void closeConnection() {
        try {
            if (_socket != null)
                _socket.close();
        } catch (IOException e) {
        }
    }
}
