package nlk.resourceTracker;

import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.CoreProgressDialog;
import core.util.I18N;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.exception.resio.ResioXcp;
import nlk.indexer.CMQuery;
import nlk.indexer.ResourceSearchResult;
import nlk.indexer.SearchResult;
import nlk.resio.PrivServer;
import nlk.resourceTracker.data.ResourceLinkEntry;
import nlk.resourceTracker.data.TrackedEntry;

/** 
 * Collects the resources of a folder and their in and out links
 * by querying the indexer.
 */
public class ResourceTracker
{
	// Class Constants
	public static final String QUERY_PLUS = "+";
	/**
	 * Queries are built by prefixing each term with QUERY_PLUS. The folder scope term reads
	 * "+parents:<folder id>", where the id is that of _kmResourceInfo.
	 */
	public static final String QUERY_PARENTS = "parents:";
	/**
	 * Appended to a type name from the lists below, so "cmap" becomes the query term "+cmap:x".
	 */
	public static final String QUERY_X = ":x";
	public static final String QUERY_CONCEPT_RESOURCE = "conceptResource:";
	/**
	 * Key read from each search result's indexed data to give its TrackedEntry a folder path.
	 */
	public static final String INDEXED_DATA_KEY_FOLDERPATH = "folderPath";

	public static final String QUERY_UNKNOWN = "unknown";
	public static final String QUERY_URL = "url";

	// CMaps Tools file types
	public static final String QUERY_TEXT = "text";
	public static final String QUERY_XML = "xml";
	public static final String QUERY_AUDIO = "audio";
	public static final String QUERY_HTML = "html";
	public static final String QUERY_MS_WORD_DOCS = "msword";
	public static final String QUERY_IMAGES = "image";
	public static final String QUERY_PDF_FILES = "pdf";
	public static final String QUERY_VIDEO = "movie";
	
	// CMaps specific file types
	public static final String QUERY_ALL = "all";
	public static final String QUERY_CMAPS = "cmap";
	public static final String QUERY_MAPS_OF_CMAPS = "mom";
	public static final String QUERY_SHORTCUTS = "alias";
	public static final String QUERY_STYLE_SHEETS = "styleSheet";
	public static final String QUERY_STYLE_SHEET_GROUPS = "styleSheetGroup";
	public static final String QUERY_DISCUSSION_THREADS = "discussionThread";
	public static final String QUERY_KNOWLEDGE_SOUPS = "soup";

	// Class Variables
	private ResourceTrackerMod _rtMod;
	/**
	 * Its resource id scopes every query to this folder. Its cached server id decides between a
	 * local and a remote search.
	 */
	private ResourceInfo _kmResourceInfo;

	private static final String CLASS_NAME = "ResourceTracker";
	private static final String BUNDLE_PATH = "nlk.resourceTracker.encodings.ResourceTracker";
	/**
	 * Shared by all instances. The first constructor call loads the bundle and later calls reuse
	 * it.
	 */
	private static I18N _I18N = null;

	/** 
	 * Constructor
	 */
	public ResourceTracker(ResourceTrackerMod rtMod, ResourceInfo kmResourceInfo)
	{
		// Both arguments are required. A null fails here with the argument's name instead of later
		// inside a query.
		if(rtMod == null)
			throw new NullPointerException("rtMod");
		if(kmResourceInfo == null)
			throw new NullPointerException("kmResourceInfo");
			
		_rtMod = rtMod;
		_kmResourceInfo = kmResourceInfo;

		if(_I18N == null)
			_I18N = new I18N(BUNDLE_PATH);
	}

