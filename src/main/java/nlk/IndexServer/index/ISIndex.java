package nlk.IndexServer.index;

import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.utils.AppSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nlk.IndexServer.IndexServerStats;
import nlk.IndexServer.ThreadedAddIndex;
import nlk.IndexServer.updater.Updater;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.CMapAnalyzer;
import nlk.indexer.CMapSimilarity;
import nlk.indexer.EntryManager;
import nlk.indexer.IndexChangeDocument;
import nlk.indexer.IndexCorruptEvt;
import nlk.indexer.IndexStatistics;
import nlk.indexer.MasterACL;
import nlk.indexer.cbr.MapEntries;
import nlk.serverManager.LocationTask;
import nlk.serverManager.ServerListManager;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.store.FSDirectory;

/**
   The ISIndex maintains index information on a server by server
   basis: the directories of each server's index, the location of the
   index that is read from, its statistics, and the last time that it
   was updated.
   @see Updater
 */
public class ISIndex {
  String _indexDirectory = "indicies" + File.separator;	// location of all of the indices
  String _tmpDir = "tmp"; // location of the tmp directory

  int _maxDaysIdle = 3;		// if a server hasn't been updated since these number of days, it will be deleted
  Map _servers = new HashMap(); // a mapping of serverid to a ISInfo object
  Vector _serverInfos;		// vector of list of servers from the server manager
  Hashtable _serverInfoTable = new Hashtable(); // a mapping of serverid to ServerInfo

  MasterIndex _masterIndex;
  IndexSearcher[] _searchers = null;
  Updater _updater = null;	// the class responisible for controlling consistancy

  // this is a read/write lock that is meant to protect access to the map of indicies.
  // the acquisition of the write lock prevents reads during directory switching.
  ReentrantWriterPreferenceReadWriteLock _msLock = new ReentrantWriterPreferenceReadWriteLock();

  // a vector of indices that have been detected to be corrupt
  Vector _corruptIndexPaths = new Vector();

  // stats about all operations
  IndexServerStats _iss = new IndexServerStats();
   
  public IndexServerStats getISS() {
    return _iss;
  }
   
  public Updater getUpdater() { return _updater; }

  /** The places found at start (service location or places.txt). */
  public Vector getServerInfos() { return _serverInfos; }
   
  /**
     Creates a new ISIndex to keep track of all the openly
     accessable index searchers.  All of the searchers live in
     the directory indexDirectory
   */
  public ISIndex(String indexDirectory) {
    System.out.println("ISIndex::Constructor " + indexDirectory);
    _indexDirectory = indexDirectory;

    if (!_indexDirectory.endsWith(File.separator)) {
      _indexDirectory += File.separator;
    }

    _tmpDir = _indexDirectory + "tmp";
      
    // keep track of the server infos in a table
    _serverInfos = new Vector();
    try {
      Enumeration servers = ServerListManager.getInstance().getCachedListOfServers("cmapV3");
      while (servers.hasMoreElements()) {
	ServerInfo serverInfo = (ServerInfo)servers.nextElement();
	_serverInfos.add(serverInfo);
	_serverInfoTable.put(serverInfo.getServerId(), serverInfo);
      }
    } catch (Exception e) {
      System.out.println("Exception getting list of servers " + e);
      e.printStackTrace();
    }
      
    init(indexDirectory);
      
    getStats();
      
    _updater = new Updater(this);
    _updater.go();
  }
   
  /**
     A class that keeps track of all of the stuff needed to run operations on an index.
  */
  public class ISInfo {
    /** statistics gathered when the index was finalized */
    public IndexStatistics stats;
    /** serverInfo for the corresponding server */
    public ServerInfo info;
    /** string path to the current active directory that is being used for reads */
    public String path;
    /** handle of all of the directories that are related to this server */
    public DBTmpDir tmpDir;
      
