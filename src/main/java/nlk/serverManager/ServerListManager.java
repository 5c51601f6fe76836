package nlk.serverManager;

import edu.cyverix.io.RequestListener;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.utils.AppSettings;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.util.TaskManager;

import us.ihmc.slp.ServiceLocationManager;
import us.ihmc.slp.util.ServiceInfo;
import us.ihmc.slp.util.ServiceInfoAttribute;
import us.ihmc.slp.util.ServiceLocator;
import us.ihmc.util.ThreadPool;

/**
 * Provides a list of servers and notifies other objects when the list has changed.
 * This class implements the singleton pattern. Before using this class, the
 * <code>init()</code> method must be called once to configure the ServerListManager:
 * <pre>ServerListManager.init(settings);</pre>
 *
 * After initialization, <code>getInstance()</code> method can be used to get an instance
 * of this class.
 *
 * The SLM keeps in memory or loads from a local cache a list of servers for each service type.
 * This list gets updated by two separate processes:
 *
 * 1) location: a list of servers for a given service type is obtained from a locator service
 *              using this process.
 * 2) status: the status for each server entry in the list is checked using
 *            this process. If a server is not available, then it is marked as "down".
 */

public class ServerListManager implements CacheListener, RequestListener {

  /** Default cache lifetime: 48 hours. */
  public static final long CACHE_LIFETIME = 1000L * 60L * 60L * 48L;
  /** 15 minutes. */
  public static final long CACHE_TASK_PERIOD = 1000L * 60L * 15L;
  /** 5 minutes. */
  public static final long CACHE_TASK_DELAY = 1000L * 60L * 5L;

  private static final int INTERNAL_VERSION = 1;
  private static final int PUBLIC_VERSION = 2;
  private static final int COMMERCIAL_VERSION = 3;

  private static final int BUILD_VERSION = 1;
  /** Max number of threads when application is in background.*/
  private static final int MAX_INITIAL_SIZE = 2;
  /** Max number of milliseconds an idle thread stays alive. */
  private static final int MAX_THREAD_IDLE_TIME = 1000;

  public static final boolean DEBUG = true;
  /** Cmap V3. */
  public static final String CMAPV3_SERVICE_TYPE = "cmapV3";
  /** Wordnet Service. */
  public static final String WORDNET_SERVICE_TYPE = "wordnetService";
  /** Indexer. */
  public static final String INDEXER_SERVICE_TYPE = "indexer";
  /** Web search server v2. */
  public static final String WEBSEARCH_SERVICE_TYPE = "wsServerV2";

  protected static final boolean SHOW_TRYING_STATUS_ON_PING_TASK = true;
  protected static final boolean PREFERRED_LIST_MODE = true;
  protected static final boolean EXPIRE_CACHE_ENTRIES = true;

  private static ServerListManager _serverListManager;

  private static boolean _inited = false;

  private static boolean _inited2 = false;

  private static Vector _delayedRegs = new Vector();

  private static AppSettings _settings;

  private boolean _cacheLoaded = false;

  private SLMConfig _slmConfig;

  private Hashtable _serverLists;

  /** The SLM creates a task for each service type to update the server list. */
  private TaskManager _locationTaskManager;

  /** The SLM creates a task for each service type to update the server status. */
  private TaskManager _statusTaskManager;

  private ListenerListManager _listenerListManager;

  /** Thread pool for SLM tasks. */
  private ThreadPool _threadPool;
  private int        _maxThreadPoolSize;

  /** Auxiliary thread pool. */
  private ThreadPool _auxThreadPool;
  private ServerCache _serverCache;

  /** When true, only secure servers can be added to the list. */
  private boolean _secureMode;

  /** When true, the status of all servers in the list will be down. */
  private boolean _offlineMode;

  /** Whether this SLM is in background or not. */
  private boolean _bgMode;

  /** Service types whose default list has already been loaded. */
  private Vector _loadedDefs;

  private boolean _locationEnabled;
  private boolean _statusEnabled;
  private boolean _cacheEnabled;

  /**
   * Makes sure <code>init()</code> is called by all clients.
   */
  private ServerListManager() throws Exception {
    // for debug options
    setDebugOptions();

    // load all settings
    _slmConfig = new SLMConfig(_settings);

    _serverLists = new Hashtable();

    _listenerListManager = new ListenerListManager();
    _locationTaskManager = new TaskManager();
    _statusTaskManager = new TaskManager();

    // The listed Windows versions get a pool of 3 threads; every other system gets 20.
    if (isWindowsXP())
      _maxThreadPoolSize = 3;
    else
      _maxThreadPoolSize = 20;

    // Starting in background mode ensures that setBackgroundMode(false) below sees a transition
    // and grows the pool from MAX_INITIAL_SIZE to _maxThreadPoolSize.
    _bgMode = true;

    _threadPool = new ThreadPool("SLM_ThreadPool", 1, MAX_INITIAL_SIZE,
                                  MAX_THREAD_IDLE_TIME, true, 4);
    _auxThreadPool = new ThreadPool("SLM_AuxThreadPool", 1, MAX_INITIAL_SIZE,
                                  MAX_THREAD_IDLE_TIME, true, 4);

    long cacheLifetime = CACHE_LIFETIME;
    String cacheFilePathname = _slmConfig.getCacheFilePathname();

    _serverCache = new ServerCache(cacheFilePathname, cacheLifetime, this);

    _secureMode = _slmConfig.getSecureMode();
    _offlineMode = _slmConfig.isOffline();

    setBackgroundMode(false);
    RequestSender.addRequestListener(this);

    _loadedDefs = new Vector();
  }

  /**
   * Must be called by every client before getInstance().
   *
   * @param settings The settings where the properties for this ServerListManager are located.
   */
  public static void init(AppSettings settings) {
    // Stage 1 stores the settings, which getInstance needs. Stage 2 replays listener registrations
    // queued before it.
    init1(settings);
    init2();
  }

  public static void init1(AppSettings settings) {
    String loc = "init1:: ";

    if (_inited) {
      log(loc + "ServerListManager is already initialized (stage 1).");
      return;
    }

    _inited = true;

    if (settings == null)
      throw new NullPointerException("settings");

    _settings = settings;

    log(loc + "Init stage 1 completed.");
  }

  public static void init2() {
    String loc = "init2:: ";

    // A repeated call only logs. The queue is empty after the first replay, so nothing is
    // registered twice.
    if (_inited2)
      log(loc + "ServerListManager is already initialized (stage 2).");

    _inited2 = true;

    if (_delayedRegs.size() > 0) {
      log(loc + "Init stage 2: registering listeners...");

      ServerRegInfo sri;
      for (Enumeration e = _delayedRegs.elements(); e.hasMoreElements();) {
        sri = (ServerRegInfo)e.nextElement();
        // Queued registrations come from an instance method, so the singleton already exists here.
        _serverListManager.addServerListener(sri.serviceType(), sri.serverListener(), sri.locationPeriod(), sri.statusPeriod());
      }
      _delayedRegs.clear();
    } else {
      log(loc + "Init stage 2: no pending registrations.");
    }

    log(loc + "Init stage 2 completed.");
  }

  public static synchronized ServerListManager getInstance() throws Exception {
    // Only stage 1 is required. The instance is created lazily under the class lock.
    if (!_inited)
      throw new Exception("ServerListManager hasn't been initialized. Call init() first.");

    if (_serverListManager == null)
      _serverListManager = new ServerListManager();

    return _serverListManager;
  }

  public static boolean isPublicVersion() {
    return INTERNAL_VERSION == PUBLIC_VERSION;
  }

  public static boolean isCommercialVersion() {
    return INTERNAL_VERSION == COMMERCIAL_VERSION;
  }

  public static boolean isInternalVersion() {
    return true;
  }

  /**
   * Sets the agentInfo in SLMConfig.
   */
  public void setAgentInfo(String agentInfo) {
    _slmConfig.setAgentInfo(agentInfo);
  }

  public void setLocationEnabled(boolean enabled) {
    _locationEnabled = enabled;
  }

  public boolean isLocationEnabled() {
    return _locationEnabled;
  }

  /**
   * Returns a list of currently discovered valid services from the SLP network.
   * This call is blocking.
   * @param serviceType The service type
   * @return A list of currently discovered valid services
   */
  public Enumeration getListOfServers(String serviceType) throws Exception {
    String loc = "getListOfServers:: ";

    // if not allowed to get list of servers or if in offline mode, then
    // return an empty list
    if (!isLocationEnabled() || isOffline()) {
      log(loc + "Returning an empty list because online mode is turned off or location is disabled.");
      return new Vector(0).elements();
    }

    log(loc + "Get list of servers from SLP for service type " + serviceType);

    String scopeList = _slmConfig.getScopeList();
    if (scopeList != null) {
      log(loc + "Scope: " + scopeList);
      Vector scopeListVector = getScopeListVector();
      // Results are converted lazily as the enumeration is read. Without a scope list, the SLP
      // configuration's default scope is used.
      return new ServerInfoEnumeration(ServiceLocator.getListOfServices(serviceType, scopeListVector));
    } else {
      log(loc + "Use default scope from the SLP configuration file.");
      return new ServerInfoEnumeration(ServiceLocator.getListOfServices(serviceType));
    }
  }

  /**
   * Returns a list of cached servers.
   * @param serviceType The service type.
   * @return A list of cached servers.
   */
  public Enumeration getCachedListOfServers(String serviceType) {
    Vector v = new Vector();

    Enumeration e = getServerEntries(serviceType);
    while (e.hasMoreElements())
      v.add(((ServerEntry)e.nextElement()).getServerInfoRef());

    return v.elements();
  }

