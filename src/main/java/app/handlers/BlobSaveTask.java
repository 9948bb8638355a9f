/*
 * Runnable run on the UI thread once a blob has been fully decoded. It picks a file name and
 * passes the name, MIME type and bytes to activity.saveDownload.
 */
package app.handlers;

import com.sncsk.SNCSKofficial.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BlobSaveTask implements Runnable {

    public final String suggestedName;

    public final MainActivity activity;

    public final String mime;

    public final byte[] data;

    public BlobSaveTask(final String suggestedName, final MainActivity activity, final String mime, final byte[] data) {
        this.suggestedName = suggestedName;
        this.activity = activity;
        this.mime = mime;
        this.data = data;
    }

    @Override
    public final void run() {
        boolean blank = true;
        String name = suggestedName;
        Intrinsics.checkNotNullParameter(name, "<this>");
        // The name counts as blank when every character is whitespace or a space character. An
        // empty string is also blank, because the loop never clears the flag.
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                blank = false;
                break;
            }
        }
        // A blank suggested name counts as missing.
        if (blank) {
            name = null;
        }
        String fileName;
        if (name != null) {
            // A usable name is cut to what follows its last '/' and then trimmed before it is
            // used.
            fileName = StringsKt.trim(StringsKt.substringAfterLast(name, '/', name)).toString();
        }
        else {
            // With no usable name, the file is called "APP_" followed by the current epoch
            // milliseconds, with no extension.
            fileName = "APP_" + System.currentTimeMillis();
        }
        Intrinsics.checkNotNull(data);
        activity.saveDownload(fileName, mime, data);
    }
}
