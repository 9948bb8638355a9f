/*
 * Tests DownloadStarter, which is built from a context, a MetadataRepoLoaderCallback and an
 * executor, and then run. With no emoji font provider installed, run reports a fixed failure
 * message to the callback before it returns, and shuts the executor down. With a system font
 * provider registered for the LOAD_EMOJI_FONT action, the load moves to the given executor. It
 * fails there because the provider serves no font, yet the callback still gets exactly one failure
 * and the executor still ends up shut down.
 */
package app.handlers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadStarterEmojiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects every failure passed to the loader callback, in order.
     */
    private final List<Throwable> failures = new ArrayList<>();
    private final EmojiCompat.MetadataRepoLoaderCallback callback = new EmojiCompat.MetadataRepoLoaderCallback() {
        @Override public void onLoaded(MetadataRepo repo) { }
        @Override public void onFailed(Throwable throwable) { failures.add(throwable); }
    };
    /**
     * One thread with an unbounded queue, so a completed task count of 1 means exactly one load
     * ran on it.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    @Test
    public void withoutAnEmojiFontProviderTheLoadFails() {
        // Nothing is waited for; the failure is already recorded when run returns.
        new DownloadStarter(context, callback, executor).run();
        assertEquals("EmojiCompat font provider not available on this device.", failures.get(0).getMessage());
        assertTrue(executor.isShutdown());
    }

    @Test
    public void withAProviderTheLoadRunsOnTheGivenExecutor() throws Exception {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "fonts.provider.example";
        // The default emoji config looks only at providers from system apps, so the flag is needed
        // for this provider to be found.
        app.flags = ApplicationInfo.FLAG_SYSTEM;
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = app.packageName;
        provider.name = "fonts.provider.example.FontProvider";
        provider.authority = "fonts.provider.example";
        provider.applicationInfo = app;
        PackageInfo info = new PackageInfo();
        info.packageName = app.packageName;
        info.applicationInfo = app;
        // The lookup builds its font request from the package's signatures, so the package needs
        // at least one.
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(info);
        packages.addOrUpdateProvider(provider);
        packages.addIntentFilterForProvider(new ComponentName(app.packageName, provider.name),
                new IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"));

        new DownloadStarter(context, callback, executor).run();
        // The provider serves no font here, so the load that ran on the executor fails.
        for (int i = 0; i < 100 && executor.getCompletedTaskCount() == 0; i++) {
            Thread.sleep(50);
        }
        // Runs anything posted to the main looper, so a failure delivered there is counted before
        // the assertions.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, executor.getCompletedTaskCount());
        assertEquals(1, failures.size());
        // A different message shows the failure came from the executor's load, not from the
        // missing-provider path.
        assertNotEquals("EmojiCompat font provider not available on this device.", failures.get(0).getMessage());
        assertTrue(executor.isShutdown());
    }
}
