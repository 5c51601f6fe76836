/*
 * Maintains one process-wide Lucene index of the resources held by the PrivServer, entirely
 * through static state. init reads server settings and works out the index folder. It then decides
 * whether to reuse the index or rebuild it, from a version file, a notFinished marker, a stored
 * server id, leftover lock files and a Lucene sanity check; a rebuild empties the index and hands
 * DocumentBuilder jobs for every resource to a JobScheduler. Documents are added under the shared
 * read side of fReadWriteLock, while closing the writer, deleting, listing field terms and opening
 * a searcher take its exclusive write side; searchLock separately guards the shared IndexSearcher.
 * For a remote server with incremental sending on, each add and delete is also recorded in an
 * IndexChangeTracker.
 */
package nlk.indexer;

import EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.WriterPreferenceReadWriteLock;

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
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import nlk.IndexServer.ISRHClient;
import nlk.IndexServer.IndexServerFeed;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.serverManager.ServerListManager;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * Application-wide resource index.<p>
 */
public class CMIndex {

  private static final Logger logger = Logger.getLogger(CMIndex.class);


  /**
   * Name of the Lucene index folder; init appends it to the index prefix to form _indexFileName.
   */
  private static final String _indexFileDirName = "cmindex.luc";

  /**
   * Holds just the bare folder name until init replaces it with the full prefix plus folder name;
   * the marker files, deletes and readers all derive paths from it, so they depend on init having
   * run.
   */
  public static String _indexFileName = _indexFileDirName;

  /**
   * Handed to DocumentBuilder in init as its stop word list.
   */
  private static final String _stopWords[] = { "apofls", "fjjfsl", "9ewfls" };

  private static PrivServer _server = null;

  /**
   * Set true once an existing index opens in openIndex and back to false by reset(); writeIndex
   * and delete record change entries only while it is true, and createIndexSearcher returns null
   * while it is false.
   */
  private static boolean _ready = false;

  /**
   * Running count of documents added by the Vector form of writeIndex, used there to log how many
   * one call added.
   */
  private static int _numAdded = 0;

  /**
   * Id of this server, read in init and used to build the MasterACL.
   */
  private static ObjectId _thisServerId = null;

  private static final String _version = "1.8";

  /**
   * Index server host; stays "none" unless configured or taken from a discovered server.
   */
  private static String _isName = "none";

  private  static String _isServerId = "";

  /**
   * Set when indexserver.hostname is configured; the client getters then use that host and the
   * server.id setting instead of discovery.
   */
  private static boolean _initializationPresent = false;

  public static ThreadPool _pool = null;

  private static ThreadPool _htmlPool = null;

  private static int numResAdded = 0;

  private static int numHtmlAdded = 0;

  private static int numPdfAdded = 0;

  private static int numWordAdded = 0;

  protected static int _totalResources = 0;

  protected static int _totalHTMLResources = 0;

  protected static int _numCompleted = 0;

  public static MasterACL masterAcl;

  /**
   * IndexListener objects registered through addIndexListener; nothing in this class removes them.
   */
  private static Vector _indexListeners = new Vector();

  public static final Object _lock = new Object();

  public static Date _lastUpdate = null;

  /**
   * Index prefix folder, ending in a separator, where lastUpdate.txt and previousSID.txt are kept;
   * set by init.
   */
  public static String _timeDir = "";

  public static Date _startTime = null;

  public static Date _endTime = null;

  /**
   * Copied from PrivServer.isRemote(); picks the remote or local path segment and, with the
   * settings, whether changes are tracked.
   */
  private static boolean _isRemote = false;

  /**
   * Directory the writer, searchers and readers open when it is set: the on-disk index folder, or
   * a RAMDirectory copy of it when _useRAMDirectory is true.
   */
  private static Directory _indexDirectory = null;

  /**
   * Holds init's rebuild decision; checkIndexLock also sets it whenever it deletes a leftover lock
   * file.
   */
  public static boolean reset = false;

  /**
   * Kept as a string; initKeys replaces it only with a configured value that parses as an int.
   */
  public static String _maxThreads = "4";

  /**
   * Turned on in init only for a remote server with sendtoindexserver.incremental set; it gates
   * every addChange call in writeIndex and delete.
   */
  private static boolean _deltasEnabled = false;

  /**
   * Guards _indexWriter: additions share the read side, while closing or replacing the writer and
   * opening readers or searchers hold the write side. Being reentrant, it lets a thread holding
   * the write side also take the read side, which getIndexWriterAndReadLock relies on.
   */
  private static final ReadWriteLock fReadWriteLock = new ReentrantWriterPreferenceReadWriteLock();

  /**
   * Guards _indexSearcher: searches hold the read side, and closing or replacing the searcher
   * holds the write side.
   */
  private static final ReadWriteLock searchLock = new WriterPreferenceReadWriteLock();

  private static final Object _sLock = new Object();

  public static boolean _indexProps = false;

  public static boolean _removeHiddenBeforeSend = false;

  private static boolean _sendIncrementalUpdates = false;

  /**
   * Receives change entries through addChange; stays null unless init creates it.
   */
  private static IndexChangeTracker _ict = null;

  public static IndexServerFeed _isf = null;

  /**
   * Shared writer, created lazily by the getIndexWriter methods and set to null whenever it is
   * closed.
   */
  private static IndexWriter _indexWriter = null;

  /**
   * Shared searcher, reused until a caller asks for a new one or it is closed.
   */
  private static IndexSearcher _indexSearcher;

  private static int _totalPDFResources = 0;

  private static int _totalWordResources = 0;

  /** To speed up searches, we can use an index loaded into memory **/
  private static boolean _useRAMDirectory = false;


