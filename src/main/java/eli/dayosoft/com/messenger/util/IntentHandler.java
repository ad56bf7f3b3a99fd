/*
 * Turns an incoming share or view intent into a local file uri and hands it to an IntentCallback.
 * SEND intents with a stream, and content or file uris from VIEW or other actions, are copied into
 * the app's cache directory under a name derived from the source. VIEW uris whose authority is
 * media are instead resolved to the file path the media store reports. A branch that succeeds
 * calls back and returns; if none does, the callback gets null for both uri and type.
 */
package eli.dayosoft.com.messenger.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntentHandler {
    private static final String TAG = IntentHandler.class.getName();
    /**
     * Resolves the file referenced by the intent, copying it into the cache dir where needed,
     * and reports its file uri along with the mime type, or null when nothing could be handled.
     */
    public static void  handleIntent(Intent intent, Context context, IntentCallback intentCallback) {
        if (intent != null) {
            Log.d(TAG, "handle intents " + intent.getAction());
        }
        else {
            // A null intent returns without calling the callback, unlike the failure paths below,
            // which report null for both values.
            return;
        }
        String action = intent.getAction();
        // compareTo equal to 0 is a plain string equality test.
        if (action != null && action.compareTo(Intent.ACTION_SEND) == 0) {
            // The stream uri is copied through handleContentIntent whatever its scheme, file
            // included.
            final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.d(TAG, "scheme " + (uri != null ? uri.getScheme() : null));
            if (uri != null) {
                boolean handled = handleContentIntent(intent, context, intentCallback, action, context
                        .getContentResolver(), uri);
                if (handled) {
                    return;
                }
            }
        } else if (action != null && action.compareTo(Intent.ACTION_VIEW) == 0) {
            String scheme = intent.getScheme();
            ContentResolver resolver = context.getContentResolver();
            Uri uri = intent.getData();
            String authority = uri != null ? uri.getAuthority() : null;
            // media uris are read directly from the file path they point to
            if (TextUtils.equals(authority, "media")) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Get the cursor
                Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
                if (cursor != null) {
                    // Get the column index of MediaStore.Images.Media.DATA
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // Null when there is no row or no DATA column; the intent then falls through
                    // to the null callback without attempting a copy.
                    String filePath = cursor.moveToFirst() && columnIndex != -1 ? cursor.getString(columnIndex) : null;
                    cursor.close();
                    if (filePath != null) {
                        File file = new File(filePath);
                        try {
                            String canonicalPath = file.getCanonicalPath();
                            // The media file is used in place rather than copied, so this uri
                            // points outside the cache dir.
                            Uri fileUri = Uri.parse("file://" + canonicalPath);
                            intentCallback.onUriReady(fileUri, intent.getType());
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                boolean handled = handleSchemeIntent(intent, context, intentCallback, action, scheme, resolver, uri);
                if (handled) return;
            }
        } else {
            Log.d(TAG, "handle schemes");
            String scheme = intent.getScheme();
            ContentResolver resolver = context.getContentResolver();
            Uri uri = intent.getData();
            boolean handled = handleSchemeIntent(intent, context, intentCallback, action, scheme, resolver, uri);
            if (handled) return;
        }

        // Reached only when no branch has reported a uri.
        intentCallback.onUriReady(null, null);

    }


    /**
     * Returns false for a null scheme or any scheme other than content and file, such as http;
     * those cases end in the null callback.
     */
    private static boolean handleSchemeIntent(Intent intent, Context context, IntentCallback
            intentCallback, String action, String scheme,
                                              ContentResolver resolver, Uri uri) {
        if (scheme == null) {
            return false;
        }

        if (scheme.compareTo("content") == 0) {
            if (handleContentIntent(intent, context, intentCallback, action, resolver, uri)) return true;
        } else if (scheme.compareTo("file") == 0) {
            String lastPathSegment = uri.getLastPathSegment();
            Log.v("tag", "File intent detected: " +
                    action + " : " +
                    intent.getDataString() + " : " +
                    intent.getType() + " : " +
                    lastPathSegment);
            try {
                // openInputStream also reads file uris, so file intents are copied the same way as
                // content ones.
                InputStream in = resolver.openInputStream(uri);
                String canonicalPath = context.getCacheDir().getCanonicalPath();
                // The cache name is the uri's last segment plus an underscore and the current time
                // in milliseconds. Repeated imports of one file therefore get distinct names
                // unless they land in the same millisecond.
                String resultFile = canonicalPath + File.separator + baseFileName(lastPathSegment) + "_" + String.valueOf(System
                        .currentTimeMillis());
                String resultFileUri = "file://" + resultFile;
                copyStreamToFile(in, resultFile);
                // The reported type is the intent's declared mime type; it is not derived from the
                // file.
                intentCallback.onUriReady(Uri.parse(resultFileUri), intent.getType());
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Copies the content into the cache dir and reports it as a file uri with the intent's mime
     * type. Returns false when opening the stream, locating the cache dir or copying throws.
     */
    private static boolean handleContentIntent(Intent intent, Context context, IntentCallback intentCallback,
                                               String action, ContentResolver resolver, Uri uri) {
        // The display name is used only to name the copy. If it is null, the name starts with
        // null_ and then the millis count, since string concatenation prints null that way.
        String displayName = queryDisplayName(resolver, uri);
        Log.v("tag", "Content intent detected: " +
                action + " : " +
                intent.getDataString() + " : " +
                intent.getType() + " : " +
                displayName + " " + uri.getLastPathSegment());
        try {
            InputStream in = resolver.openInputStream(uri);
            String canonicalPath = context.getCacheDir().getCanonicalPath();
            String resultFile = canonicalPath + File.separator + baseFileName(displayName) + "_" + String.valueOf(System
                    .currentTimeMillis());
            String resultFileUri = "file://" + resultFile;
            copyStreamToFile(in, resultFile);
            intentCallback.onUriReady(Uri.parse(resultFileUri), intent.getType());
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Backslashes become slashes first so File.getName keeps only the last segment; for example,
     * dir\sub/pic.png becomes pic.png.
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name.replace('\\', '/')).getName();
    }

    /**
     * Returns null when the provider gives no cursor or row, or has no display name column.
     */
    private static String queryDisplayName(ContentResolver resolver, Uri uri) {
        // A null projection asks the provider for all of its columns.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        String displayName = null;
        if (cursor != null) {
            int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (cursor.moveToFirst() && index >= 0) {
                displayName = cursor.getString(index);
            }
            cursor.close();
        }
        return displayName;
    }

    /**
     * Copies in 1 KB chunks and closes both streams. Errors, a null stream among them, are logged
     * and passed to the caller as an IOException.
     */
    private static void copyStreamToFile(InputStream inputStream, String outputFile) throws IOException {

        // try-with-resources closes the output file and then the input stream, even when the copy
        // fails part way.
        try (InputStream in = inputStream; OutputStream out = new FileOutputStream(new File(outputFile))) {
            byte buf[] = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (Exception e) {
            Log.e("MainActivity", "InputStreamToFile exception: " + e.getMessage());
            // Wrapping keeps the original exception as the cause while matching the declared
            // IOException.
            throw new IOException(e);
        }
    }
}
