/*
 * Handles activity results for MainActivity. Action 0 takes a file chooser result, with its result
 * code and intent. For each chosen Uri it works out a display name, copies
 * the content into cache/picked, and passes FileProvider Uris back through the WebView's pending
 * filePathCallback. Any other action receives a Boolean permission result and shows a toast when
 * it was denied.
 */
package app.handlers;

import android.database.Cursor;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.FileProvider;

import com.sncsk.SNCSKofficial.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class FileChooserResultHandler implements ActivityResultCallback {
    public final MainActivity activity;

    public final int action;

    public FileChooserResultHandler(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(final Object o) {
        switch (action) {
            case 0: {
                final ActivityResult result = (ActivityResult) o;
                final ValueCallback<Uri[]> filePathCallback = activity.filePathCallback;
                // The callback is taken and cleared before any work starts, so it is answered at
                // most once. If it was already null, nothing is delivered.
                activity.filePathCallback = null;
                if (filePathCallback == null) {
                    return;
                }
                final Uri[] uris = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData());
                // A result that cannot be parsed is forwarded as null, which the WebView treats as
                // no file chosen.
                if (uris == null) {
                    filePathCallback.onReceiveValue(null);
                    return;
                }
                final ArrayList<Uri> list = new ArrayList<>(uris.length);
                for (final Uri uri : uris) {
                    Intrinsics.checkNotNull(uri);
                    String displayName;
                    try {
                        // Only the first row of the display name column is used. Any exception,
                        // including one raised while reading the cursor, ends up in the outer
                        // catch and leaves the name null.
                        final Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                        if (cursor == null) {
                            displayName = null;
                        } else {
                            try {
                                displayName = cursor.moveToFirst() ? cursor.getString(0) : null;
                            } catch (final Throwable t) {
                                CloseableKt.closeFinally(cursor, t);
                                throw t;
                            }
                            try {
                                cursor.close();
                            } catch (final Exception ignored) {
                            }
                        }
                    } catch (final Exception ex) {
                        displayName = null;
                    }
                    // If the provider gave no name, the Uri's last path segment is used instead,
                    // but only when it has a '.' in it.
                    if (displayName == null || displayName.length() == 0) {
                        final String lastPathSegment = uri.getLastPathSegment();
                        if (lastPathSegment != null && StringsKt.indexOf(lastPathSegment, '.', 0, false) >= 0) {
                            displayName = StringsKt.substringAfterLast(lastPathSegment, '/', lastPathSegment);
                        }
                    }
                    // If there is still no name, one is built from the resolver's MIME type. For
                    // example, when the type is null, it becomes "". If getExtensionForMime then
                    // returns null, the name is "picked_file.dat".
                    if (displayName == null || displayName.length() == 0) {
                        String type = activity.getContentResolver().getType(uri);
                        if (type == null) {
                            type = "";
                        }
                        String extensionForMime = MainActivity.getExtensionForMime(type);
                        if (extensionForMime == null) {
                            extensionForMime = "dat";
                        }
                        displayName = "picked_file.".concat(extensionForMime);
                    }
                    // The original Uri is the default, so a failed or skipped copy still returns
                    // an entry for this pick.
                    Uri picked = uri;
                    if (displayName != null) {
                        final String extension = StringsKt.substringAfterLast(displayName, '.', "").toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(extension, "toLowerCase(...)");
                        // A copy is made only when the name yields a non-empty extension.
                        if (extension.length() != 0) {
                            // Copy the content into the cache so it can be shared through the FileProvider.
                            try {
                                final File cacheDir = activity.getCacheDir();
                                final File folder = new File(cacheDir, "picked/" + System.currentTimeMillis() + "-" + list.size());
                                folder.mkdirs();
                                // Every character other than a letter, digit, '.', '_' or '-'
                                // becomes '_'. This also keeps the name to a single path
                                // component. For example, "my photo (1).jpg" becomes
                                // "my_photo__1_.jpg".
                                final Pattern unsafeCharacters = Pattern.compile("[^A-Za-z0-9._-]");
                                Intrinsics.checkNotNullExpressionValue(unsafeCharacters, "compile(...)");
                                final String safeName = unsafeCharacters.matcher(displayName).replaceAll("_");
                                Intrinsics.checkNotNullExpressionValue(safeName, "replaceAll(...)");
                                // Each pick gets its own folder, so picks with the same cleaned
                                // name keep their own copies in cache/picked.
                                final File copy = new File(folder, safeName);
                                final InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                                // When the resolver returns no stream, the copy is skipped and the
                                // original Uri is kept.
                                if (inputStream != null) {
                                    try {
                                        final FileOutputStream fileOutputStream = new FileOutputStream(copy);
                                        try {
                                            final byte[] buffer = new byte[8192];
                                            // Data is copied in 8192-byte blocks until read
                                            // returns -1.
                                            for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer)) {
                                                fileOutputStream.write(buffer, 0, read);
                                            }
                                        } catch (final Throwable t) {
                                            CloseableKt.closeFinally(fileOutputStream, t);
                                            throw t;
                                        }
                                        fileOutputStream.close();
                                    } catch (final Throwable t) {
                                        CloseableKt.closeFinally(inputStream, t);
                                        throw t;
                                    }
                                    inputStream.close();
                                    // If the authority (package name plus ".fileprovider") or the
                                    // cache path is not configured for FileProvider, getUriForFile
                                    // throws. The catch below absorbs that and keeps the original
                                    // Uri.
                                    picked = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", copy);
                                }
                            } catch (final Exception ex) {
                            }
                        }
                    }
                    list.add(picked);
                }
                // The array has one Uri per parsed result, in the same order.
                filePathCallback.onReceiveValue(list.toArray(new Uri[0]));
                return;
            }
            default: {
                final Boolean granted = (Boolean) o;
                if (!granted) {
                    Toast.makeText(activity, "Storage permission is needed to save files", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