  /* find the properties in the privserver */
  private static void initKeys() {

    // Every setting is optional; any exception while reading them leaves earlier values in place
    // and sets _isName back to "none".
    try {
      _server = PrivServer.getPrivServer();

      _isRemote = _server.isRemote();

      /** read the configuration data for the index server
       */
      String dummy = _server.getSetting("indexserver.hostname");

      // A configured hostname switches the client getters from discovery to this host and the
      // server.id setting.
      if (dummy != null) {

        _initializationPresent = true;
        _isName = dummy;
        _isServerId = _server.getSetting("server.id");

      }

      // Any value at all, even "false", turns proposition indexing on; only an absent setting
      // turns it off.
      dummy = _server.getSetting("index.propositions");

      if (dummy != null)
        _indexProps = true;
      else
        _indexProps = false;

      dummy = _server.getSetting("index.maxthreads");

      if (dummy != null) {

        // The value is stored only if it parses, so "8" replaces the default "4", while "eight" is
        // logged and the default kept.
        try {

          /* verify that it is a real int */
          Integer.parseInt(dummy);

          _maxThreads = dummy;

        }
        catch (NumberFormatException e) {

          logger.error("Argument for maxThreads is not a number "+dummy+" resetting to 2");
        }
      }

      dummy = _server.getSetting("sendtoindexserver.removeHidden");

      // Only the text "true", ignoring case and surrounding spaces, turns this on; anything else
      // leaves it false.
      if (dummy != null && dummy.trim().equalsIgnoreCase("true")) {

        _removeHiddenBeforeSend = true;

      }

      System.out.println("CMIndex::initKeys: removeHiddenBeforeSend is "+_removeHiddenBeforeSend);

      dummy = _server.getSetting("sendtoindexserver.incremental");

      if (dummy != null && dummy.trim().equalsIgnoreCase("true")) {

        _sendIncrementalUpdates = true;

      }

      System.out.println("CMIndex::initKeys: sendIncrementalUpdates is "+_sendIncrementalUpdates);

      /* determines whether the index is loaded into memory or read from disk */
      dummy = _server.getSetting("index.useRamDirectory");

        // Same true-only test as above; when set, the index is copied into a RAMDirectory each
        // time it is opened.
        if (dummy != null && dummy.trim().equalsIgnoreCase("true")) {

          _useRAMDirectory = true;

        }

        System.out.println("CMIndex::initKeys: sendIncrementalUpdates is "+_sendIncrementalUpdates);

    }
    catch (Exception ex) {

      logger.error("Error reading initializations for indexserver, going with defaults ", ex);

      _isName = "none";
    }

  }

  /**
   * Whether or not to send delta updates.
   */
  public static boolean getSendDeltas() {
      return _deltasEnabled;
  }

  /**
   * Clears the queued jobs of both pools, then drops them, so poolEmpty reports true until new
   * pools are set.
   */
  public static void resetPools() {
      if (_pool != null)
        _pool.clearJobs();
      if (_htmlPool != null)
        _htmlPool.clearJobs();
      _pool = null;
      _htmlPool = null;
  }

  /** return a list of clients for the known index servers  **/
  public static Enumeration getIndexServerClients() {

      // Wraps each discovered ServerInfo in a new ISRHClient; unlike getISClient, init() is not
      // called on these clients.
      Vector out = new Vector();
      FindIndexServers fis = FindIndexServers.getInstance();
      Enumeration serves = fis.getIndexServers();

      while (serves.hasMoreElements()) {

          ISRHClient nextClient = new ISRHClient((ServerInfo)serves.nextElement());

          out.add(nextClient);

      }

      return out.elements();
  }

  /** check whether or not the specified index server is connected **/
  public static void checkIndexServerStatus(ISRHClient inIsr) {

      // Status is checked through ServerListManager on the client's ServerInfo; failures are only
      // printed.
      try {
        ServerListManager slm = ServerListManager.getInstance();
        slm.checkStatus(inIsr.getServerInfoRef());
      } catch (Exception e) {
            e.printStackTrace();
      }

  }

  /** get the default index server client **/
  public static ISRHClient getISClient() {
      return getISClient(0);
  }

  /** get the specified index server client **/
  public static ISRHClient getISClient(int isNumber) {

      // Returns null when discovery has no server at that number, and a found server also becomes
      // the current _isName. With configured settings, isNumber is ignored and the configured host
      // is used.
      ISRHClient ret = null;
      if (!_initializationPresent) {

            ServerInfo servInfo = getIndexServer(isNumber);
            if (servInfo != null) {
                _isName = servInfo.getHostName();
                ret = new ISRHClient(servInfo);

                ret.init();
            }

      } else {

          ret = new ISRHClient(_isName,new ObjectId(_isServerId));
          ret.init();
      }

      return ret;
  }

  public static ISRHClient getISForServer() {

    // Like getISClient, but discovery is asked for the index server matched to this server's id
    // and IP address.
    ISRHClient ret = null;

    PrivServer ps = PrivServer.getPrivServer();
    String serverId = ps.getServerId().toString();
    String serverIP = ps.getServerIPAddr();

    logger.info("Trying to get IndexServer....");

    if (!_initializationPresent) {

        FindIndexServers fis = FindIndexServers.getInstance();

          ServerInfo servInfo = fis.getISForServer(serverId, serverIP);

          if (servInfo != null) {

              _isName = servInfo.getHostName();
              logger.info("Creating a new IndexServerClient to "+_isName);
              ret = new ISRHClient(servInfo);

              ret.init();
          } else
            logger.info("Server info was null");

    } else {

        ret = new ISRHClient(_isName,new ObjectId(_isServerId));
        ret.init();
    }

    return ret;
  }

  /**
   * get full path to index in the the file system
   */
  public static String getIndexPrefix() {


      String userDir = PrivServer.getWorkingDirectory();

      String subFolder = "";

      // Refreshes the shared _server reference, so this can run before initKeys.
      _server = PrivServer.getPrivServer();

      Vector pathVec = null;

      try {

          // Path from the root folder to itself; its last element names the root folder, and that
          // element's final component becomes the subfolder.
          pathVec = _server.getFolderPathToResource(_server.getRootFolderId(),_server.getRootFolderId());

      } catch (ResioXcp x) {

          logger.error("Exception getting path to root folder ", x);
          subFolder = "NONE";
      }

      if (pathVec != null) {

        // Example with "/" as separator: a last element "/data/maps/Root:1" gives subfolder
        // "Root_1", because ':' is replaced for use in a file name.
        String preName = (String)pathVec.get(pathVec.size()-1);
        int slashPos = preName.lastIndexOf(File.separator);

        subFolder = preName.substring(slashPos+1);

        subFolder = subFolder.replace(':','_');

      }

      String subRemote = "";

      // Remote and local servers keep separate index trees under the working directory.
      if (_isRemote)
          subRemote = File.separator + "remote" + File.separator;
      else
          subRemote = File.separator + "local" + File.separator;

      String subRemoteFolder = subRemote + subFolder + File.separator;

      // Example: working directory "/home/u", a local server and subfolder "Root_1" give
      // "/home/u/local/Root_1/"; when the root path lookup failed, the subfolder is "NONE".
      String indexFilePrefix = userDir + subRemoteFolder;

      File indexPrefixDir = new File(indexFilePrefix);

      // mkdir creates only the last level, so the local or remote folder must already exist;
      // otherwise the error is logged and the path is returned anyway.
      if (!indexPrefixDir.exists()) {

          if (!indexPrefixDir.mkdir())
              logger.error("Could not make the directory: "+indexFilePrefix);
      }

      return indexFilePrefix;
  }

