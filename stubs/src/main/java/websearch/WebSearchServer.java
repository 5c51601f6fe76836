// Stand-in for a web-search server of service type wsServerV2 (no registry serves one). It searches
// the HTML and text pages of a folder given to it, registers by service location (us.ihmc.slp, the
// settings slp.port and slp.hosts as system properties) so the client's server list finds it, and
// answers the client's requests (nlk.wsServer.util.WSServerUtil) over the socket protocol of the
// places: the line "ProcessServiceRequest:WebSearch", then a Hashtable (query, wsType, rootWebQuery,
// encodedCm); the reply is a Vector of {title, url, text} String arrays, the best first.
// A "Selection Search" wants pages holding every word of the query; a "CMap Search" pages holding
// one of them at least, ranked by the words of the query and of the root web query they hold.
// Start: java -cp <classpath> websearch.WebSearchServer <pages folder> [port]
package websearch;

import edu.cyverix.io.CommHelper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.ihmc.slp.ServiceLocationManager;

public class WebSearchServer {
    private final File _pages;

    WebSearchServer(File pages) {
        _pages = pages;
    }

    public static void main(String[] args) throws Exception {
        final WebSearchServer server = new WebSearchServer(new File(args[0]));
        final ServerSocket ss = new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        String host = InetAddress.getLocalHost().getHostName();
        Hashtable attrs = new Hashtable();
        attrs.put("name", "Web pages of " + server._pages.getName());
        attrs.put("servOrg", "");
        attrs.put("hostName", host);
        attrs.put("id", UUID.randomUUID().toString());
        ServiceLocationManager.getLocator(System.getProperties()).register("wsServerV2", ss.getLocalPort(), attrs);
        System.out.println("WebSearchServer: " + server._pages + " serving on port " + ss.getLocalPort());
        while (true) {
            final Socket s = ss.accept();
            new Thread("WebSearchServer connection") {
                public void run() {
                    server.serve(s);
                }
            }.start();
        }
    }

    void serve(Socket s) {
        CommHelper helper = new CommHelper();
        try {
            helper.initSocket(s);
            for (String line; (line = helper.receiveLine()) != null;) {
                if (line.equals("ProcessServiceRequest:WebSearch")) {
                    Object reply;
                    try {
                        reply = search((Hashtable) helper.receiveObject());
                    } catch (Exception e) {
                        reply = e;
                    }
                    helper.sendObject(reply);
                } else if (line.equals("Still there?")) {
                    helper.sendLine("Yes");
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // the client closed the connection
        } finally {
            helper.closeConnection();
        }
    }

    Vector search(Hashtable req) throws Exception {
        TreeSet query = words((String) req.get("query")), all = new TreeSet(query);
        all.addAll(words((String) req.get("rootWebQuery")));
        boolean every = "Selection Search".equals(req.get("wsType"));
        TreeMap ranked = new TreeMap();
        File[] files = _pages.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String raw = new String(Files.readAllBytes(files[i].toPath()), "UTF-8");
            Matcher t = Pattern.compile("(?is)<title>(.*?)</title>").matcher(raw);
            String title = t.find() ? t.group(1).trim() : files[i].getName();
            String text = raw.replaceAll("(?is)<title>.*?</title>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            TreeSet has = words(title + " " + text);
            int hits = 0, rank = 0;
            for (Iterator it = query.iterator(); it.hasNext();)
                hits += has.contains(it.next()) ? 1 : 0;
            for (Iterator it = all.iterator(); it.hasNext();)
                rank += has.contains(it.next()) ? 1 : 0;
            if (every ? hits == query.size() && hits > 0 : hits > 0)
                ranked.put(String.format("%05d%s", 99999 - rank, files[i].getName()), new String[] { title,
                        files[i].toURI().toString(), text.substring(0, Math.min(200, text.length())) });
        }
        Vector v = new Vector();
        for (Iterator it = ranked.entrySet().iterator(); it.hasNext();)
            v.add(((Map.Entry) it.next()).getValue());
        return v;
    }

    static TreeSet words(String s) {
        TreeSet w = new TreeSet();
        String[] parts = (s == null ? "" : s.toLowerCase()).split("[^\\p{L}\\p{N}]+");
        for (int i = 0; i < parts.length; i++)
            if (parts[i].length() > 0)
                w.add(parts[i]);
        return w;
    }
}
