package nlk.mom;

import edu.cyverix.ds.graph.Edge;
import edu.cyverix.ds.graph.Graph;
import edu.cyverix.ds.graph.Vertex;
import edu.cyverix.ds.graph.hvInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.autolayout.RestoreInfoEdge;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.util.GeneralUtils;

/**
 * Builds the graph of a MoM by recursing the cmaps of a folder
 * and wraps it into a CMap.
 */

public class RecurserMomCreator extends FolderRecurser {

	private ObjectId _momResId   = null;
	private String   _momDescrip = null; // desc. of the folder it's built for
	private Graph    _momg       = null;

	// graph vertexes will be id'd with integers,
	// but resources are known by their ObjectIds, we keep here
	// track of each vertex and its id, and also use this table
	// to check 'alreadyExists' when adding, so if it exists we
	// dont create it (again) in the MoM
	private Hashtable _oidVidMapper = null;


	// a folder may be mapRoot somewhere,  if so we need to put
	// this info in the MOM
	private CMapWrapper     _momWrapper = null;
	private ResourceReference _rootMapRef = null;

	// counts of exceptions and errors caught while building the wrapper
	private int _xcpCount;
	private int _errCount;

	// ids of all subfolders visited
	private Hashtable _momDirSubFolds = null;

	private int _currentVid;
	/**
	 * Shared by all instances. calcTextSize writes _txtW and _txtH, which callers read right after
	 * the call.
	 */
	private static Concept _concept = new Concept();
	private static GraphicalConcept _gConcept = new GraphicalConcept( _concept );
	private static int _txtW = 0;
	private static int _txtH = 0;

	/**
	 * The whole MOM is built in the constructor. If wrapping fails, getMOMWrapper returns null and
	 * the failure is only counted in _xcpCount or _errCount. momDirSubFolds is filled in place.
	 */
	public RecurserMomCreator( MomSessionManager session,
	                              ResourceInfo folderinfo,
	                              Hashtable momDirSubFolds,
	                              ObjectId momResId,
	                              String knownMapName,
	                              int maxProgress
	                            ) {
		super( session, folderinfo, maxProgress );
		if( momDirSubFolds == null )
			throw new IllegalArgumentException( "Null table of subfolder Ids creating RecurserMomCreator" );
		// Without a given id, a fresh ObjectId is used.
		_momResId   = momResId != null ? momResId : new ObjectId();
		_momDescrip = MomMod.i18n( "mom_of_folder" ) +
		    " \""+_folinfo.getResourceName()+ "\"";
		_momg       = new Graph( _momDescrip, 0 );

		_oidVidMapper = new Hashtable();

		_momDirSubFolds = momDirSubFolds;
		// defaults, should change on error(s)
		_xcpCount = 0;
		_errCount = 0;
		msg( "===================================================================" );
		msg( "Creating "+_momDescrip );
		msg( "Given MOM Resource Id = "+_momResId );
		msg( "===================================================================" );

		startRecursion ( MomMod.i18n( "creating_mom" ) );

		msg( "Recursion finished for the creation of the MOM" );

		// the mapper is no longer needed
		_oidVidMapper = null;

		// so we now have a graph that represents the links
		// on all maps in a folder, wrap it into a cmap
		try {

			if( null == knownMapName ) {
				knownMapName = Mom.MOM_RNAME + " " + _folinfo.getResourceName();
			}

			String where = MomMod.i18n( "module_info" );
			String vers = where;
			msg( "Here's the MOM GRAPH we just created:" );

			_momg.dump();

			msg( "About to create CMap wrapper" );
			_momWrapper = CMapWrapper.CMapWFromGraph( _momg,
			                                           _momDirSubFolds,
			                                           _folinfo.getCachedServerId(),
			                                           _folinfo.getResourceId(),
			                                           _momResId,
			                                           knownMapName,
			                                           _momDescrip,
			                                           where,
			                                           vers,
			                                           _rootMapRef
			                                         );
			msg( "Cmap wrapper created successfully" );
		}catch( Exception ex ){
			ex.printStackTrace();
			_xcpCount++;
		}catch( Error err ){
			err.printStackTrace();
			_errCount++;
		}
	}

	public CMapWrapper getMOMWrapper() {
		return _momWrapper;
	}

