/*
 * Runs text searches over the local Lucene index and passes queries on to index servers and
 * private place servers, collecting the results into Vectors. A local search goes from submitLocal
 * through CMQueryParser to submitLocal2, which takes a searcher and read lock from CMIndex.
 * hitsToVector then turns the hits into ResourceSearchResult objects or XML results, dropping
 * folders the accounts may not read, and submitLocal releases the lock afterwards. submitAll
 * combines searchIndexServer with a direct search of the servers that getPrivateServers marks as
 * private. The static _needInit flag is set by init or needInit and cleared once a searcher is
 * obtained, while searchServerXML keeps per-site paging state in a PrivateServerSearchWorker
 * between calls.
 */
package nlk.indexer;

import core.util.I18N;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

import nlk.IndexServer.ISRHClient;
import nlk.acl.NewCmapACLManager;
import nlk.acl.xml.XmlProfileHelper;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;
import nlk.indexer.search.PrivateServerSearchWorker;
import nlk.resio.PrivServer;
import nlk.resio.RequestHandler;
import nlk.serverManager.ServerListManager;
import nlk.util.IconMapper;
import nlk.util.ServerList;

import org.apache.log4j.Logger;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RangeFilter;
import org.apache.lucene.search.TermQuery;

/**
 * Static interface to lucene query services
 */
public class CMQuery {
	
	public static Logger logger = Logger.getLogger(CMQuery.class);
	
    // state variables
    protected static String _indexFileName = "cmindex.luc";
    /**
     * Set by the first init call that gets past the readiness check; later init calls leave
     * _indexFileName unchanged.
     */
    private static boolean _initialized = false;

    /**
     * While true, the next getSearcherAndSearchReadLock call passes true to CMIndex; submitLocal2
     * and findDocuments reset it only after a searcher comes back, so a failed lookup leaves the
     * request standing for the next search.
     */
    private static boolean _needInit = false;

    public static Date _lastDate = null;

    /**
     * Selectors for hitsToVector: the standard type builds ResourceSearchResult objects and the
     * XML type builds XMLResult.toXML values.
     */
    private static final String STANDARD_RESULT_TYPE = "standard";
    private static final String XML_RESULT_TYPE = "xml";

    // selected status for private place set
    public static final String INDEX_SELECTED = "index.selected";

    /**
     * getPrivateServers stores both keys on each ServerInfo as the strings "true" or "false";
     * submitAll reads LOCAL_SELECTED to keep broadcast servers out of the index server query.
     */
    public static final String LOCAL_SELECTED = "local.selected";

    /**
     * Prepare objects for queries
     */
    public static void init() {
        // Passes the file name CMIndex reports and no force, so nothing happens until
        // CMIndex.isReady() returns true.
        init(CMIndex.getIndexFileName(), false /* force */);
    }

    /**
     * Prepare objects for queries.
     * Unless force is set, does nothing while the index is not ready.
     */
    public static void init(String indexFileName, boolean force) {
        //check to see if index exists and is complete if force is false
        if (!force) {
            if (!CMIndex.isReady()) {
                return;
            }
        }
        // Only the first call that passes the check records the file name, but every such call
        // sets _needInit so the searcher is refreshed on the next query.
        if (!_initialized) {
            _initialized = true;
            _indexFileName = indexFileName;
        }
        _needInit = true;
    }

