/*
 * Counts back presses in static state and, once ten land within a rolling two-second window, shows
 * a developer dialog. The dialog can wipe all GeckoView storage and the saved server URL, or clear
 * only the URL; both choices then exit the process. The constructor must run first, because it
 * sets the context and log tag that the static methods read. Each press schedules a delayed
 * decrement on the main looper, and opening the menu bumps a generation counter so that decrements
 * still pending from earlier presses are ignored.
 */
package com.gartabex.gartabex_android_wrapper.Helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.StorageController;

public class DeveloperMenuHelper {
    private static int requiredNumberOfBackPressesToOpenMenu = 10;
    private static int numberOfBackPresses = 0;
    private static SharedPreferences sp;
    private static Context context;
    private static GeckoRuntime geckoRuntime;
    /**
     * Generation number of menu openings; pending decrement runnables compare it with the value
     * they captured.
     */
    private static int developerMenuOpenedCount = 0;
    private static String LOG_TAG;

    public DeveloperMenuHelper(Context c) {
        LOG_TAG = "GartaBex:DeveloperMenuHelper";
        context = c;
    }

    public static boolean onBackPressed() {
        numberOfBackPresses++;
        Log.i(LOG_TAG, "Developer menu back press: " + numberOfBackPresses + " " + requiredNumberOfBackPressesToOpenMenu);
        // If ten quick presses open the menu, the count resets to 0 and this snapshot no longer
        // matches, so their ten pending decrements do nothing. Without this, those decrements
        // would eat presses made after the menu opened.
        final int currentDeveloperMenuOpenedCount = developerMenuOpenedCount;
        Handler HandlerRemoveFirstBackPress = new Handler(Looper.getMainLooper());
        // Each press expires after 2000 ms, so the count is the number of presses in the last two
        // seconds; the `> 0` check keeps it from going negative.
        HandlerRemoveFirstBackPress.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentDeveloperMenuOpenedCount == developerMenuOpenedCount && numberOfBackPresses > 0) {
                    numberOfBackPresses--;
                }
            }
        }, 2000);
        // Returns true only on the press that opens the menu, false otherwise.
        if (numberOfBackPresses >= requiredNumberOfBackPressesToOpenMenu) {
            numberOfBackPresses = 0;
            showAlertDialogButtonClicked();
            return true;
        }
        return false;
    }

    /**
     * commit writes synchronously, unlike apply, so the cleared values are on disk before
     * shutdownApp calls System.exit.
     */
    private static void clearGartaBexURL() {
        sp = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("GartaBexURLSet", false);
        e.putString("url", "");
        e.commit();
    }

    /**
     * Uses the shared runtime from GeckoViewHelper; the settings here only take effect if no
     * runtime exists yet. The result completes once all storage has been cleared.
     */
    private static GeckoResult clearGeckoData() {

        GeckoRuntimeSettings.Builder b = new GeckoRuntimeSettings.Builder()
                .javaScriptEnabled(true)
                .remoteDebuggingEnabled(true)
                .consoleOutput(true)
                .debugLogging(true);

        // Initializing the GeckoRuntime
        geckoRuntime = GeckoViewHelper.getOrCreate(b);
        return geckoRuntime.getStorageController().clearData(StorageController.ClearFlags.ALL);
    }

    private static void shutdownApp() {
        System.exit(0);
    }

    private static void showAlertDialogButtonClicked() {
        // Opening time, read by the key listener below.
        final long time= System.currentTimeMillis();
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose an option");

        // add a list
        String[] options = {"Clear Data & Cache", "Change Next Plus Server URL", "Close"};
        // The index in which matches the options array order.
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        //clear Data
                        clearGeckoData().then(
                                new GeckoResult.OnValueListener<Integer, String>() {
                                    @Override
                                    public GeckoResult<String> onValue(Integer value) {
                                        // The URL is cleared and the app exits only after the
                                        // storage wipe succeeds.
                                        clearGartaBexURL();
                                        shutdownApp();
                                        return null;
                                    }
                                }, new GeckoResult.OnExceptionListener<Void>() {
                                    @Override
                                    public GeckoResult<Void> onException(Throwable exception) {
                                        // On failure the error message is shown, the URL stays set
                                        // and the app keeps running.
                                        Toast.makeText(context.getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
                                        exception.printStackTrace(System.out);
                                        return null;
                                    }
                                });
                        break;
                    case 1:
                        //Change NP Server URL
                        clearGartaBexURL();
                        shutdownApp();
                        break;
                    case 2:
                        //Close
                        break;
                    default:
                        break;
                }
            }
        });
        // Incremented before the dialog shows, which cancels the decrements still pending from the
        // presses that opened it.
        developerMenuOpenedCount++;
        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();

        // Back presses within 2000 ms of opening are consumed, so the rapid presses that opened
        // the menu don't dismiss it at once. Later presses return false and get the dialog's
        // default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (System.currentTimeMillis() - time <= 2000) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });

    }
}
