/*
 * Saves what GeckoView hands off as external responses. onExternalResponse passes each one to
 * downloadFile, which gets a name from getFileName and keeps it inside a Downloads folder with
 * resolveInDirectory. The name comes from the Content-Disposition header, else the last URI
 * segment, else a fixed default. From Android Q the body is written to the app's own Downloads
 * folder, copied into a MediaStore Downloads entry and opened in a viewer. Below Q it goes to the
 * public Downloads folder once write permission is held. Failures are logged and shown as toasts
 * with distinct NPA codes.
 */
package com.gartabex.gartabex_android_wrapper.Delegates;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebResponse;

public class GartaBexContentDelegate implements GeckoSession.ContentDelegate {
    final String LOGTAG = "GartaBex";
    /**
     * Responses held back by downloadFile below Android Q while write permission is missing, kept
     * in arrival order.
     */
    public LinkedList<WebResponse> mPendingDownloads = new LinkedList<>();
    /**
     * Request code sent with the storage permission request, so the activity can tell this
     * permission result apart from others.
     */
    public int androidReadWritePermissionRequestCode = 30;

    /**
     * Activity used for permission checks, the content resolver, external folders, toasts and
     * starting the viewer.
     */
    private Activity activity;

    public GartaBexContentDelegate(Activity activity) {
        this.activity = activity;
    }


    @Override
    public void onFocusRequest(@NonNull GeckoSession session) {
        Log.i(LOGTAG, "Content requesting focus");
    }

    /**
     * GeckoView calls this for a response it passes to the app instead of rendering it. Every such
     * response goes straight to downloadFile.
     */
    @Override
    public void onExternalResponse(@NonNull GeckoSession session,
                                   @NonNull WebResponse response) {
        Log.d(LOGTAG, "GartaBexContentDelegate External Response");
        downloadFile(response);
    }


    /**
     * Picks the name to save under. The lower-case header key is tried first. On Android N and
     * later a lookup with "Content-Disposition" is also tried; below N that lookup is skipped.
     */
    private String getFileName(final WebResponse response) {
        String fileName;

        String cdHeader;

        if (response.headers.containsKey("content-disposition")) {
            cdHeader = response.headers.get("content-disposition");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cdHeader = response.headers.get("Content-Disposition");
            } else {
                cdHeader = null;
            }
            if (cdHeader == null) {
                // Fall back to the last path segment of the URI.
                final Pattern p = Pattern.compile("([^\\/]+$)");
                final Matcher m = p.matcher(response.uri);
                if (m.find()) {
                    final String s = m.group(1);
                    // Only the log drops the extension; the returned name keeps it.
                    Log.d(LOGTAG, "File Name " + s.split("\\.")[0]);
                    return s;
                }
                cdHeader = "default filename=GVDownload"; // Specify a default filename.
            }
        }

        // Group 2 takes what follows "filename=" and an optional opening quote, up to a closing
        // quote. For example, "attachment; filename=a b.pdf" gives "a%20b.pdf", and
        // "attachment; filename=\"report.pdf\"" gives "report.pdf".
        Pattern regex = Pattern.compile("(filename=\"?)([^\"]+)(\"?)");
        Matcher regexMatcher = regex.matcher(cdHeader);

        if (regexMatcher.find()) {
            // Replace all spaces with %20.
            fileName = regexMatcher.group(2);
            fileName = fileName.replaceAll("\\s", "%20");
        } else {
            // Reached when the header has no "filename=" part, e.g. a bare "inline".
            fileName = "GVEdownload";
        }

