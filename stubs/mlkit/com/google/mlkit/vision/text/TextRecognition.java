/*
 * Stand-in for ML Kit's TextRecognition. ML Kit's recognizer is Android-only native code, so this
 * one hands the image, turned upright, to Debian's tesseract (packages tesseract-ocr and
 * tesseract-ocr-eng) and builds the blocks and lines from what it prints: a blank line ends a
 * block. The Task fails when tesseract can't be run or fails.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TextRecognition {
    /**
     * The options argument is ignored here, while ML Kit uses it to choose the script model.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return TextRecognition::recognize;
    }

    /**
     * Unlike ML Kit, which returns a pending Task and recognizes in the background, this blocks
     * the calling thread until tesseract exits and returns an already finished Task.
     */
    private static Task<Text> recognize(InputImage image) {
        try {
            Bitmap bitmap = image.getBitmapInternal();
            if (image.getRotationDegrees() != 0) {
                final Matrix matrix = new Matrix();
                matrix.postRotate(image.getRotationDegrees());
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            final File png = File.createTempFile("ocr", ".png");
            try {
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                final Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                final String output = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (tesseract.waitFor() != 0) {
                    throw new IOException("tesseract failed with exit code " + tesseract.exitValue());
                }
                return Tasks.forResult(new Text(blocks(output)));
            } finally {
                png.delete();
            }
        } catch (IOException | InterruptedException e) {
            return Tasks.forException(e);
        }
    }

    private static List<Text.TextBlock> blocks(String output) {
        final List<Text.TextBlock> blocks = new ArrayList<>();
        List<Text.Line> lines = new ArrayList<>();
        for (String line : (output + "\n").split("\n", -1)) {
            line = line.replace("\f", "").trim();
            if (!line.isEmpty()) {
                lines.add(new Text.Line(line));
            } else if (!lines.isEmpty()) {
                blocks.add(new Text.TextBlock(lines));
                lines = new ArrayList<>();
            }
        }
        return blocks;
    }
}
