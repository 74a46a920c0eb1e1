package com.alsaro.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view that shrinks its text, down to a small minimum, until the text fits the view's width
 * on one line and the line fits its height. The size set on it is the largest it uses.
 */
public class AutoResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE_SP = 8;

    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    /**
     * Any explicit size becomes the new maximum. resizeText calls super directly so that it never
     * overwrites this maximum.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Each change starts again from maxTextSize, so shorter text can grow back.
        resizeText();
    }

    private void resizeText() {
        // Called from TextView's own constructor too, before the size is known.
        if (maxTextSize <= 0)
            return;
        final int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        final int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0)
            return;

        final CharSequence text = getText();
        final float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        final TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Steps down 1 px at a time: a 48 px maximum with 8sp at density 2 (16 px) takes at most
        // 32 steps.
        while (size > minSize && (paint.measureText(text, 0, text.length()) > width || paint.getFontSpacing() > height)) {
            size = Math.max(minSize, size - 1);
            paint.setTextSize(size);
        }
        // Skipping an unchanged size avoids a needless relayout.
        if (size != getTextSize())
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
