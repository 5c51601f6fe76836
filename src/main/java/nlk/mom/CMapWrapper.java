/*
 * Builds a concept map and its graphical view from a graph whose vertices carry positioned hvInfo
 * objects and whose edges may carry bend points, and can save the map to disk. CMapWFromGraph
 * first rebuilds the graph with vertices renumbered in the order of their sort keys. It then runs
 * an AutoLayout over the renumbered graph and turns each vertex into a linking phrase or concept,
 * and each edge into a connection. The two static counters are shared by every call and reset at
 * the start of each build, so getXcpCount and getErrCount describe only the latest build.
 * saveToDisk and the getters work on an instance returned by the factory.
 */
package nlk.mom;

import edu.cyverix.ds.graph.AutoLayout;
import edu.cyverix.ds.graph.AutolayoutParameters;
import edu.cyverix.ds.graph.Edge;
import edu.cyverix.ds.graph.Graph;
import edu.cyverix.ds.graph.Vertex;
import edu.cyverix.ds.graph.hvInfo;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.autolayout.RestoreInfoEdge;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.ExtColor;
import nlk.base.ExtDate;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.base.SerializingObjectFreezer;
import nlk.base.StyleSheet;
import nlk.util.GeneralUtils;
import nlk.util.IconMapper;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.SortableVector;

public class CMapWrapper {

  public static final MIMEType V3CMAP_MT =
    new MIMEType("x-cmap", "x-storable");
  public static final String V3CMAP_MT_MAJOR = V3CMAP_MT.getMajorType();
  /**
   * File extension that saveToDisk appends to the map name; it is looked up once from the map MIME
   * type.
   */
  public static final String V3CMAP_EXT = MIMETypeFileInfoMapper.getFileExtension(V3CMAP_MT);

  public static final MIMEType V3KMODEL =
    new MIMEType("x-nlk-project", "x-nlk-knowledgemodel");

  public static final MIMEType V3PROJECT =
    new MIMEType("x-nlk-project", "x-binary");

  public static final Color COLOR_GLORIAS_DARK_GRAY = new Color(128, 128, 128);
  public static final Color COLOR_GLORIAS_YELLOW = new Color(255, 255, 160);
  public static final Color COLOR_UNRESOLVED = new Color(160, 110, 110);


  public static final ExtColor CONN_COLOR     = new ExtColor(COLOR_GLORIAS_DARK_GRAY);
  public static final Integer CONN_DIR        = new Integer(5);
  public static final Integer CONN_STL        = new Integer(4);
  public static final String NODES_FONT_NAME  = "Arial";
  public static final Integer NODES_FONT_SIZE = new Integer(12);
  public static final String LINKP_FONT_NAME  = "Arial";
  public static final Integer LINKP_FONT_SIZE = new Integer(12);

  public static final ExtColor COLOR_MAP_BKG = new ExtColor(Color.lightGray);

  public static final ExtColor COLOR_ROOT_MAP_NODE = new ExtColor(COLOR_GLORIAS_YELLOW);

  public static final ExtColor COLOR_LOCAL_THIS_PRJ = new ExtColor(COLOR_GLORIAS_DARK_GRAY);
  public static final Integer BTYPE_LOCAL_THIS_PRJ = new Integer(2);
  public static final Integer BSHAP_LOCAL_THIS_PRJ = new Integer(2);
  public static final Integer BTHCK_LOCAL_THIS_PRJ = new Integer(4);
  public static final ExtColor COLOR_LOCAL_THIS_PRJ_UNRESOLVED = new ExtColor(COLOR_UNRESOLVED);

  public static final ExtColor COLOR_LOCAL_OTHER_PRJ = new ExtColor(COLOR_GLORIAS_DARK_GRAY);
  public static final Integer BTYPE_LOCAL_OTHER_PRJ = new Integer(2);
  public static final Integer BSHAP_LOCAL_OTHER_PRJ = new Integer(1);
  public static final Integer BTHCK_LOCAL_OTHER_PRJ = new Integer(1);

  public static final ExtColor COLOR_REMOTE_RESOURCE = new ExtColor(COLOR_GLORIAS_DARK_GRAY);
  public static final Integer BTYPE_REMOTE_RESOURCE = new Integer(4);
  public static final Integer BSHAP_REMOTE_RESOURCE = new Integer(1);
  public static final Integer BTHCK_REMOTE_RESOURCE = new Integer(1);

