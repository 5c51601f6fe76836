/*
 * Keeps an in-memory DOM of an XML profile file, one helper per working directory, and rewrites
 * the whole file after each mutating call. Callers address elements by slash-separated key paths
 * such as servers/S12, which resolveElement walks from the root element, optionally creating
 * missing steps; the key, attribute and child accessors all go through it. Server logins are
 * stored as principal elements holding userid and password children. On load, a file whose servers
 * hold principals children in the older layout is rebuilt into this layout with passwords passed
 * through PKIParams.encryptPassword. getPrincipals reads them back decrypted and appends a guest
 * pair.
 */
package nlk.acl.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nlk.base.ObjectId;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import us.ihmc.net.ssl.PKIParams;

/**
* The XmlProfileHelper class is a helper class for the how profiles
* are persisited to and from xml as well as reading from init. parsed
* xml data.
*
*/
public
class XmlProfileHelper
{
    /**
     * The parsed profile; every lookup and mutation works on this tree, and persistChange
     * serializes it whole.
     */
    private Document _doc;
    private String _cwd;
    /**
     * Target of every persistChange write; the file may not exist until the first write.
     */
    private File _file;
    /**
     * Maps the working-directory string to its helper so each directory shares one instance;
     * created lazily by getXmlProfileHelper.
     */
    private static Hashtable _instances;