	// Sample concept resource strings run through the parser
	private void parsingTests()
	{
		parseConceptResource("||1071249571230_1038458244_7926 1048806506890_2053791122_0*1064009639055_709634251_26793*1064009642310_2133993471_26823 CmapTools Web Site Home Cmap",
						"name",null);
		parseConceptResource("||1071249571230_1038458244_7926 1048806506890_2053791122_0*1064009639055_709634251_26793*1064009642310_2133993471_26823 CmapTools, Web Site Home Cmap",
						"name",null);
		parseConceptResource("|Searching|1071248031315_616055752_6021 1048806506890_2053791122_0*1064009638975_888435180_26788*1064009710027_1576087599_27073 Searching in CmapTools",
						"name",null);
		parseConceptResource("|Potential Landing  Sites|1025200797801_21615725_117067 S:1020525380137_1287360074_7344*1025199916126_1018621563_1184*1025200797964_646764642_1981 Landing Site Selection",
						"name",null);
		parseConceptResource("|Nuclear Reactor (Uranium Fission)|1025200012116_441252126_92029,1107372000106_493971054_0*1107372167172_1757788111_882*1107372185657_361496337_1263,|Power, SP100 -- Glenn RC|,|null|,text/x-url",
						"name",null);
	}

	/** 
	 * Accesor method for ResourceInfo
	 */
	public ResourceInfo getKMResourceInfo()
	{
		return _kmResourceInfo;
	}

	/** 
	 * Returns a Vector of Tracked Entries of All Resources
	 */ 
	public Vector getAllResources(CoreProgressDialog pd)
	{
		long startTime = System.currentTimeMillis();
		ResourceTrackerUtils.debug(CLASS_NAME, "getAllResources", "Getting All Resources");
		
		boolean usePD = false;
		if(pd != null)
			usePD = true;
			
		// get all resources of folder using indexer 
		if(usePD)
			pd.updateStatusMessage(_I18N.getString("CoreProgressDialog_Msg_TrackingAllResources"));
		// A fresh Vector is passed because a remote search adds to the given Vector in place.
		Vector hits = getIndexerQueryResults(QUERY_PLUS+QUERY_PARENTS+_kmResourceInfo.getResourceId(), new Vector(), pd);
		
		ResourceTrackerUtils.debug(CLASS_NAME, "getAllResources", "Got All Resources in " + (System.currentTimeMillis() - startTime) + " ms");
		ResourceTrackerUtils.debug(CLASS_NAME, "getAllResources", "hits size = " + hits.size());

		// return all resources
		return convertSearchResultsToTrackedEntries(hits, pd);
	}

	/**
	 * Returns the Vector of Search Results for Resources of the given type.
	 */
	private Vector getResources(String resourceType, CoreProgressDialog pd)
	{
		long startTime = System.currentTimeMillis();
		ResourceTrackerUtils.debug(CLASS_NAME, "getResources(String)", "Getting Resources for " + resourceType);
		
		boolean usePD = false;
		if(pd != null)
			usePD = true;
			
		// get all resources of folder using indexer 
		if(usePD)
			pd.updateStatusMessage(_I18N.getString("CoreProgressDialog_Msg_TrackingResourceType", new String[]{resourceType}));
		// Two terms; for "pdf" the query is "+parents:<folder id> +pdf:x".
		Vector hits = getIndexerQueryResults(QUERY_PLUS+QUERY_PARENTS+_kmResourceInfo.getResourceId() + " " + QUERY_PLUS+ resourceType + QUERY_X, new Vector(), pd);
		
		ResourceTrackerUtils.debug(CLASS_NAME, "getResources(String)", "Got Resources in " + (System.currentTimeMillis() - startTime) + " ms");
		ResourceTrackerUtils.debug(CLASS_NAME, "getResources(String)", "hits size = " + hits.size());

		// return Resources
		return hits;
	}
	