    /**
     * Converts Hits object to a Vector of search results, limited to numHits.
     */
    private static Vector hitsToVector(Hits hits, String q, int numHits, Vector accountsList, CMScore score, String resultType) {
        // Builds up to numHits permitted results in hit rank order; numHits of zero or less means
        // every hit. A null accountsList skips the permission check. Any exception is logged and
        // the results gathered so far are returned.
        Vector queryResults = new Vector();
        // Running count of denied hits; each XML result carries the count as it stood when that
        // result was built.
        int folderPermCnt = 0;

        Document doc = null;
        String id;
        try {
            if (hits != null) {
                int numHitsForSearch = 0;
                if (numHits > 0) {
                    // Example: numHits 10 with 15 hits gives a starting window of 10.
                    numHitsForSearch = Math.min(numHits, hits.length());
                } else {
                    numHitsForSearch = hits.length(); //docs on page
                }

                for (int i = 0; i < numHitsForSearch; i++) {
                    doc = hits.doc(i);
                    if (doc != null) {
                        //PLACE INFO
                        id = doc.get("sid");
                        String placeobject = doc.get("pid");
                        String rid = doc.get("rid");

                        if (accountsList == null || checkPermission(accountsList, placeobject)) {
                            String desc = doc.get("desc");
                            String title = doc.get("title");
                            String mimetype = doc.get("mimeType");
                            // The scorer is reset with this document and the query text before it
                            // turns Lucene's hit score into the score stored with the result.
                            score.reset(doc, q);
                            Float scoreFloat = new Float(score.score(hits.score(i)));
                            MIMEType type = new MIMEType(mimetype);
                            // Standard results are built without an icon.
                            ImageIcon icon = null;

                            if (resultType.equals(XML_RESULT_TYPE)) {
                                queryResults.add(
                                    XMLResult.toXML(
                                        title,
                                        desc,
                                        mimetype,
                                        id,
                                        placeobject,
                                        rid,
                                        scoreFloat,
                                        doc.get("server") + doc.get("folderPath"), // placename
                                        i, //rankPosition
                                        hits.length(), //totalHits
                                        folderPermCnt));
                            } else {
                                if (resultType.equals(STANDARD_RESULT_TYPE)) {
                                    ResourceSearchResult rsr =
                                        new ResourceSearchResult(
                                            title,
                                            desc,
                                            type,
                                            id, // moid
                                            placeobject, // sid
                                            rid, // ts
                                            scoreFloat,
                                            icon,
                                            doc.toString());

                                    queryResults.add(rsr);
                                } else {
                                    // An unknown result type ends the loop, so only results
                                    // already built are returned.
                                    System.out.println("Unknown result type: " + resultType);
                                    break;
                                }
                            }
                        } else {
                            // denied hit: count it and look one hit further
                            folderPermCnt++;
                            // A denied hit widens the window by one so that up to numHits
                            // permitted results can still be returned, as far as the last hit.
                            if (numHitsForSearch < hits.length()) {
                                // Example: numHits 10, 15 hits and 3 denied among the first 13
                                // grow the window to 13, giving 10 results.
                                numHitsForSearch++;
                            }
                        }

                    } else {
                        System.out.println("CMQuery::hitsToVector: Document " + i + " in the results list " + hits.length() + "  was null.");
                    }
                }

            }
        } catch (Exception e) {
        	logger.error("Exception getting local results ",e);
            e.printStackTrace();
        }
        return queryResults;
    }

    private static Vector hitsToVector(Hits hits, String q) {
        // Returns every hit with no permission filter, scored by a CMDocScore given a null
        // searcher.
        return hitsToVector(hits, q, -1 /* numHits */, null /* accountsList */
        , (IndexSearcher)null);
    }

    private static Vector hitsToVector(Hits hits, String q, int numHits, Vector accountsList, IndexSearcher searcher) {
        // A fresh scorer for each call, bound to the given searcher before any hit is scored.
        CMScore scorer = new CMDocScore();
        scorer.setIndexSearcher(searcher);

        return hitsToVector(hits, q, numHits, accountsList, scorer);
    }

    private static Vector hitsToVector(Hits hits, String q, int numHits, Vector accountsList, CMScore score) {
        return hitsToVector(hits, q, numHits, accountsList, score, STANDARD_RESULT_TYPE);
    }

    private static Vector hitsToXMLVector(Hits hits, String q, int numHits, Vector accountsList, CMScore score) {
        return hitsToVector(hits, q, numHits, accountsList, score, XML_RESULT_TYPE);
    }

    private static boolean checkPermission(Vector accountslist, String folder) {
        try {
            // Read is granted when NewCmapACLManager.checkPermission returns a non-null value for
            // these accounts and the folder's ObjectId; a null answer or any ResioXcp counts as
            // denied.
            if (NewCmapACLManager.checkPermission(accountslist, "read", new ObjectId(folder)) == null)
                return false;
            else {
                return true;
            }
        } catch (ResioXcp e) {
            //check for permissions denial error code
            if (e.getCode() != 55) {
            	// Code 55 ends in a silent denial; other codes are logged first, and both return
            	// false.
            	logger.error("Error checking permissions for folder id: " + folder, e);
                e.printStackTrace();
            }
            return false;
        }

    }