    /**
    * Loads the profile from the working directory, converting it
    * from the old format if needed.
    */
    protected
    XmlProfileHelper(String cwd) {
        String me = "XmlProfileHelper::<init>: ";
        _cwd = cwd;

        System.out.println(me+"Look for "+ACCOUNTS_FILENAME+" in "+ _cwd);

        try {
            // resetAccountsProfile deletes this same path, so a reset helper starts from the empty
            // document.
            _file = new File(_cwd+File.separator+ACCOUNTS_FILENAME);
            String xmlContents;
            if (_file.exists()) {
                FileInputStream is = null;

                is = new FileInputStream(_file);
                // The whole file is read into one buffer sized from its length, then decoded with
                // the platform default charset.
                byte[] bytes = new byte[(int)_file.length()];
                try {
                    is.read(bytes);
                } finally {
                    // Closing in finally releases the stream even when read throws.
                    is.close();
                }
                xmlContents = new String(bytes);
            } else {
                // A missing file starts as a bare xmlconfig root, so later lookups return null or
                // empty results rather than failing.
                xmlContents = EMPTY_DOC_STR;

            }
            _doc = buildDoc(xmlContents);

            System.out.println(me + "Checking the xmlconfig.xml file.");
            if (oldFormat()) {

                System.out.println(me +
                    "The xmlconfig.xml file is in the old format; must convert it to the new format.");

                // convertToNewFormat reads the current _doc through getContainingKeys, so _doc is
                // only replaced once the new tree is complete.
                _doc = convertToNewFormat();
                // Writing right away means the next load finds the new layout and does not convert
                // or encrypt the passwords again.
                persistChange();
            }
            else {
                System.out.println(me +
                    "The xmlconfig.xml file is in the new format already.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A file that cannot be read or parsed is taken as missing: the empty document.
            if (_doc == null) {
                // _doc is already set when parsing succeeded but conversion threw; in that case
                // the parsed old-layout tree is kept as is.
                try {
                    _doc = buildDoc(EMPTY_DOC_STR);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
    }

    private static Document buildDoc(String contents)
        throws Exception
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // Entity references stay as reference nodes in the tree instead of being replaced by their
      // text.
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      // Parse errors propagate to the caller; the constructor catches them and falls back to the
      // empty document.
      return builder.parse(new ByteArrayInputStream(contents.getBytes()));
    }

    /**
     * Returns true as soon as any child of servers has a principals element with at least one
     * element child, and false otherwise, including when there is no servers element. Example:
     * <servers><S1><principals><alice>pw</alice></principals></S1></servers> gives true at S1.
     */
    private boolean oldFormat() {
        String me = "XmlProfileHelper::oldFormat: ";
        // ret never changes, so the early return yields true and the return after the loop yields
        // false.
        boolean ret = true;

        Vector elems = getContainingKeys("servers/");

        int sz = elems.size();
        for(int i = 0; i < sz; i++) {
          String server = (String) elems.elementAt(i);

          Vector userids = getContainingKeys("servers/"+server +"/principals/");
          if (userids.size() > 0) {
              return ret; // found a server with a userid
          }
        }

        return !ret;
    }

    /**
     * Builds a fresh document with one element per old server name under a new servers element,
     * each holding one principal per old entry. Example: old
     * <S1><principals><alice>pw</alice></principals></S1> becomes
     * <S1><principal><userid>alice</userid><password>(encrypted pw)</password></principal></S1>; a
     * server without entries still gets an empty element.
     */
    private Document convertToNewFormat()
        throws Exception
    {
        Document newDoc =buildDoc(EMPTY_DOC_STR);
        Element servs =newDoc.createElement("servers");

        Vector elems = getContainingKeys("servers/");

        int sz = elems.size();
        for(int i = 0; i < sz; i++) {
          String server = (String) elems.elementAt(i);
          Element serv =newDoc.createElement(server);

          // Each pair is [element name, text], so index 0 is the userid and index 1 the stored
          // plain password.
          Vector princs = oldGetPrincipals("servers/"+server +"/principals/");
          for (int j = 0; j < princs.size(); j++) {
              Vector princInfo = (Vector)princs.elementAt(j);
              String userid = (String)princInfo.elementAt(0);
              String password = (String)princInfo.elementAt(1);
              Element princ =newDoc.createElement("principal");
              Element jid =newDoc.createElement("userid");
              Element pw =newDoc.createElement("password");
              Text jidv =newDoc.createTextNode(userid);
              // Old entries hold plain passwords; encrypting them here lets getPrincipals decrypt
              // them like the ones added through addPrincipal.
              Text pwv =newDoc.createTextNode(PKIParams.encryptPassword(password));
              jid.appendChild(jidv);
              pw.appendChild(pwv);
              princ.appendChild(jid);
              princ.appendChild(pw);
              serv.appendChild(princ);
          }
          servs.appendChild(serv);
        }

        // Only servers and their principals are carried into the new document; other content of
        // the old root is not copied.
        newDoc.getDocumentElement().appendChild(servs);

        return newDoc;

      }


    /**
    * Resets the xmlchop profile and clears its local copy of the data
    */
    public static
    XmlProfileHelper resetAccountsProfile(String cwd)
    {
        // resetAccountsProfile throws the same NullPointerException as getXmlProfileHelper for a
        // null directory.
        if (cwd == null) {
            throw new NullPointerException("workingDirectory");
        }

        // Dropping the cached helper and deleting the file before the lookup makes the constructor
        // find no file and start from the empty document.
        if (_instances != null) {
            _instances.remove(cwd);
        }

        File file = new File(cwd+File.separator+ACCOUNTS_FILENAME);
        file.delete();

        return getXmlProfileHelper(cwd);
    }

    /**
    * Returns the profile helper for the given working directory,
    * creating it on first use.
    */
    public static synchronized
    XmlProfileHelper getXmlProfileHelper(String cwd)
    {
        if (cwd == null) {
            throw new NullPointerException("workingDirectory");
        }

        // The static lock makes concurrent first calls for one directory build a single helper;
        // keys are exact strings, so two spellings of the same directory get separate helpers.
        if (_instances == null) {
            _instances = new Hashtable();
        }

        if (!_instances.containsKey(cwd)) {
            _instances.put(cwd, new XmlProfileHelper(cwd));
        }

        return (XmlProfileHelper)_instances.get(cwd);
    }

    /**
    * Method to insert userid and password on the specified key
    * path if it location does not exist creates it. The
    * userid and password is set as a child on key path.
    */
    public synchronized void
    setUseridPassword(String serverId, String userid, String password)
    {
        String me = "XmlProfileHelper::setUseridPassword: ";
        // found marks an identical existing pair; serv keeps the matched server element so a new
        // principal goes under it.
        boolean found = false;
        Element serv = null;

        // Server children of the first servers element are matched by exact, case-sensitive
        // element name against serverId.
        Vector servs = getContainingElements("servers/");
        Enumeration e = servs.elements();
        while(e.hasMoreElements()) {
          Element checkServ = (Element)e.nextElement();
          if (checkServ.getNodeName().equals(serverId)) {
              serv = checkServ;

              // Loop through each principal userid, password pair
              // and given key if userid and password is the same we
              // don't do anything

              Vector vals = getContainingElements("servers/"+serverId + "/");
              // vals holds the principal elements of the matched server, each compared against the
              // requested pair.
              for (int j = 0; j < vals.size(); j++) {
                  Node val = (Node)vals.elementAt(j);
                  if (val.getNodeType() == Node.ELEMENT_NODE) {

                      NodeList kids = val.getChildNodes();
                      Node useridNode = null;
                      Node passwordNode = null;
                      // If a principal holds several userid or password children, the last of each
                      // is used.
                      for (int k = 0; k < kids.getLength(); k++) {
                          Node item = kids.item(k);
                          if (item.getNodeType() == Node.ELEMENT_NODE) {
                              if (item.getNodeName().equals("userid")) {
                                  useridNode = item;
                              }
                              else if (item.getNodeName().equals("password")) {
                                  passwordNode = item;
                              }
                          }
                      }

                      // Each principal is expected to carry non-empty userid and password
                      // children, since their first child nodes are read directly.
                      Node u = useridNode.getFirstChild();
                      Node p = passwordNode.getFirstChild();

                      // The password is compared with the stored text as given; addPrincipal
                      // passes the encrypted form, so a match needs the stored text to equal it
                      // exactly.
                      if (u.getNodeValue().equals(userid) &&
                          p.getNodeValue().equals(password)) {
                          found = true;
                          break;
                      }
                  }
                  else {
                      System.out.println(me + "Didn't expect principalNode of type " +
                      getNodeType(val.getNodeType()) + " because this is not type Element.ELEMENT_NODE");
                  }
              } // for vals
              // Only the first server with a matching name is examined, whether or not a pair
              // matched.
              break;
          } // server match
        } // loop servers

      if (found) {
          return;
      }
      else if (serv == null) {
          // With create set, resolveElement adds servers and the server element where missing.
          serv = resolveElement("servers/"+serverId, true);
      }

      // A new principal is appended, so the same userid with a different password adds a second
      // entry rather than replacing the first.
      Element prin = _doc.createElement("principal");
      Element jid = _doc.createElement("userid");
      jid.appendChild(_doc.createTextNode(userid));
      Element pw = _doc.createElement("password");
      pw.appendChild(_doc.createTextNode(password));

      prin.appendChild(jid);
      prin.appendChild(pw);
      serv.appendChild(prin);

      // The file is written only when a principal was added; the found case returns first.
      persistChange();
    }

    /**
    * Method to gets the value of a key entry specified by the path
    * parameter.
    *
    * @return String - the value of the key
    */
    public synchronized String
    getKeyEntry(String key)
    {
        if (key == null) {
            throw new NullPointerException("key");
        }

        // Returns the first child's text, or null when the path or text is missing; resolveNode
        // throws IllegalArgumentException when that child is not text, as for key a in
        // <a><b/></a>.
        Node n = resolveNode(key, false);
        return n == null ? null : n.getNodeValue();
    }

    /**
    * Method to remove a key entry specified by the path
    * parameter.
    */
    public synchronized void
    removeKeyEntry(String key)
    {
        if (key == null) {
            throw new NullPointerException("key");
        }
        // Only the first element the path resolves to is removed, along with its whole subtree.
        Element node = resolveElement(key, false);
        if (node != null) {
            node.getParentNode().removeChild(node);
        }
        // The file is rewritten even when the path did not exist and nothing changed.
        persistChange();
    }


    /**
    * Method to gets the children nodes of the specified key entry location.
    *
    * @return Vector - the children of the key
    */
    public synchronized Vector
    getContainingKeys(String key)
    {

        if (key == null) {
            throw new NullPointerException("key");
        }
        Vector ret = new Vector();

        // Only element children are listed, in document order with duplicates kept; a missing path
        // gives an empty Vector, not null.
        Element node =  resolveElement(key, false);
        if (node != null) {
            NodeList kids = node.getChildNodes();
            for (int i = 0; i < kids.getLength(); i++) {
                Node item = kids.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    ret.addElement(item.getNodeName());
                }
            }
        }
        return ret;

    }

    /*
     * Return a string format for the server id, strip off everything up
     * to the last colon and make sure it starts with an "S" or "C".
     */

    private String getServerIdStr(ObjectId serverId) {

            // Example: "abc:1234" becomes "1234", then "S1234", while "x:c99" stays "c99". An
            // empty remainder, as for "abc:", makes charAt(0) throw
            // StringIndexOutOfBoundsException.
            String servStr = serverId.toString();
            int pos = servStr.lastIndexOf(':');
            if(pos >= 0) {
              servStr = servStr.substring(pos+1);
            }

            char servCh = servStr.charAt(0);
            if(servCh != 'S' && servCh != 's' &&
               servCh != 'C' && servCh != 'c') {
                // The result becomes an element name, and XML element names cannot begin with a
                // digit, so a leading letter keeps numeric IDs usable.
                servStr = "S"+servStr;
            }
            return servStr;
    }

    /**
    * Adds a principal with its password encrypted for the given server.
    */
    public synchronized void
    addPrincipal(String userId, String password, ObjectId server) {

        // Encryption happens before storage, so the file holds only the encrypted form, and
        // setUseridPassword's duplicate check compares against that form.
        setUseridPassword(getServerIdStr(server), userId, PKIParams.encryptPassword(password));
    }

    /**
    * Returns the userid/password pairs stored for the given server,
    * followed by a guest entry.
    *
    * @return Vector - vectors of userid and decrypted password
    */
    public synchronized Vector
    getPrincipals(ObjectId server)
    {
        String me = "XmlProfileHelper::getPrincipals ("+server+"): ";

        if (server == null) {
            throw new NullPointerException("serverId");
        }

        // The same ID mapping as addPrincipal is applied, so lookups find the element that
        // addPrincipal created.
        String serverId = getServerIdStr(server);

        Vector vals = getContainingElements("servers/"+serverId + "/");
        Vector ret = new Vector();

        for (int i = 0; i < vals.size(); i++) {

          Node val = (Node)vals.elementAt(i);
          if (val.getNodeType() == Node.ELEMENT_NODE) {

            NodeList kids = val.getChildNodes();
            Node useridNode = null;
            Node passwordNode = null;
            for (int j = 0; j < kids.getLength(); j++) {
                Node item = kids.item(j);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    if (item.getNodeName().equals("userid")) {
                        useridNode = item;
                    }
                    else if (item.getNodeName().equals("password")) {
                        passwordNode = item;
                    }
                }
            }

            Vector pair = new Vector();
            // Each principal must hold non-empty userid and password children, since their first
            // children are read directly.
            Node u = useridNode.getFirstChild();
            Node p = passwordNode.getFirstChild();
            pair.addElement(u.getNodeValue());
            String password = PKIParams.decryptPassword(p.getNodeValue());

            pair.addElement(password);
            ret.addElement(pair);
          }
          else {
              System.out.println(me + "Didn't expect principalNode of type " +
              getNodeType(val.getNodeType()) + " because this is not type Element.ELEMENT_NODE");
          }

        }

        // The guest pair is appended after any stored pairs, so an unknown server yields just
        // [guest, guest] and the result is never empty.
        Vector guest = new Vector();
        guest.addElement("guest");
        guest.addElement("guest");

        ret.addElement(guest);

        return ret;
    }

    private synchronized Vector
    oldGetPrincipals(String key)
    {

        if (key == null) {
            throw new NullPointerException("key");
        }

        Element node =  resolveElement(key, false);
        Vector ret = new Vector();

        if (node != null) {
            NodeList kids = node.getChildNodes();
            for (int i = 0; i < kids.getLength(); i++) {
                Node item = kids.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    // Only entries whose first child is text are kept;
                    // <principals><alice>pw</alice></principals> yields [[alice, pw]].
                    Node child = item.getFirstChild();
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        Vector pair = new Vector();
                        pair.addElement(item.getNodeName());
                        pair.addElement(child.getNodeValue());
                        ret.addElement(pair);
                    }
                }
            }
        }
        return ret;
    }