  /**
   * Returns a list of cached servers. Each entry is a copy.
   * @return A list of cached servers.
   */
  public Enumeration getCachedListOfServerEntries(String serviceType) {
    Vector v = new Vector();

    Enumeration e = getServerEntries(serviceType);
    while (e.hasMoreElements())
      v.add(((ServerEntry)e.nextElement()).getCopy());

    return v.elements();
  }

  /**
   * Sets a list of comma-separated scopes.
   * @param scopeList A list of comma-separated scopes.
   */
  public synchronized void setScopeList(String scopeList) {
    // Pending pool work is discarded before entries outside the new scopes are removed.
    log("setScopeList:: " + "Set scope list to: " + scopeList);
    _slmConfig.setScopeList(scopeList);
    // removes entries in the thread pool
    _threadPool.clear();
    // removes servers that are not in the scope list
    removeAllServersByScope(getScopeListVector());
  }

  /**
   * Gets a list of comma-separated scopes.
   * @return A list of comma-separated scopes.
   */
  public String getScopeList() {
    return _slmConfig.getScopeList();
  }

  /**
   * Gets the default list of comma-separated scopes.
   * @return A list of comma-separated scopes.
   */
  public String getDefaultScopeList() {
    return _slmConfig.getDefaultScopeList();
  }

  /**
   * Gets the scope list used to submit a new SLP query.
   * @return A list of comma-separated scopes
   */
  public Vector getScopeListVector() {
    return stringListToVector(getScopeList());
  }

  public synchronized boolean getSecureMode() {
    return _secureMode;
  }

  /**
   * Sets secure mode.
   * @param secureMode True or false.
   */
  public synchronized void setSecureMode(boolean secureMode) {
    // if secure mode changes from false to true
    if (!_secureMode) {
      // set secure mode to true
      if (secureMode) {
	_secureMode = secureMode;
        _slmConfig.setSecureMode(secureMode);
	// removes servers that are not secure
	removeAllInsecureServers();
      }
    } else if (!secureMode) {
      _slmConfig.setSecureMode(secureMode);
      _secureMode = secureMode;
      refreshAll(true, false);
    }
  }

  /**
   * Sets the DS list.
   * @param dsList The DS list.
   */
  public void setDSList(String dsList){
    _slmConfig.setDSList(dsList);
  }

  /**
   * Gets the DS list.
   * @return The DS list.
   */
  public String getDSList() {
    return _slmConfig.getDSList();
  }

  /**
   * Sets the servers which are not enabled but are advertised in the DoP.
   * @param nonEnabledDoPs The servers which are not enabled but are advertised in the DoP.
   */

  public void setNonEnabledDoPs(String nonEnabledDoPs){
    _slmConfig.setNonEnabledDoPs(nonEnabledDoPs);
  }
  /**
   * Gets the servers which are not enabled but are advertised in the DoP.
   * @return The servers which are not enabled but are advertised in the DoP.
   */
  public String getNonEnabledDoPs() {
    return _slmConfig.getNonEnabledDoPs();
  }
  /**
   * Gets the DS list from Settings.
   * @return The DS list.
   */
  public String getDefaultDSList() {
    return _slmConfig.getDefaultDSList();
  }

  /**
   * Provides access to the SLP port.
   * @return The SLP port.
   */
  public int getSLPPort(){
    return _slmConfig.getSLPPort();
  }

  /**
   * Tells the SLM to cache a list of servers for the given <code>serviceType</code>.
   * A timer will be created for calling <code>loadInitialList()</code> and
   * for resolving new servers by using <code>getListOfServers()</code>.
   * @param serviceType The new service type
   */
  public void cacheList(String serviceType, long locationPeriod, long statusPeriod) {
    addServerListener(serviceType, new MyServerListenerImpl(), locationPeriod, statusPeriod);
  }

  static class MyServerListenerImpl implements ServerListener {
      public void handleServerEvent(ServerEvent se) {
      }
  }

  /**
   * Tells the SLM to cache a list of servers for the given <code>serviceType</code>.
   * A timer will be created for calling <code>loadInitialList()</code> and
   * for resolving new servers by using <code>getListOfServers()</code>.
   * @param serviceType The new service type
   * @param locationPeriod The initial period for the location task timer.
   * @param statusPeriod The period for the status task timer.
   */
  public void addServerListener(final String serviceType, ServerListener serverListener, final long locationPeriod, final long statusPeriod) {
    String loc = "addServerListener:: ";

    // Before stage 2 the registration is only queued, and no list or task is created. init2
    // completes it later.
    if (!_inited2) {
      log(loc + "Registration will not be completed until stage 2 of initilization.");
      _delayedRegs.addElement(new ServerRegInfo(serviceType, serverListener, locationPeriod, statusPeriod));
      return;
    }
    log(loc + "Add server listener " + serverListener + ", service type: " + serviceType);
    // This is computed before adding, so only a listener new for this type gets replayed "added"
    // events for every current entry.
    boolean firstTime = !_listenerListManager.isRegistered(serverListener, serviceType);

    // Add new listener.
    // We accept more than one listener for the same service type so
    // just add the listener even if it is already used.
    _listenerListManager.addServerListener(serviceType, serverListener, locationPeriod, statusPeriod);

    synchronized (_serverLists) {
      // create service type if it doesn't exist yet
      ServerList serverList = getServerList(serviceType);
      if (serverList == null) {
        serverList = new ServerList(serviceType);
        _serverLists.put(serviceType, serverList);
      }

      // If new listener, notify it with all currently available servers in the list
      if (firstTime) {
	Enumeration e = serverList.elements();
	while (e.hasMoreElements())
          notifyListener(serverListener, new ServerEvent((ServerEntry)e.nextElement(), 1));
      }
    }

    // loads the initial list and starts the location and status tasks
    Runnable o = new Runnable() {
      public void run() {
        // This runs on its own thread. The initial list loads first, and the tasks are scheduled
        // after it. A negative location period disables location, zero runs it once now, and a
        // positive value repeats it with no initial delay. Status runs only for a positive period,
        // first after one full period.
        loadInitialList(serviceType, false);

	// Init location task.
	if (isLocationEnabled() && locationPeriod >= 0) {
	  LocationTask locationTask = new LocationTask(ServerListManager.this, serviceType);
	  if (locationPeriod > 0) {
	    _locationTaskManager.schedule(locationTask, 0, locationPeriod);
	    log("addServerListener:: Location task created: " + toSeconds(locationPeriod) + " seconds.");
	  } else
	    _locationTaskManager.scheduleNow(locationTask);
	} else
	  log("addServerListener:: LocationTimer is disabled. No location task was created.");

	// Init status task.
	if (_statusEnabled && statusPeriod > 0) {
	  StatusTask statusTask = new StatusTask(ServerListManager.this, serviceType, false);
	  _statusTaskManager.schedule(statusTask, statusPeriod, statusPeriod);
	  log("addServerListener:: Status task created: " + toSeconds(statusPeriod) + " seconds.");
        } else
	  log("addServerListener:: StatusTimer is disabled. No status task was created.");
      }
    };

    new Thread(o).start();

  }

  /**
   * Removes a server listener and corresponding tasks if there are no more
   * listeners registered for a specific service type.
   * @param serviceType The service type
   * @param serverListener The server listener to be unregistered
   */
  public void removeServerListener(String serviceType, ServerListener serverListener) {
    String loc = "removeServerListener:: ";

    log(loc + "Remove listener: " + serverListener + ", service type: " + serviceType);

    // Tasks are cancelled only when the last listener for the type is gone. The list entries
    // remain.
    _listenerListManager.removeServerListener(serviceType, serverListener);

    if (!_listenerListManager.hasListeners(serviceType)) {
      log(loc + "Canceling all tasks for listener: " + serverListener);
      _locationTaskManager.cancelTask(serviceType);
      _statusTaskManager.cancelTask(serviceType);
    }
  }

  /**
   * Sets the background mode. In background mode the thread pool is reduced
   * to <code>MAX_INITIAL_SIZE</code> threads.
   *
   * @param backgroundMode True to switch to background mode, false otherwise.
   */
  public void setBackgroundMode(boolean backgroundMode) {
    // The pool is resized only on an actual mode change.
    if (_bgMode) {
       if (!backgroundMode) {
          _bgMode = false;
          _threadPool.setSize(_maxThreadPoolSize);
       }
    } else {
      if (backgroundMode) {
        _bgMode = true;
        _threadPool.setSize(MAX_INITIAL_SIZE);
      }
    }
  }

  /**
   * Gets the background mode.
   * @return The background mode.
   */
  public boolean getBackgroundMode() {
    return _bgMode;
  }

  /**
   * Adds a new entry to the list. It assumes that the entry was obtained through
   * user-added mechanism (not from SLP or DS).
   * @param serverInfo The server information.
   */
  public void addServer(ServerInfo serverInfo) {
    addServer(serverInfo, false);
  }

  /**
   * Adds a new entry to the list, temporary if requested. It assumes that the entry
   * was obtained through user-added mechanism (not from SLP or DS).
   * @param serverInfo The server information.
   */
  public synchronized void addServer(ServerInfo serverInfo, boolean temporary) {
    String loc = "addServer:: ";

    // A server reachable on one of this host's own addresses is stored as 127.0.0.1.
    serverInfo = checkForLocalServerInfo(serverInfo);
    log(loc + "Add server: " + serverInfo.getKey() + ":" + serverInfo.getWebserverPortNumber());

    // add the entry
    SourceInfo sourceInfo = new SourceInfo();
    // Temporary entries are listed but never written to the cache, because the notify methods skip
    // them.
    sourceInfo.setFoundViaUserAdded(true);
    ServerEntry se = new ServerEntry(serverInfo, sourceInfo);
    se.setTemporary(temporary);
    addServer(se);
  }

