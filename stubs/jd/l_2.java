// Stand-in for the app's shrunk copy of Kotlin's null checks; hands on to kotlin-stdlib.
package jd;

import kotlin.jvm.internal.Intrinsics;

public final class l_2 {
    // A parameter that must not be null
    public static void e(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    // A value returned by a platform call that must not be null
    public static void d(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }
}
