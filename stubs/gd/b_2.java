// Stand-in for the app's shrunk copy of Kotlin's close-after-use; hands on to kotlin-stdlib.
package gd;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class b_2 {
    // Closes a resource that may be null, keeping the failure that ended its use
    public static void a(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