  /**
   * Width passed to GeneralUtils.wrapText when wrapping resource names used as concept labels.
   */
  public static final int MAX_CONCEPT_TXT_LEN = 22;

  /** Map margins: distance in pixels from top-left of canvas to 1st concept/link */
  public static final int MAP_MARGIN_TOP = 20, MAP_MARGIN_LEFT = 20;

  /**
   * Platform path separator placed between the directory and the file name in saveToDisk.
   */
  public static final String FPS = File.separator;

  /**
   * Counts of exceptions and errors caught while turning vertices into nodes; CMapWFromGraph sets
   * both to zero before it converts any vertex.
   */
  private static int _xcpCount = 0;
  private static int _errCount = 0;

  /**
   * The map's object id, the same OID given to the factory and set as the resource id.
   */
  private ObjectId _v3CMapId;

  private ConceptMap _v3CMap;

  private GraphicalConceptMap _v3GCMap;

  /**
   * Instances come only from CMapWFromGraph, which fills all three fields before returning.
   */
  private CMapWrapper() {
  }

  /**
   * Wraps a vertex with a string key used to presort vertices. Connected resource links get "CC-",
   * non-resource objects "CO-", and unconnected resource links "DC-". As strings these prefixes
   * compare in that order, so each group stays together under a string sort.
   */
  private static class SortableVertex {
    Vertex _v;
    String _s;

    public SortableVertex(Vertex v) {
      // A null vertex is rejected here, so every wrapper holds a real vertex even when its key is
      // null.
      if (v == null)
        throw new IllegalArgumentException("Null vertex creating sortableVertex");
      _v = v;
      // The key stays null when the vertex has no hvInfo or the hvInfo holds no object.
      _s = null;
      hvInfo hvi = (hvInfo) v.getObject();
      if (hvi != null) {
        Object vo = hvi.getObject();
        if (vo != null) {
          if (vo instanceof ResourceLink) {
            ResourceLink rl = (ResourceLink) vo;
            // A vertex with in-degree plus out-degree above zero counts as connected. The key
            // joins the MIME major type and the trimmed resource name, so within a prefix,
            // resources group by type and then by name.
            _s = new StringBuffer().
              append(((v.getInDegree()+v.getOutDegree()) > 0) ? "CC-" : "DC-").
              append(rl.getCachedResourceMIMEType().getMajorType().toString()).
              append(rl.getResourceName().trim()).
              toString();
          } else
            _s = new StringBuffer().append("CO-").append(vo.toString().trim()).toString();
        }
      }
    }

    /**
     * The sort key built in the constructor, possibly null.
     */
    public String toString() {
      return _s;
    }
  }

