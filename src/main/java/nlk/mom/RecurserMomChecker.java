package nlk.mom;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ExtDate;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.util.SortableVector;

/**
 * This fellow compares each resource descending
 * from a folder with the date on which the corresponding
 * MOM was created.
 * If any (sub)resource was created/modified after the
 * MOM creation date, this will be noted in a vector
 * of time-sorted changes.
 * It also gathers the ids of all subfolders
 * to use them while building the actual MOM.
 */


public class RecurserMomChecker extends FolderRecurser {

	private ResourceInfo _momri;  // MOM cmap info
	private SortableVector _changes = null;  // to hold time-sorted changes found below the folder of the MOM
	private long _tmoma;          // time (long) when MOM was added
	private ObjectId _momoid;     // oid of MOM resource

	private String _path;   // path (relative to current recursor position, including this folder's name),
	                        // for messages
	private Hashtable _subfolderIds; // table with ids of all subfolders found


	// localized 'modified' label
	private String MODIFIED = MomMod.i18n( "modified" );


	/**
	 * All checking happens in the constructor; afterwards getChanges and getTableOfSubfolderIds
	 * hold the results. momri is checked only after the superclass constructor has run.
	 */
	protected RecurserMomChecker( MomSessionManager session, ResourceInfo momri, ResourceInfo folderinfo ) {
		super( session, folderinfo, 0 );

		if( momri == null ) throw new IllegalArgumentException( "Null argument creating RecurserMomChecker" );

		_path        = "";
		_changes     = new SortableVector();
		_subfolderIds= new Hashtable();
		// The MOM's own folder is seeded first, so the table is never empty.
		_subfolderIds.put( folderinfo.getResourceId().toString(), "" );

		// detects a MOM whose folder reference points to another folder; currently not acted upon
		ResourceReference mapOfMapRef  = (ResourceReference)folderinfo.get( "mapOfMapsRef" );
		ResourceReference momFolderRef = (ResourceReference)momri.get( "momFolderRef" );
		if( mapOfMapRef  != null &&
		    momFolderRef != null &&
		    mapOfMapRef.getResourceId().equals( momri.getResourceId() ) &&
		    !momFolderRef.getResourceId().equals( folderinfo.getResourceId() )
		  ){}
		_momri       = momri;
		_momoid      = momri.getResourceId();
		_tmoma 	     = momri.getTimeResourceAddedRef().getTime();

String scma  = readableExtDate( momri.getTimeResourceAddedRef() );
String smod  = readableExtDate( momri.getTimeResourceModifiedRef() );
msg( "\nMOM Created  = "+scma+
	   "\nMOM Modified = "+smod );
		// so if MOM was modified record change:
		if( _momri.getTimeResourceModifiedRef().getTime() > _tmoma+2000 ) {
			_changes.add( smod + ":   "+ Mom.MOM_TXT+" "+MODIFIED );
		}
		// now add changes found in folder's own local metadata:
String fmod = readableExtDate( folderinfo.getTimeResourceModifiedRef() );
msg( "\nMOM Folder Modified time = "+fmod );
		// Same 2000 ms grace as for the MOM. With the MOM added at t, a change at t+1500 is not
		// listed and one at t+2500 is.
		if( folderinfo.getTimeResourceModifiedRef().getTime() > _tmoma +2000 ){
			_changes.add( fmod + ":   "+ MomMod.i18n("folder")+" "+ MODIFIED +", \"" + folderinfo.getResourceName() + "\"" );
		}

		startRecursion( MomMod.i18n( "checking_mom" ) );

		// Each entry starts with a zero-padded yyyy/MM/dd-HH:mm:ss stamp, so text order matches
		// time order.
		_changes.sort();
	}

	protected void visitResource( ResourceInfo res ) {

		ObjectId resId = res.getResourceId();

		// The MOM is skipped here; its own modification is already reported by the constructor.
		if( resId.equals( _momoid ) ) {
			return;
		}
		boolean isProject;
		MIMEType mt = res.getResourceMIMETypeRef();
		// only folders and V3 cmaps are of interest
		if( (isProject = mt.getMajorType().equals( "x-nlk-project" ) )== false 
		    &&!mt.equals( Mom.V3CMAP_MT )  // is a V3 Cmap
		  ) {
			return;
		}
		// If it is a cmap but is in another mom's
		// folder, we wont include in ours
		if( mt.equals( Mom.V3CMAP_MT ) ) {
			// Any cmap carrying a momFolderRef is skipped, whichever folder it refers to.
			if( res.get( "momFolderRef" ) != null ) return;
		}
		long tReso = res.getTimeResourceAddedRef().getTime();
		String currentResPath = _path+res.getResourceName() + (isProject?"\\":"");
		// a few debugging messages
		String scre = readableExtDate( res.getTimeResourceAddedRef() );
              String smod = readableExtDate( res.getTimeResourceModifiedRef() );
		// No 2 s grace applies here. An addition after the MOM takes precedence over an edit, so
		// each resource is listed at most once.
		if( tReso > _tmoma ){
			String stamp = readableExtDate( res.getTimeResourceAddedRef() );
			_changes.add( stamp + ":   "+ MomMod.i18n("added") +"   "+currentResPath );
			msg( "\nRes Added    = "+stamp+"\nRes Modified = "+smod );
		}
		else if( res.getTimeResourceModifiedRef().getTime() > _tmoma ){
			String stamp = readableExtDate( res.getTimeResourceModifiedRef() );
			_changes.add( stamp + ":   "+ MomMod.i18n("edited")+"  "+currentResPath );
			msg( "\nRes Added    = "+scre+"\nRes Modified = "+stamp );
		}
		if( isProject ){
			_subfolderIds.put( resId.toString(), "" );
			// _path grows on entering a folder and is trimmed one level in returnedFromRecursion.
			_path = currentResPath;
		}
	}

	protected void returnedFromRecursion() {
		// Drops the last folder from _path: "A\B\" becomes "A\", and "A\" becomes "".
		int i = _path.lastIndexOf( "\\" );
		if( i>= 0 ){
			int j = _path.substring(0,i).lastIndexOf( "\\" );
			if( j>= 0 ) {
				_path = _path.substring(0,j+1); // we keep the last separator
				return;
			}
		}
		_path = "";
	}

	public Vector getChanges(){
		return _changes;
	}

	public ResourceInfo getMomCheckedResInfo(){
		return _momri;
	}

	public ResourceInfo getFolderOfMomResInfo(){
		return _folinfo;
	}

	public Hashtable getTableOfSubfolderIds(){
		return _subfolderIds;
	}

	public static String readableExtDate( ExtDate d ){
		GregorianCalendar gc = new GregorianCalendar();
		// Calendar months are 0-based, hence +1. The stamp uses the default time zone.
		gc.setTime(d);
		return ""+
		       gc.get( Calendar.YEAR ) + "/" +
		       twoDigits( gc.get( Calendar.MONTH )+1 ) + "/" +
		       twoDigits( gc.get( Calendar.DAY_OF_MONTH ) ) + "-" +
		       twoDigits( gc.get( Calendar.HOUR_OF_DAY ) ) + ":" +
		       twoDigits( gc.get( Calendar.MINUTE ) ) + ":" +
		       twoDigits( gc.get( Calendar.SECOND ) );
	}
	public static String twoDigits( int i ){
		// Pads only 0 to 9; negatives and larger values are returned unchanged.
		if( i>= 0 && i < 10 ) return "0"+i;
		return ""+i;
	}
	// for debugging only

	public static void msg( String msg ) {
		MomMod.msg( "(RecurserMomChecker): "+msg );
	}
}
