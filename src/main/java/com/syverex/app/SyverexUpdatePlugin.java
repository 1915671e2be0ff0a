/*
 * Lets the web app read its installed version, then download and install an update package.
 * install checks the link with ours and, on Android 8 and later, opens the unknown-sources
 * settings when that permission is missing; either path ends in download. download queues the file
 * with DownloadManager under one fixed name in the app's external downloads folder. A main-thread
 * loop then polls it every 700 ms and sends progress events. On success it opens the package
 * installer through the FileProvider; on failure it rejects. The call is answered only when the
 * download ends or a check fails.
 */
package com.syverex.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "SyverexUpdate")
public class SyverexUpdatePlugin extends Plugin {

    private static final String MIME = "application/vnd.android.package-archive";
    private static final String APK = "syverex-update.apk";

    @PluginMethod
    public void version(PluginCall call) {
        JSObject r = new JSObject();
        try {
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            r.put("version", pi.versionName);
            // code is a Long on api 28 and up, an int below
            int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) pi.getLongVersionCode() : pi.versionCode;
            r.put("code", code);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup resolves with an empty version and code 0 rather than rejecting.
            r.put("version", "");
            r.put("code", 0);
        }
        call.resolve(r);
    }

    @PluginMethod
    public void install(PluginCall call) {
        Uri src = ours(call.getString("url"));
        if (src == null) {
            call.reject("Not our download address", "BAD_URL");
            return;
        }
        // installing apps from outside the store needs the user's permission first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls()) {
            // The call is saved with the intent and comes back in allowResult when the user leaves
            // the settings screen; the url is read from it again there.
            startActivityForResult(call, new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName())), "allowResult");
            return;
        }
        download(call, src);
    }

    @ActivityCallback
    private void allowResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Decides from the permission itself, not from the result code of the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls()) {
            call.reject("Installing updates was not allowed", "NOT_ALLOWED");
            return;
        }
        Uri src = ours(call.getString("url"));
        if (src == null) { call.reject("Not our download address", "BAD_URL"); return; }
        download(call, src);
    }

    // only https links to an .apk on the app's own server host are accepted
    private Uri ours(String url) {
        if (url == null) return null;
        Uri u = Uri.parse(url);
        // The server's scheme and port are not compared. A missing bridge or server url refuses
        // every link.
        String server = getBridge() == null ? null : getBridge().getServerUrl();
        Uri base = server == null ? null : Uri.parse(server);
        if (base == null || base.getHost() == null || u.getHost() == null
            || !"https".equals(u.getScheme())
            || !u.getHost().equalsIgnoreCase(base.getHost())) return null;
        String path = u.getPath();
        return (path != null && path.endsWith(".apk")) ? u : null;
    }

    private void download(PluginCall call, Uri url) {
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is not available.
        if (dir == null) { call.reject("No room to download", "NO_STORAGE"); return; }
        File out = new File(dir, APK);
        if (out.exists() && !out.delete()) {
            // an old file that cannot be removed would get in the way of the new download
            call.reject("Could not replace the old download", "NO_STORAGE");
            return;
        }

        DownloadManager dm = (DownloadManager)
            getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) { call.reject("Downloads are not available", "NO_DOWNLOADS"); return; }

        // The destination is the same fixed name as out, which is why any old file at that name is
        // removed before queueing.
        long id = dm.enqueue(new DownloadManager.Request(url)
            .setTitle("Syverex")
            .setMimeType(MIME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(getContext(),
                Environment.DIRECTORY_DOWNLOADS, APK));

        // poll the download on the main thread without blocking it
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override public void run() {
                // A null cursor or an empty result leaves status at STATUS_FAILED, which ends the
                // loop with a rejection.
                Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
                int status = DownloadManager.STATUS_FAILED;
                long got = 0, total = -1;
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            got = c.getLong(c.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            total = c.getLong(c.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        }
                    } finally { c.close(); }
                }
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // The call resolves once the installer screen is started, not when the install
                    // finishes.
                    try { openInstaller(out); call.resolve(); }
                    catch (Exception e) {
                        call.reject("Could not open the installer", "INSTALL_FAILED", e);
                    }
                } else if (status == DownloadManager.STATUS_FAILED) {
                    call.reject("The download failed", "DOWNLOAD_FAILED");
                } else {
                    JSObject p = new JSObject();
                    // Pending, running and paused downloads all land here. Percent is integer math
                    // on bytes, e.g. 3500000 of 7000000 gives 50. While the total size is unknown
                    // (-1) or 0, it reports -1.
                    p.put("percent", total > 0 ? (int) (got * 100 / total) : -1);
                    notifyListeners("progress", p);
                    // Schedules this same runnable again; the loop stops only on a success or
                    // failure status.
                    h.postDelayed(this, 700);
                }
            }
        });
    }

    private void openInstaller(File out) {
        // getUriForFile throws unless a FileProvider is registered under the package name plus
        // .fileprovider with paths covering this folder; the caller then rejects with
        // INSTALL_FAILED.
        Uri uri = FileProvider.getUriForFile(getContext(),
            getContext().getPackageName() + ".fileprovider", out);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, MIME);
        // lets the installer read the file behind the uri
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(i);
    }
}
