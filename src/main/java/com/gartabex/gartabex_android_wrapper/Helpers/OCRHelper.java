/*
 * Takes a base64 image string, optionally prefixed up to a comma, and writes the decoded bytes to
 * a temp JPEG in the app's external pictures directory. It decodes that file to a bitmap and runs
 * ML Kit Latin text recognition, using the EXIF rotation. Recognized lines are packed into JSON
 * and passed with the constructor's uuid to MainActivity.onOCRFinish. currentPhotoPath is shared
 * state: createImageFile sets it, and the write, EXIF read and final delete all use it.
 * Recognition is asynchronous, so the result arrives through listeners after startProcessImage
 * returns.
 */
package com.gartabex.gartabex_android_wrapper.Helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.gartabex.gartabex_android_wrapper.MainActivity;
import com.gartabex.gartabex_android_wrapper.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OCRHelper {
    private final String LOG_TAG = "GartaBex - OCR";
    private String uuid;
    /**
     * Reused for each result and cleared before it is filled.
     */
    private ArrayList<String> words = new ArrayList<>();
    private String currentPhotoPath;
    private Bitmap imageBitmap;
    private Activity activity;

    public OCRHelper(Activity activity, String uuid){
        this.activity = activity;
        this.uuid = uuid;
    }

    /**
     * createTempFile adds random characters between the prefix "JPEG_<timestamp>_" and ".jpg", so
     * two calls in the same second still get distinct files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();

        return image;
    }

    public void startProcessImage(String imageData) throws IOException {
        // For "data:image/jpeg;base64,<payload>" this keeps only <payload>. With no comma, indexOf
        // returns -1 and +1 gives 0, so the whole string is decoded.
        String base64Image = imageData.substring(imageData.indexOf(",")+1);

        byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);

        File photoFile = null;

        // If the file can't be created, photoFile stays null and the method returns without
        // recognition or any callback.
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {

        }

        if (photoFile != null) {

            FileOutputStream fos = new  FileOutputStream(currentPhotoPath);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bos.write(decodedString);
            bos.close();

            // The bitmap is decoded from the written file, which must stay on disk for the EXIF
            // read in runTextRecognition.
            this.imageBitmap = BitmapFactory.decodeFile(currentPhotoPath);

            try {
                runTextRecognition();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void runTextRecognition() throws IOException {

        ExifInterface exifInterface = new ExifInterface(currentPhotoPath);
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        int rotationDegrees = 0;

        // Mirrored and transposed orientations, and missing EXIF, fall to default and keep
        // rotation 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationDegrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationDegrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationDegrees = 270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                rotationDegrees = 0;
                break;
            default:
                break;
        }

        // The rotation tells ML Kit how the bitmap must be turned to read upright.
        InputImage image = InputImage.fromBitmap(imageBitmap, rotationDegrees);

        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        recognizer.process(image)
                .addOnSuccessListener(text -> {
                    try {
                        processTextRecognitionResult(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .addOnFailureListener(
                        e -> {
                            Log.e(LOG_TAG, "Recognition error");
                            e.printStackTrace();
                        })
                .addOnCompleteListener(task -> {
                    // Whatever the outcome, the recognizer is released and the temp image deleted.
                    recognizer.close();
                    File imageFile = new File(currentPhotoPath);
                    if(imageFile.delete()) Log.i(LOG_TAG, "image successfully deleted");
                });

    }

    /**
     * Collects every line's text, block by block and then line by line in recognizer order.
     */
    private void processTextRecognitionResult(Text texts) throws JSONException {
        List<Text.TextBlock> blocks = texts.getTextBlocks();
        words.clear();
        // With no text, onOCRFinish is never called.
        if (blocks.size() == 0) {
            Log.i(LOG_TAG, "No texts found");
            Toast.makeText(activity, R.string.no_results, Toast.LENGTH_LONG).show();
            return;
        }else {
            for (int i = 0; i< blocks.size(); i++) {
                List<Text.Line> lines = blocks.get(i).getLines();
                for (int j = 0; j < lines.size(); j++) {
                    String word = lines.get(j).getText();
                    words.add(word);
                }
            }

            JSONObject response = new JSONObject();
            JSONObject detail = new JSONObject();
            JSONObject value = new JSONObject();
            JSONArray responseArray = new JSONArray();
            for (int i=0; i<words.size();i++){
                responseArray.put(words.get(i));
            }

            // "words" holds the array serialized as a string, not a nested array. Two lines A and
            // B give {"detail":{"value":{"words":"[\"A\",\"B\"]","uuid":...}}}.
            value.put("words", responseArray.toString());
            value.put("uuid", uuid);

            detail.put("value", value);
            response.put("detail", detail);
            Log.i(LOG_TAG, uuid + " - " + response.toString());

            ((MainActivity) activity).onOCRFinish(uuid, response);
        }
    }
}
