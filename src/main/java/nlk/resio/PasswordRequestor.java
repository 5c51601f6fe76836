/*
 * Scans every known user and keeps those whose e-mail matches the request, ignoring case, and who
 * pass a read check on the folder. It sends all of them in one message over a plain SMTP dialogue
 * written by send. It returns the address and how many accounts were sent, even when none were and
 * no mail went out.
 */
package nlk.resio;

import edu.cyverix.utils.AppSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.base.AccountManagerInfo;
import nlk.base.Authentication;
import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

/**
 * The password reminder: the accounts of the given e-mail address that may read the
 * folder are mailed to that address, through the SMTP server the settings name
 * ("mail.host", "mail.port", sender "mail.from").
 */
public class PasswordRequestor {

    public static Hashtable requestPasswordsViaEmail(ObjectId folderId, AccountManagerInfo info) throws ResioXcp {
        Vector users = Authentication.getUsers();
        StringBuffer body = new StringBuffer();
        int n = 0;
        for (int i = 0; i < users.size(); i++) {
            String[] u = (String[]) users.elementAt(i);
            // Entry 0 is written as the account and 1 as the password; entry 2 is compared with
            // the address.
            if (!u[2].equalsIgnoreCase(info.getEmail()))
                continue;
            Vector pair = new Vector();
            pair.addElement(u[0]);
            pair.addElement(u[1]);
            Vector accounts = new Vector();
            accounts.addElement(pair);
            try {
                NewCmapACLManager.checkPermission(accounts, "read", folderId);
            } catch (ResioXcp x) {
                // Code 55 skips this account; any other failure ends the whole request before mail
                // is sent.
                if (x.getCode() == 55)
                    continue;
                throw x;
            }
            body.append("Account: ").append(u[0]).append("\r\nPassword: ").append(u[1]).append("\r\n\r\n");
            n++;
        }
        // Mail goes only when at least one account qualified.
        if (n > 0)
            send(info.getEmail(), "Your accounts on " + ProjectManager.getPathname(folderId), body.toString());
        Hashtable ret = new Hashtable();
        ret.put("email", info.getEmail());
        ret.put("accounts.sent", new Integer(n));
        return ret;
    }

    private static void send(String to, String subject, String body) throws ResioXcp {
        AppSettings s = PrivServer.getAppSettings();
        String from = s.getProperty("mail.from");
        try {
            Socket socket = new Socket(s.getProperty("mail.host"), Integer.parseInt(s.getProperty("mail.port")));
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                // A null entry sends nothing and only reads the server's greeting. The message
                // body ends with the line holding a single dot that closes DATA.
                String[] commands = {null, "HELO localhost", "MAIL FROM:<" + from + ">", "RCPT TO:<" + to + ">", "DATA",
                        "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\n\r\n" + body + "\r\n.", "QUIT"};
                for (int i = 0; i < commands.length; i++) {
                    if (commands[i] != null) {
                        out.write(commands[i] + "\r\n");
                        out.flush();
                    }
                    String reply = in.readLine();
                    // A first character above '3', as in 4xx and 5xx SMTP replies, counts as
                    // refusal, and a closed connection gives null. A reply that is an empty line
                    // throws at charAt and is wrapped below.
                    if (reply == null || reply.charAt(0) > '3')
                        throw new ResioXcp(0, "mail server refused: " + reply);
                }
            } finally {
                socket.close();
            }
        } catch (ResioXcp x) {
            // A refusal is kept as it is; other errors, such as a non-numeric mail.port, are
            // wrapped with code 0.
            throw x;
        } catch (Exception e) {
            throw new ResioXcp(0, e);
        }
    }
}
