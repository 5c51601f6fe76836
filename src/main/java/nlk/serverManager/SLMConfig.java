package nlk.serverManager;

import edu.cyverix.utils.AppSettings;

import java.util.StringTokenizer;

import us.ihmc.slp.ServiceLocationManager;

/**
 * The server list's settings: slm.cache.file (the cache file, default servercache.xml in the working
 * directory), slm.scopes, slm.default.scopes, slm.ds.list, slm.default.ds.list, slm.nonEnabledDoPs,
 * slm.secure.mode, slm.offline, slm.ping.timeouts (ms per try, comma-separated) and the service
 * location settings slp.port, slp.hosts, slp.wait, which also set up the agent of this process.
 */
public class SLMConfig {
  /** The scope of places.txt entries and of servers that name none. */
  public static final String DEFAULT_PUBLIC_SCOPE = "DEFAULT";

  private AppSettings _settings;

  public SLMConfig(AppSettings settings) {
    _settings = settings;
    ServiceLocationManager.getLocator(settings);
  }

  public String getCacheFilePathname() { return _settings.getProperty("slm.cache.file", "servercache.xml"); }

  public boolean getSecureMode() { return Boolean.valueOf(_settings.getProperty("slm.secure.mode", "false")).booleanValue(); }

  public void setSecureMode(boolean secureMode) { _settings.setProperty("slm.secure.mode", String.valueOf(secureMode)); }

  public boolean isOffline() { return Boolean.valueOf(_settings.getProperty("slm.offline", "false")).booleanValue(); }

  public void setAgentInfo(String agentInfo) { _settings.setProperty("slp.agentInfo", agentInfo); }

  public String getScopeList() { return _settings.getProperty("slm.scopes", getDefaultScopeList()); }

  public void setScopeList(String scopeList) { _settings.setProperty("slm.scopes", scopeList); }

  public String getDefaultScopeList() { return _settings.getProperty("slm.default.scopes", DEFAULT_PUBLIC_SCOPE); }

  public String getDSList() { return _settings.getProperty("slm.ds.list", getDefaultDSList()); }

  public void setDSList(String dsList) { _settings.setProperty("slm.ds.list", dsList); }

  public String getDefaultDSList() { return _settings.getProperty("slm.default.ds.list", ""); }

  public String getNonEnabledDoPs() { return _settings.getProperty("slm.nonEnabledDoPs", ""); }

  public void setNonEnabledDoPs(String nonEnabledDoPs) { _settings.setProperty("slm.nonEnabledDoPs", nonEnabledDoPs); }

  public int getSLPPort() { return Integer.parseInt(_settings.getProperty("slp.port", "427")); }

  public int[] getPingTimeouts() {
    StringTokenizer st = new StringTokenizer(_settings.getProperty("slm.ping.timeouts", "2000,5000"), ", ");
    int[] t = new int[st.countTokens()];
    for (int i = 0; i < t.length; i++)
      t[i] = Integer.parseInt(st.nextToken());
    return t;
  }
}
