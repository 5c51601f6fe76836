/*
 * Starts the server of one place. start reads the settings, initializes PrivServer first, because
 * later steps read the server's id through getPrivServer. It then registers the resource,
 * index-change and ping services in the shared _services table. If configured, it schedules the
 * index-server feed. Last, it opens the socket on server.port and starts a listener thread that
 * gives each accepted connection its own thread running serve. serve reads request lines and hands
 * each request to the registered Service whose name the line carries.
 */
package nlk.resio;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.io.RequestSender;
import edu.cyverix.server.Service;
import edu.cyverix.server.exception.ServiceXcp;
import edu.cyverix.utils.AppSettings;
import edu.cyverix.utils.SharedInfo;

import java.io.File;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Timer;

import nlk.IndexServer.IndexServerFeed;
import nlk.indexer.CMIndex;
import nlk.indexer.IndexChangeService;
import nlk.indexer.IndexerMod;
import nlk.serverManager.PingService;
import nlk.serverManager.ServerListManager;

/**
 * The server of a place: settings (server.properties) from its working directory,
 * the place's store there, and a listener on the port "server.port" that hands each
 * request to the service named in its first line.
 */
public class ServerApp {
    /**
     * Maps service name to Service. It is filled only by addService during start, before the
     * listener thread exists, and is then read by every connection thread.
     */
    private static Hashtable _services = new Hashtable();

    public static void main(String[] args) throws Exception {
        // The place is the process's working directory. main returns after start, and the listener
        // thread, a non-daemon thread made from the main thread, keeps the process running.
        ServerSocket ss = start(new File(System.getProperty("user.dir")));
        System.out.println("ServerApp: place " + ProjectManager.getRootDir() + " serving on port " + ss.getLocalPort());
    }

    public static void addService(Service service) {
        // A service whose initService returns false is left out without notice. Requests naming it
        // get a ServiceXcp reply. A later service with the same name replaces the earlier one.
        if (service.initService())
            _services.put(service.getServiceName(), service);
    }

    /** Opens the place of the working directory and starts listening; returns the listening socket. */
    public static ServerSocket start(File workingDirectory) throws Exception {
        AppSettings settings = new AppSettings(workingDirectory, "server.properties");
        PrivServer.init(workingDirectory, settings);
        addService(new ResourceService());
        IndexerMod.startIndex();
        addService(IndexChangeService.getIndexChangeService());
        // The feed exists only when indexserver.hostname is set. indexserver.period must then be
        // an integer string, or parseInt throws and start fails. The Timer runs it first after one
        // period, then every period, in milliseconds, on a daemon thread.
        if (settings.getProperty("indexserver.hostname") != null) {
            String sid = PrivServer.getPrivServer().getServerIdStr();
            int period = Integer.parseInt(settings.getProperty("indexserver.period"));
            CMIndex._isf = new IndexServerFeed(sid, CMIndex.getIndexDir(), sid, CMIndex.getISForServer(), period);
            new Timer("IndexServerFeed", true).schedule(CMIndex._isf, period, period);
        }
        // server.port must be set, since parseInt of null throws. The actual port is read back
        // through getLocalPort, so a port of 0 is printed and advertised as the free port chosen.
        final ServerSocket ss = new ServerSocket(Integer.parseInt(settings.getProperty("server.port")));
        ServerListManager.init(settings);
        addService(PingService.advertise(settings, ss.getLocalPort(), PrivServer.getPrivServer().getServerId().toString()));
        new Thread("ServerApp listener") {
            public void run() {
                // A closed socket ends the loop. The accept failure caused by the close is not
                // printed because of the isClosed check; other accept failures are printed and the
                // loop goes on.
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        new Thread("ServerApp connection") {
                            public void run() {
                                serve(s);
                            }
                        }.start();
                    } catch (Exception e) {
                        if (!ss.isClosed())
                            e.printStackTrace();
                    }
                }
            }
        }.start();
        return ss;
    }

    /** Answers the requests of one connection until the client closes it. */
    static void serve(Socket s) {
        CommHelper helper = new CommHelper();
        try {
            helper.initSocket(s);
            // One connection carries many exchanges, listed in the branches that follow.
            while (true) {
                String line = helper.receiveLine();
                // A PROCESS_SERVICE_REQUEST exchange takes one object in and sends one object
                // back.
                if (line.startsWith(RequestSender.PROCESS_SERVICE_REQUEST + ":")) {
                    // The service name is the text after the first colon of the line.
                    Service service = (Service) _services.get(line.substring(line.indexOf(':') + 1));
                    // Time and byte count are taken before the request is read, so the figures at
                    // 134 measure only the receiving of this request.
                    long start = System.currentTimeMillis(), bytes = helper.getBytesReceived();
                    // The request object is read even when no service matches, which keeps the
                    // stream in step for the next line.
                    Object request = helper.receiveObject();
                    Object reply;
                    if (service == null) {
                        reply = new ServiceXcp(2, "no service " + line);
                    } else {
                        // user.id is read only from a ServiceRequest. A non-String value throws
                        // ClassCastException, which the outer catch turns into closing the
                        // connection.
                        String requester = request instanceof ServiceRequest ? (String) ((ServiceRequest) request).get("user.id") : null;
                        SharedInfo.setRequestInfo(requester, System.currentTimeMillis() - start, (int) (helper.getBytesReceived() - bytes));
                        try {
                            reply = service.requestToService((Serializable) request, false);
                        } catch (Throwable t) {
                            // Anything the service throws is sent back as the reply object instead
                            // of ending the connection.
                            reply = t;
                        }
                    }
                    helper.sendObject(reply);
                } else if (line.equals(RequestSender.TALK_TO_SERVICE)) {
                    // For TALK_TO_SERVICE the service name comes on the next line. An unknown name
                    // gets an error object, and the loop waits for another line.
                    Service service = (Service) _services.get(helper.receiveLine());
                    if (service == null) {
                        helper.sendObject(new GenericXcp("no such service"));
                        continue;
                    }
                    // TRUE acknowledges the hand-over. After that, the service owns the rest of
                    // the connection, and serve closes it once handleRequest returns.
                    helper.sendObject(Boolean.TRUE);
                    service.handleRequest(helper, false);
                    break;
                } else if (line.equals("Still there?")) {
                    // "Still there?" is a keep-alive answered "Yes". Any other unrecognized line
                    // ends the connection.
                    helper.sendLine("Yes");
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // the client closed the connection, or broke the protocol
        } finally {
            // Runs on every exit path: a normal break, a hand-over, or an exception.
            helper.closeConnection();
        }
    }
}
