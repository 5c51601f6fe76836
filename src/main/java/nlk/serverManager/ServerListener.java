package nlk.serverManager;

/** Told of the entries added to, updated in and removed from the list of a service type. */
public interface ServerListener {
  void handleServerEvent(ServerEvent e);
}