    // serverid of the server
    public String id;		
    // name of the server
    public String name;		
    // time of the last update
    public Date time;
    // current concept, linking phrases, and properties manager
    public EntryManager entryManager;		
  }
   
  /**
     Helper method used by both the updater and the servelet to ensure
     that index is not undergoing update/switching while a search is
     being performed.
  */
  public void getQueryLock() throws Exception {
    try {
      _msLock.readLock().acquire();
      System.out.println("Got Query Lock");
    } catch (InterruptedException e) {
      e.printStackTrace();
      throw e;
    }
  }
  /**
     Helper method used by both the updater and the servelet to release
     the lock sects by getQueryLock.
     @see getQueryLock.
  */
  public void releaseQueryLock() {
    _msLock.readLock().release();
  }
   
  /**
     Helper method that is used by the updater and directory swapper to
     make the key area of setting the a new IndexSearcher.
  */
  public void getUpdateLock() {
    try {
      _msLock.writeLock().acquire();
      System.out.println("Got update lock");
    } catch (InterruptedException e) {
      e.printStackTrace();
      throw new IllegalStateException("Interrupted while waiting for the update lock");
    }
  }

  /**
     Helper methof that is used by the updater and directory swapper to
     corresond to getUpdateLock.
  */
  public void releaseUpdateLock() {
    _msLock.writeLock().release();
    System.out.println("Released update lock");
  }
   
  /**
     Given a serverid, returns the servername for that server from the
     server info table, or the serverid itself if it is unknown.
  */
  public String serverName(String serverid) {
    ServerInfo si = (ServerInfo)_serverInfoTable.get(serverid);
    if (si != null) {
      System.out.println("Server Name is " + si.getServerName());
      return si.getServerName();
    }
    return serverid;
  }
  /** Accessor method for the MultiSearcher. */
  public MultiSearcher getMS() {
    return (MultiSearcher)_updater.getCurrentSearcher();
  }
  /** Accessor method for the number of servers in the index. */
  public int numServers() {
    return _servers.size();
  }

  /**
     Sends a sendIndex request to the server whose id (with ':' replaced
     by '_') matches serverId.
  */
  public void notifyServer(String serverId, Date date) {
    Hashtable params = new Hashtable(2);
    params.put("function.name", "sendIndex");
    params.put("isdate", date);
    boolean found = false;
    if (_serverInfos != null) {
      for (Enumeration e = _serverInfos.elements(); e.hasMoreElements(); ) {
	ServerInfo si = (ServerInfo)e.nextElement();
	String id = si.getServerId().replace(':', '_');
	if (si != null && id.equals(serverId)) {
	  found = true;
	  try {
	    System.out.println("Sending notification to server " + serverName(serverId) + " : " + serverId);
	    RequestSender.sendServiceRequest(new HostConnectionInfo(si.getIPAddress(), si.getPortNumber(),
								    si.getWebserverPortNumber()), "IndexChangeService", params);
	  } catch (GenericXcp xcp) {
	    System.out.println("Some problem with notifying the server " + xcp);
	  }
	}
      }
      if (!found) {
	System.out.println("Could not find the server info record for " + serverId);
      }
    } else {
      System.out.println("Server info vector is null");
    }
  }

  /** Returns a vector of the serverids that are contained in the index. */
  public synchronized Vector containsList() {
    Vector ret = new Vector();
    Vector names = new Vector(_servers.keySet());
    for (int i=0;i<names.size();i++) {
      String name = (String)names.elementAt(i);
      if (contains(name)) {
	ret.add(name);
      }
    }
    return ret;
  }

  /** Whether the index has an entry for the server. */
  public synchronized boolean contains(String id) {
    boolean found;
    if (_servers.get(id) != null) {
      found = true;
    } else {
      found = false;
    }
    return found;
  }

  /** Whether the server has a readable MACL. */
  public boolean hasMACL(String id) {
    return getSInfo(id).tmpDir.getReadACL() != null;
  }

