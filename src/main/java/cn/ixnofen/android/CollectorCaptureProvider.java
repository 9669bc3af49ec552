/*
 * Hands out content URIs for empty capture files in a folder under the app cache directory, and
 * serves only those files back. allocate creates a UUID-named .jpg or .mp4 file and builds its
 * URI. ownedFile maps a URI back to a File, and openFile, getType, query and discard all go
 * through it, so a URI that fails its checks is treated as unknown. onCreate prunes files older
 * than a day, and insert, update and delete are refused.
 */
package cn.ixnofen.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;
import java.util.regex.Pattern;

public final class CollectorCaptureProvider extends ContentProvider {
    /**
     * Matches exactly the names allocate produces: a lowercase hyphenated UUID string followed by
     * .jpg or .mp4.
     */
    private static final Pattern NAME =
        Pattern.compile("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}\\.(jpg|mp4)");

    private static File directory(Context context) {
        return new File(context.getCacheDir(), "collector-camera");
    }

    private static String authority(Context context) {
        return context.getPackageName() + ".collector-camera";
    }

    /** 在私有拍摄目录中创建空文件并返回指向它的 content URI。 */
    static Uri allocate(Context context, boolean video) throws IOException {
        File directory = directory(context);
        if (!directory.isDirectory() && !directory.mkdir()) {
            throw new IOException("无法创建拍摄目录");
        }
        File file = new File(directory, UUID.randomUUID() + (video ? ".mp4" : ".jpg"));
        // createNewFile returns false when the name already exists, so a UUID collision fails
        // instead of reusing an existing file.
        if (!file.createNewFile()) {
            throw new IOException("无法创建拍摄文件");
        }
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(authority(context))
            .appendPath(file.getName())
            .build();
    }

    /** 校验 URI 来自本应用且文件仍在私有拍摄目录内，避免路径穿越。 */
    static File ownedFile(Context context, Uri uri) {
        // Rejects anything but one path segment matching NAME; that pattern allows no slash or
        // dots beyond the extension, so the returned File sits directly in the capture folder.
        // Existence is not checked here, so callers test isFile themselves.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !authority(context).equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1
                || !NAME.matcher(uri.getLastPathSegment()).matches()) {
            return null;
        }
        return new File(directory(context), uri.getLastPathSegment());
    }

    static void discard(Context context, Uri uri) {
        File file = ownedFile(context, uri);
        // URIs that ownedFile rejects are ignored, and a failed delete is not reported.
        if (file != null) file.delete();
    }

    @Override
    public boolean onCreate() {
        File[] files = directory(getContext()).listFiles();
        // The cutoff is 24 hours (86,400,000 ms) before now; any file last modified earlier is
        // deleted when the provider starts.
        long expired = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        // listFiles returns null when the folder does not exist yet, e.g. before the first
        // allocate.
        if (files != null) {
            for (File file : files) if (file.lastModified() < expired) file.delete();
        }
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = ownedFile(getContext(), uri);
        // Unknown or already deleted files surface as FileNotFoundException; the mode string is
        // parsed as given, so write modes are honoured.
        if (file == null || !file.isFile()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        File file = ownedFile(getContext(), uri);
        if (file == null) return null;
        // Only .jpg and .mp4 names pass ownedFile, so any name not ending in .jpg is a video.
        return file.getName().endsWith(".jpg") ? "image/jpeg" : "video/mp4";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
            String sortOrder) {
        File file = ownedFile(getContext(), uri);
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        // An unknown or missing file yields an empty cursor with the requested columns rather than
        // null.
        if (file == null || !file.isFile()) return cursor;
        MatrixCursor.RowBuilder row = cursor.newRow();
        // Values follow projection order, and unrecognised columns get null; e.g. [_size, title]
        // gives [length, null].
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
            else row.add(null);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
