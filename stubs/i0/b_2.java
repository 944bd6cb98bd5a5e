// Stand-in for the app's shrunk copy of AndroidX's FileProvider helper; hands on to androidx.core.
package i0;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class b_2 {
    public static Uri h(Context context, String authority, File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
