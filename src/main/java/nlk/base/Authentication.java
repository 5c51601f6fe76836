/*
 * Looks up users in a colon-separated text file named by setDirectory and checks accounts and
 * passwords against it. authenticateUser accepts the fixed guest pair before it reads the file.
 * getPrincipal and getPrincipals first authenticate the caller, then search the users by name or
 * by a filter. getUsers re-reads the whole file on each call and caches nothing, so edits to the
 * file count at once. The file must be set before any call other than a guest login.
 */
package nlk.base;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.security.Principal;
import java.util.Vector;

import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;
import nlk.exception.resio.ResioXcp;

/**
 * The users of a place, kept in a local directory: a text file with one line
 * "account:password:email:full name" per user. guest/guest is the anonymous
 * account. Only the local mode is supported (no LDAP).
 */
public class Authentication {
    public static final int AUTHENTICATION_LOCAL = 1;
    public static final int AUTHENTICATION_LDAP = 2;
    /**
     * Shared by all callers for the life of the class; null until setDirectory is called.
     */
    private static File _directory;

    public static void setDirectory(File usersFile) {
        _directory = usersFile;
    }

    public static boolean modeSupported(int mode) {
        return mode == AUTHENTICATION_LOCAL;
    }

    public static boolean onlyModeSupported(int mode) {
        return mode == AUTHENTICATION_LOCAL;
    }

    /** The users, each as {account, password, email, full name}. */
    public static Vector getUsers() throws ResioXcp {
        Vector ret = new Vector();
        try {
            BufferedReader r = new BufferedReader(new FileReader(_directory));
            try {
                for (String line; (line = r.readLine()) != null;) {
                    // Appending three colons makes split give four fields even for a short line:
                    // "ann:pw" gives {"ann", "pw", "", ":"}, and the trailing-colon strip below
                    // turns the last field into an empty name. A full name may itself hold colons.
                    String[] f = (line + ":::").split(":", 4);
                    // Lines with a blank account, or starting with "#", are skipped; the password
                    // is kept untrimmed, so spaces in it count.
                    if (f[0].trim().length() > 0 && !line.startsWith("#"))
                        ret.addElement(new String[] {f[0].trim(), f[1], f[2].trim(), f[3].replaceAll(":+$", "").trim()});
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new ResioXcp(0, e);
        }
        return ret;
    }

    public static Principal authenticateUser(String account, String password) throws ResioXcp {
        // Checked before the file is read, so guest login works even when the file can't be read.
        if ("guest".equals(account) && "guest".equals(password))
            return new LocalPrincipal("guest", "Guest");
        Vector users = getUsers();
        for (int i = 0; i < users.size(); i++) {
            String[] u = (String[]) users.elementAt(i);
            // The match is exact and case-sensitive; the first matching line wins.
            if (u[0].equals(account) && u[1].equals(password))
                return new LocalPrincipal(u[0], u[3]);
        }
        throw new ResioXcp(55, new AccessDeniedXcp());
    }

    public static Principal getPrincipal(String userFriendlyName, String account, String password) throws ResioXcp {
        // Only the exception matters here: bad caller credentials stop the lookup with code 55.
        authenticateUser(account, password);
        Vector users = getUsers();
        for (int i = 0; i < users.size(); i++) {
            String[] u = (String[]) users.elementAt(i);
            // Matches the account or the full name; the first line matching either one wins.
            if (u[0].equals(userFriendlyName) || u[3].equals(userFriendlyName))
                return new LocalPrincipal(u[0], u[3]);
        }
        throw new ResioXcp(39, "no user " + userFriendlyName);
    }

    public static java.util.Enumeration getPrincipals(SearchFilter filter, String account, String password) throws ResioXcp {
        authenticateUser(account, password);
        Vector users = getUsers();
        Vector ret = new Vector();
        for (int i = 0; i < users.size(); i++) {
            String[] u = (String[]) users.elementAt(i);
            String attr = filter == null ? null : filter.getAttribute();
            // Any attribute but "email" or "name", including "account" or none, is matched against
            // the account; a null filter keeps every user.
            String value = "email".equals(attr) ? u[2] : "name".equals(attr) ? u[3] : u[0];
            if (filter == null || filter.matches(value))
                ret.addElement(new LocalPrincipal(u[0], u[3]));
        }
        return ret.elements();
    }

    public static SearchFilterInfo getSearchFilterInfo() {
        return new SearchFilterInfo(new String[] {"account", "email", "name"});
    }

    /** A user of the local directory; its name is the account. */
    public static class LocalPrincipal implements Principal, Serializable {
        private String _account;
        private String _fullName;

        LocalPrincipal(String account, String fullName) {
            _account = account;
            _fullName = fullName;
        }

        public String getName() {
            return _account;
        }

        public String toString() {
            return _account + " (" + _fullName + ")";
        }
    }
}