  /**
   * Check to se if the index in the specified directory is compatible with this version
   */
  private static boolean isCurrentVersion(String indexPrefix) {

    // indexPrefix ends with a separator, so the file sits beside the index folder.
    File versionFile = new File(indexPrefix + "version");

    try {

        // A missing version file is treated as a fresh install: the current version is written and
        // any old index folder deleted, so _indexFileName must already be set.
        if (!versionFile.exists()) {

          logger.info("Version file is not present, so rebuild index");
            writeVersionFile(versionFile);
            removeIndexDirs();
            return false;
        }
        BufferedReader in = new BufferedReader(new FileReader(versionFile));
        String onDiskVersion = in.readLine();
        in.close();

        // On a mismatch the new version is written at once, so the next start sees a current
        // version even though this one rebuilds.
        if (!onDiskVersion.equals(_version)) {

             logger.info("Index versions are not equal.  Re-Creating it.");
             logger.info("  On disk version is " + onDiskVersion + " and code version is "+_version);
            writeVersionFile(versionFile);
            return false;
        }

    } catch (FileNotFoundException e) {

        // Read failures count as current, leaving the rebuild decision to the other checks.
        e.printStackTrace();
        return true;
    } catch (IOException e) {

        e.printStackTrace();
        return true;
    }

    return true;
  }

  /**
   * Check to see if the index exists
   */
  private static boolean indexExists() {

     // Both the folder and a readable Lucene index must be there; either one missing means a
     // rebuild.
     boolean ret = true;

     // check to see if it is a valid lucene file
     if (!new File( _indexFileName ).exists() ||
           (!IndexReader.indexExists(_indexFileName))) {


         logger.info("Index directory is not present.  Resetting index...");

         ret = false;
     }

     return ret;
  }

  /** make sure the id of the server is the one the index was built for - if it isn't then
       the index needs to be reset
    */
  private static boolean sameSID() {

    boolean ret = true;

    String sid = PrivServer.getPrivServer().getServerIdStr();

    String oldSID = readSID();

    // A missing previousSID.txt reads as null and is replaced by a placeholder that will not
    // match, so a first run resets the index.
    if (oldSID == null)
      oldSID = "xxx";

    if (!sid.equals(oldSID)) {

      ret = false;

      System.out.println("!!!!! Server ID has changed, resetting index.");
    }

    return ret;
  }

  public static void init(boolean initIndex) {

    initializeLogger();
    logger.info("\n\n++++++++++ Initializing the Index +++++++++\n\n");

    // initKeys must run first, because the steps below read _server, _isRemote and the settings it
    // fills in.
    initKeys();

    /** create the MasterACL locally for this server */
    _thisServerId = _server.getServerId();
    masterAcl = new MasterACL(_thisServerId);

    // _indexFileName and _timeDir are set before any check below, because the version, marker and
    // server-id checks all build their paths from them.
    String indexFilePrefix = getIndexPrefix();

    _indexFileName = indexFilePrefix + _indexFileDirName;

    _timeDir = indexFilePrefix;

    /* also tell the index builder about the index name */

    DocumentBuilder._indexFileName = _indexFileName;
    DocumentBuilder._stopWords = _stopWords;


    // build index if directory is empty or version has been upgraded

    if (initIndex)
      System.out.println("Building new index because the removeDirs argument is set to true");

    // Called once and kept, because a false result rewrites the version file and a second call
    // would then report current.
    boolean currentVersion = isCurrentVersion(indexFilePrefix);
    if (!currentVersion)
        System.out.println("Building new index because the version file does not exist or is outdated.");

    if (!indexExists())
        System.out.println("Building new index because the index directory does not exist");

    if (markStartPresent())
      System.out.println("Building new index because the notFinished file is still present");

    // Any of the five conditions forces a rebuild; indexExists and markStartPresent are evaluated
    // again here, so the messages above serve only the log.
    reset = initIndex || !currentVersion ||  !indexExists() || markStartPresent() || !sameSID();

    // Initialize incremental update changelist.
    if (_isRemote && _ict == null)
      if (_sendIncrementalUpdates) {

        logger.info("Send incremental updates.");

        // Change tracking is set up only for a remote server that asked for incremental updates;
        // otherwise _deltasEnabled stays false and adds and deletes are not recorded.
        setICT(new IndexChangeTracker(indexFilePrefix));

        _deltasEnabled = true;

      } else {

        logger.info("Send full index.");

      }

    try {

      // A leftover lock in the temp folder sets reset to true, which skips the open attempt below
      // and forces a rebuild.
      checkIndexLock();

      // Reusing the index needs both the statistics scan and openIndex to succeed; if either
      // fails, the index is rebuilt.
      if (!reset) {

        // lucene sanity check
        reset = !(checkIndexStatistics() && openIndex());
      }


      if (reset) { // reset existing index

        // The previous update time is kept across the rebuild when it can be read; otherwise the
        // current time is recorded.
        _lastUpdate = readTime();

        if (_lastUpdate == null)
            _lastUpdate = new Date();

        writeTime(_lastUpdate);
        // Storing the current server id makes sameSID pass on the next start.
        writeSID(PrivServer.getPrivServer().getServerId());

        // Writer and searcher are closed before reset() recreates the index folder.
        closeIndexWriter();

        try {

          if (_indexSearcher != null)
            _indexSearcher.close();

        } catch (Exception ex) {

          logger.error("Exception closing index on reset",ex);
        } finally {

          _indexSearcher = null;
        }

        // reset() leaves the notFinished marker and a fresh, empty writer on the index path, and
        // marks the index not ready.
        reset();

        try {

              // The directory is taken only after the empty index exists; with _useRAMDirectory it
              // is an in-memory copy of that empty index, which finalizeIndex reloads from disk.
              FSDirectory fsDirectory = FSDirectory.getDirectory(_indexFileName, false);

              if (_useRAMDirectory)
                _indexDirectory = new RAMDirectory(fsDirectory);
              else
                _indexDirectory = fsDirectory;

        } catch (IOException ex) {

          logger.error("IOException getting the index directory.  Bad error ",ex);
        }

        // get resources in a TOC for indexing

        Vector jobs = getLocalResourcesAndHTMLJobs(null);

        // Four entries, matching the four job lists in jobs.
        int[] poolSizes = {4,1,1,1};

        JobScheduler js = new JobScheduler(jobs,poolSizes);

        js.start();

        logger.info("Finished adding jobs to queues.");
      }

    } catch (Exception ex) {

      // Any failure ends init early, leaving the index as it stood at the error.
      logger.error("Could not access index file " + _indexFileName + " : ", ex);
      return;
    }

    logger.info("Finished with init.");
  }


