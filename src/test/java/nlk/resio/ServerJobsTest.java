/*
 * Tests each request of a place (R1-R10) end to end: a ServerApp is started once on loopback over
 * a temporary place holding Docs/readme.txt, and every request goes through RequestSender as a
 * Hashtable of a function name and key/value pairs. The static fields set in startServer (port,
 * root, Docs and readme ids) are shared by all tests, and each test that changes the tree works in
 * its own folder under the root so that tests don't depend on each other's order. Helper methods
 * wrap the common request sequences, such as begin/writePart/done for saving and
 * reader/read/release for reading. Two last tests drive RequestSender directly against silent,
 * stalled and closed sockets.
 */
package nlk.resio;

import static org.junit.Assert.*;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.io.RequestListener;
import edu.cyverix.io.RequestSender;
import edu.cyverix.io.RequestToken;
import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.server.exception.ServiceXcp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Vector;

import mailsink.MailSink;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.resio.ResioXcp;

import org.junit.BeforeClass;
import us.ihmc.net.HCISocketCreator;
import org.junit.Test;

/** The requests of a place (R1-R10), each through RequestSender to a ServerApp on loopback. */
public class ServerJobsTest {
    /**
     * _dir is the temporary place root holding server.properties and the place tree; _mailDir is
     * where MailSink stores the mails it receives, read by r8.
     */
    static File _dir, _mailDir;
    /**
     * Read back from the started server socket, because server.properties asks for port 0 and so
     * an ephemeral port.
     */
    static int _port;
    /**
     * Two distinct client ids, so that lock ownership and lock conflicts can be tested between two
     * clients that use the same accounts.
     */
    static final ObjectId CLIENT_A = new ObjectId(), CLIENT_B = new ObjectId();
    /**
     * Each is a one-entry accounts list of an account/password pair, the form sent as
     * accounts.list with every request.
     */
    static final Vector ADMIN = accounts("admin", "admin"), BOB = accounts("bob", "bobpw"), GUEST = accounts("guest", "guest");
    /**
     * Set once in startServer from the server's own answers, so tests don't hard-code ids.
     */
    static ObjectId _root, _docs, _readme;

    @BeforeClass
    public static void startServer() throws Exception {
        // MailSink listens on port 0, and its real port is written into mail.port. The
        // lock.timeout of 1500 is what r5 waits out with its 1700 ms sleep.
        _dir = Files.createTempDirectory("place").toFile();
        _mailDir = new File(_dir, "mail");
        ServerSocket mail = MailSink.start(0, _mailDir);
        write(new File(_dir, "server.properties"), "server.port=0\nlock.timeout=1500\nmail.host=localhost\nmail.port=" + mail.getLocalPort() + "\n");
        new File(_dir, "place/Docs").mkdirs();
        write(new File(_dir, "place/Docs/readme.txt"), "hello place");
        _port = ServerApp.start(_dir).getLocalPort();
        // The file is opened in append mode (true), so the entries the server already has stay.
        // Each line is account:password:email:friendly name; r7 looks up "Ann Notes" and searches
        // by email, and r8 expects bob's password in the mail.
        FileWriter w = new FileWriter(new File(_dir, "place/.nlk/users.txt"), true);
        w.write("bob:bobpw:bob@example.org:Bob Builder\nann:annpw:ann@example.org:Ann Notes\n");
        w.close();
        // The ids are looked up through the server as admin: first the root, then Docs in the
        // root's TOC, then readme.txt in Docs.
        _root = (ObjectId) call(ADMIN, "getRootFolderId");
        _docs = find(_root, "Docs").getResourceId();
        _readme = find(_docs, "readme.txt").getResourceId();
    }

