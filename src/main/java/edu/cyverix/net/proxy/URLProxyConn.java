package edu.cyverix.net.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/** Opens URLs through the HTTP proxy named by the proxyHost/proxyPort system properties, if any. */
public class URLProxyConn {

    public static URLConnection openConnection(URL url) throws IOException {
        String host = System.getProperty("proxyHost");
        if (host == null || url.getProtocol().equals("file"))
            return url.openConnection();
        int port = Integer.parseInt(System.getProperty("proxyPort", "80"));
        return url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
    }
}
