package nlk.util.resourceChoosers;

import java.io.File;
import javax.swing.Icon;

/** A file of the file system offered as a resource (the icon of its kind is not kept). */
public class FileSystemEntry {
    private final File _file;

    public FileSystemEntry(File file, Icon icon) {
        _file = file;
    }

    public File getFile() {
        return _file;
    }
}