	/**
	 * Returns a Vector of Tracked Entries of Resources of the given types.
	 */
	public Vector getResources(List resourceTypes, CoreProgressDialog pd)
	{
		long startTime = System.currentTimeMillis();
		ResourceTrackerUtils.debug(CLASS_NAME, "getResources(Vector)", "Getting Resources for " + resourceTypes);
		
		Vector hits = new Vector();
		// This runs one indexer query per type and appends the results in list order. A hit
		// returned for two types therefore appears twice. An empty list runs no query and yields
		// an empty Vector. Conversion runs once afterwards, so the progress range spans all types
		// together.
		Iterator it = resourceTypes.iterator();
		while(it.hasNext())
			hits.addAll(getResources((String)it.next(), pd));
		
		ResourceTrackerUtils.debug(CLASS_NAME, "getResources(Vector)", "Got Resources in " + (System.currentTimeMillis() - startTime) + " ms");
		ResourceTrackerUtils.debug(CLASS_NAME, "getResources(Vector)", "hits size = " + hits.size());

		// return Resources
		return convertSearchResultsToTrackedEntries(hits, pd);
	}
	
	/**
	 * Returns the Vector of SearchResults obtained by
	 * submitting the given query to the CM Indexing Server
	 */
	private Vector getIndexerQueryResults(String query, Vector hits, CoreProgressDialog pd)
	{
		// WARNING! what if waitPD is needed and pd is not (getAllResources)?
		boolean usePD = false;
		if(pd != null)
			usePD = true;
		
		// When a dialog is given, it is hidden during the query and a one-unit wait dialog is
		// shown in its place. The original is shown again afterwards. A null pd skips both steps.
		CoreProgressDialog waitPD = null;
		if(usePD)
		{
			pd.hide();
			waitPD = new CoreProgressDialog(pd.getTitle(), ResourceTrackerUtils.EMPTY, ResourceTrackerUtils.EMPTY, 1, pd.getParentWnd(), true, 0, 0, false);
			waitPD.updateStatusMessage(_I18N.getString("CoreProgressDialog_Msg_CompilingResourceInformation"));
			waitPD.showDialog(1, true);
		}
		// check for local submit/search
		String sid = _kmResourceInfo.getCachedServerId().toString();
		// If the cached server is the private server, submitLocal returns a new Vector and the
		// passed one is dropped. Otherwise searchServer adds to the passed Vector, so callers must
		// not pass null.
		if(PrivServer.getPrivServer().getServerId().equals(_kmResourceInfo.getCachedServerId()))
			hits = CMQuery.submitLocal(query);
		else
			CMQuery.searchServer(sid, query, hits);
		if(hits == null)
			hits = new Vector();
		
		if(usePD)
		{
			waitPD.dispose();
			pd.showDialog(1, true);
		}
		
		// return hits
		return hits;
	}

