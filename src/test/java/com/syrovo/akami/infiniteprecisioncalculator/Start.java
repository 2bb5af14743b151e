/*
 * Shared driving code for MainActivity: MainActivityTest uses chooseMode and calculate, and run
 * applies them to system properties. All of it acts only through the activity's views, so the
 * order matters: precision and mode must be set before calculate presses '='. press makes the
 * asynchronous '=' path synchronous by joining any threads the click started and then idling the
 * main looper.
 */
package com.syrovo.akami.infiniteprecisioncalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

/**
 * The start: opens MainActivity under Robolectric, types the input and the precision into their
 * fields, picks the base through the mode key and its dialog, presses '=' and prints the result
 * field. mvn -q test -Dtest=Start -Dinput='2+3*4' [-Dprecision=20] [-Dmode=Hex]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Precision and mode are optional; when absent, the activity keeps its own defaults.
        String precision = System.getProperty("precision");
        if (precision != null) {
            ((EditText) activity.findViewById(R.id.precisionEditText)).setText(precision);
        }
        String mode = System.getProperty("mode");
        if (mode != null) {
            chooseMode(activity, mode);
        }
        // A missing input property is typed as empty text.
        System.out.println(calculate(activity, System.getProperty("input", "")));
    }

    /** Opens the mode dialog with the mode key and clicks the button named mode (Bin, Dec or Hex). */
    static void chooseMode(Activity activity, String mode) {
        activity.findViewById(R.id.button_mode).performClick();
        // performClick runs synchronously, so the latest dialog is the one the mode key just
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.button_mode_bin, R.id.button_mode_dec, R.id.button_mode_hex}) {
            Button button = dialog.findViewById(id);
            // The match ignores case, so "hex" also works; a name that matches no button clicks
            // nothing and leaves the base unchanged.
            if (button.getText().toString().equalsIgnoreCase(mode)) {
                button.performClick();
            }
        }
    }

    /** Types input into the main field, presses '=' and returns what the result field shows. */
    static String calculate(Activity activity, String input) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.mainEditText)).setText(input);
        press(activity.findViewById(R.id.button_equal));
        return ((EditText) activity.findViewById(R.id.resultEditText)).getText().toString();
    }

    /** Clicks a view, waits for the worker thread that the click starts, then runs what it posted. */
    static void press(View view) throws InterruptedException {
        // Any thread alive after the click but not before is taken as work the click started; a
        // thread that ends between the two snapshots needs no wait.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        view.performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Each new thread is waited for at most 60 seconds; after that the result field is
                // read as it stands.
                thread.join(60000);
            }
        }
        // Runnables the worker posted to the main thread run only when the main looper is idled,
        // so without this the views would still show their old text.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