    public static Vector submitLocal(String q) {
        // No date limit, all hits, no permission filter; the missing scorer is replaced by a
        // CMDocScore further on.
        return submitLocal(q, null, -1, null, null);
    }

    public static Vector submitLocal(String q, Date lastDate, int numHits, Vector accountsList, CMScore score) {
        return submitLocal(q, lastDate, numHits, accountsList, score, false);
    }

    public static Vector submitLocal(String q, Date lastDate, int numHits, Vector accountsList, CMScore score, boolean wildcards) {
        return submitLocal(q, lastDate, numHits, accountsList, score, wildcards, false);
    }

    public static Vector submitLocalXML(String q) {
        // Same defaults as submitLocal(String), with results produced as XML.
        return submitLocalXML(q, null, -1, null, null);
    }

    public static Vector submitLocalXML(String q, Date lastDate, int numHits, Vector accountsList, CMScore score) {
        return submitLocalXML(q, lastDate, numHits, accountsList, score, false);
    }

    public static Vector submitLocalXML(String q, Date lastDate, int numHits, Vector accountsList, CMScore score, boolean wildcards) {
        return submitLocal(q, lastDate, numHits, accountsList, score, wildcards, true);
    }

    /**
     * Returns null when the index is not ready or the query does not parse, an empty Vector for an
     * empty query, and the converted hits otherwise. The wildcard flag selects
     * CMQueryWildcardParser instead of CMQueryParser.
     */
    private static Vector submitLocal(String q, Date lastDate, int numHits, Vector accountsList, CMScore score, boolean wildcards, boolean xmlResults) {
        Vector qresults = new Vector();
        if (CMIndex.isReady() == false) {
            return null;
        }
        // q must not be null. These early returns happen before the try block, so no searcher is
        // taken and finishSearchRead is not called for them.
        if (q.equals("")) {
            return new Vector(0);
        }

        CMQueryParser qp = null;
        if (wildcards) {
            qp = new CMQueryWildcardParser();
        } else {
            qp = new CMQueryParser();
        }

        Query mq = qp.parse(q);
        if (mq == null) {
            return null;
        }
        // The scorer must exist for submitLocal2, which binds it to the searcher, and for
        // hitsToVector, which uses it on each hit.
        if (score == null) {
            score = new CMDocScore();
        }

        try {
            Hits hits = submitLocal2(q, mq, lastDate, numHits, score);
            if (xmlResults) {
                qresults = hitsToXMLVector(hits, q, numHits, accountsList, score);
            } else {
                qresults = hitsToVector(hits, q, numHits, accountsList, score);
            }
        } catch (BooleanQuery.TooManyClauses e) {
            // A query that expands past Lucene's clause limit yields one placeholder result titled
            // tooManyBoolean with score 100, in whichever format was requested.
            logger.error("Too many booleans : get rid of small words");
            if (xmlResults) {
                qresults.add(
                    XMLResult.toXML(
                        "tooManyBoolean", //title
                        "tooManyBooleanDesc",
                        "x-unknown/x-unknown",
                        "0", //cmpid
                        "0", //site
                        "0", //tstamp
                        new Float(100),
                        "Error", //retsname
                        1, // rankPosition
                        1, //totalhits
                        0 )); //permdenial
            } else {
                try {
                    qresults.add(new ResourceSearchResult("tooManyBoolean", "tooManyBooleanDesc", new MIMEType("x-unknown/x-unknown"), "0", "0", "0", new Float(100), null, "nodata"));
                } catch (Exception temp) {
                    temp.printStackTrace();
                }
            }
        } catch (Exception e) {
        	logger.error("Exception getting submitLocal results ",e);
            e.printStackTrace();
        } finally {
            CMIndex.finishSearchRead();
        }

        return qresults;
    }

    /* Runs the query on the local index, restricted to documents added before lastDate if one is given. */

