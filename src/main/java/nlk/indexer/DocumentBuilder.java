/*
 * Turns one stored resource, or one discussion-thread message event, into Lucene documents and
 * hands them to CMIndex for writing. run() either indexes the event's message or fetches the
 * ResourceInfo for _rid and dispatches on its MIME major and minor type. Media, text, office and
 * similar types are handled in run() itself, while projects, templates and concept maps go through
 * processResourceInfo. Every resource path starts from findOrCreateDoc, which fills the identity,
 * visibility, metadata and path fields; the type-specific add method then appends content fields
 * and calls CMIndex.writeIndex. _allWords and _extraWords live on the instance, so later builds on
 * the same builder see text gathered by earlier ones.
 */
package nlk.indexer;

import edu.cyverix.net.proxy.URLProxyConn;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import nlk.acl.NewCmapACLManager;
import nlk.annotate.AnnotateEntity;
import nlk.annotate.AnnotateGraphicalEntity;
import nlk.annotate.Annotations;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.ExtDate;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.dtservice.DiscussionThread;
import nlk.dtservice.client.LocalDTProxy;
import nlk.dtservice.data.message.MessageHeader;
import nlk.event.dt.NewMsgAddedToDTEvt;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.wsServer.util.XmlMapEncoder;

import org.apache.log4j.Logger;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.poi.hdf.extractor.WordDocument;
import org.pdfbox.exceptions.CryptographyException;
import org.pdfbox.exceptions.InvalidPasswordException;
import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDDocumentInformation;
import org.pdfbox.util.PDFTextStripper;
import org.xml.sax.SAXException;

import us.ihmc.cmapsearch.util.parsers.XmlEncMapParser;

/**
 * Builds a document to be indexed
 */
public class DocumentBuilder implements Runnable, Serializable {

