package nlk.indexer;

import core.base.Core;
import core.base.Module;

import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;

/** A folder (ri) or a place (si) a search is restricted to, shown by its label. */
public class SearchLocation {
    private final String _label;

    public SearchLocation(ResourceInfo ri, ServerInfo si, Core core, Module mod, String label) {
        _label = label;
    }

    public String toString() {
        return _label;
    }
}
