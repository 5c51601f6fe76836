package nlk.acl.directory;

import java.io.Serializable;

/** The attributes a SearchFilter may name on this server's directory. */
public class SearchFilterInfo implements Serializable {
    private String[] _attributes;

    public SearchFilterInfo(String[] attributes) {
        _attributes = attributes;
    }

}
