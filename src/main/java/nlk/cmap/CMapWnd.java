package nlk.cmap;

import core.base.Core;
import core.base.CoreWnd;

import javax.swing.JScrollPane;

import nlk.base.GraphicalConceptMap;
import nlk.base.ResourceReader;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;

/** The map window: one concept map in a CMapComponent; its File menu saves the map. */
public class CMapWnd extends CoreWnd implements CMapComponentWndInterface {
    private CMapComponent _comp;
    private ResourceReader _reader;

    public CMapWnd(Core core) {
        super(core);
    }

    public String getContainerType() {
        return "CMapWnd";
    }

    public CMapComponent getCMapComponentInFocus() {
        return _comp;
    }

    /** Shows the map, read through the reader (kept to save the map where it came from). */
    public void showCMap(GraphicalConceptMap gcmap, ResourceReader reader) {
        _reader = reader;
        _comp = new CMapComponent(gcmap);
        getContentPane().add(new JScrollPane(_comp));
        if (reader != null && reader.getResourceInfo() != null)
            setTitle(reader.getResourceInfo().getResourceName());
    }

    public ResourceReader getResourceReader() {
        return _reader;
    }
}