  /**
   * Removes a server from the list. Even if the server was originally user-added,
   * it is removed.
   * @param serverInfo The server information.
   */
  public void removeServer(ServerInfo serverInfo) {
    log("removeServer:: " + serverInfo.getKey());

    // get the entry
    ServerEntry se = getServerEntryByServerId(serverInfo.getServiceType(), serverInfo.getServerId());
    if (se != null)
      removeServerEntry(se, true);
  }

  /**
   * Removes all entries from the SLM for a serviceType.
   * Even if servers were originally user-added, they get removed.
   * @param serviceType The service type.
   */
  public void removeAllServers(String serviceType) {
    log("removeAllServers:: " + serviceType);
    ServerList sl = getServerList(serviceType);
    // Forced removal also drops each entry from the cache, then the list for the type itself is
    // discarded.
    if (sl != null)
      for (Enumeration e = sl.elements(); e.hasMoreElements();)
	removeServerEntry((ServerEntry)e.nextElement(), true);
    _serverLists.remove(serviceType);
  }

  /**
   * Removes all entries from the list that are not in the list of scopes.
   * @param scopes Vector of scopes
   */
  public void removeAllServersByScope(Vector scopes) {
    for (Enumeration e = _serverLists.keys(); e.hasMoreElements();)
      removeAllServersByScope((String)e.nextElement(), scopes);
  }

  /**
   * Removes all entries from the list that are not secure.
   */
  public void removeAllInsecureServers() {
    // Forced so user-added entries go too, but unCache is false so they stay in the cache.
    ServerEntry se;
    for (Enumeration e = _serverLists.keys(); e.hasMoreElements();) {
      for (Enumeration g = getServerEntries((String)e.nextElement()); g.hasMoreElements();) {
        se = (ServerEntry)g.nextElement();
        if (!se.getServerInfoRef().secureModeSupported())
	  removeServerEntry(se, true, false);
      }
    }
  }

  /**
   * Removes entries not in the list of scopes. This may be invoked when changing
   * scope list. User-added entries are kept.
   */
  public void removeAllServersByScope(String serviceType, Vector scopes) {
    log("removeAllServersByScope:: " +
        "Remove all servers " + serviceType + " that don't belong to scope: " + scopes);

    ServerEntry se;
    // A null scope counts as outside the list. Removal is not forced, so user-added entries stay
    // and nothing is uncached.
    for (Enumeration e = getServerEntries(serviceType); e.hasMoreElements();) {
      se = (ServerEntry)e.nextElement();
      if (se.getScope() == null || !containsScope(se, scopes))
        removeServerEntry(se, false);
    }
  }

  /**
   * Removes an expired entry from the list only if it was not added by user,
   * its status is not up and it is not preferred.
   * @param se The entry.
   */
  public void entryHasExpired(ServerEntry se) {
    String loc = "entryHasExpired:: ";

    // Called by the cache on expiry. Only entries that are not user-added, not "up" and not
    // preferred are removed, from both the list and the cache.
    if (!se.getSourceInfoRef().isFoundViaUserAdded() &&
        !se.getServerInfoRef().getStatus().equals("up") &&
	!(se.getServerInfoRef().isPreferred())) {
      log(loc + "Cached entry has expired: " + se.getKey());
      removeServerEntry(se, false, true);
    }
  }

  /**
   * Forces all entries in the list to be updated by running the
   * location and pinger tasks associated to the given <code>serviceType</code> ASAP.
   * @param serviceType The new service type
   */
  public void refresh(String serviceType) {
     refresh(serviceType, true, true);
  }

  /**
   * Forces all entries in the list to be updated by running the
   * location and pinger tasks associated to the given <code>serviceType</code> ASAP.
   * @param serviceType The new service type
   */
  public void refresh(String serviceType, boolean location, boolean status) {
    String loc = "refresh:: ";

    // Requires stage 2. The cache file is read synchronously, while the entries are added on a
    // separate thread.
    if (!_inited2) {
      log(loc + "operation cannot be performed before stage 2 of initialization.");
      return;
    }

    log(loc + "Refresh " + serviceType);
    ProxyConnection.clearCache();

    // Without the following line, the cached entries wouldn't be displayed
    // immediately when refresh is called.
    loadInitialList(serviceType, true);

    LocationTask locationTask = new LocationTask(this, serviceType, location);
    _locationTaskManager.scheduleNow(locationTask);

    StatusTask statusTask = new StatusTask(this, serviceType, status);
    _statusTaskManager.scheduleNow(statusTask);
  }

  /**
   * Forces all entries in the list to be updated by running the
   * location and pinger tasks associated to all service types ASAP.
   */
  public void refreshAll() {
     refreshAll(true, true);
  }

  /**
   * Forces all entries in the list to be updated by running the
   * location and pinger tasks associated to all service types ASAP.
   */
  public void refreshAll(boolean location, boolean status) {
    log("refreshAll:: " + "Refresh all.");

    for (Enumeration e = _serverLists.keys(); e.hasMoreElements();)
      refresh((String)e.nextElement(), location, status);
  }

  /**
   * Sets the preferred field of an entry for the given serviceType.
   * If this is invoked to set a server as preferred, then a ping task is
   * created if the status of the entry is not &quot;up&quot;.
   * @param serviceType The service type of the entry to be updated.
   * @param entry The entry to be updated.
   * @param preferred The new value for the preferred field.
   */
  public void setPreferred(String serviceType, ServerEntry entry, boolean preferred) {
    // Only acts when the flag actually changes (the XOR). listedEntry is the live entry that
    // receives a new ServerInfo copy. previousEntry is the snapshot taken before the change, and it
    // is passed as the previous value in the event.
    ServerEntry listedEntry = getServerEntry(serviceType, entry.getKey());

    if (listedEntry != null && (listedEntry.getServerInfoRef().isPreferred() ^ preferred)) {
      ServerEntry previousEntry = listedEntry.getCopy();
      ServerInfo serverInfo = listedEntry.getServerInfoRef().getCopy();
      serverInfo.setPreferred(preferred);
      listedEntry.setServerInfoRef(serverInfo);
      notifyServerUpdated(listedEntry, previousEntry);

      // if we are setting preferred to true and the server is not up, then run the task
      if (preferred && !listedEntry.getServerInfoRef().getStatus().equals("up")) {
	PingerTask pt = PingerTaskFactory.createPingerTask(this, listedEntry, getTimeoutArray());
	pt.setRefreshing(true);
	pt.go();
      }
    }
  }

  /**
   * Invokes <code>checkStatus(ServerEntry)</code> using <code>serverInfo.getKey()</code>
   * as the key.
   * @param serverInfo The server information.
   */
  public void checkStatus(ServerInfo serverInfo) {
      if (containsServer(serverInfo.getServiceType(), serverInfo.getKey()))
        checkStatus(getServerEntry(serverInfo.getServiceType(), serverInfo.getKey()));
  }

  /**
   * Checks the status of a server entry by executing a &quot;pinger&quot;.
   * When entry's status changes, the listeners are notified.
   * @param se The entry that contains the server information (serviceType and key)
   * of the server whose status is going to be checked.
   */
  public void checkStatus(ServerEntry se) {
    if (se == null)
      throw new NullPointerException("se");

    PingerTask pt = PingerTaskFactory.createPingerTask(this, se, getTimeoutArray());
    pt.setRefreshing(true);
    pt.go();
  }

  /**
   * Loads servers from the default and ServerCache list and adds them to the list.
   * @param background If true, the operation is performed using a thread
   *                   and the method returns immediately.
   */
  public void loadInitialList(final String serviceType, boolean background) {
    String loc = "loadCache:: ";

    log(loc + "Load cached entries for service type " + serviceType);
    // the cache file is loaded only once
    synchronized (this) {
      // The cache file is read at most once per instance, whatever the service type.
      if (!_cacheLoaded) {
        _serverCache.loadFromFile();
	_cacheLoaded = true;
      }
    }

    Runnable r = new Runnable() {
      public void run() {
	// add each element to the real list
	if (_cacheEnabled) {
	  Enumeration e = _serverCache.getCachedServerEntries(serviceType);
	  while (e.hasMoreElements()) {
	    ServerEntry se = (ServerEntry)e.nextElement();

	    // first, add it to the most popular list
	    // note that this call is not synchronized to _serverLists
            ServerStats.addToMostUsedList(se);

            // then add it to the real list
            if (!containsServer(serviceType, se))
              addServer(se, true);
          }
	}

        // adds default list if hasn't been added yet
	synchronized (_loadedDefs) {
	  if (!_loadedDefs.contains(serviceType)) {
	    // The type is recorded before loading, so the default list is added at most once per service
	    // type.
	    _loadedDefs.addElement(serviceType);
            loadDefaultList(serviceType);
	  }
	}
      }
    };
    if (background) {
      Thread t = new Thread(r);
      t.setName("SLM_LoadCacheThread");
      t.start();
    } else
      r.run();
  }