    static void write(File f, String s) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(s.getBytes("UTF-8"));
        out.close();
    }

    static Vector accounts(String account, String password) {
        Vector pair = new Vector();
        pair.add(account);
        pair.add(password);
        Vector ret = new Vector();
        ret.add(pair);
        return ret;
    }

    /**
     * kv[0] is the function name and the rest alternate key, value. An empty kv, or a key with no
     * value after it, throws ArrayIndexOutOfBoundsException. Client id and accounts are added
     * after the ServiceRequest is built, under the keys client.id and accounts.list.
     */
    static ServiceRequest request(ObjectId client, Vector accounts, int version, Object... kv) {
        Hashtable h = new Hashtable();
        h.put("function.name", kv[0]);
        for (int i = 1; i < kv.length; i += 2)
            h.put(kv[i], kv[i + 1]);
        ServiceRequest r = new ServiceRequest(h, version);
        r.put("client.id", client);
        r.put("accounts.list", accounts);
        return r;
    }

    static Object call(ObjectId client, Vector accounts, Object... kv) throws GenericXcp {
        return RequestSender.sendServiceRequest("127.0.0.1", _port, "Resource", request(client, accounts, 5, kv));
    }

    static Object call(Vector accounts, Object... kv) throws GenericXcp {
        return call(CLIENT_A, accounts, kv);
    }

    /** The code of the ResioXcp the request fails with. */
    static int code(ObjectId client, Vector accounts, Object... kv) {
        try {
            call(client, accounts, kv);
        } catch (GenericXcp e) {
            // The cast expects the server's failure to arrive as a ResioXcp; any other GenericXcp
            // would surface as a ClassCastException instead of a code.
            return ((ResioXcp) e).getCode();
        }
        fail("no failure");
        // Never reached, because fail throws AssertionError; the return is only there so the
        // method compiles.
        return 0;
    }

    static int code(Vector accounts, Object... kv) {
        return code(CLIENT_A, accounts, kv);
    }

    /**
     * Scans the folder's TOC as admin and returns the first entry whose name matches exactly, or
     * null when there is none. r4 uses the null to show that an uncommitted write is not listed
     * yet.
     */
    static ResourceInfo find(ObjectId folder, String name) throws GenericXcp {
        Vector toc = (Vector) call(ADMIN, "getFolderTOC", "folder.id", folder);
        for (int i = 0; i < toc.size(); i++)
            if (((ResourceInfo) toc.get(i)).getResourceName().equals(name))
                return (ResourceInfo) toc.get(i);
        return null;
    }

    static ResourceInfo folder(ObjectId parent, String name) throws GenericXcp {
        return (ResourceInfo) call(ADMIN, "createFolder", "folder.id", parent, "resource.info", new ResourceInfo(name, "", "", "", ProjectManager.FOLDER_TYPE));
    }

    /**
     * Saves in three steps on one WriteToken: begin in the folder, write the text into the default
     * part "", then doneWritingResource commits it and returns the new resource's info.
     */
    static ResourceInfo save(ObjectId folder, String name, String text) throws GenericXcp {
        WriteToken t = (WriteToken) call(ADMIN, "BeginWritingResource", "folder.id", folder, "resource.info", new ResourceInfo(name, "", "", "", new MIMEType("text/plain")));
        call(ADMIN, "writePart", "write.token", t, "part.name", "", "mime.typeStr", "text/plain", "data", text.getBytes());
        return (ResourceInfo) call(ADMIN, "doneWritingResource", "write.token", t);
    }

    /**
     * Opens a reader on the default part, reads with no len (the whole rest), then releases the
     * token so it isn't left open on the server.
     */
    static String read(ObjectId id) throws GenericXcp {
        ResourceReader r = (ResourceReader) call(ADMIN, "GetResourceReader", "resource.id", id);
        String ret = new String((byte[]) call(ADMIN, "readResourceBytes", "token.id", r.getTokenId()));
        call(ADMIN, "releaseResourceToken", "token.id", r.getTokenId());
        return ret;
    }

    @Test
    public void r1Browse() throws Exception {
        ResourceInfo root = (ResourceInfo) call(ADMIN, "getRootResourceInfo");
        assertEquals(_root, root.getResourceId());
        assertEquals(_root, ((ResourceInfo) call(GUEST, "getResourceInfo", "resource.id", _root)).getResourceId());
        Vector toc = (Vector) call(GUEST, "getRootFolderTOC");
        assertTrue(toc.toString().contains("Docs"));
        ResourceInfo ri = (ResourceInfo) call(GUEST, "getResourceInfo", "resource.id", _readme);
        assertEquals("readme.txt", ri.getResourceName());
        // "hello place" is 5 + 1 + 5 = 11 bytes, so both the size and the length of the default
        // part "" are 11.
        assertEquals(11, ri.getResourceSize());
        Vector path = (Vector) call(GUEST, "getResourceInfoPathToResource", "resource.id", _readme);
        // The path runs from the root to the resource: root, Docs, readme.txt, so Docs sits at
        // index 1.
        assertEquals(3, path.size());
        assertEquals(_docs, ((ResourceInfo) path.get(1)).getResourceId());
        assertEquals(new Long(11), ((Hashtable) call(GUEST, "getResourceParts", "resource.id", _readme)).get(""));
        // getFolderTOC with no folder.id is refused with 39.
        assertEquals(39, code(GUEST, "getFolderTOC"));
    }

    @Test
    public void r2ManageFoldersAndResources() throws Exception {
        ObjectId f = folder(_root, "R2").getResourceId();
        ObjectId sub = folder(f, "sub").getResourceId();
        assertTrue(new File(_dir, "place/R2/sub").isDirectory());
        ObjectId a = save(f, "a.txt", "AAA").getResourceId();
        ResourceInfo copy = (ResourceInfo) call(ADMIN, "copyResource", "src.resource.id", a, "dst.folder.id", sub,
                "dst.resource.info", new ResourceInfo("b.txt", "", "", "", new MIMEType("text/plain")), "overwrite", Boolean.FALSE);
        assertEquals("AAA", read(copy.getResourceId()));
        // The move keeps the resource id: a is later renamed and read through the same id, and its
        // parent becomes sub.
        call(ADMIN, "moveResource", "src.resource.id", a, "dst.folder.id", sub, "overwrite", Boolean.FALSE);
        assertTrue(new File(_dir, "place/R2/sub/a.txt").exists());
        assertEquals(sub, ProjectManager.getParentId(a));
        // Renaming through setResourceInfo renames the file on disk (a.txt becomes c.txt) and
        // keeps the content and the id.
        call(ADMIN, "setResourceInfo", "resource.id", a, "resource.info", new ResourceInfo("c.txt", "", "", "", new MIMEType("text/plain")));
        assertEquals("AAA", read(a));
        assertTrue(new File(_dir, "place/R2/sub/c.txt").exists());
        call(ADMIN, "deleteResourceFromFolder", "resource.id", copy.getResourceId());
        assertFalse(new File(_dir, "place/R2/sub/b.txt").exists());
        // Bob may not delete the folder, but admin then can, and the directory is gone from disk.
        assertEquals(55, code(BOB, "deleteFolder", "resource.id", sub));
        call(ADMIN, "deleteFolder", "resource.id", sub);
        assertFalse(new File(_dir, "place/R2/sub").exists());
        assertEquals(55, code(GUEST, "createFolder", "folder.id", f, "resource.info", new ResourceInfo("x", "", "", "", ProjectManager.FOLDER_TYPE)));
    }

    @Test
    public void r3ReadResource() throws Exception {
        ResourceReader r = (ResourceReader) call(GUEST, "GetResourceReader", "resource.id", _readme, "part.name", "");
        assertEquals(new Long(11), call(GUEST, "getResourceLength", "token.id", r.getTokenId()));
        // len 5 reads "hello", and the read after it with no len continues at offset 5 and returns
        // the rest, " place", so the token keeps its position between calls.
        assertEquals("hello", new String((byte[]) call(GUEST, "readResourceBytes", "token.id", r.getTokenId(), "len", 5)));
        assertEquals(" place", new String((byte[]) call(GUEST, "readResourceBytes", "token.id", r.getTokenId())));
        call(GUEST, "releaseResourceToken", "token.id", r.getTokenId());
        // After release, the token id is refused with 39.
        assertEquals(39, code(GUEST, "getResourceLength", "token.id", r.getTokenId()));
        // An empty accounts list is refused with 55, even for reading.
        assertEquals(55, code(new Vector(), "GetResourceReader", "resource.id", _readme));
    }

    @Test
    public void r4WriteCommittedOnlyAtDone() throws Exception {
        ObjectId f = folder(_root, "R4").getResourceId();
        WriteToken t = (WriteToken) call(ADMIN, "BeginWritingResource", "folder.id", f, "resource.info", new ResourceInfo("w.txt", "", "", "", new MIMEType("text/plain")));
        call(ADMIN, "writePart", "write.token", t, "part.name", "", "mime.typeStr", "text/plain", "data", "one,".getBytes());
        // Writes bytes 1 to 3 of "xtwox", which is "two", onto the same token after "one,", so the
        // default part becomes "one,two".
        call(ADMIN, "writeResourceBytes", "token.id", t, "bytes", "xtwox".getBytes(), "offset", 1, "len", 3);
        call(ADMIN, "writePart", "write.token", t, "part.name", "Annotations", "mime.typeStr", "text/plain", "data", "note".getBytes());
        // Until doneWritingResource, the resource is neither in the TOC nor a file on disk.
        assertNull(find(f, "w.txt"));
        assertFalse(new File(_dir, "place/R4/w.txt").exists());
        ResourceInfo ri = (ResourceInfo) call(ADMIN, "doneWritingResource", "write.token", t);
        assertEquals("one,two", read(ri.getResourceId()));
        // The R4 folder's size is asserted as 1, the one resource it holds after the commit.
        assertEquals(1, find(_root, "R4").getResourceSize());
        Hashtable parts = (Hashtable) call(ADMIN, "getResourceParts", "resource.id", ri.getResourceId());
        // The Annotations part holds "note", which is 4 bytes.
        assertEquals(new Long(4), parts.get("Annotations"));
        // preserved.id makes the replacement keep the resource id, which the doneReplacingResource
        // result is checked against.
        t = (WriteToken) call(ADMIN, "beginReplacingResource", "folder.id", f, "resource.info", ri, "preserved.id", ri.getResourceId());
        call(ADMIN, "writePart", "write.token", t, "part.name", "cmap", "mime.typeStr", "text/plain", "data", "three".getBytes());
        Hashtable drop = new Hashtable();
        drop.put("Annotations", Boolean.TRUE);
        // parts.to.delete names the parts to drop by key. Here Annotations is removed, which the
        // getResourceParts check below confirms.
        assertEquals(ri.getResourceId(), ((ResourceInfo) call(ADMIN, "doneReplacingResource", "write.token", t, "parts.to.delete", drop)).getResourceId());
        // A second write under the existing name w.txt is refused with 41.
        assertEquals(41, code(ADMIN, "BeginWritingResource", "folder.id", f, "resource.info", new ResourceInfo("w.txt", "", "", "", new MIMEType("text/plain"))));
        assertEquals("three", read(ri.getResourceId()));
        assertNull(((Hashtable) call(ADMIN, "getResourceParts", "resource.id", ri.getResourceId())).get("Annotations"));
        // The replace token is refused with 39 after doneReplacingResource.
        assertEquals(39, code(ADMIN, "writePart", "write.token", t, "part.name", "", "mime.typeStr", "text/plain", "data", "x".getBytes()));
        assertEquals(55, code(GUEST, "BeginWritingResource", "folder.id", f, "resource.info", ri));
    }

    @Test
    public void r5LockRefusesSecondClientUntilReleaseOrTimeOut() throws Exception {
        ObjectId f = folder(_root, "R5").getResourceId();
        ObjectId id = save(f, "locked.txt", "L").getResourceId();
        ObjectId sid = new ObjectId("place");
        // sid is passed as server.id on each lock request of this test. The returned token records
        // CLIENT_A as the client holding the lock.
        LockToken a = (LockToken) call(CLIENT_A, ADMIN, "GetResourceLock", "resource.id", id, "lock.info", new LockInfo(), "server.id", sid);
        assertEquals(CLIENT_A, a.getLockInfo().getClientId());
        // While A holds the lock, B is refused with 53, even with the same admin account.
        assertEquals(53, code(CLIENT_B, ADMIN, "GetResourceLock", "resource.id", id, "lock.info", new LockInfo(), "server.id", sid));
        call(CLIENT_A, ADMIN, "ReleaseResourceLock", "lock.token", a);
        LockToken b = (LockToken) call(CLIENT_B, ADMIN, "GetResourceLock", "resource.id", id, "lock.info", new LockInfo(), "server.id", sid);
        // After B transfers the lock to A, B is refused with 53 again.
        call(CLIENT_B, ADMIN, "TransferResourceLock", "lock.token", b, "new.client.id", CLIENT_A);
        assertEquals(53, code(CLIENT_B, ADMIN, "GetResourceLock", "resource.id", id, "lock.info", new LockInfo(), "server.id", sid));
        // 1700 ms is more than the configured lock.timeout of 1500, so the lock held by A times
        // out and B can take it. The token B gets equals the one it had before.
        Thread.sleep(1700);
        LockToken b2 = (LockToken) call(CLIENT_B, ADMIN, "GetResourceLock", "resource.id", id, "lock.info", new LockInfo(), "server.id", sid);
        assertEquals(b, b2);
        assertEquals(CLIENT_B, b2.getLockInfo().getClientId());
        // A first poll before the save, so the non-empty result of the later poll comes after
        // other.txt is saved.
        call(CLIENT_B, ADMIN, "PollForMessages");
        ResourceInfo ri = new ResourceInfo("new.txt", "", "", "", new MIMEType("text/plain"));
        // The caller supplies the new resource's id through setNewResourceId, so B can name it in
        // the lock request that follows.
        ri.setNewResourceId(new ObjectId());
        assertNotNull(call(CLIENT_A, ADMIN, "CreateResourceAndGetLock", "folder.id", f, "resource.info", ri, "lock.info", new LockInfo(), "server.id", sid));
        assertEquals(53, code(CLIENT_B, ADMIN, "GetResourceLock", "resource.id", ri.getResourceId(), "lock.info", new LockInfo(), "server.id", sid));
        save(f, "other.txt", "O");
        Vector msgs = (Vector) call(CLIENT_B, ADMIN, "PollForMessages");
        assertTrue(msgs.size() > 0);
        // Bob is refused with 55, both with lock.type ANY_LOCK and without it.
        assertEquals(55, code(CLIENT_B, BOB, "GetResourceLock", "resource.id", id, "lock.info", new LockInfo(), "server.id", sid, "lock.type", "ANY_LOCK"));
        assertEquals(55, code(CLIENT_B, BOB, "GetResourceLock", "resource.id", id, "lock.info", new LockInfo(), "server.id", sid));
    }

    @Test
    public void r5CreateAndLockGivesANewResourceItsId() throws Exception {
        // Unlike r5's first test, no new resource id is set here, so the id is found afterwards in
        // the TOC. B's refusal with 53 shows A holds the lock on it.
        ObjectId f = folder(_root, "R5new").getResourceId(), sid = new ObjectId("place");
        call(CLIENT_A, ADMIN, "CreateResourceAndGetLock", "folder.id", f, "resource.info",
                new ResourceInfo("fresh.txt", "", "", "", new MIMEType("text/plain")), "lock.info", new LockInfo(), "server.id", sid);
        ObjectId id = find(f, "fresh.txt").getResourceId();
        assertNotNull(id);
        assertEquals(53, code(CLIENT_B, ADMIN, "GetResourceLock", "resource.id", id, "lock.info", new LockInfo(), "server.id", sid));
    }

    @Test
    public void r6FolderAcls() throws Exception {
        ObjectId f = folder(_root, "R6").getResourceId();
        // getProjectACL answers with a ServiceResponse that wraps the ACL and carries the
        // principal of the caller, which here is admin.
        ServiceResponse sr = (ServiceResponse) call(ADMIN, "getProjectACL", "folder.id", f);
        assertTrue(((ProjectACL) sr.getReturnValue()).getProjectAclInfo().grants("admin", "admin"));
        assertEquals("admin", sr.getPrincipal().getName());
        ProjectAclInfo acl = (ProjectAclInfo) call(ADMIN, "getProjectAclInfo", "folder.id", f);
        // Before the ACL change Bob is refused with 55. After setProjectAclInfo grants him
        // add_modify_delete_resources, the same request succeeds.
        assertEquals(55, code(BOB, "BeginWritingResource", "folder.id", f, "resource.info", new ResourceInfo("b", "", "", "", new MIMEType("text/plain"))));
        acl.addPrincipal("add_modify_delete_resources", "bob");
        acl.addPrincipal("annotate", "ann");
        call(ADMIN, "setProjectAclInfo", "folder.id", f, "project.acl.info", acl);
        assertNotNull(call(BOB, "BeginWritingResource", "folder.id", f, "resource.info", new ResourceInfo("b", "", "", "", new MIMEType("text/plain"))));
        // The subfolder created after the change gets a default ACL that still grants Bob, and so
        // do the effective permissions for a new folder under it.
        ObjectId sub = folder(f, "inherits").getResourceId();
        assertTrue(((ProjectAclInfo) call(ADMIN, "getDefaultProjectAclInfo", "folder.id", sub)).grants("add_modify_delete_resources", "bob"));
        EffectivePermissions ep = (EffectivePermissions) call(ADMIN, "getEffectivePermissions", "folder.id", sub);
        assertTrue(ep._projectAclInfo.grants("read", "admin"));
        ep = (EffectivePermissions) call(ADMIN, "getEffectivePermissionsForNewFolder", "folder.id", sub);
        assertTrue(ep._projectAclInfo.grants("add_modify_delete_resources", "bob"));
        ObjectId id = save(sub, "ann.txt", "A").getResourceId();
        // Ann holds only annotate. Her ANY_LOCK request still gets a token, but a restricted one.
        // This request passes _root as server.id.
        LockToken t = (LockToken) call(CLIENT_B, accounts("ann", "annpw"), "GetResourceLock", "resource.id", id, "lock.info", new LockInfo(), "server.id", _root, "lock.type", "ANY_LOCK");
        assertTrue(t.isRestricted());
        // Bob can't read the ACL info of the folder.
        assertEquals(55, code(BOB, "getProjectAclInfo", "folder.id", f));
    }

    @Test
    public void r7Users() throws Exception {
        Principal p = (Principal) call(GUEST, "authenticateUser", "account", "bob", "password", "bobpw");
        assertEquals("bob", p.getName());
        // A wrong password is refused with 57.
        assertEquals(57, code(GUEST, "authenticateUser", "account", "bob", "password", "wrong"));
        assertEquals("ann", ((Principal) call(BOB, "getPrincipal", "user.friendly.name", "Ann Notes")).getName());
        // The filter value differs in case from the emails appended in startServer, yet both bob
        // and ann must match, so the count is 2.
        Vector found = (Vector) call(BOB, "getPrincipals", "search.filter", new SearchFilter("email", "EXAMPLE.org"));
        assertEquals(2, found.size());
        assertTrue(call(GUEST, "getSearchFilterInfo") instanceof SearchFilterInfo);
        // A wrong password inside accounts.list is refused with 55, not 57.
        assertEquals(55, code(accounts("bob", "nope"), "getPrincipals", "search.filter", new SearchFilter("account", "a")));
    }

    @Test
    public void r8PasswordReminder() throws Exception {
        Hashtable h = (Hashtable) call(GUEST, "request.passwords.via.email", "folder.id", _root, "account.manager.info.string", "bob@example.org");
        // accounts.sent counts the mails sent: one for bob's address, and 0 for an address no
        // account has.
        assertEquals(1, h.get("accounts.sent"));
        File[] mails = null;
        // The mail arrives asynchronously, so the directory is checked up to 50 times, with a 100
        // ms sleep after each check (about 5 s in all). If it stays empty, mails[0] throws.
        for (int i = 0; i < 50 && (mails == null || mails.length == 0); i++, Thread.sleep(100))
            mails = _mailDir.listFiles();
        String mail = new String(Files.readAllBytes(mails[0].toPath()), "UTF-8");
        assertTrue(mail.contains("To: bob@example.org"));
        assertTrue(mail.contains("Password: bobpw"));
        assertEquals(0, ((Hashtable) call(GUEST, "request.passwords.via.email", "folder.id", _root, "account.manager.info.string", "nobody@example.org")).get("accounts.sent"));
    }

    @Test
    public void r9RefusedRequests() throws Exception {
        // The request is built from an event with a null first argument instead of a Hashtable.
        // The server doesn't throw; it answers with a reply event whose exception has code 1.
        ServiceRequest r = new ServiceRequest(new ServiceRequestEvt(null, _root, "Resource", "getRootFolderId"), 5);
        ServiceRequestRepEvt rep = (ServiceRequestRepEvt) RequestSender.sendServiceRequest("127.0.0.1", _port, "Resource", r);
        assertEquals(1, ((ServiceXcp) rep._exception).getCode());
        // renameFolder is refused with 49.
        assertEquals(49, code(ADMIN, "renameFolder"));
    }

    @Test
    public void r10ACancelEndsTheRequestWhileItsConnectionIsGot() throws Exception {
        ServerSocket stalled = new ServerSocket(0); // accepts nothing, answers nothing
        int port = stalled.getLocalPort();
        Socket c = new Socket("127.0.0.1", port), peer = stalled.accept();
        // Only the object stream header is sent to the client, so the connection opens and then
        // waits for an answer that never comes.
        new java.io.ObjectOutputStream(peer.getOutputStream()).flush();
        CommHelper pooled = new CommHelper();
        pooled.initSocket(c);
        // The connection is put into RequestSender's pool for this host and port before the loop,
        // so that the first request finds it there.
        RequestSender.addCommHelperToPool("127.0.0.1", port, pooled);
        for (int i = 0; i < 2; i++) { // the pooled connection's keep-alive check, then a new one's stream header
            final RequestToken token = new RequestToken();
            new Thread() {
                public void run() {
                    try {
                        // Cancels 300 ms after the thread starts, while the request is still
                        // waiting. The send must then return null in well under 5000 ms.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                    RequestSender.cancelRequest(token);
                }
            }.start();
            long start = System.currentTimeMillis();
            assertNull(RequestSender.sendServiceRequest(new HostConnectionInfo("127.0.0.1", port), "Resource", "x", token));
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
        stalled.close();
    }

    @Test
    public void r10RequestSender() throws Exception {
        final Vector seen = new Vector();
        RequestListener l = new RequestListener() {
            public void requestSent(HostConnectionInfo hci, int type) {
                // Records the host key and type of each request sent. Below, the two service
                // requests are expected to report type 1 and talkToService type 2.
                seen.add(hci.getKey() + " " + type);
            }
        };
        RequestSender.addRequestListener(l);
        HostConnectionInfo hci = new HostConnectionInfo("127.0.0.1", _port);
        RequestSender.sendServiceRequest(hci, "Resource", request(CLIENT_A, GUEST, 5, "getRootFolderId"), new RequestToken());
        // After a send, its connection can be taken from the pool. It is put back so that the next
        // request can use it.
        CommHelper pooled = RequestSender.getCommHelperFromPool("127.0.0.1", _port);
        assertNotNull(pooled);
        RequestSender.addCommHelperToPool("127.0.0.1", _port, pooled);
        assertEquals(_root, RequestSender.sendServiceRequest(hci, "Resource", request(CLIENT_A, GUEST, 5, "getRootFolderId")));
        final int[] made = {0};
        HCISocketCreator plain = RequestSender.getSocketCreator();
        // Counts the sockets made through a socket creator that wraps the default one.
        // talkToService must make exactly one; the default creator is set back afterwards.
        RequestSender.setSocketCreator(new HCISocketCreator() {
            public Socket createSocket(HostConnectionInfo h, int timeout) throws Exception {
                made[0]++;
                return super.createSocket(h, timeout);
            }
        });
        CommHelper talk = RequestSender.talkToService("localhost", _port, "Resource");
        talk.closeConnection();
        RequestSender.setSocketCreator(plain);
        assertEquals(1, made[0]);
        RequestSender.removeRequestListener(l);
        assertEquals("[127.0.0.1:" + _port + " 1, 127.0.0.1:" + _port + " 1, localhost:" + _port + " 2]", seen.toString());
        try {
            // An unknown service name fails with error.origin server.error.
            RequestSender.sendServiceRequest(hci, "NoSuchService", request(CLIENT_A, GUEST, 5, "x"));
            fail();
        } catch (GenericXcp e) {
            assertEquals("server.error", e.get("error.origin"));
        }
        final ServerSocket silent = new ServerSocket(0);
        final RequestToken token = new RequestToken();
        new Thread() {
            public void run() {
                try {
                    // The silent server sends only a stream header, so the request hangs until the
                    // token is cancelled 300 ms later, and then returns null.
                    new java.io.ObjectOutputStream(silent.accept().getOutputStream()).flush();
                    Thread.sleep(300);
                    RequestSender.cancelRequest(token);
                } catch (Exception e) {
                }
            }
        }.start();
        assertNull(RequestSender.sendServiceRequest(new HostConnectionInfo("127.0.0.1", silent.getLocalPort()), "Resource", "x", token));
        silent.close();
        // The port is closed before use, so nothing listens on it and the connection fails with
        // error.origin client.error.
        ServerSocket dead = new ServerSocket(0);
        dead.close();
        try {
            RequestSender.sendServiceRequest(new HostConnectionInfo("127.0.0.1", dead.getLocalPort()), "Resource", "x", new RequestToken());
            fail();
        } catch (GenericXcp e) {
            assertEquals("client.error", e.get("error.origin"));
        }
    }
}
