/*
 * Robolectric tests of the SyverexUpdate plugin. version reads the manifest. install accepts only
 * an https .apk URL on localhost, asks for the install-unknown-apps permission when it is missing,
 * downloads through DownloadManager with progress events, then opens the installer on a content
 * URI. start() grants the install permission by default, and poll moves the clock so that the
 * plugin's scheduled download check runs.
 */
package com.syverex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyverexUpdatePluginTest {

    private Page page;
    private ShadowDownloadManager downloads;

    @Before
    public void start() {
        page = new Page();
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        downloads = shadowOf(page.activity.getSystemService(DownloadManager.class));
    }

    private List<String> install(String url) throws Exception {
        return page.call("SyverexUpdate", "install", url == null ? "{}" : "{\"url\":\"" + url + "\"}");
    }

    private static String code(List<String> answers) throws Exception {
        return Page.data(answers.get(answers.size() - 1)).optString("code");
    }

    /** Lets the next check of the download run and returns what the page got. */
    private List<String> poll() {
        // Moving the clock 700 ms lets the main looper run the check that the plugin scheduled
        // within that time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        return page.answers();
    }

    @Test
    public void versionIsTheManifests() throws Exception {
        JSONObject version = page.ask("SyverexUpdate", "version", "{}");
        assertEquals("1.0", version.getString("version"));
        assertEquals(1, version.getInt("code"));
    }

    @Test
    public void installTakesOnlyAnApkOnTheAppsOwnServer() throws Exception {
        // Rejected in turn: http, another host, a .zip ending, an upper-case .APK and a missing
        // url. None of them reaches DownloadManager.
        for (String url : new String[] {"http://localhost/a.apk", "https://example.com/a.apk",
                "https://localhost/a.apk.zip", "https://localhost/a.APK", null}) {
            assertEquals(url, "BAD_URL", code(install(url)));
        }
        assertEquals(0, downloads.getRequestCount());
        // The host matches without regard to case, and a query may follow the .apk path. The URI
        // is passed on unchanged.
        install("https://LocalHost/app/update.apk?v=2");
        assertEquals(Uri.parse("https://LocalHost/app/update.apk?v=2"), shadowOf(downloads.getRequest(0)).getUri());
    }

    @Test
    public void installAsksForThePermissionToInstallUpdatesFirst() throws Exception {
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without the permission the call waits on the settings screen, so there is no answer yet.
        assertTrue(install("https://localhost/u.apk").isEmpty());
        Intent settings = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(page.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("NOT_ALLOWED", code(page.answers()));

        install("https://localhost/u.apk");
        settings = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // The permission is granted before the result, so the plugin's check on return goes on to
        // the download.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(page.activity).receiveResult(settings, Activity.RESULT_OK, null);
        page.answers();
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void installDownloadsWithProgressThenOpensTheInstaller() throws Exception {
        page.call("SyverexUpdate", "addListener", "{\"eventName\":\"progress\"}");
        List<String> started = install("https://localhost/u.apk");
        // The first progress event has percent -1, before any size is known.
        assertTrue(started.get(0).contains("\"percent\":-1"));
        ShadowDownloadManager.ShadowRequest download = shadowOf(downloads.getRequest(0));
        File apk = new File(page.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "syverex-update.apk");
        assertEquals(Uri.fromFile(apk), download.getDestination());

        download.setTotalSize(7_000_000);
        download.setBytesSoFar(3_500_000);
        // 3,500,000 of 7,000,000 bytes gives percent 50.
        assertTrue(poll().get(0).contains("\"percent\":50"));

        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        List<String> done = poll();
        assertEquals("", code(done));
        Intent installer = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a FileProvider content URI for the downloaded file with read
        // permission granted, not the file URI used as the download's destination.
        assertEquals("content://com.syverex.app.fileprovider/downloads/syverex-update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        install("https://localhost/u.apk");
        // The second install makes request 1, and its failed status ends the call with
        // DOWNLOAD_FAILED.
        shadowOf(downloads.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        assertEquals("DOWNLOAD_FAILED", code(poll()));
    }
}
