package nlk.base;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The access list of a folder: for each permission ("read", "annotate",
 * "add_modify_delete_resources", "modify_delete_folder", "add_folder", "admin")
 * the accounts that have it; "guest" stands for anyone, "ldap:..." for directory
 * principals. Administrators have every permission.
 */
public class ProjectAclInfo implements Serializable, Cloneable {
    public static final String ADMIN = "admin";
    private Hashtable _permissions = new Hashtable();

    public void addPrincipal(String permission, String account) {
        Vector v = accounts(permission);
        if (!v.contains(account))
            v.addElement(account);
        _permissions.put(permission, v);
    }

    private Vector accounts(String permission) {
        Vector v = (Vector) _permissions.get(permission);
        return v == null ? new Vector() : v;
    }

    public boolean grants(String permission, String account) {
        Vector v = accounts(permission);
        return v.contains(account) || v.contains("guest") || accounts(ADMIN).contains(account);
    }

    /** A copy in which every administrator is named under every permission. */
    public ProjectAclInfo expandAdministrators() {
        ProjectAclInfo ret = (ProjectAclInfo) clone();
        Vector admins = accounts(ADMIN);
        for (Enumeration e = _permissions.keys(); e.hasMoreElements();) {
            String p = (String) e.nextElement();
            for (int i = 0; i < admins.size(); i++)
                ret.addPrincipal(p, (String) admins.elementAt(i));
        }
        return ret;
    }

    public Object clone() {
        ProjectAclInfo ret = new ProjectAclInfo();
        for (Enumeration e = _permissions.keys(); e.hasMoreElements();) {
            Object p = e.nextElement();
            ret._permissions.put(p, new Vector((Vector) _permissions.get(p)));
        }
        return ret;
    }

    /** Drops what a client older than the directory-aware version (5) cannot show: the LDAP principals. */
    public void cleansePermissionsKeys(int clientVersion) {
        if (clientVersion >= 5)
            return;
        for (Enumeration e = _permissions.elements(); e.hasMoreElements();) {
            Vector v = (Vector) e.nextElement();
            for (int i = v.size() - 1; i >= 0; i--)
                if (((String) v.elementAt(i)).startsWith("ldap:"))
                    v.removeElementAt(i);
        }
    }

    public int getNumberOfAdminPrincipals() {
        return accounts(ADMIN).size();
    }

    public int getNumberOfLDAPPrincipals() {
        int n = 0;
        for (Enumeration e = _permissions.elements(); e.hasMoreElements();) {
            Vector v = (Vector) e.nextElement();
            for (int i = 0; i < v.size(); i++)
                if (((String) v.elementAt(i)).startsWith("ldap:"))
                    n++;
        }
        return n;
    }

    public String toString() {
        return _permissions.toString();
    }
}
