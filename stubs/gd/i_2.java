// Stand-in for the app's shrunk copy of Kotlin's file helpers; hands on to kotlin-stdlib.
package gd;

import java.io.File;

import kotlin.io.FilesKt;

public final class i_2 {
    // The file name's extension, or "" when it has none
    public static String d(File file) {
        return FilesKt.getExtension(file);
    }
}
