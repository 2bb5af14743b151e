/*
 * Drives MainActivity under Robolectric the way a user would and checks what ends up in its fields
 * and dialogs: keypad layout, typing at the cursor, arithmetic, precision, constants, factorials,
 * functions, logarithms, sums, numeric bases, error messages, history, the enlarged result and the
 * about dialog. Every evaluation goes through Start.calculate, which types the input, presses '=',
 * waits for the worker thread and drains the main looper before reading the result field. JUnit
 * makes a new instance of this class for each test, so each test gets a fresh activity and fresh
 * view fields.
 */
package com.syrovo.akami.infiniteprecisioncalculator;

import static com.syrovo.akami.infiniteprecisioncalculator.Start.chooseMode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() takes the activity through create, start, resume and visible, so its layout and
     * listeners exist before the view fields below are looked up.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * These lookups must come after the activity field, because field initialisers run in order.
     */
    private final EditText main = activity.findViewById(R.id.mainEditText);
    private final EditText result = activity.findViewById(R.id.resultEditText);
    private final EditText precision = activity.findViewById(R.id.precisionEditText);

    private String calculate(String input) throws InterruptedException {
        return Start.calculate(activity, input);
    }

    /**
     * getShownDialogs lists every dialog shown so far in the test, so this passes only if each
     * ProgressDialog among them has been dismissed again.
     */
    private void assertNoSpinnerLeft() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    /**
     * Clicks run one after another on the calling thread with no looper idling, so this suits only
     * keys whose effect is immediate; '=' needs Start.press.
     */
    private void click(int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    @Test
    public void opensWithTheKeypadSizedToTheScreen() {
        // The expected key width is (width - 40dp) / 10, truncated by the int cast; for example, a
        // width of 320 px at density 1 gives (320 - 40) / 10 = 28.
        float density = activity.getResources().getDisplayMetrics().density;
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        LinearLayout zeroRow = activity.findViewById(R.id.buttons_zero_row);
        assertEquals((int) ((width - 40 * density) / 10), zeroRow.getChildAt(0).getLayoutParams().width);
        // A height above 0 means an explicit pixel size was set, since MATCH_PARENT is -1 and
        // WRAP_CONTENT is -2.
        for (int row : new int[] {R.id.buttons_first_row, R.id.buttons_second_row, R.id.buttons_third_row,
                R.id.buttons_fourth_row, R.id.buttons_zero_row}) {
            ViewGroup keys = activity.findViewById(row);
            for (int i = 0; i < keys.getChildCount(); i++) {
                assertTrue(keys.getChildAt(i).getLayoutParams().height > 0);
            }
        }
        assertTrue(result.getLayoutParams().height > 0);
        assertEquals("Dec", ((TextView) activity.findViewById(R.id.textViewNumericBase)).getText().toString());
        assertNotNull(activity.findViewById(R.id.sampleAdView));
    }

    @Test
    public void keypadTypesAtTheCursorOrIntoTheFocusedPrecision() {
        // "log" inserts "log(,)" with the cursor after "7+log(", at index 6, which is the first
        // argument slot.
        click(R.id.button_7, R.id.button_add, R.id.button_log);
        assertEquals("7+log(,)", main.getText().toString());
        assertEquals(6, main.getSelectionStart());
        // The 2 is typed and then deleted; sum_x then inserts "sum_x(,,x)" at index 6, and the
        // cursor lands at 6 + 6 = 12, which is its first slot.
        click(R.id.button_2, R.id.button_delete, R.id.button_sum_x);
        assertEquals("7+log(sum_x(,,x),)", main.getText().toString());
        assertEquals(12, main.getSelectionStart());
        click(R.id.button_ce);
        assertEquals("", main.getText().toString());

        // With precision focused, digits and delete edit that field at its cursor, '+' changes
        // neither field, and sin still goes into the main field.
        precision.requestFocus();
        precision.setSelection(2);
        click(R.id.button_delete, R.id.button_5, R.id.button_add, R.id.button_sin);
        assertEquals("25", precision.getText().toString());
        assertEquals("sin()", main.getText().toString());
    }

    @Test
    public void evaluatesWithPrecedenceSignsAndBrackets() throws InterruptedException {
        // 4^2 = 16, times 3 is 48, plus 2 is 50; 2^3^2 groups to the right as 2^9 = 512, not 64;
        // minus and division group to the left. Whole results keep ".0", and 0.1+0.2 gives exactly
        // 0.3.
        assertEquals("50.0", calculate("2+3*4^2"));
        assertEquals("512.0", calculate("2^3^2"));
        assertEquals("9.0", calculate("10-3+2"));
        assertEquals("16.0", calculate("8/2*4"));
        assertEquals("-10.0", calculate("-(2+3)*(4-(1+1))"));
        assertEquals("0.3", calculate("0.1+0.2"));

        // The watcher records every text the result field takes; a single entry shows the field is
        // set once per calculation and is never cleared first.
        List<String> shown = new ArrayList<>();
        result.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        assertEquals("9.0", calculate("2^3+1"));
        assertEquals(Arrays.asList("9.0"), shown);
    }

    @Test
    public void precisionSetsTheDigitsAndIsChecked() throws InterruptedException {
        // Precision counts significant digits, so 1/3 at 30 shows thirty 3s. The field is checked
        // before evaluation, and its errors appear in the result field.
        precision.setText("30");
        assertEquals("0.333333333333333333333333333333", calculate("1/3"));
        precision.setText("0");
        assertEquals("Precision cannot be less than or equal to 0", calculate("1/3"));
        precision.setText("100001");
        assertEquals("Precision cannot be more than 100000", calculate("1/3"));
        precision.setText("x");
        assertEquals("Wrong precision format", calculate("1/3"));
    }

    @Test
    public void constantsAreReplacedButNotAnExponent() throws InterruptedException {
        // pi at 50 gives 50 significant digits. In "1e2+e" the first e is an exponent (1e2 = 100)
        // and only the lone e becomes the constant, so the result is 102.718… to 20 digits.
        precision.setText("50");
        assertEquals("3.1415926535897932384626433832795028841971693993751", calculate("pi"));
        precision.setText("20");
        assertEquals("102.71828182845904524", calculate("1e2+e"));
    }

    @Test
    public void factorialOfWholeNumbersInEachBase() throws InterruptedException {
        // 4! = 24, so 3+4! = 27; 0x5! is 5! = 120 and 0b11! is 3! = 6. A factorial after a bracket
        // is rejected.
        assertEquals("27.0", calculate("3+4!"));
        assertEquals("120.0", calculate("0x5!"));
        assertEquals("6.0", calculate("0b11!"));
        assertEquals("Incorrect factorial argument", calculate("(3)!"));
    }

    @Test
    public void functionsInRadiansAndTheirLimits() throws InterruptedException {
        // Arguments are in radians: sin(pi/6) = 0.5, actg(1) = pi/4, asin(1) = pi/2, and abs(1-3)
        // = 2. The default precision shows 20 significant digits here.
        assertEquals("0.5", calculate("sin(pi/6)"));
        assertEquals("0.78539816339744830962", calculate("actg(1)"));
        assertEquals("1.5707963267948966192", calculate("asin(1)"));
        assertEquals("2.0", calculate("abs(cos(0)-3)"));
        assertEquals("Cotangent is infinity", calculate("ctg(0)"));
        assertEquals("Arcus sinus is nan", calculate("asin(2)"));
    }

    @Test
    public void logarithmOfArgumentToBase() throws InterruptedException {
        // The base comes first: log(2,8) = 3. Base 1 is rejected as infinity, and a missing comma
        // counts as an empty parameter.
        assertEquals("3.0", calculate("log(2,(8))"));
        assertEquals("Empty logarithm parameter", calculate("log(,8)"));
        assertEquals("Log is infinity", calculate("log(1,5)"));
        assertEquals("Empty logarithm parameter", calculate("log(8)"));
        assertEquals("Wrong number format", calculate("log(2,3+)"));
    }

    @Test
    public void sumOverXFromLowerToUpper() throws InterruptedException {
        // Both bounds are inclusive and every x is replaced: 2+4+6 = 12, and (1+1+1)+(2+2+2) = 9.
        // The error cases are followed by a check that no progress spinner is left showing.
        assertEquals("12.0", calculate("sum_x(1,3,x*2)"));
        assertEquals("9.0", calculate("sum_x(1,2,x+x+x)"));
        assertEquals("sum upper index cannot be less than down index", calculate("sum_x(3,1,x)"));
        assertEquals("Empty sum parameter", calculate("sum_x(1,3)"));
        assertEquals("Empty parentheses", calculate("sum_x(1,(),x)"));
        assertEquals("Empty parentheses", calculate("sum_x(1,3,x*())"));
        assertNoSpinnerLeft();
    }

    @Test
    public void modeDialogSetsTheBaseOfResults() throws InterruptedException {
        // In Dec, 0xFF+0b1 = 255+1 = 256. The chosen base persists across calculations: 120 shows
        // as 0x78 and 12 as 0xC, then 15 as 0b1111 and 12 as 0b1100.
        assertEquals("256.0", calculate("0xFF+0b1"));
        chooseMode(activity, "Hex");
        assertEquals("Hex", ((TextView) activity.findViewById(R.id.textViewNumericBase)).getText().toString());
        assertEquals("0x78.0", calculate("5!"));
        assertEquals("0xC.0", calculate("sum_x(1,3,x*2)"));
        chooseMode(activity, "Bin");
        assertEquals("0b1111.0", calculate("0b101*3"));
        assertEquals("0b1100.0", calculate("sum_x(1,3,x*2)"));
    }

    @Test
    public void badInputGivesTheCodesMessages() throws InterruptedException {
        // A failure inside brackets gives the same message as outside them, a space between two
        // numbers is an operation error, and input made only of spaces has nothing to evaluate.
        assertEquals("Division infinity", calculate("1/0"));
        assertEquals("Division NaN", calculate("0/0"));
        assertEquals("Division infinity", calculate("(1/0)"));
        assertEquals("Error: negative number to fractional power", calculate("(-8)^0.5"));
        assertEquals("Wrong parentheses", calculate("(2+3"));
        assertEquals("Empty parentheses", calculate("2*()"));
        assertEquals("Wrong number format", calculate("3+"));
        assertEquals("Don't recognize number", calculate("2+?"));
        assertEquals("Don't recognize operation", calculate("2 3"));
        assertEquals("Nothing to calculate", calculate(" "));
    }

    @Test
    public void historyBringsBackTheLastTenInputs() throws InterruptedException {
        // The inputs 0+1 through 10+1 make eleven entries; ten back presses walk from 10+1 down to
        // 1+1, and a further back press stays there, so 0+1 was dropped. Forward then moves toward
        // newer entries.
        for (int i = 0; i <= 10; i++) {
            calculate(i + "+1");
        }
        for (int i = 10; i >= 1; i--) {
            click(R.id.button_back);
            assertEquals(i + "+1", main.getText().toString());
        }
        click(R.id.button_back);
        assertEquals("1+1", main.getText().toString());
        click(R.id.button_forward);
        assertEquals("2+1", main.getText().toString());
        click(R.id.button_forward);
        assertEquals("3+1", main.getText().toString());
    }

    @Test
    public void enlargedResultShowsTheResult() throws InterruptedException {
        calculate("2+3");
        // The enlarged-result view is pressed through Start.press, so the main looper is drained
        // before the dialog and its text are checked.
        Start.press(((ViewGroup) result.getParent()).getChildAt(1));
        assertTrue(activity.resultMaximised.isShowing());
        assertEquals("5.0", activity.resultMaximisedET.getText().toString());
        assertNoSpinnerLeft();
    }

    @Test
    public void menuAboutOpensTheAboutDialog() {
        click(R.id.iv_menu);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener the activity gave the popup is called directly with the about item, as a
        // tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.aboutItem));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The content root's first child is the dialog's own layout; its second child holds the
        // version text.
        ViewGroup shown = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Version 1.03", ((TextView) shown.getChildAt(1)).getText().toString());
    }
}