        Log.d(LOGTAG, "File Name " + fileName);
        return fileName;
    }

    /**
     * Resolves name inside directory and rejects any result that lands outside it after
     * canonicalisation. With base /d/Download, "a.pdf" gives /d/Download/a.pdf, while "../a.pdf"
     * resolves to /d/a.pdf and throws. Appending the separator also makes a sibling such as
     * /d/Download2 fail, and a name that resolves to the folder itself is rejected. A null
     * directory throws NullPointerException.
     */
    private File resolveInDirectory(File directory, String name) throws IOException {
        final File base = directory.getCanonicalFile();
        final File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Writes the response body to storage in a way chosen by Android version. Nothing is returned;
     * results reach the user as toasts. A response with no body is ignored.
     */
    public void downloadFile(WebResponse response) {
        Log.d(LOGTAG, "Download File");
        if (response.body == null)
            return;

        // Below Q, without write permission the response is queued and nothing is written now.
        // From Q the app-specific folder and MediaStore need no such permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mPendingDownloads.add(response);
            ActivityCompat.requestPermissions(this.activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    androidReadWritePermissionRequestCode);
            return;
        }

        // Name and type are worked out before the branches so both see the same values. A missing
        // content-type becomes application/octet-stream for the MediaStore entry.
        final String filename = getFileName(response);
        final String contentType = response.headers.containsKey("content-type") ?
                response.headers.get("content-type") : "application/octet-stream";
        // One 1024-byte buffer serves the copy loop of whichever branch runs.
        final byte data[] = new byte[1024];
        int count;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = this.activity.getContentResolver();
            try (InputStream body = response.body) {
                Uri contentUri;

                // Creates the app-specific Downloads folder if it is absent. A null result skips
                // this, then makes resolveInDirectory throw, which is reported as NPA-1003.
                File file = this.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (file != null && !file.exists()) {
                    file.mkdir();
                }
                String fileUrl = resolveInDirectory(this.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename).getAbsolutePath();
                try (OutputStream output = new BufferedOutputStream(new FileOutputStream(fileUrl))) {
                    while ((count = body.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    // The file must be complete and closed before it is read back for the
                    // MediaStore copy. The surrounding try-with-resources closes it again on exit.
                    output.flush();
                    output.close();

                    ContentValues fileDetails = new ContentValues();
                    fileDetails.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                    fileDetails.put(MediaStore.Downloads.MIME_TYPE, contentType);
                    // Inserts a Downloads row under the same display name. The copy below writes
                    // the file's bytes into that row's content URI, so the file ends up in both
                    // places.
                    contentUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, fileDetails);

                    try (OutputStream outputStream = resolver.openOutputStream(contentUri);
                         BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(fileUrl))) {
                        byte buf[] = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buf)) != -1) {
                            outputStream.write(buf, 0, len);
                        }
                        outputStream.flush();
                    }
                    Toast.makeText(this.activity, "Downloading Completed", Toast.LENGTH_LONG).show();
                    // Opens the saved entry in an app that handles its type, granting that app
                    // read and write access to the URI. With no such app the download stays saved
                    // and NPA-1001 is shown.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(contentUri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.i(LOGTAG, String.valueOf(e.getStackTrace()));
                        Toast.makeText(this.activity, "NPA-1001 Download error, please try again", Toast.LENGTH_LONG).show();
                    }
                } catch (Throwable t) {
                    Log.i(LOGTAG, String.valueOf(t.getStackTrace()));
                    Toast.makeText(this.activity, "NPA-1002 Download error, please try again", Toast.LENGTH_LONG).show();
                }
            } catch (Throwable t) {
                Log.i(LOGTAG, String.valueOf(t.getStackTrace()));
                Toast.makeText(this.activity, "NPA-1003 Download error, please try again", Toast.LENGTH_LONG).show();
            }
        } else {
            try (InputStream body = response.body) {
                // Below Q the file goes straight into the public Downloads folder. The permission
                // check above ensures write access is held by this point.
                String fileUrl = resolveInDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename).getAbsolutePath();
                try (OutputStream output = new BufferedOutputStream(new FileOutputStream(fileUrl))) {
                    while ((count = body.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    Toast.makeText(this.activity, "Downloading Completed", Toast.LENGTH_LONG).show();
                } catch (Throwable t) {
                    Log.i(LOGTAG, String.valueOf(t.getStackTrace()));
                    Toast.makeText(this.activity, "NPA-1004 Download error, please try again", Toast.LENGTH_LONG).show();
                }
            } catch (Throwable t) {
                Log.i(LOGTAG, String.valueOf(t.getStackTrace()));
                Toast.makeText(this.activity, "NPA-1005 Download error, please try again", Toast.LENGTH_LONG).show();
            }
        }
    }
}
