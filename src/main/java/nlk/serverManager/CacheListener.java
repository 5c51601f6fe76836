package nlk.serverManager;

/** Told by the ServerCache when a cached entry has expired. */
public interface CacheListener {
  void entryHasExpired(ServerEntry se);
}