  /**
   * Loads the default list of servers for the given service type and adds them to
   * the server list.
   * @param serviceType The service type.
   */
  public void loadDefaultList(String serviceType) {
    // add the entries from the default list
    ServerEntry se;
    for (Enumeration e = DefaultList.getDefaultListOfServers(serviceType); e.hasMoreElements();) {
      se = (ServerEntry)e.nextElement();
      // The second check may resolve host names and block for up to 1.5 seconds per listed entry.
      if (!containsServer(serviceType, se) && !containsServer2(serviceType, se))
        addServer(se, true);
    }
  }

  /**
   * Removes expired entries and saves the server list into a file.
   */
  public void saveCache() {
    log("Cleaning cache.");
    // Expired entries are purged for every listed type before the cache is written.
    for (Enumeration e = _serverLists.keys(); e.hasMoreElements();) {
      String serviceType = (String)e.nextElement();
      _serverCache.checkExpiredEntries(serviceType);
    }
    log("Saving cache.");
    _serverCache.persistChange();
  }

  /**
   * Sets the offline mode. If true, the status of all servers in the list will be down.
   * @param offlineMode If true, the status of all servers in the list will be down.
   */
  public synchronized void setOfflineMode(boolean offlineMode) {
    _offlineMode = offlineMode;

    // sets SLP agent
    try {
        // A failure to switch the SLP agent is only printed. The refresh still runs under the new
        // mode.
        ServiceLocationManager.getLocator(null).setOnlineMode(!_offlineMode);
    }
    catch (Exception e) {
        e.printStackTrace();
    }

    // check changes with the new mode
    refreshAll(true, true);
  }

  /**
   * Gets the value of offline mode. If true, the status of all servers in
   * the list is down.
   * @return The value of offline mode. If true, the status of all servers in
   *  the list is down.
   */
  public synchronized boolean isOffline() {
    return _offlineMode;
  }

  // RequestListener method

  /**
   * Notifies this listener <code>(ServerListManager)</code> when a new request is going to
   * be sent so this manager can update the last usage rank for the entry
   * identified by <code>hci</code>.
   *
   * @param hci The host connection information.
   * @param priority The priority value of this request. Only requests with priority 1
   * update the last usage rank for the entry.
   */
  public void requestSent(HostConnectionInfo hci, int priority) {
     // Only priority-1 requests carrying a "serviceType" attribute for a listed entry update the
     // usage rank.
     if (priority == 1) {
        String serviceType = (String)hci.get("serviceType");
        if (serviceType != null) {
           ServerEntry se = getServerEntry(serviceType, hci.getKey());
           if (se != null)
             _serverCache.updateLastUsageRank(se);
        }
     }
  }

  /**
   * Indicates whether the information of a server was found through
   * broadcast. If not found, then a ServerNotFoundException is thrown.
   * @param serverInfo The server information
   * @return True is the server was found through broadcast, false otherwise.
   * @exception ServerNotFoundException If server to be located doesn't exist.
   */
  public boolean isFoundViaBroadcast(ServerInfo serverInfo) throws ServerNotFoundException {
    ServerEntry se = getServerEntry(serverInfo.getServiceType(), serverInfo.getKey());
    // An unknown key throws instead of returning false.
    if (se == null)
      throw new ServerNotFoundException(serverInfo.getKey());
    return se.getSourceInfoRef().isFoundViaBroadcast();
  }

  /**
   * Indicates whether the information of a server was user added. If not found,
   * then a ServerNotFoundException is thrown.
   * @param serverInfo The server information
   * @return True is the server was user added, false otherwise.
   * @exception ServerNotFoundException If server to be located doesn't exist.
   */
  public boolean isFoundViaUserAdded(ServerInfo serverInfo) throws ServerNotFoundException {
    ServerEntry se = getServerEntry(serverInfo.getServiceType(), serverInfo.getKey());
    if (se == null)
      throw new ServerNotFoundException(serverInfo.getKey());
    return se.getSourceInfoRef().isFoundViaUserAdded();
  }

  /**
   * Indicates whether the information of a server was found through
   * Directory of Places. If not found, then a ServerNotFoundException is thrown.
   * @param serverInfo The server information
   * @return True is the server was found through Directory of Places, false otherwise.
   * @exception ServerNotFoundException If server to be located doesn't exist.
   */
  public boolean isFoundViaDirectoryOfPlaces(ServerInfo serverInfo) throws ServerNotFoundException {
    ServerEntry se = getServerEntry(serverInfo.getServiceType(), serverInfo.getKey());
    if (se == null)
      throw new ServerNotFoundException(serverInfo.getKey());
    return se.getSourceInfoRef().isFoundViaDirPlaces();
  }

  /////////////////////////////////////////////////////////////////
  // PROTECTED METHODS
  /////////////////////////////////////////////////////////////////

  /**
   * Gets an array of timeouts to be used when executing the <code>PingerTask</code>
   * when checking the status of a server.
   * @return An array of timeouts.
   */
  protected int[] getTimeoutArray() {
    return _slmConfig.getPingTimeouts();
  }

  /**
   * When server is local, replace IP address with 127.0.0.1 to avoid problems resolving it.
   * @param serverInfo The server information.
   * @return The server information. If server is local, its IP address is changed to "127.0.0.1".
   */
  protected ServerInfo checkForLocalServerInfo(ServerInfo serverInfo) {
    String loc = "checkForLocalServerInfo:: ";

    // Changes the given ServerInfo in place. If the host cannot be resolved or the interfaces
    // cannot be read, the error is logged and the address is left as it was.
    boolean isLocal = false;
    try {
      InetAddress ia = InetAddress.getByName(serverInfo.getRegIPAddress());
      for (Enumeration nie = NetworkInterface.getNetworkInterfaces(); nie.hasMoreElements() && !isLocal;)
        for (Enumeration iae = ((NetworkInterface)nie.nextElement()).getInetAddresses(); iae.hasMoreElements() && !isLocal;)
          if (((InetAddress)iae.nextElement()).equals(ia)) isLocal = true;

      if (isLocal) serverInfo.setRegIPAddress("127.0.0.1");
    } catch (IOException e) {
      log(loc + "Could not determine whether the server " + serverInfo.getServerName() + " is local or not: "+ e.getMessage());
    }

    return serverInfo;
  }

  /**
   * Notifies all listeners for a given <code>serviceType</code> that a
   * server entry has been changed.
   * @param e The entry to be notified.
   */
  protected void notifyListeners(String serviceType, ServerEvent e) {
    for (Enumeration lnrs = _listenerListManager.getListeners(serviceType); lnrs.hasMoreElements();)
      notifyListener((ServerListener)lnrs.nextElement(), e);
  }

  /**
   * Notifies a listener that a server entry has been changed.
   * @param listener The listener to be notified.
   * @param e The entry to be notified.
   */
  protected void notifyListener(ServerListener listener, ServerEvent e) {
    // Listeners run on the caller's thread, often while the manager's lock is held. A listener
    // that throws stops notification of the remaining listeners.
    new NotifierTask(listener, e).run();
  }

  protected Enumeration getServerEntries(String serviceType) {
    Vector v = new Vector();

    // A null service type returns a snapshot of all lists combined. An unknown type returns an
    // empty enumeration. A known type returns the list's own elements.
    if (serviceType != null) {
      ServerList sl = getServerList(serviceType);
      if (sl != null) return sl.elements();
    } else
      for (Enumeration e = _serverLists.keys(); e.hasMoreElements();)
        for (Enumeration g = getServerEntries((String)e.nextElement()); g.hasMoreElements();)
	  v.add(g.nextElement());

    return v.elements();
  }

  protected boolean containsServer(String serviceType, String key) {
    ServerList sl = getServerList(serviceType);
    if (sl != null) return sl.containsKey(key);
    return false;
  }

  /**
   * Checks if an entry exists using the following criteria:
   * key, hostName+registrationIP+port
   */
  protected boolean containsServer(String serviceType, ServerEntry se) {
    // A duplicate means the same key, or the same host name, registration IP and port. Entries
    // with a null host name on either side are compared by key only.
    ServerList sl = getServerList(serviceType);
    if (sl != null) {
      if (sl.containsKey(se.getKey())) return true;
      for (Enumeration e = sl.elements(); e.hasMoreElements();) {
        ServerEntry se1 = (ServerEntry)e.nextElement();
        if (se1.getServerInfoRef().getHostName() != null &&
  	    se.getServerInfoRef().getHostName() != null &&
            se1.getServerInfoRef().getHostName().equals(se.getServerInfoRef().getHostName()) &&
            se1.getServerInfoRef().getRegIPAddress().equals(se.getServerInfoRef().getRegIPAddress()) &&
            se1.getServerInfoRef().getPortNumber() == se.getServerInfoRef().getPortNumber())
          return true;
      }
    }
    return false;
  }

  /**
   * Checks if an entry exists using the following criteria:
   * [serverName && resolvedHostName] || [port && resolvedHostName]
   */
  protected boolean containsServer2(String serviceType, ServerEntry se) {
    // Only applies when the new entry has a host name. Each candidate can block for up to 1.5
    // seconds on name resolution.
    if (se.getServerInfoRef().getHostName() != null) {
      ServerList sl = getServerList(serviceType);
      if (sl != null) {
        for (Enumeration e = sl.elements(); e.hasMoreElements();)
          if (matchesServer((ServerEntry)e.nextElement(), se)) return true;
      }
    }
    return false;
  }

  private static class Resolver extends Thread {
      /**
       * Runs the two host-name lookups on its own thread so that matchesServer can bound the wait
       * with join(). An unknown host leaves matches false.
       */
      public Resolver(String hostname1, String hostname2) {
          this.hostname1 = hostname1;
          this.hostname2 = hostname2;
      }