  private static boolean openIndex() {

    try {

        FSDirectory fsDirectory = FSDirectory.getDirectory(_indexFileName, false);

        if (_useRAMDirectory)
          _indexDirectory = new RAMDirectory(fsDirectory);
        else
          _indexDirectory = fsDirectory;

        logger.info("Set indexDirectory "+(_indexDirectory == null));

        // Clears any Lucene lock left on the directory before optimize opens a writer on it.
        IndexReader.unlock(_indexDirectory);

        // optimize opens the shared writer and leaves it open.
        optimize();

        // The index is marked ready, and IndexChangeService told the indexer has finished, only
        // after the open has succeeded.
        setReady(true);

        IndexChangeService.getIndexChangeService().indexerFinished();

    } catch (Exception ex) {

        System.out.println("Building new index because there was a problem opening the existing index. ");

        ex.printStackTrace();

        // False makes init rebuild the index.
        return false;
    }

    return true;
  }

  /** look at statistics from the lucene files and report any problems found
  */
  private static boolean checkIndexStatistics() {

      boolean ok = true;
      // IndexStatistics reads the Lucene files under _indexFileName; only an IndexCorruptEvt
      // counts as failure, and on success its report is logged.
      IndexStatistics is = new IndexStatistics(_indexFileName);

      try {

          // read all of the lucene files to catalog any problems
          is.gatherStatistics();

          logger.info(is.report());

      } catch (IndexCorruptEvt e) {

        logger.error("Building new index becuase there was a problem opening the local index at " + _indexFileName + " ", e);

        ok = false;

      }

      return ok;
  }

  private static void initializeLogger() {

    // Attempt to init logger - it may not be there

    try {

        // Configures log4j from CMIndex.properties in the current folder when present; any error
        // is ignored, so logging keeps its existing setup.
        File logCfgFile = new File("CMIndex.properties");

        if (logCfgFile.exists())
            PropertyConfigurator.configure("CMIndex.properties");

    } catch (Exception e) {
    }
  }

  public static boolean poolEmpty() {

    // No pool counts as empty.
    if (_pool == null)
      return true;
    else
      return _pool.poolEmpty();
  }

  /**
   * Returns a depth-first list of all resources under the folder, or under the root folder when
   * folderOid is null. Each x-nlk-project entry is listed itself, then followed by its own
   * contents. A ResioXcp is logged and whatever was gathered so far is returned.
   */
  public static Vector getLocalResources(ObjectId folderOid){

    Vector output = new Vector();
    PrivServer server = PrivServer.getPrivServer();
    Vector resources = null;

    try {
        if(folderOid == null)
          resources = server.getRootFolderTOC();
        else
          resources = server.getFolderTOC(folderOid);
        Enumeration en = resources.elements();
      while(en.hasMoreElements()){
          ResourceInfo ri = (ResourceInfo)en.nextElement();

          output.add(ri);

          MIMEType type = ri.getResourceMIMETypeRef();

          if(type.getMajorType().equals("x-nlk-project")){

            output.addAll(getLocalResources(ri.getResourceId()));
          }
      }
    }
    catch (ResioXcp x) {

        logger.error("Exception getting folder toc from privserver ", x);
    }

    return output;

   }

   /* collect all the resources and put them into a list of jobs for the index tread pool -
      this routine is called recursively
   */
   private static Vector getLocalResourcesAndHTMLJobs(ObjectId folderOid) {

    PrivServer server = PrivServer.getPrivServer();
    Vector resources = null;

    // The result is a Vector of four job Vectors in fixed order: general, HTML, PDF and Word.
    // Callers, including the recursive call below, read them by index 0 to 3.
    Vector resJobs = new Vector();
    Vector htmlJobs = new Vector();
    Vector pdfJobs = new Vector();
    Vector wordJobs = new Vector();

    try {

        // Only the top-level call, with a null folder, adds a job for the root folder itself, at
        // the head of the general list.
        if(folderOid == null){

          resources = server.getRootFolderTOC();

          // index the root folder first

          DocumentBuilder db = null;

          db = new DocumentBuilder(server.getRootFolderId().toString(), true, true);

          resJobs.add(db);

        }
        else
          resources = server.getFolderTOC(folderOid);
        Enumeration en = resources.elements();
      while(en.hasMoreElements()){
          ResourceInfo ri = (ResourceInfo)en.nextElement();

          MIMEType mtype = ri.getResourceMIMETypeRef();

          String majorType = mtype.getMajorType();

          String minorType = mtype.getMinorType();


          // A project's contents are gathered recursively and merged list by list; the project
          // itself still gets its own job below, in the general list.
          if(majorType.equals("x-nlk-project")){

            Vector v = getLocalResourcesAndHTMLJobs(ri.getResourceId());

            resJobs.addAll((Vector)v.get(0));

            htmlJobs.addAll((Vector)v.get(1));

            pdfJobs.addAll((Vector)v.get(2));

            wordJobs.addAll((Vector)v.get(3));

          }

          DocumentBuilder db = null;

          db = new DocumentBuilder(ri.getResourceId().toString(), true, true);

          // Example: text/html, text/x-html and text/x-url go to HTML, application/pdf to PDF,
          // application/msword to Word, and anything else, such as a project, to the general list;
          // each branch also bumps its own counter.
          if (majorType.equals("text") &&
                (minorType.equals("html") || minorType.equals("x-html") || minorType.equals("x-url"))) {

            htmlJobs.add(db);

            numHtmlAdded++;

          } else if (majorType.equals("application") && minorType.equals("pdf")) {

            pdfJobs.add(db);

            numPdfAdded++;

          } else if (majorType.equals("application") && minorType.equals("msword")) {

            wordJobs.add(db);

            numWordAdded++;

          } else {

            resJobs.add(db);

            numResAdded++;
          }

      }
    }
    catch (ResioXcp x) {

        // A failed folder listing is logged and the jobs collected so far are still returned, so
        // one bad folder does not stop the rest of the tree.
        logger.error("Exception getting folder toc from privserver ", x);
    }

    Vector output = new Vector();

    output.add(resJobs);

    output.add(htmlJobs);

    output.add(pdfJobs);

    output.add(wordJobs);

    return output;
   }

  private static void writeVersionFile(File versionFile) {

    try {

      // Overwrites the file with the version string and no line end; isCurrentVersion reads it
      // back with readLine.
      BufferedWriter out = new BufferedWriter(new FileWriter(versionFile));
      out.write(_version);
      out.close();

    } catch (IOException e) {

        logger.error("Could not write version file",e);
    }
  }