  /** Print which servers have a MACL. */
  public void dumpMACL() {
    System.out.println("Dumping list of macls");
    for (Iterator i = _servers.keySet().iterator(); i.hasNext(); ) {
      String key = (String)i.next();
      if (hasMACL(key)) {
	System.out.println("Key: " + key + " has macl");
	continue;
      }
      System.out.println("Key: " + key + " has NO macl");
    }
  }

  /** Accessor method for the readable MACL of a server. */
  public MasterACL getMACL(String id) {
    return getSInfo(id).tmpDir.getReadACL();
  }

  /** Accessor method for updater to see how many servers need update */
  public int numUpToDateServers(Date time) {
    return _servers.keySet().size();
  }
  /**
     Returns a vector of strings corresponding to all the serverids of
     servers that have been uptodate.
     <br><b>WARNING: it seems to always return everything.</b>
     @param time date that defines uptodateness
  */
  public Vector upToDateServerNames(Date time) {
    Vector nyms = new Vector();
      
    Set k = _servers.keySet();
      
    for (Iterator i = k.iterator(); i.hasNext(); ) {
      String name = (String)i.next();
      System.out.println("           " + name + " is current");
      nyms.add(name);
    }
    return nyms;
  }
  /**
     Get statistics about all of the indices and print it out.
  */
  public void getStats() {
    Vector names = new Vector(_servers.keySet());

    int k = names.size();
    IndexStatistics global = new IndexStatistics("aggregate");
    for (Enumeration i = names.elements(); i.hasMoreElements(); ) {
      String s = (String)i.nextElement();
      ISInfo ss = getSInfo(s);
      IndexStatistics stats = ss.stats;
      if (stats != null) {
	global.add(stats);
      }
    }
    System.out.println("Report for " + k + " indicies in IndexSever");
    System.out.println(global.report());
  }
  public void mergeIndices() {
    // find all of the active readable directories
    Vector names = new Vector(_servers.keySet());
    FSDirectory [] dirs = new FSDirectory[names.size()];
    String tmp;
    int i = 0;
    for (Enumeration e = names.elements(); e.hasMoreElements(); ) {
      String s = (String)e.nextElement();
      tmp = ((ISInfo)_servers.get(s)).path;
      if (tmp != null) {
	try {
	  dirs[i] = FSDirectory.getDirectory(tmp, false);
	  i++;
	} catch (IOException ioe) {
	  ioe.printStackTrace();
	}
      }
    }
    String mergeDir = _indexDirectory + ".." + File.separator + "merge";
    IndexWriter iw;
    try {
      System.out.println("Opening Writer");
      iw = new IndexWriter(mergeDir, new CMapAnalyzer(), true);
      System.out.println("adding readers");
      iw.addIndexes(dirs);
      System.out.println("optimizing");
      iw.optimize();
      System.out.println("closing");
      iw.close();
      System.out.println("Done.");
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }	
  /**
     Dump the concepts, linking phrases and properties of each of the
     indices into concepts.out, links.out and props.out
  */
  public void dumpConceptsAndLinkingPhrases() {
    try {
      BufferedWriter concepts = new BufferedWriter(new FileWriter(_indexDirectory + File.separator + "concepts.out"));
      BufferedWriter linking = new BufferedWriter(new FileWriter(_indexDirectory + File.separator + "links.out"));
      BufferedWriter props = new BufferedWriter(new FileWriter(_indexDirectory + File.separator + "props.out"));
      // get the list of all of the active servers
      Set names = _servers.keySet();
      for (Iterator i = names.iterator(); i.hasNext(); ) {
	String id = (String) i.next();
	ISInfo si = getSInfo(id);
	if (si != null) {
	  si.entryManager.dump(concepts, linking, props);
	}
      }
      props.close();
      concepts.close();
      linking.close();
    } catch (IOException ioe) {
      System.out.println("Exception dumping concepts and linking phrases " + ioe);
      ioe.printStackTrace();
    }
  }
  /**
     Get a set of concepts (and counts) for a particular
     context of a particular cmap for a particular server.
     @param serverId the name of the server
     @param cmap the id of the cmap
     @param id the id of the context
     @return MapEntries
  */
  public MapEntries getMapEntries(String serverId, String cmap, String id) {
    System.out.println("Get map entry for " + serverId + ", " + cmap + ", " + id);
    ISInfo ss = getSInfo(serverId);
    if (ss != null) {
      EntryManager me = ss.entryManager;
      if (me != null) {
	return me.get(id + ".dat"); // entries are looked up by the context id with a .dat extension
      }
    }
    return null;
  }
   
  /**
     Get a set of concepts entries (ignoring their counts) for a particular
     context of a particular cmap for a particular server.
     @param serverId the name of the server
     @param cmap the id of the cmap
     @param id the id of the context
     @return HashSet
  */
  public HashSet getConceptsEntriesForCMap(String serverId, String cmap, String id) {
    HashSet hs = new HashSet();
    MapEntries me = getMapEntries(serverId, cmap, id);
    if (me == null) {
      return hs;
    }
    Iterator i = me.getEntryIterator();
    // an iteration of the entries, each of which is a vector
    while (i.hasNext()) {
      Vector v = (Vector)i.next();
      for (Object o : v) {
	hs.add(o);
      }
    }
    return hs;
  }
   
  /**
     Accessor method for the the IndexSearcher for a particular server.
     @param id the name of the server
     @return IndexSearcher
  */
  public IndexSearcher getSearcher(String id) {
    ISInfo ss = getSInfo(id);
    // look in _servers for the current directory for the searcher name
    // note it could be readonly
    String dir = ss.path;
    if (dir == null) {
      System.out.println("Returning none for searcher name ");
      return null;
    } else {
      IndexSearcher is = null;
      System.out.println("Found dir for " + ss.name + " at " + dir);
      try {
	is = new IndexSearcher(dir);
	is.setSimilarity(new CMapSimilarity());
      } catch (IOException e) {
	System.out.println("IO Exception getting searcher ");
	e.printStackTrace();
      }
      return is;
    }
  }
   
   
  /**
     This method initializes all of the directories in the index directory.  If the
     directory already exists, each stored server index is loaded, and indices that
     are too old or cannot be finalized are deleted.  If the directory does not exist,
     then the directory and its tmp directory are created.
  */
  public void init(String indexDir) {
    System.out.println("ISIndex::init " + indexDir);
    File indexDirFile = new File(indexDir);
    if (indexDirFile.exists()) {
      System.out.println("Checking for tmp directory " + _tmpDir);
      File tmpDir = new File(_tmpDir);
      if (!tmpDir.exists()) {
	if (tmpDir.mkdir()) {
	  System.out.println("ISIndex::init " + _tmpDir + " directory was created");
	}
      } else {
	System.out.println("Tmp dir already exists!");
      }
      File [] children = indexDirFile.listFiles();
      System.out.println("There are " + children.length + " indices that have been stored.");
      for (int i=0;i<children.length;i++) {
	System.out.println("\n\n\n*****************************");
	String name = children[i].getName();
	// name is the id of the server
		  
	// tmp directory and plain files (the admin dumps) get ignored
	if (name.equals("tmp") || children[i].isFile())
	  continue;
		  
	String serverDir = children[i].getPath();
	ISInfo ss = new ISInfo();
	try {
	  ss.tmpDir = new DBTmpDir(serverDir);
	} catch (IOException ioe) {
	  System.out.println("Error setting up or finding new current directory");
	  ioe.printStackTrace();
	  System.exit(0);
	}
	ss.id = name;
		  
	File rs = new File(ss.tmpDir.getReadDir());
		  
	File p = findSegmentDir(rs);
	if (p != null) {
	  Date ndirD = readTime(rs.toString());
	  Date rightnow = new Date();
	  long timeDiff = -1;
			
	  if (ndirD != null)
	    timeDiff = rightnow.getTime() - ndirD.getTime();
			
	  long msPerDay = 24*60*60*1000;
			
	  if (ndirD == null || (timeDiff / msPerDay) > _maxDaysIdle) {
	    System.out.println(name + " is too old, so we're deleting it");
	    deleteAll(rs, new String[] {rs.toString(), "current"});
	  } else {
	    System.out.println("Time difference is " + timeDiff + " equivalent to " + (timeDiff / msPerDay) + " days.");
	    System.out.println("Server Time  (" + name + ", " + ndirD + ")");
	    ss.time = ndirD;
	    String np = p.getParent();
	    System.out.println("Server Name  (" + name + ", " + np + ")");
	    ss.path = np;
	    String id = readId(rs.toString());
	    System.out.println("Server ID (" + id + ", " + rs + ")");
	    MasterACL macl = readAndCreateMacl(rs.toString());
	    if (macl != null) {
	      System.out.println("Found the MACL at startup time for " + name);
	      ss.tmpDir.setReadACL(macl);
	    } else {
	      System.out.println("Could not find MACL for " + name + " in dir " + rs.toString());
	    }
	    _servers.put(name, ss);
	    try {
	      if (!finalizeIndex(name, np)) {
		System.out.println("\n\n\nCould not finalize index for " + name);
		deleteAll(children[i]);
		_servers.remove(name);
	      } else {
		_servers.put(name, ss);
	      }
	    } catch (Exception e) {
	      System.out.println("error initializing index " + name);
	      e.printStackTrace();
	      _servers.remove(name);
	    }
	  }
	} else {
	  System.out.println("Could not find segment dir for " + name);
	  if (!name.equals("tmp")) {
	    deleteAll(children[i]);
	  }
	}
      }
    } else {
      if (indexDirFile.mkdir()) {
	System.out.println("ISIndex::init " + indexDir + " directory was created");
	// if the directory doesn't exist, then create the directory for tmp as well	 
	File tmpDir = new File(_tmpDir);	
	if (tmpDir.mkdir()) {
	  System.out.println("ISIndex::init " + _tmpDir + " directory was created");
	} else {
	  System.out.println("Directory " + _tmpDir + " could not be created");
	}
      } else {
	System.out.println("Directory " + indexDir + " could not be created");
      }
    }
  }
   
  private void deleteAll(File f) {
    deleteAll(f, null);
  }

  /** Delete all files in the file and its children.
      @param f the file to delete all children from
      @param excepts a list of file names that are not deleted.
      <br><b>WARNING: Not guaranteed to do that nor to traverse
      the entire tree.  </b>
  */
  private void deleteAll(File f, String [] excepts) {
    if (f.isDirectory()) {
      File [] subdirs = f.listFiles();
      for (int i=0;i<subdirs.length;i++) {
	deleteAll(subdirs[i], excepts);
      }
    }
    boolean delete = true;
    if (excepts != null) {
      for (int i=0;i<excepts.length;i++) {
	if (excepts[i].equals(f.getName())) {
	  delete = false;
	}
      }
    }
    if (delete) {
      f.delete();
    }
  }
   
  /**
     Returns the directory of the tmpdir inside of index directory, for storing
     temporary objects.
  */	  
  public String getTmpDir() {
    return _tmpDir + File.separator;
  }

  /**
     Returns the directory of the index directory
  */
  public String getIndexDir() {
    return _indexDirectory;
  }
	  
  /**
     Starts the index server on the folder of indices args[0]: the places
     of the server list, then one ThreadedAddIndex per connection on the
     port indexserver.port of indexserver.properties in the working directory.
  */
  public static void main(String[] args) throws Exception {
    AppSettings settings = new AppSettings(new File(System.getProperty("user.dir")), "indexserver.properties");
    ServerListManager.init(settings);
    ServerListManager.getInstance().loadInitialList("cmapV3", false);
    new LocationTask(ServerListManager.getInstance(), "cmapV3").run();
    ISIndex isi = new ISIndex(args[0]);
    ServerSocket ss = new ServerSocket(Integer.parseInt(settings.getProperty("indexserver.port")));
    System.out.println("ISIndex: listening on port " + ss.getLocalPort());
    for (int count = 0; ; count++) {
      new ThreadedAddIndex(ss.accept(), count, isi).start();
    }
  }

  public boolean addToIndex(String id, EncodedIndex index) {
    String source = index.getJarName();
    String dest = _indexDirectory;
    String separator = new String (File.separator);
    boolean finalized = false;
    boolean success = true;
    if (!dest.endsWith(File.separator)) {
      dest = dest.concat(separator);
    }

    ISInfo ss = getSInfo(id);
    DBTmpDir tmpDir = ss.tmpDir;

    try {
      tmpDir.useDirs();
      dest = tmpDir.getWriteDir();
      DecodedIndex decodedIndex = new DecodedIndex(source,dest);
      if (decodedIndex.decode()) {
	System.out.println("\nGoing to finalize index...");
	finalized = finalizeIndex(id, dest + separator + "cmindex.luc" + separator);
	if (!finalized){
	  System.out.println("\n\n\nCould not finalize index for " + id);						    
	  System.out.println("Deleting temporary file...");
	  deleteAll(new File(dest));
	  success = false;
	}
	System.out.println("Finalization Complete.");
      } else {
	System.out.println("\n\n\nCould not decode index for " + id);
	System.out.println("Deleting temporary file...");
	deleteAll(new File(dest));
	success = false;
      }
    } catch (InterruptedException ee) {
      System.out.println("Could not get directory to write.  Index not updated");
      ee.printStackTrace();
      success = false;
    } finally {
      tmpDir.releaseDirs();
    }

    System.out.println("Deleting jar file at " + source);
    new File(source).delete();
	      

    if (finalized && !id.equals("")) {
      // notify the updater to switch these directories
      ISInfo si = (ISInfo)_servers.get(id);
      MasterACL macl = readAndCreateMacl(dest);
      if (macl != null) {
	si.tmpDir.setWriteACL(macl);
	System.out.println("MACL update worked!");
      }
      _updater.notify(id);
    }
    return success;
  }
	  
  /**
     Finalize an index.  This means deleting the lock files, unlocking the index
     and gathering its statistics.
  */	
  private boolean finalizeIndex(String id, String indexPath) {
    boolean finalized = true;
    System.out.println("Directory is " + indexPath);
    if (indexPath != null) {
      File indexDir = new File(indexPath);
      File [] children = indexDir.listFiles();
      if (children == null) {
	return false;
      }
      for (int i=0;i<children.length;i++) {
	if (children[i].getName().endsWith("lock")) {
	  try {
	    System.out.println("Deleting an extraneous lock file " + children[i].getName());
	    children[i].delete();
	  } catch (SecurityException e) {
	    System.out.println("Had a security exception removing lucene index lock " + e);
	  }
	}
      }
      // okay now that the lock files are cleared out, we'll see if we can't
      // read the index.
      try {
	FSDirectory fs = FSDirectory.getDirectory(indexPath, false);
	if (IndexReader.isLocked(fs)) {
	  System.out.println("Index directory " + indexPath + " was locked, so removing it.");
	  IndexReader.unlock(fs);
	} else {
	  System.out.println("Index directory " + indexPath + " is not locked.");
	}
				   
	IndexStatistics stats = new IndexStatistics(indexPath);
	stats.gatherStatistics();
	getSInfo(id).stats = stats;
	System.out.println("Statistics report is " + stats.report());
      } catch (IndexCorruptEvt evt) {
	evt.printStackTrace();
	finalized = false;
      } catch (IOException ioe) {
	System.out.println("Error accessing " + indexPath + " " + ioe);
	ioe.printStackTrace();
	finalized = false;
                  
      } catch (Exception e) {
	e.printStackTrace();
	finalized = false;
      }
    }
    System.out.println("Finalization complete!");
    return finalized;
  }
	  
  /**
     Return the ISInfo object that is associated with a particular server.  If
     one is not found then it will create it.
  */
  public synchronized ISInfo getSInfo(String name) {
    ISInfo toRet = (ISInfo)_servers.get(name);
    if (toRet == null) {
      toRet = new ISInfo();
      _servers.put(name, toRet);
      try {
	toRet.tmpDir = new DBTmpDir(_indexDirectory + File.separator + name);
      } catch (IOException ioe) {
	ioe.printStackTrace();
	_servers.remove(name);
      }
    }
    return toRet;
  }
   
  /**
     Store the ISInfo object associated with a particular server.
  */
  public synchronized void putISInfo(String name, ISInfo info) {
    if (info != null) {
      _servers.put(name, info);
    }
  }
	  
  /** Write the date to the lastUpdate.txt file in dir. */
  public void writeTime(String dir, Date d) {
    String tmp = dir;
    String separator = File.separator;
    if (!dir.endsWith(File.separator)) {
      tmp = tmp.concat(separator);
    }
    String toWrite = tmp + "lastUpdate.txt";
    try {
      ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(toWrite));
      oos.writeObject(d);
      oos.close();
    } catch (IOException e) {
      System.out.println("Could not write lastUpdate to " + toWrite);
      System.out.println(e);
    }
  }
  /** Read the date from where it is stored in the file */
  public Date readTime(String dir) {
    Date retD = null;
    try {
      ObjectInputStream ois = new ObjectInputStream(new FileInputStream(dir + File.separator + "lastUpdate.txt"));
      retD = (Date)ois.readObject();
      ois.close();
    } catch (IOException e) {
      System.out.println("Could not read lastUpdate from " + dir + File.separator + "lastUpdate.txt");
      System.out.println(e);
    } catch (ClassNotFoundException e) {
      System.out.println("Could not read lastUpdate from " + dir + File.separator + "lastUpdate.txt");
      System.out.println("Date class not found.");
      System.out.println(e);
    }
    return retD;
  }

