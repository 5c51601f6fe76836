// Stands in for the us.ihmc.net HTTP-tunnelled socket; nothing creates one here (HCISocketCreator makes plain sockets).
package us.ihmc.net.HTTPSockets;

public class HTTPSocket extends java.net.Socket {
}