  /**
   * Also updates _lastUpdate. The Date is stored with Java serialization, so readTime must read it
   * back with ObjectInputStream despite the .txt name.
   */
  public static void writeTime(java.util.Date date){

    String dir = _timeDir;
    _lastUpdate = date;
    String sep = java.io.File.separator;
    // A separator is added only when the folder lacks a trailing "/"; the prefix from
    // getIndexPrefix already ends in one.
    if(!dir.endsWith("/"))
      dir = dir.concat(sep);
    String file = dir + "lastUpdate.txt";
    try {
      ObjectOutputStream ooS = new ObjectOutputStream(new FileOutputStream(file));
      ooS.writeObject(date);
      ooS.close();
    }
    catch (IOException e) {

        logger.error("Could not write lastUpdate to "+file, e);
    }
   }

   private static java.util.Date readTime(){

    String dir = _timeDir;
    java.util.Date date = null;
    try {
      // Returns null when the file is missing or unreadable, and init then substitutes the current
      // time.
      ObjectInputStream  ois = new ObjectInputStream(new FileInputStream(dir + "/lastUpdate.txt"));
      date = (Date)ois.readObject();
      ois.close();
    }
    catch (IOException e) {

        logger.error("Could not read lastUpdate from "+dir + "/lastUpdate.txt", e);
    }
    catch (ClassNotFoundException e) {

        logger.error("Could not read lastUpdate from "+dir + "/lastUpdate.txt", e);
    }
    return date;
   }

   public static void writeSID(ObjectId serverId) {

    String dir = _timeDir;
    String sep = java.io.File.separator;
    if(!dir.endsWith("/"))
      dir = dir.concat(sep);
    String file = dir + "previousSID.txt";
    try {
      FileWriter out = new FileWriter(file);
      // Written as one line, so readSID's readLine returns just the id.
      out.write(serverId.toString()+"\n");
      out.close();
    }
    catch (IOException e) {

        logger.error("Could not write previousSID to "+file, e);
    }
   }

    private static String readSID() {

    String dir = _timeDir;
    String id = null;
    try {

      // Relies on _timeDir ending in a separator; null is returned when the file can't be read.
      String file = dir + "previousSID.txt";
      BufferedReader in = new BufferedReader(new FileReader(file));
      id = in.readLine();
      in.close();
    }
    catch (IOException e) {

        logger.error("Could not read readSID from "+dir + "previousSID.txt", e);
    }

    return id;
   }

    /** get the directory where the index is stored **/
   public static String getIndexDir() {


        // Example: "/home/u/local/Root_1/cmindex.luc" yields "/home/u/local/Root_1", without the
        // trailing separator.
        if ( _indexFileName.lastIndexOf( File.separator ) < 0 );

        // strip off everything after the last "/"

        return _indexFileName.substring(0,_indexFileName.lastIndexOf( File.separator ) );
   }

   public static String getIndexFileName() {

    return _indexFileName;
   }

   private static void removeIndexDirs() {

    File index = new File(_indexFileName);

    if(index.exists()){
      try {

          // Deletes the files directly inside the index folder, then the folder; any subfolder
          // makes the folder delete fail, which is only logged.
          File[] files = index.listFiles();

          for(int j = 0; j < files.length;j++) {

              files[j].delete();

          }


          if (!index.delete()) {

               logger.error( "     Could not delete the directory " + index );
          }

      }
      catch (Exception ex) {

          logger.error("CMIndex::removeIndexDirs had an exception ",ex);
      }
    }

  }

  /** make a file to mark that indexing has started, so if it doesn't complete correctlty,
      the next time we run it will try again  **/
  private static void markStart() {

    // The marker goes in the folder that holds the index folder, found by keeping _indexFileName
    // up to and including its last separator.
    String notFinished = _indexFileName.substring(0, _indexFileName.lastIndexOf(java.io.File.separator) + 1);

    try {

      // Written on each reset; markEnd deletes it when indexing completes, and markStartPresent
      // treats its survival as an interrupted build.
      BufferedWriter out = new BufferedWriter(new FileWriter(notFinished + "notFinished"));
      out.write("This file is deleted when the indexer finishes.  if you're reading this, the CmapTools program was stopped before indexing was completed." +
                "The next time you start the program, indexing will restart.");
      out.close();

    }catch (IOException ex) {

        logger.error("Could not write markStart file", ex);
    }
  }

  /** check whether the file marking that indexing has started is still present,
    which means the last indexing did not complete  **/
  private static boolean markStartPresent() {

    boolean ret = false;

    String notFinished = _indexFileName.substring(0, _indexFileName.lastIndexOf(java.io.File.separator) + 1);

    try {

      // get path name of notFinished marker file
      String fn = notFinished + "notFinished";

      File f = new File(fn);

      ret = f.exists();

    }catch (Exception ex) {

        logger.error("Could not write markStart file", ex);
    }

    if(ret){

      // have find this marker file - so reset index
      logger.info(" Start marker present, must reset index.");

    }

    return ret;
  }

   public static void markEnd() {


    // Same path as markStart; a missing marker is not an error.
    String notFinished = _indexFileName.substring(0, _indexFileName.lastIndexOf(java.io.File.separator) + 1);

    try {

      // get path name of notFinished marker file
      String fn = notFinished + "notFinished";

      File f = new File(fn);

      if(f.exists()){

         f.delete();
      }

    }catch (Exception ex) {

        logger.error("Could not remove markStart file", ex);
    }
  }

  private static void reset() {

    logger.info("\n\n++++++++++ Resetting the Index +++++++++\n\n");

    // The marker is written first, so a stop anywhere after this point forces another rebuild on
    // the next start.
    markStart();

    closeIndexWriter();

    // Leftover temp-folder locks are cleared before the new writer locks the index.
    checkIndexLock();

    try {

      // create=true makes a new, empty index at the path, discarding any documents there; this
      // writer opens the on-disk path, not _indexDirectory.
      _indexWriter = new IndexWriter(_indexFileName, new CMapAnalyzer(), true);

      _indexWriter.setSimilarity(new CMapSimilarity());

    }
    catch (IOException e) {

      logger.error("Trying to reset the index and got an error: ", e);

    }

      // Until something marks it ready again, writeIndex and delete skip change tracking and no
      // searcher is created.
      setReady(false);
  }


  /**
   * Returns the shared writer with the read side of fReadWriteLock held, and the caller must then
   * call finishRead even when the result is null. The method is synchronized so only one thread
   * can find the writer missing and create it.
   */
  private static synchronized IndexWriter getIndexWriterAndReadLock() throws DataAccessException {

    startRead();

    if (_indexWriter != null) {

      return _indexWriter;
    }

    // A read lock cannot be raised to a write lock, so it is dropped and the exclusive lock taken
    // before the writer is created.
    finishRead();

    startWrite();

    logger.debug("IndexWriter is null, going to create it.");

    try {

      // create=false opens the existing index; on an IOException _indexWriter stays null and null
      // is returned.
      _indexWriter = new IndexWriter(_indexDirectory, new CMapAnalyzer(), false);
      _indexWriter.setSimilarity(new CMapSimilarity());
      // Tells CMQuery it needs init again, as every step here that changes or reopens the index
      // does.
      CMQuery.needInit(true);
      logger.info("Created the IndexWriter: " + _indexWriter);

    } catch (IOException ex) {

      logger.error("CMIndex::getIndexWriter error opening index ",ex);
    }

    logger.debug("returning iw " + _indexWriter);

    // The read lock is taken while the write lock is still held, which the reentrant lock permits,
    // so no other writer can get in before the downgrade completes.
    startRead();

    finishWrite();

    return _indexWriter;

  }