    private static Hits submitLocal2(String q, Query query, Date lastDate, int numHits, CMScore score) throws Exception {
        {
            // The read lock taken here is released by submitLocal once the hits are read, on every
            // path, including a null searcher and a failed search.
            IndexSearcher searcher = CMIndex.getSearcherAndSearchReadLock(_needInit);

            if (searcher == null) {
                logger.info("Searcher is null, returning null");
                return null;
            }
            _needInit = false;
            if (score != null) {
                // The same scorer object is later passed to hitsToVector, so it is bound here to
                // the searcher that produced the hits.
                score.setIndexSearcher(searcher);
            }
            Hits qHits = null;
            if (lastDate != null) {
                // DateTools writes the date at minute resolution as a digit string in yyyyMMddHHmm
                // form, which sorts in date order, so the filter compares addtime values by
                // string; seconds and milliseconds in lastDate are dropped.
                Filter f =
                    RangeFilter.Less(
                        "addtime",
                        DateTools.dateToString(lastDate, DateTools.Resolution.MINUTE));
                qHits = searcher.search(query, f);
            } else {
                qHits = searcher.search(query);
            }
            logger.info("Returning " + qHits.length() + " hits.");
            return qHits;
        }
    }
    /** return a vector of ResourceSearchResults for a given Term  found in this Index.  Returns null if none are found.
    */
    public static Vector findDocuments(Term t) {
        try {
            // Takes the read lock in the same way as submitLocal2; the finally block releases it
            // on every path, including a null searcher and an empty result.
            IndexSearcher searcher = CMIndex.getSearcherAndSearchReadLock(_needInit);
            if (searcher == null) {
                logger.info("Searcher is null, returning null");
                return null;
            }
            _needInit = false;
            TermQuery querybody = new TermQuery(t);
            Hits hits = searcher.search(querybody);
            // No match gives null rather than an empty Vector, and so does any caught exception.
            if (hits == null || hits.length() == 0) {
                return null;
            }

            // Empty query text and the short hitsToVector overload mean every hit is returned,
            // with no permission check.
            return hitsToVector(hits, "");

        } catch (IOException e) {
            logger.error(
                "CMQuery::IO exception getting hits in findDocument(Term t) "
                    + t.toString()
                    + " ",e);
            e.printStackTrace();
        } catch (DataAccessException e) {
            e.printStackTrace();
        } finally {
            CMIndex.finishSearchRead();
        }
        return null;
    }

    public static void close() {
    }

    /**
     * This method will submit query to all subscribed indexServers and to all servers registered with the local indexServer.
     *
     * @param queryStr A String that contains the original query strings.
     * @param result A Vector that will contain the query results. 
     */
    public static int submitAll(String queryStr, Vector result) {
        // Defaults: no accounts list, searchAll false, private servers searched, and no listener,
        // so index server hits are added to result.
        return submitAll(queryStr, result, null, false, true, null);
    }

    public static int submitAll(String queryStr, Vector result, Vector acctsList, boolean searchAll, boolean submitPrivate, ResultListener listener) {
        int numResults = 0;
        // Only the index server query gets the exclusions; private servers are searched below with
        // the original queryStr.
        String newString = queryStr;
        Vector privateServers = getPrivateServers();
        if (submitPrivate) {
            // locally broadcast servers are searched directly, so exclude them from the index server query
            Enumeration servers = privateServers.elements();
            while (servers.hasMoreElements()) {
                ServerInfo si = (ServerInfo) servers.nextElement();
                String broadcast = (String) si.get(LOCAL_SELECTED);
                if (broadcast != null && broadcast.equals("true")) {
                    // Example: query "maps" with broadcast servers A and B becomes "maps AND
                    // !(sid:A) AND !(sid:B)".
                    newString = newString + " AND !(sid:" + si.getServerId() + ")";
                }
            }
        }
        // With a listener, index server hits go to it and only their count comes back; without one
        // they are appended to result and the count is 0, or 1 when a no-results placeholder was
        // added.
        numResults = searchIndexServer("Index Server", newString, result, listener);
        int numPrivateResults = 0;
        if (submitPrivate) {
            try {
                RunQuery runQuery = new RunQuery(queryStr, listener);
                // A failure here is logged and leaves only the index server results; the total
                // then counts only those.
                Vector privResults = runQuery.searchPrivateServers(acctsList, searchAll, privateServers);
                if (privResults != null) {
                    logger.info("\n\nAdding " + privResults.size() + " results from private servers");
                    numPrivateResults += privResults.size();
                    result.addAll(privResults);
                } else {
                    logger.error("\n\nPrivate servers returned no results");
                }
            } catch (Exception e) {
            	logger.error("CMQuery::submitall: Exception contacting private servers ",e);
                e.printStackTrace();
            }
        }
        // Sum of the index server count and the number of private server results added.
        return numResults + numPrivateResults;
    }
    