	/**
	 * Returns a Vector of Tracked Entries from the 
	 * given Vector of Search Results
	 * Note: KMs (Resources with mime type x-nlk-project) are
	 * 	excluded from the tracking information.
	 */
	private Vector convertSearchResultsToTrackedEntries(Vector hits, CoreProgressDialog pd)
	{
		long startTime = System.currentTimeMillis();
		ResourceTrackerUtils.debug(CLASS_NAME, "convertSearchResultsToTrackedEntries", "Getting ResourceInfos");
		
		// for each result (Resource)
		// 	get info
		//	add ResourceEntries for each entry
		//	add results to Vector
		boolean usePD = false;
		if(pd != null)
			usePD = true;
		
		int hitsSize = hits.size();
		Vector teVector = new Vector(hitsSize);
		if(usePD)
		{
			pd.updateStatusMessage(_I18N.getString("CoreProgressDialog_Msg_CompilingResourceInformation"));
			// One progress unit per hit, counting hits that are skipped later.
			pd.setRange(ResourceTrackerUtils.ZERO, hitsSize);
		}
		
		SearchResult result;
		TrackedEntry te;
		for(int i = ResourceTrackerUtils.ZERO; i < hitsSize; i++)
		{
			result = (SearchResult)hits.elementAt(i);
			// Results that are not resource results are skipped without a progress update.
			if(result instanceof ResourceSearchResult)
			{
				// On abort, the entries built so far are returned as a partial result.
				if(usePD && pd.checkAbort()) return teVector;
				
				ResourceSearchResult rsResult = (ResourceSearchResult)result;
				// Project resources are skipped. The continue also bypasses the progress update
				// below.
				if(rsResult.getMIMEType().getMajorType().equals(ResourceTrackerUtils.PROJECT_MAJOR_MIMETYPE))
				{
					continue;
				}
				else
				
				try
				{
					// get Resource Info
					String sid = rsResult.getSid();
					// convert sid to standard format
					if(sid.startsWith("S-")) 
						sid = "S:"+sid.substring(2);
					String pid = rsResult.getPid();
					String rid = rsResult.getRid();
					// If this lookup throws one of the three exceptions caught below, the trace is
					// printed and the hit is left out. Progress still advances.
					ResourceInfo ri = _rtMod.getResourceInfo(new ObjectId(sid), new ObjectId(pid), new ObjectId(rid), null);
					
					// create Tracked Entry	
					te = new TrackedEntry(null, null, ri, rsResult.getIndexedData(INDEXED_DATA_KEY_FOLDERPATH));
					
					// get InLinks	
					Vector inLinks = getInLinks(rid, te);
					te.setInLinkVector(inLinks);
					ResourceTrackerUtils.debug(CLASS_NAME, "convertSearchResultsToTrackedEntries", "inLinks = " + inLinks);
					
					// get OutLinks
					Vector outLinks = getOutLinks(rsResult, te);
					te.setOutLinkVector(outLinks);
					ResourceTrackerUtils.debug(CLASS_NAME, "convertSearchResultsToTrackedEntries", "outLinks = " + outLinks);
					
					// add to Tracked Entry Vector
					teVector.add(te);
				}
				catch(InvalidParameterXcp ipx)
				{
					ipx.printStackTrace();
				}			
				catch(NoReplyEvtXcp nrex)
				{
					nrex.printStackTrace();
				}
				catch(ResioXcp rx)
				{
					rx.printStackTrace();
				}
				if(usePD)
				{
					// i is zero-based, so with 10 hits the last update shows 9 of 10.
					pd.updateLowerMessage(_I18N.getString("CoreProgressDialog_Msg_Retrieved", new String[]{""+i,""+hitsSize}));
					pd.updateUnitsCompleted(i, hitsSize);
				}
			}
		}
		ResourceTrackerUtils.debug(CLASS_NAME, "convertSearchResultsToTrackedEntries", "Got ResourceInfos in " + (System.currentTimeMillis() - startTime) + " ms");
		ResourceTrackerUtils.debug(CLASS_NAME, "convertSearchResultsToTrackedEntries", "teVector size = " + teVector.size());
		return teVector;
	}

