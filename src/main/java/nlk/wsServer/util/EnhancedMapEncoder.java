package nlk.wsServer.util;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.Connection;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.util.CMapComponent;

/** The propositions of a map seen as paths between its concepts (for the web-search servers). */
public class EnhancedMapEncoder {

    public EnhancedMapEncoder(CMapComponent cmc) {
    }

    /**
     * The shortest paths from a root concept (one no proposition points to) down to c, each a
     * Vector of Concept from the root to c; c alone when nothing leads to it.
     */
    public Vector getShortestPaths(Concept c) {
        Vector paths = new Vector();
        paths.add(path(null, c));
        HashSet seen = new HashSet();
        seen.add(c);
        while (true) {
            Vector longer = new Vector(), done = new Vector();
            HashSet reached = new HashSet();
            for (int i = 0; i < paths.size(); i++) {
                Vector p = (Vector) paths.get(i);
                Vector from = sources((Node) p.get(0));
                if (from.isEmpty())
                    done.add(p);
                for (int j = 0; j < from.size(); j++)
                    if (!seen.contains(from.get(j))) {
                        reached.add(from.get(j));
                        longer.add(path(p, (Concept) from.get(j)));
                    }
            }
            if (!done.isEmpty() || longer.isEmpty())
                return done.isEmpty() ? paths : done;
            seen.addAll(reached);
            paths = longer;
        }
    }

    private static Vector path(Vector tail, Concept head) {
        Vector p = new Vector();
        p.add(head);
        if (tail != null)
            p.addAll(tail);
        return p;
    }

    /** The concepts with a proposition to n, directly or through a linking phrase. */
    private static Vector sources(Node n) {
        Vector v = new Vector();
        for (Enumeration e = n.getIncomingConnectionRefs(); e.hasMoreElements();) {
            Node from = ((Connection) e.nextElement()).getFirstNodeRef();
            if (from instanceof LinkingPhrase)
                v.addAll(sources(from));
            else if (from instanceof Concept)
                v.add(from);
        }
        return v;
    }
}
