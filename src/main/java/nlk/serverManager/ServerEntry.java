/*
 * Holds one listed server: its ServerInfo, the SourceInfo telling how it was found, and the
 * figures the cache keeps about it (last status, last response time, usage rank and location
 * rank). The first constructor starts a fresh entry with default figures, and the second restores
 * them from the cache and marks the source as from the cache. getCopy copies the ServerInfo and
 * SourceInfo through their own getCopy methods. equals compares the temporary flag, the source and
 * a list of ServerInfo fields, while hashCode uses only the key, so equal entries always hash
 * alike.
 */
package nlk.serverManager;

import java.util.Arrays;
import java.util.Collections;

import nlk.cmapSrvLoc.ServerInfo;

/** A listed server: its ServerInfo, how it was found, and the statistics the cache keeps. */
public class ServerEntry {
  /** Location rank: found again raises it by INC up to MAX; not found lowers it; below MIN the entry expires. */
  public static final int MIN_LOCATION_RANK = 1;
  public static final int INC_LOCATION_RANK = 2;
  public static final int MAX_LOCATION_RANK = 10;
  /**
   * A new entry starts at the top rank, so it survives the most misses before it drops below
   * MIN_LOCATION_RANK.
   */
  public static final int DEF_LOCATION_RANK = 10;

  private ServerInfo _serverInfo;
  private SourceInfo _sourceInfo;
  /**
   * Stays "unknown" until a status is stored or one is read from the cache.
   */
  private String _lastStatus = "unknown";
  /**
   * Larger than any measured time, so a server that has never answered compares as the slowest.
   */
  private long _lastResponseTime = Long.MAX_VALUE;
  private long _lastUsageRank = 0;
  private int _lastLocationRank = DEF_LOCATION_RANK;
  private boolean _temporary;

  public ServerEntry(ServerInfo serverInfo, SourceInfo sourceInfo) {
    _serverInfo = serverInfo;
    _sourceInfo = sourceInfo;
  }

  /** An entry read from the cache. */
  public ServerEntry(ServerInfo serverInfo, SourceInfo sourceInfo, String lastStatus, long lastResponseTime,
                     long lastUsageRank, int lastLocationRank) {
    this(serverInfo, sourceInfo);
    // Sets the flag on the SourceInfo object that was passed in, not on a copy, so any other
    // holder of that object sees it as from the cache too.
    sourceInfo._fromCache = true;
    _lastStatus = lastStatus;
    _lastResponseTime = lastResponseTime;
    _lastUsageRank = lastUsageRank;
    _lastLocationRank = lastLocationRank;
  }

  public ServerInfo getServerInfoRef() { return _serverInfo; }

  public void setServerInfoRef(ServerInfo serverInfo) { _serverInfo = serverInfo; }

  public SourceInfo getSourceInfoRef() { return _sourceInfo; }

  public String getServiceType() { return _serverInfo.getServiceType(); }

  public String getKey() { return _serverInfo.getKey(); }

  public String getLastStatus() { return _lastStatus; }

  public long getLastResponseTime() { return _lastResponseTime; }

  public long getLastUsageRank() { return _lastUsageRank; }

  public int getLastLocationRank() { return _lastLocationRank; }

  public void setTemporary(boolean temporary) { _temporary = temporary; }

  public boolean isTemporary() { return _temporary; }

  public String getScope() {
    Object s = _serverInfo.get("scope");
    // Null when the ServerInfo has no "scope" attribute; isScopeAvailable tests exactly this.
    return (s != null) ? s.toString() : null;
  }

  public boolean isScopeAvailable() { return getScope() != null; }

  public ServerEntry getCopy() {
    ServerEntry c = new ServerEntry(_serverInfo.getCopy(), _sourceInfo.getCopy());
    c._lastStatus = _lastStatus;
    c._lastResponseTime = _lastResponseTime;
    c._lastUsageRank = _lastUsageRank;
    c._lastLocationRank = _lastLocationRank;
    c._temporary = _temporary;
    return c;
  }

  /** Equal when the same server is listed with the same data, status and source. */
  public boolean equals(Object o) {
    if (!(o instanceof ServerEntry)) return false;
    ServerEntry e = (ServerEntry)o;
    // Compares the ServerInfo fields through state() rather than the objects themselves, and the
    // statistics are not compared at all, so two entries with different response times can still
    // be equal.
    return e._temporary == _temporary && e._sourceInfo.equals(_sourceInfo) && state(e._serverInfo).equals(state(_serverInfo));
  }

  public int hashCode() { return getKey().hashCode(); }

  private static Object state(ServerInfo si) {
    // Services are turned into a list in their enumeration order, so the same services in another
    // order make the states differ.
    return Arrays.asList(new Object[] {si.getServiceType(), si.getKey(), si.getServerName(), si.getServerOrg(),
      si.getHostName(), si.getServerId(), si.getValidIpAddr(), si.getStatus(), Boolean.valueOf(si.isPreferred()),
      si.getAttributes(), Collections.list(si.getServices()), si.getPackageAddress()});
  }
}