  /**
   * Like getIndexWriterAndReadLock, but returns with the exclusive write side held; the caller
   * must call finishWrite, as optimize does.
   */
  public static synchronized IndexWriter getIndexWriterAndWriteLock() throws DataAccessException {

    startWrite();

    if (_indexWriter != null) {

      return _indexWriter;
    }

    logger.debug("IndexWriter is null, going to create it.");

    try {

      _indexWriter = new IndexWriter(_indexDirectory, new CMapAnalyzer(), false);
      _indexWriter.setSimilarity(new CMapSimilarity());
      CMQuery.needInit(true);
      logger.info("Created the IndexWriter: " + _indexWriter);

    } catch (IOException ex) {

      logger.error("CMIndex::getIndexWriter error opening index ",ex);
    }

    logger.debug("returning iw " + _indexWriter);

    return _indexWriter;

  }

   /**
    * Takes no lock itself, so callers hold the write side. The reference is cleared even if close
    * fails, so the next getter opens a fresh writer.
    */
   public static void closeIndexWriter() {

    try {

        if (_indexWriter != null) {

            logger.info("Closing indexWriter " + _indexWriter);
            _indexWriter.close();
        }

    } catch (IOException ex) {

        logger.error("Error closing indexWriter ",ex);
    } finally {

        _indexWriter = null;
    }
  }

  public static void finalizeIndex(){

      finalizeIndex(true);
  }

  /**
   * Closes the writer so every addition is on disk, reloads the in-memory copy when needed and
   * checks that the index opens. Pass false only when the caller already holds the write lock.
   */
  public static void finalizeIndex(boolean getLock) {

    // get the reader because now it's initialized
    IndexReader ir = null;

    try {

      if(getLock)
        startWrite();

      // A rebuild writes to the index on disk, so its in-memory copy is loaded again once written.
      boolean reload = _useRAMDirectory && _indexWriter != null && !(_indexWriter.getDirectory() instanceof RAMDirectory);

      // reload must be worked out before this close, which sets _indexWriter to null. Example:
      // after reset() the writer sits on the on-disk path, so with _useRAMDirectory true the test
      // holds and the RAM copy is rebuilt from disk.
      closeIndexWriter();

      if (reload)
        _indexDirectory = new RAMDirectory(FSDirectory.getDirectory(_indexFileName, false));

      // Opening and closing a reader here only confirms that the finished index is readable.
      if ( _indexDirectory != null )
        ir = IndexReader.open( _indexDirectory );
      else
         ir = IndexReader.open( _indexFileName );

      ir.close();

      logger.info("Updated indexreader, shouldn't search before CMQuery.init()");
      CMQuery.needInit(true);

    } catch (IOException ex) {

      logger.error("CMIndex::finalizeIndex::IO exception : ",ex);

    } catch (DataAccessException e) {

      logger.error("CMIndex::finalizeIndex::Error getting write lock",e);

    } finally {

      if(getLock)
        finishWrite();
    }


  }

  /**
   * Returns every term text of the given field in index order, or null on failure. It takes the
   * exclusive write lock and closes the writer, so pending additions are visible to the reader.
   */
  public static Vector getFieldEntries(String field){

    IndexReader reader = null;

    try {

      startWrite();

      closeIndexWriter();

      if ( _indexDirectory != null )
        reader = IndexReader.open( _indexDirectory );
      else
         reader = IndexReader.open( _indexFileName );

      // Interned so the identity test below works, since Lucene interns the field names of the
      // Terms it returns.
      field = field.intern();

      TermEnum tEnum = reader.terms(new Term(field, ""));

      Vector output = new Vector();

      // terms() already stands on the first term of the field, so it is read before moving on.
      do {

        Term t = tEnum.term();

        // Terms are sorted by field and then text, so the first term of another field ends the
        // scan, and a null term means the enumeration ran out. Example: with terms rid:a, rid:b,
        // title:x, field "rid" gives [a, b].
        if(t == null || t.field() != field)
          break;
        output.add(t.text());
      } while(tEnum.next());

      reader.close();
      return output;
    }
    catch (IOException e) {

      logger.error("CMIndex::finalizeIndex::IO exception : ", e);
    } catch (DataAccessException e) {

      logger.error("Error getting locks",e);

    }finally {

        finishWrite();
    }

   return null;
  }


  /**
   * Returns the searcher with the read side of searchLock held, and the caller must call
   * finishSearchRead. The result is null when the index is not ready or the searcher could not be
   * opened. The searcher is obtained before the read lock because creating one takes searchLock's
   * write side.
   */
  public static synchronized IndexSearcher getSearcherAndSearchReadLock(boolean openNew) throws DataAccessException{

    IndexSearcher is = getIndexSearcher(openNew);

    startSearchRead();

    return is;
  }

  private static IndexSearcher getIndexSearcher(boolean openNew) {


    // An existing searcher is reused unless openNew is true; otherwise a new one replaces it.
    if (_indexSearcher != null && openNew == false) {

        return _indexSearcher;
    }

    return createIndexSearcher();
  }

  private static IndexSearcher createIndexSearcher() {

    // Returns null without taking any lock while the index is not ready.
    if (!isReady()){

        return null;
    }

    try {

      // Both write locks are held, so no document is being added and no search is running while
      // the writer is closed and the old searcher replaced.
      startWrite();

      startSearchWrite();

      // Closing the writer makes its buffered additions visible to the new searcher.
      closeIndexWriter();

      if (_indexSearcher != null) {

        _indexSearcher.close();
      }

      _indexSearcher = null;

      logger.debug("Creating IndexSearcher...");

      if(_indexSearcher == null){

        try {

          if ( _indexDirectory != null )
            _indexSearcher = new IndexSearcher(_indexDirectory);
          else
            _indexSearcher = new IndexSearcher(_indexFileName);
          // Searches use the same similarity as the writer.
          _indexSearcher.setSimilarity(new CMapSimilarity());

        }
        catch (IOException e) {

            logger.error("Could not open the indexsearcher",e);
        }

      }

     logger.debug("Done.");

      return _indexSearcher;
    }catch (DataAccessException e) {

      e.printStackTrace();
    } catch (IOException e) {

      logger.error("Error closing index searcher",e);
    }finally {

        // Both locks are released on every path, including the return of the searcher above.
        finishWrite();
        finishSearchWrite();
    }

   return null;
  }


