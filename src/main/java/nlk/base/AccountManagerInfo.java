package nlk.base;

/** Whom the account reminder is for: the e-mail address the client gave. */
public class AccountManagerInfo {
    private String _email;

    public AccountManagerInfo(String email) {
        _email = email == null ? "" : email.trim();
    }

    public String getEmail() {
        return _email;
    }
}
