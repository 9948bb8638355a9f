/*
 * EmojiCompat.InitCallback that DownloadStarter mode 1 registers on its config. A failed load is
 * passed on to the loader's callback. The executor is shut down when loading ends either way.
 */
package app.handlers;

import androidx.emoji2.text.EmojiCompat;

import java.util.concurrent.ThreadPoolExecutor;

public final class EmojiInitCallback extends EmojiCompat.InitCallback {
    public final EmojiCompat.MetadataRepoLoaderCallback result;

    public final ThreadPoolExecutor executor;

    public EmojiInitCallback(final EmojiCompat.MetadataRepoLoaderCallback result, final ThreadPoolExecutor executor) {
        this.result = result;
        this.executor = executor;
    }

    @Override
    public final void onInitialized() {
        executor.shutdown();
    }

    @Override
    public final void onFailed(final Throwable throwable) {
        try {
            result.onFailed(throwable);
        } finally {
            executor.shutdown();
        }
    }
}
