// Stands in for a mail server: an SMTP listener on loopback that stores each message it
// receives as a file (mail-<time>-<n>.txt) in a folder. Start: java mailsink.MailSink <port> <folder>
package mailsink;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class MailSink {
    private static int _count;

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("MailSink: port " + args[0] + ", messages in " + args[1]);
    }

    public static ServerSocket start(int port, final File dir) throws Exception {
        dir.mkdirs();
        final ServerSocket ss = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        new Thread("MailSink") {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        Socket s = ss.accept();
                        try {
                            session(s, dir);
                        } finally {
                            s.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
        return ss;
    }

    private static void session(Socket s, File dir) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
        out.write("220 mail sink\r\n");
        out.flush();
        StringBuffer msg = new StringBuffer();
        for (String line; (line = in.readLine()) != null;) {
            String cmd = line.toUpperCase();
            if (cmd.startsWith("DATA")) {
                out.write("354 end with .\r\n");
                out.flush();
                while ((line = in.readLine()) != null && !line.equals("."))
                    msg.append(line.startsWith("..") ? line.substring(1) : line).append("\n");
                File f;
                synchronized (MailSink.class) {
                    f = new File(dir, "mail-" + System.currentTimeMillis() + "-" + (++_count) + ".txt");
                }
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(msg.toString().getBytes("UTF-8"));
                fos.close();
                msg.setLength(0);
                out.write("250 stored\r\n");
            } else if (cmd.startsWith("QUIT")) {
                out.write("221 bye\r\n");
                out.flush();
                return;
            } else if (cmd.startsWith("MAIL") || cmd.startsWith("RCPT")) {
                msg.append(line).append("\n");
                out.write("250 ok\r\n");
            } else {
                // Any other command, unknown ones included, gets 250 here, whereas an SMTP server
                // answers a command it does not recognize with 500.
                out.write("250 ok\r\n");
            }
            out.flush();
        }
    }
}
