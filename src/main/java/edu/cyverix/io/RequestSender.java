package edu.cyverix.io;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.net.SocketFactory;
import edu.cyverix.utils.Stack;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import us.ihmc.net.HCISocketCreator;
import us.ihmc.net.HTTPSockets.HTTPSocket;

/**
 * Sends service requests over sockets perhaps using another type of sockets
 * than plain java (networking) sockets.<br>
 * 
 */
public class RequestSender {

    /**
     * Registers a listener that will be notified of information concerning
     * service requests.
     */
    public static void addRequestListener(RequestListener l) {
        if (!_listeners.contains(l)) {
            _listeners.add(l);
        }
    }
    
    /**
     * Deregisters a listener previously registered via 
     * <code>addRequestListener</code>.
     */
    public static void removeRequestListener(RequestListener l) {
        _listeners.remove(l);
    }

    /**
     * Only checks the argument; the given factory is not used.
     */
    public static void setSocketFactory(SocketFactory socketFactory) {
        
        if (socketFactory == null) {
           throw new NullPointerException("socketFactory"); 
        }
    }    

    /**
     * Sets the socket creator to be used when creating new sockets.
     * This causes the method <code>getCommHelper</code> to use
     * the new socket creator.
     */
    public static void setSocketCreator(HCISocketCreator socketCreator) {
       // _socketCreator must not be null!
        if (socketCreator == null) {
            throw new NullPointerException("socketCreator");
        }

        _socketCreator = socketCreator;
    }

    /**
     * Returns the socket creator which is currently
     * used when creating new sockets.
     */
    public static HCISocketCreator getSocketCreator() {
        return _socketCreator;
    }


    /**
     * <b>Sends</b> a serviceRequest. It uses the default timeout in connection establishing.
     * @param hostConnectionInfo	specifies which host to contact to serve the request. Must not be null.
     * @param serviceName				specifies which service is requested. Must not be null.
     * @param request				object describing the request. Must not be null.
     * @return								the <b>result</b> of the <b>service request</b>
     * @throws GenericXcp			GenericXcp with the root exception as <b>an inner exception</b>
     */
    public static Object sendServiceRequest(HostConnectionInfo hostConnectionInfo, 
                         String serviceName, Serializable request) throws GenericXcp
    {
        return sendServiceRequest(hostConnectionInfo, serviceName,
                                           request, DEFAULT_TIMEOUT, null);
    }

    /**
     * <b>Sends</b> a serviceRequest. It uses the default timeout in connection establishing.
     * The request can be canceled by using the supplied RequestToken.
     * @param hostConnectionInfo	specifies which host to contact to serve the request. Must not be null.
     * @param serviceName				specifies which service is requested. Must not be null.
     * @param request				object describing the request. Must not be null.
     * @param requestToken			using this given token, the request can be canceled.
     * @return								the <b>result</b> of the <b>service request</b>
     * @throws GenericXcp			GenericXcp with the root exception as <b>an inner exception</b>
     */
    public static Object sendServiceRequest(HostConnectionInfo hostConnectionInfo, 
                         String serviceName, Serializable request, RequestToken requestToken) 
        throws GenericXcp 
    {
        return sendServiceRequest(hostConnectionInfo, serviceName,
                                           request, DEFAULT_TIMEOUT,requestToken);
    }

    /**
     * <b>Sends</b> a serviceRequest.
     * @param hostConnectionInfo	specifies which host to contact to serve the request. Must not be null.
     * @param serviceName				specifies which service is requested. Must not be null.
     * @param request				object describing the request. Must not be null.
     * @param timeout					if timeout <= 0 then defaultTimeout is used
     * @return								the <b>result</b> of the <b>service request</b>
     * @throws GenericXcp			GenericXcp with the root exception as <b>an inner exception</b>
     */
    public static Object sendServiceRequest(HostConnectionInfo hostConnectionInfo, 
                         String serviceName, Serializable request, int timeout) throws GenericXcp 
    {
        return sendServiceRequest(hostConnectionInfo, serviceName,
                                           request, timeout, null);
    }