    /**
    * Method to gets the children elements of the specified key entry location.
    *
    * @return Vector - the children elements of the key entry
    */
    public synchronized Vector
    getContainingElements(String key)
    {

        if (key == null) {
            throw new NullPointerException("key");
        }

        // Like getContainingKeys, but returns the live Element nodes, so callers such as
        // setUseridPassword change the tree directly through them.
        Element node =  resolveElement(key, false);
        Vector ret = new Vector();

        if (node != null) {
            NodeList kids = node.getChildNodes();
            for (int i = 0; i < kids.getLength(); i++) {
                Node item = kids.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    ret.addElement(item);
                }
            }
        }

        return ret;

    }

    public synchronized void
    setAttributeOnKey(String key, String attr, String val)
    {
        if (key == null) {
            throw new NullPointerException("key");
        }
        if (attr == null) {
            throw new NullPointerException("attr");
        }
        if (val == null) {
            throw new NullPointerException("value");
        }

        // The path is created where missing, and setNamedItem replaces any existing attribute of
        // the same name.
        Element node = resolveElement(key, true);
        Attr xmlAttr = _doc.createAttribute(attr);
        xmlAttr.setValue(val);
        node.getAttributes().setNamedItem(xmlAttr);
        persistChange();
    }

    /**
    * Method to get the attribute value of a specified key entry.
    *
    * @return String - the string attribute value on the key.
    */
    public synchronized String
    getAttributeOnKey(String key, String attr) {

        if (key == null) {
            throw new NullPointerException("key");
        }
        if (attr == null) {
            throw new NullPointerException("attr");
        }

       String ret = null;
       // Returns null for a missing path or attribute; unlike setAttributeOnKey it never creates
       // elements.
       Element node = resolveElement(key, false);
       if (node != null) {
           Node attrNode = node.getAttributes().getNamedItem(attr);
           if (attrNode != null) {
               ret = attrNode.getNodeValue();
           }
       }
       return ret;
    }

    /**
    * Method to remove the attribute entry specified by the path
    * parameter.
    *
    * @param String key the key path to remove
    * @param String attr the attribute name on the keypath
    */
    public synchronized void
    removeAttributeOnKey(String key, String attr)
    {
        if (key == null) {
            throw new NullPointerException("key");
        }
        if (attr == null) {
            throw new NullPointerException("attr");
        }

       Element node = resolveElement(key, false);
       if (node != null) {
           Node attrnode = node.getAttributes().getNamedItem(attr);
           if (attrnode != null) {
               // The presence check avoids removeNamedItem's NOT_FOUND_ERR; the catch discards any
               // other DOM exception.
               try {
                   node.getAttributes().removeNamedItem(attr);
               } catch (Exception e) {}
           }
       }

       // The file is rewritten even when no attribute was removed.
       persistChange();
    }

    public static String
    pprint(Document doc)
    {
        // now transform XML doc to pretty print and out stream

        if (doc == null) {
            throw new NullPointerException("doc");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            // INDENT asks the transformer to add line breaks and indentation; on error the
            // exception is printed and whatever was written, possibly an empty string, is
            // returned.
            transformer.setOutputProperty(OutputKeys.INDENT,"yes");
            transformer.transform(new DOMSource(doc), new StreamResult(baos));
        }
        catch (Exception e) {System.out.println(e);}

        return baos.toString();
    }

    public String
    pprint()
    {
        // now transform XML doc to pretty print and out stream
        return pprint(_doc);
    }

    /**
     * StringTokenizer skips empty tokens, so "servers", "servers/" and "/servers/" resolve alike;
     * an empty path makes nextToken throw NoSuchElementException.
     */
    private Element
    resolveElement(String path, boolean create)
    {
        Element up =  _doc.getDocumentElement();

        StringTokenizer st = new StringTokenizer(path, "/");
        String k = st.nextToken();

        Element ret = null;

        // getElementsByTagName searches all descendants, not only direct children, so each step
        // takes the first match at any depth in document order.
        NodeList nl = up.getElementsByTagName(k);
        if (nl.getLength() > 0) {
            ret = (Element)nl.item(0);
        }
        if (ret == null && create) {
            ret =  _doc.createElement(k);
            // A created step is appended as a direct child of the previous step, so later lookups
            // along the same path find it.
            up.appendChild(ret);
        } else if (ret == null && !create) {
            return null;
        }

        up = ret;
        // Resetting ret keeps a match from the previous step from being reused when the next token
        // is absent.
        ret = null;
        while (st.hasMoreTokens()) {

            k = st.nextToken();

            nl = up.getElementsByTagName(k);
            if (nl.getLength() > 0) {
                ret = (Element)nl.item(0);
            }
            if (ret == null && create) {
                ret = _doc.createElement(k);
                up.appendChild(ret);
            } else if (ret == null && !create) {
                return null;
            }
            up = ret;
            ret = null;
        }

        return up;
    }

    private Node
    resolveNode(String key, boolean create)
    {
        Element node = resolveElement(key, create);
        if (node == null) {
            return null;
        }

        // The element's first child must be text; with create, an empty text node is added to an
        // element that has no children.
        Node retnode = node.getFirstChild();
        if (retnode == null) {
            if (create) {
                retnode = _doc.createTextNode("");
                node.appendChild(retnode);
            }
            else {
                return null;
            }

        } else if (retnode.getNodeType() != Node.TEXT_NODE) {
            throw new IllegalArgumentException();
        }
        return retnode;
    }


    private void
    persistChange()
    {
        FileOutputStream fos;
        try {
            // The whole file is rewritten from pprint each time, encoded with the platform default
            // charset; any failure is dropped, leaving the tree changed in memory but not on disk.
            fos = new FileOutputStream(_file);
            try {
                fos.write(pprint().getBytes());
            } finally {
                fos.close();
            }
        } catch (Exception e) {}
    }

    /**
     * The name of the DOM Node type constant of that value, from ELEMENT_NODE to NOTATION_NODE.
     */
    public static String getNodeType(short t) {
      switch (t) {
        case Node.ELEMENT_NODE:
          return "ELEMENT_NODE";
        case Node.ATTRIBUTE_NODE:
          return "ATTRIBUTE_NODE";
        case Node.TEXT_NODE:
          return "TEXT_NODE";
        case Node.CDATA_SECTION_NODE:
          return "CDATA_SECTION_NODE";
        case Node.ENTITY_REFERENCE_NODE:
          return "ENTITY_REFERENCE_NODE";
        case Node.ENTITY_NODE:
          return "ENTITY_NODE";
        case Node.PROCESSING_INSTRUCTION_NODE:
          return "PROCESSING_INSTRUCTION_NODE";
        case Node.COMMENT_NODE:
          return "COMMENT_NODE";
        case Node.DOCUMENT_NODE:
          return "DOCUMENT_NODE";
        case Node.DOCUMENT_TYPE_NODE:
          return "DOCUMENT_TYPE_NODE";
        case Node.DOCUMENT_FRAGMENT_NODE:
          return "DOCUMENT_FRAGMENT_NODE";
        case Node.NOTATION_NODE:
          return "NOTATION_NODE";
        default:
          // Values outside the twelve constants, such as 13, give "UNKNOWN_NODE_TYPE (13)".
          return "UNKNOWN_NODE_TYPE ("+t+")";
      }
    }

    /**
     * Name of the profile file inside each working directory; the constructor and
     * resetAccountsProfile both build its path from it.
     */
    private static String ACCOUNTS_FILENAME = "xmlconfig.xml";
    /**
     * Used for a missing or unreadable file and as the start of a converted document; its
     * xmlconfig root is where resolveElement begins every walk.
     */
    private static String EMPTY_DOC_STR = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
                                          "<xmlconfig/>";


}
