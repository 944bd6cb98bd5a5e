/*
 * Downloads a URL over HttpURLConnection into shared storage and returns the stored file's path,
 * or null on failure. downloadFile picks a MIME type from the file name with getMimeType and opens
 * and configures the connection. For https with allowInsecure it swaps in trustAllSocketFactory,
 * TrustAllManager and acceptAnyHostname. It then copies the body in 8 KB chunks: on Android 10 and
 * later into a new MediaStore row whose path it reads back through getRealPathFromUri, and on
 * older releases into a public-directory file reached through a FileProvider URI.
 * trustAllCertificates instead changes the default socket factory for later HTTPS connections in
 * the process.
 */
package app.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * INSTANCE is a shared instance; the class keeps no other fields, so its methods share no state
 * and need no call order.
 */
public final class FileDownloader {
    public static final FileDownloader INSTANCE = new FileDownloader();

    /**
     * connTimeout goes straight to setConnectTimeout, a null readTimeout leaves the read timeout
     * at its default, and a null progressListener skips progress reports. Returns null when the
     * URL is malformed, the connection is not HTTP, the response is outside 200–299, the
     * MediaStore insert yields no row, or any exception is thrown; otherwise it returns a file
     * path.
     */
    public final String downloadFile(Context context, String fileName, String fileUrl, Map<String, String> headers, boolean allowInsecure, int connTimeout, Integer readTimeout, Function2<? super Long, ? super Long, Unit> progressListener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(fileUrl, "fileUrl");
        Intrinsics.checkNotNullParameter(headers, "headers");
        String mimeType = getMimeType(fileName);
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection httpURLConnection = null;
            // The permissive socket factory and hostname verifier are installed only when
            // allowInsecure is set and the scheme is https, compared in lower case with Locale.US
            // so "HTTPS" also matches; every other case opens a plain connection.
            if (allowInsecure) {
                String protocol = url.getProtocol();
                Intrinsics.checkNotNullExpressionValue(protocol, "getProtocol(...)");
                Locale locale = Locale.US;
                Intrinsics.checkNotNullExpressionValue(locale, "US");
                String lowerCaseProtocol = protocol.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCaseProtocol, "toLowerCase(...)");
                if (lowerCaseProtocol.equals("https")) {
                    URLConnection openConnection = url.openConnection();
                    // A connection object that is not an HttpsURLConnection becomes null, which
                    // later makes the method return null before connecting.
                    if (!(openConnection instanceof HttpsURLConnection)) {
                        openConnection = null;
                    }
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) openConnection;
                    if (httpsURLConnection != null) {
                        SSLSocketFactory socketFactory = trustAllSocketFactory();
                        // If the factory could not be built, the connection keeps its default
                        // factory, but the hostname verifier below is still replaced.
                        if (socketFactory != null) {
                            httpsURLConnection.setSSLSocketFactory(socketFactory);
                        }
                        httpsURLConnection.setHostnameVerifier((hostname, session) -> acceptAnyHostname(hostname, session));
                    }
                    httpURLConnection = (HttpURLConnection) openConnection;
                } else {
                    URLConnection openConnection = url.openConnection();
                    if (!(openConnection instanceof HttpURLConnection)) {
                        openConnection = null;
                    }
                    httpURLConnection = (HttpURLConnection) openConnection;
                }
            } else {
                URLConnection openConnection = url.openConnection();
                if (!(openConnection instanceof HttpURLConnection)) {
                    openConnection = null;
                }
                httpURLConnection = (HttpURLConnection) openConnection;
            }
            if (httpURLConnection != null) {
                httpURLConnection.setConnectTimeout(connTimeout);
            }
            if (readTimeout != null && httpURLConnection != null) {
                httpURLConnection.setReadTimeout(readTimeout.intValue());
            }
            if (httpURLConnection != null) {
                // Redirects are not followed, so a 301 or 302 response fails the 2xx check below
                // and the download returns null.
                httpURLConnection.setInstanceFollowRedirects(false);
            }
            // Each header becomes a request property, and setRequestProperty replaces any earlier
            // value for the same key. setDoInput is called only when at least one header is
            // supplied.
            if (!headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (httpURLConnection != null) {
                        httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                if (httpURLConnection != null) {
                    httpURLConnection.setDoInput(true);
                }
            }
            if (httpURLConnection == null) {
                return null;
            }
            // uri lives outside the inner try so the catch block can delete a row that was
            // inserted before a later step failed.
            Uri uri = null;
            try {
                httpURLConnection.connect();
                int responseCode = httpURLConnection.getResponseCode();
                // Returning here still runs the finally block, so the connection is disconnected
                // on this path too.
                if (responseCode < 200 || responseCode >= 300) {
                    return null;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10+: create a MediaStore record and write into it
                    long contentLength = httpURLConnection.getContentLengthLong();
                    // The ContentValues keys are MediaStore column names; the collection they are
                    // inserted into is chosen from the MIME prefix below.
                    ContentValues contentValues = new ContentValues();
                    ContentResolver contentResolver = context.getContentResolver();
                    // The prefix check is case-sensitive. Image rows store date_added in seconds
                    // and datetaken in milliseconds, so 5,000 ms is stored as 5 and 5000. The
                    // relative path is the Pictures directory plus a fixed subfolder.
                    if (StringsKt.startsWith(mimeType, "image", false)) {
                        contentValues.put("title", fileName);
                        contentValues.put("_display_name", fileName);
                        contentValues.put("description", "");
                        contentValues.put("mime_type", mimeType);
                        contentValues.put("date_added", System.currentTimeMillis() / 1000);
                        contentValues.put("datetaken", System.currentTimeMillis());
                        contentValues.put("relative_path", Environment.DIRECTORY_PICTURES + File.separator + "Contoso");
                        uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    } else {
                        Uri collection;
                        if (StringsKt.startsWith(mimeType, "video", false)) {
                            contentValues.put("title", fileName);
                            contentValues.put("_display_name", fileName);
                            contentValues.put("description", "");
                            contentValues.put("mime_type", mimeType);
                            contentValues.put("date_added", System.currentTimeMillis() / 1000);
                            contentValues.put("datetaken", System.currentTimeMillis());
                            contentValues.put("relative_path", Environment.DIRECTORY_MOVIES + File.separator + "Contoso");
                            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else {
                            contentValues.put("title", fileName);
                            contentValues.put("_display_name", fileName);
                            contentValues.put("mime_type", mimeType);
                            contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + File.separator + "Contoso");
                            collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                        }
                        uri = contentResolver.insert(collection, contentValues);
                    }
                    // A null row URI means the insert produced no entry; nothing was written yet,
                    // so there is nothing to delete.
                    if (uri == null) {
                        return null;
                    }
                    InputStream inputStream = httpURLConnection.getInputStream();
                    try {
                        OutputStream outputStream = contentResolver.openOutputStream(uri);
                        try {
                            if (outputStream != null) {
                                // contentLength was read from the response and is -1 when the
                                // server sends no length; it is passed to the listener unchanged.
                                // The loop copies 8192-byte chunks until read returns -1, and the
                                // listener fires after each write and the following read. A
                                // 20,000-byte body therefore reports 8192, 16384 and then 20000,
                                // and an empty body never reports.
                                byte[] buffer = new byte[8192];
                                int read = inputStream.read(buffer);
                                long total = 0;
                                while (read >= 0) {
                                    outputStream.write(buffer, 0, read);
                                    total += read;
                                    read = inputStream.read(buffer);
                                    if (progressListener != null) {
                                        progressListener.invoke(total, contentLength);
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            // closeFinally closes the stream, attaching any close error to th as a
                            // suppressed exception, then th is rethrown so the original error
                            // reaches the catch that deletes the row.
                            CloseableKt.closeFinally(outputStream, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(outputStream, null);
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(inputStream, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(inputStream, null);
                    // The returned path is whatever the provider holds in its _data column for the
                    // new row, which getRealPathFromUri turns into null when absent.
                    return getRealPathFromUri(context, uri);
                } else {
                    // Older versions: write to the public directory through the FileProvider
                    long contentLength = httpURLConnection.getContentLengthLong();
                    // The path is the public directory for the MIME group plus the raw file name;
                    // "doc.pdf" gives the Downloads directory followed by "/doc.pdf".
                    String filePath = Environment.getExternalStoragePublicDirectory(StringsKt.startsWith(mimeType, "image", false) ? Environment.DIRECTORY_PICTURES : StringsKt.startsWith(mimeType, "video", false) ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;
                    // getUriForFile throws IllegalArgumentException when the file lies outside the
                    // roots configured for this authority. That lands in the catch below while uri
                    // is still null, so no delete is attempted.
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider.ms_downloader", new File(filePath));
                    InputStream inputStream = httpURLConnection.getInputStream();
                    try {
                        OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
                        if (outputStream != null) {
                            try {
                                byte[] buffer = new byte[8192];
                                int read = inputStream.read(buffer);
                                long total = 0;
                                while (read >= 0) {
                                    outputStream.write(buffer, 0, read);
                                    total += read;
                                    read = inputStream.read(buffer);
                                    if (progressListener != null) {
                                        progressListener.invoke(total, contentLength);
                                    }
                                }
                            } catch (Throwable th) {
                                CloseableKt.closeFinally(outputStream, th);
                                throw th;
                            }
                            CloseableKt.closeFinally(outputStream, null);
                        }
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(inputStream, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(inputStream, null);
                    // This branch returns the path it built rather than querying the provider for
                    // one.
                    return filePath;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Remove the partially written entry
                if (uri != null) {
                    try {
                        // API 30 and later call the two-argument delete that takes a Bundle; older
                        // releases use the selection form with a null selection and null
                        // arguments.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            context.getContentResolver().delete(uri, null);
                        } else {
                            context.getContentResolver().delete(uri, null, null);
                        }
                    } catch (Exception deleteError) {
                        // A failed cleanup is only logged, so control still reaches the final
                        // return null.
                        deleteError.printStackTrace();
                    }
                }
            } finally {
                // httpURLConnection cannot be null here because the null case returned before this
                // try began.
                httpURLConnection.disconnect();
            }
        } catch (Exception e) {
            // This catches failures raised before the inner try, such as a malformed URL or an
            // openConnection error; control then falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    public final String getMimeType(String filePath) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        String extension = FilesKt.getExtension(new File(filePath));
        Locale locale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
        String lowerCaseExtension = extension.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCaseExtension, "toLowerCase(...)");
        // Several extensions share a result; c, h, cpp, log, xml and conf all give text/plain. No
        // audio result starts with "image" or "video", so audio files are stored in Downloads.
        switch (lowerCaseExtension) {
            case "torrent":
                return "application/x-bittorrent";
            case "c":
                return "text/plain";
            case "h":
                return "text/plain";
            case "z":
                return "application/x-compress";
            case "gz":
                return "application/x-gzip";
            case "js":
                return "application/x-javascript";
            case "rc":
                return "text/plain";
            case "sh":
                return "text/plain";
            case "3gp":
                return "video/3gpp";
            case "asf":
                return "video/x-ms-asf";
            case "avi":
                return "video/x-msvideo";
            case "bin":
                return "application/octet-stream";
            case "bmp":
                return "image/bmp";
            case "cpp":
                return "text/plain";
            case "csv":
                return "application/vnd.ms-excel";
            case "doc":
                return "application/msword";
            case "exe":
                return "application/octet-stream";
            case "gif":
                return "image/gif";
            case "gpx":
                return "application/gpx+xml";
            case "htm":
                return "text/html";
            case "jar":
                return "application/java-archive";
            case "jpg":
                return "image/jpeg";
            case "kml":
                return "application/vnd.google-earth.kml+xml";
            case "m3u":
                return "audio/x-mpegurl";
            case "m4a":
                return "audio/mp4a-latm";
            case "m4b":
                return "audio/mp4a-latm";
            case "m4p":
                return "audio/mp4a-latm";
            case "m4u":
                return "video/vnd.mpegurl";
            case "m4v":
                return "video/x-m4v";
            case "log":
                return "text/plain";
            case "mp2":
                return "audio/x-mpeg";
            case "mp3":
                return "audio/x-mpeg";
            case "mp4":
                return "video/mp4";
            case "mov":
                return "video/quicktime";
            case "mpc":
                return "application/vnd.mpohun.certificate";
            case "mpe":
                return "video/mpeg";
            case "mpg":
                return "video/mpeg";
            case "msg":
                return "application/vnd.ms-outlook";
            case "ogg":
                return "audio/ogg";
            case "pdf":
                return "application/pdf";
            case "png":
                return "image/png";
            case "pps":
                return "application/vnd.ms-powerpoint";
            case "ppt":
                return "application/vnd.ms-powerpoint";
            case "rtf":
                return "application/rtf";
            case "tar":
                return "application/x-tar";
            case "tgz":
                return "application/x-compressed";
            case "txt":
                return "text/plain";
            case "wav":
                return "audio/x-wav";
            case "wma":
                return "audio/x-ms-wma";
            case "wmv":
                return "video/x-ms-wmv";
            case "wps":
                return "application/vnd.ms-works";
            case "xls":
                return "application/vnd.ms-excel";
            case "xml":
                return "text/plain";
            case "zip":
                return "application/x-zip-compressed";
            case "conf":
                return "text/plain";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "gtar":
                return "application/x-gtar";
            case "html":
                return "text/html";
            case "java":
                return "text/plain";
            case "jpeg":
                return "image/jpeg";
            case "mpeg":
                return "video/mpeg";
            case "mpg4":
                return "video/mp4";
            case "mpga":
                return "audio/mpeg";
            case "pptx":
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "prop":
                return "text/plain";
            case "rmvb":
                return "audio/x-pn-realaudio";
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "class":
                return "application/octet-stream";
            default:
                return "*/*";
        }
    }

    /**
     * Reads the _data column of the first row for uri. Returns null when the query gives no
     * cursor, the cursor has no rows, or the column is missing; in the last case
     * getColumnIndexOrThrow throws IllegalArgumentException, which is caught below. The cursor is
     * closed on every path that opened one.
     */
    public final String getRealPathFromUri(Context context, Uri uri) throws IOException {
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor == null) {
                // closeFinally on a null cursor closes nothing; the call only mirrors the normal
                // close path.
                CloseableKt.closeFinally(cursor, null);
                return null;
            }
            String path;
            try {
                path = !cursor.moveToFirst() ? null : cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            } catch (Throwable th) {
                CloseableKt.closeFinally(cursor, th);
                throw th;
            }
            CloseableKt.closeFinally(cursor, null);
            return path;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Installs a trust-all socket factory as the process-wide default
    public final void trustAllCertificates() {
        // Unlike trustAllSocketFactory, this replaces the static default on HttpsURLConnection.
        // HTTPS connections created afterwards in the process that set no factory of their own
        // then accept any certificate. If building the context throws, the error is logged and the
        // default stays as it was.
        TrustManager[] trustManagers = {new TrustAllManager()};
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            Intrinsics.checkNotNullExpressionValue(sslContext, "getInstance(...)");
            sslContext.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds a trust-all socket factory for a single connection
    private static SSLSocketFactory trustAllSocketFactory() {
        // Returns a socket factory whose TLS context trusts through TrustAllManager, or null if
        // the context cannot be obtained or initialised. downloadFile treats null as keeping the
        // connection's own factory.
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new TrustAllManager()}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Hostname verifier used when insecure downloads are allowed
    public static final boolean acceptAnyHostname(String hostname, SSLSession session) {
        // Returns true for every hostname and session, so hostname verification never rejects a
        // connection that reaches it.
        return true;
    }

    /**
     * Both check methods only verify that their arguments are non-null and otherwise return
     * normally, so every client and server chain is accepted. A null chain or auth type throws
     * from the null check instead.
     */
    public static final class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            Intrinsics.checkNotNullParameter(chain, "chain");
            Intrinsics.checkNotNullParameter(authType, "authType");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            Intrinsics.checkNotNullParameter(chain, "chain");
            Intrinsics.checkNotNullParameter(authType, "authType");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty issuer array advertises no accepted certificate authorities.
            return new X509Certificate[0];
        }
    }
}
