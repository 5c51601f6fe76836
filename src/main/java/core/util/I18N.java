package core.util;

import core.base.Module;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** The strings of a module or window, from a resource bundle ("pkg.encodings.ClassName" for a module). */
public class I18N {
    private final ResourceBundle _bundle;

    public I18N(String bundleName) {
        _bundle = ResourceBundle.getBundle(bundleName);
    }

    public I18N(Module module) {
        this(module.getClass().getPackage().getName() + ".encodings." + module.getClass().getSimpleName());
    }

    public String getString(String key) {
        return _bundle.getString(key);
    }

    public String getString(String key, Object[] args) {
        return MessageFormat.format(_bundle.getString(key), args);
    }
}