      public void run() {
          try {
              if (InetAddress.getByName(hostname1).equals(InetAddress.getByName(hostname2))) {
                  matches=true;
              }
          }
          catch (UnknownHostException e) {
          }
      }

      public boolean matches() {
          return matches;
      }

      private boolean matches = false;
      private String hostname1;
      private String hostname2;
  }

  private boolean matchesServer(ServerEntry se, ServerEntry se1) {

    boolean retval=false;
    if (se.getServerInfoRef().getServerName().equals(se1.getServerInfoRef().getServerName()))
      retval=true;

    if (se.getServerInfoRef().getPortNumber() == se1.getServerInfoRef().getPortNumber())
        retval=true;

    if (retval) {

      if (se1.getServerInfoRef().getHostName() != null) {

          // now do an InetAddress comparison, waiting at most 1.5 seconds
          Resolver resolver = new Resolver(se.getServerInfoRef().getHostName(),
                                           se1.getServerInfoRef().getHostName());

          resolver.start();

          try {
              resolver.join(1500);
          }
          catch (InterruptedException e) {
          }

          if (resolver.matches())
              return true;
          else {
              return false;
          }
        }
      }

      return false;
  }

  /**
   * Gets the server entry from the list using <code>key</code> as a key.
   * @param serviceType The service type
   * @param key The entry's key
   * @return The server entry or null if it doesn't exist
   */
  protected ServerEntry getServerEntry(String serviceType, String key) {
    ServerList sl = getServerList(serviceType);
    if (sl != null) return (ServerEntry)sl.get(key);
    return null;
  }

  /**
   * Gets the server entry from the list by its server id.
   * @param serviceType The service type.
   * @param serverId The server id to find.
   */
  protected ServerEntry getServerEntryByServerId(String serviceType, String serverId) {
    ServerList sl = getServerList(serviceType);
    if (sl != null) {
      for (Enumeration e = sl.elements(); e.hasMoreElements();) {
	ServerEntry se = (ServerEntry)e.nextElement();
	String serverIdTmp = se.getServerInfoRef().getServerId();
	if (serverIdTmp != null && serverIdTmp.equals(serverId)) return se;
      }
    }
    return null;
  }

  /**
   * Updates a server entry already in the list. If key doesn't exist, then does nothing.
   * If exists, the entry is added again.
   * @param se The server entry to be updated.
   */
  protected void updateServer(ServerEntry se) {
    String loc = "updateServer:: ";

    ServerList sl = getServerList(se.getServiceType());

    // Entries that are no longer listed under this key are not added again.
    if (sl.containsKey(se.getKey())) {
      addServer(se);
    } else
      log(loc + se.getKey() + " doesn't exist anymore. Do nothing.");
  }

  /**
   * Adds a server entry that doesn't come from cache.
   *
   * If the entry doesn't exist in the list, it is added and the listeners are notified.
   * If the entry already exists, it may be updated and a ping task may be created.
   *
   * @param se The server entry to be added.
   */
  protected synchronized void addServer(ServerEntry se) {
    addServer(se, false);
  }

  private synchronized void addServer(ServerEntry se, boolean fromCache) {
    String serviceType = se.getServiceType();

    // The first entry for an unknown service type creates its list through cacheList. That
    // registers a no-op listener with periods 0 and 0: one immediate location run and no status
    // task. After stage 2 the list is created synchronously, so the lookup below finds it; before
    // stage 2 the registration is only queued, so the list is created here.
    ServerList sl = getServerList(serviceType);
    if (sl == null) {
      cacheList(se.getServiceType(), 0, 0);
      synchronized (_serverLists) {
        sl = getServerList(serviceType);
        if (sl == null) {
          sl = new ServerList(serviceType);
          _serverLists.put(serviceType, sl);
        }
      }
    }

    SourceInfo si = se.getSourceInfoRef();

    // remove entry if serverId refers to an existing entry but with a different key
    if (!resolveServerIDConflict(se))
      return;

    // remove a default server entry that matches this one
    checkAndRemoveDefaultServer(se);

    // if there is already an entry with the same key
    if (sl.containsKey(se.getKey())) {
      // This is a copy, so the old values handed to listeners stay intact after the list slot is
      // overwritten.
      ServerEntry cached = ((ServerEntry)sl.get(se.getKey())).getCopy();
      SourceInfo cachedSi = cached.getSourceInfoRef();

      // fromCache
      if (fromCache && si.isFoundViaUserAdded()) {
        // make sure the entry obtained from the cache preserves
        // the FOUND_VIA_USER_ADDED flag
	if (!cachedSi.isFoundViaUserAdded()) {
	  // A cache entry that matches an existing key only passes on its user-added flag. All other
	  // fields of the listed entry are kept.
	  ServerEntry seTemp = cached.getCopy();
	  seTemp.getSourceInfoRef().setFoundViaUserAdded(true);
          sl.put(cached.getKey(), seTemp);
	  notifyServerUpdated(seTemp, cached);
	}
      } else if (!fromCache) {
	// from SLP or DS
	si.setFoundViaUserAdded(si.isFoundViaUserAdded() || cachedSi.isFoundViaUserAdded());

        // The user-added flag is sticky: a rediscovered entry inherits it from the listed one. The
        // entry is replaced only when checkReplace favours the new source, and it keeps the old
        // status and preferred flag through the merge.
        if (checkUpdate(cached, se)) {
	  se.setServerInfoRef(mergeServerInfos(se.getServerInfoRef(), cached.getServerInfoRef()));
          sl.put(se.getKey(), se);
	  notifyServerUpdated(se, cached);
        }

	// force the update by calling directly _serverCache.updateTimeStamp() instead of updateLastLocationRank();
	if (_cacheEnabled && !se.getSourceInfoRef().isFromCache())
          _serverCache.updateTimeStamp(se);

	// get connection mode
	String connMode = (String)cached.getServerInfoRef().get("serverConnectionMode");
	// A missing connection mode is treated as "normal". Cache timestamps above are refreshed only
	// for entries that did not come from the cache, so loading the cache does not renew its own
	// entries.
	if (connMode == null) connMode = "normal";

	boolean preferredChanged = false;

	// with cache version below 1, default, broadcast and user-added entries become preferred
        if (_serverCache.version() < 1 &&
  	    (DefaultList.isDefaultServer(se.getServiceType(), se.getKey()) ||
  	     se.getSourceInfoRef().isFoundViaBroadcast() ||
	     se.getSourceInfoRef().isFoundViaUserAdded())) {
          // A cache version below 1 makes default, broadcast and user-added entries preferred.
          // setPreferred starts its own pinger when the flag changes and the server is not up, so
          // preferredChanged, set only when the flag changes, suppresses a second ping below.
          setPreferred(serviceType, se, true);
	  preferredChanged = !cached.getServerInfoRef().isPreferred();
        }

	// ping if connection mode is not supported or server is not up
	if ((!se.getServerInfoRef().connModeSupported(connMode) || !cached.getServerInfoRef().getStatus().equals("up")) &&
	    (se.getSourceInfoRef().isFoundViaUserAdded() || checkPing(se) && !preferredChanged)) {
      	  // This ping runs when the connection mode is unsupported or the listed entry is not
      	  // "up". Besides that, the entry must be user-added, or pass checkPing without a
      	  // preferred change. Note that && binds tighter than || in that condition.
      	  PingerTask pt = PingerTaskFactory.createPingerTask(this, se, getTimeoutArray());
          pt.setRefreshing(true);
	  pt.go();
	}
      }
    } else {
      // this entry is not in the list
      se.getServerInfoRef().setStatus("havent_tried");
      // addServerEntry can reject the entry (secure mode, scope, or no list). In that case no
      // preferred change, ping or cache timestamp follows.
      boolean added = addServerEntry(se);

      boolean preferredChanged = false;

      if (added) {
        if (_serverCache.version() < 1) {
          // with cache version below 1, default, broadcast and user-added entries become preferred
          if (!DefaultList.isDefaultServer(se.getServiceType(), se.getKey()) &&
              !se.getSourceInfoRef().isFoundViaBroadcast() &&
              !se.getSourceInfoRef().isFoundViaUserAdded()) {
            setPreferred(se.getServiceType(), se, false);
          } else {
            setPreferred(se.getServiceType(), se, true);
            preferredChanged = true;
          }
        } else {
	  // mark as preferred whatever that is found via broadcast
	  if (se.getSourceInfoRef().isFoundViaBroadcast()) {
            setPreferred(se.getServiceType(), se, true);
	    preferredChanged = true;
	  }
        }

	// ping if preferred changed or the service type requires it
	if (preferredChanged || checkPing(se)) {
          PingerTaskFactory.createPingerTask(this, se, getTimeoutArray()).go();
	}

	// force the update by calling directly _serverCache.updateTimeStamp() instead of updateLastLocationRank();
	if (_cacheEnabled && !se.getSourceInfoRef().isFromCache())
          _serverCache.updateTimeStamp(se);
      }
    }
  }

  /**
   * Removes server entry. This method invokes <code>removeServerEntry(se, force, force)</code>.
   * @param se The entry.
   * @param force True or false.
   */
  protected void removeServerEntry(ServerEntry se, boolean force) {
    // force also serves as unCache. Forced removals drop the entry from the cache, while unforced
    // ones keep it cached.
    removeServerEntry(se, force, force);
  }