  /**
     Builds a concept map wrapper from a laid-out graph.
     @param g the graph to convert
     @param mDSubF hashtable whose keys are the project ids treated as local to this project
     @param SID the caller's server id
     @param FID the project id of the new map
     @param OID the object id of the new map to be created
     @param mapName name of the new map to be created
     @param mapDesc description/comment of the new map to be created
     @param creator map's creator
     @param owner map's owner
     @param p resource reference whose concept gets the root background color; may be null
   */
  public static CMapWrapper CMapWFromGraph(
    Graph g,
    Hashtable mDSubF,
    ObjectId SID,
    ObjectId FID,
    ObjectId OID,
    String mapName,
    String mapDesc,
    String creator,
    String owner,
    ResourceReference p) throws Exception {

    // Every argument except p must be non-null; the message lists all values so the null ones can
    // be seen.
    if (g == null || SID == null || FID == null || OID == null || mDSubF == null ||
        mapName == null || mapDesc == null || creator == null || owner == null)
      throw new IllegalArgumentException(
        new StringBuffer().append("CMapWrapper: ").
        append("Null parameter(s) not allowed in constructor:\n").
        append("  g       = ").append(g).append("\n").
        append("  mDSubF  = ").append(mDSubF).append("\n").
        append("  SID     = ").append(SID).append("\n").
        append("  FID     = ").append(FID).append("\n").
        append("  OID\t   = ").append(OID).append("\n").
        append("  mapName = ").append(mapName).append("\n").
        append("  mapDesc = ").append(mapDesc).append("\n").
        append("  Creator = ").append(creator).append("\n").
        append("  Owner   = ").append(owner).append("\n").
        append("").toString());

    String idPrefix = "";

    // Both counters are reset before any vertex is converted, so failures from an earlier build
    // are not counted again.
    _xcpCount = 0;
    _errCount = 0;

    // presort the vertices
    int N = g.getNumVertices();
    // Holds one wrapper per vertex, gathered by walking the vertex chain; sorting then fixes the
    // order used for the new ids.
    SortableVector sv = new SortableVector(N + 1);
    for (Vertex v = g.getFirstVertex(); v != null; v = v.getNextVertex()) {
      sv.addElement(new SortableVertex(v));
    }
    sv.sort();
    Graph sg = new Graph("Sorted_" + g.getName(), 0);
    // Maps an old vertex id to its new index, so every old id must lie between 0 and N. A larger
    // id would overflow this array.
    int[] translateVertex = new int[N + 1];
    int maxD = 0;
    int maxInD = 0;
    // Renumbers the sorted vertices 0 to N-1 while keeping their objects and flags, and tracks the
    // largest in-degree and out-degree for the layout choice.
    for (int i = 0; i < N; i++) {
      Vertex v = ((SortableVertex) sv.elementAt(i))._v;
      translateVertex[v.getId()] = i;
      sg.addVertex(i, v.getObject(), v.getFlags());
      if (v.getInDegree()  > maxInD) maxInD = v.getInDegree();
      if (v.getOutDegree() > maxD)   maxD   = v.getOutDegree();
    }
    // Copies each edge by translating both endpoints to the new ids and keeping its edge object.
    // This needs every vertex to have been added first.
    for (Enumeration e = g.getEnumerationEdges(); e.hasMoreElements();) {
      Edge ed = (Edge) e.nextElement();
      sg.addEdge(translateVertex[ed.getSource().getId()],
                 translateVertex[ed.getTarget().getId()],
                 ed.getEdgeObject());
    }
    // From here on the renumbered graph replaces the caller's graph; the caller's graph is not
    // changed.
    g = sg;
    // end of presorting vertices

    Rectangle canvasRect = null;
    Hashtable vertexToNodeTable = null;

    AutoLayout al = null;
    AutolayoutParameters alp = new AutolayoutParameters();
    // A horizontal hierarchy is chosen once any vertex has in-degree or out-degree of at least 6.
    // For example, a hub with 6 outgoing edges gives true, and degrees of 5 or less give false.
    alp._horizHierarchy = ((maxD < 6) && (maxInD < 6)) ? false : true;
    alp._minSpacingX = 30;
    alp._minSpacingY = 30;
    alp._verbose = true;

    al = new AutoLayout(g, alp);

    CMapWrapper cw = new CMapWrapper();

    ResourceInfo v3CMapResInfo =
      new ResourceInfo(mapName, mapDesc, owner, creator, V3CMAP_MT);

    // The resource info records the caller's server and project ids, and its resource id is the
    // given OID.
    v3CMapResInfo.cacheServerId(SID);

    v3CMapResInfo.cacheProjectId(FID);

    v3CMapResInfo.setNewResourceId(OID);
    cw._v3CMapId = OID;

    cw._v3CMap = new ConceptMap(cw._v3CMapId);
    cw._v3CMap.setResourceInfoRef(v3CMapResInfo);

    cw._v3GCMap = new GraphicalConceptMap(cw._v3CMap);

    // The canvas adds the left margin to the layout width and twice the top margin to the layout
    // height. For a layout of maxX 400 and maxY 300, this gives a 420 by 340 canvas.
    int canvasWidth  = al.getMaxX() + MAP_MARGIN_LEFT;
    int canvasHeight = al.getMaxY() + 2 * MAP_MARGIN_TOP;

    canvasRect = new Rectangle(0, 0, canvasWidth, canvasHeight);

    StyleSheet canvasStyleSheet = new StyleSheet();
    canvasStyleSheet.put("nlk.base.graphicalconceptmap.background.color",
                         COLOR_MAP_BKG);

    cw._v3GCMap.setCanvasHeight(canvasRect.height);
    cw._v3GCMap.setCanvasWidth(canvasRect.width);
    cw._v3GCMap.setStyleSheet(canvasStyleSheet);

    Concept c = null;

    Node n = null;

    // Maps each vertex id, written as a decimal string, to its node so the edge pass can find both
    // ends. The capacity of 13 plus 1.5 per vertex leaves room for every vertex.
    vertexToNodeTable = new Hashtable(13 + (int) (g.getNumVertices() * 1.5));

    // All new ids share one fresh ObjectId prefix plus a counter starting at 1000. Each vertex
    // uses two counter values, one for the model node and one for its graphical form. The first
    // vertex therefore gets prefix_1000 and prefix_1001.
    idPrefix = new ObjectId().toString();
    int idpCounter = 1000;

    for (Vertex v = g.getFirstVertex(); v != null; v = v.getNextVertex()) {

      try {

        // Every vertex is expected to hold an hvInfo whose object is a label string for passive
        // vertices. Other vertices hold a ResourceLink or any object with a usable toString.
        hvInfo hvi = (hvInfo) v.getObject();
        Object vo = hvi.getObject();

        // flag bit 1 marks a passive vertex, which becomes a linking phrase
        if ((v.getFlags() & 1) != 0) {

          String label = (String) vo;

          LinkingPhrase lp = new LinkingPhrase();
          lp.setConceptMapRef(cw._v3CMap);
          lp.setLabel(label);
          lp.setIdToNewId(new ObjectId(new StringBuffer().append(idPrefix).
                                       append("_").append(String.valueOf(idpCounter++)).
                                       toString()));

          cw._v3CMap.addLinkingPhraseRef(lp);

          GraphicalLinkingPhrase glp = new GraphicalLinkingPhrase(lp);
          glp.setIdToNewId(new ObjectId(new StringBuffer().append(idPrefix).
                                        append("_").append(String.valueOf(idpCounter++)).
                                        toString()));
          glp.setGraphicalConceptMapRef(cw._v3GCMap);
          // The node is placed at the centre of its layout box, shifted by the margins. For
          // example, x 100 with width 60 gives 20 + 100 + 30 = 150.
          glp.setX(MAP_MARGIN_LEFT + hvi.getX() + hvi.getWidth()/2);
          glp.setY(MAP_MARGIN_TOP + hvi.getY() + hvi.getHeight()/2);
          glp.setHeight(hvi.getHeight());
          glp.setWidth(hvi.getWidth());

          lp.addGraphicalRepRef(cw._v3GCMap, glp);

          // An existing graphical style sheet is reused and only the linking phrase font entries
          // are set.
          StyleSheet ss = glp.getStyleSheet();
          if (ss == null) ss = new StyleSheet();
          ss.put("nlk.base.graphicallinkingphrase.text.font.name", LINKP_FONT_NAME);
          ss.put("nlk.base.graphicallinkingphrase.text.font.size", LINKP_FONT_SIZE);
          glp.setStyleSheet(ss);

          n = lp;

          // The entry is made only after the node is built and added, so an exception earlier in
          // this vertex leaves it out of the table.
          vertexToNodeTable.put(new StringBuffer().append("").append(v.getId()).toString(), n);

        } else {

          String label;
          ResourceLink rl = null;

          if (vo instanceof ResourceLink) {
            rl = (ResourceLink) vo;
            // A resource link is labelled with its cached name, trimmed and wrapped at
            // MAX_CONCEPT_TXT_LEN characters.
            label = rl.getCachedResourceName().trim();
            label = GeneralUtils.wrapText(label, MAX_CONCEPT_TXT_LEN);
          } else {
            label = vo.toString();
          }

          c = new Concept();
          c.setConceptMapRef(cw._v3CMap);
          c.setLabel(label);
          c.setIdToNewId(new ObjectId(new StringBuffer().append(idPrefix).
                                      append("_").append(String.valueOf(idpCounter++)).
                                      toString()));
          cw._v3CMap.addConceptRef(c);

          GraphicalConcept gc = new GraphicalConcept(c);
          gc.setIdToNewId(new ObjectId(new StringBuffer().append(idPrefix).
                                       append("_").append(String.valueOf(idpCounter++)).
                                       toString()));
          gc.setGraphicalConceptMapRef(cw._v3GCMap);
          gc.setX(MAP_MARGIN_LEFT + hvi.getX() + hvi.getWidth()/2);
          gc.setY(MAP_MARGIN_TOP + hvi.getY() + hvi.getHeight()/2);
          gc.setHeight(hvi.getHeight());
          gc.setWidth(hvi.getWidth());

          c.addGraphicalRepRef(cw._v3GCMap, gc);

          n = c;

          // This concept is already in the map and table here, so a failure in the resource
          // styling below still keeps the concept and its connections.
          vertexToNodeTable.put(new StringBuffer().append("").append(v.getId()).toString(), n);

          if (rl != null) {

            ResourceReference rRef = rl.getResourceReferenceRef();

            StyleSheet ss = new StyleSheet();

            // Chooses the border style by where the resource lives. A resource on the caller's
            // server whose project id is a key of mDSubF gets the this-project style. A resource
            // on the caller's server in any other project gets the other-project style. A resource
            // on any other server gets the remote style.
            if (rRef.getServerId().equals(SID)) {
              if (mDSubF.get(rRef.getProjectId().toString()) != null) {
                // any flag bit outside the low 7 bits marks an unresolved resource
                if ((v.getFlags() & ~0x7f) != 0)
                  ss.put("nlk.base.graphicalconcept.line.color",
                         COLOR_LOCAL_THIS_PRJ_UNRESOLVED);
                else
                  ss.put("nlk.base.graphicalconcept.line.color",
                         COLOR_LOCAL_THIS_PRJ);
                ss.put("nlk.base.graphicalconcept.line.type",
                       BTYPE_LOCAL_THIS_PRJ);
                ss.put("nlk.base.graphicalconcept.border.shape",
                       BSHAP_LOCAL_THIS_PRJ);
                ss.put("nlk.base.graphicalconcept.line.thickness",
                       BTHCK_LOCAL_THIS_PRJ);
                // Only a this-project concept whose resource id matches p gets the root background
                // colour.
                if (p != null) {
                  if (rRef.getResourceId().equals(p.getResourceId()))
                    ss.put("nlk.base.graphicalconcept.background.color",
                           COLOR_ROOT_MAP_NODE);
                }
              } else {
                ss.put("nlk.base.graphicalconcept.line.color",
                       COLOR_LOCAL_OTHER_PRJ);
                ss.put("nlk.base.graphicalconcept.line.type",
                       BTYPE_LOCAL_OTHER_PRJ);
                ss.put("nlk.base.graphicalconcept.border.shape",
                       BSHAP_LOCAL_OTHER_PRJ);
                ss.put("nlk.base.graphicalconcept.line.thickness",
                       BTHCK_LOCAL_OTHER_PRJ);
              }
            } else {
              ss.put("nlk.base.graphicalconcept.line.color",
                     COLOR_REMOTE_RESOURCE);
              ss.put("nlk.base.graphicalconcept.line.type",
                     BTYPE_REMOTE_RESOURCE);
              ss.put("nlk.base.graphicalconcept.border.shape",
                     BSHAP_REMOTE_RESOURCE);
              ss.put("nlk.base.graphicalconcept.line.thickness",
                     BTHCK_REMOTE_RESOURCE);
            }

            // Font entries are set for every resource concept whatever its locality; plain
            // concepts keep the default sheet.
            ss.put("nlk.base.graphicalconcept.text.font.name", NODES_FONT_NAME);
            ss.put("nlk.base.graphicalconcept.text.font.size", NODES_FONT_SIZE);
            gc.setStyleSheet(ss);

            MIMEType rt = rl.getCachedResourceMIMEType();

            GraphicalResourceLink grl = new GraphicalResourceLink(rl, rt);

            // Links the resource into a new group owned by this concept. The group's graphical
            // form is tied to the concept's graphical form, and the link's graphical form is tied
            // to the group's. Group and link share the icon mapped from the resource MIME type.
            ResourceGroup rg = new ResourceGroup();

            GraphicalResourceGroup grg = new GraphicalResourceGroup(rg, gc);
            rg.addGraphicalRepRef(cw._v3GCMap, grg);

            rg.setNodeRef(c);
            c.addResourceGroupRef(rg);

            String iconName = IconMapper.getAssociatedResourceGroupKey(rt.toString());
            grg.setIconName(iconName);

            rg.addResourceLinkRef(rl);
            rl.setResourceGroupRef(rg);

            rl.addGraphicalRepRef(cw._v3GCMap, grl);

            grl.setGraphicalResourceGroupRef(grg);

            grl.setIconName(iconName);

          }
        }

      } catch (Exception xcp) {
        // A failure affects only the current vertex; it is counted and the loop goes on to the
        // next vertex.
        xcp.printStackTrace();
        _xcpCount++;
      } catch (Error err) {
        err.printStackTrace();
        _errCount++;
      }
    }

    Connection con = null;
    ExtPoint cp = null;

    for (Enumeration e = g.getEnumerationEdges(); e.hasMoreElements();) {

      Edge ed = (Edge) e.nextElement();

      // Lookup keys are built exactly as in the vertex pass, as decimal strings of the renumbered
      // ids.
      String sH = new StringBuffer().append("").append(ed.getSource().getId()).toString();
      Node sN = (Node) vertexToNodeTable.get(sH);

      String tH = new StringBuffer().append("").append(ed.getTarget().getId()).toString();
      Node tN = (Node) vertexToNodeTable.get(tH);

      // an edge of a vertex skipped above has no node at that end, and is skipped too
      if (sN == null || tN == null) continue;

      // Each connection is registered on both end nodes and on the map. Its graphical form joins
      // the graphical forms currently selected on the two nodes.
      con = new Connection(sN, tN, cw._v3CMap);

      sN.addOutgoingConnectionRef(con);
      tN.addIncomingConnectionRef(con);

      GraphicalConnection gcon = new GraphicalConnection(con);
      con.addGraphicalRepRef(cw._v3GCMap, gcon);

      gcon.setFirstGraphicalNodeRef((GraphicalNode) sN.getSelectedGraphicalRepRef());
      gcon.setSecondGraphicalNodeRef((GraphicalNode) tN.getSelectedGraphicalRepRef());

      StyleSheet ss = new StyleSheet();
      ss.put("nlk.base.graphicalconnection.direction", CONN_DIR);
      ss.put("nlk.base.graphicalconnection.line.style", CONN_STL);
      ss.put("nlk.base.graphicalconnection.line.color", CONN_COLOR);
      gcon.setStyleSheet(ss);

      cw._v3CMap.addConnectionRef(con);

      // Bend points from the edge object are shifted by the same margins as node centres, so they
      // stay aligned with the nodes.
      RestoreInfoEdge edgeHvi = (RestoreInfoEdge) ed.getEdgeObject();
      if (edgeHvi != null) {

        Enumeration bpe = edgeHvi.getPoints();
        while (bpe.hasMoreElements()) {

          Point bp = (Point) bpe.nextElement();

          // A control point that cannot be added is dropped, and the remaining points are still
          // processed.
          try {
            cp = new ExtPoint(MAP_MARGIN_LEFT + bp.x, MAP_MARGIN_TOP + bp.y);
            gcon.addControlPointRef(cp);
          } catch (Exception sxcp) {
          }
        }
      }

    }

    // One timestamp object is used for both the added and modified times, so a fresh map shows
    // equal times.
    ExtDate curr = new ExtDate();
    cw._v3CMap.getResourceInfoRef().setTimeResourceAddedRef(curr);
    cw._v3CMap.getResourceInfoRef().setTimeResourceModifiedRef(curr);

    return cw;

  }

