/*
 * Reads a whole file, decoded as UTF-8, into one string; an IOException is rethrown through D.e.
 */
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.isc.iscb.util.dt.D;

public class FileUtil {

    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), D.UTF_8);
        } catch (IOException e) {
            throw D.e(e);
        }
    }
}
