/*
 * Loads a resource bundle once for the default locale and hands out its strings by key.
 */
package nlk.util;

import java.util.ResourceBundle;

/** The strings of a resource bundle. */
public class i18nWrapper {
    private final ResourceBundle _bundle;

    public i18nWrapper(String bundleBaseName) {
        _bundle = ResourceBundle.getBundle(bundleBaseName);
    }

    public String getstr(String key) {
        return _bundle.getString(key);
    }
}
