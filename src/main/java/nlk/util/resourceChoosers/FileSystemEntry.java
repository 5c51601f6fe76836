package nlk.util.resourceChoosers;

import java.io.File;
import javax.swing.Icon;

/** A file of the file system offered as a resource, with its icon. */
public class FileSystemEntry {
    private final File _file;
    private final Icon _icon;

    public FileSystemEntry(File file, Icon icon) {
        _file = file;
        _icon = icon;
    }

    public File getFile() {
        return _file;
    }
}