    /**
     * <b>Sends</b> a serviceRequest.
     * The request can be canceled by using the supplied RequestToken.
     * @param hostConnectionInfo	specifies which host to contact to serve the request. Must not be null.
     * @param serviceName				specifies which service is requested. Must not be null.
     * @param request				object describing the request. Must not be null.
     * @param timeout					if timeout <= 0 then defaultTimeout is used
     * @param requestToken			using this given token, the request can be canceled.
     * @return								the <b>result</b> of the <b>service request</b>
     * @throws GenericXcp			GenericXcp with the root exception as <b>an inner exception</b>
     */
    public static Object sendServiceRequest(HostConnectionInfo hostConnectionInfo, 
                         String serviceName, Serializable request, int timeout, RequestToken requestToken) 
        throws GenericXcp 
    {
        String logPrefix = "RequestSender::sendServiceRequest: ";
        Throwable origXcp = null;	 		//original exception of send service request
        InetAddress ia = null;			// used for debugging
        String hostname = null;			// used for debugging 
        Object response = null;  		//holds the return value witch is sent by the server
        boolean received = false;		//if false we know that sending the request failed
        CommHelper helper = null;       //for communication with the other host

        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT;
            }
    //-------------------------------------------------------------------------------------------	

        //if socket cannot be created or is closed before response is received, an instance of GenericXcp
        //is thrown
        try {
            registerRequest(requestToken, hostConnectionInfo);	// so that a cancel is seen while the connection is got
            helper = getCommHelper(hostConnectionInfo,timeout,requestToken);	//should not block for a long time						
            if (!useFor(requestToken, helper)) {
                throw new InterruptedIOException("canceled");
            }




            if (_debug) {				//fetching ia and hostname for debugging
                Socket s = helper.getSocket();				
                if (s != null) {				
                  ia = s.getInetAddress();		//get the address of the other host
                  if (ia != null) {
                    hostname = ia.getHostName();
                  }
                }

                if (s instanceof HTTPSocket) {
                  System.out.println(logPrefix + "Socket to " + ia + " (hostname " + hostname + ")" + " is an instance of HTTPSocket.");
                } else {
                  System.out.println(logPrefix + "Socket to " + ia + " (hostname " + hostname + ")" + " is NOT an instance of HTTPSocket.");
                }
            }

            helper.sendLine(PROCESS_SERVICE_REQUEST + ":" + serviceName);

            if (_debug) {
                System.out.println(logPrefix + "Sending request to " + ia + " (hostname " + hostname + ")" +
                                    " for service " + serviceName);
            }

            helper.sendObject(request);

            if (_debug) {
                System.out.println(logPrefix + "Receiving object from " + ia + " (hostname " + hostname + ")" + 
                                    " for service " + serviceName);
            }

            response = helper.receiveObject();

            if (_debug) {
                System.out.println(logPrefix + "Received the object " 
                         + response.getClass().getName() + " from " + ia + " (hostname " + hostname + ")" + 
                                    " for service " + serviceName);
            }

            // only add CommHelper to Pool, if no Exception has occured!

            deregisterRequest(requestToken);

            addCommHelperToPool(hostConnectionInfo.getIPAddress(),
                                hostConnectionInfo.getPortNumber(), 
                                helper);
            received = true;
        }

        catch (Throwable origXcp_) {
            if (requestToken != null && !isRegistered(requestToken) && !received) {
                System.out.println(logPrefix + "Request to " + 
                                   hostConnectionInfo.getKey() + " was canceled.");
                return null;
            }
            

            origXcp = origXcp_;

            if (_debug) {
                System.out.println(logPrefix + "Failed to receive the object from " + ia + " (hostname " + hostname + ") for service " + serviceName + " origXcp == " + origXcp);
            }
            // the connection is closed in the finally clause for cleanup
        }
        finally {
            if ((origXcp != null) && (helper != null)) {
                helper.closeConnection();
            }

            // unregister the request
            deregisterRequest(requestToken);
        }
    //-------------------------------------------------------------------------------------------	
        // if an exception occured: augment it or return it else return the response
        GenericXcp thrown = null;
        String errorOrigin = null;


        // No Object was sent back
        if (response == null) {
            errorOrigin = "client.error";
            if ( origXcp instanceof GenericXcp) {
                thrown = (GenericXcp) origXcp;
            }
            else {
                thrown = new GenericXcp(origXcp,"could not send service request");
            }
        
        } else if (response instanceof Throwable) {
            // Exception was sent back:
            // return the exception from the server
            // as inner exception of the GenericXcp
            errorOrigin = "server.error";
            if (response instanceof GenericXcp) {
                thrown = (GenericXcp) response;
            } else {
                thrown = new GenericXcp((Throwable) response, "server returned exception");
            }
        }