  public void writeId(String dir, String id) {
    String tmp = dir;
    String separator = File.separator;
    if (!dir.endsWith(File.separator)) {
      tmp = tmp.concat(separator);
    }
    String toWrite = tmp + "id.txt";
    try {
      BufferedWriter bos =new BufferedWriter(new FileWriter(toWrite));
      bos.write(id);
      bos.close();
    } catch (IOException e) {
      System.out.println("Could not write serverid to " + toWrite);
      System.out.println(e);
    }
  }
  public String readId(String dir) {
    String tmp = "none";
    try {
      FileReader fr = new FileReader(dir + File.separator + "id.txt");
      if (fr != null) {
	BufferedReader bir = new BufferedReader(fr);
	if (bir != null) {
	  String line = bir.readLine();
	  if (line != null) {
	    tmp = line;
	  }
	  bir.close();
	}
      }
    } catch (IOException e) {
      System.out.println("Could not read id from " + dir + File.separator + "id.txt");
      System.out.println(e);
    }
    return tmp.replace(':', 'a');
  }	  

	  
  /** Accessor method for the servers that are in the index/ */
  public Iterator getServers() {
    return _servers.keySet().iterator();
  }

  /** Accessor method for the read directory of a server's index */
  public String getDir(String id) {
    return ((ISInfo)_servers.get(id)).path;
  }

