// Stand-in for the device's media store, which Robolectric lacks: a content provider for the
// "media" authority that answers the image and video queries GalleryFragment makes
// (_data LIKE '<folder>%') from the files really in that folder: their paths, sizes and
// modification times. The host side (the start command and the tests) registers it.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class MediaStoreStandIn extends ContentProvider {
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "heic", "bmp");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "mkv", "3gp", "webm", "mov", "avi");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The selection text and sort order are ignored, unlike the real media store: only the
        // first selection argument, minus a trailing %, is used as a path prefix, and rows always
        // come newest first.
        List<String> types = uri.getPath().contains("/video/") ? VIDEOS : IMAGES;
        String prefix = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0].replaceAll("%$", "") : "/";
        List<File> files = new ArrayList<>();
        collect(new File(prefix).isDirectory() ? new File(prefix) : new File(prefix).getParentFile(), prefix, types, files);
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        MatrixCursor cursor = new MatrixCursor(projection);
        long id = 1;
        for (File file : files) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    // Ids are row numbers counted from 1 anew in each query, not the stable ids
                    // the real media store keeps.
                    case MediaStore.MediaColumns._ID: row[i] = id; break;
                    case MediaStore.MediaColumns.DATA: row[i] = file.getAbsolutePath(); break;
                    case MediaStore.MediaColumns.DATE_TAKEN: row[i] = file.lastModified(); break;
                    case MediaStore.MediaColumns.DATE_MODIFIED: row[i] = file.lastModified() / 1000; break;
                    case MediaStore.MediaColumns.SIZE: row[i] = file.length(); break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
            id++;
        }
        return cursor;
    }

    private static void collect(File dir, String prefix, List<String> types, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, prefix, types, out);
            } else if (child.getAbsolutePath().startsWith(prefix)) {
                String name = child.getName();
                String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                if (types.contains(ext)) out.add(child);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The media store stand-in is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media store stand-in is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media store stand-in is read-only");
    }
}
