// Stand-in for AndroidX core's FileProvider (not served by Maven): only the members this project calls.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;

/** Serves the roots named in the provider's FILE_PROVIDER_PATHS meta-data as content://authority/name/path. */
public class FileProvider extends ContentProvider {
    private static final String META = "android.support.FILE_PROVIDER_PATHS";

    /** Root name to canonical directory, read from the provider's meta-data. */
    private static Map<String, File> roots(Context ctx, String authority) {
        Map<String, File> roots = new LinkedHashMap<>();
        PackageManager pm = ctx.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("No provider for " + authority);
        try (XmlResourceParser xml = info.loadXmlMetaData(pm, META)) {
            if (xml == null) throw new IllegalArgumentException("Missing " + META + " for " + authority);
            for (int t = xml.next(); t != XmlPullParser.END_DOCUMENT; t = xml.next()) {
                if (t != XmlPullParser.START_TAG) continue;
                File base;
                switch (xml.getName()) {
                    case "files-path": base = ctx.getFilesDir(); break;
                    case "cache-path": base = ctx.getCacheDir(); break;
                    case "external-files-path": base = ctx.getExternalFilesDir(null); break;
                    case "external-cache-path": base = ctx.getExternalCacheDir(); break;
                    // Tags other than these four, such as external-path, are skipped here, unlike
                    // AndroidX, which also serves that root.
                    default: continue;
                }
                String path = xml.getAttributeValue(null, "path");
                if (base != null) roots.put(xml.getAttributeValue(null, "name"), new File(base, path == null ? "." : path).getCanonicalFile());
            }
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Bad " + META, e);
        }
        return roots;
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String dir = root.getValue().getPath();
            // The first declared root that contains the file is used here, while AndroidX picks
            // the most specific root, the longest one that matches.
            if (path.startsWith(dir + "/")) {
                return new Uri.Builder().scheme("content").authority(authority)
                    .appendPath(root.getKey()).appendEncodedPath(Uri.encode(path.substring(dir.length() + 1), "/")).build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        File dir = uri.getPathSegments().isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
        String rest = uri.getPath() == null ? "" : uri.getPath().substring(uri.getPath().indexOf('/', 1) + 1);
        try {
            File file = new File(dir, rest).getCanonicalFile();
            if (dir != null && file.getPath().startsWith(dir.getPath() + "/")) return file;
        } catch (IOException ignored) {
        }
        throw new FileNotFoundException("Not served: " + uri);
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "application/octet-stream";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The projection is ignored and both columns are always returned, and a URI outside every
        // root gives an empty cursor. AndroidX returns only the requested columns and throws for
        // such a URI.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File file = fileOf(uri);
            cursor.addRow(new Object[] {file.getName(), file.length()});
        } catch (FileNotFoundException ignored) {
        }
        return cursor;
    }

    /**
     * Insert, delete and update do nothing here. AndroidX throws UnsupportedOperationException for
     * insert and update, and deletes the file on delete.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