  public static void closeSearcher(){

    try {

     // Takes only the search write lock, so it waits for running searches but not for index
     // writers.
     startSearchWrite();

      if(_indexSearcher != null){

        _indexSearcher.close();
      }

      _indexSearcher = null;
    }
    catch (IOException e) {

        logger.error("Error closing indexsearcher ",e);
    } catch (DataAccessException e) {

        logger.error("Error getting searchwrite lock to close searcher",e);
    } finally {

      finishSearchWrite();
    }
  }

  /**
   * Adds one document while holding the shared read lock, so several threads can add at once while
   * exclusive index operations wait. A null document is logged and skipped, but the writer and
   * lock are still taken.
   */
  public static void writeIndex(org.apache.lucene.document.Document doc) {

    try {

        IndexWriter iw = getIndexWriterAndReadLock();

        if (doc != null) {

            logger.info("Writing to iw " + iw);

            iw.addDocument(doc);
            CMQuery.needInit(true);

            // Additions are recorded as deltas only once the index is ready, so the documents of
            // an initial rebuild are not sent one by one.
            if (_deltasEnabled && _isRemote && _ready)
                addChange(new IndexChangeDocument("add", doc, new Date()));
            else
                logger.debug(" isRemote: " + _isRemote + " ready: " + _ready);

      } else {

        logger.info("Document to be added was null. Nothing written.");
      }
    } catch (IOException ex3) {

      logger.error("Error opening indexwriter file: ", ex3);
    } catch (DataAccessException e) {

      e.printStackTrace();
    } finally {

        try {

            // Releases the read lock taken by getIndexWriterAndReadLock.
            finishRead();

        } catch(Exception e) {

            logger.error("Exception trying to close index after addition",e);
        }
    }

  }

  /**
   * Bulk form of writeIndex: every document is added under one hold of the read lock, counted in
   * _numAdded and recorded as a delta under the same conditions. docs must hold only Lucene
   * Document objects.
   */
  public static void writeIndex(Vector docs) {

    logger.info(" In writeIndex (Vector)");

    try {

        IndexWriter iw = getIndexWriterAndReadLock();

        Enumeration en;

        logger.info("Adding " + docs.size() + " documents ");

        int startCount = _numAdded;

        logger.info("Writing to iw " + iw);
        en = docs.elements();

        while (en.hasMoreElements()) {

            Document nextDoc = (Document)en.nextElement();

            iw.addDocument(nextDoc);
            _numAdded++;

            if (_deltasEnabled && _isRemote && _ready)
                addChange(new IndexChangeDocument("add", nextDoc, new Date()));
            else
                System.out.println(" isRemote: " + _isRemote + " ready: " + _ready);

        } // End while loop

        // Example: with _numAdded at 10 before a call that adds 3 documents, this logs 13 - 10 =
        // 3.
        logger.info("added " + (_numAdded - startCount) + " docs to the index");

        CMQuery.needInit(true);
    }
    catch (IOException ex3) {

      logger.error("Error adding multiple documents: ", ex3);
    } catch (DataAccessException e) {

      e.printStackTrace();
    } finally {

        try {

            finishRead();

        } catch(Exception e) {

            logger.debug("Exception trying to close indexwriter in writeIndex " + e);
        }
    }
  }

  /**
   * Merges the index segments while holding the exclusive write lock, so no additions or searcher
   * changes happen meanwhile; the writer stays open afterwards.
   */
  public static void optimize() {

    try {

      IndexWriter writer = getIndexWriterAndWriteLock();

      logger.info("Starting optimize of index.");
      try {

          writer.optimize();

          logger.info("Done optimizing index.");

      } catch (IOException ex) {

          logger.error("Error optimizing indexwriter file: ", ex);
      }

    } catch (DataAccessException e) {

        logger.error("Couldn't access write lock, so skipping optimize", e);

    } finally {

      finishWrite();
    }



  }

  /**
   * Scans the Java temp folder, or a relative "tmp" when the property is unset, for files whose
   * names start with "luc" and end with "lock". Each one found is deleted and reset is set, so
   * init rebuilds the index rather than trust one that may have been left mid-write.
   */
  private static void checkIndexLock() {

    // Get java temporary directory

    String tmpDir = System.getProperty("java.io.tmpdir", "tmp");

    logger.info("Checking index lock in directory " + tmpDir);

    if (tmpDir != null) {

      File tmpDirFile = new File(tmpDir);
      File[] potentialLocks = tmpDirFile.listFiles();

      for (int i = 0; i < potentialLocks.length; i++) {

        if (potentialLocks[i].getName().startsWith("luc")
                && potentialLocks[i].getName().endsWith("lock")) {

          // If lock file exists in temporary directory - delete it

          try {

              logger.info("Found lock leftover from previous run. Assuming index corruption. Resetting index.");
              logger.info("Deleting an extraneous lock file " + potentialLocks[i].getName());

              if (!potentialLocks[i].delete()) {

                  logger.error("Cannot delete lock " + potentialLocks[i].getName());
              }

              reset = true;

          } catch (SecurityException ex) {


              logger.error("Had a security exception removing lucene index lock ",ex);

          }

        }

      } // End for loop

    }

  }

  /**
   * Deletes every document holding term, but only when CMQuery.findDocuments reports matches, so
   * an absent term takes no lock.
   */
  public static void delete(Term term) {

    if(CMQuery.findDocuments(term) != null){

      IndexReader ir = null;
      try {

        startWrite();

        // The writer is closed under the exclusive lock, so the reader opened for deletion sees
        // every added document and does not compete with an open writer.
        closeIndexWriter();

        if ( _indexDirectory != null )
          ir = IndexReader.open( _indexDirectory );
        else
           ir = IndexReader.open( _indexFileName );

        int numDeleted = ir.deleteDocuments(term);

        logger.info("CMIndex::delete term "+term.toString()+" deleted "+numDeleted+" elements.");

        // The delta records the term and the count removed; deleting rid:42 from two documents
        // logs and records 2.
        if (_deltasEnabled && _isRemote && _ready)
          addChange(new IndexChangeDocument("del", term, new Date(),numDeleted));
        else
          System.out.println(" isRemote: "+_isRemote+" ready: "+_ready);


        ir.close();

        logger.info("Updated indexreader, shouldn't search before CMQuery.init()");
        CMQuery.needInit(true);
      } catch (IOException ex1) {


        System.out.println("CMIndex::delete::IO exception : " + ex1);
        ex1.printStackTrace();
      } catch (DataAccessException e) {

        e.printStackTrace();
      }finally {

          finishWrite();
      }
    }
  }

