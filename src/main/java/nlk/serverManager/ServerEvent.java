package nlk.serverManager;

/** A change of the server list: type 1 added, 2 updated (the entry before is not kept), 3 removed. */
public class ServerEvent {
  private ServerEntry _entry;
  private int _type;

  public ServerEvent(ServerEntry entry, int type) {
    this(entry, null, type);
  }

  public ServerEvent(ServerEntry newEntry, ServerEntry oldEntry, int type) {
    _entry = newEntry;
    _type = type;
  }

  public ServerEntry getServerEntry() { return _entry; }

  public int getType() { return _type; }
}