    public static Vector getPrivateServers() {
    	// The default also checks which servers were found by local broadcast.
    	return getPrivateServers(true);
    }

    // Divide place servers into two category: public servers and private servers
    // It will add two new String attributes to each ServerInfo of the serverList
    // INDEX_SELECTED = "index.selected";
    // LOCAL_SELECTED = "local.selected";
    // If a server is available through and index service, INDEX_SELECTED attribute
    // will be assigned value true, otherwise false; if a server is broadcasted locally,
    // LOCAL_SELECTED attribute will be assigned value true, otherwise false.
    // If checkBroadcast is false, locally broadcast servers are not checked.
    public static Vector getPrivateServers(boolean checkBroadcast) {
    	logger.info("CMQuery::getPrivateServers");
        ServerListManager slm = null;
        try {
            // If the manager cannot be obtained, slm stays null and the broadcast branch is
            // skipped for every server.
            slm = ServerListManager.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // hterTmp maps each ServerInfo to "false" (private) or "true" (left to the index servers);
        // a server that no index server lists keeps "false".
        Hashtable hterTmp = new Hashtable();
        Vector vecPrivate = new Vector();

        // Initial value of flags for both selections
        Vector vecServerInfo = ServerList.getServerList().getPlacesList();
        Enumeration servers = vecServerInfo.elements();
        while (servers.hasMoreElements()) {
            ServerInfo si = (ServerInfo) servers.nextElement();
            // Every call resets both attributes, so flags from an earlier call do not carry over.
            si.put(INDEX_SELECTED, "false");
            si.put(LOCAL_SELECTED, "false");
            hterTmp.put(si, "false");
        }

        // Get availiable servers for each index server, and compare with
        // ServerInfo in serverList. If exists, update flag
        Enumeration isEnum = CMIndex.getIndexServerClients();
        while (isEnum.hasMoreElements()) {
            ISRHClient isrhClt = (ISRHClient) isEnum.nextElement();
            Vector vecTmp = null;
            try {
                // On failure vecTmp stays null, so this index server changes no flags.
                vecTmp = isrhClt.indexContainsList();
            } catch (Exception e2) {
                logger.info("Error in communication with indexserver, assume they are all private.", e2);
                CMIndex.checkIndexServerStatus(isrhClt);
            }

            if (vecTmp != null) {
                Enumeration enumTmp = vecServerInfo.elements();
                while (enumTmp.hasMoreElements()) {
                    ServerInfo si2 = (ServerInfo) enumTmp.nextElement();
                    String aka = si2.getServerId();
                    String removeHidden = (String) si2.get("sendtoindexserver.removeHidden");
					// For a listed server: removeHidden "true" sets INDEX_SELECTED but keeps it
					// private; otherwise, with checkBroadcast on, found by broadcast and status
					// "up", it sets LOCAL_SELECTED and stays private; otherwise it is marked
					// non-private. A later index server's answer overwrites an earlier one's flag.
					if (vecTmp.contains(aka)) {
                        try {
                            if (removeHidden != null && removeHidden.equals("true")) {
                                si2.put(INDEX_SELECTED, "true");
                                hterTmp.put(si2, "false");
                            } else if (
								checkBroadcast
                                    && slm != null
                                    && slm.isFoundViaBroadcast(si2)
                                    && si2.getStatus().equals("up")) {
 
                                si2.put(LOCAL_SELECTED, "true");
                                hterTmp.put(si2, "false");
                            } else {
                                hterTmp.put(si2, "true");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }

        // The returned order follows Hashtable key enumeration, not the order of the server list.
        servers = hterTmp.keys();
        while (servers.hasMoreElements()) {
            ServerInfo si = (ServerInfo) servers.nextElement();
            String flag = (String) hterTmp.get(si);
            if (flag != null && flag.equals("false")) {
                vecPrivate.add(si);
            }
        }
        String summary = "There are " + vecServerInfo.size() + " servers and " + vecPrivate.size() + " private servers";
        logger.info(summary);
        System.out.println(summary);
        return vecPrivate;
    }

    /**
     * Call all subscribed index servers
     */
    private static int searchIndexServer(
        String boxLabel,
        String queryStr,
        Vector finalQres,
        ResultListener listener) {
        // Results are gathered in qres and copied into finalQres at the end. The return value is
        // the count reported through the listener, or 1 when only the no-results placeholder was
        // added.
        I18N i18n = IndexerMod.getIndexerMod()._i18n;
        int numResults = 0;
        ServerList.getServerList();
        Vector qres = new Vector();
        logger.info("****Search Index Server****");
        try {
            // An empty query sends nothing and yields one empQuery placeholder, which is copied
            // out below with a return of 0.
            if (queryStr.equals("")) {
                qres.add(
                    new ResourceSearchResult(
                        i18n.getString("empQuery"),
                        i18n.getString("empQuery2"),
                        new MIMEType("x-unknown/x-unknown"),
                        "0",
                        "0",
                        "0",
                        new Float(100),
                        IconMapper.getAssociatedIcon("x-unknown/x-unknown"),
                        "nodata"));

            } else {
                //connect to all index servers.
                Enumeration clients = CMIndex.getIndexServerClients();
                logger.info("There are " + clients.hasMoreElements() + " index servers to search.");
                if (clients.hasMoreElements()) {
                    while (clients.hasMoreElements()) {
                        ISRHClient isrhClt = (ISRHClient) clients.nextElement();
                        try {
                            logger.info("going to query on indexserver " + isrhClt._isHost);
                            if (listener != null) {
                                // With a listener the hits go to the listener, not to qres, and
                                // numResults sums the counts of the servers queried.
                                numResults += isrhClt.socketQuery(queryStr, listener);
                            } else {
                                Vector qresllist = isrhClt.query(queryStr);
                                if (qresllist != null) {
                                    qres.addAll(qresllist);
                                }
                            }
                        } catch (Exception e) {
                            // A failing server is logged and passed to
                            // CMIndex.checkIndexServerStatus, and the loop continues with the
                            // remaining servers.
                            logger.error("Could not connect to index server "+ isrhClt._isHost);
							CMIndex.checkIndexServerStatus(isrhClt);
                        }
                    }
                } else {
                    // With no index server clients, a single connectionRetry placeholder is
                    // returned instead.
                    qres.add(
                        new ResourceSearchResult(
                            i18n.getString("connectionRetry"),
                            i18n.getString("connectionRetry2"),
                            new MIMEType("x-unknown/x-unknown"),
                            "0",
                            "0",
                            "0",
                            new Float(100),
                            IconMapper.getAssociatedIcon("x-unknown/x-unknown"),
                            "nodata"));
                }
            }
            // Nothing collected and no listener count leads to one noPlacesResults entry and a
            // return of 1.
            if ((qres == null || qres.size() == 0) && numResults == 0) {
                logger.info("qres is null, returning no places results");
                finalQres.add(
                    new ResourceSearchResult(
                        i18n.getString("noPlacesResults"),
                        "",
                        new MIMEType("x-unknown/x-unknown"),
                        "0",
                        "0",
                        "0",
                        new Float(100),
                        IconMapper.getAssociatedIcon("x-unknown/x-unknown"),
                        "nodata"));
                return 1;
            }

        } catch (Exception e) {
            // An exception is logged and the method falls through, still copying whatever qres
            // holds.
            logger.info("An exception ocurred while querying index servers: ",e);
            e.printStackTrace();
        }
        // Only ResourceSearchResult, WebSearchResult and CBRSearchResult entries are passed on;
        // other SearchResult types are dropped.
        for (int i = 0; i < qres.size(); i++) {
            SearchResult sr = (SearchResult) qres.get(i);
            if (sr instanceof ResourceSearchResult) {
                finalQres.add(qres.get(i));
            } else if (sr instanceof WebSearchResult) {
                finalQres.add(qres.get(i));
            } else if (sr instanceof CBRSearchResult) {
                finalQres.add(qres.get(i));
            }
        }
        return numResults;
    }
    
    
    /**
     * Submits the query to a single index server.
     *
     * @param queryStr  The query string
     * @return int the number of results obtained from this index server, or -1 on error.
     */
    public static int submitToIS(String queryStr, ISRHClient isrhClt, ResultListener listener, int lastHitNum, int numHits, CMQueryToken token) {
        // A missing client is rejected at once. Any failure while querying, including a null
        // result list, yields -1, and the client is passed to CMIndex.checkIndexServerStatus.
        if (isrhClt == null) {
            throw new NullPointerException("thisISC");
        }
        System.out.println("In CMQuery::submitToIS");
        int numResults = 0;

        try {
            try {
                System.out.println("going to query on indexserver " + isrhClt._isHost);
                // The listener, paging values and token go to the client unchanged; the return is
                // the size of the Vector it gives back.
                Vector qresllist = isrhClt.query(queryStr, listener, lastHitNum, numHits, token);
                numResults = qresllist.size();
            } catch (Exception e) {
                System.out.println("Could not connect to " + isrhClt._isHost);
				CMIndex.checkIndexServerStatus(isrhClt);
                numResults = -1;
            }
        } catch (Exception e) {
            System.out.println("An error ocurred when query index server: " + isrhClt._isHost);
            e.printStackTrace();
            numResults = -1;
        }
        return numResults;
    }
    
    public static int searchServer(String serverId, String queryStr, Vector results) {
    	return searchServer(serverId, queryStr, results, null);
    }

    public static int searchServer(String serverId, String queryStr, Vector results, CMQueryToken token) {
        // Sends a QueryLocalIndexServerReq to the place server with the accounts list that
        // RequestHandler holds for it. The reply's _hits are appended to results and their count
        // is returned, or 0 when the request fails or has no hits.
        ObjectId oidDestination = new ObjectId(serverId);
        IndexServiceReqEvt ise = new IndexServiceReqEvt(
                                    new IndexServiceReqRepEvt(),
                                    SearchMod.getModule(),
                                    oidDestination,
                                    "SearchService",
                                    "QueryLocalIndexServerReq",
                                    null,
                                    queryStr);
        IndexServiceReqRepEvt iserep = null;
	    Vector accountsList = RequestHandler.getAccountsList(oidDestination); 
      
        ise.put("accountlist", accountsList);
        
        try {
            iserep =
                    (IndexServiceReqRepEvt) RequestHandler.sendServerRequest(
                        oidDestination,
                        "IndexChangeService",
                        ise, token);
            
        } catch (Exception e) {
            // A failure is only printed; iserep stays null, so the method returns 0.
            System.out.println(
                "Error in serverRequest "
                    + serverId
                    + " "
                    + queryStr);
        }
        int numHits = 0;
        // append the results of the server to the results vector
        if (iserep != null && iserep._hits != null) {
            numHits = iserep._hits.size();
 	    	results.addAll(iserep._hits);
        }
        
        return numHits;
    }


    public static int searchServerXML(String serverId, String queryStr, Vector results, PrivateServerSearchWorker psw) {
    	return searchServerXML(serverId, queryStr, results, psw, (CMQueryToken)null);
    }
    
    public static int searchServerXML(String serverId, String queryStr, Vector results, PrivateServerSearchWorker psw, CMQueryToken token) {
    	// Each request passes the last hit number stored in psw for this site and asks for a page
    	// of 200 hits.
    	int pageSize = 200; 

    	int lastHitNum = psw.getLastHitNumber(psw.getSiteName());
    	int noPermHits = psw.getNoPermNumber(psw.getSiteName());
    	int totalHits = psw.getTotalHitNumber(psw.getSiteName());

    	//check to make sure that there are more hits to get			
    	int numberHitsAllowed = psw.getNumHits(psw.getSiteName());
    			
    	// Stops once the total is known and the gathered count covers every permitted hit.
    	// Example: 500 total hits with 20 denied allow 480, so a count of 480 returns 0 without
    	// sending a request.
    	if (psw.getTotalSet(psw.getSiteName()) && numberHitsAllowed >= (totalHits - noPermHits)) {
    		System.out.println("Already retrieved max num from "+psw.getSiteName());
    		return 0;
    	}
    	
        ObjectId oidDestination = new ObjectId(serverId);
        IndexServiceBoundedReqEvt ise = new IndexServiceBoundedReqEvt(
                                    new IndexServiceBoundedReqRepEvt(),
                                    SearchMod.getModule(),
                                    oidDestination,
                                    "SearchService",
                                    "QueryLocalIndexServerReq2",
                                    null,
                                    queryStr,
                                    lastHitNum,
                                    pageSize);
        
	    
        IndexServiceBoundedReqRepEvt iserep = null;
		
		XmlProfileHelper xmlProfileHelper = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
		// Sends this private server's principals from its XML profile as the account list, instead
		// of the RequestHandler list that searchServer uses.
		ise.put("accountlist", xmlProfileHelper.getPrincipals(PrivServer.getPrivServer().getServerId()));

        try {
            iserep =
					(IndexServiceBoundedReqRepEvt) RequestHandler.sendServerRequest(
                        oidDestination,
                        "IndexChangeService",
                        ise, token);
            
        } catch (Exception e) {
            System.out.println(
                "Error in serverRequest "
                    + serverId
                    + " "
                    + queryStr);
        }

        // Returns 0 when the site is exhausted, -1 for a failed request or an empty page, and
        // otherwise the number of hits received.
        int returnedHits = -1;
        if (iserep != null && iserep._hits != null) {
            returnedHits = iserep._hits.size();
    		if (returnedHits > 0) {
                results.addAll(iserep._hits);
                //set lastHitNumber stored for this site
                psw.setLastHitNumber(psw.getSiteName(), iserep.getLastHitNum());
        	//set the number of no permission hits for this site
        	psw.setNoPermNumber(psw.getSiteName(), iserep.getNoPermHits());
        	//set the total hit num for this site
            psw.setTotalHitNumber(psw.getSiteName(), iserep.getTotalHitNum());
    	    // Paging state changes only for a non-empty page, so after a failed request the next
    	    // call starts from the same place.
    	    psw.incNumHits(psw.getSiteName(), returnedHits);
    		} else {
    	    	returnedHits = -1;
    		}
    	}
        
        return returnedHits;
    }
    

    /**
     * Follows the token variant above, including its 0 and -1 returns, but sends
     * QueryLocalIndexServerReq3 with a page size of -1 and the given scorer, and passes no cancel
     * token.
     */
    public static int searchServerXML(
        String serverId,
        String queryStr,
        Vector results,
        PrivateServerSearchWorker psw,
        CMDocScore score) {
        int pageSize = -1;

        int lastHitNum = psw.getLastHitNumber(psw.getSiteName());
        int noPermHits = psw.getNoPermNumber(psw.getSiteName());
        int totalHits = psw.getTotalHitNumber(psw.getSiteName());

        //check to make sure that there are more hits to get			
        int numberHitsAllowed = psw.getNumHits(psw.getSiteName());

        if (psw.getTotalSet(psw.getSiteName())
                && numberHitsAllowed >= (totalHits - noPermHits)) {
            System.out.println("Already retrieved max num from "+psw.getSiteName());
            return 0;
        }

        ObjectId oidDestination = new ObjectId(serverId);
        IndexServiceBoundedReqEvt ise =
            new IndexServiceBoundedReqEvt(
                new IndexServiceBoundedReqRepEvt(),
                SearchMod.getModule(),
                oidDestination,
                "SearchService",
                "QueryLocalIndexServerReq3",
                null,
                queryStr,
                lastHitNum,
                pageSize,
                score);

        IndexServiceBoundedReqRepEvt iserep = null;

        XmlProfileHelper xmlProfileHelper =
            XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
        ise.put(
            "accountlist",
            xmlProfileHelper.getPrincipals(
                PrivServer.getPrivServer().getServerId()));

        try {
            iserep =
                (IndexServiceBoundedReqRepEvt) RequestHandler.sendServerRequest(
                    oidDestination,
                    "IndexChangeService",
                    ise );

        } catch (Exception e) {
            System.out.println(
                "Error in serverRequest "
                    + serverId
                    + " "
                    + queryStr);
        }

        int count = -1;
        if (iserep != null && iserep._hits != null) {
            count = iserep._hits.size();
            if (count > 0) {
                results.addAll(iserep._hits);
                //set lastHitNumber stored for this site
                psw.setLastHitNumber(
                    psw.getSiteName(),
                    iserep.getLastHitNum());
                //set the number of no permission hits for this site
                psw.setNoPermNumber(
                    psw.getSiteName(),
                    iserep.getNoPermHits());
                //set the total hit num for this site
                psw.setTotalHitNumber(
                    psw.getSiteName(),
                    iserep.getTotalHitNum());
                psw.incNumHits(psw.getSiteName(), count);
            } else {
                count = -1;
            }
        }

        return count;
    }

    /** cancelQuery method asks the request handler to cancel the request
        identified by the given token.
    */
    public static void cancelQuery(CMQueryToken token) {
        // A null token is ignored.
        if (token != null)
            RequestHandler.cancelRequest(token);
    }

    // forces a re-init of the searcher on the next query
    public static void needInit(boolean v) {
        _needInit = v;
    }

}
