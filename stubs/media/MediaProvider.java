// Stand-in for the device's media provider (authority "media"), a part of the Android host that
// Robolectric lacks. The host registers it: Robolectric.setupContentProvider(MediaProvider.class, "media").
// Each inserted row is a file under external storage + relative_path + _display_name.
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class MediaProvider extends ContentProvider {
    private final Map<Long, File> files = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File folder = new File(Environment.getExternalStorageDirectory(), values.getAsString("relative_path"));
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        long id = lastId.incrementAndGet();
        files.put(id, new File(folder, values.getAsString("_display_name")));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(ContentUris.parseId(uri));
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Ignores the projection, selection and sort order and always returns a single _data
        // column, unlike the Android media provider.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
        File file = files.get(ContentUris.parseId(uri));
        if (file != null) {
            cursor.addRow(new Object[]{file.getPath()});
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = files.remove(ContentUris.parseId(uri));
        if (file == null) {
            return 0;
        }
        file.delete();
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports zero rows, unlike the Android media provider, which updates
        // the matched rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