	/** 
	 *	Returns a Vector of In Link Entries for the given Model
	 */
	private Vector getInLinks(String rid, TrackedEntry te)
	{
		// query for file with link to given rid
		String query = QUERY_PLUS+
		 				QUERY_PARENTS + _kmResourceInfo.getResourceId() + 
		 				" " + QUERY_PLUS + QUERY_CONCEPT_RESOURCE +  rid;

		ResourceTrackerUtils.debug(CLASS_NAME, "getInLinks", "query = " + query);
		
		// No dialog is passed, so in-link queries never swap progress dialogs.
		Vector hits = getIndexerQueryResults(query, new Vector(), null);
		
		int size = hits.size();
		Vector inLinkVector = new Vector(size);
		Vector conceptResources = new Vector(size);

		// loop through conceptResources array and check rid's.	
		//	if matches, add to inLinkVector
		for(int i = 0; i < size; i++)
		{
			SearchResult result = (SearchResult)hits.elementAt(i);
			if(result instanceof ResourceSearchResult)
			{
				ResourceSearchResult rsResult = (ResourceSearchResult)result;
				// Replaced by each hit's own list; the Vector allocated above is never read.
				conceptResources = rsResult.getConceptResources();
				
				// if(if conceptResources array length > zero and
				// 	getMajorType() == CMAP_MAJOR_MIMETYPE)
				// then loop through concepResources array
				ResourceLinkEntry le;
				int conceptResourcesSize = conceptResources.size();
				// Only cmap hits with at least one concept resource are parsed. Other hits add
				// nothing.
				if(	rsResult.getMIMEType().getMajorType().equals(ResourceTrackerUtils.CMAP_MAJOR_MIMETYPE) &&
					conceptResourcesSize != ResourceTrackerUtils.ZERO)
				{
					// A hit can link to several resources, so every link is parsed and only those
					// whose resource id equals rid are kept.
					for(int j = 0; j < conceptResourcesSize; j++)
					{
						// parse the link into a LinkEntry	
						le = parseConceptResource((String)conceptResources.elementAt(j), rsResult.getName(), te);
						// compare the rid portion of the link
						if(le.getResourceReference().getResourceId().toString().equals(rid))
						{
							// complete the convertion of additional LinkEntry attributes
							le.setMIMEType(rsResult.getMIMEType().toString());
							// Keeps the server and project ids parsed from the link, but swaps in
							// the hit's own resource id so the entry refers to the cmap holding
							// the link.
							le.setResourceReference(new ResourceReference(new ObjectId(le.getResourceReference().getServerId().toString()), 
													new ObjectId(le.getResourceReference().getProjectId().toString()),
													new ObjectId(rsResult.getRid())));
							// in link
							le.setLinkType(ResourceLinkEntry.IN_LINK);
							
							inLinkVector.add(le);
						}
					}
					// Discard old references; set to null.
					conceptResources.setSize(ResourceTrackerUtils.ZERO); conceptResources.setSize(size); 
				}
			}
		}
		return inLinkVector;
	}
	
	/** 
	 *	Returns a Vector of Out Link Entries for the given Model
	 *		the vector is filled with Parsed Resource Links 
	 *		from the given searchResult
	 */
	private Vector getOutLinks(ResourceSearchResult rsResult, TrackedEntry te)
	{
		// check major type
		if(!rsResult.getMIMEType().getMajorType().equals(ResourceTrackerUtils.CMAP_MAJOR_MIMETYPE))
			return ResourceTrackerUtils.EMPTY_VECTOR;
			
		// Non-cmap results and cmaps without concept resources get the shared EMPTY_VECTOR. That
		// Vector then sits in te, so anything added to it shows up in every such entry.
		Vector conceptResources = rsResult.getConceptResources();
		int size = conceptResources.size();
		if(size == ResourceTrackerUtils.ZERO)
			return ResourceTrackerUtils.EMPTY_VECTOR;
		
		Vector outLinkVector = new Vector(size);
		ResourceLinkEntry le;

		for(int i = ResourceTrackerUtils.ZERO; i < size; i++)
		{
			// parse the link into a LinkEntry	
			le = parseConceptResource((String)conceptResources.elementAt(i), rsResult.getName(), te);
			
			// without a mime type in the link, ask the resource manager for it
			if(le.getMIMEType().equals(ResourceTrackerUtils.EMPTY))
			{
				// If the lookup fails, the trace is printed and the link is still added with its
				// MIME type unchanged.
				try
				{
					ResourceReference ref = le.getResourceReference();
					ResourceInfo ri = _rtMod.getResourceInfo(ref.getServerId(), ref.getProjectId(), ref.getResourceId(), null);
					le.setMIMEType(ri.getResourceMIMETypeRef().toString());
				}
				catch(InvalidParameterXcp ipx)
				{
					ipx.printStackTrace();
				}			
				catch(NoReplyEvtXcp nrex)
				{
					nrex.printStackTrace();
				}
				catch(ResioXcp rx)
				{
					rx.printStackTrace();
				}
			}
			outLinkVector.add(le);
		}
		
		return outLinkVector;
	}
	
