package nlk.serverManager;

/** Proxied or tunnelled connections to servers; this build connects directly, so there is nothing to forget. */
public class ProxyConnection {
  public static void clearCache() {
  }
}
