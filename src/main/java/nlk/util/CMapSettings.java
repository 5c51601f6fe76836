package nlk.util;

import edu.cyverix.utils.AppSettings;

import java.io.File;
import java.io.IOException;

/** The client's settings: cmap.properties of the working directory over the defaults in the resources. */
public class CMapSettings extends AppSettings {
    private final File _workingDirectory;

    public CMapSettings(File workingDirectory) throws IOException {
        super(workingDirectory, "cmap.properties");
        _workingDirectory = workingDirectory;
    }

    public String getWorkingDirectory() {
        return _workingDirectory.getPath();
    }
}