	/** 
	 *	Returns a LinkEntry object from the given encoded resource link string
	 * 	Note: The minor mimetype portion of the link is incorrect or empty,
	 * 		  and therefore holds no useful information on what the actual
	 *		  mimeType of the resource is. So the mimetype must be obtained
	 * 		  either from the indexer or from the RM.
	 */
	private ResourceLinkEntry parseConceptResource(String conceptResourceString, String conceptName, TrackedEntry te)
	{
		// title, sub-heading, server, project, resource, description, keywords, comment
		// (if the server id starts with 'S-' it is converted to 'S:')
		
		ResourceLinkEntry le = null;
		ResourceReference r;
		// The string must hold at least two characters, because the check below reads index 1.
		// StringTokenizer drops empty tokens, so "||A ..." would lose the title and shift every
		// later field. It is rewritten to "| |A ...", which makes the title a single space.
		ResourceTrackerUtils.debug(CLASS_NAME, "parseConceptResource", "concept resource = \n"+conceptResourceString);
		
		// an empty title ("||...") gets a blank one so the title token is not lost
		if(conceptResourceString.charAt(1) == '|')
			conceptResourceString = "| "+conceptResourceString.substring(1);
		
		// Parsing
		StringTokenizer st = new StringTokenizer(conceptResourceString, ",");
		
		ResourceTrackerUtils.debug(CLASS_NAME, "parseConceptResource", "concept resource = \n"+conceptResourceString);
		
		// Each call switches the tokenizer's delimiter set for this and later tokens, so the
		// initial "," set is never applied. Field order depends on this call order. Leading
		// delimiters are skipped. Example: "|T|A S*P*R Some text" gives title "T", subheading "A",
		// server "S", project "P", resource "R" and description "Some text", with empty keywords
		// and comment.
		String title = parseToken(st,"|");
		String subheading = parseToken(st,"|, ");
		String server = parseToken(st," ,*");
// Same "S-" to "S:" rule as applied to search result server ids.
if(server.startsWith("S-"))
server = "S:"+server.substring(2);
		String project = parseToken(st,"*");
		String resource = parseToken(st,"*, |");
		// Only "|" ends the description, so it keeps the spaces and commas of the trailing text.
		// The single space left after the resource id is dropped. In the comma-separated layout
		// this token is "," alone, and the next token is used instead.
		String description = parseToken(st,"|");
		if(description.startsWith(" "))
			description = description.substring(1);
		else
		if(description.equals(",")) // empty description slot, take the next token
			description = parseToken(st,"|");
		String keywords = parseToken(st,"|,");
		String comment = parseToken(st,"|,");
		
		ResourceTrackerUtils.debug(CLASS_NAME, "parseConceptResource", ""
										+ "\n" + title + "q"
										+ "\n" + subheading + "q"
										+ "\n" + server + "q"
										+ "\n" + project + "q"
										+ "\n" + resource + "q"
										+ "\n" + description + "q"
										+ "\n" + keywords + "q"
										+ "\n" + comment + "q");
		
		// Missing fields reach ObjectId as empty strings.
		r = new ResourceReference(new ObjectId(server), new ObjectId(project), new ObjectId(resource));
		// out link
		le = new ResourceLinkEntry(te, r, conceptName, title, subheading, description, keywords, comment, ResourceLinkEntry.OUT_LINK);		
		
		return le;
	}
	
	/**
	 * Returns "" when hasMoreTokens reports none left. That check uses the delimiter set from the
	 * previous call, not the one passed here.
	 */
	private String parseToken(StringTokenizer st, String delimiter)
	{
		// returns the next token, or "" if no more tokens
		String result = "";
		if(st.hasMoreTokens())
			result = st.nextToken(delimiter);
		return result;
	}
}