  /** Accessor method for the lastest update to the id */
  public Date getLastUpdate(String id) {
    return getSInfo(id).time;
  }
  /** Search until we find the segment dir */
  public File findSegmentDir(File f) {
    if (f.isFile()) {
      if (f.getName().startsWith("segments"))
	{
	  return f;
	} else {
	  return null;
	}
    } else {
      File [] children = f.listFiles();
      for (int i=0;i<children.length;i++) {
	File ret = findSegmentDir(children[i]);
	if (ret != null)
	  return ret;
      }
      return null;
    }
  }
   
  public String findMacl(String dir) {
    File [] children = (new File(dir)).listFiles();
    String toRet = null;

    for (int i=0;i<children.length;i++) {
      if (children[i].getName().equals("macl.obj")) {
	return children[i].getPath();
      } else if (children[i].isDirectory()) {
	toRet = findMacl(children[i].getPath());
      }
      if (toRet != null) {
	return toRet;
      }
    }
    return null;
  }

  public MasterACL readMacl(String maclPath) {
    MasterACL macl= null;
    try {
      ObjectInputStream ois = new ObjectInputStream(new FileInputStream(maclPath));
      macl = (MasterACL)ois.readObject();
      ois.close();
      return macl;
    } catch (IOException e) {
      System.out.println("Exception reading MACL :" + e);
      e.printStackTrace();
    } catch (ClassNotFoundException e2) {
      e2.printStackTrace();
    }
    return null;

  }

