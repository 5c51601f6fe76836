// Stand-in for the cmap-search library's parser of an XML-encoded map (not served by any
// registry). It reads the form nlk.wsServer.util.XmlMapEncoder writes:
// <map><c>label</c>... <p from="i" to="j"/>...</map>, concepts numbered in order.
package us.ihmc.cmapsearch.util.parsers;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlEncMapParser {

    private final Vector _concepts = new Vector();
    private final Vector _props = new Vector(); // int[]{from, to}

    public XmlEncMapParser(String encodedMap) {
        Matcher m = Pattern.compile("<c>(.*?)</c>", Pattern.DOTALL).matcher(encodedMap);
        while (m.find())
            _concepts.add(m.group(1).replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&"));
        m = Pattern.compile("<p from=\"(\\d+)\" to=\"(\\d+)\"/>").matcher(encodedMap);
        while (m.find())
            _props.add(new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) });
    }

    public String[] getConcepts() {
        return (String[]) _concepts.toArray(new String[_concepts.size()]);
    }

    private Vector neighbours(int c, boolean up) {
        Vector v = new Vector();
        for (int i = 0; i < _props.size(); i++) {
            int[] p = (int[]) _props.get(i);
            if (p[up ? 1 : 0] == c)
                v.add(new Integer(p[up ? 0 : 1]));
        }
        return v;
    }

    private String[] labels(Vector idx) {
        if (idx.isEmpty())
            return null;
        String[] s = new String[idx.size()];
        for (int i = 0; i < s.length; i++)
            s[i] = (String) _concepts.get(((Integer) idx.get(i)).intValue());
        return s;
    }

    public String[] getUpstreamConcepts(int conceptIdx) {
        return labels(neighbours(conceptIdx, true));
    }

    public String[] getDownstreamConcepts(int conceptIdx) {
        return labels(neighbours(conceptIdx, false));
    }

    /** Every path (concept indexes, this one first) up to a concept nothing links into. */
    public Vector getIndexesToRoot(int conceptIdx) {
        Vector paths = new Vector();
        walk(new Vector(), conceptIdx, paths);
        return paths;
    }

    private void walk(Vector path, int c, Vector paths) {
        path.add(new Integer(c));
        Vector up = neighbours(c, true);
        up.removeAll(path);
        if (up.isEmpty()) {
            int[] p = new int[path.size()];
            for (int i = 0; i < p.length; i++)
                p[i] = ((Integer) path.get(i)).intValue();
            paths.add(p);
        }
        for (int i = 0; i < up.size(); i++)
            walk(new Vector(path), ((Integer) up.get(i)).intValue(), paths);
    }

    public int[] getShortestPathToRoot(int conceptIdx) {
        Vector paths = getIndexesToRoot(conceptIdx);
        int[] best = (int[]) paths.get(0);
        for (int i = 1; i < paths.size(); i++)
            if (((int[]) paths.get(i)).length < best.length)
                best = (int[]) paths.get(i);
        return best;
    }
}
