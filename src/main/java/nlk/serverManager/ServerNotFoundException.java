package nlk.serverManager;

/** No entry of the list has the key. */
public class ServerNotFoundException extends Exception {
  public ServerNotFoundException(String key) {
    super("Server not found: " + key);
  }
}
