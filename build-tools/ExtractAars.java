// Build helper: copies the classes.jar of each AAR in args[0] into the class folder args[1].
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

public class ExtractAars {
    public static void main(String[] args) throws IOException {
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        // listFiles gives null when args[0] is not a directory or cannot be read, and the helper
        // then exits normally without copying anything.
        if (aars == null) return;
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                // An AAR without a classes.jar entry is skipped.
                if (classes == null) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                        // Directories and non-class entries such as resources and the manifest are
                        // skipped.
                        if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                        Path out = Paths.get(args[1], e.getName());
                        Files.createDirectories(out.getParent());
                        // Files.copy reads only up to the end of the current entry, so each file
                        // gets its own bytes. With REPLACE_EXISTING, a class found in a later AAR
                        // overwrites one of the same name copied earlier.
                        Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