  public MasterACL readAndCreateMacl(String dir) {
    String maclPath = findMacl(dir);
    if (maclPath != null) {
      File f = new File(maclPath);
      if (f.exists()) {
	return readMacl(maclPath);
      }
    }
    return null;
  }
   
   
  public File findCBRDir(File f) {
    if (f.isDirectory()) {
      if (f.getName().equals("cbr")) {
	return f;
      }
      File [] children = f.listFiles();			
      for (int i=0;i<children.length;i++) {
	File ret = findCBRDir(children[i]);
	if (ret != null) {
	  return ret;
	}
      }
      return null;
    } else {
      return null;
    }
  }

  public boolean updateIndex(String serverName, String sid, String path) {
    String indexDirectory = getSInfo(serverName).path;
    ChangeIndex ai = new ChangeIndex(indexDirectory, new CMapAnalyzer(),new CMapSimilarity());
    int opened = 0;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(path);
      ObjectInputStream ois = new ObjectInputStream(fis);
      while (fis.available() > 0) {
	IndexChangeDocument icd = (IndexChangeDocument)ois.readObject();
	System.out.println("Index Change: " + icd);
	if (icd.getOperation().equals("macl")) {
	  // how to set the macl for the existing server
	  ISInfo ss = getSInfo(sid);
	  String maclPath = ss.path + File.separator + "macl.obj";
	  writeMACL(icd.getMACL(), maclPath);
	  ss.tmpDir.setWriteACL(readMacl(maclPath));
	  continue;
	} 
	ai.handleIndexChangeDocument(icd);		
	opened = 1;
      }
      ois.close();
      (new File(path)).delete();
    } catch (FileNotFoundException e) {
      System.out.println("couldn't open add file for reading " + e);
      return false;
    } catch (IOException e) {
      System.out.println("io error reading add file " + e);
      return false;
    } catch (ClassNotFoundException e) {
      System.out.println("could not find the document class stored on disk " + e);
      return false;
    } finally {
      try {
	if (fis != null) fis.close();
      } catch (IOException e) {
      }
      if (opened == 1) {
	ai.closeIndex();
	_updater.notify(sid);
      }
    }
    return true;
  }
  private boolean writeMACL(MasterACL macl, String outFile) {
    FileOutputStream fos = null;
    ObjectOutputStream oos = null;
    try {
      fos = new FileOutputStream(outFile, false);
      oos = new ObjectOutputStream(fos);
      oos.writeObject(macl);
      oos.close();
      fos.close();
      return true;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }
}
