/*
 * Keeps server entries in memory, grouped first by service type and then by each entry's key, and
 * mirrors them to an XML file. The constructor only makes sure a file exists; loadFromFile fills
 * the cache from it and, if parsing fails, renames the damaged file with a "~" suffix and rebuilds
 * it from whatever complete server-entry blocks it can find. Public methods add, update and remove
 * entries under the instance lock, and nothing reaches disk until persistChange rewrites the whole
 * file. getCachedServerEntries returns the "up" entries before all others, each group ordered by
 * usage rank and then by response time. checkExpiredEntries only reports entries to the
 * CacheListener and leaves removal to the listener.
 */
package nlk.serverManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nlk.cmapSrvLoc.ServerInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServerCache {
		
	/**
	 * The file is not read here: if it is missing, an empty document (header, version and closing
	 * tag) is written at once, and loading an existing file needs a later call to loadFromFile.
	 */
	public ServerCache(String fileName, long lifetime, CacheListener cb) {
		_filename = fileName;
		_lifetime = lifetime;
		_cacheListener = cb;
		_cache = new Cache();
		checkAndCreateEmptyCache();
	}
	
	/**
	 * Stays 0 unless parseDocument finds exactly one version element that holds an integer.
	 */
	public int version() {
		return _version;
	}

	/**
	 * An entry already cached under the same service type and key keeps its status, ranks,
	 * response time and timestamp, and only its ServerEntry and user-added flag are replaced; a
	 * new key gets a CacheEntry whose statistics are copied from se and whose timestamp is now.
	 */
	public synchronized void cacheServerEntry(ServerEntry se) {		
		// Stores the registration date as the "serverStartup" attribute, so it is saved with the
		// other ServerInfo attributes.
		fixUpStartupDate(se);
		Hashtable serviceTable = _cache.getEntries(se.getServiceType());
		CacheEntry ce = (CacheEntry)serviceTable.get(se.getKey());
		if (ce != null) {
			ce.setServerEntry(se);
		}
		else {
			serviceTable.put(se.getKey(), new CacheEntry(se));
		}
	}
	
	/**
	 * Only notifies the listener and removes nothing. Age alone expires entries that are not
	 * preferred. A location rank below the minimum expires any entry, whatever its age.
	 */
	public synchronized void checkExpiredEntries(String serviceType) {
		boolean expired = false;
		
		// to safely loop thru the keys we duplicate
		Hashtable serviceTable = (Hashtable)_cache.getEntries(serviceType).clone();
		long now = System.currentTimeMillis();	
		for (Enumeration e = serviceTable.elements(); e.hasMoreElements();) {
			CacheEntry ce = (CacheEntry)e.nextElement();
			// The test is strictly greater: with a lifetime of 60000 ms, an entry stamped 60001 ms
			// ago is expired and one stamped exactly 60000 ms ago is not.
			expired = (now - ce.getTimestamp()) > _lifetime;
			if (  (!ce.getServerEntry().getServerInfoRef().isPreferred() && expired) ||
				  (ce.getLastLocationRank() < ServerEntry.MIN_LOCATION_RANK))
			{
				_cacheListener.entryHasExpired(ce.getServerEntry()); 
			}
		}
	}


	public synchronized Enumeration getCachedServerEntries(String serviceType) {
		
		Vector entriesWithUpStatus = new Vector();
		Vector entriesWithDownStatus = new Vector();
		
		synchronized(_cache) {
			Hashtable serviceTable = _cache.getEntries(serviceType);
			for (Enumeration e = serviceTable.elements(); e.hasMoreElements();) {
				CacheEntry ce = (CacheEntry)e.nextElement();
				// Only the exact string "up" counts, so "unknown", "down" or any other status
				// falls into the second group.
				if (ce.getLastStatus().equals("up"))
					entriesWithUpStatus.add(ce);
				else
					entriesWithDownStatus.add(ce);
			}
		}
		
		// Collections.sort is stable, so entries that compare equal keep the Hashtable's
		// enumeration order.
		Collections.sort(entriesWithUpStatus, MY_COMPARATOR);
		Collections.sort(entriesWithDownStatus, MY_COMPARATOR);
		entriesWithUpStatus.addAll(entriesWithDownStatus);
		
		// The result is a fresh Vector, so later changes to the cache do not change the
		// Enumeration already handed out.
		Vector sortedVector = new Vector(entriesWithUpStatus.size());
		synchronized(_cache) {
			for (Enumeration e = entriesWithUpStatus.elements(); e.hasMoreElements();) {
				sortedVector.add(((CacheEntry)e.nextElement()).getServerEntry());
			}
		}
			
		return sortedVector.elements();
	}
			
	public synchronized void unCacheServerEntry(ServerEntry se) {
		// Removing a key that is not there does nothing, and checkEntries then drops the service
		// type's table if it is empty, including one that getEntries has just created.
		String serviceType = se.getServiceType();
		Hashtable serviceTable = _cache.getEntries(serviceType);
		serviceTable.remove(se.getKey());
		_cache.checkEntries(serviceType);
	}

	public synchronized void updateLastResponseTime(ServerEntry se, long rtime) {
		// In this and the other update methods, an entry that is not cached is ignored without
		// error, and no change is written to disk until persistChange is called.
		Hashtable serviceTable = _cache.getEntries(se.getServiceType());
		CacheEntry ce = (CacheEntry)serviceTable.get(se.getKey());
		if (ce != null) 
			ce.setLastResponseTime(rtime);
	}

	public synchronized void updateLastStatus(ServerEntry se, String status) {
		Hashtable serviceTable = _cache.getEntries(se.getServiceType());
		CacheEntry ce = (CacheEntry)serviceTable.get(se.getKey());
		if (ce != null) 
			ce.setLastStatus(status);
	}

	public synchronized void updateLastUsageRank(ServerEntry se) {
		Hashtable serviceTable = _cache.getEntries(se.getServiceType());
		CacheEntry ce = (CacheEntry)serviceTable.get(se.getKey());
		// Each call adds exactly one, so the rank counts the calls made for this entry.
		if (ce != null) 
			ce.setLastUsageRank(ce.getLastUsageRank()+1);		
	}

	public synchronized void updateLastLocationRank(ServerEntry se, boolean add) {
		Hashtable serviceTable = _cache.getEntries(se.getServiceType());
		CacheEntry ce = (CacheEntry)serviceTable.get(se.getKey());
		if (ce != null) {	
			// Raising adds a fixed step and stops at the maximum. Lowering subtracts the distance
			// to the maximum, at least 1, and stops at 0. With a maximum of 10, say, rank 7 drops
			// by 3 to 4, and rank 10 drops by 1 to 9, so ranks already far from the top fall
			// faster.
			int locRank = ce.getLastLocationRank();
			int newRank = 0;
			if (add) { 
				newRank = Math.min(locRank + ServerEntry.INC_LOCATION_RANK, ServerEntry.MAX_LOCATION_RANK);
			}
			else {
				int sub = ServerEntry.MAX_LOCATION_RANK - locRank;
				newRank = Math.max(locRank - Math.max(1, sub), 0);
			}
			ce.setLastLocationRank(newRank);
		}
	}
	
	public synchronized void updateTimeStamp(ServerEntry se) {
		Hashtable serviceTable = _cache.getEntries(se.getServiceType());
		CacheEntry ce = (CacheEntry)serviceTable.get(se.getKey());
		if (ce != null)
			ce.setTimestamp(System.currentTimeMillis());
	}

	public synchronized void persistChange() {
		// Rewrites the entire file from memory; there is no incremental write.
		saveToFile(_filename);
	}

	
	//*********************************
	// DB helper methods
	//*********************************

	protected synchronized void loadFromFile() {
		loadFromFile(true);
	}


	/**
	 * Recovery runs at most once, because the recursive call passes false. A missing file leaves
	 * the cache unchanged. Errors thrown by parseDocument, such as a bad port number, also lead to
	 * recovery, and entries parsed before the error stay in the cache.
	 */
	protected synchronized void loadFromFile(boolean tryToRecover) {
	
		final String LEAD = "ServerCache::loadFromFile: ";
		
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// the cache file never carries a DOCTYPE, so none is accepted
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			File f = new File(_filename);
			if (f.exists() == true) {
				Document doc = null;
				try {
					doc = docBuilder.parse(f);
					parseDocument(doc);
					if (!tryToRecover)
						System.out.println(LEAD+"File is OK.");
				}
				catch(Exception e) {
					System.out.println(LEAD+"error parsing existing file"+((e.getMessage()!=null)?": "+e.getMessage():""));
					// The damaged file is kept beside the original with a "~" suffix, and
					// recoverFile reads from that copy.
					File f2 = new File(f.getAbsolutePath()+"~");
					if (f.renameTo(f2))
						System.out.println(LEAD+"file was renamed to: "+f2.getAbsolutePath());
					if (tryToRecover && recoverFile(f2.getAbsolutePath(), f.getAbsolutePath())) {
						System.out.println(LEAD+"file was recovered but it may contain missing entries.");
						// On the second pass, success prints "File is OK."; a second failure
						// renames the file again and skips recovery.
						loadFromFile(false);
					}
					else {
						// Nothing is written here; the new file appears at the next save.
						System.out.println(LEAD+"a new cache file will be created.");
					}
				}
			}
		}
		catch(Exception e) {			
			// Reached for factory and parser setup errors, for example a parser that does not
			// support the DOCTYPE feature; then nothing is loaded.
			e.printStackTrace();
		}

	}

			
	/**
	 * Not synchronized itself; persistChange calls it while holding the instance lock. The version
	 * element is always written as 1, whatever _version holds. FileOutputStream truncates the file
	 * first, so an exception part way through leaves a partial document, which the recovery path
	 * in loadFromFile can read.
	 */
	protected void saveToFile(String fileName) {
		
		BufferedWriter f = null;
		try {		
			f = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
			StringBuffer buf = new StringBuffer();
			buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			buf.append(NEWLINE);
			buf.append("<server-cache>");
			buf.append(NEWLINE);
			buf.append("\t<version>1</version>");
			buf.append(NEWLINE);

			f.write(buf.toString());
			
			// Entries are written in Hashtable enumeration order, so the order in the file is not
			// fixed between saves.
			for (Enumeration e = _cache.keys(); e.hasMoreElements();) {
				String serviceType = (String)e.nextElement();
				Hashtable serviceTable = _cache.getEntries(serviceType);
				for (Enumeration ec = serviceTable.elements(); ec.hasMoreElements();) {	
					String sxml = ((CacheEntry)ec.nextElement()).toXML();
					f.write(sxml);
					f.flush();
				}
			}
						
			buf.setLength(0);
			buf.append("</server-cache>");
			buf.append(NEWLINE);

			f.write(buf.toString());			
			// The second close in the finally block has no effect on an already closed
			// BufferedWriter; it only matters when an exception skipped this line.
			f.close();
		}
		catch(IOException ex) {
			ex.printStackTrace();	
		}
		finally {
			try {	
				if (f != null)
					f.close();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}			
	}
	
	
	protected void parseDocument(Document doc) {
		Element root = doc.getDocumentElement();

		// extract version
		NodeList versionNodes = root.getElementsByTagName(VERSION_TAG);
		// getElementsByTagName searches all descendants, so the version is read only when exactly
		// one version element exists anywhere in the document. A value that is not a number leaves
		// _version as it was.
		if (versionNodes.getLength() ==1) {
			try {
				Element versionNode = (Element)versionNodes.item(0);
				if (versionNode.getFirstChild() != null) {
					String value = versionNode.getFirstChild().getNodeValue();
					if (value != null) {
						_version = Integer.parseInt(value);
					}
				}
			}
			catch(NumberFormatException e) {				
			}
		}
		
		// extract cache entries
		NodeList serverNodes = root.getElementsByTagName(SERVER_ENTRY_TAG);
		// Parsed entries are added to whatever the cache already holds, and a later element with
		// the same service type and key replaces an earlier one.
		for (int i=0; i < serverNodes.getLength(); i++) {
			CacheEntry ce = parseServerEntry( (Element)serverNodes.item(i));
			Hashtable serviceTable = _cache.getEntries(ce.getServerEntry().getServiceType());
			serviceTable.put(ce.getServerEntry().getKey(), ce);
		}		
	}

					
	private CacheEntry parseServerEntry(Element entry) {
		CacheEntry retval = null;
		// A missing attribute comes back from getAttribute as "", so a missing port or timestamp
		// throws NumberFormatException, which loadFromFile treats as a damaged file.
		String serviceType = entry.getAttribute(SERVICE_TYPE_ATTR);
		String ipAddress = entry.getAttribute(IP_ATTR);
		int port = Integer.parseInt(entry.getAttribute(PORT_ATTR));
		long timestamp = Long.parseLong(entry.getAttribute(TIMESTAMP_ATTR));
		boolean userAdded = entry.getAttribute(USER_ADDED_ATTR).equalsIgnoreCase("true");

		ServerEntry se = null;
		
		NodeList siNodes = entry.getElementsByTagName(SINFO_ATTR_TAG);
		Hashtable siAttrs = new Hashtable();
		// Builds a name-to-text map of the sinfo-attr children; an empty element maps to "", and
		// when names repeat the last one wins.
		for (int i=0; i < siNodes.getLength(); i++) {
			Element element = (Element)siNodes.item(i);
			String name = element.getAttribute(NAME_ATTR);
			String value = "";
			if (element.getFirstChild() != null) 
				value = element.getFirstChild().getNodeValue();
			if (name != null)
				siAttrs.put(name, value);
		}

		// create SourceInfo
		SourceInfo sInfo = new SourceInfo();
		sInfo.setFoundViaUserAdded(userAdded);

		// create ServerInfo
		String sValue = (String)siAttrs.remove(SI_IS_PREFERRED);
		boolean isPreferred = false;
		if (sValue != null && sValue.equals("true"))
			isPreferred = true;

		String id = (String)siAttrs.remove(SI_ID);
		String name = (String)siAttrs.remove(SI_NAME);
		String sOrg = (String)siAttrs.remove(SI_SERV_ORG);
		String hostName = (String)siAttrs.remove(SI_HOST_NAME);
		Vector services = stringToStringVector((String)siAttrs.remove(SI_SERVICES));
		ServerInfo si = new ServerInfo(name, sOrg, hostName, ipAddress, port, id, services, serviceType, siAttrs);
		si.setPreferred(isPreferred);
		String value = (String)siAttrs.remove(SI_IP_ADDRESS);
		if (value != null)
			si.setValidIpAddr(value);
			
		String lastStatus = "unknown";
		// Long.MAX_VALUE as the default response time places an entry without a stored time after
		// any entry with the same usage rank that has one.
		long respTime = Long.MAX_VALUE;
		long usageRank = 0;
		int locationRank = ServerEntry.DEF_LOCATION_RANK;
		
		NodeList entryNodes = entry.getElementsByTagName(ENTRY_ATTR_TAG);
		for (int i=0; i < entryNodes.getLength(); i++) {
			Element element = (Element)entryNodes.item(i);
			String tagName = element.getAttribute(NAME_ATTR);
			value = null;
			if (element.getFirstChild() != null) 
				value = element.getFirstChild().getNodeValue();
			
			// These tests are separate ifs, not else-ifs; because the four names differ, at most
			// one of them matches each element. An empty location element yields 0, not the
			// default rank.
			if (tagName.equals(SE_LAST_STATUS))
				lastStatus = (value!=null) ? value : "unknown";
				
			if (tagName.equals(SE_LAST_RESPONSE_TIME))
				respTime = (value!=null) ? Long.parseLong(value) : Long.MAX_VALUE;
				
			if (tagName.equals(SE_LAST_USAGE_RANK))
				usageRank = (value!=null) ? Long.parseLong(value) : 0;

			if (tagName.equals(SE_LAST_LOCATION_RANK))
				locationRank = (value!=null) ? Integer.parseInt(value) : 0;
		}
				
		se = new ServerEntry(si, sInfo, lastStatus, respTime, usageRank, locationRank);
		retval = new CacheEntry(se);
		// The timestamp stored in the file replaces the "now" set by the constructor, so the
		// lifetime counts from the time that was saved.
		retval.setTimestamp(timestamp);
		return retval;
	}
	

	//*********************************
	// helper
	//*********************************
	
	private Vector stringToStringVector(String s) {
		
		if (s == null)
			s = "";
		
		Vector v = new Vector();
		// Empty tokens are dropped: "a,,b" gives [a, b], and null or "" gives an empty Vector.
		StringTokenizer st = new StringTokenizer(s, ",");
		while (st.hasMoreTokens())
			v.add(st.nextToken());
			
		return v;
	}
	
	/**
	 * Joins with commas and no trailing comma; a value that contains a comma would come back as
	 * several values after stringToStringVector.
	 */
	private static String stringEnumToString(Enumeration e) {
		StringBuffer buf = new StringBuffer();
		while(e.hasMoreElements()) {
			buf.append((String)e.nextElement());
			if (e.hasMoreElements())
				buf.append(",");
		}
		return buf.toString();
	}
	
		
	private void fixUpStartupDate(ServerEntry se) {
		long timestamp = se.getServerInfoRef().getDateOfReg();
		se.getServerInfoRef().put("serverStartup", String.valueOf(timestamp));
	}
	
	
	private void checkAndCreateEmptyCache() {
		File f = new File(_filename);
		if (!f.exists()) {
			// The cache is still empty here, so the file holds only the header, the version and
			// the closing tag.
			persistChange();
		}
	}
	
	
	/**
	 * Copies complete server-entry blocks from the damaged file into toFile plus ".part", wrapped
	 * in a fresh header, and moves that file into place only if at least one block was closed.
	 * Lines outside blocks are dropped. An opening line met before the previous block is closed
	 * throws away the unfinished block.
	 */
	private boolean recoverFile(String fromFile, String toFile) {
		final String LEAD = "ServerCache::recoverFile: ";
		
		String partFile = toFile + ".part";
		Writer recovery = null;
		BufferedReader fReader = null;
		StringBuffer buf = null;
		int count = 0;
		boolean failed = true;
		
		try {
			recovery = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(partFile), "UTF-8"));
			
			buf = new StringBuffer();
			buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			buf.append(NEWLINE);
			buf.append("<server-cache>");
			buf.append(NEWLINE);
			buf.append("\t<version>1</version>");
			buf.append(NEWLINE);
			recovery.write(buf.toString());
			buf = null;
			
			System.out.println(LEAD+" trying to recover entries from: "+fromFile);

			fReader = new BufferedReader(new FileReader(fromFile));
			String line = null;
			while ((line = fReader.readLine()) != null) {
				// String.matches must match the whole line; a closing "</server-entry>" line does
				// not match here, because its "/" comes between "<" and "server-entry".
				if (line.matches(".*<server-entry.*>")) {
					buf = new StringBuffer();
					buf.append(line).append(NEWLINE);
				}
				else if (line.matches(".*</server-entry>")) {
					if (buf != null) {
						buf.append(line);
						buf.append(NEWLINE);
						recovery.write(buf.toString());
						++count;
						failed = false;
						buf.setLength(0);
						buf = null;
					}
				}
				else {
					if (buf != null) {
						buf.append(line);
						buf.append(NEWLINE);
					}
				}
			}
			
			recovery.write("</server-cache>");
			recovery.write(NEWLINE);

		}
		catch(Exception e) {}
		finally {
			try {
				if (recovery != null)
					recovery.close();
				if (fReader != null)
					fReader.close();
			}
			catch(Exception e) {}
		}
		
		File f = new File(partFile);
		// A successful rename means recovery worked; otherwise the ".part" file is deleted and
		// false is returned.
		if (failed == false) {
			if (f.renameTo(new File(toFile))) {
				System.out.println(LEAD+count+" entries were recovered from file.");
				return true;
			}
		}
		
		System.out.println(LEAD+"No entries were recovered.");
		f.delete();
		return false;
	}

	
	//*********************************
	// INNER CLASSES
	//*********************************
	private static class Cache {
		private Hashtable _cache;
		
		public Cache() {
			_cache = new Hashtable();
		}
		
		public Enumeration keys() {
			return _cache.keys();
		}
		
		public Hashtable getEntries(String serviceType) {
			Hashtable retval = null;

			// Holding the outer map's lock makes the lookup and the put one atomic step, so two
			// callers cannot create two tables for the same service type.
			synchronized(_cache) {		
				retval = (Hashtable)_cache.get(serviceType);
				if (retval == null) {
					retval = new Hashtable();
					_cache.put(serviceType, retval);
				}
			}
			return retval;
		}
		
		public void checkEntries(String serviceType) {
			Hashtable serviceTable = (Hashtable)_cache.get(serviceType);
			if (serviceTable != null && serviceTable.size() == 0) {
				_cache.remove(serviceType);
			}
		}
	}
	
	/**
	 * Holds the cache statistics apart from the ServerEntry: they are copied from it once, at
	 * construction, and setServerEntry does not refresh them, so they carry over when an entry is
	 * re-registered.
	 */
	private static class CacheEntry {
		private ServerEntry _se;
		private long _timestamp;
		private boolean _userAdded;
		private String _lastStatus;
		private long _lastResponseTime;
		private long _lastUsageRank;
		private int _lastLocationRank;
		
		public CacheEntry(ServerEntry se) {
			_se = se;
			_lastStatus = _se.getLastStatus();
			_lastResponseTime = _se.getLastResponseTime();
			_lastUsageRank = _se.getLastUsageRank();	
			_lastLocationRank = _se.getLastLocationRank();
			_timestamp = System.currentTimeMillis();
			reset();
		}
		
		public void setServerEntry(ServerEntry se) {
			_se = se;	
			reset();
		}
		
		public ServerEntry getServerEntry() {
			return _se;
		}
		
		public void setLastStatus(String s) {
			_lastStatus = s;
		}

		public String getLastStatus() {
			return _lastStatus;
		}
		
		public void setLastResponseTime(long respTime) {
			_lastResponseTime = respTime;
		}

		public long getLastResponseTime() {
			return _lastResponseTime;
		}

		public void setLastUsageRank(long usageRank) {
			_lastUsageRank = usageRank;
		}

		public long getLastUsageRank() {
			return _lastUsageRank;
		}

		public void setLastLocationRank(int locationRank) {
			_lastLocationRank = locationRank;
		}

		public int getLastLocationRank() {
			return _lastLocationRank;
		}
				
		public void setTimestamp(long t) {
			_timestamp = t;
		}

		public long getTimestamp() {
			return _timestamp;
		}
		
		/**
		 * Writes one server-entry element with attributes on its opening line, then its sinfo-attr
		 * and entry-attr children, in the line layout that recoverFile relies on.
		 */
		public String toXML() {
			StringBuffer buf = new StringBuffer();
			buf.append("\t<").append(SERVER_ENTRY_TAG).append(" ");
			buf.append(SERVICE_TYPE_ATTR).append("=\"").append(_se.getServiceType()).append("\" ");
			buf.append(IP_ATTR).append("=\"").append(_se.getServerInfoRef().getRegIPAddress()).append("\" ");
			buf.append(PORT_ATTR).append("=\"").append(_se.getServerInfoRef().getPortNumber()).append("\" ");
			buf.append(USER_ADDED_ATTR).append("=\"").append(_userAdded).append("\" ");
			buf.append(TIMESTAMP_ATTR).append("=\"").append(_timestamp).append("\" ");
			buf.append(">");
			buf.append(NEWLINE);
			appendServerInfoAttrs(_se.getServerInfoRef(), buf);
			appendCacheEntryAttrs(buf);
			buf.append("\t</").append(SERVER_ENTRY_TAG).append(">");
			buf.append(NEWLINE);
			return buf.toString();
		}
		
		/**
		 * Each known field that is written is also removed from the attribute table, so the loop
		 * at the end does not write it a second time under the same name.
		 */
		private void appendServerInfoAttrs(ServerInfo si, StringBuffer buf) {
			Hashtable table = si.getAttributes();
			if (table == null)
				table = new Hashtable(0);
				
			String value = si.getServerId();
			if (value != null) {
				table.remove(SI_ID);
				appendNamedElement(SINFO_ATTR_TAG, SI_ID, value, buf);			
			}
				
			value = si.getServerName();
			if (value != null) {
				table.remove(SI_NAME);			
				appendNamedElement(SINFO_ATTR_TAG, SI_NAME, value, buf);
			}
				
			value = si.getHostName();
			if (value != null) {
				table.remove(SI_HOST_NAME);
				appendNamedElement(SINFO_ATTR_TAG, SI_HOST_NAME, value, buf);
			}
				
			value = si.getServerOrg();
			if (value != null) {
				table.remove(SI_SERV_ORG);
				appendNamedElement(SINFO_ATTR_TAG, SI_SERV_ORG, value, buf);
			}
				
			Enumeration services = si.getServices();
			if (services != null && services.hasMoreElements()) {
				appendNamedElement(SINFO_ATTR_TAG, SI_SERVICES, stringEnumToString(services), buf);
			}
					
			appendNamedElement(SINFO_ATTR_TAG, SI_IS_PREFERRED, (si.isPreferred()?"true":"false"), buf);
		
			value = si.getValidIpAddr();
			if (value != null) {
				appendNamedElement(SINFO_ATTR_TAG, SI_IP_ADDRESS, si.getIPAddress(), buf);
			}
			if (table != null) {
				for (Enumeration e = table.keys(); e.hasMoreElements();) {
					String key = (String)e.nextElement();
					// Values are written with toString and come back from parseServerEntry as
					// strings.
					appendNamedElement(SINFO_ATTR_TAG, key, table.get(key).toString(), buf);
				}
			}				
		}
		
		private void appendCacheEntryAttrs(StringBuffer buf) {
			// These four names are the ones read back by the entry-attr loop in parseServerEntry.
			appendNamedElement(ENTRY_ATTR_TAG, SE_LAST_STATUS, _lastStatus, buf);
			appendNamedElement(ENTRY_ATTR_TAG, SE_LAST_RESPONSE_TIME, String.valueOf(_lastResponseTime), buf);
			appendNamedElement(ENTRY_ATTR_TAG, SE_LAST_USAGE_RANK, String.valueOf(_lastUsageRank), buf);
			appendNamedElement(ENTRY_ATTR_TAG, SE_LAST_LOCATION_RANK, String.valueOf(_lastLocationRank), buf);
		}
		
		private void appendNamedElement(String elementName, String name, String value, StringBuffer buf) {
			// For example, ("entry-attr", "lastStatus", "up") produces a tab-indented line
			// <entry-attr name="lastStatus">up</entry-attr>.
			buf.append("\t\t<").append(elementName).append(" ");
			buf.append(NAME_ATTR).append("=\"").append(xmlEscapeString(name)).append("\">");
			buf.append(xmlEscapeString(value));
			buf.append("</").append(elementName).append(">");
			buf.append(NEWLINE);
		}

		/**
		 * "&" must be replaced first. Otherwise the "&" in "&lt;" would be escaped again to
		 * "&amp;lt;".
		 */
		private String xmlEscapeString(String s) {
			String result = s;
			
			// None of these characters is special in a regular expression, and the replacement
			// strings contain no "$" or "\", so replaceAll acts as a literal replace; "a<b & c"
			// becomes "a&lt;b &amp; c".
			result = result.replaceAll("&", "&amp;");
			result = result.replaceAll("<", "&lt;");
			result = result.replaceAll(">", "&gt;");
			result = result.replaceAll("\"", "&quot;");
			result = result.replaceAll("'", "&apos;");

			return result;			
		}
				
		private void reset() {
			// The user-added flag is taken from the ServerEntry's SourceInfo each time the
			// ServerEntry is set, so it follows the latest registration.
			_userAdded = _se.getSourceInfoRef().isFoundViaUserAdded();	
		}
	}

	private static class MyComparator implements Serializable, Comparator {
		/**
		 * A higher usage rank sorts first; on a tie, the lower response time sorts first. Ranks 5
		 * and 3 put the rank-5 entry ahead, and equal ranks with times 40 and 120 put the 40 ms
		 * entry ahead.
		 */
		public int compare(Object o, Object o1) {
			
			CacheEntry ce1 = (CacheEntry)o;
			CacheEntry ce2 = (CacheEntry)o1;
			
			if (ce1.getLastUsageRank() < ce2.getLastUsageRank())
				return 1;
			else if (ce1.getLastUsageRank() > ce2.getLastUsageRank())
				return -1;
			else {
				if (ce1.getLastResponseTime() < ce2.getLastResponseTime())
					return -1;
				else if (ce1.getLastResponseTime() > ce2.getLastResponseTime())
					return 1;
			}
			return 0;
		}
	}
			

	//*********************************
	// CONSTANTS
	//*********************************	
	protected static final int VERSION = 1;
	protected static final String VERSION_TAG = "version";	
	protected static final String SERVER_ENTRY_TAG = "server-entry";
	protected static final String SERVICE_TYPE_ATTR = "serviceType";
	protected static final String IP_ATTR = "ip";
	protected static final String PORT_ATTR = "port";
	protected static final String TIMESTAMP_ATTR = "timestamp";
	protected static final String USER_ADDED_ATTR = "userAdded";	
	protected static final String SINFO_ATTR_TAG = "sinfo-attr";
	protected static final String NAME_ATTR = "name";
	protected static final String ENTRY_ATTR_TAG = "entry-attr";
	protected static final String SI_ID = "id";
	protected static final String SI_NAME = "name";	
	protected static final String SI_HOST_NAME = "hostName";
	protected static final String SI_SERV_ORG = "servOrg";
	protected static final String SI_SERVICES = "services";
	protected static final String SI_IS_PREFERRED = "isPreferred";
	protected static final String SI_IP_ADDRESS = "ipAddress";	
	protected static final String SE_LAST_STATUS = "lastStatus";
	protected static final String SE_LAST_RESPONSE_TIME = "lastResponseTime";
	protected static final String SE_LAST_USAGE_RANK = "lastUsageRank";
	protected static final String SE_LAST_LOCATION_RANK = "lastLocationRank";	
	
	
	//*********************************
	// PRIVATE DATA MEMBERS
	//*********************************
	private static final Comparator MY_COMPARATOR = new MyComparator();
	/**
	 * The line separator of the platform; recoverFile reads lines with readLine, which accepts any
	 * of the common line endings.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");
	private String _filename;
	private long _lifetime;
	private CacheListener _cacheListener;
	private Cache _cache;
	private int _version = 0;
	private static boolean _debug = false;
}
