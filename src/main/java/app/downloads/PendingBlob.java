/*
 * A blob download being assembled by BlobDownloadBridge: its MIME type, the base64 text received
 * so far, and the name the page suggested.
 */
package app.downloads;

public final class PendingBlob {
    public final String mime;

    public final StringBuilder chunks;

    public final String suggestedName;

    public PendingBlob(final String mime, final StringBuilder chunks, final String suggestedName) {
        this.mime = mime;
        this.chunks = chunks;
        this.suggestedName = suggestedName;
    }
}
