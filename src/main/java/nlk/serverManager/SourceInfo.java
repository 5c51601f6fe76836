package nlk.serverManager;

/** How an entry was found: by broadcast (service location), Directory of Places, by hand; and if it came from the cache. */
public class SourceInfo implements Cloneable {
  private boolean _broadcast;
  private boolean _userAdded;
  boolean _fromCache;

  public void setFoundViaUserAdded(boolean userAdded) { _userAdded = userAdded; }

  public boolean isFoundViaUserAdded() { return _userAdded; }

  public void setFoundViaBroadcast(boolean broadcast) { _broadcast = broadcast; }

  public boolean isFoundViaBroadcast() { return _broadcast; }

  /** No entry is found through a Directory of Places here. */
  public boolean isFoundViaDirPlaces() { return false; }

  public boolean isFromCache() { return _fromCache; }

  public SourceInfo getCopy() {
    try {
      return (SourceInfo)clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public boolean equals(Object o) {
    if (!(o instanceof SourceInfo)) return false;
    SourceInfo s = (SourceInfo)o;
    return s._broadcast == _broadcast && s._userAdded == _userAdded && s._fromCache == _fromCache;
  }

  public int hashCode() { return (_broadcast ? 1 : 0) + (_userAdded ? 4 : 0) + (_fromCache ? 8 : 0); }
}
