package nlk.mom;

import nlk.base.ResourceInfo;

/** A walk of a folder's tree that visits each resource it holds. */
public abstract class AbstractFolderRecurser {
	protected abstract void visitResource( ResourceInfo res );
}
