/*
 * Collects one fax number in a dialog-style screen and returns it to the caller, normalized, under
 * the "value" extra. As the user types, each edit is matched against the app's dialing rules. Next
 * is enabled only when exactly one rule fits and the number is possible for it, and text that
 * cannot become valid is reverted. On submit the number is checked again, and a number whose rule
 * has a trunk prefix is refused with a message.
 */
package com.alsaro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alsaro.faxfile.R;
import com.alsaro.faxfile.DialingRule;
import com.alsaro.util.AppUtil;
import com.alsaro.view.Toaster;

import java.util.ArrayList;

public class ScreenFaxNumberEntry extends BaseActivity {

    private EditText faxNumberInput;
    private Button   nextButton;

    @Override
    protected boolean hasNoOptionsMenu() { return true; }
    @Override
    protected boolean isDrawerSuppressed() { return true;  }

    @Override
    public void onBackPressed() {
        // blank out the number
        faxNumberInput.setText("");
        submitNumber();
        super.onBackPressed();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_fax_number_entry);
        // Dims the activity underneath so this screen appears over it like a dialog.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        faxNumberInput = findViewById(R.id.fax_number);
        // The screen cannot work without its input field, so it closes at once.
        if (faxNumberInput == null) {
            finish();
            return;
        }

        try {
            nextButton = findViewById(R.id.btnNext);
            nextButton.setOnClickListener((v) -> submitNumber() );
        } catch (Exception ex) { }

        try {
            TextView learnButton = findViewById(R.id.intlhelplink);
            learnButton.setOnTouchListener(touchHighlighter);
            learnButton.setOnClickListener((v) -> openIntlFaxHelp());
        }  catch (Exception ex) { }

        try {
            // The value is prefilled only on first creation; after recreation the field keeps its
            // own restored text. The cursor is placed at the end.
            if (savedInstanceState == null) {
                String value = getIntent().getStringExtra("value");
                faxNumberInput.setText(value);
                if (value != null) {
                    faxNumberInput.setSelection(value.length());
                }
            }

            // The watcher is attached after the prefill, so the initial setText does not go
            // through onNumberTyped.
            faxNumberInput.addTextChangedListener(textWatcher);
            // The keyboard's Done action submits like Next; other actions are left to default
            // handling.
            faxNumberInput.setOnEditorActionListener((v, action, key) -> {
                if (action == EditorInfo.IME_ACTION_DONE) {
                    submitNumber();
                    return true;
                }
                return false;
            });

            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(faxNumberInput, InputMethodManager.SHOW_FORCED);
            }

            // The watcher has not run on the prefilled value yet, so the initial state of Next
            // comes from a plain validity check.
            nextButton.setEnabled(AppUtil.isValidPhone(getEnteredNumber()));
            faxNumberInput.setFocusable(true);
        } catch (Exception ex) {
        }
    }

    private void submitNumber()
    {
        String number = getEnteredNumber();

        if (!AppUtil.isValidPhone(number)) {
            showToast(number + " is not a valid fax number");
            return;
        }

        FaxApp faxApp = FaxApp.getInstance();
        // The rule lookup uses the normalized number, the same form that is returned to the
        // caller.
        DialingRule dial = DialingRule.findRuleForNumber(AppUtil.normalizePhone(number), faxApp.getPriceList());

        // A matched rule with trunk prefix text blocks submission; the '+' is removed from that
        // prefix for the message.
        if (dial != null && AppUtil.hasText(dial.trunkPrefix)) {
            String countryCode = AppUtil.trimChars(dial.trunkPrefix, "+");
            Toaster.showMessage(
                this,
                "Unsupported Number",
                "OK",
                "Do not include the leading 0 when using country code " + countryCode + ".");
            return;
        }

        // send result
        Intent result = new Intent();
        // The result is rebuilt from the raw field text rather than from the trimmed number
        // checked above.
        result.putExtra("value", AppUtil.normalizePhone(faxNumberInput.getText().toString()));
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private String getEnteredNumber()
    {
        // A null Editable is treated as an empty entry.
        Editable text = faxNumberInput.getText();
        if (text == null) {
            return "";
        }
        return text.toString().trim();
    }

    // enables Next only when the typed number fits exactly one dialing rule,
    // and reverts input that can't be valid
    private String lastValidText = "";
    private void onNumberTyped(String value)
    {
        // Fewer than 3 characters are accepted without any rule lookup, with Next disabled.
        if (value.length() < 3) {
            nextButton.setEnabled(false);
            lastValidText = value;
            return;
        }

        FaxApp faxApp = FaxApp.getInstance();
        ArrayList<DialingRule> candidates = DialingRule.findCandidateRules(value, faxApp.getPriceList());
        // No match or several matches leave Next disabled but keep the text, since more digits may
        // narrow it down.
        if (candidates.size() != 1) {
            nextButton.setEnabled(false);
            lastValidText = value;
            return;
        }

        DialingRule candidate = candidates.get(0);

        if (DialingRule.isPossibleNumber(value, candidate)) {
            nextButton.setEnabled(true);
            lastValidText = value;
            return;
        } else if (AppUtil.toInt(candidate.missingDigits) > 0) {
            // if number still requires more digits, keep going
            nextButton.setEnabled(false);
            lastValidText = value;
            return;
        } else {
            // Only this branch falls through to the revert below; each other branch records value
            // as the last valid text and returns.
            DialingRule.showNumberError(this, value, candidate);
        }

        // setText runs the watcher again with lastValidText, then the cursor is moved to the end
        // of the restored text.
        faxNumberInput.setText(lastValidText);
        faxNumberInput.setSelection(lastValidText.length());
    }

    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener touchHighlighter = (v, event) -> {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The link is highlighted on press and cleared on release; returning false lets the
            // click listener still fire.
            v.setBackgroundColor(0xFF99CC00);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.setBackgroundColor(Color.TRANSPARENT);
        }
        return false;
    };

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Every edit, including reverts made by onNumberTyped itself, is passed through
            // onNumberTyped.
            onNumberTyped(s.toString());
        }
    };
}
