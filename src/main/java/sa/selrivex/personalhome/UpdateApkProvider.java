/*
 * Serves the downloaded update APK from the cache's tv-update directory to other apps, read only.
 * Every request goes through file, which accepts only a single path segment shaped like the names
 * TvUpdate writes. openFile, query and getType answer for that file, and all write operations
 * throw.
 */
package sa.selrivex.personalhome;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";

    @Override public boolean onCreate() { return true; }

    private File file(Uri uri) {
        String name = uri.getLastPathSegment();
        // Only a single segment with no slashes can match the pattern, so the resolved file always
        // sits directly in tv-update.
        if (uri.getPathSegments().size() != 1 || name == null || !name.matches("x3_TV-[0-9]{1,3}(\\.[0-9]{1,3}){1,3}\\.apk"))
            throw new IllegalArgumentException("Invalid update file");
        return new File(new File(getContext().getCacheDir(), "tv-update"), name);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file = file(uri);
        // With no projection, the cursor offers the display name and the size; requested columns
        // it does not know stay null.
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection); Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
            if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        // One row is always returned, with a size of 0 when the file is absent, as File.length
        // reports.
        cursor.addRow(row); return cursor;
    }

    @Override public String getType(Uri uri) { return MIME; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
}