  /**
   * Removes a server entry from the list. When a server entry is removed from the
   * list, a ServerRemoved event is sent to the listeners.
   * @param se The entry.
   * @param force When false, user-added entries are not removed.
   * @param unCache If false, the entry is removed from the list and a <code>ServerRemoved</code>
   *                event is sent to the listeners but it is not removed from cache.
   */
  protected synchronized void removeServerEntry(ServerEntry se, boolean force, boolean unCache) {
    String loc = "removeServerEntry:: ";

    // Removal goes by key, so whichever entry currently holds that key is removed and reported,
    // even if it is not the instance passed in. User-added entries survive unless forced.
    ServerList sl = getServerList(se.getServiceType());
    if (sl != null) {
      if (force || !se.getSourceInfoRef().isFoundViaUserAdded()) {
        se = (ServerEntry)sl.remove(se.getKey());
        if (se != null) {
          log(loc + "removed " + se.getKey() + " from list " + se.getServiceType());
	  notifyServerRemoved(se, unCache);
        }
      }
    }
  }

  /**
   * Adds a server entry to the list. If the entry was not in the list before,
   * then a ServerAdded event is sent to the listeners or a
   * ServerUpdated event if the entry has been updated.
   * @param se The entry.
   * @return True if added, false otherwise
   */
  protected boolean addServerEntry(ServerEntry se) {
    String loc = "addServerEntry:: ";

    // Rejects insecure entries in secure mode. Entries that have a scope outside the scope list
    // are also rejected unless user-added.
    if (_secureMode && !(se.getServerInfoRef().secureModeSupported())) {
      log(loc + "rejecting " + se.getServerInfoRef().getServerName() + " because it is not secure");
      return false;
    }

    // If the entry is not user added and the scope is available
    // and the scope is not in the scope list, then don't add it to the list
    if (se.isScopeAvailable() && !containsScope(se) && !se.getSourceInfoRef().isFoundViaUserAdded()) return false;

    ServerList sl = getServerList(se.getServiceType());
    if (sl == null) return false;

    ServerEntry old = null;
    boolean updated = false;
    // If the key exists and the entry compares equal, the put still happens and an "added" event
    // is sent again. Only a differing entry produces an "updated" event.
    synchronized (sl) {
      // if the entry already exists
      if (sl.containsKey(se.getKey())) {
        old = (ServerEntry)sl.get(se.getKey());
        if (!old.equals(se)) updated = true;
      }
      sl.put(se.getKey(), se);
    }

    // notify listeners
    if (updated && old != null) {
      notifyServerUpdated(se, old);
    } else {
      notifyServerAdded(se);
    }

    return true;
  }

  /**
   * Updates server status for the given serviceType and key. If the status is changed,
   * then all listeners for that server's service type are notified. This method calls
   * <code>updateServerStatus(serviceType, key, status, false)</code>
   *
   * @param serviceType The service type
   * @param key The key
   * @param status The status
   * @return True if status was updated, false otherwise
   */
  protected boolean updateServerStatus(String serviceType, String key, String status) {
     return updateServerStatus(serviceType, key, status, false);
  }

  /**
   * Updates the status for the entry identified by serviceType and key. If changed,
   * corresponding listeners are notified.
   *
   * @param serviceType The service type.
   * @param key The key.
   * @param status The status to set.
   * @param skipOnServerUp Indicates whether the update operation should be skipped if
   * server status is already set to &quot;up&quot;.
   * @return True if the status was updated, else if not.
   */
  protected synchronized boolean updateServerStatus(
     String serviceType,
     String key,
     String status,
     boolean skipOnServerUp) {

    // In offline mode every status written is forced to "down".
    if (isOffline()) status = "down";

    ServerList sl = getServerList(serviceType);
    if (sl == null)
      return false;

    // don't update if it doesn't exist
    ServerEntry oldEntry = getServerEntry(serviceType, key);
    if (oldEntry == null)
      return false;

    // An "up" report renews the cache timestamp and location rank even when the status itself does
    // not change.
    if (_cacheEnabled && status.equals("up")) {
      _serverCache.updateTimeStamp(oldEntry);
      updateLastLocationRank(oldEntry, true);
    }

    // "trying" is accepted only in two cases: with skipOnServerUp in online mode, unless the entry
    // is currently "up"; otherwise only from "havent_tried". This keeps a pinger's "trying" from
    // hiding a known status.
    if (status.equals("trying")) {
      // set status to trying only it if hasn't been
      // tried or it is down and skipOnServerUp == true
      if (skipOnServerUp && !isOffline()) {
        if (oldEntry.getServerInfoRef().getStatus().equals("up")) return false;
      } else if (!oldEntry.getServerInfoRef().getStatus().equals("havent_tried")) {
        return false;
      }
    }

    // make sure to overwrite with "down" if the scope is not there
    if (oldEntry.isScopeAvailable() && !containsScope(oldEntry)) status = "down";

    // An entry whose scope is known but absent from the scope list is always reported "down",
    // whatever the pinger said.
    if (oldEntry.getServerInfoRef().getStatus().equals(status))
      return false;
    else {
      // The stored entry is replaced by a modified copy rather than changed in place, so oldEntry
      // still holds the previous status for the update event.
      ServerEntry se = oldEntry.getCopy();
      se.getServerInfoRef().setStatus(status);
      sl.put(se.getKey(), se);

      updateLastStatus(se.getServiceType(), se.getKey(), status);

      notifyServerUpdated(se, oldEntry);
      return true;
    }
  }

  /**
   * Updates the last response time for a server.
   *
   * @param serviceType The service type.
   * @param key The key.
   * @param time The time.
   */
  protected void updateLastResponseTime(String serviceType, String key, long time) {
    // look up the server entry in _serverList and update the lastResponseTime field.
    ServerList sl = getServerList(serviceType);
    if (sl != null) {
      ServerEntry se = (ServerEntry)sl.get(key);
      if (se != null)
		  _serverCache.updateLastResponseTime(se, time);
    }
  }

  /**
   * Updates the last status field. Only &quot;up&quot; and &quot;down&quot; are stored.
   *
   * @param serviceType The service type.
   * @param key The key.
   * @param status The status.
   */
  protected void updateLastStatus(String serviceType, String key, String status) {
    // look up the server entry in _serverList and update the lastStatus field.
    if (status.equals("up") || status.equals("down")) {
      // Only "up" and "down" are persisted as last status; "trying" and "havent_tried" are not.
      ServerList sl = getServerList(serviceType);
      if (sl != null) {
	ServerEntry se = (ServerEntry)sl.get(key);
	if (se != null)
	  _serverCache.updateLastStatus(se, status);
      }
    }
  }

  /**
   * Updates the last location rank for an entry. When force is set to true, then
   * the rank is set regardless the server is already up. If
   * force is set to false, the last location rank is only changed when the server
   * is not up. Nothing is done in offline mode.
   *
   * @param entry The entry.
   * @param force If the flag is true, then bit is set. Else, only if server is
   * not up.
   */
  protected void updateLastLocationRank(ServerEntry entry, boolean force) {
    // The condition reduces to force or "not up". Nothing is recorded while offline.
    if (!isOffline() &&
       (force || !force && !entry.getServerInfoRef().getStatus().equals("up")))
    _serverCache.updateLastLocationRank(entry, force);
  }

  /**
   * When a user-added entry has a serverID shared by another, not user-added
   * entry with a different key, that other entry is removed.
   * @param se The new entry.
   */
  protected void deleteConflictingServerEntry(ServerEntry se) {
    // search for a conflict only if user adds a new server
    if (se.getSourceInfoRef().isFoundViaUserAdded()) {
      // Only new user-added entries look for a conflict, and a user-added entry holding the same
      // id is never removed here.
      String serverId = se.getServerInfoRef().getServerId();
      if (serverId != null) {
	ServerEntry seTmp = getServerEntryByServerId(se.getServiceType(), serverId);
        if (seTmp != null && !seTmp.getKey().equals(se.getKey()) &&
           !seTmp.getSourceInfoRef().isFoundViaUserAdded())
           removeServerEntry(seTmp, true);
      }
    }
  }

  /**
   * Updates the existing server with the info provided.
   *
   * If the key is new and the existing entry is not local, the existing entry is
   * replaced with a new one using the new key.
   *
   * @param serviceType The service type.
   * @param key The key.
   * @param serverInfo The registration information for this server.
   * @return The new key for the entry in the list.
   */
  protected String updateServerInfo(final String serviceType, final String key, ServerInfo serverInfo) {
    String newKey = null;
    boolean updated = false;

    // look up the server entry in _serverList and update the server information
    ServerEntry se = getServerEntry(serviceType, key);
    if (se == null) return newKey;

    ServerEntry old = se.getCopy();

    if (key.equals(serverInfo.getKey())) {
      se.setServerInfoRef(mergeServerInfos(serverInfo, se.getServerInfoRef()));
      if (!old.equals(se)) updated = true;

      newKey = se.getKey();
    } else if (!old.getServerInfoRef().getRegIPAddress().equals("127.0.0.1")) {
      // replace the entry with one whose key matches what came.

      ServerEntry newSe = new ServerEntry(mergeServerInfos(serverInfo, se.getServerInfoRef()), se.getSourceInfoRef());

      // remove the old entry and add the new one.
      removeServerEntry(se, true);
      addServerEntry(newSe);

      newKey = newSe.getKey();
    } else {
      // local entry: just update its attributes and keep the key
      Hashtable h = serverInfo.getAttributes();
      for (Enumeration e = h.keys(); e.hasMoreElements();) {
	String s = (String)e.nextElement();
	se.getServerInfoRef().put(s, (Serializable)h.get(s));
      }
      updated = true;
      newKey = se.getKey();
    }

    // notify listeners
    if (updated && old != null) notifyServerUpdated(se, old);

    return newKey;
  }

