/*
 * Robolectric tests for the in-app update flow on the system channel. checkUpdate fetches update
 * metadata from a stub server, and system properties steer what the stub answers. downloadUpdate
 * stores the APK under the cache's updates folder and streams its progress. installUpdate first
 * sends the user to the unknown-sources screen, then starts the installer. The plugin keeps the
 * last fetched UpdateInfo in its bridge field, which downloadUpdate reads, so tests either call
 * checkUpdate first or overwrite that field to feed chosen URLs, checksums and sizes.
 */
package ru.fenmenex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge.SystemPlugin;
import app.update.UpdateInfo;
import messaging.Reply;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends AppTestBase {
    /**
     * The one download URL the plugin accepts, reused wherever only the checksum or size should
     * differ.
     */
    private static final String APK_URL = "https://vendor.example/download/android/app-release.apk";
    /**
     * Prefix of the map checkUpdate answers, as rendered by toString; callers append "true}" or
     * "false}" because the mandatory flag depends on stub.update.min. The 307200 size is the byte
     * count the download test expects on disk.
     */
    private static final String UPDATE = "{versionCode=2, versionName=1.1.0, size=307200, notes=Исправления и улучшения, mandatory=";

    /**
     * System properties live for the whole JVM, so a minimum or version code set in one test would
     * otherwise change the stub's answers in the next.
     */
    @After
    public void clearServerSettings() {
        System.clearProperty("stub.update.code");
        System.clearProperty("stub.update.min");
        System.clearProperty("stub.update.chunked");
    }

    private SystemPlugin plugin() {
        // Relies on plugin order: MainActivityTest pins SystemPlugin at index 2, so reordering the
        // plugins breaks this cast.
        return (SystemPlugin) activity.engine.plugins.get(2);
    }

    private File apk() {
        // Where a finished download is expected: the cache dir's updates folder, named after
        // version name 1.1.0.
        return new File(activity.getCacheDir(), "updates/vendor-1.1.0.apk");
    }

    @Test
    public void checkUpdateAnswersNewerVersionElseNull() {
        // A minimum of 2 turns the answered update into a mandatory one, as the "true}" suffix
        // shows.
        System.setProperty("stub.update.min", "2");
        assertEquals(UPDATE + "true}", call("fenmenex/system", "checkUpdate").value.toString());
        // With the stub's version code at 1, the same as the installed app's, there is no newer
        // version. force skips the 12-hour wait, so the null value here comes from the version
        // check and not from throttling.
        System.setProperty("stub.update.code", "1");
        Reply same = call("fenmenex/system", "checkUpdate", "force", true);
        assertNull(same.errorCode);
        assertNull(same.value);
    }

    @Test
    public void checkUpdateFetchesAtMostOnceIn12HoursUnlessForced() {
        // The first unforced call fetches; the second, within 12 hours, answers null without
        // fetching; force fetches anyway.
        assertEquals(UPDATE + "false}", call("fenmenex/system", "checkUpdate").value.toString());
        assertNull(call("fenmenex/system", "checkUpdate").value);
        assertEquals(UPDATE + "false}", call("fenmenex/system", "checkUpdate", "force", true).value.toString());
        // Backdates the last check to 12 hours and one minute ago (now minus 43,260,000 ms), so
        // the next unforced call fetches again.
        activity.getSharedPreferences("fenmenex_updates", 0).edit()
                .putLong("checkedAt", System.currentTimeMillis() - 12 * 3600_000L - 60_000).commit();
        assertEquals(UPDATE + "false}", call("fenmenex/system", "checkUpdate").value.toString());
    }

    @Test
    public void downloadUpdateStoresApkAndSendsProgress() {
        // Fills the plugin's bridge with the fetched UpdateInfo, which downloadUpdate needs.
        call("fenmenex/system", "checkUpdate");
        assertEquals(true, call("fenmenex/system", "downloadUpdate").value);
        assertEquals(307200, apk().length());
        int last = -1;
        // Progress lines reach Dart as "fenmenex/system downloadProgress N". The prefix is 33
        // characters, hence substring(33).
        for (String line : messenger.toDart) {
            if (!line.startsWith("fenmenex/system downloadProgress ")) continue;
            int percent = Integer.parseInt(line.substring(33));
            // Strictly increasing, so no percent is sent twice, and the last one must be 100.
            assertTrue(percent > last);
            last = percent;
        }
        assertEquals(100, last);
    }

    @Test
    public void downloadRefusesForeignUrlsAndMismatchedChecksum() {
        call("fenmenex/system", "checkUpdate");
        // Keeps the real checksum and size so that only the URL differs in the refused cases.
        UpdateInfo info = plugin().bridge;
        // Both URLs must be refused: one uses plain http, and the other's host merely starts with
        // the allowed host name.
        for (String url : new String[] {"http://vendor.example/download/android/app-release.apk",
                "https://vendor.example.evil.example/download/android/app-release.apk"}) {
            plugin().bridge = new UpdateInfo(2, "1.1.0", url, info.getSha256(), info.getSize(), "", false);
            Reply refused = call("fenmenex/system", "downloadUpdate");
            assertEquals("failed", refused.errorCode);
            assertEquals("Обновление не с vendor.example — отклонено", refused.errorMessage);
        }
        // A 64-character digest that does not match the file; the download must fail, leave no
        // file behind, and installUpdate then answers missing.
        plugin().bridge = new UpdateInfo(2, "1.1.0", APK_URL, "0".repeat(64), info.getSize(), "", false);
        Reply mismatch = call("fenmenex/system", "downloadUpdate");
        assertEquals("failed", mismatch.errorCode);
        assertEquals("Файл обновления повреждён (не совпала контрольная сумма)", mismatch.errorMessage);
        assertFalse(apk().exists());
        assertEquals("missing", call("fenmenex/system", "installUpdate").errorCode);
    }

    @Test
    public void downloadRefusesUpdateAbove200MiB() {
        // Sent without Content-Length, so the size from version.json counts.
        System.setProperty("stub.update.chunked", "true");
        // One byte over the limit: 200 × 1024 × 1024 + 1 = 209,715,201 bytes. The refusal message
        // is about size, and no file may remain.
        plugin().bridge = new UpdateInfo(2, "1.1.0", APK_URL, "0".repeat(64), 200L * 1024 * 1024 + 1, "", false);
        Reply big = call("fenmenex/system", "downloadUpdate");
        assertEquals("failed", big.errorCode);
        assertEquals("Файл обновления слишком большой", big.errorMessage);
        assertFalse(apk().exists());
    }

    @Test
    public void installUpdateAsksPermissionThenStartsInstallerWithProviderUri() {
        // Before any download there is no APK, so install answers the missing error.
        assertEquals("missing", call("fenmenex/system", "installUpdate").errorCode);
        call("fenmenex/system", "checkUpdate");
        call("fenmenex/system", "downloadUpdate");
        // Without install permission, the answer is "permission" and the per-package
        // unknown-sources settings screen opens with FLAG_ACTIVITY_NEW_TASK (0x10000000).
        assertEquals("permission", call("fenmenex/system", "installUpdate").value);
        Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("package:ru.fenmenex.vpn#Intent;action=android.settings.MANAGE_UNKNOWN_APP_SOURCES;launchFlags=0x10000000;end", screen.toUri(0));
        // Once installs are allowed, the installer is started with a content URI and flags
        // 0x10000001, which is FLAG_ACTIVITY_NEW_TASK plus FLAG_GRANT_READ_URI_PERMISSION.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("installing", call("fenmenex/system", "installUpdate").value);
        Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The path is the file's place under the "updates" root, named by that root.
        assertEquals("content://ru.fenmenex.vpn.updates/updates/vendor-1.1.0.apk#Intent;"
                + "type=application/vnd.android.package-archive;launchFlags=0x10000001;end", installer.toUri(0));
    }
}
