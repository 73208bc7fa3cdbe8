package com.gartabex.gartabex_android_wrapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import java.io.File;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaCallback;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource;

/**
 * GeckoView prompt delegate. It opens the file chooser for a page's file input and shows the
 * permission and media dialogs that MainActivity's permission delegate asks for.
 */
public class GartaBexGeckoViewPrompt implements GeckoSession.PromptDelegate {
    /**
     * The chooser's result comes back to the activity's onActivityResult under this code, which
     * hands it to onFileCallbackResult.
     */
    public int filePickerRequestCode = 1;
    /**
     * Where the camera writes a photo taken from the chooser: a "file:" path before Android Q, a
     * MediaStore URI from Q on. MainActivity reads them when the chooser returns no data.
     */
    public static String mCameraPhotoPath;
    public static Uri mCameraPhotoUri;

    private final Activity activity;
    private FilePrompt mFilePrompt;
    private GeckoResult<PromptResponse> mFileResponse;

    public GartaBexGeckoViewPrompt(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public GeckoResult<PromptResponse> onFilePrompt(@NonNull final GeckoSession session,
                                                    @NonNull final FilePrompt prompt) {
        final Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");
        if (prompt.mimeTypes != null && prompt.mimeTypes.length > 0) {
            contentIntent.putExtra(Intent.EXTRA_MIME_TYPES, prompt.mimeTypes);
        }
        contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, prompt.type == FilePrompt.Type.MULTIPLE);

        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final String photoName = "IMG_" + System.currentTimeMillis() + ".jpg";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, photoName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            mCameraPhotoUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            mCameraPhotoPath = null;
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri);
        } else {
            final File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photoName);
            mCameraPhotoPath = "file:" + photo.getAbsolutePath();
            mCameraPhotoUri = null;
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        }

        final Intent chooser = Intent.createChooser(contentIntent, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        mFilePrompt = prompt;
        mFileResponse = new GeckoResult<>();
        activity.startActivityForResult(chooser, filePickerRequestCode);
        return mFileResponse;
    }

    /**
     * Answers the pending file prompt with the chosen URIs, or dismisses it when there are none.
     */
    public void onFileCallbackResult(final Uri[] uris) {
        if (mFileResponse == null) {
            return;
        }
        final GeckoResult<PromptResponse> response = mFileResponse;
        mFileResponse = null;
        response.complete(uris == null ? mFilePrompt.dismiss() : mFilePrompt.confirm(activity, uris));
    }

    public void onPermissionPrompt(final GeckoSession session, final String title,
                                   final GeckoSession.PermissionDelegate.Callback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton("Allow", (dialog, which) -> callback.grant())
                .setNegativeButton("Deny", (dialog, which) -> callback.reject())
                .setOnCancelListener(dialog -> callback.reject())
                .show();
    }

    /**
     * Allow grants the first video and the first audio source asked for, null where none is asked.
     */
    public void onMediaPrompt(final GeckoSession session, final MediaSource[] video,
                              final MediaSource[] audio, final MediaCallback callback) {
        final MediaSource videoSource = video != null && video.length > 0 ? video[0] : null;
        final MediaSource audioSource = audio != null && audio.length > 0 ? audio[0] : null;
        new AlertDialog.Builder(activity)
                .setTitle("Allow this page to use the camera and microphone?")
                .setPositiveButton("Allow", (dialog, which) -> callback.grant(videoSource, audioSource))
                .setNegativeButton("Deny", (dialog, which) -> callback.reject())
                .setOnCancelListener(dialog -> callback.reject())
                .show();
    }
}
