package edu.cyverix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * String settings of a program: the defaults from the resource of the given name,
 * overridden by the file of that name in the working directory.
 */
public class AppSettings extends Properties {
    public AppSettings(File workingDirectory, String name) throws IOException {
        InputStream in = AppSettings.class.getResourceAsStream("/" + name);
        if (in != null) {
            try {
                load(in);
            } finally {
                in.close();
            }
        }
        File f = new File(workingDirectory, name);
        if (f.exists()) {
            in = new FileInputStream(f);
            try {
                load(in);
            } finally {
                in.close();
            }
        }
    }
}
