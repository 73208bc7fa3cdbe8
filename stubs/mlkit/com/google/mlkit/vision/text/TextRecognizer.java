/* Stand-in for ML Kit's TextRecognizer. */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer {
    Task<Text> process(InputImage image);

    /** The stand-in holds nothing open, so there is nothing to release. */
    default void close() {
    }
}
