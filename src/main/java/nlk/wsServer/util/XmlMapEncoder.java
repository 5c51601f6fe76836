/*
 * Serialises a concept map into an XML string once, in the constructor, and keeps it for
 * getEncodedMap. Concepts are indexed in their enumeration order. Each proposition becomes a
 * from/to pair of those indexes, found by following outgoing connections either straight to a
 * concept or one step through a linking phrase.
 */
package nlk.wsServer.util;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.util.CMapComponent;

/**
 * A map as XML for the web-search servers: its concepts in order, and its propositions between
 * them by index (directly or through a linking phrase):
 * <map><c>label</c>...<p from="i" to="j"/>...</map>.
 */
public class XmlMapEncoder {

    private final String _encoded;

    public XmlMapEncoder(CMapComponent cmc) {
        this(cmc.getGraphicalConceptMapRef().getConceptMapRef());
    }

    public XmlMapEncoder(ConceptMap map) {
        Vector concepts = new Vector();
        for (Enumeration e = map.getConceptRefs(); e.hasMoreElements();)
            concepts.add(e.nextElement());
        StringBuffer sb = new StringBuffer("<map>");
        for (int i = 0; i < concepts.size(); i++)
            sb.append("<c>").append(esc(((Concept) concepts.get(i)).getLabel())).append("</c>");
        for (int i = 0; i < concepts.size(); i++) {
            for (Enumeration e = ((Node) concepts.get(i)).getOutgoingConnectionRefs(); e.hasMoreElements();) {
                Node to = ((Connection) e.nextElement()).getSecondNodeRef();
                Vector targets = new Vector();
                // A linking phrase fans out, so concept A linked through one phrase to B and C
                // yields two p elements.
                if (to instanceof LinkingPhrase)
                    for (Enumeration e2 = to.getOutgoingConnectionRefs(); e2.hasMoreElements();)
                        targets.add(((Connection) e2.nextElement()).getSecondNodeRef());
                else
                    targets.add(to);
                // A target that is not one of the map's concepts, such as a linking phrase reached
                // behind another phrase, is dropped.
                for (int t = 0; t < targets.size(); t++)
                    if (concepts.indexOf(targets.get(t)) >= 0)
                        sb.append("<p from=\"" + i + "\" to=\"" + concepts.indexOf(targets.get(t)) + "\"/>");
            }
        }
        _encoded = sb.append("</map>").toString();
    }

    public static String esc(String s) {
        // Ampersands are replaced first so the &lt; and &gt; added afterwards are not escaped
        // again; a null label becomes an empty element.
        return s == null ? "" : s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    public String getEncodedMap() {
        return _encoded;
    }
}