  /**
   * Writes the concept map to dir, a separator, the resource name and the map extension, replacing
   * any file there. It returns the written file's length in bytes, read after the stream is
   * closed.
   */
  public long saveToDisk(String dir) throws Exception {

    String cMapName = _v3CMap.getResourceInfoRef().getResourceName();

    String pathName = new StringBuffer().
      append(dir).append(FPS).
      append(cMapName).append(V3CMAP_EXT).
      toString();

    SerializingObjectFreezer sof = null;
    FileOutputStream fos = new FileOutputStream(pathName, false);

    try {
      sof = new SerializingObjectFreezer(fos);

      sof.saveObjectAsNew(_v3CMap);
    } finally {
      // The stream is closed even when serializing fails, and the exception still reaches the
      // caller.
      fos.close();
    }

    return (new File(pathName)).length();
  }

  /**
   * Number of exceptions caught during the most recent CMapWFromGraph call.
   */
  public static int getXcpCount() {
    return _xcpCount;
  }

  /**
   * Number of errors caught during the most recent CMapWFromGraph call.
   */
  public static int getErrCount() {
    return _errCount;
  }

  public ResourceInfo getCMapResInfo() {
    return _v3CMap.getResourceInfoRef();
  }

  public ConceptMap getCMap() {
    return _v3CMap;
  }

  public GraphicalConceptMap getGraphicalCMap() {
    return _v3GCMap;
  }

}
