/*
 * Bundles the server, folder and resource ids, taken from either a ResourceInfo or a
 * ResourceReference, and prints them on three lines.
 */
package nlk.mom;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;

/** The ids that find a resource: its server's, its folder's and its own. */
public class ResIdCombo {
	private ObjectId _sid, _fid, _rid;

	/**
	 * Takes the ids cached on the info instead of looking them up.
	 */
	public ResIdCombo( ResourceInfo ri ) {
		_sid = ri.getCachedServerId();
		_fid = ri.getCachedProjectId();
		_rid = ri.getResourceId();
	}

	public ResIdCombo( ResourceReference rr ) {
		_sid = rr.getServerId();
		_fid = rr.getProjectId();
		_rid = rr.getResourceId();
	}

	public ObjectId sid() { return _sid; }

	public ObjectId fid() { return _fid; }

	public ObjectId rid() { return _rid; }

	public String toString() {
		return "  sid = " + _sid + "\n  fid = " + _fid + "\n  rid = " + _rid;
	}
}
