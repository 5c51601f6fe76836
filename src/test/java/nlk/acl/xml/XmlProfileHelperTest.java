/*
 * Writes an older profile layout into a temporary working directory and loads it through
 * XmlProfileHelper. The file on disk is rewritten with principal elements and without the plain
 * password, yet getPrincipals returns it in clear with guest, guest appended. Adding a principal
 * twice keeps one entry. A helper made over the same folder spelled with a trailing "." is a
 * different instance that reads what h stored. resetAccountsProfile deletes the file and leaves
 * only the guest account.
 */
package nlk.acl.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import nlk.base.ObjectId;

import org.junit.Test;

/** R11: the account profile of a working directory. */
public class XmlProfileHelperTest {

    @Test
    public void oldProfileConvertedAndAccountsListedDecrypted() throws Exception {
        File dir = Files.createTempDirectory("profile").toFile();
        File file = new File(dir, "xmlconfig.xml");
        FileOutputStream out = new FileOutputStream(file);
        out.write("<xmlconfig><servers><S1><principals><bob>pw1</bob></principals></S1><S2><principals/></S2></servers></xmlconfig>".getBytes());
        out.close();
        XmlProfileHelper h = XmlProfileHelper.getXmlProfileHelper(dir.getPath());
        String stored = new String(Files.readAllBytes(file.toPath()));
        assertTrue(stored.contains("<principal>"));
        assertFalse(stored.contains("pw1"));
        assertEquals("[[bob, pw1], [guest, guest]]", h.getPrincipals(new ObjectId("host:1")).toString());
        ObjectId server = new ObjectId("host:7:C9");
        h.addPrincipal("amy", "secret", server);
        h.addPrincipal("amy", "secret", server);
        h.addPrincipal("bob", "pw1", new ObjectId("S1"));
        assertEquals("[[amy, secret], [guest, guest]]", h.getPrincipals(server).toString());
        // The path with "." differs from the first, so the helper returned is not h and rereads
        // the file.
        XmlProfileHelper reread = XmlProfileHelper.getXmlProfileHelper(dir.getPath() + File.separator + ".");
        assertNotSame(h, reread);
        assertEquals("[[bob, pw1], [guest, guest]]", reread.getPrincipals(new ObjectId("S1")).toString());
        assertEquals("amy", reread.getKeyEntry("servers/C9/principal/userid"));
        assertNull(reread.getKeyEntry("servers/C9/nothing"));
        reread.setAttributeOnKey("prefs/view", "mode", "tree");
        assertEquals("tree", reread.getAttributeOnKey("prefs/view", "mode"));
        assertEquals("[principal]", reread.getContainingKeys("servers/C9").toString());
        // After the reset the profile file is gone and any server lists only guest.
        h = XmlProfileHelper.resetAccountsProfile(dir.getPath());
        assertFalse(file.exists());
        assertEquals("[[guest, guest]]", h.getPrincipals(server).toString());
    }
}
