/*
 * Builds one result element as a string. Title, description, type, ids and place name go through
 * esc as child text, while rank, total, denied count and score are written raw into attributes, so
 * a null score appears as "null".
 */
package nlk.indexer;

import static nlk.wsServer.util.XmlMapEncoder.esc;

/** One hit written as an XML element. */
public class XMLResult {

    public static String toXML(String title, String desc, String mimeType, String sid, String pid, String rid,
            Float score, String placeName, int rankPosition, int totalHits, int permDeniedCount) {
        return "<result rank=\"" + rankPosition + "\" total=\"" + totalHits + "\" denied=\"" + permDeniedCount
                + "\" score=\"" + score + "\"><title>" + esc(title) + "</title><desc>" + esc(desc)
                + "</desc><mimeType>" + esc(mimeType) + "</mimeType><sid>" + esc(sid) + "</sid><pid>" + esc(pid)
                + "</pid><rid>" + esc(rid) + "</rid><place>" + esc(placeName) + "</place></result>";
    }
}