	/**
	 * Text that processResourceInfo adds once as a lowercased "concepts" field; it starts empty
	 * and is set to null after that first use, so later calls on this instance skip it.
	 */
	private String _extraWords = "";
	/**
	 * Accumulates description, name, creator, owner, author and keywords across every
	 * findOrCreateDoc call on this instance, and is written whole as the "words" field each time,
	 * so a second build on the same builder also carries the first resource's words.
	 */
	private String _allWords = "";
	public static String _indexFileName;
	public static String _stopWords[];
	/**
	 * Passed to processResourceInfo as its rec argument; the event constructor sets it false.
	 */
	private boolean _rec = true;
	private String _rid = "";
	/**
	 * When non-null, run() indexes this message instead of looking up _rid.
	 */
	private NewMsgAddedToDTEvt _evt = null;
	private static final Logger logger = 
		Logger.getLogger(DocumentBuilder.class);
	/**
	 * Counts calls to attemptAgain; nothing resets it, so one builder allows at most MAX_ATTEMPTS
	 * retries.
	 */
	private int _attempts = 0;
	private final int MAX_ATTEMPTS = 3;
	/**
	 * Optional callback that run() invokes when it finishes, on the early-return path as well as
	 * the normal one.
	 */
	private Runnable _runOnExit = null;
	
/**
 * Indexes the resource rid with recursion on and no exit callback.
 */
public DocumentBuilder(String rid) {
	this (rid, true, true, null);
}
public DocumentBuilder(String rid, Runnable r) {
	this (rid, true, true, r);
}
public DocumentBuilder(String rid, boolean connectToRemoteDocs, boolean recursive) {
	this (rid, connectToRemoteDocs, recursive, null);
}
/**
 * Stores the resource id, recursion flag and exit callback; _evt stays null, so run() takes the
 * resource path.
 */
public DocumentBuilder(String rid, boolean connectToRemoteDocs, boolean recursive, Runnable r) {
	_rid = rid;
	_rec = recursive;
	_evt = null;
	_runOnExit = r;
}

/**
 * Built from an event: _rid is null and run() indexes the message instead of a resource.
 */
public DocumentBuilder(NewMsgAddedToDTEvt evt) {	
	_rid = null;
	_rec = false;
	_evt = evt;
	_runOnExit = null;
}

/**
 * Returns the rid of the item we are building
 *
 * @return java.lang.String
 */
public final String getName() {
	// Null for a builder made from an event.
	return _rid;
}

/**
 * Builds a stored, tokenized field with angle brackets escaped and the whole value lowercased; a
 * null value becomes an empty field. For example "A<B" is stored as "a*lt*b".
 */
private static Field CMLCField(String name, String value) {
	if (value == null)
		value = "";
	return new Field(name, 
		value.replaceAll(">", "*gt*").replaceAll("<", "*lt*").toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED);
}
/**
 * Same escaping as CMLCField but keeps the case, so "A<B" becomes "A*lt*B"; used for ids, markers
 * and structured values whose case must survive.
 */
private static Field CMField(String name, String value) {
	if (value == null)
		value = "";
	return new Field(name, 
		value.replaceAll(">", "*gt*").replaceAll("<", "*lt*"), Field.Store.YES, Field.Index.TOKENIZED);
}
/**
 * Resource path: look up the ResourceInfo, then either hand it to processResourceInfo or build and
 * dispatch the document here by MIME type. Event path: index the message. Either way the exit
 * callback runs last.
 */
public final void run() {
	if (_evt == null) {
		// first get the resourceInfo
		ResourceInfo ri = null;
		try {
			ri = PrivServer.getPrivServer().getResourceInfo(new ObjectId(_rid));
	
			// Types accepted by delayableResource are handled inline below; all others, including
			// projects, templates and concept maps, go through processResourceInfo with used set
			// to false.
			if (!delayableResource(ri)) {
				processResourceInfo(ri, false, _rec);
			}
			else {
				Document doc = findOrCreateDoc(ri, false);
				
				logger.info ("Starting document build for rid " + _rid + " name " + ri.getResourceName());
				// findOrCreateDoc returns null on any error while filling the base fields; nothing
				// is written, and the callback must run here because this return skips the one at
				// the end.
				if (doc == null) {
					if (_runOnExit != null)
						_runOnExit.run();
					return;
				}
			
				MIMEType type = ri.getResourceMIMETypeRef();
				String major = type.getMajorType();
				String minor = type.getMinorType();
				
				// Tags the document with the full type, e.g. "application/pdf", lowercased by
				// CMLCField.
				doc.add (CMLCField("mimeType", major + "/" + minor));
				
				// Each add method appends its own marker and content fields and writes the
				// document itself; the branch only picks which one. Text subtypes not matched, and
				// application subtypes other than msword and pdf, fall back to addUnknown.
				if (major.equals ("text"))
				{
					if (minor.equals ("url") || minor.equals ("x-url"))
					{
						addURL (ri, doc);
					}
					else if (minor.equals ("html") || minor.equals ("x-html"))
					{
						addHTML (ri, doc);
					}
					else if (minor.equals ("xml"))
					{
						addXML (ri, doc);
					}
					else if (minor.equals ("plain"))
					{
						addText (ri, doc);
					}
					else
					{
						System.out.println (" ***** Indexer did not recognize the text minor type");
						addUnknown (doc);
					}
				}
				else if (major.equals ("application"))
				{
					if (minor.equals ("msword"))
						addMSWord (ri, doc);
					else if (minor.equals ("pdf"))
						addPDF(ri, doc);
					else
						addUnknown (doc);
				}
				else if (major.equals ("image"))
					addImage (doc);
				else if (major.equals ("video"))
					addMovie (doc);
				else if (major.equals ("audio"))
					addAudio (doc);
				else if (major.equals ("x-cmapstylesheet"))
					addStyleSheet (doc);
				else if (major.equals ("x-cmapstylesheetgroup"))
					addStyleSheetGroup (doc);
				else if (major.equals ("x-cdt"))
					addDiscussionThread (ri, doc);
				else if (major.equals ("x-soup"))
					addSoup (ri, doc);
				else if (major.equals ("x-nlk-alias"))
					addAlias (doc);
				else if (major.equals ("x-unknown"))
					addUnknown (doc);
				else
					addUnknown (doc);
			}
			// Reached after both resource paths, including when processResourceInfo wrote nothing;
			// skipped on the early null-document return above and when a ResioXcp is thrown.
			if (CMIndex._isf != null)
				CMIndex._isf.setIndexChanged(true);
		}	catch (ResioXcp exc) {
			// A lookup failure leaves ri null, so the closing log line below omits the name.
			System.out.println ("Error getting resource info " + exc);
			exc.printStackTrace();
		}
		if (ri != null)
			logger.info ("Ending document build for rid " + _rid + " = " + ri.getResourceName());
		else
			logger.info ("Ending document build for rid " + _rid);
	}
	else
		addMessage();
	// Also reached after a ResioXcp and when _evt is set. The early return on a null document
	// above runs the exit callback itself.
	if (_runOnExit != null)
		_runOnExit.run();
}
/**
 * Builds the base document and dispatches the x-nlk-project, x-tpl and x-cmap major types; any
 * other major type is written as unknown.
 */
private void processResourceInfo(ResourceInfo ri, boolean used, boolean rec) {
	MIMEType type = ri.getResourceMIMETypeRef();
	String major = type.getMajorType();
	String minor = type.getMinorType();
	// create the base document
	Document doc = findOrCreateDoc(ri, used);
	
	logger.info ("Starting document build for rid " + _rid + " name " + ri.getResourceName());
	// The base document could not be built, so nothing is indexed for this resource.
	if (doc == null) {
		return;
	}
	// Only the first call on this instance adds the field, since the value is nulled right after.
	if (_extraWords != null) {
		doc.add (CMLCField("concepts", _extraWords));
		_extraWords = null;
	}
	if (used)
		doc.add (CMField("resourceUsed", "x"));
	else
		doc.add (CMField("resourceNotUsed", "x"));
	
	doc.add (CMLCField("mimeType", major + "/" + minor));

	// Every project, the root folder included, registers an ACL entry in CMIndex.masterAcl; only
	// non-root projects also get a document written, and only for the x-binary and
	// x-nlk-knowledgemodel minor types. Other minor types leave doc unwritten.
	if (major.equals ("x-nlk-project"))
	{
		boolean rootProj = false;
		ObjectId rid = ri.getResourceId();
		CMIndex.masterAcl.addACL (rid, new ProjectACLLink (rid), ri.getResourceName());
		try {
			// If the root id cannot be read, rootProj stays false and the project is indexed as an
			// ordinary one.
			rootProj = rid.equals (PrivServer.getPrivServer().getRootFolderId());
		} catch (ResioXcp exc) {
			exc.printStackTrace();
		}
		if (!rootProj)
		{
			if (minor.equals ("x-binary"))
				addProject (doc);
			else if (minor.equals ("x-nlk-knowledgemodel"))
				addKnowledgeModel (doc);
		}
	}
	else if (major.equals ("x-tpl"))
	{
		logger.debug("Adding a template");
		// isTemplate true, isMOM false.
		addConceptMap (ri, doc, true, false);
	}
	else if (major.equals ("x-cmap"))
	{
		// A map with momFolderRef is indexed by addConceptMap with isMOM set.
		if (ri.get("momFolderRef") != null)
		{
			addConceptMap (ri, doc, false, true);
		}
		else {
			logger.debug("Got a cmap");
			addConceptMap (ri, doc);
		}
	}
	else
	{
		// Only types that are neither delayable nor project, template or map reach this branch.
		System.out.println ("We found an unknown mimetype, indexing it as unknown!");
		System.out.println ("Got something:" + major + " " + minor);
		addUnknown (doc);
	}
}

/**
 * Extracts the PDF's text and its author, title and keywords metadata into lowercased fields;
 * files over the size limit keep only the marker and base fields. The document is written even
 * when reading or parsing fails, so the resource stays findable by its metadata.
 */
private void addPDF (ResourceInfo ri, Document doc)
{
	logger.debug ("Adding a PDF document " + ri.getResourceName());
	
	if (doc != null)
	{
		URL url = null;
		// The marker is added before any reading, so it survives every failure below.
		doc.add (CMField ("pdf", "x"));
		PDDocument pddoc = null;
		try {
			ResourceReader rr = null;
			rr = getResourceReader(ri, true);
			if (rr != null) {
				// A large file is not parsed, but the reader is still closed and the document
				// still written.
				if (!resourceTooBig (rr))
				{
					url = rr.getURLToResource();
					// The file part of the reader's URL is opened as a local path.
					FileInputStream fis = new FileInputStream(url.getFile());
					String text = null;
					String errMsg = null;
					PDFParser parser = null;
					parser = new PDFParser(fis);
					parser.parse();
					pddoc = parser.getPDDocument();
					
					try
					{
						if (pddoc != null)
						{
							// An encrypted document is decrypted before text stripping; a password
							// or decryption failure is caught below and recorded as a note.
							if (pddoc.isEncrypted())
							{
								pddoc.decrypt("");
							}
							text = new PDFTextStripper().getText(pddoc);
							text = text.toLowerCase();
							PDDocumentInformation info = 
								pddoc.getDocumentInformation();
							if (info != null)
							{
								doc.add (CMLCField ("author", info.getAuthor()));
								doc.add (CMLCField ("title", info.getTitle()));
								doc.add (CMLCField ("keywords", info.getKeywords()));
							}
						}
					}
					catch (InvalidPasswordException ex)
					{
						System.out.println ("PDF document is encrypted");
						errMsg = "pdf document is encrypted";
					}
					catch (CryptographyException ex)
					{
						System.out.println ("Error decrypting PDF document");
						errMsg = "error decrypting pdf documenyt";
					}
					catch (IOException ex)
					{
						System.out.println ("Error opening PDF document");
						errMsg = "error opening pdf document";
					}
					// Text and the error note are added independently; the note goes into
					// hidComment with " x" appended, the same token the marker fields hold.
					if (text != null)
						doc.add (CMLCField("words", text));
					if (errMsg != null)
						doc.add (CMLCField("hidComment", errMsg + " x"));
				}
				rr.closeResource();
			}
		}
		catch (Exception exc) {
			System.out.println ("Exception getting or parsing word file " + url);
			exc.printStackTrace();
		}
		catch (Throwable t) {
			System.out.println ("Throwable caught while parsing a PDF doc " + t);
			t.printStackTrace();
		}
		finally {
			// The parsed PDF is closed on every path, including when an Error was caught above.
			try {
				if (pddoc != null)
					pddoc.close();
			} 
			catch (IOException ex) {
				System.out.println ("Error closing pdf doc " + ex);
				ex.printStackTrace();
			}
		}
		// Sits after the finally block, so the marker and base fields reach the index whatever
		// happened above.
		CMIndex.writeIndex(doc);
	}
}

/**
 * True when the resource exceeds 5 MB, counted in units of 1024 × 1024 bytes. For example
 * 6,291,456 bytes gives 6.0 and is too big, while exactly 5,242,880 gives 5.0 and is not. If the
 * length cannot be read, mb stays -1 and the resource counts as small.
 */
private static boolean resourceTooBig (ResourceReader rr) {
	double mb = -1.0D;
	double len = -1.0D;
	try {
		len = rr.getResourceLength();
		mb = len / (1024.0D * 1024.0D);
		logger.debug ("Resource " + rr.getResourceInfo().getResourceName() + " has size " + mb + " / " + len);
	} catch (ResioXcp exc) {
		exc.printStackTrace();
	}
	if (mb > 5.0)
		return true;
	return false;
}

/**
 * Extracts all text of a Word file through POI's WordDocument into a lowercased "words" field,
 * with the same size limit and write-on-failure behaviour as addPDF.
 */
private void addMSWord (ResourceInfo ri, Document doc)
{
	if (doc != null) {
		String data = "";
		doc.add (CMField ("msword", "x"));
		FileInputStream fis = null;
		String fileName = "";
		try {
			ResourceReader rr = null;
			rr = getResourceReader (ri, true);
			if (rr != null) {
				if (!resourceTooBig(rr)) {
					URL url = rr.getURLToResource();
					// As in addPDF, the file part of the resource URL is opened as a local path.
					fis = new FileInputStream(url.getFile());
					WordDocument wordDoc = new WordDocument (fis);
					StringWriter out = new StringWriter();
					PrintWriter pw = new PrintWriter (out);
					wordDoc.writeAllText(pw);
					pw = null;
					data = out.toString();
					if (data != null)
						doc.add (CMLCField("words", data));
				}
				rr.closeResource();
			}
		}
		catch (Exception exc) {
			System.out.println ("Exception getting or parsing word file " + fileName);
			exc.printStackTrace();
		}
		catch (Throwable t) {
			System.out.println ("Throwable caught while parsing a word doc " + t);
			t.printStackTrace();
		}
		finally {
			try
			{
				// fis stays null when the reader lookup or the size check stopped before it was
				// opened.
				if (fis != null)
					fis.close();
			} 
			catch (IOException ex)
			{
				System.out.println ("Error closing pdf doc " + ex);
				ex.printStackTrace();
			}
		}
		CMIndex.writeIndex(doc);
	}
}
/**
 * Replace newlines and carriage returns with spaces
 */
private static String stripChars(String out) {
	// Each CR and each LF becomes one space, so "a\r\nb" becomes "a  b" with two spaces and the
	// length is kept.
	return new StringBuffer(out.replace('\r', ' ').replace('\n', ' ')).toString();
}
/**
 * Decides which path run() takes: true for the listed major types, which run() indexes inline;
 * false for all others, including x-nlk-project, x-tpl and x-cmap, which go to
 * processResourceInfo.
 */
private static boolean delayableResource (ResourceInfo ri)
{
	boolean yes = false;
	
	MIMEType type = ri.getResourceMIMETypeRef();
	String major = type.getMajorType();
	if (major.equals ("text") ||
		major.equals ("image") ||
		major.equals ("video") ||
		major.equals ("application") ||
		major.equals ("audio") ||
		major.equals ("x-unknown") ||
		major.equals ("x-cmapstylesheet") ||
		major.equals ("x-cmapstylesheetgroup") ||
		major.equals ("x-cdt") ||
		major.equals ("x-soup") ||
		major.equals ("x-nlk-alias"))
			yes = true;
	return yes;
}
private static String delimitText (String thing)
{
	// Wraps a value in bars, e.g. "sun" becomes "|sun|"; used for labels and names inside
	// composite field values.
	return "|" + thing + "|";
}
private String idxLabel (Node node)
{
	// Identifies a node inside field values by its flattened label in bars followed by its id; a
	// node labelled "Sun\nLight" with id "7" gives "|Sun Light|7". Two nodes with the same label
	// still differ by id.
	return
		delimitText (stripChars (node.getLabel())) 
			+ node.getId();
}
/**
 * Counts one attempt per call: returns true for the first three calls and false from the fourth
 * on, since MAX_ATTEMPTS is 3.
 */
public final boolean attemptAgain ()
{
	_attempts++;
	if (_attempts > MAX_ATTEMPTS)
		return false;
	else
		return true;
}
/**
 * Returns, for each concept keyed by idxLabel, a Pair with its depth from the top, height above
 * the leaves and descendant count. It first builds inC and outC, neighbour lists keyed by idxLabel
 * that link concepts directly or through one linking phrase. Concepts with no inC entry become the
 * top nodes that numberNodes starts from.
 */
public final Hashtable numberConceptMap (ConceptMap map)
{
	Hashtable ret = new Hashtable();
	
	Hashtable inC = new Hashtable();
	Hashtable outC = new Hashtable();

	Enumeration ec = map.getConceptRefs();

	while (ec.hasMoreElements())
	{
		Concept c = (Concept)ec.nextElement();
		// Every concept gets a fresh Pair here, so the keys of ret are exactly the map's concepts.
		ret.put (idxLabel (c), new Pair());
		if (c.hasIncomingConnections())
		{
			Enumeration ec1 = c.getIncomingConnectionRefs();
			while (ec1.hasMoreElements())
			{
				Connection prop = (Connection)ec1.nextElement();
				Node first = prop.getFirstNodeRef();
				Node second = prop.getSecondNodeRef();
				//if the node is a concept then add it to the vector
				Node a = null;
				Node b = null;
				// A direct concept-to-concept connection records its second node; any other
				// connection is taken to have a linking phrase at one end, chosen as a, and the
				// concepts on a's own connections are recorded instead.
				if (first instanceof Concept
					&& second instanceof Concept)
				{
					// for internal graph
					Vector v = (Vector)inC.get (idxLabel (c));
					if (v == null)
						v = new Vector();
					a = second;
					v.add (idxLabel (a));
					inC.put (idxLabel (c), v);
					continue;
				}
				else
				{
					// When first is not a LinkingPhrase, second is taken as the phrase without a
					// type check.
					if (first instanceof LinkingPhrase)
					{
						a = first;
						b = second;
					}
					else
					{
						a = second;
						b = first;
					}	
				}
				// else we need to look at its connections also
				Enumeration ec2 = a.getIncomingConnectionRefs();
				Node a2 = null;
				Node b2 = null;
				while (ec2.hasMoreElements())
				{
					Connection prop2 = (Connection)ec2.nextElement();
					first = prop2.getFirstNodeRef();
					second = prop2.getSecondNodeRef();
					if (first instanceof LinkingPhrase)
					{
						 a2 = first;
						 b2 = second;
					}
					else
					{
						a2 = second;
						b2 = first;
					}
					
					Vector v = (Vector)inC.get (idxLabel(c));
					if (v == null)
						v = new Vector();
					v.add (idxLabel (b2));
					inC.put (idxLabel(c), v);
				}	
			}
		}
		// Mirror of the incoming case, filling outC from outgoing connections.
		if (c.hasOutgoingConnections())
		{
			Enumeration ec1 = c.getOutgoingConnectionRefs();
			while (ec1.hasMoreElements())
			{
				Connection prop = (Connection)ec1.nextElement();
				Node first = prop.getFirstNodeRef();
				Node second = prop.getSecondNodeRef();
				//if the node is a concept then add it to the vector
				Node a = null;
				Node b = null;
				if (first instanceof Concept
					&& second instanceof Concept)
				{
					// for internal graph
					Vector v = (Vector)outC.get (idxLabel (c));
					if (v == null)
						v = new Vector();
					b = second;
					v.add (idxLabel (b));
					outC.put (idxLabel (c), v);
					continue;
				}
				else
				{
					if (first instanceof LinkingPhrase)
					{
						a = first;
						b = second;
					}
					else
					{
						a = second;
						b = first;
					}	
				}
				// else we need to look at its connections also
				Enumeration ec2 = a.getOutgoingConnectionRefs();
				Node a2 = null;
				Node b2 = null;
				while (ec2.hasMoreElements())
				{
					Connection prop2 = (Connection)ec2.nextElement();
					first = prop2.getFirstNodeRef();
					second = prop2.getSecondNodeRef();
					if (first instanceof LinkingPhrase)
					{
						 a2 = first;
						 b2 = second;
					}
					else
					{
						a2 = second;
						b2 = first;
					}
					Vector v = (Vector)outC.get (idxLabel (c));
					if (v == null)
						v = new Vector();
					v.add (idxLabel (b2));
					outC.put (idxLabel (c), v);
				}
			}
		}
	}
	//
	// go through each top level node and give a number
	//
	Vector top = new Vector();
	// Top nodes are the concepts with no recorded incoming neighbour; if every concept has one, as
	// in a cycle, no node is numbered and every Pair keeps its defaults.
	Enumeration e = ret.keys();
	while (e.hasMoreElements())
	{
		String rid = (String)e.nextElement();
		Object o = inC.get (rid);
		if (o == null)
		{
			top.add (rid);
		}
	}
	for (int i=0;i<top.size();i++)
	{}
	// now do a recursive call on all children
	numberNodes (top, ret, inC, outC);
	
	e = ret.keys();
	while (e.hasMoreElements())
	{
		String rid = (String)e.nextElement();
		Pair p = (Pair)ret.get (rid);
	}
	
	return ret;
}
/**
 * Numbers each top node at level 0; each call walks the whole subtree reachable from it.
 */
private void numberNodes (Vector v, Hashtable con, Hashtable inC, Hashtable outC)
{
	for (Enumeration e = v.elements();e.hasMoreElements();)
	{
		String rid = (String)e.nextElement();
		numberNodes (rid, con, inC, outC, 0);
	}
}
/**
 * Depth-first pass over outC that updates rid's Pair and returns the height of its subtree plus
 * one. Each unvisited child is marked visited before the recursion, so a child shared by two
 * parents, or reached through a cycle, is descended into only once; later parents still count it
 * but get no height or grandchildren from it.
 */
private int numberNodes (String rid, Hashtable con, Hashtable inC, Hashtable outC, int lvl)
{
	int maxLvl = 0;
	int numKids = 0;
	Pair p2 = null;
	Vector v = (Vector)outC.get (rid);
	if (v != null)
	{
		for (Enumeration e = v.elements();e.hasMoreElements();)
		{
			int thisLvl = 0;
			String child = (String)e.nextElement();
			Pair p = (Pair)con.get (child);
			// Children with no Pair in con are counted in numKids but not descended into.
			if (p != null && !p.visited)
			{
				p.visited = true;
				con.put (child, p);
				thisLvl = numberNodes (child, con, inC, outC, lvl + 1);
				// numKids counts descendants: each child adds one, plus its own numKids when first
				// visited. For A with a leaf child B and a child C whose only child is the leaf D,
				// B and D get 0, C gets 1, and A gets (0+1)+(1+1) = 3.
				numKids += p.numKids;
			}
			if (thisLvl >= maxLvl)
				maxLvl = thisLvl;
			numKids++;
		}
	}
	p2 = (Pair)con.get (rid);
	// distFromTop keeps the smallest level seen, and the MAX_VALUE default lets the first visit
	// win; distFromLeaves keeps the largest child height, so a leaf gets 0 and a parent of leaves
	// gets 1.
	p2.distFromTop = Math.min (p2.distFromTop, lvl);
	p2.distFromLeaves = Math.max (p2.distFromLeaves, maxLvl);
	p2.numKids = numKids;
	con.put (rid, p2);
	
	// A leaf returns 1, which makes its parent's maxLvl 1.
	return maxLvl +1;
}
/**
 * Adds the map's searchable content to doc: concept and phrase labels, bracketed id forms, one
 * "in" or "out" entry per proposition touching each concept, link counts, concept resources and
 * comments. When CMIndex._indexProps is set, each proposition also becomes its own small document,
 * written as one batch before this method returns and so ahead of the map document the caller
 * writes.
 */
private void indexConceptMap (Document doc, ConceptMap map, 
		String mapName, ResourceInfo parentRin) {
	
	if (map != null) {
		Vector v = new Vector();
		
		// all the fields that require the cmap document for ACL purposes
		String aclFields[] = { "cmap", "c0", "c1", "c2", "c3", "co", "in",
								"inLinks", "out", "outLinks", "resource",
								"usesResource", "conceptResource", "words"};
			
		StringBuffer concepts = new StringBuffer();
		StringBuffer idConcepts = new StringBuffer();
		StringBuffer links = new StringBuffer();
		StringBuffer idPhrases = new StringBuffer();
		StringBuffer dispComment = new StringBuffer();
		StringBuffer hidComment = new StringBuffer();
		boolean foundLinks = false;
		boolean foundDispComment = false;
		boolean foundHidComment = false;
		
		// The map name leads the concept text, so it is searchable in "concepts" and "words".
		concepts.append (mapName).append (" ");
	
		Vector vConRes = new Vector();
		Enumeration ec;
	
		//
		// Gather concept indexables
		//
		ec = map.getConceptRefs();
		 
		while (ec.hasMoreElements()) {
			Concept c = (Concept)ec.nextElement();
			String str = c.getLabel();
			concepts.append (stripChars (str)).append (" ");
			// Each concept appears as "{ |label|id } ", so a query can match the label together
			// with the id.
			idConcepts.append ("{ ").append (idxLabel (c)).append (" }").append (" ");
			
			int numInL = 0;
			int numOutL = 0;
	
			// in concepts dont link through the LP
			if (c.hasIncomingConnections())
			{
				Enumeration ec2 = c.getIncomingConnectionRefs();
				while (ec2.hasMoreElements())
				{
					Connection prop = (Connection)ec2.nextElement();
					Node first = prop.getFirstNodeRef();
					Node second = prop.getSecondNodeRef();
					//if the node is a concept then add it to the vector
					Node a = null;
					Node b = null;
					// A direct concept-to-concept link is recorded with an empty middle slot, e.g.
					// "{ |A|1 } {} { |B|2 }".
					if (first instanceof Concept
						&& second instanceof Concept)
					{
						// for internal graph
						doc.add (CMField("in", 
							"{ "  + idxLabel (first) + " } {} { " + idxLabel (second) + " }"));
						if (CMIndex._indexProps) {
							// The copy is taken now, so it holds the fields present in doc at this
							// moment minus aclFields.
							Document doc2 = copyFields (doc, aclFields);
							doc2.add (CMField("cmProp", "x"));
							doc2.add (CMField("field1",
										stripChars(first.getLabel())));
							doc2.add (CMField("field2", ""));
							doc2.add (CMField("field3", 
										stripChars(second.getLabel())));
							v.add(doc2);
						}
						numInL++;
						continue;
					}
					else
					{
						// Otherwise the link goes through the linking phrase a; each connection
						// into a yields one entry "{ c } { a } { source }" and a proposition with
						// field1 the source, field2 the phrase and field3 c, so field1 to field3
						// follow the direction of the link.
						if (first instanceof LinkingPhrase)
						{
							a = first;
							b = second;
						}
						else
						{
							a = second;
							b = first;
						}	
					}
					// else we need to look at its connections also
					Enumeration ec3 = a.getIncomingConnectionRefs();
					Node temp = null;
					Node temp2 = null;
					while (ec3.hasMoreElements())
					{
						Connection prop2 = (Connection)ec3.nextElement();
						first = prop2.getFirstNodeRef();
						second = prop2.getSecondNodeRef();
						if (first instanceof LinkingPhrase)
						{
							 temp = first;
							 temp2 = second;
						}
						else
						{
							temp = second;
							temp2 = first;
						}
						doc.add (CMField("in",
							"{ " + idxLabel (c) + " } { " + idxLabel (a) + " } { " + idxLabel (temp2) + " }"));
						if (CMIndex._indexProps)
						{
							Document doc2 = copyFields (doc, aclFields);
							doc2.add (CMField("cmProp", "x"));
							doc2.add (CMField("field1",
										stripChars(temp2.getLabel())));
							doc2.add (CMField("field2", 
										stripChars(a.getLabel())));
							doc2.add (CMField("field3",
										stripChars(c.getLabel())));
							v.add(doc2);
						}
						numInL++;
					}
				}
				// Count of incoming propositions, e.g. "|Sun|7 2" for two; added only when the
				// concept has an incoming connection.
				doc.add (CMField("inLinks", idxLabel (c) + " " + String.valueOf(numInL)));
			}
	
			if (c.hasOutgoingConnections())
			{
				Enumeration ec2 = c.getOutgoingConnectionRefs();
				while (ec2.hasMoreElements())
				{
					Connection prop = (Connection)ec2.nextElement();
					Node first = prop.getFirstNodeRef();
					Node second = prop.getSecondNodeRef();
					//if the node is a concept then add it to the vector
					Node a = null;
					Node b = null;
					if (first instanceof Concept
						&& second instanceof Concept)
					{
						// Mirror of the incoming case for outgoing links; here field1 is c and
						// field3 the target.
						doc.add (CMField("out", 
							"{ "  + idxLabel (first) + " } {} { " + idxLabel (second) + " }"));
						if (CMIndex._indexProps) {
							Document doc2 = copyFields (doc, aclFields);
							doc2.add (CMField("cmProp", "x"));
							doc2.add (CMField("field1",
										stripChars(first.getLabel())));
							doc2.add (CMField("field2", ""));
							doc2.add (CMField("field3", 
										stripChars(second.getLabel())));
							v.add(doc2);
						}
						numOutL++;
						continue;
					}
					else
					{
						if (first instanceof LinkingPhrase)
						{
							a = first;
							b = second;
						}
						else
						{
							a = second;
							b = first;
						}	
					}
					// else we need to look at its connections also
					Enumeration ec3 = a.getOutgoingConnectionRefs();
					Node temp = null;
					Node temp2 = null;
					while (ec3.hasMoreElements())
					{
						Connection prop2 = (Connection)ec3.nextElement();
						first = prop2.getFirstNodeRef();
						second = prop2.getSecondNodeRef();
						if (first instanceof LinkingPhrase)
						{
							 temp = first;
							 temp2 = second;
						}
						else
						{
							temp = second;
							temp2 = first;
						}
						doc.add (CMField("out",
							"{ " + idxLabel (c) + " } { " + idxLabel (a) + " } { " + idxLabel (temp2) + " }"));
						if (CMIndex._indexProps) { 
							Document doc2 = copyFields (doc, aclFields);
							doc2.add (CMField("cmProp", "x"));
							doc2.add (CMField("field1",
										stripChars(c.getLabel())));
							doc2.add (CMField("field2", 
										stripChars(a.getLabel())));
							doc2.add (CMField("field3",
										stripChars(temp2.getLabel())));
							v.add(doc2);
						}
						numOutL++;
					}
				}
				// Same form as inLinks.
				doc.add (CMField("outLinks", idxLabel (c) + " " + String.valueOf(numOutL)));
			}
						
			//
			// If this concept has resources then index them
			//
			if (c.hasResourceGroups())
			{
				// Each linked resource is recorded by its "server*project*resource" ids, once as a
				// "resource" term with " x" appended and once in a "conceptResource" entry tying
				// it to the concept, e.g. "|Sun|7,S*P*R,|name|,|cached name|,type".
				Enumeration ebase = c.getResourceGroupRefs();
				while (ebase.hasMoreElements())
				{
					ResourceGroup rg = (ResourceGroup)ebase.nextElement();
					Enumeration e = rg.getResourceLinkRefs();
					while (e.hasMoreElements()) {
						ResourceLink rl = (ResourceLink)e.nextElement();
						String name = rl.getResourceName();
						String desc = rl.getResourceDescription();
						String aName = rl.getCachedResourceName();
						MIMEType aType = rl.getCachedResourceMIMEType();
						ResourceReference ref = rl.getResourceReferenceRef();
						ObjectId serverId = ref.getServerId();
						ObjectId projectId = ref.getProjectId();
						ObjectId resourceId = ref.getResourceId();
						String rid = serverId.toString() + "*" + projectId.toString() + "*" + resourceId.toString();
						doc.add (CMField("resource", rid + " x"));
						doc.add (CMField("usesResource", "x"));
						vConRes.add (rl);
						doc.add (CMField("conceptResource", 
							idxLabel (c) + "," +
							rid + "," +
							delimitText (name) + "," +
							delimitText (aName) + "," +
							aType));
					}
				}
			}
			//
			// Index any comments
			//
			String dp = (String)c.get("COMMENT_DISPLAY");
			if (dp != null) {
				dispComment.append (" ").append (dp);
				foundDispComment = true;
			}
			// Displayed comments go to dispComment and hidden ones to hidComment; both are read
			// from node properties.
			dp = (String)c.get ("COMMENT_NOT_DISPLAY");
			if (dp != null) {
				hidComment.append (" ").append (dp);
				foundHidComment = true;
			}
		}
		//
		// Do linking phrases only here
		//
		ec = map.getLinkingPhraseRefs();
		// Linking phrases add only their labels, bracketed ids and comments; their connections
		// were already covered through the concepts above.
		while (ec.hasMoreElements()) {
			LinkingPhrase lp = (LinkingPhrase)ec.nextElement();
			String st = lp.getLabel();
			links.append (stripChars (st)).append (" ");
			idPhrases.append ("{ ").append (idxLabel (lp)).append (" }").append (" ");
			foundLinks = true;
			//
			// get the property link comments
			//
			String dp = (String)lp.get ("COMMENT_DISPLAY");
			if (dp != null) {
				dispComment.append (" ").append (dp);
				foundDispComment= true;
			}
			dp = (String)lp.get ("COMMENT_NOT_DISPLAY");
			if (dp != null)	{
				hidComment.append (" ").append (dp);
				foundHidComment = true;
			} 
		}
	
		doc.add (CMLCField("concepts", concepts.toString()));
		doc.add (CMField("idConcepts", idConcepts.toString()));
		// The optional fields are left out entirely when nothing was found, rather than added
		// empty.
		if (foundLinks) { // dont add the fields at all if not used in doc
			doc.add (CMLCField("links", links.toString()));
			doc.add (CMField("idPhrases", idPhrases.toString()));
		}
		if (foundDispComment)
			doc.add (CMLCField("dispComment", dispComment.toString()));
		if (foundHidComment)
			doc.add (CMLCField("hidComment", hidComment.toString()));
	
		// "words" joins all label and comment text; an empty buffer still contributes its
		// separating space.
		String vmWords = concepts.toString() + " " 
						 + links.toString() + " "
						 + dispComment.toString() + " "
						 + hidComment.toString();
		doc.add (CMLCField("words", vmWords));
		// Proposition documents are written together in one batch.
		if (v.size() > 0) {
			CMIndex.writeIndex (v);
			v = null;
		}
	}
}
/**
 * Computes a weight for each word of the concept labels and of the resource name and description,
 * plus a pairwise keyword distance matrix, and stores both as fields. The map is encoded with
 * XmlMapEncoder and read back by XmlEncMapParser, whose concept indexes and root paths drive both
 * calculations. Any exception is printed and leaves the fields already added.
 */
private void calculateKeywordsWeightsInConcepts (Document doc, ConceptMap cm, ResourceInfo ri)
{
	try {
		Hashtable kw = new Hashtable();
		
		XmlMapEncoder encoder = new XmlMapEncoder (cm);
		XmlEncMapParser parser = new XmlEncMapParser (encoder.getEncodedMap());
		
		double maxValue = 0.0D;

		// Getting keywords and their weights from concepts
		
		String ctext[] = parser.getConcepts();
		for (int c = 0; c < ctext.length; c++) {
			String concept = ctext[c];
			
			int numUp = 0;
			String up[] = parser.getUpstreamConcepts (c);
			if (up != null) numUp = up.length;
			
			int numDown = 0;
			String down[] = parser.getDownstreamConcepts (c);
			if (down != null) numDown = down.length;
			
			// Edges on the shortest path to the root; the depth passed below adds one back, so it
			// equals the path array's length.
			int shortestPathToRoot = parser.getShortestPathToRoot (c).length-1;
			
			// Splits on backspace, whitespace and punctuation, so "sun-light" yields "sun" and
			// "light".
			double max = updateKeywordsWeight(kw, concept.split("[\b\\s\\p{Punct}]"), shortestPathToRoot+1 , numUp, numDown);
			if (maxValue < max)
				maxValue = max;
		}
		
		String resourceText = ri.getResourceName() + " " + ri.getResourceDescription();
		
		// Name and description words pass zero neighbours, so they gain weight 0: they become
		// keywords but add nothing unless they also occur in a concept label.
		double max = updateKeywordsWeight(kw, resourceText.split("[\b\\s\\p{Punct}]"), 0 , 0, 0);
		if (maxValue < max)
			maxValue = max;

		StringBuffer weights = new StringBuffer();
		String keywords[] = new String[kw.size()];
		int i = 0;
		for (Enumeration e = kw.keys(); e.hasMoreElements();) {
			String keyword = (String)e.nextElement(); 
			
			keywords[(i++)] = keyword;

			Double weight = (Double)kw.get(keyword);
			// Divided by the largest running total, so the heaviest keyword gets 1.0.
			weight = new Double(weight.doubleValue() / maxValue);
			
			kw.put(keyword, weight);

			// Stored as "keyword:weight" pairs joined by "|", e.g. "sun:1.0|light:0.5".
			weights.append(keyword);
			weights.append(":");
			weights.append(weight);
			if (e.hasMoreElements())
				weights.append("|");
		}
		doc.add(CMField("vm-weights", weights.toString()));

		int distances[][] = new int[keywords.length][keywords.length];

		calculateDistanceBetweenKeywords(keywords, distances, cm, resourceText, parser);
		
		// The field is the comma-joined keyword list followed by one "|"-prefixed, comma-separated
		// row per keyword in the same order; for keywords sun and light it reads
		// "sun,light|r00,r01|r10,r11", each r being a matrix entry.
		StringBuffer dists = new StringBuffer();
		StringBuffer vect = new StringBuffer();
		for (int i1 = 0; i1 < keywords.length; i1++) {
			vect.append(keywords[i1]);
			if (i1 + 1 < keywords.length)
				vect.append(",");
			
			dists.append("|");
			for (int j = 0; j < keywords.length; j++) {
				dists.append(distances[i1][j]);
				if (j + 1 < keywords.length)
					dists.append(",");
			}
		}
		
		vect.append(dists);
		doc.add(CMField("distances", vect.toString()));
	} catch (Exception e) {
		System.out.println ("CONCEPT MAP: " + cm.getResourceInfoRef().getFilename());
		e.printStackTrace();
	}
}
/**
 * Adds (numUp + numDown) × sqrt(1 / (depth + 1)) to each non-blank lowercased word and returns the
 * largest total it touched. For a concept with two upstream and one downstream neighbour at depth
 * 3, each of its words gains 3 × 0.5 = 1.5; a word repeated in one label gains twice.
 */
private double updateKeywordsWeight(Hashtable kw, String words[], int depth, int numUp, int numDown) {
	// Double.MIN_VALUE is the smallest positive double, so input with no non-blank word returns
	// that value rather than 0.
	double max = Double.MIN_VALUE;
	for (int i = 0; i < words.length; i++) {
		String word = words[i].trim().toLowerCase();
		if (word.length() > 0) {
			double wVal = 1 * (numUp + numDown) * Math.sqrt((double)1 / (depth+1));
			Double val = (Double)kw.get(word);
			if (val == null) {
				val = new Double(wVal);
			} else {
				val = new Double(wVal + val.doubleValue());
			}
			if (max < val.doubleValue())
				max = val.doubleValue();
			kw.put(word, val);
		}
	}
	return max;
}
/**
 * Fills distances for each keyword pair with i ≠ j: 0 when both occur in the resource text; when
 * only keyword1 does, the shortest root-path length of a concept containing keyword2; otherwise
 * the smallest distance between a concept containing keyword1 and one containing keyword2.
 * Matching uses indexOf, so "sun" also matches inside "sunlight".
 */
private void calculateDistanceBetweenKeywords(String keywords[], int distances[][], ConceptMap cm, String resourceText, 
		XmlEncMapParser parser) {
	try {
		String conceptsText[] = parser.getConcepts();
			
		// Memo of concept distances, where -1 means not yet computed;
		// calculateDistanceBetweenConcepts fills both [i][j] and [j][i].
		int conceptsDistance[][] = new int[conceptsText.length][conceptsText.length];
		for (int I = 0; I < conceptsDistance.length; I++) {
			for (int J = 0; J < conceptsDistance.length; J++) {
				conceptsDistance[I][J] = -1;
			}
		}
		
		for (int i = 0; i < keywords.length; i++) {
			String keyword1 = keywords[i];
			
			for (int j = 0; j < keywords.length; j++) {
				
				int dist = Integer.MAX_VALUE;
				String keyword2 = keywords[j];
				if (i != j) {
					// resourceText is not lowercased here, while the keywords are.
					if (resourceText.indexOf(keyword1) >= 0 && resourceText.indexOf(keyword2) >= 0) {
						dist = 0;
					}
					else if (resourceText.indexOf(keyword1) >= 0) {
						int mm = Integer.MAX_VALUE;
						for (int ii = 0; ii < conceptsText.length; ii++) {
							if (conceptsText[ii].toLowerCase().indexOf(keyword2) >= 0) {
								int mDepth = parser.getShortestPathToRoot (ii).length;
								if (mDepth < mm) mm = mDepth; 
							}
						}
						// Stays Integer.MAX_VALUE when no concept contains keyword2.
						dist = mm;
					}
					else {
						for (int ii = 0; ii < conceptsText.length; ii++) {
							if (conceptsText[ii].toLowerCase().indexOf(keyword1) >= 0) {
								int mm = Integer.MAX_VALUE;
								for (int jj = 0; jj < conceptsText.length; jj++) {
									if (conceptsText[jj].toLowerCase().indexOf(keyword2) >= 0) {
										calculateDistanceBetweenConcepts(conceptsDistance, ii, jj, parser);
										if (conceptsDistance[ii][jj] < mm)
											mm = conceptsDistance[ii][jj]; 
									}
								}
								if (mm < dist)
									dist = mm;
							}
						}
					}
				}
				// Keeps the larger of the stored and computed values; the matrix starts at 0, so
				// the first computed value is taken.
				if (distances[i][j] < dist)
					distances[i][j] = dist;
			}
		}
	} catch (Exception e) {
		System.out.println ("CONCEPT MAP: " + cm.getResourceInfoRef().getFilename());
		e.printStackTrace();
	}
}
/**
 * Memoised distance between concepts i and j through their paths to the root, computed once and
 * written in both directions; a concept is at distance 0 from itself.
 */
private void calculateDistanceBetweenConcepts (int distance[][], int i, int j, XmlEncMapParser parser)
{
	if (distance[i][j] < 0) {
		if (i == j) {
			distance[i][j] = 0;
			distance[j][i] = 0;
			return;
		}
		else {
			// We find the shortest distance between the concepts
			
			int dist = Integer.MAX_VALUE;
			
			// If one of the conceps has a unique path to the root concept, 
			// we calculate the best distance using the non-unique path
			
			Vector i_to_root = parser.getIndexesToRoot (i);
			Vector j_to_root = parser.getIndexesToRoot (j);
			Vector to_root = null;
			// When exactly one side has a single root path and the other has several, the distance
			// is the edge count of the shortest of the multi-path side's paths.
			if (i_to_root.size() == 1 & j_to_root.size() > 1)
				to_root = j_to_root;
			else if (j_to_root.size() == 1 & i_to_root.size() > 1)
				to_root = i_to_root;

			if (to_root != null) {
				for (int p = 0; p < to_root.size(); p++) {
					int[] path = (int[])to_root.get (p);
					if (path.length-1 < dist) dist = path.length-1;
				}
			}
			else {
				// Otherwise every pair of paths is scanned for a shared index, and the distance is
				// the sum of its two positions. With i_path {4,2,0} and j_path {5,2,0}, index 2
				// sits at position 1 in both and gives 2; the later shared 0 gives 4 and is not
				// kept.
				for (int k = 0; k < i_to_root.size(); k++) {
				
					int[] i_path = (int[])i_to_root.get (k);
					
					for (int l = 0; l < j_to_root.size(); l++) {
						
						int[] j_path = (int[])j_to_root.get (l);
						
						int ii, jj;
						int newDist = 0;
						for (ii = 0; ii < i_path.length; ii++) {
							for (jj = 0; jj < j_path.length; jj++) {
								if (i_path[ii] == j_path[jj]) {
									newDist = ii + jj;
									if (dist > newDist) {
										dist = newDist;
										// The break leaves only the inner loop and only on an
										// improvement; the outer loop goes on to later positions.
										break;
									}
								}
							}
						}
					}
				}
			}
			// Both entries are set, so the reverse lookup also hits the memo.
			distance[i][j] = dist;
			distance[j][i] = dist;
		}
	}
}

/**
 * Builds a new Document with identity, visibility, descriptive, date, path and keyword fields for
 * ri; any exception returns null, which every caller treats as nothing to index.
 */
private synchronized Document findOrCreateDoc(ResourceInfo ri, boolean used)
{
	Document doc = null;

	try {
		doc = new Document();
		// Colons in the server id become 'a', so "x:y" is stored as "xay", as addMessage stores it.
		doc.add (CMField("sid", ri.getCachedServerId().toString().replace (':', 'a')));
		doc.add (CMField("pid", ri.getCachedProjectId().toString()));
		doc.add (CMField("rid", ri.getResourceId().toString()));
		
		Vector guest = null;
		boolean pGuest = false;
		// If the master ACL holds read data for the project, its everyone-can-read answer decides;
		// otherwise a read check is made with guest credentials and any returned principal counts
		// as readable. "readStatus" becomes "visible" or "hidden" accordingly.
		if (CMIndex.masterAcl.hasReadData (ri.getCachedProjectId()))
			pGuest = CMIndex.masterAcl.everyoneCanRead (ri.getCachedProjectId());
		else
		{
			guest = new Vector();
			guest.addElement ("guest");
			guest.addElement ("guest");
			Vector vGuest = new Vector();
			vGuest.addElement (guest);
			
			Principal p = null;
			try { p = NewCmapACLManager.checkPermission (vGuest, "read",
					 ri.getCachedProjectId()); } 
			catch (ResioXcp rex) {
				logger.error ("Error getting view permissions on resource " + ri.getResourceName(), rex);
				// Errors with code 55 are logged, but their stack trace is not printed.
				if (rex.getCode() != 55)
					rex.printStackTrace();
			}
			if (p != null) pGuest = true;
		}
		// if guest has access on the project, then set to visible
		if (pGuest) doc.add (CMLCField("readStatus", "visible"));
		else doc.add (CMLCField("readStatus", "hidden"));
		
		_allWords = _allWords + " " + ri.getResourceDescription();
		doc.add (CMLCField("desc", ri.getResourceDescription()));
		_allWords = _allWords + " " + ri.getResourceName();
		// The name is added twice under "title", once as-is and once lowercased.
		doc.add (CMField("title", ri.getResourceName()));
		_allWords = _allWords + " " + ri.getResourceName();
		doc.add (CMLCField("title", ri.getResourceName()));
		_allWords = _allWords + " "+ ri.getResourceCreator();
		doc.add (CMLCField("creator", ri.getResourceCreator()));
		_allWords = _allWords + " " + ri.getResourceOwner();
		doc.add (CMLCField("owner", ri.getResourceOwner()));
		String author = (String)ri.get ("cmap author");
		if (author != null)
		{
			_allWords = _allWords + " " + author;
			doc.add (CMField("author", author));
		}
		String email = (String)ri.get ("cmap email");			
		if (email != null)
			doc.add (CMField("authorEmail", email));
				
		if (ri.getLocale() != null)
			doc.add (CMField("locale", ri.getLocale().toString()));

		if (ri.getTimeResourceAddedRef() != null)
		{
			ExtDate ts = ri.getTimeResourceAddedRef();
			// DateTools at minute resolution gives a 12-digit yyyyMMddHHmm string, indexed
			// untokenized so values sort and compare as text.
			String dateStr = DateTools.dateToString (ts, DateTools.Resolution.MINUTE);
			doc.add (new Field ("created", dateStr, Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		if (ri.getTimeResourceModifiedRef() != null)
		{
			ExtDate md = ri.getTimeResourceModifiedRef();
			String dateStr = DateTools.dateToString (md, DateTools.Resolution.MINUTE);
			doc.add (new Field ("modified", dateStr, Field.Store.YES, Field.Index.UN_TOKENIZED));
		}
		// time stamp
		Date time = new Date();
		String dateStr = DateTools.dateToString (time, DateTools.Resolution.MINUTE);
		logger.debug ("Setting time to " + dateStr);
		doc.add (new Field ("addtime", dateStr, Field.Store.YES, Field.Index.UN_TOKENIZED));
		
		// put all the parents in
		ObjectId pId = ri.getCachedProjectId();
		ObjectId rId = ri.getResourceId();
		// See getParentIds, getKMP and getFP for the formats of these values.
		doc.add (CMField("parents", getParentIds (pId, rId)));
		doc.add (CMField("knowledgeModelPath", getKMP (pId, rId)));
		doc.add (CMField("folderPath", getFP (pId, rId)));
	
		// A local server is labelled with the fixed name "My Cmaps".
		if (PrivServer.getPrivServer().isRemote())
			doc.add (CMField("server", PrivServer.getPrivServer().getServerName()));
		else
			doc.add (CMField("server", "My Cmaps"));
		
		// is this in the resource used or not used stuff
		if (used)
			doc.add (CMField("resourceUsed", "x"));
		else
			doc.add (CMField("resourceNotUsed", "x"));
		String otherKeys = "";
		Vector vKey = ri.getKeywords();
		Enumeration e = vKey.elements();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			otherKeys = otherKeys + " " + key;
		}
		_allWords = _allWords + " " + otherKeys;
		// _allWords is the instance-wide accumulation, so it also carries text from earlier builds
		// on this builder.
		doc.add (CMLCField("words", _allWords));
		doc.add (CMLCField("keywords", otherKeys));
	} catch (Exception e2) {
		if (ri != null)
	    	System.out.println ("DocumentBuilder::findOrCreateDoc::Error creating indexing document for resource "
	    	        + ri.getResourceName() + " " + e2);
	    else
	    	System.out.println ("DocumentBuilder::findOrCreateDoc::Error creating indexing document with null resourceinfo " 
	    			+ e2);
		return null;
	}
	return doc;
}

/**
 * Lookup by ids; sid appears only in the failure message. Returns null when the server returns
 * none or throws.
 */
public static final synchronized ResourceReader getResourceReader(ObjectId sid, 
		ObjectId pid, ObjectId rid)
{
	ResourceReader rr = null;

	try {
		rr = PrivServer.getPrivServer().getResourceReader(pid, rid);
		if (rr == null) {
			System.out.println ("Could not get resource reader for " + pid + ", " + rid);
		}
	} catch (ResioXcp r) {
		System.out.println ("Error getting resource on builtin server " + r);
		System.out.println ("Could not get resource reader for " + sid + ", " + pid + ", " + rid);
		r.printStackTrace();
		rr = null;
	}  
	return rr;
}
/**
 * Convenience forms of the three-argument lookup below; useCachedData is false unless given.
 */
private synchronized ResourceReader getResourceReader(ResourceInfo ri) {
	return getResourceReader(ri, "", false);
}
private synchronized ResourceReader getResourceReader(ResourceInfo ri,  boolean useCachedData) {
	return getResourceReader(ri, "", useCachedData);
}
public final synchronized ResourceReader getResourceReader(ResourceInfo ri, String hint) {
	return getResourceReader(ri, hint, false);
}
/**
 * Every lookup failure becomes a null return with a printed message, so callers check for null.
 */
private static synchronized ResourceReader getResourceReader(ResourceInfo ri, String 
		hint, boolean useCachedData) {
	
	ResourceReader res = null;
	try {
		res = PrivServer.getPrivServer().getResourceReader(ri.getCachedProjectId(), 
				ri.getResourceId(), hint, useCachedData);
		if (res == null) {
			System.out.println ("Could not get resource reader for " 
					+ ri.getCachedProjectId() + ", " + ri.getResourceId());
		}
	} catch (ResioXcp exc) {
		System.out.println ("CMIndex.getResourceReader throwing error " + exc);
		res = null;
	}
	return res;
}
private void addConceptMap (ResourceInfo ri, Document doc) {
	addConceptMap (ri, doc, false, false);
}
/**
 * Reads the ConceptMap through a resource reader, adds a kind marker (specializedTemplate,
 * template, mom or cmap), indexes its content and annotations, then writes doc. If the reader or
 * the map is missing, nothing is written.
 */
private void addConceptMap (ResourceInfo ri, Document doc, boolean isTemplate, boolean isMOM)
{
	if (doc == null) {
		System.out.println ("Document was null so we can't add it to the index");
		return;
	}

	logger.debug ("Building document for " + ri.getResourceName());
	//
	// need to get the map
	//
	ConceptMap map = null;
	
	ResourceReader rr = getResourceReader(ri);
	if (rr != null) {
		try {
			// Any exception or Error while reading leaves map null and takes the not-written
			// branch below.
			map = (ConceptMap)rr.readResource();
		} catch (Exception e) {
			System.out.println ("CMIndex.addConceptMap: Caught an exception reading resource from " + rr + " : " + e);
			e.printStackTrace();
		} catch (Throwable t) {
			System.out.println ("Ran out of memory reading concept map resource " + t);
			t.printStackTrace();
		}
		if (map != null) {
			String sid = doc.get ("sid");
			String pid = doc.get ("pid");
			String rid = doc.get ("rid");
	
			ObjectId sidId = ri.getCachedServerId();
			ObjectId pidId = ri.getCachedProjectId();
			ObjectId ridId = ri.getResourceId();
			// A template that refers to a sourceOntology is marked specialized and records that
			// id; one without is marked as a root template. ontologyType is indexed only when it
			// is a String.
			if (isTemplate) {
				// if this has a ref to the top level template or concept ont. 
				// then it is a template.  If not then it is the root template
				ResourceReference srr = (ResourceReference)ri.get ("sourceOntology");
				if (srr != null) {
					doc.add (CMField("specializedTemplate", "x"));
					doc.add (CMField("sourceOntology", srr.getResourceId().toString()));
					Object obj = ri.get("ontologyType");
					if (obj != null)
						if (obj instanceof java.lang.String)
							doc.add (CMField("ontologyType", ri.get("ontologyType").toString()));
						else
							System.out.println ("Indexing a template and we have ontologyType, but it is "+obj);
				}
				else {
					doc.add (CMField("template", "x"));
				}
			}
			else if (isMOM)
				doc.add (CMField("mom", "x"));
			else
				doc.add (CMField("cmap", "x"));
			// Proposition documents, if any, are written inside this call, before doc.
			indexConceptMap (doc, map, ri.getResourceName(), ri);
			ObjectId rootId = null;
			try {
				rootId = PrivServer.getPrivServer().getRootFolderId();
			} catch (ResioXcp exc) {
				System.out.println ("Error getting priv server " + exc);
				rootId = new ObjectId();
			}
			// Called before rr is closed; it reads from rr's secondary readers.
			indexAnnotations (rr, map, doc);
			rr.closeResource();

		} else {
			System.out.println ("Concept map was null, so we can't add it to the index");
			rr.closeResource();
			return;
		}
	} else {
		System.out.println ("Resource reader was null, so we can't add cmap to index");
		return;
	}
	CMIndex.writeIndex(doc);
}

/**
 * Returns the entity's selected graphical representation after refreshing its hashtable and the
 * entity's; if anything throws, it returns whatever was assigned so far, which is null when the
 * lookup or cast failed.
 */
public static final AnnotateGraphicalEntity cleanUpAnnotateEntity (AnnotateEntity ae, ObjectId mapId) {
	
	AnnotateGraphicalEntity selected = null;

	try {
		selected = (AnnotateGraphicalEntity)ae.getSelectedGraphicalRepRef();
		selected.updateHashtable();
		ae.updateHashtable();
	} catch (Exception e) {
		e.printStackTrace();
	}
	return selected;
}

/**
 * Adds one lowercased "annotation" field per graphical annotation, holding author, e-mail and text
 * with the first "by:" and "e-mail:" labels removed. Without a secondary "Annotations" reader no
 * field is added; errors are printed and fields already added stay.
 */
private void indexAnnotations (ResourceReader rr, ConceptMap cm, Document doc) {
	ResourceReader annotationsRR = null;

	annotationsRR = (ResourceReader)rr.getSecondaryResourceReaders().get
		("Annotations");
	if (annotationsRR == null)
		return;

	Annotations a = null;
	try {
		a = (Annotations)annotationsRR.readResource();
		annotationsRR.closeResource();
	
		Enumeration e = a.getAnnotationRefs();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o instanceof AnnotateGraphicalEntity) {
				AnnotateGraphicalEntity ag = (AnnotateGraphicalEntity)o;
				AnnotateEntity ae = (AnnotateEntity)ag.getEntityRef();
				String author = ae.getAuthorText().replaceFirst("by:", "");
				String email = ae.getEmailText().replaceFirst("e-mail:", "");
				doc.add (CMLCField ("annotation", 
					author + " " + email + " " + 
					ae.getAnnotationText()));
			}
		}

	} catch (Exception exc) {
		exc.printStackTrace();
	}
}
/**
 * Reads the first line of the url resource.
 */
private String getURLString (ResourceInfo ri) {
	BufferedInputStream bis = null;
	String data = "";
	try {
		ResourceReader rr = null;
		rr = getResourceReader(ri, true);
		if (rr != null) {
			URLConnection uc = URLProxyConn.openConnection (rr.getURLToResource());
			if (uc != null) {
				bis = new BufferedInputStream (uc.getInputStream());
				// wait briefly for data to become available
				int iter = 0;
				// Polls up to 10 times at 10 ms, about 100 ms in all, for the first bytes; if none
				// arrive, data stays empty.
				while (bis.available() <= 0 && iter < 10) {
					try {
						Thread.sleep (10);
						iter++;
					}
					catch (Exception ee) { }
				}
				int num = bis.available ();
				// Reads whatever is available, pausing 10 ms between chunks, until available()
				// reports 0; the bytes are decoded with the platform default charset.
				while (num != 0) {
					byte[] b = new byte [num];
					bis.read (b, 0, num);
					
					data = data + new String (b);
					try {
						Thread.sleep (10);
					} catch (Exception ee) { }
					
					num = bis.available();
				}
				// Only the first line is kept: "abc\r\ndef" is cut at \n to "abc\r" and then at \r
				// to "abc".
				int index = data.indexOf ('\n');
				if (index != -1)
					data = data.substring (0, index);
				index = data.indexOf ('\r');
				if (index != -1)
					data = data.substring (0, index); 
			}
			rr.closeResource();
		}
	} catch (IOException exc) {
		exc.printStackTrace();
	}
	finally {
		try {
			bis.close();
		} catch (Exception e) {
			System.out.println ("Exception trying to addURL " + e);
		}
	}
	return data;
}
/**
 * Reads the web address stored in the resource, fetches that page and indexes its tag-stripped
 * text; a malformed address or an IO error writes nothing.
 */
private synchronized void addURL (ResourceInfo ri, Document doc) {
	
	if (doc != null) {
		String pageText = null;
		
		URL url;
		try {
			String u = getURLString (ri);

			// initialize the URL for this web resource
			url = new URL (u);
	
			if (url != null) {				
				pageText = getPageText (url, ri);
				if (pageText == null)
					pageText = "";
				doc.add (CMLCField ("words", pageText));
			}
			
			doc.add (CMField ("text", "x"));
			doc.add (CMField ("url", "x"));
			
			// Written only when nothing above threw.
			CMIndex.writeIndex(doc);
		}
		catch (MalformedURLException e) {
			System.out.println("Malformed url exception: " + e.getClass ().getName () + 
				" on resource " + doc.getField ("title"));
		}
		catch (IOException ioe) {
			System.out.println("IO Exception: " + ioe);
		} 
	}
}
/**
 * The page is fetched through URLProxyConn, and any IOException gives "", so the caller still
 * writes its markers. For example "<b>Hi</b> there" becomes " Hi  there".
 */
private static String getPageText(URL url, ResourceInfo ri) {	
	try {
		// The tags are dropped; the text of the title is kept with the body's.
		return readAll (new InputStreamReader (URLProxyConn.openConnection (url).getInputStream())).replaceAll ("<[^>]*>", " ");
	} catch (IOException e) {
		System.out.println ("Cannot read the page " + url + ": " + e);
		return "";
	}
}
/** The whole text of the reader, which is closed. */
private static String readAll (Reader r) {
	// The \A delimiter matches only at the start of input, so the single token is the whole text;
	// empty input gives "". Closing the Scanner also closes r.
	Scanner s = new Scanner (r).useDelimiter ("\\A");
	String text = s.hasNext() ? s.next() : "";
	s.close();
	return text;
}
/**
 * Indexes an HTML resource's tag-stripped text, read from the resource's own URL, then writes the
 * document.
 */
private void addHTML (ResourceInfo ri, Document doc) {
	
	if (doc != null) {
		String pageText = null;
		
		URL url;
		try {
			ResourceReader rr = null;
			rr = getResourceReader(ri, true);
			if (rr != null) {
				url = rr.getURLToResource();
	
				if (url != null) {				
					pageText = getPageText (url, ri);
					if (pageText == null)
						pageText = "";
					doc.add (CMLCField ("words", pageText));
				}
				doc.add(CMField ("text", "x"));
				doc.add(CMField ("html", "x"));
				CMIndex.writeIndex(doc);
				
				rr.closeResource();
			}
		} catch (MalformedURLException e) {
			System.out.println("Malformed url exception: " + e);
		}
		catch (IOException ioe) {
			System.out.println("IO Exception: " + ioe);
		} 
	}
}
/**
 * Fills doc from the XML file through XMLDocumentHandlerSAX, whose returned document replaces doc
 * before the markers are added and it is written; parse and IO errors are printed and nothing is
 * written.
 */
private void addXML (ResourceInfo ri, Document doc) {
	
	if (doc != null) {
		URL url;
		try {
			ResourceReader rr = null;
			rr = getResourceReader(ri, true);
			if (rr != null) {
				url = rr.getURLToResource();
	
				if (url != null) {				
					XMLDocumentHandlerSAX dh = new XMLDocumentHandlerSAX (new File(url.getFile()), doc);
					doc = dh.getDocument();
				}
				doc.add(CMField ("text", "x"));
				doc.add(CMField ("xml", "x"));
				CMIndex.writeIndex(doc);
				
				rr.closeResource();
			}
		} catch (MalformedURLException e) {
			System.out.println("Malformed url exception: " + e);
		} catch (IOException ioe) {
			System.out.println("IO Exception: " + ioe);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
}
/**
 * Indexes a plain-text resource's whole content as unstored "words", then writes the document; a
 * missing URL leaves the document unwritten.
 */
private void addText (ResourceInfo ri, Document doc) {
	
	if (doc != null) {
		Reader input = null;
		
		URL url;
		try {
			ResourceReader rr = null;
			rr = getResourceReader(ri, true);
			if (rr != null) {
				url = rr.getURLToResource();
	
				if (url != null) {				
					
					URLConnection uc = URLProxyConn.openConnection (url);
					input = new BufferedReader 
						(new InputStreamReader (uc.getInputStream()));
					// The words are tokenized and not stored; they are read into a String so the
					// document can be serialized as a change for the index server.
					if (input != null)
						doc.add (new Field ("words", readAll (input), Field.Store.NO, Field.Index.TOKENIZED));
					doc.add(CMLCField ("text", "x"));
					doc.add(CMLCField ("plain", "x"));
					CMIndex.writeIndex(doc);
				}
				rr.closeResource();
			}
		} catch (MalformedURLException e) {
			System.out.println("Malformed url exception: " + e);
		} catch (IOException ioe) {
			System.out.println("IO Exception: " + ioe);
		} finally {
			try {
				input.close();
			} catch (Exception e) {
				System.out.println ("Exception adding text " + e);
			}
		}
	}
}
private void addProject (Document doc) {
	
	if (doc != null) {
		doc.add (CMField ("project", "x"));
		CMIndex.writeIndex(doc);
	}
}
/**
 * Knowledge models also carry the "project" marker, so a project search matches them too.
 */
private void addKnowledgeModel (Document doc) {
	
	if (doc != null) {
		doc.add (CMField ("project", "x"));
		doc.add (CMField ("knowledgeModel", "x"));
		CMIndex.writeIndex(doc);
	}
}
/**
 * Copies every field whose name is not in skip; the same Field objects are added to the new
 * document.
 */
private static Document copyFields (Document oldDoc, String skip[]) {
	Document newDoc = new Document();
	Enumeration e = oldDoc.fields();
	while (e.hasMoreElements()) {
		boolean skipIt = false;
		Field f = (Field)e.nextElement();
		for (int i=0;i<skip.length;i++) {
			if (f.name().equals (skip[i]))
				skipIt = true;
		}
		if (!skipIt)
			newDoc.add (f);
	}
	return newDoc;
}
/**
 * Written through the list form of CMIndex.writeIndex.
 */
private void addSoup (ResourceInfo ri, Document doc) {
	
	if (doc != null) {
		Vector v = new Vector();
		doc.add (CMField ("soup", "x"));
		v.add (doc);
		CMIndex.writeIndex(v);
	}
}
private void addAlias (Document doc) {
	
	if (doc != null) {
		doc.add (CMField ("alias", "x"));
		CMIndex.writeIndex(doc);
	}
}
private void addMOM (Document doc) {
	if (doc != null) {
		doc.add (CMField ("mom", "x"));
		CMIndex.writeIndex(doc);
	}
}
/**
 * Unpacks the event's fields into the general form below.
 */
private void addMessage () {
	addMessage (_evt._msgId, _evt._userName, _evt._subject, _evt._messageText, _evt._dtResourceInfo);
}
/**
 * Builds and writes one document per message, tied to its thread by the thread's sid, pid and rid;
 * the server id gets the same colon replacement as in findOrCreateDoc.
 */
private void addMessage (String msgId, String userName, String subject, String body, 
	ResourceInfo ri) {
	
	Document doc = new Document();
	doc.add (CMField("msgid", msgId));
	doc.add (CMField("creator", userName));
	doc.add (CMLCField("subject", subject));
	doc.add (CMField("name", subject));
	doc.add (CMLCField ("title", subject));
	doc.add (CMLCField ("desc", "A discussion thread message from " + userName));
	doc.add (CMLCField ("mimeType", "x-cdt/x-mbx"));
	doc.add (CMLCField("words", userName + " " + subject + " " + body));
	// ids of the parent discussion thread resource
	doc.add (CMField("sid", ri.getCachedServerId().toString().replace (':', 'a')));
	doc.add (CMField("pid", ri.getCachedProjectId().toString()));
	doc.add (CMField("rid", ri.getResourceId().toString()));
	// mark as a discussion thread message
	doc.add (CMField("dtmsg", "x"));
	CMIndex.writeIndex(doc);
}

/**
 * Writes the thread document first; on a remote server it then fetches the thread as guest and
 * writes each message as its own document. An exception stops at the failing message, and earlier
 * messages stay written.
 */
private void addDiscussionThread (ResourceInfo ri, Document doc) {
	
	if (doc != null) {
		doc.add (CMField ("discussionThread", "x"));
		CMIndex.writeIndex(doc);
		
		if (PrivServer.getPrivServer().isRemote()) 
		{
			LocalDTProxy dtp = new LocalDTProxy();
			try 
			{
				DiscussionThread dt = dtp.getDiscussionThread 
					(ri.getCachedProjectId(), ri.getResourceId(), "guest", "guest");
				MessageHeader headers[] = dt.getHeaders (null);
				if (headers != null)
					for (int i=0;i<headers.length;i++)
					{
						String id = headers [i].getMsgId();
						addMessage (id, headers[i].getSender().getFullName(), 
													headers[i].getSubject(), 
													dt.getMessage (id, Boolean.valueOf (false)).getMessage(), ri);
					}
			}
			catch (Exception exc) 
			{
				exc.printStackTrace();
			}
		}
	}
}
private void addStyleSheet (Document doc) {
	if (doc != null) {
		doc.add (CMField ("styleSheet", "x"));
		CMIndex.writeIndex(doc);
	}
}
private void addStyleSheetGroup (Document doc) {
	if (doc != null) {
		doc.add (CMField ("styleSheetGroup", "x"));
		CMIndex.writeIndex(doc);
	}
}
private void addImage (Document doc) {
	if (doc != null) {
		doc.add (CMField ("image", "x"));
		CMIndex.writeIndex(doc);
	}
}
private void addMovie (Document doc) {
	if (doc != null) {
		doc.add (CMField ("movie", "x"));
		CMIndex.writeIndex(doc);
	}
}
private void addAudio (Document doc) {
	if (doc != null) {
		doc.add (CMField ("audio", "x"));
		CMIndex.writeIndex(doc);
	}
}
private void addUnknown (Document doc) {
	if (doc != null) {
		doc.add (CMField ("unknown", "x"));
		CMIndex.writeIndex(doc);
	}
}

/**
 * Space-prefixed ids of the folders on the path, e.g. ids A then B give " A B"; on error the text
 * built so far is returned.
 */
private static String getParentIds (ObjectId pId, ObjectId rId) {
	String ret = "";
	
	try {
		Vector folders = 
			PrivServer.getPrivServer().getFolderIdPathToResource (pId, rId);
		ObjectId temp = null;
		for (Enumeration enu = folders.elements();enu.hasMoreElements();) {
			temp = (ObjectId)enu.nextElement();
			ret = ret + 
				" " +
				temp.toString();
		}
		
	} catch (ResioXcp exc) {
		System.out.println ("Caught an exception getting parent ids " + exc);
	}
	
	return ret;
}
/**
 * Joins path names in reverse order of the returned Vector, each followed by File.separator;
 * ["c","b","a"] gives "a/b/c/" where the separator is "/".
 */
private static String getKMP (ObjectId pid, ObjectId rid) {
	String ret = "";
	
	try {
		Vector v = 
			PrivServer.getPrivServer().getKnowledgeModelPathToResource (pid, rid);
		for (int i=v.size()-1;i>=0;i--)
			ret = ret + (String)v.get(i) + File.separator;	
	}
	catch (ResioXcp exc) {
		System.out.println ("Caught an exception getting kmp " + exc);
	}
	
	return ret;
}
/**
 * Same reverse order, but each name is preceded by the separator: names [x, y] give "/y/x".
 */
private static String getFP (ObjectId pid, ObjectId rid) {
	String ret = "";
	
	try {
		Vector v = 
			PrivServer.getPrivServer().getResourceInfoPathToResource (pid, rid);
		for (int i=v.size()-1;i>=0;i--) {
			ResourceInfo ri = (ResourceInfo)v.get(i);
			ret = ret + File.separator + ri.getResourceName();
		}	
	}
	catch (ResioXcp exc) {
		System.out.println ("Caught an exception getting kmp " + exc);
	}
	return ret;
}

/**
 * Per-concept result of numberConceptMap; numberNodes uses visited so that each concept is
 * descended into once.
 */
public static final class Pair {
	
	public int distFromTop;
	public int distFromLeaves;
	public int numKids;
	public boolean visited;
	
	/**
	 * Extremes so that the first min and max in numberNodes replace them.
	 */
	public Pair () {
		distFromTop = Integer.MAX_VALUE;
		distFromLeaves = Integer.MIN_VALUE;
		numKids = 0;
		visited = false;	
	}
	
	/**
	 * visited keeps Java's default of false.
	 */
	public Pair (int up, int down, int kids) {
		distFromTop = up;
		distFromLeaves = down;
		numKids = kids;
	}
}
}
