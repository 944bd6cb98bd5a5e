package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import kotlin.Unit;

import media.MediaProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The body holds 20000 bytes, which is enough to need several reads, so progress is reported
     * more than once.
     */
    private static final byte[] BODY = new byte[20000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            // Multiplying by 31 and wrapping to a byte gives a varied pattern, for example 9 * 31
            // = 279, which wraps to 23. A shifted or truncated copy therefore fails
            // assertArrayEquals.
            BODY[i] = (byte) (i * 31);
        }
    }

    private final FileDownloader downloader = FileDownloader.INSTANCE;
    /**
     * Each entry is {bytes so far, total length} from one callback. It is cleared between cases
     * that share a test.
     */
    private final List<long[]> progress = new ArrayList<>();
    private Context context;
    private HttpServer server;
    /**
     * The server's handler thread writes this field and the test thread reads it, so it is
     * volatile.
     */
    private volatile String tokenSeen;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The host's parts: the media provider, and one tree for the public directories
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Points the public directories at the external storage root, so the MediaStore path and
        // the pre-Android-10 path land in the same tree that folder() and the assertions use.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 frees the port at once instead of waiting for open exchanges.
            server.stop(0);
        }
    }

    private int serve(HttpServer httpServer) throws Exception {
        server = httpServer;
        server.createContext("/file", exchange -> {
            tokenSeen = exchange.getRequestHeaders().getFirst("X-Token");
            // Sending the exact length lets the downloader report 20000 as the total, which the
            // tests compare with the last progress entry.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "/file");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/stall", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            // Sends only the first 1000 of the promised 20000 bytes. It then sleeps 1500, longer
            // than the helper's read timeout of 500, before closing.
            out.write(BODY, 0, 1000);
            out.flush();
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        // The servers bind port 0, so the system picks a free port, which is read back here for
        // building URLs.
        return server.getAddress().getPort();
    }

    private int serveHttps() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/server.p12")) {
            // Loads the server's key pair from a test resource. Without allowInsecure or
            // trustAllCertificates, the default trust rejects the connection, as the insecure test
            // asserts.
            keyStore.load(in, "password".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "password".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return serve(https);
    }

    private String download(String name, String url, boolean allowInsecure) {
        // The fixed 5000 and 500 timeouts are what make /stall fail quickly.
        return downloader.downloadFile(context, name, url, Collections.singletonMap("X-Token", "t1"), allowInsecure, 5000, 500,
                (soFar, length) -> {
                    progress.add(new long[]{soFar, length});
                    return Unit.INSTANCE;
                });
    }

    private File folder(String type) {
        // The expected save folder is a fixed subfolder under the directory for the type, inside
        // external storage.
        return new File(Environment.getExternalStorageDirectory(), type + "/Contoso");
    }

    @Test
    public void mimeTypeFollowsTheExtension() {
        assertEquals("image/jpeg", downloader.getMimeType("photo.jpg"));
        // The extension match ignores case.
        assertEquals("image/jpeg", downloader.getMimeType("PHOTO.JPG"));
        // Only the text after the last dot counts, so dots earlier in the path do not matter.
        assertEquals("application/pdf", downloader.getMimeType("/sdcard/docs.v2/report.pdf"));
        assertEquals("*/*", downloader.getMimeType("archive.unknown"));
        // No known extension, or none at all, gives the wildcard type.
        assertEquals("*/*", downloader.getMimeType("README"));
    }

    @Test
    public void downloadSavesIntoTheFolderOfItsTypeThroughTheMediaStore() throws Exception {
        int port = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        // Each pair is a file name and the public directory its type should route to.
        String[][] cases = {{"photo.png", "Pictures"}, {"clip.mp4", "Movies"}, {"notes.txt", "Download"}};
        for (String[] c : cases) {
            progress.clear();
            tokenSeen = null;
            String path = download(c[0], "http://127.0.0.1:" + port + "/file", false);
            // The returned path is the real file path, which the stub provider builds from
            // relative_path and display name.
            assertEquals(new File(folder(c[1]), c[0]).getPath(), path);
            assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
            assertEquals("t1", tokenSeen);
            // The final callback must report the whole body, both as bytes so far and as the
            // total.
            long[] last = progress.get(progress.size() - 1);
            assertEquals(BODY.length, last[0]);
            assertEquals(BODY.length, last[1]);
        }
    }

    @Test
    public void downloadBeforeAndroid10WritesThroughTheFileProvider() throws Exception {
        int port = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 28 so the downloader takes its branch for versions before Android 10.
        // The finally block restores it, because the static field would otherwise stay changed.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            String path = download("notes.txt", "http://127.0.0.1:" + port + "/file", false);
            File expected = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
            assertEquals(expected.getPath(), path);
            assertArrayEquals(BODY, Files.readAllBytes(expected.toPath()));
            assertEquals(BODY.length, progress.get(progress.size() - 1)[0]);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void bodyThatStopsUntilTheReadTimeoutGivesNullAndLeavesNoFile() throws Exception {
        int port = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        // The read timeout fires partway through the body, so the result is null.
        assertNull(download("notes.txt", "http://127.0.0.1:" + port + "/stall", false));
        // No partial file may remain after the failure.
        assertFalse(new File(folder("Download"), "notes.txt").exists());
    }

    @Test
    public void badUrlRefusedConnectionOrRedirectGivesNull() throws Exception {
        // A malformed URL fails before any connection.
        assertNull(download("notes.txt", "not a url", false));
        int port;
        // The socket is bound and then closed, leaving a port that is very likely to have no
        // listener, so the next connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertNull(download("notes.txt", "http://127.0.0.1:" + port + "/file", false));
        port = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        // The redirect is not turned into a saved body; the download gives null.
        assertNull(download("notes.txt", "http://127.0.0.1:" + port + "/moved", false));
        assertFalse(new File(folder("Download"), "notes.txt").exists());
    }

    @Test
    public void realPathOfAnUnknownUriIsNull() throws Exception {
        // Id 99 was never inserted, so the stub's cursor is empty.
        assertNull(downloader.getRealPathFromUri(context, Uri.parse("content://media/external/downloads/99")));
        // No provider is registered for this authority.
        assertNull(downloader.getRealPathFromUri(context, Uri.parse("content://nobody/file/1")));
    }

    @Test
    public void insecureDownloadTrustsAnyCertificateAndHostForThatConnection() throws Exception {
        int port = serveHttps();
        assertNull(download("notes.txt", "https://127.0.0.1:" + port + "/file", false));
        assertFalse(new File(folder("Download"), "notes.txt").exists());
        // The same URL succeeds once allowInsecure is true.
        String path = download("notes.txt", "https://127.0.0.1:" + port + "/file", true);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(new File(download("other.txt", "https://localhost:" + port + "/file", true)).isFile());
    }

    @Test
    public void trustAllCertificatesTrustsEveryConnection() throws Exception {
        int port = serveHttps();
        // trustAllCertificates changes the process-wide default socket factory, so the old one is
        // saved and restored in finally to keep other tests unaffected.
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            downloader.trustAllCertificates();
            // allowInsecure is false here, yet the download succeeds through the global setting.
            String path = download("notes.txt", "https://127.0.0.1:" + port + "/file", false);
            assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        }
    }
}