  /**
   * Executes a <code>Runnable</code> on thread pool.
   * @param r A <code>Runnable</code>.
   */
  protected void executeOnThreadPool(Runnable r) { _threadPool.execute(r);}

  /**
   * Executes a <code>Runnable</code> on auxiliar thread pool.
   * @param r A <code>Runnable</code>.
   */
  protected void executeOnAuxThreadPool(Runnable r) { _auxThreadPool.execute(r);}

  /**
   * Logs a message.
   * @param s The message to be logged.
   */
  protected static void log(String s) {
    System.out.println("SLM: " + s);
  }

  /////////////////////////////////////////////////////////////////
  // PRIVATE METHODS
  /////////////////////////////////////////////////////////////////

  private ServerList getServerList(String serviceType) {
    return (ServerList)_serverLists.get(serviceType);
  }

  /**
   * Merges two ServerInfo objects. If a field in the new object is null and
   * in the old object it contains valid information, then the field is filled up.
   *
   * @param newSc The new server info object (high priority).
   * @param oldSc The old server info object.
   * @return The complete <code>ServerInfo</code> object.
   */
  private ServerInfo mergeServerInfos(ServerInfo newSc, ServerInfo oldSc) {
     // The new object is copied, so the caller's instance is never modified. Status and preferred
     // always come from the old object. The package address and attributes are filled from the old
     // object only where the new one has none. When the old status is "up", the old IP address is
     // kept as the valid one.
     newSc = newSc.getCopy();

     if (oldSc.getPackageAddress() != null) {
      if (newSc.getPackageAddress() == null) newSc.setPackageAddress(oldSc.getPackageAddress());
     }

      // keep the existing status
      newSc.setStatus(oldSc.getStatus());

      // preferred flag should be same as existing
      newSc.setPreferred(oldSc.isPreferred());

     // use the older IP if the server is up
     if (newSc.getStatus().equals("up")) {
         newSc.setValidIpAddr(oldSc.getIPAddress());
     }

    Hashtable h = oldSc.getAttributes();
    // if there are info keys from oldSc then merge them into newSc.
    for (Enumeration e = h.keys(); e.hasMoreElements();) {
      String s = (String)e.nextElement();
      if (newSc.get(s) == null) {
          newSc.put(s, (Serializable)h.get(s));
      }
    }

    return newSc;
  }

  /**
   * Notifies the listeners for the service type of the entry that a
   * <code>ServerAdded</code> event has been generated.
   * @param e The entry.
   */
  private void notifyServerAdded(ServerEntry e) {
    // 1: server added
    notifyListeners(e.getServiceType(), new ServerEvent(e, 1));

    // Listeners are notified first; then the entry is cached unless temporary.
    if (_cacheEnabled && !e.isTemporary()) _serverCache.cacheServerEntry(e);
  }

  /**
   * Notifies the listeners for the service type of the entry that a
   * <code>ServerUpdated</code> event has been generated.
   * @param e The new entry.
   * @param oldE The old entry.
   */
  private void notifyServerUpdated(ServerEntry e, ServerEntry oldE) {
    // 2: server updated
    notifyListeners(e.getServiceType(), new ServerEvent(e, oldE, 2));

    if (_cacheEnabled && !e.isTemporary()) _serverCache.cacheServerEntry(e);
  }

  /**
   * Notifies the listeners for the service type of the entry that a
   * <code>ServerRemoved</code> event has been generated.
   * @param e The entry.
   * @param unCache When true, the entry is also removed from persistent cache.
   */
  private void notifyServerRemoved(ServerEntry e, boolean unCache) {
    // The entry leaves the cache before listeners hear of the removal.
    if (_cacheEnabled && unCache) _serverCache.unCacheServerEntry(e);
    // 3: server removed
    notifyListeners(e.getServiceType(), new ServerEvent(e, 3));
  }

  /**
   * Indicates whether a ping task is going to be created for the entry.
   * Entries of type <code>CMAPV3_SERVICE_TYPE</code> are only pinged when
   * their <code>isPreferred()</code> flag is set.
   * @param se The entry.
   * @return true is we want a ping task for that entry, false otherwise.
   */
  protected boolean checkPing(ServerEntry se) {
    // cmapV3 entries are pinged only when preferred; all other types always are.
    if (se.getServiceType().equals(CMAPV3_SERVICE_TYPE) &&
        !se.getServerInfoRef().isPreferred()) return false;
    return true;
  }

  private boolean containsScope(ServerEntry se) {
    return containsScope(se, getScopeListVector());
  }

  /**
   * Returns false when the new entry must be dropped. It handles two cases. In the first, another
   * entry has the same server id under a different key. In the second, an entry has the same key
   * but a different server id. In both, checkReplace decides whether the old entry is
   * force-removed or the new one is ignored.
   */
  private boolean resolveServerIDConflict(ServerEntry se) {
     String loc = "resolveServerIDConflict:: ";

     String serverId = se.getServerInfoRef().getServerId();

     if (serverId != null) {
        ServerEntry oldSe = getServerEntryByServerId(se.getServiceType(), serverId);

        // try to resolve the conflict
        if (oldSe != null && !oldSe.getKey().equals(se.getKey())) {

           StringBuffer buf = new StringBuffer();
           buf.append("WARNING: An existing server with the same 'SERVER ID' was found:\n");
           buf.append("SERVER ID: ").append(serverId).append("\n");
           buf.append("Existing server: ").append(oldSe.getServerInfoRef().getServerName()).append(" (").append(oldSe.getKey()).append(")").append("\n");
           buf.append("New server: ").append(se.getServerInfoRef().getServerName()).append(" (").append(se.getKey()).append(")").append("\n");
           log(loc + buf.toString());

           // keep preferred flag
           if (oldSe.getServerInfoRef().isPreferred()) se.getServerInfoRef().setPreferred(true);

           // The preferred flag was already copied from the old entry above, so the new entry
           // keeps it even when the old one wins. An ignored entry that came from the cache is
           // also removed from the cache so it is not reloaded.
           if (checkReplace(oldSe, se)) {
	      removeServerEntry(oldSe, true);

              // broadcast and user-added entries are preferred
              if (se.getSourceInfoRef().isFoundViaBroadcast() ||
                  se.getSourceInfoRef().isFoundViaUserAdded())
                se.getServerInfoRef().setPreferred(true);

   	   } else {
              log(loc + "Ignoring " + se.getServerInfoRef().getServerName() + " (" + se.getKey() + ")");
              if (se.getSourceInfoRef().isFromCache())
                _serverCache.unCacheServerEntry(se);
 	      return false;
 	   }
        } else {
           ServerEntry old = getServerEntry(se.getServiceType(), se.getKey());

           if (old != null) {
	      String id = old.getServerInfoRef().getServerId();
              if (id != null && !id.equals(serverId)) {

	        StringBuffer buf = new StringBuffer();
	        buf.append("WARNING: An existing server with the same key but different SERVER ID was found:\n");
	        buf.append("KEY: ").append(se.getKey()).append("\n");
	        buf.append("Existing server: ").append(old.getServerInfoRef().getServerName()).append("\n");
	        buf.append("New server: ").append(se.getServerInfoRef().getServerName()).append("\n");
	        log(loc + buf.toString());

	        if (checkReplace(old, se)) {
	           removeServerEntry(old, true);

                   // broadcast and user-added entries are preferred
                   if (se.getSourceInfoRef().isFoundViaBroadcast() ||
                       se.getSourceInfoRef().isFoundViaUserAdded())
	              se.getServerInfoRef().setPreferred(true);

	           log(loc + old.getServerInfoRef().getServerName() + " has been removed.");
	        } else {
	           log(loc + "Ignoring " + se.getServerInfoRef().getServerName());
		   return false;
                }
             }
           }
        }
     }

    return true;
  }

  private void checkAndRemoveDefaultServer(ServerEntry entry) {
    // Only the first default entry that matches is considered. It is removed, not forced and also
    // uncached, only when it is not "up". The new entry then takes over its preferred flag. A
    // matching default that is "up" stays, and the search stops either way.
    ServerList sl = getServerList(entry.getServiceType());

    if (sl != null) {
      for (Enumeration e = sl.elements(); e.hasMoreElements();) {
        ServerEntry oldEntry = (ServerEntry)e.nextElement();

        // remove if old entry is default and matches the new one
	if (DefaultList.isDefaultServer(oldEntry.getServiceType(), oldEntry.getKey()) &&
	    matchesServer(oldEntry, entry)) {
          if (!oldEntry.getServerInfoRef().getStatus().equals("up")) {
            entry.getServerInfoRef().setPreferred(oldEntry.getServerInfoRef().isPreferred());
	    removeServerEntry(oldEntry, false, true);
          }
          break;
        }
      }
    }
  }

