// Stand-in for the app's shrunk copy of Kotlin's string helpers; hands on to kotlin-stdlib.
package rd;

import kotlin.text.StringsKt;

public final class n_2 {
    // startsWith with Kotlin's default arguments: bit 2 of the mask means ignoreCase was left out
    public static boolean q(String text, String prefix, boolean ignoreCase, int mask, Object unused) {
        if ((mask & 2) != 0) {
            ignoreCase = false;
        }
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }
}