        // augment if necessary and return result
        if (thrown != null) {
            thrown.put("error.origin", errorOrigin);
            thrown.put("host.connection.info", hostConnectionInfo);
            thrown.put("service.name", serviceName);
            thrown.put("request.object", request);
            thrown.put("timeout", String.valueOf(timeout));
            throw thrown;
        }
        else {
            if (origXcp != null) {
                origXcp.printStackTrace();
            }
            // 1 denotes a service request
            notifyListeners(hostConnectionInfo, 1);
            return response;
        }
    }


    public static void cancelRequest(RequestToken requestToken) {
        if (requestToken != null) {
            Object helper = _activeRequests.remove(requestToken);
            if (helper instanceof CommHelper) {
                ((CommHelper) helper).closeConnection();
            }
            else if (helper instanceof Socket) {	// a new connection waiting for the peer's stream header
                try {
                    ((Socket) helper).close();
                }
                catch (IOException e) {
                }
            }
        }
    }


    /**
     * <b>Establishes the communication line to a given service</b>, so it's possible to hold a lengthy
     * communication with a specific service.
     * @param hostname		hostConnectionInfo, which is needed to create the connection. Must not be null.
     * @param port					hostConnectionInfo, which is needed to create the connection.
     * @param serviceName     name of service to be talked to.
     * @param	timeout					if timeout <= 0 then defaultTimeout is used
     * @return									a fresh communication line
     */
    public static CommHelper talkToService(String hostname, int port, 
                                           int numTries,
                                           String serviceName, int timeout) throws GenericXcp {
        return  talkToService(new HostConnectionInfo(hostname, port, numTries), serviceName, timeout);
    }


    /**
     * <b>Establishes the communication line to a given service</b>. It uses the default timeout in connection establishing.
     * @param hostConnectionInfo Information for connect to the machine. Must not be null.
     * @param serviceName     name of the service to be talked to. Must not be null.
     * @return								a fresh communication line
     */
        public static CommHelper talkToService(HostConnectionInfo hostConnectionInfo, 
                                           String serviceName) throws GenericXcp {
          return talkToService(hostConnectionInfo, serviceName, DEFAULT_TIMEOUT);
        }

    /**
     * <b>Establishes the communication line to a given service</b>.
     * @param serviceName     name of service to be talked to.
     * @param	timeout						if timeout <= 0 then defaultTimeout is used
     * @param hostConnectionInfo	hostConnectionInfo, which is needed to create the connection. Must not be null.
     *.
     * @return								a fresh communication line
     */
    public static CommHelper talkToService(HostConnectionInfo hostConnectionInfo, 
                                           String serviceName, int timeout) throws GenericXcp
    {
        String logPrefix = "RequestSender::talkToService: ";
        Throwable origXcp = null;	 		//original exception of send service request
        InetAddress ia = null;			//used for debugging	
        String hostname = null;			//used for debugging
        Socket socket = null;           //need it in case of exception for debugging
        Object response = null; 			//holds the return value witch is sent by the server
        CommHelper helper = null;       //for communication with the other host
        
        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT;
            }
    //-------------------------------------------------------------------------------------------	

        //if socket cannot be created or is closed before response is received, an instance of GenericXcp
        //is thrown
        try {
            helper = getCommHelper(hostConnectionInfo,timeout);

            if (_debug) {//fetching ia and hostname for debugging
                socket = helper.getSocket();
                if (socket != null) {
                  ia = socket.getInetAddress();		//get the address of the other host
                  if (ia != null) {
                    hostname = ia.getHostName();
                  }
                }

                System.out.println(logPrefix+ "Sending a TALK_TO_SERVICE request to " + ia + " (hostname " + hostname + ")" +  " for service "  + serviceName);
            }

            helper.sendLine(TALK_TO_SERVICE);
            helper.sendLine(serviceName);

            if (_debug) {
                System.out.println( logPrefix + "Receiving a TALK_TO_SERVICE request to " + ia + " (hostname " + hostname + ")" +  " for service "  + serviceName);
            }

            response = helper.receiveObject();

            if (_debug) {
                System.out.println( logPrefix + "Received the object " 
                         + response.getClass().getName() + " from " + ia + " (hostname " + hostname + ")");
            }

            if (response instanceof GenericXcp) {
                // give up new socket and throw the exception
                // from the other host
                helper.closeConnection();
                throw (GenericXcp) response;
            }

            if (_debug) {
                System.out.println( logPrefix + "Successfully setup a TALK_TO_SERVICE request with " + ia + " (hostname " + hostname + ")" +  " for service "  + serviceName);
            }

            //remove soTimeout; user-defined timeout uninteresting 
            //for synchronous communication
            try {
               helper.getSocket().setSoTimeout(0);
            }
            catch (SocketException e ) {
                // ignore
                }

            // 2 denotes a talk-to-service request
            notifyListeners(hostConnectionInfo, 2);

        }

    //-----------------------------------------------------------------
        catch (Throwable origXcp_) {
            origXcp = origXcp_;
            
            if (_debug) {
                  System.out.println( logPrefix + "(socket == " + socket + ")" + " Failed to setup a TALK_TO_SERVICE request with " + ia + " (hostname " + hostname + ")" +  " for service "  + serviceName+ " origXcp == " + origXcp);
                  System.out.println( logPrefix +"Here is the stacktrace for socket " + socket + " ia " + ia + " (hostname " + hostname + ")" );
                  origXcp.printStackTrace();
            }
        }
        finally {// helper.closeConnection() is for cleanup!
            if ((origXcp != null) && (helper != null)) {
               helper.closeConnection();
            }
        }
    //----------------------------------------------------------------- 
    
        // if an exception occured: augment it or return it else return the helper
        GenericXcp thrown = null;
        String errorOrigin = null;
        
        // No Object was sent back
        if (response == null) {
            errorOrigin = "client.error";
            if ( origXcp instanceof GenericXcp) {
                thrown = (GenericXcp) origXcp;
            }
            else {
                thrown = new GenericXcp(origXcp,"could not send service request");
            }
        
        } else if (response instanceof Throwable) {
            // Exception was sent back:
            // return the exception from the server
            // as inner exception of the GenericXcp
            errorOrigin = "server.error";
            if (response instanceof GenericXcp) {
                thrown = (GenericXcp) response;
            } else {
                thrown = new GenericXcp((Throwable) response, "server returned exception");
            }
        }
    
        // augment if necessary and return result
        if (thrown != null) {
            thrown.put("error.origin", errorOrigin);
            thrown.put("host.connection.info", hostConnectionInfo);
            thrown.put("service.name", serviceName);
            thrown.put("timeout", String.valueOf(timeout));
            throw thrown;
        }
        else {
            return helper;
        }

    }

    /**
     * Get an initialized CommHelper for the given connection info. If a
     * CommHelper can be taken from the pool, it is taken from the pool.
     * Otherwise a new CommHelper is created (by means of creating
     * a new socket). The timeout value is used for socket creation
     * and as the read timeout of the new socket.
     * 
     * @param hostConnectionInfo the connection info to be used to 
     * create the socket for the CommHelper. Must not be null.
     * @param timeout if timeout <= 0 then defaultTimeout is used
     * @return the initalized CommHelper; not null.
     */
    public static CommHelper getCommHelper(HostConnectionInfo hostConnectionInfo,
            int timeout) throws Exception
    {
        return getCommHelper(hostConnectionInfo, timeout, null);
    }

    /**
     * The same for the request of the token: each connection it waits on is registered for the
     * token first, so that cancelRequest closes it; a canceled request throws.
     */
    private static CommHelper getCommHelper(HostConnectionInfo hostConnectionInfo,
            int timeout, RequestToken token) throws Exception
    {

        String logPrefix  = "RequestSender::getCommHelper: ";
        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT;
            }

            // grab from pool or create, if the request fails...
            CommHelper helper = getCommHelperFromPool(hostConnectionInfo.getIPAddress(),
                    hostConnectionInfo.getPortNumber(), token);
        try {
            if (helper == null) {
                Socket s = _socketCreator.createSocket(hostConnectionInfo, timeout);
                if (!useFor(token, s)) {
                    s.close();
                    throw new InterruptedIOException("canceled");
                }

                // make sure the read timeout is set
                s.setSoTimeout(timeout);

                if (_debug) {
                    try {
                        System.out.println(logPrefix + "Got the following socket " + s.getClass().getName());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                helper = new CommHelper();
                helper.initSocket(s);
            }
        }
        // cleanup after catching the exception
        catch (Exception e) {
            if (_debug) {
               e.printStackTrace();
            }
            if (helper != null) {
               helper.closeConnection();
            }
           // rethrow the exception
           throw e;
        }
        return helper;
            
    }

    public static CommHelper getCommHelper(HostConnectionInfo hostConnectionInfo) 
        throws Exception
    {
        return getCommHelper(hostConnectionInfo, DEFAULT_TIMEOUT);
    }


    /**
     * Synchronized to prevent from race condition
     */
    public synchronized static CommHelper getCommHelperFromPool (String ipaddress, int port) {
        return getCommHelperFromPool(ipaddress, port, null);
    }

    /**
     * The same for the request of the token: each pooled connection is registered for the token
     * before its check, so that cancelRequest closes it; after a cancel, null, and the rest stay pooled.
     */
    private synchronized static CommHelper getCommHelperFromPool (String ipaddress, int port, RequestToken token) {
        String key = new StringBuffer().append(ipaddress).append(':').append(port).toString();
        CommHelper helper = null;
        Stack stack = (Stack) _socketPool.get(key);
        
        // if there is no stack, there are no sockets to that host
        if (stack == null) {
            return helper;
        }
        else {
            // check for each socket and close old socket
            CommHelper ch;
            while (stack.isEmpty() == false) {
    
                // try to revive the socket

                ch = (CommHelper) stack.pop();
                if (!useFor(token, ch)) {
                    stack.push(ch);
                    break;
                }
                try {
                    ch.sendLine("Still there?");
                    int soTimeout = ch.getSocket().getSoTimeout();
                    ch.getSocket().setSoTimeout(10000);
                    ch.receiveLine();
                    ch.getSocket().setSoTimeout(soTimeout);
                        helper = ch;
                        break;  //exits the while-loop
                }
                catch (Exception e) {	//if there's no response...
                    ch.closeConnection();
                }
            }		// end while

            if (stack.isEmpty()) {
                _socketPool.remove(key);    //remove key if no element is allocated
            }

        }           // eof else
        
        return helper;
    }

    /**
     * Synchronized to prevent from race condition
     */
    public synchronized static void addCommHelperToPool (String ipaddress, int port, CommHelper helper) {
            String key = new StringBuffer().append(ipaddress).append(':').append(port).toString();
            Stack stack = (Stack) _socketPool.get(key);
            if (stack == null) {
                stack = new Stack();
                _socketPool.put(key, stack);
             }
            stack.push(helper );
    }

    /**
     * Notifies all listeners calling their <code>requestSent()</code> method.
     */
    private static void notifyListeners(HostConnectionInfo hostConnectionInfo, int type) {
        Enumeration e = _listeners.elements();
        RequestListener listener;
        while (e.hasMoreElements()) {
            listener = (RequestListener) e.nextElement();
            listener.requestSent(hostConnectionInfo, type);
        }
    }

    /**
     * Registers the request associated with the given token.
     */
    private static void registerRequest(RequestToken token, Object helper) {
        if (token != null) {
            _activeRequests.put(token, helper);
        }
    }

    /**
     * Registers the connection now used for the request of the token; false when the request
     * was canceled (so it is no longer registered).
     */
    private static boolean useFor(RequestToken token, Object connection) {
        return token == null || _activeRequests.replace(token, connection) != null;
    }

    /**
     * Deregisters a request.
     */
    private static void deregisterRequest(RequestToken token) {
        if (token != null) {
            _activeRequests.remove(token);
        }
    }

    /**
     * Returns true iff a request identified by the given token has
     * been registered.
     */
    private static boolean isRegistered(RequestToken token) {
        if (token != null) {
            return _activeRequests.containsKey(token);
        }
        else {
           return false; 
        }
    }

        private static Hashtable _socketPool = new Hashtable();
        private static Hashtable _activeRequests = new Hashtable();

        private static HCISocketCreator _socketCreator = new HCISocketCreator();

        private static boolean _debug = false;

        public static final String PROCESS_SERVICE_REQUEST = "ProcessServiceRequest";
        public static final String TALK_TO_SERVICE = "TalkToService";


        /**	Default timeout to be used when no timeout is given.
         */
        public static final int DEFAULT_TIMEOUT = 120000;

	private static Vector _listeners = new Vector();

	public static Object sendServiceRequest(String hostname, int port, 
                         String serviceName, Serializable request) throws GenericXcp
		{
			HostConnectionInfo hostConnectionInfo = new HostConnectionInfo	
                                       (hostname, port);	
			return sendServiceRequest(hostConnectionInfo, serviceName, 
                                                   request);
		}

	public static Object sendServiceRequest(String hostname, int port, 
                         String serviceName, Serializable request, int timeout) 
        throws GenericXcp
		{
			HostConnectionInfo hostConnectionInfo = new HostConnectionInfo
                                    (hostname, port);
			return sendServiceRequest(hostConnectionInfo, serviceName, request, timeout);
		}

	public static CommHelper talkToService(String hostname, int port, 
                                           String serviceName) throws GenericXcp
		{
			return talkToService(new HostConnectionInfo(hostname, port), serviceName, DEFAULT_TIMEOUT); 	
		}

	public static CommHelper talkToService(String hostname, int port, 
                            String serviceName, int timeout) throws GenericXcp
		{
			return talkToService(new HostConnectionInfo(hostname, port), serviceName, timeout);
		}

        } // End class
