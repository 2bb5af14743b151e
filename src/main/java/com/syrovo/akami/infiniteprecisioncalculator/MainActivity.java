/*
 * Evaluates arbitrary-precision expressions typed on an on-screen keypad and shows the result in
 * binary, decimal or hexadecimal. Keypad handlers edit the main field or the precision field, and
 * the equals button copies the expression into text and runs the calculation runnable on a worker
 * thread behind a progress dialog. That runnable checks the precision, replaces pi and e, expands
 * factorials, pairs the parentheses and replaces each function call with its value. It then
 * reduces the rest through calculateExpressionWithBrackets and calculateExpressionWithoutBrackets,
 * which hand every arithmetic step to native methods. modeChosen sets the base of every native
 * result, and each failure writes a message into the result field, dismisses the spinner and
 * returns "" or "@".
 */
package com.syrovo.akami.infiniteprecisioncalculator;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is both the keypad UI and the evaluator. Worker-thread code shares its fields
 * (text, matchedNumber, modeChosen, the history list) and sets view text by posting Runnables
 * through runOnUiThread. Numbers move between stages as strings, and each one is tagged with the
 * base it is written in, so the native side can read operands in different bases within one call.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Output base, one of 2, 10 or 16, set by button_output_mode. Every native call receives it as
     * the output format, and every intermediate result is stored with it as its base, so later
     * steps read those results in this base. Changing it affects only the next calculation; a
     * result already on screen is not converted.
     */
    int modeChosen = 10;
    /**
     * Height of the main linear layout, read in the global layout callback. It stays 0 until a
     * layout pass has measured the view, and the callback keeps waiting while it is 0.
     */
    int viewHeight = 0;

    public native String add2numbers(int a, int b);

    /**
     * The native arithmetic methods take each operand as a string together with the base it is
     * written in (2, 10 or 16 as called here), the precision from the precision field, and the
     * base in which to write the returned string.
     */
    public native String add(String a, String b, int precision, int inputNumericFormat1, int inputNumericFormat2, int outputNumericFormat);

    public native String sub(String a, String b, int precision, int inputNumericFormat1, int inputNumericFormat2, int outputNumericFormat);

    public native String mul(String a, String b, int precision, int inputNumericFormat1, int inputNumericFormat2, int outputNumericFormat);

    public native String div(String a, String b, int precision, int inputNumericFormat1, int inputNumericFormat2, int outputNumericFormat);

    /**
     * The caller compares the result with the text "Negative number to fractional number" and
     * reports it as an error, so that string acts as a failure marker rather than a value.
     */
    public native String pow(String base, String exponent, int precision, int inputType1, int inputType2, int outputNumericFormat);

    /**
     * Takes the argument as a long, so calcFactorial must first convert the matched text to a long
     * in its own base; only the output is a string in the chosen base.
     */
    public native String mpfactorial(long number, int precision, int outputNumericFormat);

    /**
     * The trigonometric and inverse calls receive an argument that was already evaluated in the
     * output base, so callers pass modeChosen both as the argument type and as the output format.
     */
    public native String mptg(String argument, int precision, int argumentType, int outputNumericFormat);

    public native String mpctg(String argument, int precision, int argumentType, int outputNumericFormat);

    public native String mpsin(String argument, int precision, int argumentType, int outputNumericFormat);

    public native String mpcos(String argument, int precision, int argumentType, int outputNumericFormat);

    public native String mpacos(String argument, int precision, int argumentType, int outputNumericFormat);

    /**
     * Takes two string arguments; the only call in this class passes the evaluated argument first
     * and the constant "1" second.
     */
    public native String mpactg(String argument, String argument2, int precision, int argumentType, int outputNumericFormat);

    public native String mpasin(String argument, int precision, int argumentType, int outputNumericFormat);

    public native String mpatg(String argument, int precision, int argumentType, int outputNumericFormat);

    public native String mpabs(String argument, int precision, int argumentType, int outputNumericFormat);

    /**
     * Unlike the other native functions, the signature has no output-format parameter; the caller
     * passes modeChosen for both the base type and the argument type.
     */
    public native String mplog(String base, String argument, int precision, int baseType, int argumentType);

    /**
     * The constants are produced at the requested precision and directly in the output base, so
     * the substituted text can be parsed like any other intermediate result.
     */
    public native String piconstant(int precision, int outputNumericFormat);

    public native String econstant(int precision, int outputNumericFormat);

    /**
     * Used as the last step of calculateExpressionWithoutBrackets to rewrite the single remaining
     * number from its detected base into the chosen output base at the requested precision.
     */
    public native String changeNumberFormat(String numberToChangeFormat, int precision, int inputNumericFormat, int outputNumericFormat);


    /**
     * Shared by all four edit fields. It stores the field that gains focus and clears focusedView
     * when a field loses it; digitsClick only checks whether the stored field is the precision
     * field, so a null value routes input to the main field.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                focusedView = (EditText)v;
            } else {
                focusedView = null;
            }
        }
    };



    // Loads the native libraries used for the calculations.
    static {
        // gmp and mpfr are loaded before native-lib in this static block, which runs once when the
        // class is first initialised and before any native method can be called.
        System.loadLibrary("gmp");
        System.loadLibrary("mpfr");
        System.loadLibrary("native-lib");
    }

    /**
     * The three dialogs are built once in onCreate and shown again on demand, so their views and
     * listeners persist across uses.
     */
    Dialog hexbinDialog;
    Dialog outputMode;
    Dialog resultMaximised;
    TextView numericBaseTextView;
    ImageView iv_menu;
    PopupMenu popupmenu;
    /**
     * The main expression field. Keypad input, history navigation and the text snapshot taken by
     * the equals button all go through it.
     */
    EditText met;//mainEditText
    EditText resultMaximisedET;
    /**
     * The result field. Successful results and every error message are written here, always posted
     * to the UI thread.
     */
    EditText ret;//result
    /**
     * The precision field. Its trimmed text must parse as an int from 1 to 100000 before a
     * calculation proceeds.
     */
    EditText precET;//precisionEditText
    ArrayList<String> functionsName = new ArrayList<String>();
    LinearLayout main_ll;

    /**
     * Scratch storage for the tokenizer in calculateExpressionWithoutBrackets; it holds the number
     * just matched, after spaces between a minus sign and its digits are removed.
     */
    String matchedNumber;
    /**
     * Expression under evaluation. The equals button sets it on the UI thread, and the calculation
     * runnable then rewrites it on the worker thread as constants, factorials and function calls
     * are replaced.
     */
    String text;
    boolean precisionEThasFocus = false;
    EditText focusedView;//tracked by onFocusChange and used by digitsClick

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the layout before any findViewById below; every view lookup in this method
        // depends on this call coming first.
        setContentView(R.layout.activity_main);

        // Requests an ad for the banner view in the layout with a default request.
        AdView mAdView = findViewById(R.id.sampleAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        iv_menu = findViewById(R.id.iv_menu);
        // The menu icon opens a fresh popup menu on every click.
        iv_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopMenuDisplay();
            }
        });


        // Names of the functions the keypad can insert; they are the same names the calculation
        // runnable searches for in the expression.
        functionsName.add("sin");
        functionsName.add("cos");
        functionsName.add("tg");
        functionsName.add("ctg");
        functionsName.add("asin");
        functionsName.add("acos");
        functionsName.add("atg");
        functionsName.add("actg");
        functionsName.add("abs");
        functionsName.add("log");
        functionsName.add("sum_x");

        // Both dialogs use the custom dialog style and can be cancelled with the back key.
        hexbinDialog = new Dialog(this,R.style.MyDialog);
        hexbinDialog.setContentView(R.layout.hexbindialog);
        hexbinDialog.setCancelable(true);

        outputMode = new Dialog(this,R.style.MyDialog);
        outputMode.setContentView(R.layout.output_mode);
        outputMode.setCancelable(true);

        // Dialog that shows the result in a larger field; dotImageView copies the result into it
        // and shows it.
        resultMaximised = new Dialog(this,R.style.MyDialog);
        resultMaximised.setContentView(R.layout.result_maximised);
        resultMaximised.setCancelable(true);

        resultMaximisedET = resultMaximised.findViewById(R.id.editTextResultMax);
        // When the large result dialog becomes visible, the "Showing result" progress dialog
        // opened by dotImageView is dismissed. dotImageView sets the same listener again before
        // each show.
        resultMaximised.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                endSpinnerResult();
            }
        });

        // Sets multi-line text flags through the raw input type, so the input type changes without
        // replacing the field's transformation method.
        resultMaximisedET.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The soft keyboard must not appear when the field gains focus, so that only the on-screen
        // keypad edits it while the cursor stays usable. Below Lollipop the same method is reached
        // through reflection, and any failure there is ignored, leaving the default keyboard
        // behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resultMaximisedET.setShowSoftInputOnFocus(false);
        }else{
            try {
                final Method method = EditText.class.getMethod(
                        "setShowSoftInputOnFocus",
                        new Class[] { boolean.class });
                method.setAccessible(true);
                method.invoke(resultMaximisedET, false);
            } catch (Exception e) {
            }
        }
        // Keeps the field focusable so it can hold a cursor and so focusListener receives its
        // focus changes.
        resultMaximisedET.setFocusable(true);

        numericBaseTextView = this.findViewById(R.id.textViewNumericBase);

        met = this.findViewById(R.id.mainEditText);
        ret = this.findViewById(R.id.resultEditText);
        precET = this.findViewById(R.id.precisionEditText);

        // Both the input type and the raw input type receive the same flags for the main field;
        // setInputType also resets the key listener, while setRawInputType only records the type.
        met.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        met.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Same keyboard suppression as for the large result field, applied to the main expression
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            met.setShowSoftInputOnFocus(false);
        }else{
            try {
                final Method method = EditText.class.getMethod(
                        "setShowSoftInputOnFocus",
                        new Class[] { boolean.class });
                method.setAccessible(true);
                method.invoke(met, false);
            } catch (Exception e) {
            }
        }
        met.setFocusable(true);

        // The result field gets the same text flags and keyboard handling as the main field, so it
        // can be focused and scrolled without a keyboard appearing.
        ret.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        ret.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ret.setShowSoftInputOnFocus(false);
        }else{
            try {
                final Method method = EditText.class.getMethod(
                        "setShowSoftInputOnFocus",
                        new Class[] { boolean.class });
                method.setAccessible(true);
                method.invoke(ret, false);
            } catch (Exception e) {
            }
        }
        ret.setFocusable(true);

        // Puts the cursor at the end of the main field, so the first keypad press appends at the
        // end instead of inserting at position 0.
        met.setSelection(met.getText().length());

        // The precision field keeps its own input type from the layout; only the soft keyboard is
        // suppressed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            precET.setShowSoftInputOnFocus(false);
        }else{
            try {
                final Method method = EditText.class.getMethod(
                        "setShowSoftInputOnFocus",
                        new Class[] { boolean.class });
                method.setAccessible(true);
                method.invoke(precET, false);
            } catch (Exception e) {
            }
        }
        precET.setFocusable(true);

        // All four fields share one listener, so focusedView always refers to the most recently
        // focused of them, or is null after a field loses focus.
        precET.setOnFocusChangeListener(focusListener);
        ret.setOnFocusChangeListener(focusListener);
        met.setOnFocusChangeListener(focusListener);
        resultMaximisedET.setOnFocusChangeListener(focusListener);

        // Screen metrics read once here; the layout callback uses their density to turn dp margins
        // into pixels.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        main_ll = findViewById(R.id.main_linear_layout);

        // Button sizes depend on the measured heights of the other views, which are known only
        // after a layout pass, so the sizing runs from a global layout callback.
        ViewTreeObserver vto = main_ll.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Heights of every view stacked above the keypad; the keypad gets whatever
                    // height remains.
                    viewHeight = main_ll.getHeight();
                    int upper = findViewById(R.id.upper_relative_layout).getHeight();
                    int helperView2 = findViewById(R.id.helper_view2).getHeight();
                    int input = findViewById(R.id.textViewInput).getHeight();
                    int mainEditText = findViewById(R.id.mainEditText).getHeight();
                    int answer = findViewById(R.id.textViewAnswer).getHeight();
                    int resultET = ret.getHeight();
                    // Fixed 5 dp margin between the helper view and the precision row, converted
                    // to pixels.
                    int marginHV3AndPrecLL = (int) (5 * displayMetrics.density);
                    int precisionET = findViewById(R.id.precisionEditText).getHeight();
                    // An early layout pass can report a height of 0. The callback stays registered
                    // until a non-zero height arrives, then removes itself so the sizing runs
                    // exactly once.
                    if (viewHeight != 0) {
                        main_ll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Vertical space left for the five rows of keypad buttons after
                        // subtracting every other view and the margin.
                        int spaceForButtons = viewHeight - upper - helperView2 - input - mainEditText - answer - resultET - marginHV3AndPrecLL-precisionET;
                        int buttonHeight = 0;
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int width = displayMetrics.widthPixels;
                        // Each of the five rows gets a fifth of the space minus a 4 dp margin.
                        // Example: 1000 px of space at density 2.0 gives 1000 / 5 - 8 = 192 px.
                        buttonHeight = (int) (spaceForButtons / 5 - displayMetrics.density * 4);
                        int tempButtonWidth = 0;
                        LinearLayout ll = findViewById(R.id.buttons_first_row);
                        int childCount = ll.getChildCount();
                        // The first row divides the screen width, minus 40 dp of side padding,
                        // evenly among its children. Example: a width of 1080 px at density 2.75
                        // removes 110 px, and 970 / 5 children gives 194 px.
                        tempButtonWidth = (int) ((width - 40 * displayMetrics.density) / childCount);

                        int buttonWidth = tempButtonWidth;

                        // Height of one row including its margin: the button side is the smaller
                        // of height and width, so buttons stay no taller than they are wide. This
                        // is based on the first row only.
                        int buttonHeightMin = (int) (Math.min(buttonHeight, buttonWidth) + displayMetrics.density * 4);

                        // Five rows of buttons, each with the height computed from the first row.
                        int buttonsHeightAndMargin = buttonHeightMin * 5;

                        //the result EditText gets the space left after the buttons
                        int resultETnewHeight = viewHeight - upper - helperView2 - input - mainEditText - answer - buttonsHeightAndMargin - marginHV3AndPrecLL-precisionET - (int) (displayMetrics.density * 10);

                        // The result field takes the new height computed from everything else, so
                        // it absorbs any leftover or missing space.
                        ViewGroup.LayoutParams lp = ret.getLayoutParams();
                        lp.height = resultETnewHeight;

                        // Lines shown in the result field, assuming 18 sp per line. Example: 540
                        // px at a scaledDensity of 3 gives 540 / 54 = 10 lines.
                        int linesResultET = (int) (resultETnewHeight / (getResources().getDisplayMetrics().scaledDensity * 18));
                        ret.setLines(linesResultET);
                        ret.setMinLines(linesResultET);

                        // Each button in the first row gets the shared width and a height capped
                        // at that width; requestLayout makes the new parameters take effect.
                        for (int i = 0; i < childCount; i++) {
                            ImageView iv = (ImageView) ll.getChildAt(i);
                            iv.getLayoutParams().height = Math.min(buttonHeight, buttonWidth);
                            iv.getLayoutParams().width = buttonWidth;
                            iv.requestLayout();
                        }

                        // The other rows repeat the sizing with their own child count, so a row
                        // with fewer buttons gets wider buttons.
                        ll = findViewById(R.id.buttons_second_row);
                        childCount = ll.getChildCount();
                        tempButtonWidth = (int) ((width - 40 * displayMetrics.density) / childCount);
                        for (int i = 0; i < childCount; i++) {
                            ImageView iv = (ImageView) ll.getChildAt(i);
                            iv.getLayoutParams().height = Math.min(buttonHeight, tempButtonWidth);
                            iv.getLayoutParams().width = tempButtonWidth;
                            iv.requestLayout();
                        }

                        ll = findViewById(R.id.buttons_third_row);
                        childCount = ll.getChildCount();
                        tempButtonWidth = (int) ((width - 40 * displayMetrics.density) / childCount);
                        for (int i = 0; i < childCount; i++) {
                            ImageView iv = (ImageView) ll.getChildAt(i);
                            iv.getLayoutParams().height = Math.min(buttonHeight, tempButtonWidth);
                            iv.getLayoutParams().width = tempButtonWidth;
                            iv.requestLayout();
                        }

                        ll = findViewById(R.id.buttons_fourth_row);
                        childCount = ll.getChildCount();
                        tempButtonWidth = (int) ((width - 40 * displayMetrics.density) / childCount);
                        for (int i = 0; i < childCount; i++) {
                            ImageView iv = (ImageView) ll.getChildAt(i);
                            iv.getLayoutParams().height = Math.min(buttonHeight, tempButtonWidth);
                            iv.getLayoutParams().width = tempButtonWidth;
                            iv.requestLayout();
                        }

                        ll = findViewById(R.id.buttons_zero_row);
                        childCount = ll.getChildCount();
                        //button width in the zero row is computed for 10 buttons
                        tempButtonWidth = (int) ((width - 40 * displayMetrics.density) / 10);
                        for (int i = 0; i < childCount; i++) {
                            ImageView iv = (ImageView) ll.getChildAt(i);
                            iv.getLayoutParams().height = Math.min(buttonHeight, tempButtonWidth);
                            iv.getLayoutParams().width = tempButtonWidth;
                            iv.requestLayout();
                        }
                    }
                }
            });
        }
    }

    /**
     * Worker-thread code may call this, because the dismissal is posted to the UI thread. The null
     * check covers a call before any progress dialog has been shown, and several paths in one
     * calculation call it more than once.
     */
    public void endSpinner(){
        runOnUiThread(new Runnable() {
            public void run() {
                if(progressDialog!=null)
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * progressDialogResult must be non-null when this runs; dotImageView assigns it before
     * starting the thread that shows the large result dialog.
     */
    public void endSpinnerResult(){
        runOnUiThread(new Runnable() {
            public void run() {
                progressDialogResult.dismiss();
            }
        });
    }

    /**
     * The input method manager is fetched only on Marshmallow or later; on older versions imm
     * stays null and the keyboard toggle is skipped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        InputMethodManager imm = null;
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M) {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (imm != null) {
            // Toggles the soft input with HIDE_IMPLICIT_ONLY, so a keyboard that was opened
            // implicitly is hidden when the activity starts.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Same keyboard hiding when the activity comes back from being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        InputMethodManager imm = null;
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M) {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (imm != null) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Same keyboard hiding each time the activity resumes, which also follows every onStart.
     */
    @Override
    public void onResume(){
        super.onResume();
        InputMethodManager imm = null;
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M) {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (imm != null) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Builds the popup menu anchored to the menu icon on each call, inflates its items and shows
     * it.
     */
    public void PopMenuDisplay()
    {
        popupmenu = new PopupMenu(MainActivity.this,iv_menu);
        popupmenu.getMenuInflater().inflate(R.menu.three_dots_menu,popupmenu.getMenu());
        popupmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()){
                    case R.id.aboutItem:
                        // The about dialog is created on each selection rather than reused.
                        Dialog aboutDialog = new Dialog(MainActivity.this,R.style.MyDialog);
                        aboutDialog.setContentView(R.layout.aboutdialog);
                        aboutDialog.show();
                        break;
                    case R.id.exitItem:
                        // finishAffinity closes the activities of this task, then System.exit ends
                        // the process.
                        finishAffinity();
                        System.exit(0);
                        break;
                }
                // Every item click is reported as consumed, including ids that no case handles.
                return true;
            }
        });
        popupmenu.show();
    }

    /**
     * Indeterminate spinner shown by the equals button; endSpinner dismisses it from any thread.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Spinner shown while the large result dialog is being opened; endSpinnerResult dismisses it
     * when that dialog appears.
     */
    private ProgressDialog progressDialogResult=null;
    /**
     * dotImageView starts this on a new thread, but the work is posted straight back to the UI
     * thread: it copies the result text into the large field and shows the dialog, whose show
     * listener closes the spinner.
     */
    public Runnable showingResult = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    resultMaximisedET.setText(ret.getText().toString());
                    resultMaximised.show();
                }
            });
        }
    };

    /**
     * Handles every keypad button. Input goes to the main field at its cursor unless the precision
     * field has focus. In that case digits and delete go to the precision field. Prefixes,
     * letters, functions and CE still go to the main field, and operators, brackets, dot and comma
     * are ignored. focusedEtIsPrecision is true only while the precision field has focus.
     */
    public void digitsClick(View v) {
        // The default target is the main field at its cursor; the precision branch below replaces
        // both the target and the index.
        boolean focusedEtIsPrecision = false;
        int index = met.getSelectionStart();
        Editable editable = met.getText();
        // A null focusedView, meaning no field has focus, leaves the main field as the target.
        if(focusedView!=null){
            if(focusedView.getId()==R.id.precisionEditText){
                index = precET.getSelectionStart();
                editable = precET.getText();
                focusedEtIsPrecision = true;
            }
        }
        switch (v.getId()) {
            case R.id.button_0:
                // Digits go into whichever field was chosen above, so they are the only input that
                // can reach the precision field apart from delete.
                editable.insert(index, "0");
                break;
            // Prefixes always end up in the main field. With the precision field focused the index
            // is re-read from the main field's cursor, because the earlier index belonged to the
            // precision field.
            case R.id.button_0b:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "0b");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "0b");
                }
                break;
            case R.id.button_0x:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "0x");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "0x");
                }
                break;
            case R.id.button_1:
                editable.insert(index, "1");
                break;
            case R.id.button_2:
                editable.insert(index, "2");
                break;
            case R.id.button_3:
                editable.insert(index, "3");
                break;
            case R.id.button_4:
                editable.insert(index, "4");
                break;
            case R.id.button_5:
                editable.insert(index, "5");
                break;
            case R.id.button_6:
                editable.insert(index, "6");
                break;
            case R.id.button_7:
                editable.insert(index, "7");
                break;
            case R.id.button_8:
                editable.insert(index, "8");
                break;
            case R.id.button_9:
                editable.insert(index, "9");
                break;
            // After inserting a function template the main field's cursor is moved just inside the
            // opening parenthesis. Example: "tg()" inserted at 5 puts '(' at 7 and ')' at 8, so
            // index + 3 = 8 places the cursor between them.
            case R.id.button_tg:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "tg()");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "tg()");
                }
                index+=3;
                met.setSelection(index);
                break;
            // Same template insertion as tg; for a three-letter name the offset is 4, which lands
            // after '('.
            case R.id.button_ctg:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "ctg()");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "ctg()");
                }
                index+=4;
                met.setSelection(index);
                break;
            case R.id.button_sin:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "sin()");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "sin()");
                }
                index+=4;
                met.setSelection(index);
                break;
            case R.id.button_cos:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "cos()");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "cos()");
                }
                index+=4;
                met.setSelection(index);
                break;
            case R.id.button_atg:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "atg()");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "atg()");
                }
                index+=4;
                met.setSelection(index);
                break;
            // Four-letter names use an offset of 5, again landing right after '('.
            case R.id.button_actg:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "actg()");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "actg()");
                }
                index+=5;
                met.setSelection(index);
                break;
            case R.id.button_acos:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "acos()");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "acos()");
                }
                index+=5;
                met.setSelection(index);
                break;
            case R.id.button_asin:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "asin()");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "asin()");
                }
                index+=5;
                met.setSelection(index);
                break;
            // Operators, brackets, dot and comma are not inserted at all while the precision field
            // has focus.
            case R.id.button_div:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "/");
                }
                break;

            case R.id.button_mul:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "*");
                }
                break;

            case R.id.button_sub:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "-");
                }
                break;

            case R.id.button_add:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "+");
                }
                break;

            case R.id.button_pow:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "^");
                }
                break;

            case R.id.button_left_bracket:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "(");
                }
                break;

            case R.id.button_right_bracket:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, ")");
                }
                break;

            case R.id.button_dot:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, ".");
                }
                break;
            // Deletes the single character before the cursor in the chosen field, whether main or
            // precision. At position 0 nothing is removed; only the start of a selection is used.
            case R.id.button_delete:
                if (index > 0) {
                    editable.delete(index - 1, index);
                }
                break;
            // Both branches clear the main field, because without precision focus editable already
            // is the main field's text.
            case R.id.button_ce:
                if(focusedEtIsPrecision==false) {
                    editable.clear();
                }else{
                    met.getText().clear();
                }
                break;
            case R.id.button_equal:

                // The expression is copied into text on the UI thread before the worker starts, so
                // later edits to the field do not affect the running calculation.
                text = met.getText().toString().trim();

                // The calculation runnable runs on a new thread while an indeterminate progress
                // dialog is shown; every path of the runnable ends by calling endSpinner.
                new Thread(null, calculation).start();
                progressDialog = ProgressDialog.show(MainActivity.this, "", "Calculating...", true);
                break;
            case R.id.button_x:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "x");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "x");
                }
                break;
            case R.id.button_e_constant:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "e");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "e");
                }
                break;
            case R.id.button_pi_constant:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "pi");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "pi");
                }
                break;
            case R.id.button_abs:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "abs()");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "abs()");
                }
                index+=4;
                met.setSelection(index);
                break;
            // "log(,)" is inserted with the cursor placed after '(' (index + 4), where the base is
            // typed before the comma.
            case R.id.button_log:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "log(,)");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "log(,)");
                }
                index+=4;
                met.setSelection(index);
                break;
            // "sum_x(,,x)" is inserted with the cursor after '(' (index + 6), ready for the lower
            // bound; the expression part starts out as "x".
            case R.id.button_sum_x:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "sum_x(,,x)");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "sum_x(,,x)");
                }
                index+=6;
                met.setSelection(index);
                break;
            // The factorial sign is always placed in the main field; calcFactorial later replaces
            // "n!" with the value.
            case R.id.button_factorial:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "!");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "!");
                }
                break;
            case R.id.button_comma:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, ",");
                }
                break;
            // calcHistoryIndex holds the entry the next back press shows. It is -2 before any
            // calculation, and after a calculation it points at the newest entry. Example with
            // history [a, b, c] and index 2: back shows c (index becomes 1), then b (0), then a
            // (-1), and further presses do nothing.
            case R.id.button_back:
                if(calcHistoryIndex==-2&&calcHistory.size()>0){
                    calcHistoryIndex = calcHistory.size()-1;
                    met.setText(calcHistory.get(calcHistoryIndex));
                    calcHistoryIndex--;
                }else{
                    if(calcHistoryIndex>=0&&calcHistory.size()>0){
                        met.setText(calcHistory.get(calcHistoryIndex));
                        calcHistoryIndex--;
                    }
                }
                break;
            // Steps forward and shows the entry after the one shown, which sits one above
            // calcHistoryIndex, stopping at the newest one.
            case R.id.button_forward:
                // Example with history [a, b, c] after backing to a (index -1): forward moves to
                // index 0 and shows b, then to index 1 and shows c, after which 1 < 3 - 2 fails
                // and nothing more happens.
                if(calcHistoryIndex<calcHistory.size()-2 && calcHistoryIndex>=-1 && calcHistory.size()>0) {
                    calcHistoryIndex++;
                    met.setText(calcHistory.get(calcHistoryIndex+1));
                }
                break;
            // Hex digit letters are always placed in the main field, even when the precision field
            // has focus.
            case R.id.button_hexa:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "A");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "A");
                }
                break;
            case R.id.button_hexb:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "B");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "B");
                }
                break;
            case R.id.button_hexc:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "C");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "C");
                }
                break;
            case R.id.button_hexd:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "D");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "D");
                }
                break;
            case R.id.button_hexe:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "E");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "E");
                }
                break;
            case R.id.button_hexf:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "F");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "F");
                }
                break;
            // Inserts the same "E" as the hex E key. The decimal number pattern accepts it as an
            // exponent marker when a digit or "-digit" follows it.
            case R.id.button_e:
                if(focusedEtIsPrecision==false) {
                    editable.insert(index, "E");
                }else{
                    index = met.getSelectionStart();
                    met.getText().insert(index, "E");
                }
                break;
            // Opens the dialog whose buttons call button_output_mode to pick the output base.
            case R.id.button_mode:
                outputMode.show();
                break;
        }
    }


    /**
     * Replaces every "n!" in the expression with the native factorial in the output base and
     * returns the rewritten string. On an argument that cannot be read, or a '!' left over, it
     * writes a message, dismisses the spinner and returns "@".
     */
    public String calcFactorial(String s, int precision){
        String factorialResult;

        // A decimal argument must start with 1-9 and may end with a dot followed only by zeros, so
        // "5.0!" is accepted and "5.5!" is not. One character that is neither a digit nor a dot
        // must come before it, which keeps the pattern from starting inside a longer number. An
        // argument of 0 never matches, so "0!" stays in place and is rejected by the final '!'
        // check.
        String patternFactorial = "[^0-9\\.]{1}([1-9]+[0-9]*[\\.]{0,1}[0]*)!";
        // Handles a decimal factorial at the very start of the string, where no character exists
        // to satisfy the preceding-character rule.
        String patternFactorialJustBegin = "^([1-9]+[0-9]*[\\.]{0,1}[0]*)!";

        // Hex arguments need the 0x prefix and a non-zero first digit.
        String patternHexFactorial = "(0[xX]{1}[1-9a-fA-F]+[0-9a-fA-F]*[\\.]{0,1}[0]*)!";//a-f A-F
        // Binary arguments need the 0b prefix and must start with 1.
        String patternBinaryFactorial = "(0[bB]{1}[1]+[01]*[\\.]{0,1}[0]*)!";

        Pattern rFactorial = Pattern.compile(patternFactorial);

        Pattern rFactorialJustBegin = Pattern.compile(patternFactorialJustBegin);

        Pattern rHexFactorial = Pattern.compile(patternHexFactorial);

        Pattern rBinFactorial = Pattern.compile(patternBinaryFactorial);

        Matcher mFactorial = rFactorial.matcher(s);
        Matcher mFactorialJustBegin = rFactorialJustBegin.matcher(s);
        Matcher mHexFactorial = rHexFactorial.matcher(s);
        Matcher mBinFactorial = rBinFactorial.matcher(s);
        // Each loop pass handles a single match and then rescans the rewritten string with new
        // matchers, since the replacement changes every later position.
        boolean findFactorial = mFactorial.find();
        boolean findFactorialJustBegin = mFactorialJustBegin.find();
        boolean findFactorialHex = mHexFactorial.find();
        boolean findFactorialBin = mBinFactorial.find();
        while(findFactorialBin||findFactorial||findFactorialHex||findFactorialJustBegin){

            int beginIndex=0;
            String factorialArgument = "";
            int inputBase=10;
            // Binary and hex are tried before decimal because the decimal pattern also matches
            // inside them. In "0x15!" it takes 'x' as the preceding character and reads "15" as
            // decimal, and in "0b11!" it reads "11" after 'b'.
            if(findFactorialBin){
                beginIndex = mBinFactorial.start(1);
                factorialArgument = mBinFactorial.group(1);
                inputBase = 2;
            }else if(findFactorialHex){
                beginIndex= mHexFactorial.start(1);
                factorialArgument = mHexFactorial.group(1);
                inputBase = 16;
            }else if(findFactorial) {
                beginIndex = mFactorial.start(1);
                factorialArgument = mFactorial.group(1);
                inputBase = 10;
            }else if(findFactorialJustBegin){
                beginIndex=mFactorialJustBegin.start(1);
                factorialArgument = mFactorialJustBegin.group(1);
                inputBase = 10;
            }
            // Drops the dot and the trailing zeros, so "5.00" becomes "5"; the pattern already
            // guarantees that only zeros follow the dot.
            String fBase10 = factorialArgument;
            int posDot = fBase10.indexOf('.');
            if (posDot != -1) {
                fBase10 = fBase10.substring(0, posDot);
            }
            // Removes the 0x or 0b prefix so that Long.parseLong can read the digits in the radix.
            // Example: "0x1A" becomes "1A", which parses in radix 16 as 26.
            if(inputBase==16 || inputBase == 2){
                fBase10 = fBase10.substring(2);
            }

            long fBase10long;
            try{
                // Long.parseLong throws for a value outside the long range, which is reported as
                // an incorrect argument.
                fBase10long = Long.parseLong(fBase10,inputBase);
            }catch (Exception e){
                runOnUiThread(new Runnable() {
                    public void run() {
                        ret.setText("Argument of factorial incorrect");
                    }
                });
                endSpinner();
                return "@";
            }

            factorialResult = mpfactorial(fBase10long, precision, modeChosen);
            // True when the '!' is the last character, so there is no tail to append. Example: s =
            // "3+5!", beginIndex 2, argument "5": 1 + 2 + 1 = 4 is at least 4, giving "3+"
            // followed by the result.
            if(factorialArgument.length()+beginIndex+1>=s.length()) {
                s = s.substring(0,beginIndex)+factorialResult;
            }else{
                s = s.substring(0,beginIndex)+factorialResult+s.substring(beginIndex+factorialArgument.length()+1);
            }
            // Fresh matchers on the rewritten string; the loop ends once none of the four patterns
            // finds a match.
            mFactorial = rFactorial.matcher(s);
            mFactorialJustBegin = rFactorialJustBegin.matcher(s);
            mHexFactorial = rHexFactorial.matcher(s);
            mBinFactorial = rBinFactorial.matcher(s);
            findFactorial = mFactorial.find();
            findFactorialJustBegin = mFactorialJustBegin.find();
            findFactorialHex = mHexFactorial.find();
            findFactorialBin = mBinFactorial.find();
        }

        // Any '!' still present had an argument none of the patterns accepted, such as "0!",
        // "5.5!" or "(2)!".
        if(s.indexOf('!')!=-1){
            runOnUiThread(new Runnable() {
                public void run() {
                    ret.setText("Incorrect factorial argument");
                }
            });
            endSpinner();
            return "@";
        }
        //end of factorial
        return s;
    }

    /**
     * Replaces each standalone "pi" and then each standalone "e" with the native constant, in the
     * output base and at the given precision, and returns the rewritten string. A match counts
     * only when its neighbours are the string edge or a character that is neither a hex digit nor
     * a dot.
     */
    public String convertConstants(String s, int precision){
        //update symbols: pi and e
        String patternLeftPi = "^\\s*(pi)\\s*[^0-9a-fA-F\\.]{1}\\s*";
        // The neighbour rule keeps letters that belong to numbers untouched. In "1e5" the
        // lowercase e sits between hex digits, so it stays an exponent; a hex digit or dot next to
        // "pi" also blocks the match.
        String patternRightPi = "\\s*[^0-9a-fA-F\\.]{1}\\s*(pi)\\s*$";
        String patternJustPi = "^\\s*(pi)\\s*$";
        String patternInsidePi = "\\s*[^0-9a-fA-F\\.]{1}\\s*(pi)\\s*[^0-9a-fA-F\\.]{1}\\s*";

        Pattern rLeftPi = Pattern.compile(patternLeftPi);
        Pattern rRightPi = Pattern.compile(patternRightPi);
        Pattern rJustPi = Pattern.compile(patternJustPi);
        Pattern rInsidePi = Pattern.compile(patternInsidePi);

        Matcher mLeftPi = rLeftPi.matcher(s);
        Matcher mRightPi = rRightPi.matcher(s);
        Matcher mJustPi = rJustPi.matcher(s);
        Matcher mInsidePi = rInsidePi.matcher(s);
        boolean findLeftPi = mLeftPi.find();
        boolean findRightPi = mRightPi.find();
        boolean findJustPi = mJustPi.find();
        boolean findInsidePi = mInsidePi.find();
        // The four shapes are tried in a fixed order: at the start, at the end, alone, then
        // inside. Example: in "2*pi+1" only the inside pattern matches, and group 1 starts at
        // index 2.
        while(findLeftPi||findRightPi||findJustPi||findInsidePi){

            int beginPi=0;
            if(findLeftPi)
                beginPi=mLeftPi.start(1);
            else if(findRightPi)
                beginPi=mRightPi.start(1);
            else if(findJustPi)
                beginPi=mJustPi.start(1);
            else if(findInsidePi)
                beginPi=mInsidePi.start(1);

            //CREATE PI CONSTANT
            String convertedPi = piconstant(precision,modeChosen);

            // Cuts out the two characters of "pi" and inserts the constant. Example: "2*pi+1"
            // becomes "2*" + constant + "+1".
            s = s.substring(0,beginPi)+convertedPi+s.substring(beginPi+2);
            mLeftPi = rLeftPi.matcher(s);
            mRightPi = rRightPi.matcher(s);
            mJustPi = rJustPi.matcher(s);
            mInsidePi = rInsidePi.matcher(s);
            findLeftPi = mLeftPi.find();
            findRightPi = mRightPi.find();
            findJustPi = mJustPi.find();
            findInsidePi = mInsidePi.find();
        }

        // Only lowercase "e" is treated as the constant; uppercase "E" is left for hex digits and
        // decimal exponents.
        String patternLeftE = "^\\s*(e)\\s*[^0-9a-fA-F\\.]{1}\\s*";
        String patternRightE = "\\s*[^0-9a-fA-F\\.]{1}\\s*(e)\\s*$";
        String patternJustE = "^\\s*(e)\\s*$";
        String patternInsideE = "\\s*[^0-9a-fA-F\\.]{1}\\s*(e)\\s*[^0-9a-fA-F\\.]{1}\\s*";

        Pattern rLeftE = Pattern.compile(patternLeftE);
        Pattern rRightE = Pattern.compile(patternRightE);
        Pattern rJustE = Pattern.compile(patternJustE);
        Pattern rInsideE = Pattern.compile(patternInsideE);

        Matcher mLeftE = rLeftE.matcher(s);
        Matcher mRightE = rRightE.matcher(s);
        Matcher mJustE = rJustE.matcher(s);
        Matcher mInsideE = rInsideE.matcher(s);
        boolean findLeftE = mLeftE.find();
        boolean findRightE = mRightE.find();
        boolean findJustE = mJustE.find();
        boolean findInsideE = mInsideE.find();
        while(findLeftE||findRightE||findJustE||findInsideE){

            int beginE=0;
            if(findLeftE)
                beginE=mLeftE.start(1);
            else if(findRightE)
                beginE=mRightE.start(1);
            else if(findJustE)
                beginE=mJustE.start(1);
            else if(findInsideE)
                beginE=mInsideE.start(1);

            //CREATE E CONSTANT
            String convertedEConstant = econstant(precision,modeChosen);
            // Cuts out the single character "e" and inserts the constant at the same place.
            s = s.substring(0,beginE)+convertedEConstant+s.substring(beginE+1);
            mLeftE = rLeftE.matcher(s);
            mRightE = rRightE.matcher(s);
            mJustE = rJustE.matcher(s);
            mInsideE = rInsideE.matcher(s);
            findLeftE = mLeftE.find();
            findRightE = mRightE.find();
            findJustE = mJustE.find();
            findInsideE = mInsideE.find();
        }
        return s;
    }

    /**
     * Evaluates each bracket pair in list order, replaces the pair with its value padded by
     * spaces, and then evaluates the remaining flat text. Pairs are given as positions of '(' and
     * ')' in s, ordered by decreasing '(' position, as the calculation runnable builds them. The
     * method returns "@" on empty parentheses or a failed inner evaluation, and otherwise returns
     * what calculateExpressionWithoutBrackets returns, which is "" when it fails.
     */
    public String calculateExpressionWithBrackets(String s, int precision, ArrayList<Pair<Integer, Integer>> bracketsNew){

        String expression = s;

            for(int ibn = 0;ibn<bracketsNew.size();ibn++){
                Pair<Integer, Integer> para = bracketsNew.get(ibn);
                int iOpen = para.first;
                int iClosed = para.second;
                // Length of the pair's text, including both brackets.
                int iCalc = iClosed-iOpen+1;
                // An opening bracket directly followed by its closing one, "()", has nothing to
                // evaluate.
                if(iOpen>=iClosed-1){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setText("Empty parentheses");
                        }
                    });
                    return "@";
                }
                // Only the text between the brackets is evaluated; any inner brackets were
                // replaced by earlier pairs in the list.
                String brackets = expression.substring(iOpen + 1, iClosed);

                //calculate all operations inside the brackets
                String resultCalcBrackets = calculateExpressionWithoutBrackets(brackets, precision);
                // An empty result means the inner evaluation failed and normally already wrote its
                // own message; the fallback text is used only while the result field is still
                // empty.
                if(resultCalcBrackets.isEmpty()){
                    if(ret.getText().toString().equals("")){
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(ret.getText().toString().equals(""))
                                    ret.setText("Empty parenthesis");
                            }
                        });
                    }
                    return "@";
                }
                // The value is padded with spaces, which the tokenizer patterns absorb as
                // whitespace around numbers.
                String resultNE = " "+resultCalcBrackets+" ";
                if(iClosed+1<=expression.length()){
                    expression = expression.substring(0,iOpen)+resultNE+expression.substring(iClosed+1);
                }else{
                    expression = expression.substring(0,iOpen)+resultNE;
                }

                // Length change caused by the replacement. Example: "(1+2)" spans 5 characters and
                // becomes " 3 " of 3, so the shift is -2.
                int iCalcNE = resultNE.length() - iCalc;

                //correction of the rest of indexes with iCalcNE
                for(int ibnSec =0;ibnSec<bracketsNew.size();ibnSec++){
                    Pair<Integer,Integer> parSec = bracketsNew.get(ibnSec);
                    if(parSec.second>iClosed){
                        bracketsNew.set(ibnSec, new Pair<>(parSec.first, parSec.second+iCalcNE));
                    }
                }


            }



        //calculate without any brackets because they are all gone
        return calculateExpressionWithoutBrackets(expression, precision);
    }

    /**
     * Tokenizes a bracket-free expression into numbers, each carrying the operator that follows
     * it, and records each operator's position by kind. It then reduces powers from right to left,
     * then * and / from left to right, then + and - from left to right, each step merging
     * numbers[ind] with numbers[ind + 1]. It returns the last number converted to the output base,
     * or "" after writing an error.
     */
    public String calculateExpressionWithoutBrackets(String s, int precision){
        ArrayList<NumberParsed> numbers = new ArrayList<>();
        //powers are processed first
        ArrayList<Integer> powers = new ArrayList<>();
        //then multiplying and dividing, at last adding and subtracting
        ArrayList<Integer> adds = new ArrayList<>();
        // Each list stores r, the position in numbers of the operator's left operand at parse
        // time. Example: "2+3*4" gives numbers [2, 3, 4], adds [0] and muls [1].
        ArrayList<Integer> subs = new ArrayList<>();
        ArrayList<Integer> muls = new ArrayList<>();
        ArrayList<Integer> divs = new ArrayList<>();



        // A decimal number: an optional minus, possibly followed by spaces, then digits, an
        // optional dot and fraction, and an optional e or E exponent with an optional minus. The
        // lookahead rejects 0b and 0x, so prefixed numbers fall through to the binary and hex
        // patterns. Example: "-  12.5E3" matches, while ".5" does not, because at least one digit
        // must come first.
        String pattern = "^\\s*([-]{0,1}\\s*(?!0b|0B|0x|0X)\\d+\\.{0,1}\\d*(e\\d|e-\\d|E\\d|E-\\d){0,1}\\d*)\\s*";
        // Sign sequences at the start of a number position. "--" is dropped entirely, so "--5"
        // reads as 5, and "-+" is reduced to a single minus.
        String doubleMinusWithoutNumber = "^([-]\\s*[-])";
        String doublePlusWithoutNumber = "^([+]\\s*[+])";
        // A leading '+' with optional spaces is dropped before the number that follows it.
        // Example: after "3*", the text "+2" becomes "2".
        String lonePlus = "^(\\s*[+]\\s*)";
        String wrongPlusMinusWithoutNumber = "^([+]\\s*[-])";
        String wrongMinusPlusWithoutNumber = "^([-]\\s*[+])";

        String patternBin = "^\\s*([-]{0,1}\\s*0[bB][01]+\\.{0,1}[01]*)\\s*";
        String patternHex = "^\\s*([-]{0,1}\\s*0[xX][0-9A-Fa-f]+\\.{0,1}[0-9A-Fa-f]*)\\s*";
        // One operator with optional spaces around it; it is matched only right after a number.
        String patternOps = "^\\s*([\\+\\-/\\*\\^])\\s*";


        String tempS = s;
        Pattern rDoubleMinusWithoutNumber = Pattern.compile(doubleMinusWithoutNumber);
        Pattern rDoublePlusWithoutNumber = Pattern.compile(doublePlusWithoutNumber);
        Pattern rLonePlus = Pattern.compile(lonePlus);
        Pattern rWrongPlusMinusWithoutNumber = Pattern.compile(wrongPlusMinusWithoutNumber);
        Pattern rWrongMinusPlusWithoutNumber = Pattern.compile(wrongMinusPlusWithoutNumber);

        Pattern rNumber = Pattern.compile(pattern);
        Pattern rNumberBin = Pattern.compile(patternBin);
        Pattern rNumberHex = Pattern.compile(patternHex);
        Pattern rOps = Pattern.compile(patternOps);

        int j=0;//starting index of the current number or operation in the original string
        int r=0;//counter for ops
        while(tempS.length()>0) {
            Matcher mDoubleMinusWithoutNumber = rDoubleMinusWithoutNumber.matcher(tempS);
            Matcher mWrongPlusMinusWithoutNumber= rWrongPlusMinusWithoutNumber.matcher(tempS);
            Matcher mWrongMinusPlusWithoutNumber= rWrongMinusPlusWithoutNumber.matcher(tempS);
            Matcher mDoublePlusWithoutNumber = rDoublePlusWithoutNumber.matcher(tempS);
            Matcher mLonePlus = rLonePlus.matcher(tempS);

            Matcher mN = rNumber.matcher(tempS);
            Matcher mNBin = rNumberBin.matcher(tempS);
            Matcher mNHex = rNumberHex.matcher(tempS);
            int numberFirstBase;//0 = decimal, 1 = binary, 2 = hexadecimal
            // The sign checks run first at every number position. Each one requires text to remain
            // after the signs, so a trailing sign such as "3*+" becomes an error rather than an
            // empty number.
            if(mLonePlus.find()){
                String lonePlusOperation = mLonePlus.group(1);
                if (!(tempS.length() > lonePlusOperation.length())) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setTextColor(Color.RED);
                            ret.setText("Don't recognize number");
                            ret.setTextColor(Color.BLACK);
                        }
                    });
                    endSpinner();
                    return "";
                }

                tempS = tempS.substring(lonePlusOperation.length());
                continue;
            }else if(mDoubleMinusWithoutNumber.find()==true){
                String doubleMinusWithoutNumberOperation=mDoubleMinusWithoutNumber.group(1);
                if (!(tempS.length() > doubleMinusWithoutNumberOperation.length())) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setTextColor(Color.RED);
                            ret.setText("Don't recognize number");
                            ret.setTextColor(Color.BLACK);
                        }
                    });
                    endSpinner();
                    return "";
                }
                tempS = tempS.substring(doubleMinusWithoutNumberOperation.length());
                continue;
            }else if(mDoublePlusWithoutNumber.find() == true) {
                String doublePlusWithoutNumberOperation= mDoublePlusWithoutNumber.group(1);
                if (!(tempS.length() > doublePlusWithoutNumberOperation.length())) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setTextColor(Color.RED);
                            ret.setText("Don't recognize number");
                            ret.setTextColor(Color.BLACK);
                        }
                    });
                    endSpinner();
                    return "";
                }


                tempS = tempS.substring(doublePlusWithoutNumberOperation.length());
                continue;
            }else if(mWrongPlusMinusWithoutNumber.find() == true){
                String wrongPlusMinusWithoutNumberOperation= mWrongPlusMinusWithoutNumber.group(1);
                if (!(tempS.length() > wrongPlusMinusWithoutNumberOperation.length())) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setTextColor(Color.RED);
                            ret.setText("Don't recognize number");
                            ret.setTextColor(Color.BLACK);
                        }
                    });
                    endSpinner();
                    return "";
                }
                tempS = tempS.substring(wrongPlusMinusWithoutNumberOperation.length()-1);//only the '+' is discarded
                continue;
            }else if(mWrongMinusPlusWithoutNumber.find() == true){
                String wrongMinusPlusWithoutNumberOperation= mWrongMinusPlusWithoutNumber.group(1);
                if (!(tempS.length() > wrongMinusPlusWithoutNumberOperation.length())) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setTextColor(Color.RED);
                            ret.setText("Don't recognize number");
                            ret.setTextColor(Color.BLACK);
                        }
                    });
                    endSpinner();
                    return "";
                }
                tempS = "-"+tempS.substring(wrongMinusPlusWithoutNumberOperation.length());//"-+" is replaced by a single minus
                // Decimal is tried first; its lookahead leaves prefixed numbers to the binary and
                // hex branches below, which would otherwise never see "0x1F".
                continue;
            }else if(mN.find()==true){
                // Group 1 excludes the spaces around the number but can still contain spaces
                // between the minus sign and the digits.
                matchedNumber = mN.group(1);
                if(matchedNumber==null||matchedNumber.length()==0){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setTextColor(Color.RED);
                            ret.setText("Don't recognize number");
                            ret.setTextColor(Color.BLACK);
                        }
                    });
                    endSpinner();
                    return "";
                }


                // Advances past any spaces at the start of the match; the loop stops on the first
                // character that is not a space.
                int ind = 0, indOld = 0;
                do {
                    indOld = ind;
                    if (matchedNumber.charAt(ind) == ' ') {
                        ind++;//skip leading spaces
                    }

                } while (indOld != ind);

                // Collapses "-  12" to "-12" so the native side receives the sign directly
                // attached to the digits; a minus without following spaces is left as it is.
                if (matchedNumber.charAt(ind) == '-') {
                    ind++;
                    //check spaces after the minus sign
                    int indAfterMinus = ind;
                    do {
                        indOld = ind;
                        if (matchedNumber.length()>ind && matchedNumber.charAt(ind) == ' ') {
                            ind++;
                        }

                    } while (indOld != ind);

                    if (ind != indAfterMinus) {
                        matchedNumber = "-" + matchedNumber.substring(ind);
                    }

                }

                // Records which pattern matched, so the lengths consumed below are taken from the
                // right matcher.
                numberFirstBase = 0;
            }else if(mNBin.find()==true){

                // Binary numbers keep their 0b prefix in the string, and the sign and spaces are
                // normalised the same way as decimals.
                matchedNumber = mNBin.group(1);
                if(matchedNumber==null||matchedNumber.length()==0){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setTextColor(Color.RED);
                            ret.setText("Don't recognize number");
                            ret.setTextColor(Color.BLACK);
                        }
                    });
                    endSpinner();
                    return "";
                }
                int ind = 0, indOld = 0;
                do {
                    indOld = ind;
                    if (matchedNumber.charAt(ind) == ' ') {
                        ind++;//skip leading spaces
                    }

                } while (indOld != ind);

                if (matchedNumber.charAt(ind) == '-') {
                    ind++;
                    //check spaces after the minus sign
                    int indAfterMinus = ind;
                    do {
                        indOld = ind;
                        if (matchedNumber.length()>ind && matchedNumber.charAt(ind) == ' ') {
                            ind++;
                        }

                    } while (indOld != ind);

                    if (ind != indAfterMinus) {
                        matchedNumber = "-" + matchedNumber.substring(ind);
                    }

                }
                numberFirstBase = 1;
            }else if(mNHex.find()==true){
                // Hex numbers keep their 0x prefix, and the sign and spaces are normalised the
                // same way.
                matchedNumber = mNHex.group(1);
                if(matchedNumber==null||matchedNumber.length()==0){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setTextColor(Color.RED);
                            ret.setText("Don't recognize number");
                            ret.setTextColor(Color.BLACK);
                        }
                    });
                    endSpinner();
                    return "";
                }
                int ind=0;
                int indOld=0;
                do {
                    indOld = ind;
                    if( matchedNumber.charAt(ind) == ' '){
                        ind++;//skip leading spaces
                    }

                }while(indOld!=ind);

                if(matchedNumber.charAt(ind) == '-'){
                    ind++;
                    //check spaces after the minus sign
                    int indAfterMinus = ind;
                    do {
                        indOld = ind;
                        if( matchedNumber.length()>ind && matchedNumber.charAt(ind) == ' '){
                            ind++;
                        }

                    }while(indOld!=ind);

                    if(ind!=indAfterMinus){
                        matchedNumber="-"+matchedNumber.substring(ind);
                    }

                }

                numberFirstBase = 2;
            }else{
                runOnUiThread(new Runnable() {
                    public void run() {
                        ret.setTextColor(Color.RED);
                        ret.setText("Don't recognize number");
                        ret.setTextColor(Color.BLACK);
                    }
                });
                endSpinner();
                return "";
            }
            // Prefixed numbers get base 2 or 16 here; decimal numbers keep the base NumberParsed
            // starts with.
            NumberParsed num = new NumberParsed();
            num.sNumber = matchedNumber;
            if(numberFirstBase==1)
                num.base=2;
            else if(numberFirstBase==2)
                num.base=16;
            // Start and end positions in s are counted from the full match length, including the
            // surrounding spaces that were consumed.
            num.sNumberStartIndex = j;
            if(numberFirstBase == 0) {
                num.sNumberEndIndex = mN.group(0).length() + j;
                tempS = tempS.substring(mN.group(0).length());
                j += mN.group(0).length();
            }else if(numberFirstBase==1) {
                num.sNumberEndIndex = mNBin.group(0).length() + j;
                tempS = tempS.substring(mNBin.group(0).length());
                j += mNBin.group(0).length();
            }else if(numberFirstBase==2) {
                num.sNumberEndIndex = mNHex.group(0).length() + j;
                tempS = tempS.substring(mNHex.group(0).length());
                j += mNHex.group(0).length();
            }
            if(tempS.length()==0) {//this was the last number; there's no operation to grab
                numbers.add(num);
                break;
            }
            // After every number except the last one an operator must follow. Example: "2 3"
            // matches the number 2, then fails here with "Don't recognize operation".
            Matcher mO = rOps.matcher(tempS);
            if (mO.find() == true) {
                String operation = mO.group(1);
                switch(operation){
                    // Each operator is stored on its left operand, and its position r is appended
                    // to the list for that kind, so every list stays in ascending order.
                    case "^":
                        num.op = Operation.pow;
                        powers.add(r);
                        r++;
                        break;
                    case "/":
                        num.op = Operation.div;
                        divs.add(r);
                        r++;
                        break;
                    case "*":
                        num.op = Operation.mul;
                        muls.add(r);
                        r++;
                        break;
                    case "-":
                        num.op = Operation.sub;
                        subs.add(r);
                        r++;
                        break;
                    case "+":
                        num.op = Operation.add;
                        adds.add(r);
                        r++;
                        break;
                }
                // Position of the operator in s, just after the number and its spaces.
                num.opIndex = j;
                tempS = tempS.substring(mO.group(0).length());
                j+=mO.group(0).length();
                numbers.add(num);
                // An operator with nothing after it, such as "2+", is reported as a wrong number
                // format.
                if(tempS.isEmpty()){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setTextColor(Color.RED);
                            ret.setText("Wrong number format");
                            ret.setTextColor(Color.BLACK);
                        }
                    });
                    endSpinner();
                    return "";
                }
            }else{
                runOnUiThread(new Runnable() {
                    public void run() {
                        ret.setTextColor(Color.RED);
                        ret.setText("Don't recognize operation");
                        ret.setTextColor(Color.BLACK);
                    }
                });
                endSpinner();
                return "";
            }
        }

        //first process all powers from behind


        String powNumber="";

        // Powers are taken from the last one backwards, which makes them right-associative.
        // Example: "2^3^2" gives numbers [2, 3, 2] and powers [0, 1]; position 1 is reduced first
        // (3^2 = 9, giving [2, 9]), then position 0 (2^9 = 512). Working from the end also keeps
        // the remaining power positions valid, because only positions after ind move.
        int h = powers.size();
        while(h>0){
            int ind = powers.get(h-1);


            // Each operand is passed with its own base, so binary, hex and decimal operands can be
            // mixed in one operation.
            powNumber = pow( numbers.get(ind).sNumber, numbers.get(ind+1).sNumber, precision,
                    numbers.get(ind).base,
                    numbers.get(ind+1).base, modeChosen);
            if(powNumber.equals("Negative number to fractional number")){
                runOnUiThread(new Runnable() {
                    public void run() {
                        ret.setText("Error: negative number to fractional power");
                    }
                });
                endSpinner();
                return "";
            }
            // The merged number spans both operands and takes the operator that followed the right
            // operand, keeping the chain intact for the later passes.
            NumberParsed num = new NumberParsed();
            NumberParsed deletedMember = numbers.get(ind+1);
            int itemNumberInArrays = ind+1;
            //decrement all pos from the end of arrays
            for(int t=0;t<muls.size();t++) {
                if (muls.get(t) >= itemNumberInArrays)
                    muls.set(t, muls.get(t) - 1);
            }

            for(int t=0;t<divs.size();t++) {
                if (divs.get(t) >= itemNumberInArrays)
                    divs.set(t, divs.get(t) - 1);
            }

            for(int t=0;t<adds.size();t++) {
                if (adds.get(t) >= itemNumberInArrays)
                    adds.set(t, adds.get(t) - 1);
            }

            for(int t=0;t<subs.size();t++) {
                if (subs.get(t) >= itemNumberInArrays)
                    subs.set(t, subs.get(t) - 1);
            }

            num.op = deletedMember.op;
            num.opIndex = deletedMember.opIndex;
            // Native results are written in the output base, so the merged number is tagged with
            // modeChosen.
            num.base = modeChosen;
            num.sNumber = powNumber;
            num.sNumberStartIndex = numbers.get(ind).sNumberStartIndex;
            num.sNumberEndIndex = deletedMember.sNumberEndIndex;
            numbers.remove(itemNumberInArrays);
            numbers.set(ind, num);
            h--;
        }
        //end of computing all pow

        int indexInMulsArray=0;
        int indexInDivsArray=0;
        // Multiplications and divisions are merged in one pass, always taking whichever of the two
        // lists has the leftmost next position. Example: "8/2*3" gives divs [0] and muls [1]; the
        // division runs first (4), muls becomes [0], then 4*3 = 12.
        while(indexInMulsArray<muls.size()||indexInDivsArray<divs.size()){
            boolean isDivSign = false;
            int ind = 0;
            if(indexInMulsArray<muls.size()&&indexInDivsArray<divs.size()){
                // Two positions are never equal, because each number carries at most one operator;
                // the >= simply chooses division when the division sits to the left.
                if(muls.get(indexInMulsArray)>=divs.get(indexInDivsArray)){
                    ind = divs.get(indexInDivsArray);
                    isDivSign = true;
                }else{
                    ind = muls.get(indexInMulsArray);
                }
            }else{
                if(indexInMulsArray<muls.size()){
                    ind = muls.get(indexInMulsArray);
                }else{
                    ind = divs.get(indexInDivsArray);
                    isDivSign = true;
                }
            }
            String resultNE="";
            String mult = numbers.get(ind).sNumber;
            String multBy = numbers.get(ind+1).sNumber;
            int base1 = numbers.get(ind).base;
            int base2 = numbers.get(ind+1).base;
            if(isDivSign == false){
                resultNE = mul(mult,multBy, precision,base1, base2, modeChosen );
            }else{
                resultNE = div(mult,multBy, precision,base1, base2, modeChosen );
                // The division markers from the native side become user messages, and the
                // evaluation stops with "".
                if(resultNE.equals("@Inf@")){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setText("Division infinity");
                        }
                    });
                    endSpinner();
                    return "";
                }else if(resultNE.equals("-@Inf@")){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setText("Division minus infinity");
                        }
                    });
                    endSpinner();
                    return "";
                }else if(resultNE.equals("@NaN@")){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setText("Division NaN");
                        }
                    });
                    endSpinner();
                    return "";
                }

            }
            NumberParsed num = new NumberParsed();
            NumberParsed deletedMember = numbers.get(ind+1);
            int itemNumberInArrays = ind+1;
            //decrement all pos from the end of arrays
            for(int t=0;t<muls.size();t++) {
                if (muls.get(t) >= itemNumberInArrays)
                    muls.set(t, muls.get(t) - 1);
            }

            for(int t=0;t<divs.size();t++) {
                if (divs.get(t) >= itemNumberInArrays)
                    divs.set(t, divs.get(t) - 1);
            }

            for(int t=0;t<adds.size();t++) {
                if (adds.get(t) >= itemNumberInArrays)
                    adds.set(t, adds.get(t) - 1);
            }

            for(int t=0;t<subs.size();t++) {
                if (subs.get(t) >= itemNumberInArrays)
                    subs.set(t, subs.get(t) - 1);
            }
            num.op = deletedMember.op;
            num.opIndex = deletedMember.opIndex;
            num.base = modeChosen;
            num.sNumber = resultNE;
            num.sNumberStartIndex = numbers.get(ind).sNumberStartIndex;
            num.sNumberEndIndex = deletedMember.sNumberEndIndex;
            numbers.remove(itemNumberInArrays);
            numbers.set(ind, num);
            if(isDivSign == false){
                indexInMulsArray++;
            }else{
                indexInDivsArray++;
            }
        }
        //end of computing all muls and divs

        int indexInAddArray=0;
        int indexInSubArray=0;
        // Additions and subtractions are reduced from left to right in the same way. Example:
        // "5-2+1" gives subs [0] and adds [1]; 5-2 = 3 first, then 3+1 = 4.
        while(indexInAddArray<adds.size()||indexInSubArray<subs.size()){
            boolean isSubSign = false;
            int ind = 0;
            if(indexInAddArray<adds.size()&&indexInSubArray<subs.size()){
                if(adds.get(indexInAddArray)>=subs.get(indexInSubArray)){
                    ind = subs.get(indexInSubArray);
                    isSubSign = true;
                }else{
                    ind = adds.get(indexInAddArray);
                }
            }else{
                if(indexInAddArray<adds.size()){
                    ind = adds.get(indexInAddArray);
                }else{
                    ind = subs.get(indexInSubArray);
                    isSubSign = true;
                }
            }
            String resultNE="";
            String term = numbers.get(ind).sNumber;
            String nextTerm = numbers.get(ind+1).sNumber;
            int base1 = numbers.get(ind).base;
            int base2 = numbers.get(ind+1).base;
            if(isSubSign == false){
                resultNE = add(term,nextTerm, precision, base1, base2, modeChosen);
            }else{
                resultNE = sub(term,nextTerm, precision, base1, base2, modeChosen);
            }
            NumberParsed num = new NumberParsed();
            NumberParsed deletedMember = numbers.get(ind+1);
            int itemNumberInArrays = ind+1;
            //decrement all pos from the end of arrays

            for(int t=0;t<adds.size();t++) {
                if (adds.get(t) >= itemNumberInArrays)
                    adds.set(t, adds.get(t) - 1);
            }

            for(int t=0;t<subs.size();t++) {
                if (subs.get(t) >= itemNumberInArrays)
                    subs.set(t, subs.get(t) - 1);
            }
            num.op = deletedMember.op;
            num.opIndex = deletedMember.opIndex;
            num.base = modeChosen;
            num.sNumber = resultNE;
            num.sNumberStartIndex = numbers.get(ind).sNumberStartIndex;
            num.sNumberEndIndex = deletedMember.sNumberEndIndex;
            numbers.remove(itemNumberInArrays);
            numbers.set(ind, num);
            if(isSubSign == false){
                indexInAddArray++;
            }else{
                indexInSubArray++;
            }
        }

        // A valid expression reduces to exactly one number. Its base is detected from a 0b or 0x
        // prefix, otherwise 10, and it is then rewritten in the output base.
        if(numbers.size()==1){
            Matcher mBin = rNumberBin.matcher(numbers.get(0).sNumber);
            Matcher mHex = rNumberHex.matcher(numbers.get(0).sNumber);
            if(mBin.find()){
                return changeNumberFormat(numbers.get(0).sNumber,precision,2,modeChosen);
            }else if(mHex.find()){
                return changeNumberFormat(numbers.get(0).sNumber,precision,16,modeChosen);
            }else{
                return changeNumberFormat(numbers.get(0).sNumber,precision,10,modeChosen);
            }
        }else{
            // An empty input leaves no numbers, so it ends here with "Wrong input".
            runOnUiThread(new Runnable() {
                public void run() {
                    ret.setText("Wrong input");
                }
            });
            endSpinner();
            return "";
        }
    }

    /**
     * Letter and prefix keys for hex and binary input; unlike digitsClick they always insert at
     * the main field's cursor, whatever field has focus.
     */
    public void button_hexbin(View v) {
        int index = met.getSelectionStart();
        Editable editable = met.getText();
        switch (v.getId()) {
            case R.id.button_a:
                editable.insert(index, "A");
                break;
            case R.id.button_b:
                editable.insert(index, "B");
                break;
            case R.id.button_bin:
                editable.insert(index, "0b");
                break;
            case R.id.button_c:
                editable.insert(index, "C");
                break;
            case R.id.button_d:
                editable.insert(index, "D");
                break;
            case R.id.button_e:
                editable.insert(index, "E");
                break;
            case R.id.button_f:
                editable.insert(index, "F");
                break;
            case R.id.button_hex:
                editable.insert(index, "0x");
                break;
        }
    }

    /**
     * Sets the output base and its label for the next calculation, then closes the dialog; an
     * unknown id only closes it.
     */
    public void button_output_mode(View v) {
        switch (v.getId()) {
            case R.id.button_mode_bin:
                numericBaseTextView.setText("Bin");
                modeChosen = 2;
                break;
            case R.id.button_mode_dec:
                modeChosen = 10;
                numericBaseTextView.setText("Dec");
                break;
            case R.id.button_mode_hex:
                numericBaseTextView.setText("Hex");
                modeChosen = 16;
                break;
        }
        outputMode.dismiss();
    }

    /**
     * The show listener is set again before each use so that the spinner assigned on the next line
     * is the one dismissed. The spinner is shown before the thread starts, so endSpinnerResult
     * finds it non-null when the dialog appears.
     */
    public void dotImageView(View v) {
        resultMaximised.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                endSpinnerResult();
            }
        });
        progressDialogResult = ProgressDialog.show(MainActivity.this, "", "Showing result", true);
        new Thread(null, showingResult).start();
    }

    public void mainEditTextClicked(View v) {
    }

    public void precisionEditTextClicked(View v) {
    }

    public void resultEditTextClicked(View v) {
    }

    /**
     * Runs on the worker thread started by the equals button. It checks the precision, rewrites
     * text stage by stage, writes the result or an error message to the result field, and on
     * success adds the main field's text to the history. Every exit calls endSpinner.
     */
    public Runnable calculation = new Runnable()
    {
        public void run() {
            // The precision text is trimmed and must parse as an int from 1 to 100000.
            String precisionText =((EditText)findViewById(R.id.precisionEditText)).getText().toString().trim();

            int precisionProvided;
            try {
                // Integer.parseInt throws for empty text, non-digits or values beyond the int
                // range; all of these end in "Wrong precision format".
                precisionProvided = Integer.parseInt(precisionText);
                if(precisionProvided<=0){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setText("Precision cannot be less than or equal to 0");
                        }
                    });
                    endSpinner();
                    return;
                }else if(precisionProvided>100000){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setText("Precision cannot be more than 100000");
                        }
                    });
                    endSpinner();
                    return;
                }
            }catch(Exception e){
                runOnUiThread(new Runnable() {
                    public void run() {
                        ret.setText("Wrong precision format");
                    }
                });
                endSpinner();
                return;
            }
            // Constants are replaced first, so the factorial and function stages below see the
            // constants only as numbers.
            text = convertConstants(text,precisionProvided);

            // The expression was trimmed when it was copied, so a blank field also ends here.
            if(text.equals("")){
                runOnUiThread(new Runnable() {
                    public void run() {
                        ret.setTextColor(Color.RED);
                        ret.setText("Nothing to calculate");
                        ret.setTextColor(Color.BLACK);
                    }
                });
                endSpinner();
                return;
            }
            // "@" means calcFactorial has already written its message; only the spinner still
            // needs dismissing.
            String factorialProcessed = calcFactorial(text,precisionProvided);
            if(factorialProcessed.equals("@")){
                endSpinner();
                return;
            }else if(factorialProcessed.equals("")){
                runOnUiThread(new Runnable() {
                    public void run() {
                        ret.setTextColor(Color.RED);
                        ret.setText("Nothing to calculate");
                        ret.setTextColor(Color.BLACK);
                    }
                });
                endSpinner();
                return;
            }else{
                text = factorialProcessed;
            }


            // The length is taken after the constant and factorial replacements, so parenthesis
            // positions refer to the rewritten text.
            int textLength = text.length();
            ArrayList<Integer> openPar = new ArrayList<Integer>();
            ArrayList<Integer> closePar = new ArrayList<Integer>();

            if(text.length()==0){
                runOnUiThread(new Runnable() {
                    public void run() {
                        ret.setTextColor(Color.RED);
                        ret.setText("Nothing to calculate");
                        ret.setTextColor(Color.BLACK);
                    }

                });
                endSpinner();
                return;
            }
            //store indexes of all parentheses
            for (int i = 0; i < textLength; i++) {
                if (text.charAt(i) == '(') {
                    openPar.add(i);
                } else if (text.charAt(i) == ')') {
                    closePar.add(i);
                }
            }

            //check if number of closing and opening is the same
            if (openPar.size() != closePar.size()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ret.setTextColor(Color.RED);
                        ret.setText("Wrong parentheses");
                        ret.setTextColor(Color.BLACK);
                    }
                });
                endSpinner();
                return;
            }


            // Pairs each '(' with the nearest unused ')' after it, from the last '(' to the first.
            // Example: "((1)+(2))" has opens [0, 1, 5] and closes [3, 7, 8]; this gives (5, 7),
            // then (1, 3), then (0, 8). bracketsIndexes therefore ends up ordered by decreasing
            // '(' position.
            int numberOfParentheses = openPar.size();
            //pairs of (index of '(', index of matching ')')
            ArrayList<Pair<Integer, Integer>> bracketsIndexes = new ArrayList<Pair<Integer, Integer>>();
            if (numberOfParentheses > 0) {

                int iOpePar;
                //from back, firstly will nest innermost parentheses
                for (iOpePar = openPar.size() - 1; iOpePar >= 0; iOpePar--) {
                    int iOpePar1 = openPar.get(iOpePar);
                    int iClosePar = closePar.size() - 1;

                    //firstly, control if we didnt find: Wrong parentheses ")()"
                    if ((closePar.get(iClosePar) != -1) && (closePar.get(iClosePar) < iOpePar1)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ret.setTextColor(Color.RED);
                                ret.setText("Wrong parentheses");
                                ret.setTextColor(Color.BLACK);
                            }

                        });
                        endSpinner();
                        return;
                    }

                    //find the nearest unused ')' after this '('; used ones are marked with -1
                    int nextClosingPar = -1;
                    int k = -1;
                    // The scan walks the closes from the end while they lie after this '(' or are
                    // used (-1), remembering the smallest one, which is the nearest ')' after it.
                    for (; iClosePar >= 0 && (closePar.get(iClosePar) > iOpePar1 || closePar.get(iClosePar) == -1); iClosePar--) {
                        if (closePar.get(iClosePar) > iOpePar1) {
                            nextClosingPar = closePar.get(iClosePar);
                            k = iClosePar;
                        }
                    }
                    if (nextClosingPar == -1) {//there's no respective close ')'-parentheses
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ret.setTextColor(Color.RED);
                                ret.setText("Wrong parentheses");
                                ret.setTextColor(Color.BLACK);
                            }

                        });
                        endSpinner();
                        return;
                    }
                    // Used brackets are marked with -1, so outer '(' characters skip them and take
                    // a later ')'.
                    openPar.set(iOpePar, -1);
                    closePar.set(k, -1);
                    // Later steps rely on this order: the break conditions that skip pairs further
                    // left, and the index shifting in calculateExpressionWithBrackets.
                    bracketsIndexes.add(new Pair<>(iOpePar1, nextClosingPar));
                }
                if (iOpePar >= 0) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setTextColor(Color.RED);
                            ret.setText("Wrong parentheses");
                            ret.setTextColor(Color.BLACK);
                        }

                    });
                    endSpinner();
                    return;
                }
            }
            //End of nesting - parentheses indexes are now in container - bracketsIndexes

            //find names and positions of all functions
            ArrayList<Pair<String, Integer>> functionsFound = new ArrayList<>();
            // Each name is searched for separately with indexOf, advancing by the name's length
            // minus one after each hit. Names that also end longer names are filtered by the
            // preceding character: "sin", "cos" and "ctg" are skipped after 'a', and "tg" after
            // 'a' or 'c'. Example: "actg(1)" records only "actg" at 0.
            int tt=0;
            while(tt<text.length()){
                String searchedKey = "sin";
                tt = text.indexOf(searchedKey,tt);
                if(tt == -1)
                    break;//no more proper data
                // A match at index 0 has no preceding character, so it is always recorded.
                if(tt==0){
                    functionsFound.add(new Pair<>(searchedKey,tt));
                    tt+=searchedKey.length()-1;
                    continue;
                }else{
                    if(text.charAt(tt-1)!='a'){
                        //sin without 'a' in front (not asin)
                        functionsFound.add(new Pair<>(searchedKey,tt));
                    }
                }
                tt+=searchedKey.length()-1;
            }
            tt=0;
            while(tt<text.length()){
                String searchedKey = "cos";
                tt = text.indexOf(searchedKey,tt);
                if(tt == -1)
                    break;//no more proper data
                if(tt==0){
                    functionsFound.add(new Pair<>(searchedKey,tt));
                    tt+=searchedKey.length()-1;
                    continue;
                }else{
                    if(text.charAt(tt-1)!='a'){
                        //cos without 'a' in front (not acos)
                        functionsFound.add(new Pair<>(searchedKey,tt));
                    }
                }
                tt+=searchedKey.length()-1;
            }
            tt=0;
            while(tt<text.length()){
                String searchedKey = "tg";
                tt = text.indexOf(searchedKey,tt);
                if(tt == -1)
                    break;//no more proper data
                if(tt==0){
                    functionsFound.add(new Pair<>(searchedKey,tt));
                    tt+=searchedKey.length()-1;
                    continue;
                }else{
                    if(text.charAt(tt-1)!='a'&&text.charAt(tt-1)!='c'){
                        //tg without a nor c front is important
                        functionsFound.add(new Pair<>(searchedKey,tt));
                    }
                }
                tt+=searchedKey.length()-1;
            }
            tt=0;
            while(tt<text.length()){
                String searchedKey = "ctg";
                tt = text.indexOf(searchedKey,tt);
                if(tt == -1)
                    break;//no more proper data
                if(tt==0){
                    functionsFound.add(new Pair<>(searchedKey,tt));
                    tt+=searchedKey.length()-1;
                    continue;
                }else{
                    if(text.charAt(tt-1)!='a'){
                        //ctg without 'a' in front (not actg)
                        functionsFound.add(new Pair<>(searchedKey,tt));
                    }
                }
                tt+=searchedKey.length()-1;
            }
            tt=0;
            while(tt<text.length()){
                // Four-letter and five-letter names need no filter, because no other name ends
                // with them.
                String searchedKey = "asin";
                tt = text.indexOf(searchedKey,tt);
                if(tt == -1)
                    break;//no more proper data
                if(tt==0){
                    functionsFound.add(new Pair<>(searchedKey,tt));
                    tt+=searchedKey.length()-1;
                    continue;
                }else{
                    functionsFound.add(new Pair<>(searchedKey,tt));
                }
                tt+=searchedKey.length()-1;
            }
            tt=0;
            while(tt<text.length()){
                String searchedKey = "acos";
                tt = text.indexOf(searchedKey,tt);
                if(tt == -1)
                    break;//no more proper data
                if(tt==0){
                    functionsFound.add(new Pair<>(searchedKey,tt));
                    tt+=searchedKey.length()-1;
                    continue;
                }else{
                    functionsFound.add(new Pair<>(searchedKey,tt));
                }
                tt+=searchedKey.length()-1;
            }
            tt=0;
            while(tt<text.length()){
                String searchedKey = "atg";
                tt = text.indexOf(searchedKey,tt);
                if(tt == -1)
                    break;//no more proper data
                if(tt==0){
                    functionsFound.add(new Pair<>(searchedKey,tt));
                    tt+=searchedKey.length()-1;
                    continue;
                }else{
                    functionsFound.add(new Pair<>(searchedKey,tt));
                }
                tt+=searchedKey.length()-1;
            }
            tt=0;
            while(tt<text.length()){
                String searchedKey = "actg";
                tt = text.indexOf(searchedKey,tt);
                if(tt == -1)
                    break;//no more proper data
                if(tt==0){
                    functionsFound.add(new Pair<>(searchedKey,tt));
                    tt+=searchedKey.length()-1;
                    continue;
                }else{
                    functionsFound.add(new Pair<>(searchedKey,tt));
                }
                tt+=searchedKey.length()-1;
            }
            tt=0;
            while(tt<text.length()){
                String searchedKey = "abs";
                tt = text.indexOf(searchedKey,tt);
                if(tt == -1)
                    break;//no more proper data
                if(tt==0){
                    functionsFound.add(new Pair<>(searchedKey,tt));
                    tt+=searchedKey.length()-1;
                    continue;
                }else{
                    functionsFound.add(new Pair<>(searchedKey,tt));
                }
                tt+=searchedKey.length()-1;
            }
            tt=0;
            while(tt<text.length()){
                String searchedKey = "log";
                tt = text.indexOf(searchedKey,tt);
                if(tt == -1)
                    break;//no more proper data
                if(tt==0){
                    functionsFound.add(new Pair<>(searchedKey,tt));
                    tt+=searchedKey.length()-1;
                    continue;
                }else{
                    functionsFound.add(new Pair<>(searchedKey,tt));
                }
                tt+=searchedKey.length()-1;
            }
            tt=0;
            while(tt<text.length()){
                String searchedKey = "sum_x";
                tt = text.indexOf(searchedKey,tt);
                if(tt == -1)
                    break;//no more proper data
                if(tt==0){
                    functionsFound.add(new Pair<>(searchedKey,tt));
                    tt+=searchedKey.length()-1;
                    continue;
                }else{
                    functionsFound.add(new Pair<>(searchedKey,tt));
                }
                tt+=searchedKey.length()-1;
            }



            //now sort ArrayList of pairs - from the smallest index to the biggest
            int h;
            // Sorts the found functions by position, from left to right, by swapping any later
            // entry with a smaller position into slot i.
            for(int i = 0; i < functionsFound.size()-1; i = h) {
                h = i + 1;
                for(int j = i + 1; j < functionsFound.size(); ++j) {
                    if(functionsFound.get(j).second<functionsFound.get(i).second){
                        Pair<String,Integer> swapped = functionsFound.get(i);
                        functionsFound.set(i,functionsFound.get(j));
                        functionsFound.set(j,swapped);
                    }
                }
            }


            // For each function, endIndex is the last character of its name and startBracket is
            // the first '(' at or after it; endBracket comes from the matching pair. Example:
            // "sin(2)" gives startIndex 0, endIndex 2, startBracket 3 and endBracket 5.
            ArrayList<FunctionParsed> functionsParsed = new ArrayList<>();
            for(h=0;h<functionsFound.size();h++){
                FunctionParsed functionParsed = new FunctionParsed();
                String functionName = functionsFound.get(h).first;
                functionParsed.functionName = functionName;
                functionParsed.startIndex = functionsFound.get(h).second;
                functionParsed.endIndex = functionParsed.startIndex+functionName.length()-1;
                //get begin of bracket and end of bracket of that function:
                int beginBracket = text.indexOf("(",functionParsed.endIndex);
                // A function name with no '(' anywhere after it is reported and evaluation stops.
                if(beginBracket ==-1){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setText("Missing function parentheses");
                        }
                    });
                    endSpinner();
                    return;
                }
                functionParsed.startBracket=beginBracket;
                for(int e=0;e<bracketsIndexes.size();e++) {
                    if (bracketsIndexes.get(e).first == beginBracket) {
                        functionParsed.endBracket = bracketsIndexes.get(e).second;
                        break;
                    }
                }
                functionsParsed.add(functionParsed);
            }

            //process functions from the last one, so inner functions are calculated first

            for(h=functionsParsed.size()-1;h>=0;h--){
                // Functions are processed from the rightmost one, so in "sin(cos(1))" the cos call
                // is replaced first. That replacement also moves the end bracket of the enclosing
                // sin before sin is processed.
                FunctionParsed fp = functionsParsed.get(h);
                //firstly check for errors
                if(fp.startBracket+1>=fp.endBracket) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ret.setText("Empty parentheses in function "+fp.functionName);
                        }
                    });
                    endSpinner();
                    return;
                }
                int startInBracket = fp.startBracket;
                int endInBracket = fp.endBracket;
                // The argument text excludes the function's own brackets.
                String bracketFunction = text.substring(startInBracket + 1,endInBracket);
                //brackets inside the function's parentheses, with indexes relative to its argument
                ArrayList<Pair<Integer, Integer>> bracketsNew = new ArrayList<>();
                // Collects the pairs inside the argument, rebased to the argument's start. Because
                // the list is ordered by decreasing '(' position, the first pair opening at or
                // before startBracket (the function's own pair) means every remaining pair lies
                // further left. Example: in "sin((1+2)*3)" the pair (4, 8) becomes (0, 4) in
                // "(1+2)*3".
                for(int e=0;e<bracketsIndexes.size();e++) {
                    if (bracketsIndexes.get(e).first > startInBracket && bracketsIndexes.get(e).first < endInBracket) {
                        bracketsNew.add(new Pair<>(bracketsIndexes.get(e).first - startInBracket - 1, bracketsIndexes.get(e).second - startInBracket - 1));
                    }else if(bracketsIndexes.get(e).first<=startInBracket){
                        break;
                    }
                }

                String functionResultNE="";
                String mpLogArgument;
                String mpLogBase;
                String resultingArgument;
                String theCalculatedParameter;

                switch(fp.functionName){
                    //BASE AND ARGUMENT FOR LOG: log(base,argument)
                    case "log": {
                        // log(base,argument) is split at the first comma; with no comma the base
                        // is empty.
                        int pos1=bracketFunction.indexOf(",");
                        String logBase = pos1==-1 ? "" : bracketFunction.substring(0,pos1);
                        // The end index equals the argument's length, so logArgument runs from
                        // after the comma to the end. Example: "log(2,8)" gives base "2" and
                        // argument "8".
                        String logArgument = bracketFunction.substring(pos1+1,fp.endBracket-fp.startBracket-1);
                        // Both parts must be non-empty, so "log(,8)" and "log(2,)" are rejected.
                        if(logBase.equals("")||logArgument.equals("")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Empty logarithm parameter");
                                }
                            });
                            endSpinner();
                            return;
                        }
                        //absolute index of the comma between base and argument
                        int endIndexInnerBrackets = fp.startBracket+pos1+1;
                        ArrayList<Pair<Integer, Integer>> innerBracketsBase = new ArrayList<>();
                        ArrayList<Pair<Integer, Integer>> innerBracketsArgument = new ArrayList<>();
                        // Pairs that close before the comma belong to the base, and pairs that
                        // open after it belong to the argument; each is rebased to the start of
                        // its own part so it indexes that substring.
                        for(int i=0;i<bracketsIndexes.size();i++){
                            if(bracketsIndexes.get(i).first>(fp.startBracket)
                                    && bracketsIndexes.get(i).second<(endIndexInnerBrackets)){
                                innerBracketsBase.add(new Pair<>(bracketsIndexes.get(i).first-(fp.startBracket)-1,bracketsIndexes.get(i).second-(fp.startBracket)-1));
                            }else if(bracketsIndexes.get(i).first>((endIndexInnerBrackets))
                                    && bracketsIndexes.get(i).second<((fp.endBracket))){

                                innerBracketsArgument.add(new Pair<>(bracketsIndexes.get(i).first-((endIndexInnerBrackets))-1,bracketsIndexes.get(i).second-((endIndexInnerBrackets))-1));
                            }else if(bracketsIndexes.get(i).first<=(fp.startBracket)){
                                break;
                            }
                        }

                        // Base and argument are evaluated separately; "" or "@" means a message
                        // has already been written.
                        mpLogBase = calculateExpressionWithBrackets(logBase, precisionProvided, innerBracketsBase);
                        mpLogArgument = calculateExpressionWithBrackets(logArgument, precisionProvided, innerBracketsArgument);
                        if(mpLogBase.equals("@")||mpLogBase.equals("")||mpLogArgument.equals("@")||mpLogArgument.equals("")){
                            endSpinner();
                            return;
                        }
                        // Both parts were produced in the output base, so modeChosen is passed as
                        // the type of each.
                        functionResultNE = mplog(mpLogBase,mpLogArgument, precisionProvided, modeChosen, modeChosen);
                        if(functionResultNE.equals("@Inf@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Log is infinity");
                                }
                            });
                            endSpinner();
                            return;
                        }else if(functionResultNE.equals("-@Inf@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Log is -infinity");
                                }
                            });
                            endSpinner();
                            return;
                        }else if(functionResultNE.equals("@NaN@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Log is NaN");
                                }
                            });
                            endSpinner();
                            return;
                        }
                        break;
                    }

                    //sum_x(down index, upper index, expression with x)
                    case "sum_x": {
                        // sum_x(down,up,expression) is split at its first two commas. For
                        // 'sum_x(1,3,x*2)', downIndex is '1', upIndex is '3' and eqSum is 'x*2'.
                        // A missing comma leaves the part before it empty.
                        int pos1_sum = bracketFunction.indexOf(",");
                        // The end index equals the argument's length, so afterFirstComma holds
                        // everything after the first comma.
                        String afterFirstComma = bracketFunction.substring(pos1_sum+1,fp.endBracket-fp.startBracket-1);
                        int pos2_sum = afterFirstComma.indexOf(",");
                        String upIndex = pos2_sum==-1 ? "" : afterFirstComma.substring(0,pos2_sum);
                        String eqSum = afterFirstComma.substring(pos2_sum+1);
                        String downIndex = pos1_sum==-1 ? "" : bracketFunction.substring(0,pos1_sum);
                        if(downIndex.equals("")||upIndex.equals("")||eqSum.equals("")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Empty sum parameter");
                                }
                            });
                            endSpinner();
                            return;
                        }

                        //absolute indexes of the first and the second comma
                        int endIndexInnerBrackets = fp.startBracket+pos1_sum+1;
                        // Absolute position of the second comma. Example: "sum_x(1,3,x*2)" has
                        // startBracket 5 and pos1_sum = pos2_sum = 1, so the first comma is at 7
                        // and the second at 9.
                        int endIndexInnerBrackets2 = fp.startBracket+pos1_sum+pos2_sum+2;
                        ArrayList<Pair<Integer, Integer>> inDownIndex = new ArrayList<>();
                        ArrayList<Pair<Integer, Integer>> inUpIndex = new ArrayList<>();
                        ArrayList<Pair<Integer, Integer>> inEq = new ArrayList<>();
                        // Each pair inside the call is put in the part it lies within, kept in
                        // absolute positions for now; the loops below rebase each part.
                        for(int i=0;i<bracketsIndexes.size();i++) {
                            if (bracketsIndexes.get(i).first > (fp.startBracket)
                                    && bracketsIndexes.get(i).second < (endIndexInnerBrackets)) {
                                inDownIndex.add(bracketsIndexes.get(i));
                            } else if (bracketsIndexes.get(i).first > ((endIndexInnerBrackets))
                                    && bracketsIndexes.get(i).second < ((endIndexInnerBrackets2))) {

                                inUpIndex.add(bracketsIndexes.get(i));
                            } else if (bracketsIndexes.get(i).first > ((endIndexInnerBrackets2))
                                    && bracketsIndexes.get(i).second < ((fp.endBracket))) {

                                inEq.add(bracketsIndexes.get(i));
                            }else if(bracketsIndexes.get(i).first<=(fp.startBracket)){
                                break;
                            }
                        }

                        //indexes for inDownIndex
                        for(int i=0;i<inDownIndex.size();i++) {
                            Pair<Integer,Integer> ipair = inDownIndex.get(i);
                            inDownIndex.set(i, new Pair<>(ipair.first-(fp.startBracket)-1, ipair.second-(fp.startBracket)-1));
                        }

                        //indexes for inUpIndex
                        for(int i=0;i<inUpIndex.size();i++) {
                            Pair<Integer,Integer> ipair = inUpIndex.get(i);
                            inUpIndex.set(i, new Pair<>( ipair.first -(endIndexInnerBrackets)-1, ipair.second - (endIndexInnerBrackets)-1));
                        }

                        //indexes for inEq
                        for(int i=0;i<inEq.size();i++) {
                            Pair<Integer,Integer> ipair = inEq.get(i);
                            inEq.set(i, new Pair<>( ipair.first-(endIndexInnerBrackets2)-1, ipair.second -(endIndexInnerBrackets2)-1));
                        }

                        // The bounds are plain expressions; their results come back in the output
                        // base.
                        String downSum = calculateExpressionWithBrackets(downIndex, precisionProvided, inDownIndex);
                        String upSum = calculateExpressionWithBrackets(upIndex, precisionProvided, inUpIndex);
                        if(downSum.equals("@")||downSum.equals("")||upSum.equals("@")||upSum.equals("")){
                            endSpinner();
                            return;
                        }

                        // The bounds drive a Java loop, so they are converted to double. In binary
                        // mode the "0b" prefix and an optional '-' are skipped, and the string is
                        // expected to contain a '.'. Example: "0b101.1" gives 4 + 1 = 5 and 0.5,
                        // so 5.5.
                        double downSumD = 1;
                        if(modeChosen == 2) {//2=bin;10=dec;16=hex
                            //convert downSum to double
                            boolean isMinus = false;
                            String wholePart = "";
                            String fractionalPart = "";
                            int nrSkipChars = 2;
                            if(downSum.charAt(0)=='-') {
                                nrSkipChars++;
                                isMinus = true;
                            }
                            int dotPos = downSum.indexOf(".");
                            wholePart = downSum.substring(nrSkipChars, dotPos);
                            fractionalPart = downSum.substring(dotPos + 1);
                            //convert wholePart
                            double doubleWholePart = 0;
                            double doubleFractionalPart = 0;
                            double pow2Base10 = Math.pow(2, wholePart.length() - 1);
                            for (int r = 0; r < wholePart.length(); r++) {
                                if (wholePart.charAt(r) == '1') {
                                    doubleWholePart += pow2Base10;
                                }
                                pow2Base10 /= 2;
                            }

                            pow2Base10 = 0.5;
                            for (int r = 0; r < fractionalPart.length(); r++) {
                                if (fractionalPart.charAt(r) == '1') {
                                    doubleFractionalPart += pow2Base10;
                                }
                                pow2Base10 *= 0.5;
                            }

                            downSumD = doubleWholePart + doubleFractionalPart;
                            if (isMinus == true) {
                                downSumD = -downSumD;
                            }
                        }else if(modeChosen == 16) {//2=bin;10=dec;16=hex
                            //convert downSum to double
                            boolean isMinus = false;
                            String wholePart = "";
                            String fractionalPart = "";
                            int nrSkipChars = 2;
                            if(downSum.charAt(0)=='-') {
                                nrSkipChars++;
                                isMinus = true;
                            }
                            int dotPos = downSum.indexOf(".");
                            wholePart = downSum.substring(nrSkipChars, dotPos);
                            fractionalPart = downSum.substring(dotPos + 1);
                            //convert wholePart
                            double doubleWholePart = 0;
                            double doubleFractionalPart = 0;
                            double pow16Base10 = Math.pow(16, wholePart.length() - 1);
                            for (int r = 0; r < wholePart.length(); r++) {
                                if (wholePart.charAt(r)<='9')
                                    doubleWholePart += (wholePart.charAt(r)-'0')*pow16Base10;
                                else if(wholePart.charAt(r)=='A'||wholePart.charAt(r)=='a')
                                    doubleWholePart += 10*pow16Base10;
                                else if(wholePart.charAt(r)=='B'||wholePart.charAt(r)=='b')
                                    doubleWholePart += 11*pow16Base10;
                                else if(wholePart.charAt(r)=='C'||wholePart.charAt(r)=='c')
                                    doubleWholePart += 12*pow16Base10;
                                else if(wholePart.charAt(r)=='D'||wholePart.charAt(r)=='d')
                                    doubleWholePart += 13*pow16Base10;
                                else if(wholePart.charAt(r)=='E'||wholePart.charAt(r)=='e')
                                    doubleWholePart += 14*pow16Base10;
                                else if(wholePart.charAt(r)=='f'||wholePart.charAt(r)=='F')
                                    doubleWholePart += 15*pow16Base10;
                                pow16Base10 /= 16;
                            }

                            pow16Base10 = 0.0625;
                            for (int r = 0; r < fractionalPart.length(); r++) {
                                if (fractionalPart.charAt(r)<='9')
                                    doubleWholePart += (fractionalPart.charAt(r)-'0')*pow16Base10;
                                else if(fractionalPart.charAt(r)=='A'||fractionalPart.charAt(r)=='a')
                                    doubleWholePart += 10*pow16Base10;
                                else if(fractionalPart.charAt(r)=='B'||fractionalPart.charAt(r)=='b')
                                    doubleWholePart += 11*pow16Base10;
                                else if(fractionalPart.charAt(r)=='C'||fractionalPart.charAt(r)=='c')
                                    doubleWholePart += 12*pow16Base10;
                                else if(fractionalPart.charAt(r)=='D'||fractionalPart.charAt(r)=='d')
                                    doubleWholePart += 13*pow16Base10;
                                else if(fractionalPart.charAt(r)=='E'||fractionalPart.charAt(r)=='e')
                                    doubleWholePart += 14*pow16Base10;
                                else if(fractionalPart.charAt(r)=='f'||fractionalPart.charAt(r)=='F')
                                    doubleWholePart += 15*pow16Base10;
                                pow16Base10 *= 0.0625;
                            }

                            downSumD = doubleWholePart + doubleFractionalPart;
                            if (isMinus == true) {
                                downSumD = -downSumD;
                            }
                        }else
                            downSumD = Double.parseDouble(downSum);
                        // The upper bound is converted exactly like the lower one.
                        double upSumD = 1;
                        if(modeChosen == 2) {//2=bin;10=dec;16=hex
                            //convert upSum to double
                            boolean isMinus = false;
                            String wholePart = "";
                            String fractionalPart = "";
                            int nrSkipChars = 2;
                            if(upSum.charAt(0)=='-') {
                                nrSkipChars++;
                                isMinus = true;
                            }
                            int dotPos = upSum.indexOf(".");
                            wholePart = upSum.substring(nrSkipChars, dotPos);
                            fractionalPart = upSum.substring(dotPos + 1);
                            //convert wholePart
                            double doubleWholePart = 0;
                            double doubleFractionalPart = 0;
                            double pow2Base10 = Math.pow(2, wholePart.length() - 1);
                            for (int r = 0; r < wholePart.length(); r++) {
                                if (wholePart.charAt(r) == '1') {
                                    doubleWholePart += pow2Base10;
                                }
                                pow2Base10 /= 2;
                            }

                            pow2Base10 = 0.5;
                            for (int r = 0; r < fractionalPart.length(); r++) {
                                if (fractionalPart.charAt(r) == '1') {
                                    doubleFractionalPart += pow2Base10;
                                }
                                pow2Base10 *= 0.5;
                            }

                            upSumD = doubleWholePart + doubleFractionalPart;
                            if (isMinus == true) {
                                upSumD = -upSumD;
                            }
                        }else if(modeChosen == 16) {//2=bin;10=dec;16=hex
                            //convert upSum to double
                            boolean isMinus = false;
                            String wholePart = "";
                            String fractionalPart = "";
                            int nrSkipChars = 2;
                            if(upSum.charAt(0)=='-') {
                                nrSkipChars++;
                                isMinus = true;
                            }
                            int dotPos = upSum.indexOf(".");
                            wholePart = upSum.substring(nrSkipChars, dotPos);
                            fractionalPart = upSum.substring(dotPos + 1);
                            //convert wholePart
                            double doubleWholePart = 0;
                            double doubleFractionalPart = 0;
                            double pow16Base10 = Math.pow(16, wholePart.length() - 1);
                            for (int r = 0; r < wholePart.length(); r++) {
                                if (wholePart.charAt(r)<='9')
                                    doubleWholePart += (wholePart.charAt(r)-'0')*pow16Base10;
                                else if(wholePart.charAt(r)=='A'||wholePart.charAt(r)=='a')
                                    doubleWholePart += 10*pow16Base10;
                                else if(wholePart.charAt(r)=='B'||wholePart.charAt(r)=='b')
                                    doubleWholePart += 11*pow16Base10;
                                else if(wholePart.charAt(r)=='C'||wholePart.charAt(r)=='c')
                                    doubleWholePart += 12*pow16Base10;
                                else if(wholePart.charAt(r)=='D'||wholePart.charAt(r)=='d')
                                    doubleWholePart += 13*pow16Base10;
                                else if(wholePart.charAt(r)=='E'||wholePart.charAt(r)=='e')
                                    doubleWholePart += 14*pow16Base10;
                                else if(wholePart.charAt(r)=='f'||wholePart.charAt(r)=='F')
                                    doubleWholePart += 15*pow16Base10;
                                pow16Base10 /= 16;
                            }

                            pow16Base10 = 0.0625;
                            for (int r = 0; r < fractionalPart.length(); r++) {
                                if (fractionalPart.charAt(r)<='9')
                                    doubleWholePart += (fractionalPart.charAt(r)-'0')*pow16Base10;
                                else if(fractionalPart.charAt(r)=='A'||fractionalPart.charAt(r)=='a')
                                    doubleWholePart += 10*pow16Base10;
                                else if(fractionalPart.charAt(r)=='B'||fractionalPart.charAt(r)=='b')
                                    doubleWholePart += 11*pow16Base10;
                                else if(fractionalPart.charAt(r)=='C'||fractionalPart.charAt(r)=='c')
                                    doubleWholePart += 12*pow16Base10;
                                else if(fractionalPart.charAt(r)=='D'||fractionalPart.charAt(r)=='d')
                                    doubleWholePart += 13*pow16Base10;
                                else if(fractionalPart.charAt(r)=='E'||fractionalPart.charAt(r)=='e')
                                    doubleWholePart += 14*pow16Base10;
                                else if(fractionalPart.charAt(r)=='f'||fractionalPart.charAt(r)=='F')
                                    doubleWholePart += 15*pow16Base10;
                                pow16Base10 *= 0.0625;
                            }

                            upSumD = doubleWholePart + doubleFractionalPart;
                            if (isMinus == true) {
                                upSumD = -upSumD;
                            }
                        }else
                            upSumD = Double.parseDouble(upSum);

                        // Equal bounds are allowed and give a single term.
                        if(upSumD<downSumD){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("sum upper index cannot be less than down index");
                                }
                            });
                            endSpinner();
                            return;
                        }
                        ArrayList<Pair<Integer, Integer>> tempEval = new ArrayList<>();
                        for(int tee=0;tee<inEq.size();tee++){
                            tempEval.add(new Pair<>(inEq.get(tee).first,inEq.get(tee).second));
                        }
                        // The index runs from the lower bound in steps of 1 while it does not pass
                        // the upper bound. Example: bounds 1 and 3 give x = 1.0, 2.0 and 3.0;
                        // bounds 0.5 and 2 give 0.5 and 1.5.
                        int indexer = 0;
                        String runningSum = "0.0";
                        String sumNE;

                        while(downSumD+indexer<=upSumD){
                            // Bracket positions are reset from inEq on each pass, because
                            // substituting x shifts them differently for each index value.
                            tempEval.clear();
                            for(int tee=0;tee<inEq.size();tee++){
                                tempEval.add(new Pair<>(inEq.get(tee).first,inEq.get(tee).second));
                            }
                            //set actual value to index
                            double index = downSumD + indexer;
                            //replace every x in the expression by the index value
                            String newX = eqSum;
                            // Every 'x' in the expression is replaced with the index written as a
                            // double, such as "2.0", and the search resumes after the inserted
                            // text, so its characters are not scanned again. The value is written
                            // in decimal even when the output base is binary or hex.
                            int indexBreak=0;
                            int j = newX.indexOf("x",indexBreak);
                            while(j!=-1){
                                if(j>0 && j+1<newX.length())
                                    newX = newX.substring(0,j)+String.valueOf(index)+newX.substring(j+1);
                                else if(j>0)
                                    newX = newX.substring(0,j)+String.valueOf(index);
                                else if(newX.length()==1)
                                    newX = String.valueOf(index);
                                else if(j+1<newX.length())
                                    newX = newX.substring(0,j)+String.valueOf(index)+newX.substring(j+1);
                                else
                                    newX = newX.substring(0,j)+String.valueOf(index);

                                // Pairs that enclose the x have their closing moved by the length
                                // change; pairs starting after it move entirely; pairs before it
                                // stay. Example: "(x)*2" with pair (0, 2) and value "1.0" becomes
                                // "(1.0)*2" with pair (0, 4).
                                for(int s=0;s<tempEval.size();s++) {
                                    Pair<Integer, Integer> pair = tempEval.get(s);
                                    if (pair.first >= 0 && pair.first < j && pair.second > j) {
                                        tempEval.set(s, new Pair<>(pair.first, pair.second + String.valueOf(index).length() - 1));
                                    } else if (pair.first < j) {
                                    } else {
                                        tempEval.set(s, new Pair<>(pair.first + String.valueOf(index).length() - 1, pair.second + String.valueOf(index).length() - 1));
                                    }
                                }

                                // The next search starts right after the inserted value.
                                String toCount = newX.substring(0,j);
                                indexBreak=toCount.length()+String.valueOf(index).length();
                                j = newX.indexOf("x",indexBreak);
                            }


                            // Each term is evaluated with its own bracket list; "" or "@" means an
                            // error was already reported.
                            String browsedIndexExpression = calculateExpressionWithBrackets(newX, precisionProvided, tempEval);

                            if(browsedIndexExpression.equals("")){
                                endSpinner();
                                return;
                            }else if(browsedIndexExpression.equals("@")){
                                endSpinner();
                                return;
                            }
                            // The running total starts at "0.0" and is passed to the native add
                            // with the output base as its type, like each term's result.
                            sumNE = add(runningSum, browsedIndexExpression,precisionProvided, modeChosen, modeChosen, modeChosen);
                            if(sumNE.equals("@Inf@")){
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ret.setText("Sum is infinity");
                                    }
                                });
                                endSpinner();
                                return;
                            }else if(sumNE.equals("-@Inf@")){
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ret.setText("Sum is -infinity");
                                    }
                                });
                                endSpinner();
                                return;
                            }else if(sumNE.equals("@NaN@")){
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        ret.setText("Sum is NaN");
                                    }
                                });
                                endSpinner();
                                return;
                            }
                            runningSum = sumNE;
                            indexer++;
                        }
                        // The total is the function's value and replaces the whole sum_x call
                        // below.
                        functionResultNE = runningSum;
                        break;
                    }

                    case "sin":
                        // The argument is evaluated first, and the padding spaces from inner
                        // replacements are trimmed before the native call.
                        theCalculatedParameter = calculateExpressionWithBrackets(bracketFunction, precisionProvided, bracketsNew);
                        if(theCalculatedParameter.equals("@")||theCalculatedParameter.equals("")){
                            endSpinner();
                            return;
                        }else{
                            resultingArgument = theCalculatedParameter.trim();
                        }
                        // The argument is already in the output base, so modeChosen is passed both
                        // as its type and as the output format.
                        functionResultNE = mpsin(resultingArgument, precisionProvided, modeChosen, modeChosen);
                        break;

                    case "cos":
                        theCalculatedParameter = calculateExpressionWithBrackets(bracketFunction, precisionProvided, bracketsNew);
                        if(theCalculatedParameter.equals("@")||theCalculatedParameter.equals("")){
                            endSpinner();
                            return;
                        }else{
                            resultingArgument = theCalculatedParameter.trim();
                        }
                        functionResultNE = mpcos(resultingArgument, precisionProvided, modeChosen, modeChosen);
                        break;

                    case "tg":
                        theCalculatedParameter = calculateExpressionWithBrackets(bracketFunction, precisionProvided, bracketsNew);
                        if(theCalculatedParameter.equals("@")||theCalculatedParameter.equals("")){
                            endSpinner();
                            return;
                        }else{
                            resultingArgument = theCalculatedParameter.trim();
                        }
                        // Tangent can produce the infinity and NaN markers, which are turned into
                        // messages here.
                        functionResultNE = mptg(resultingArgument, precisionProvided, modeChosen, modeChosen);
                        if(functionResultNE.equals("@Inf@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Tangent is infinity");
                                }
                            });
                            endSpinner();
                            return;
                        }else if(functionResultNE.equals("-@Inf@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Tangent is minus infinity");
                                }
                            });
                            endSpinner();
                            return;
                        }else if(functionResultNE.equals("@NaN@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Tangent is nan");
                                }
                            });
                            endSpinner();
                            return;
                        }
                        break;

                    case "ctg":
                        theCalculatedParameter = calculateExpressionWithBrackets(bracketFunction, precisionProvided, bracketsNew);
                        if(theCalculatedParameter.equals("@")||theCalculatedParameter.equals("")){
                            endSpinner();
                            return;
                        }else{
                            resultingArgument = theCalculatedParameter.trim();
                        }
                        functionResultNE = mpctg(resultingArgument, precisionProvided, modeChosen, modeChosen);
                        if(functionResultNE.equals("@Inf@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Cotangent is infinity");
                                }
                            });
                            endSpinner();
                            return;
                        }else if(functionResultNE.equals("-@Inf@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Cotangent is minus infinity");
                                }
                            });
                            endSpinner();
                            return;
                        }else if(functionResultNE.equals("@NaN@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Cotangent is nan");
                                }
                            });
                            endSpinner();
                            return;
                        }
                        break;

                    case "asin":
                        theCalculatedParameter = calculateExpressionWithBrackets(bracketFunction, precisionProvided, bracketsNew);
                        if(theCalculatedParameter.equals("@")||theCalculatedParameter.equals("")){
                            endSpinner();
                            return;
                        }else{
                            resultingArgument = theCalculatedParameter.trim();
                        }
                        functionResultNE = mpasin(resultingArgument, precisionProvided, modeChosen, modeChosen);

                        if(functionResultNE.equals("@Inf@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Arcus sinus is infinity");
                                }
                            });
                            endSpinner();
                            return;
                        }else if(functionResultNE.equals("-@Inf@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Arcus sinus is minus infinity");
                                }
                            });
                            endSpinner();
                            return;
                        }else if(functionResultNE.equals("@NaN@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Arcus sinus is nan");
                                }
                            });
                            endSpinner();
                            return;
                        }

                        break;

                    case "acos":
                        theCalculatedParameter = calculateExpressionWithBrackets(bracketFunction, precisionProvided, bracketsNew);
                        if(theCalculatedParameter.equals("@")||theCalculatedParameter.equals("")){
                            endSpinner();
                            return;
                        }else{
                            resultingArgument = theCalculatedParameter.trim();
                        }
                        functionResultNE = mpacos(resultingArgument, precisionProvided, modeChosen, modeChosen);
                        if(functionResultNE.equals("@Inf@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Arcus cosinus is infinity");
                                }
                            });
                            endSpinner();
                            return;
                        }else if(functionResultNE.equals("-@Inf@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Arcus cosinus is minus infinity");
                                }
                            });
                            endSpinner();
                            return;
                        }else if(functionResultNE.equals("@NaN@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Arcus cosinus is nan");
                                }
                            });
                            endSpinner();
                            return;
                        }
                        break;

                    case "atg":
                        theCalculatedParameter = calculateExpressionWithBrackets(bracketFunction, precisionProvided, bracketsNew);
                        if(theCalculatedParameter.equals("@")||theCalculatedParameter.equals("")){
                            endSpinner();
                            return;
                        }else{
                            resultingArgument = theCalculatedParameter.trim();
                        }
                        functionResultNE = mpatg(resultingArgument, precisionProvided, modeChosen, modeChosen);
                        if(functionResultNE.equals("@Inf@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Arcus tangent is infinity");
                                }
                            });
                            endSpinner();
                            return;
                        }else if(functionResultNE.equals("-@Inf@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Arcus tangent is minus infinity");
                                }
                            });
                            endSpinner();
                            return;
                        }else if(functionResultNE.equals("@NaN@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Arcus tangent is nan");
                                }
                            });
                            endSpinner();
                            return;
                        }
                        break;

                    case "actg":
                        theCalculatedParameter = calculateExpressionWithBrackets(bracketFunction, precisionProvided, bracketsNew);
                        if(theCalculatedParameter.equals("@")||theCalculatedParameter.equals("")){
                            endSpinner();
                            return;
                        }else{
                            resultingArgument = theCalculatedParameter.trim();
                        }
                        // The evaluated argument is passed together with the constant "1" as the
                        // second argument.
                        functionResultNE = mpactg(resultingArgument,"1", precisionProvided, modeChosen, modeChosen);
                        if(functionResultNE.equals("@Inf@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Arcus cotangent is infinity");
                                }
                            });
                            endSpinner();
                            return;
                        }else if(functionResultNE.equals("-@Inf@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Arcus cotangent is minus infinity");
                                }
                            });
                            endSpinner();
                            return;
                        }else if(functionResultNE.equals("@NaN@")){
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ret.setText("Arcus cotangent is nan");
                                }
                            });
                            endSpinner();
                            return;
                        }
                        break;

                    case "abs":
                        theCalculatedParameter = calculateExpressionWithBrackets(bracketFunction, precisionProvided, bracketsNew);
                        if(theCalculatedParameter.equals("@")||theCalculatedParameter.equals("")){
                            endSpinner();
                            return;
                        }else{
                            resultingArgument = theCalculatedParameter.trim();
                        }
                        // Absolute value has no marker checks; its result is used directly.
                        functionResultNE = mpabs(resultingArgument, precisionProvided, modeChosen, modeChosen);
                        break;

                    default:
                        // For a name without its own case, the argument is still evaluated so that
                        // errors are reported, and functionResultNE stays empty.
                        theCalculatedParameter = calculateExpressionWithBrackets(bracketFunction, precisionProvided, bracketsNew);
                        if(theCalculatedParameter.equals("@")||theCalculatedParameter.equals("")){
                            endSpinner();
                            return;
                        }
                        break;
                }
                //replace the function call in text; indexes of the brackets and of the enclosing functions are shifted afterwards
                int oldLengthOfFunctionArguments = fp.endBracket-fp.startIndex+1;
                int shiftOldNew = functionResultNE.length() + 2 - oldLengthOfFunctionArguments;
                if(fp.endBracket+1<text.length()) {
                    text = text.substring(0, fp.startIndex) + " " + functionResultNE + " " + text.substring(fp.endBracket + 1);
                }else{
                    text = text.substring(0, fp.startIndex) + " " + functionResultNE + " ";
                }

                // Pairs after the call move entirely; pairs inside it, including its own, are
                // removed because their text is gone; pairs enclosing it move only their closing.
                // Pairs before the call are unchanged.
                int e = 0;
                while(e<bracketsIndexes.size()) {

                    if (bracketsIndexes.get(e).first > fp.endBracket) {
                        Pair<Integer,Integer> pair = bracketsIndexes.get(e);
                        bracketsIndexes.set(e, new Pair<>(pair.first + shiftOldNew,  pair.second + shiftOldNew));
                    } else if (bracketsIndexes.get(e).first >= fp.startBracket) {
                        bracketsIndexes.remove(e);
                        continue;
                    }else if(bracketsIndexes.get(e).second > fp.endBracket){
                        Pair<Integer,Integer> pair = bracketsIndexes.get(e);
                        bracketsIndexes.set(e, new Pair<>(pair.first, pair.second + shiftOldNew));
                    }
                    e++;
                }

                // Only functions whose ')' lies after this call's ')' move: the enclosing
                // functions, which are still to be processed. Their names and '(' lie to the left
                // and do not move.
                for(int idx=0;idx<functionsParsed.size();idx++) {
                    FunctionParsed iterated = functionsParsed.get(idx);
                    if (iterated.endBracket > fp.endBracket) {
                        iterated.endBracket+=shiftOldNew;
                        functionsParsed.set(idx,iterated);
                    }
                }

            }
            // Parentheses that were not part of a function call remain, so the bracket-aware
            // evaluation is needed; otherwise the flat evaluator is enough.
            if(bracketsIndexes.size()>0){
                final String result = calculateExpressionWithBrackets(text,precisionProvided, bracketsIndexes);
                // "" or "@" means a message was already written to the result field.
                if (result.equals("@")||result.equals("")) {
                    endSpinner();
                    return;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        ret.setText(result);
                    }

                });
                endSpinner();
            }else if(bracketsIndexes.size()==0){
                // With no brackets left, the text is evaluated in one flat pass.
                String result = calculateExpressionWithoutBrackets(text,precisionProvided);
                if(result.isEmpty()==true){
                    if(ret.getText().toString().length()>0){
                        //it means error message was set by function - jump over
                        endSpinner();
                        return;
                    }else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(ret.getText().toString().length()==0)
                                    ret.setText("Error");
                            }
                        });
                        endSpinner();
                        return;
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        ret.setText(result);
                    }
                });
                endSpinner();
            }

            // Also runs after the success paths, which already dismissed the spinner; endSpinner
            // can be called repeatedly.
            endSpinner();

            //add new calculation to calculation history, on the UI thread that reads it
            runOnUiThread(new Runnable() {
                public void run() {
                    // The history keeps at most 10 entries, dropping the oldest first. It stores
                    // the main field's current text, because text has been rewritten by the
                    // evaluation. The index then points at the newest entry, which the next back
                    // press shows.
                    if (calcHistory.size() >= 10) {
                        calcHistory.remove(0);
                        calcHistory.add(met.getText().toString());
                    } else
                        calcHistory.add(met.getText().toString());
                    //position in calculation history is now last position
                    calcHistoryIndex = calcHistory.size()-1;
                }
            });
        }
    };

    /**
     * Expressions of completed calculations, oldest first; only touched on the UI thread, by the
     * history update and the back and forward keys.
     */
    public ArrayList<String> calcHistory = new ArrayList<String>();
    /**
     * Position for back and forward navigation: -2 before the first calculation, -1 once back has
     * shown the oldest entry, otherwise the entry the next back press shows.
     */
    public int calcHistoryIndex = -2;

}
