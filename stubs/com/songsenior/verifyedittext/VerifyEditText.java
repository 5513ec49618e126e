// Stand-in for the VerifyEditText library (com.songsenior.verifyedittext): only the members this app calls.
package com.songsenior.verifyedittext;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A field for a six-digit verification code: digits only, at most six, spaced out and centred.
 */
public class VerifyEditText extends AppCompatEditText {

    private static final int CODE_LENGTH = 6;

    public VerifyEditText(Context context) {
        this(context, null);
    }

    public VerifyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        setGravity(Gravity.CENTER);
        setLetterSpacing(0.8f);
    }

    /**
     * The digits typed so far.
     */
    public String getContent() {
        return getText() == null ? "" : getText().toString();
    }
}