  /**
   * @param oldSe The existing server entry to be replaced.
   * @param newSe The new server entry.
   * @return True if old server should be removed, otherwise false.
   */
  private boolean checkReplace(ServerEntry oldSe, ServerEntry newSe) {
    // Rules for replacing an existing entry that was not user-added. A broadcast-only entry is
    // replaced by a user-added or broadcast entry, but not by one found only via Directory of
    // Places. A broadcast entry that is also from Directory of Places is replaced only by a
    // broadcast-only entry. Any other entry is replaced by a broadcast or user-added one.
    // Otherwise the later registration date wins. A user-added entry is replaced only when it is
    // not "up" and the new one is "up".
    boolean replace = false;

    SourceInfo oldSi = oldSe.getSourceInfoRef();
    SourceInfo newSi = newSe.getSourceInfoRef();

    if (!oldSi.isFoundViaUserAdded()) {

       // old entry is broadcast but not from DS
       if (oldSi.isFoundViaBroadcast() && !oldSi.isFoundViaDirPlaces()) {
	   if (newSi.isFoundViaUserAdded()) {
	      replace = true;
	   } else if (newSi.isFoundViaBroadcast()) {
	      replace = true;
	   } else if (newSi.isFoundViaDirPlaces()) {
	      replace = false;
	   }
	} else if (oldSi.isFoundViaBroadcast() && oldSi.isFoundViaDirPlaces()) {
	   // old entry is broadcast and from DS
	   if (newSi.isFoundViaBroadcast() && !newSi.isFoundViaDirPlaces())
	      replace = true;
	} else if (newSi.isFoundViaBroadcast() || newSi.isFoundViaUserAdded()) {
	  // old entry is not broadcast, new one is broadcast or user added
	  replace = true;
	} else {
	  // neither entry is broadcast, new one is not user added
	  replace = checkStartupDates(oldSe.getServerInfoRef(), newSe.getServerInfoRef());
	}
   } else if (!oldSe.getServerInfoRef().getStatus().equals("up") && newSe.getServerInfoRef().getStatus().equals("up")){
       // old user-added server is not up, new one is up
       replace = true;
   }

    return replace;
  }

  private boolean checkStartupDates(ServerInfo oldSc, ServerInfo newSc) {
     // Both startup strings must parse before anything is compared, but the comparison itself uses
     // the registration dates. Equal dates keep the old entry.
     if (isValidDate(oldSc.getServerStartup()) &&
         isValidDate(newSc.getServerStartup())) {
	 long oldTime = oldSc.getDateOfReg();
	 long newTime = newSc.getDateOfReg();
	 if (newTime > oldTime) {
       log("checkStartupDates: old server should be removed: " + oldSc.getServerName());
       return true;
	 }
     }
     return false;
  }

  private boolean isValidDate(String s) {
     // A value counts as valid if it parses as a long or is accepted by Date.parse. A null value
     // is invalid.
     if (s != null) {
        try {
           Long.parseLong(s);
        } catch (NumberFormatException e) {
           try {
              Date.parse(s);
           } catch(Exception g) {
              return false;
           }
        }
        return true;
     }
     return false;
  }

  /**
   * @param oldSe The existing server entry to be replaced.
   * @param newSe The new server entry.
   * @return True if <code>oldSe</code> should be updated using whatever information is in
   * <code>newSe</code>.
   */
  private boolean checkUpdate(ServerEntry oldSe, ServerEntry newSe) {
      return checkReplace(oldSe, newSe);
  }

  private boolean containsScope(ServerEntry se, Vector scopes) {
    boolean inList = false;
    String scope = se.getScope();
    // True if any of the entry's scopes is in the list. An entry with no scope always gives false.
    if (scope != null) {
       Vector tmp = stringListToVector(scope);
       for (int i = 0; i < tmp.size() && !inList; i++) {
          if (scopes.contains(tmp.get(i))) inList = true;
       }
    }
    return inList;
  }

  private Vector stringListToVector(String sl) {
    Vector v = new Vector();

    if (sl != null) {
      // Both commas and spaces separate tokens and empty tokens are dropped, so "a, b,,c" gives
      // [a, b, c].
      StringTokenizer st = new StringTokenizer(sl, ", ");
      while (st.hasMoreTokens()) v.add(st.nextToken());
    }

    return v;
  }

  private void setDebugOptions() {
    String loc = "setDebugOptions:: ";

    _locationEnabled = Boolean.valueOf(System.getProperty("location.enabled", "true")).booleanValue();
    _statusEnabled = Boolean.valueOf(System.getProperty("status.enabled", "true")).booleanValue();
    _cacheEnabled = Boolean.valueOf(System.getProperty("cache.enabled", "true")).booleanValue();

    log(loc + "location is enabled? " + (_locationEnabled ? "Yes" : "No"));
    log(loc + "status is enabled? " + (_statusEnabled ? "Yes" : "No"));
    log(loc + "cache is enabled? " + (_cacheEnabled ? "Yes" : "No"));
  }

  private long toSeconds(long val) {
    // Truncates: 90500 ms gives 90.
    return val/1000;
  }

  private boolean isWindowsXP() {
     String os = System.getProperties().getProperty("os.name");
     String os3 = os.substring(0,3);
     if (os3.equals("Win") && (os.equals("Windows NT") || os.equals("Windows 2000") || os.equals("Windows XP")))
        return true;
      else
        return false;
  }

  /**
   * An enumeration of {@link ServerInfo} instances which use a given
   * {@link Enumeration} of {@link ServiceInfo} instances.
   */
  private class ServerInfoEnumeration implements Enumeration {
    private Enumeration _e;

    /**
     * Creates enumeration of {@link ServerInfo} instances which use a given
     * {@link Enumeration} of {@link ServiceInfo} instances.
     *
     * @param e An enumeration of {@link ServiceInfo} instances.
     */
    public ServerInfoEnumeration(Enumeration e) {
      _e = e;
    }

    /**
     * Indicates if there is any remaining element in the enumeration.
     *
     * @return True or false.
     */
    public boolean hasMoreElements() {
      return _e.hasMoreElements();
    }

    /**
     * Returns the next element in the enumeration.
     *
     * @return The next element, converted from the given
     * {@link Enumeration} of {@link ServiceInfo} elements.
     */
    public Object nextElement() {
      return toServerInfo((ServiceInfo)_e.nextElement());
    }

    private ServerInfo toServerInfo(ServiceInfo si) {
      Hashtable attrs = getAttributes(si);

      // Known attributes are taken out of the table, and the rest travel on as extra attributes.
      String name = (String)attrs.remove("name");
      String servOrg = (String)attrs.remove("servOrg");
      String hostName = (String)attrs.remove("hostName");
      String regIPAddress = si.getIpAddress();
      int port = si.getPort();
      String serverId = (String)attrs.remove("id");
      Vector services = new Vector();
      if (attrs.containsKey("services"))
        services = stringListToVector((String)attrs.remove("services"));
      String serviceType = si.getServiceType();

      return new ServerInfo(name,
                          servOrg,
                          hostName,
                          regIPAddress,
                          port,
                          serverId,
                          services,
                          serviceType,
                          attrs);
    }

    private Hashtable getAttributes(ServiceInfo si) {
      Hashtable ht = new Hashtable();

      Vector sis = si.getAttributes();
      if (sis != null) {
        ServiceInfoAttribute sia;
        for (Enumeration e = sis.elements(); e.hasMoreElements();) {
          sia = (ServiceInfoAttribute)e.nextElement();
          StringBuffer buf = new StringBuffer();
          // A multi-valued attribute is joined with commas, so values x and y become "x,y".
          for (Enumeration v = sia.getValues().elements(); v.hasMoreElements();) {
            buf.append(v.nextElement().toString());
            if (v.hasMoreElements()) buf.append(",");
          }
          ht.put(sia.getId(), buf.toString());
        }
      }

      return ht;
    }
  }

  public void dump() {
      System.out.println("== SERVER LIST MANAGER =============================");
	for (Enumeration e = _serverLists.keys(); e.hasMoreElements();) {
		String serviceType = e.nextElement().toString();
		System.out.println(" B | D | U | ST | KEY                           | SERVER INFO DATA");
		ServerList l = (ServerList)_serverLists.get(serviceType);
		for (Enumeration e1 = l.elements(); e1.hasMoreElements();) {
			ServerEntry se = (ServerEntry)e1.nextElement();
			System.out.print(se.getSourceInfoRef().isFoundViaBroadcast() ? " x |": "   |");
			System.out.print(se.getSourceInfoRef().isFoundViaDirPlaces() ? " x |": "   |");
			System.out.print(se.getSourceInfoRef().isFoundViaUserAdded() ? " x |": "   |");
			ServerInfo sc = se.getServerInfoRef();
			// Only the first two characters of the status are shown, e.g. "up" or "do".
			System.out.print(" " + sc.getStatus().substring(0, 2));
			System.out.print("\t| " + sc.getKey());
			System.out.println("\t| " + sc.getServerName());
		}
	}
	System.out.println("====================================================");
  }

  ///////////////////////////
  // Auxiliary class
  ///////////////////////////

  private static class NotifierTask implements Runnable {

    ServerListener    _serverListener;
    ServerEvent       _se;

    public NotifierTask(ServerListener serverListener, ServerEvent se) {
      _serverListener = serverListener;
      _se = se;
    }

    public void run() {
      _serverListener.handleServerEvent(_se);
    }
  }

  private static class ServerRegInfo {
      private String _serviceType;
      private ServerListener _serverListener;
      private long _locationPeriod;
      private long _statusPeriod;

      public ServerRegInfo(String serviceType, ServerListener serverListener, long locationPeriod, long statusPeriod) {
          _serviceType = serviceType;
          _serverListener = serverListener;
          _locationPeriod = locationPeriod;
          _statusPeriod = statusPeriod;
      }

      public String serviceType() { return _serviceType; }
      public ServerListener serverListener() { return _serverListener; }
      public long locationPeriod() { return _locationPeriod; }
      public long statusPeriod() { return _statusPeriod; }
  }

}
