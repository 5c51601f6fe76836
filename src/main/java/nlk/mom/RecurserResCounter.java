package nlk.mom;

import java.util.Hashtable;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;

/** Counts the cmaps, subfolders and other resources under a folder, and keeps the ids of the folder and its subfolders. */
public class RecurserResCounter extends FolderRecurser {
	private int _cmaps, _other;
	private Hashtable _subfolderIds = new Hashtable();

	public RecurserResCounter( MomSessionManager session, ResourceInfo folder ) {
		super( session, folder, 0 );
		_subfolderIds.put( folder.getResourceId().toString(), "" );
		startRecursion( MomMod.i18n( "counting" ) );
	}

	protected void visitResource( ResourceInfo res ) {
		MIMEType mt = res.getResourceMIMETypeRef();
		if( mt.getMajorType().equals( "x-nlk-project" ) )
			_subfolderIds.put( res.getResourceId().toString(), "" );
		else if( mt.equals( Mom.V3CMAP_MT ) )
			_cmaps++;
		else
			_other++;
	}

	public int getNumCMaps() { return _cmaps; }

	public int getNumSubfolders() { return _subfolderIds.size() - 1; }

	public int getNumOther() { return _other; }

	public Hashtable getTableOfSubfolderIds() { return _subfolderIds; }
}
