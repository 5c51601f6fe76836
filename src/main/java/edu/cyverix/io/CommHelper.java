package edu.cyverix.io;

import java.io.IOException;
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

    public CommHelper() {
    }

    public void initSocket(Socket socket) throws IOException {
        _socket = socket;
        _out = new ObjectOutputStream(socket.getOutputStream());
        _out.flush();
        _in = new ObjectInputStream(socket.getInputStream());
    }

    public Socket getSocket() {
        return _socket;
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
        _out.reset();
        _out.flush();
    }

    public Object receiveObject() throws IOException, ClassNotFoundException {
        return _in.readObject();
    }

    public void closeConnection() {
        try {
            if (_socket != null)
                _socket.close();
        } catch (IOException e) {
        }
    }
}