  /**
   * The delete is done by the "rid" term built from toDelete.
   */
  public static void delete(ObjectId toDelete, ObjectId folderId, ObjectId projectId, boolean interactive) {

    delete(new Term("rid", toDelete.toString()));
  }

  public static void delete(ObjectId toDelete, ObjectId folderId, ObjectId projectId) {
        delete(toDelete, folderId, projectId, true);
  }

  /**
   * Logs each live document up to maxDoc, skipping deleted slots, with the document's string form
   * broken into lines at '<' characters for reading. It reads _indexDirectory directly without
   * taking either lock.
   */
  public static void dumpIndex() {

    IndexReader dumpReader = null;

    try {

        dumpReader = IndexReader.open(_indexDirectory);

        for (int i = 0; i < dumpReader.maxDoc(); i++) {

            if (dumpReader.isDeleted(i) == false) {

                Document doc = dumpReader.document(i);
                System.out.println();

                String title = doc.get("title");

                logger.info("\n*********************************\nDocument " + i + " title " + title);

                String sourceString = doc.toString();

                StringBuffer targetBuffer = new StringBuffer(sourceString);

                int targetLoc = 0;

                int loc = sourceString.indexOf("<");

                while (loc > 0) {

                    // insert /n at this spot

                    targetBuffer.insert(loc+targetLoc,"\n");

                    targetLoc++;

                    loc = sourceString.indexOf("<",loc+targetLoc+1);

                   } // end while loop


                logger.info(targetBuffer);
            }
        }

    } catch (Exception ex) {

        System.out.println("Had an exception dumping index " + ex);

    } finally {

        try {

            dumpReader.close();

        } catch (Exception ex) {

            System.out.println("Had an exception dumping index " + ex);
        }
    }
  }


  /*************************************************************************************************
   * Read and write locking for the index
   *************************************************************************************************
   */

    public static void startRead() throws DataAccessException {

      // An interrupt while waiting surfaces as DataAccessException, with the lock not held.
      try {
        logger.debug("Trying to acquire index read lock...");
        fReadWriteLock.readLock().acquire();
        logger.debug("Acquired index read lock.");
      } catch (InterruptedException e) {
        throw new DataAccessException("Custom cache cannot acquire read lock.", e);
      }
    }

    public static void finishRead() {

      // Must match an earlier successful startRead by the same thread.
      fReadWriteLock.readLock().release();
      logger.debug("Released index read lock.");
    }

    public static void startWrite() throws DataAccessException {

      // Exclusive against all readers; the reentrant lock lets the holding thread take it again or
      // take the read side.
      try {
        logger.debug("Trying to acquire index write lock...");
        fReadWriteLock.writeLock().acquire();
        logger.debug("Acquired index write lock for iw " + _indexWriter);
      } catch (InterruptedException e) {
        throw new DataAccessException("Custom cache cannot acquire write lock.", e);
      }
    }

    public static void finishWrite() {

      fReadWriteLock.writeLock().release();
      logger.debug("Released index write lock for iw " + _indexWriter);
    }

    public static void startSearchRead() throws DataAccessException {

      // Held for the length of a search, so the searcher is not closed under it.
      try {
        logger.debug("Trying to acquire search read lock...");
        searchLock.readLock().acquire();
        logger.debug("Acquired search read lock.");
      } catch (InterruptedException e) {
        throw new DataAccessException("Custom cache cannot acquire read lock.", e);
      }
    }

    public static void finishSearchRead() {

       searchLock.readLock().release();

       logger.debug("Search read lock released.");
    }


    public static void startSearchWrite() throws DataAccessException {

      // Waits for every search read lock to be released before the searcher is closed or replaced.
      try {
        logger.debug("Trying to acquire search write lock...");
        searchLock.writeLock().acquire();
        logger.debug("Acquired search write lock.");
      } catch (InterruptedException e) {
        throw new DataAccessException("Custom cache cannot acquire write lock.", e);
      }
    }

    public static void finishSearchWrite() {

      searchLock.writeLock().release();

      logger.debug("Released search write lock.");
    }

  /****************************************************************************************/
  public static boolean isReady() {

    if (_ready) {
        logger.debug("Index is ready");
    } else {
        logger.debug("Index is not ready");
    }

    return _ready;
  }

  public static void setReady(boolean newVal) {
    logger.debug("Setting CMIndex ready = " + newVal);
    _ready = newVal;
  }

  /**
   * See FindIndexServers#numIndexServers
   */
  public static int numIndexServers() {
      return FindIndexServers.getInstance().numIndexServers();
  }

  /**
   * See FindIndexServers#getIndexServer
   */
  public static ServerInfo getIndexServer(int servNo) {
      return FindIndexServers.getInstance().getIndexServer(servNo);
  }


  /**
   * Adds an entry to the change tracker, if there is one.
   */
  public static void addChange(IndexChangeDocument in) {

      if (_ict != null) {
          _ict.add(in);
      }
  }

  /**
   * Sets the IndexChangeTracker object for the index.
   * Usually called only once, from init.
   */
  public static void setICT(IndexChangeTracker in) {
      _ict = in;
  }

  public static IndexChangeTracker getICT() {
      return _ict;
  }

  public static void checkAndAddMACL() {

    // The flag is cleared even when no change tracker is set, so a change is offered to the
    // tracker at most once.
    if (masterAcl.hasChanged()) {

        addChange(new IndexChangeDocument("macl",masterAcl, new Date()));
        masterAcl.setHasChanged(false);
    }
  }

  public static void addIndexListener(IndexListener toAdd){

    // The listeners are kept in a Vector, whose methods are synchronized, so registration from
    // several threads does not corrupt the list.
    _indexListeners.add(toAdd);
  }

  static Vector getIndexListeners() {

    return _indexListeners;
  }

  public static void closeAll(){

    try {

        logger.warn("Closing down index....");

        // Both write locks are taken, so no addition or search is in progress while the writer and
        // searcher close. They are not released here, so any later index call waits on them.
        startWrite();
        startSearchWrite();

        if (_indexWriter != null)
            _indexWriter.close();

        if (_indexSearcher != null)
            _indexSearcher.close();

            logger.warn("Done.");

    } catch (DataAccessException e) {

        logger.error("Error getting locks in final closeAll", e);

    } catch (IOException e) {

        logger.error("IOException closing indexWriter, indexSearcher in closeAll", e);
  }

  }


  /*************************************************************************************************
   * Private variables, methods, and inner classes
   ************************************************************************************************
   */

}