	// Overriden methods
	protected void visitResource( ResourceInfo resRef ) {
		MIMEType mt = resRef.getResourceMIMETypeRef();
		if( mt.getMajorType().equals( "x-nlk-project" ) ) {
			// Visited directory, remember it
			_momDirSubFolds.put( resRef.getResourceId().toString(), "" );
			return;
		}
		// not a folder: add to mom graph (if a cmap)
		else if( mt.equals( Mom.V3CMAP_MT ) ) {

			Object momFolderRef = resRef.get( "momFolderRef" );
			// cmaps that are MOMs themselves are not added
			if( momFolderRef == null ) {
				// The vertex must be added before the cmap is explored, because addEdgeToMomg
				// draws edges from _currentVid, which this call sets.
				addVertexToMomg( resRef.getCachedServerId(),
				                 resRef.getCachedProjectId(),
				                 resRef.getResourceId(),
				                 resRef.getResourceName(),
				resRef.getResourceDescription(), mt );

				try {
					// A cmap that fails to load keeps its vertex but gets no edges.
					getIntoCMap( _session.loadCMap( resRef ) );
				}catch( Exception ex ) {
					msg( "Exception loading/exploring cmap [" +
					          resRef.getResourceName() + "]:\n" );
					ex.printStackTrace();
				}catch( Error err ) {
					msg( "Error loading/exploring cmap [" +
					          resRef.getResourceName() + "]:\n" );
					err.printStackTrace();
				}
			}
			// Checked even for MOM cmaps. When several cmaps name this folder as root map, the
			// last one visited wins.
			ResourceReference krRef = (ResourceReference)resRef.get( "rootMapKMRef" );
			if( krRef != null ) {
				if( krRef.getResourceId().equals( _folinfo.getResourceId() )
				    &&krRef.getProjectId().equals( _folinfo.getCachedProjectId() )
				    &&krRef.getServerId().equals( _folinfo.getCachedServerId() )
				  ) {
					_rootMapRef = new ResourceReference( resRef.getCachedServerId(),
					                                     resRef.getCachedProjectId(),
					                                     resRef.getResourceId()
					                                   );
				}
			}
		}
	}

	protected void returnedFromRecursion() {
	}

	// Helper methods
	protected void getIntoCMap( ConceptMap cmap ) {
		// Explore cmap for hlinks
		Enumeration ce = cmap.getConceptRefs();
		Concept c;
		while( ce.hasMoreElements() ) {
			c = (Concept)ce.nextElement();
			Enumeration ge = c.getResourceGroupRefs();
			while( ge.hasMoreElements() ) {
				ResourceGroup rg = (ResourceGroup)ge.nextElement();
				Enumeration re = rg.getResourceLinkRefs();
				while( re.hasMoreElements() ) {
					ResourceLink rl = (ResourceLink)re.nextElement();
					if( linkingToResUnderMomFolder( rl ) )
						addEdgeToMomg( rl );
				}
			}
		} // endwhile loop for current concept map
	}

	/**
	 * Only the cached MIME type is checked, so any link to a V3 cmap counts, wherever it points.
	 */
	private boolean linkingToResUnderMomFolder( ResourceLink rl ) {
		MIMEType mt = rl.getCachedResourceMIMEType();
		if( mt.equals( Mom.V3CMAP_MT ) ) return true;
		return false;
	}

	private void addVertexToMomg( ObjectId sid, ObjectId pid, ObjectId rid,
	                              String rName, String rDesc, MIMEType rMIMEType ) {
		try {
			ResourceReference rr = new ResourceReference( sid, pid, rid );
			ResourceLink rl = new ResourceLink();
			rl.setResourceReferenceRef( rr );rl.setResourceName( rName );
			rl.setResourceDescription( rDesc );rl.setCachedResourceMIMEType( rMIMEType );
			rl.setCachedResourceName( rName );rl.setCachedPathToResource( new Vector() );
			addVertexToMomg( rl );
		}catch( Throwable t ) {
			msg( "Could not add VERTEX to MOM's graph for ["+rName+"]:\n" );
			t.printStackTrace();
		}
	}
	private void addVertexToMomg( ResourceLink rl ) {
		if( null == rl ) throw new IllegalArgumentException( "Trying to add null res.link to mom graph" );
		String rName = GeneralUtils.wrapText( rl.getResourceName().trim(),CMapWrapper.MAX_CONCEPT_TXT_LEN );
		try {
			ObjectId oid = rl.getResourceReferenceRef().getResourceId();
			calcTextSize( rName );
			hvInfo hv = new hvInfo( rl,  _txtW,  // viewable width
			                        _txtH,  // viewable height
			                        _txtW,  // default width
			                        _txtH,  // default height
			                        rName
			                      );
			Integer vid = (Integer)_oidVidMapper.get( oid );
			if( vid == null ) {
				// Vertex ids are dense and equal the mapper size at insertion: 0, 1, 2 and so on.
				// Links2 vertices take ids from the same sequence.
				_currentVid = _oidVidMapper.size();
				_oidVidMapper.put( oid, new Integer( _currentVid ) );
				_momg.addVertex( _currentVid, hv );
			}else {
				_currentVid = vid.intValue();
				Vertex v = _momg.getVertex( _currentVid );
				// Reaching an existing vertex again clears its flags to 0 and keeps its earlier
				// name, but its link object is replaced.
				v.setFlags( (byte)0 );
				hvInfo hvTmp = (hvInfo)v.getObject();
				rl.setResourceName( ( (ResourceLink)hvTmp.getObject() ).getResourceName() );
				hvTmp.setObject(rl);
			}
		}catch( Throwable t ) {
			msg( "Could not add VERTEX to MOM's graph for ["+rName+"]:\n" );
			t.printStackTrace();
		}
	}

