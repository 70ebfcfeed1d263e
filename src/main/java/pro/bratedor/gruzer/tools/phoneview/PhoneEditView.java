/*
 * Custom view that takes a ten-digit phone number from key events and draws it inside the fixed
 * "+7(XXX)XXX-XXXX" mask, with underscores marking unfilled digits. Touch focuses the view and
 * opens the soft keyboard, and onCreateInputConnection asks for a numeric keyboard with a Done
 * action. Digit and delete keys edit the phoneNumber array at cursor, and each edit invalidates
 * the view so onDraw repaints it. Pressing Done hides the keyboard and notifies the
 * OkClickListener; getText returns the digits typed so far.
 */
package pro.bratedor.gruzer.tools.phoneview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import pro.bratedor.gruzer.R;
import pro.bratedor.gruzer.tools.typeface.RobotoMediumTypeface;

import ru.ixtalia.tools.log.ALog;

public class PhoneEditView extends View {

    private final char PH = '_';
    /**
     * Ten digit slots after the fixed +7 prefix; slots before cursor hold digits and the rest hold
     * PH, which getText and the drawn mask rely on.
     */
    char[] phoneNumber = {PH, PH, PH, PH, PH, PH, PH, PH, PH, PH};
    /**
     * Number of digits entered and index of the next slot to fill, kept between 0 and
     * phoneNumber.length.
     */
    int cursor = 0;
    private Paint testPaint;
    private Drawable bgDrawable;
    private TextPaint textPaint;
    private OkClickListener okClickListener;
    /**
     * Width of the digit 8, used as a fixed cell width for every drawn character, so the mask
     * keeps its positions as digits replace underscores.
     */
    float charWidth;


    public PhoneEditView(Context context) {
        super(context);
        init();
    }

    public PhoneEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhoneEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;

        testPaint = new Paint();
        testPaint.setStyle(Paint.Style.STROKE);
        testPaint.setColor(Color.RED);
        testPaint.setStrokeWidth(10);

        textPaint = new TextPaint();
        textPaint.setColor(getResources().getColor(R.color.gruzer_regular_text));
        textPaint.setTypeface(RobotoMediumTypeface.get());
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        bgDrawable = getResources().getDrawable(R.drawable.grey_edit_bg);

        setFocusableInTouchMode(true);
        setFocusable(true);

        charWidth = textPaint.measureText("8");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            //noinspection ConstantConditions
            imm.showSoftInput(this, 0);
        }
        // Returns true for every event so the view keeps receiving the gesture through ACTION_UP,
        // where focus and the keyboard are requested.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than digits and delete make this return false, so they are reported as not
        // handled.
        return handleKey(event.getKeyCode());
    }

    private boolean handleKey(int keyCode) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_0) {
            appendCharAndInvalidate('0');
        } else if (keyCode == KeyEvent.KEYCODE_1) {
            appendCharAndInvalidate('1');
        } else if (keyCode == KeyEvent.KEYCODE_2) {
            appendCharAndInvalidate('2');
        } else if (keyCode == KeyEvent.KEYCODE_3) {
            appendCharAndInvalidate('3');
        } else if (keyCode == KeyEvent.KEYCODE_4) {
            appendCharAndInvalidate('4');
        } else if (keyCode == KeyEvent.KEYCODE_5) {
            appendCharAndInvalidate('5');
        } else if (keyCode == KeyEvent.KEYCODE_6) {
            appendCharAndInvalidate('6');
        } else if (keyCode == KeyEvent.KEYCODE_7) {
            appendCharAndInvalidate('7');
        } else if (keyCode == KeyEvent.KEYCODE_8) {
            appendCharAndInvalidate('8');
        } else if (keyCode == KeyEvent.KEYCODE_9) {
            appendCharAndInvalidate('9');
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            deleteCharAndInvalidate();
        } else {
            handled = false;
        }
        return handled;
    }

    private void appendCharAndInvalidate(char ch) {
        // Input beyond the tenth digit is ignored, so cursor never passes phoneNumber.length.
        if (cursor < phoneNumber.length) {
            phoneNumber[cursor] = ch;
            cursor++;
            invalidate();
        }
    }

    private void deleteCharAndInvalidate() {
        // Deleting from an empty number does nothing; otherwise the last entered digit is reset to
        // PH.
        if (cursor > 0) {
            cursor--;
            phoneNumber[cursor] = PH;
            invalidate();
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        ALog.debug("onCreateInputConnection");
        BaseInputConnection fic = new BaseInputConnection(this, false) {

            @Override
            public boolean performEditorAction(int actionCode) {
                if (actionCode == EditorInfo.IME_ACTION_DONE) {
                    onActionDone();
                    return true;
                } else {
                    return super.performEditorAction(actionCode);
                }
            }
        };
        outAttrs.actionLabel = null;
        // A numeric input type with IME_ACTION_DONE asks the keyboard for digit keys and a Done
        // button that reaches performEditorAction above.
        outAttrs.inputType = EditorInfo.TYPE_CLASS_NUMBER;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return fic;
    }

    private void onActionDone() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        if (okClickListener != null) {
            okClickListener.okClicked();
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true lets the input method treat this plain View as a text editor, so
        // onCreateInputConnection is used.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        bgDrawable.setBounds(0, 0, w, h);
        bgDrawable.draw(canvas);

        float cy = h / 2;
        // Moves the baseline so the text is vertically centred: ascent is negative, so subtracting
        // half of ascent plus descent moves the baseline down from the middle.
        cy -= (textPaint.getFontMetrics().ascent + textPaint.getFontMetrics().descent) / 2;

        char[] str = createFormattedString();
        // The formatted string has 15 characters, so the first and last character centres lie 7
        // cells either side of the middle; with centre alignment, cx starts at w/2 minus 7
        // charWidth.
        float strWidth = charWidth * (str.length - 1);
        float cx = w / 2 - strWidth / 2;

        for (int i = 0; i < str.length; i++) {
            canvas.drawText(str, i, 1, cx, cy, textPaint);
            cx += charWidth;
        }
    }

    private char[] createFormattedString() {
        return new char[]{'+', '7', '(',
                phoneNumber[0], phoneNumber[1], phoneNumber[2], ')',
                phoneNumber[3], phoneNumber[4], phoneNumber[5], '-',
                phoneNumber[6], phoneNumber[7], phoneNumber[8], phoneNumber[9],
        };
    }

    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (char c : phoneNumber) {
            // Stops at the first placeholder, so after typing 9, 1, 6 it returns "916", and an
            // untouched view returns an empty string.
            if (c != PH) {
                sb.append(c);
            } else {
                break;
            }
        }
        return sb.toString();
    }

    public void setOkClickListener(OkClickListener okClickListener) {
        this.okClickListener = okClickListener;
    }

    public interface OkClickListener {
        void okClicked();
    }


}
