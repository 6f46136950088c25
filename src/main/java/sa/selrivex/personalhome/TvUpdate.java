/*
 * Downloads and installs a newer build of this app on request. start runs on the UI thread, first
 * sending the user to the unknown-sources setting if installs are not allowed, then reads
 * updateInfo from maintenance and hands an available release to download on the io executor. busy
 * lets only one download run at a time and is cleared in download's finally block. download checks
 * the release description, streams the file into the cache while hashing it, checks the archive
 * against the installed package, and launches the system installer through a content URI.
 */
package sa.selrivex.personalhome;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class TvUpdate {
    private final MainActivity activity;
    private final AtomicBoolean busy = new AtomicBoolean();

    TvUpdate(MainActivity activity) { this.activity = activity; }

    void start() {
        activity.runOnUiThread(() -> {
            try {
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                    activity.toast("اسمح بالتثبيت من Theme Smart، ثم اختر تنزيل وتثبيت مرة أخرى");
                    // The user has to choose the action again after granting the permission;
                    // nothing resumes automatically.
                    return;
                }
                JSONObject info = activity.maintenance.updateInfo();
                if (!"ok".equals(info.optString("status")) || !info.optBoolean("available")) return;
                // A second request while a download is running is dropped, not queued.
                if (busy.compareAndSet(false, true)) activity.io.execute(() -> download(info));
            } catch (Exception ignored) { activity.toast("تعذر فتح إعداد التثبيت. استخدم صفحة التطبيق."); }
        });
    }

    // Downloads the release, verifies size, hash, package name, version and signatures, then opens the installer.
    private void download(JSONObject info) {
        File directory = new File(activity.getCacheDir(), "tv-update"), part = new File(directory, "download.part");
        HttpsURLConnection connection = null;
        try {
            String expected = info.getString("sha256");
            URL url = new URL(info.getString("url")); long max = info.getLong("bytes");
            int expectedCode = info.getInt("versionCode"); String latest = info.getString("latest");
            // The release must name the fixed HTTPS host and a version of two to four
            // dot-separated groups of up to three digits. It must also have a path built from that
            // version, a 64-character hex digest, and a size between 1,000 and 50,000,000 bytes.
            if (!"https".equals(url.getProtocol()) || !"download-host.example".equals(url.getHost()) ||
                !latest.matches("[0-9]{1,3}(\\.[0-9]{1,3}){1,3}") ||
                !url.getFile().equals("/downloads/x3_TV-" + latest + ".apk") ||
                !expected.matches("[0-9a-fA-F]{64}") || max < 1_000 || max > 50_000_000) throw new IOException("Invalid release");
            if (!directory.isDirectory() && !directory.mkdir()) throw new IOException("Cache");
            activity.runOnUiThread(() -> activity.toast("جارٍ تنزيل التحديث…"));
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(15_000); connection.setReadTimeout(15_000);
            // Redirects are not followed, so a 3xx answer fails the 200 check instead of fetching
            // from elsewhere.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 200) throw new IOException("HTTP");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long written = 0; byte[] buffer = new byte[16_384];
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                for (int read; (read = in.read(buffer)) != -1;) {
                    // Stops as soon as the stream passes the declared size, before the extra bytes
                    // are written.
                    written += read; if (written > max) throw new IOException("Size");
                    digest.update(buffer, 0, read); out.write(buffer, 0, read);
                }
            }
            StringBuilder hash = new StringBuilder();
            // Masking with 0xff keeps negative bytes to two hex digits.
            for (byte b : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            // The byte count must equal the declared size exactly, so a short download also fails.
            if (written != max || !hash.toString().equalsIgnoreCase(expected)) throw new IOException("Integrity");
            File apk = new File(directory, "x3_TV-" + latest + ".apk");
            PackageManager packages = activity.getPackageManager();
            PackageInfo current = packages.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (!part.renameTo(apk)) throw new IOException("Rename");
            PackageInfo downloaded = packages.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            // The archive must keep this app's package name and signatures, match the announced
            // versionCode and version name, and be newer than the installed versionCode. Otherwise
            // it is deleted.
            if (downloaded == null || !current.packageName.equals(downloaded.packageName) ||
                downloaded.versionCode != expectedCode || !latest.equals(downloaded.versionName) ||
                expectedCode <= current.versionCode || !Arrays.equals(current.signatures, downloaded.signatures)) {
                apk.delete(); throw new IOException("Package identity");
            }
            // Removes older APKs and leftovers so only the verified file remains in the directory.
            File[] stale = directory.listFiles(); if (stale != null) for (File f : stale) if (!f.equals(apk)) f.delete();
            activity.runOnUiThread(() -> {
                try {
                    // The path segment is the bare file name, the form that UpdateApkProvider
                    // accepts.
                    Uri uri = Uri.parse("content://" + activity.getPackageName() + ".update/" + apk.getName());
                    activity.startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (Exception ignored) { activity.toast("تعذر فتح مثبّت Android. استخدم صفحة التطبيق."); }
            });
        } catch (Exception error) {
            activity.runOnUiThread(() -> activity.toast("تعذر تنزيل التحديث أو التحقق منه. أعد الفحص وحاول مرة أخرى."));
        } finally { part.delete(); if (connection != null) connection.disconnect(); busy.set(false); }
    }
}
