package app.download;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The example: plays the host app's part under Robolectric. Run it from the README:
// mvn -q test -Dtest=DownloadExample -Durl=URL -Dname=FILE_NAME [-Dinsecure=true] [-Dheader="Name: value"]
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void download() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        String name = System.getProperty("name");
        Map<String, String> headers = new HashMap<>();
        String header = System.getProperty("header");
        if (header != null) {
            // The header is split at its first colon, so "Name: value" becomes key "Name" and
            // value "value". A header without a colon gives -1 here, and substring then throws,
            // ending the run.
            int colon = header.indexOf(':');
            headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
        }
        String path = FileDownloader.INSTANCE.downloadFile(RuntimeEnvironment.getApplication(), name, System.getProperty("url"), headers,
                Boolean.getBoolean("insecure"), 15000, 30000, (soFar, length) -> {
                    System.out.println("progress " + soFar + " / " + length);
                    return Unit.INSTANCE;
                });
        System.out.println("MIME type: " + FileDownloader.INSTANCE.getMimeType(name));
        // A null path means the download failed and nothing was kept.
        System.out.println(path == null ? "nothing was saved" : "saved " + path + " (" + new File(path).length() + " bytes)");
    }
}