	private void addEdgeToMomg( ResourceLink rl ) {
		if( null == rl ) throw new IllegalArgumentException( "Trying to add null res.link to mom graph" );
		String rName = GeneralUtils.wrapText( rl.getResourceName().trim(),CMapWrapper.MAX_CONCEPT_TXT_LEN );
		try {
			ObjectId oid = rl.getResourceReferenceRef().getResourceId();
			Integer vidTmp = (Integer)_oidVidMapper.get( oid );
			int targetVid = 0;
			if( vidTmp == null ) {
				// Although we don't have information about who touch the link, build a vertex with default values
				targetVid = _oidVidMapper.size();
				_oidVidMapper.put( oid, new Integer( targetVid ) );
				calcTextSize( rName );
				hvInfo hv = new hvInfo( rl,  _txtW,  // viewable width
				                        _txtH,  // viewable height
				                        _txtW,  // default width
				                        _txtH,  // default height
				                        rName
				                      );
				// A target not yet visited gets a placeholder flagged -128. The flag is cleared
				// when that vertex is met again, either as a cmap or as another link's target.
				_momg.addVertex( targetVid, hv, (byte)-128 );
			}
			else {
				targetVid = vidTmp.intValue();
				Vertex v = _momg.getVertex( targetVid );
				v.setFlags( (byte)0 );
			}
			// Edges run from the cmap's 'links to' vertex, not from the cmap. Example: cmap A gets
			// vid 0; its link to B adds B as 1, the 'links to' vertex as 2, and edges 0->2 and
			// 2->1; a link to C then adds 3 and edge 2->3. Duplicate edges are skipped.
			int linkingVid = getLinkingNodeIdFor( _currentVid );
			if( _momg.getEdge( linkingVid, targetVid ) == null )
			{
				_momg.addEdge( linkingVid, targetVid, new RestoreInfoEdge() );
			}
		}catch( Throwable t ) {
			msg( "Could not add EDGE to MOM's graph for ["+rName+"]:\n" );
			t.printStackTrace();
		}
	}
	// returns the id of the 'links to' vertex of the given vertex,
	// creating it if needed
	protected int getLinkingNodeIdFor( int vid ) throws Exception {
		// get out-Edge, if null create vertex for Links2 & point edges
		Edge e = _momg.getVertex( vid ).getFirstEdgeOut();
		// Relies on the cmap vertex having no out-edge other than the one to its 'links to'
		// vertex, which is always the first edge created from it.
		if( e == null ) {
			hvInfo hv = new hvInfo( Mom.LINKS2_TXT,  45,  // viewable width
			                        19,  // viewable height
			                        45,  // default width
			                        19,  // default height
			                        Mom.LINKS2_TXT
			                      );
			int max = _oidVidMapper.size();
			ObjectId linksToOid = new ObjectId();
			// Registered under a new ObjectId only so the mapper size keeps matching the vertex
			// count.
			_oidVidMapper.put(linksToOid,new Integer( max ) );
			_momg.addVertex( max, hv );
			_momg.getVertex( max ).setFlags( (byte)1 );
			_momg.addEdge( vid,max, null );
			return max;
		}
		return e.getTarget().getId();
	}

	/**
	 * Not reentrant: results stay in static fields until the next call overwrites them.
	 */
	private static void calcTextSize( String txt ) {
		_concept.setLabel( txt );
		_gConcept.computeGraphicalData( Mom.DRWC );
		_txtW = _gConcept.getWidth();
		_txtH = _gConcept.getHeight();
	}

	// for debugging only
	private void msg( String msg ) {
		MomMod.msg( "(MomCreator): "+msg );
	}
}
