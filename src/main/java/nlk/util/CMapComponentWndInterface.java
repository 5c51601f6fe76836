package nlk.util;

/** A window showing map components; the one in focus is the one menus act on. */
public interface CMapComponentWndInterface {
    CMapComponent getCMapComponentInFocus();
}
