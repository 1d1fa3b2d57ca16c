/*
 * Builds its whole UI in code: a row of four boxes and a 4x3 keypad whose keys call input or
 * delete. Both methods edit the inputCode buffer, redraw every box through showCode and then
 * notify the listener. The buffer always holds 0-4 digits, and getInputCode returns it as a
 * string.
 */
package com.elnenia.charge.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 社区码输入：上面一排 4 个格子显示已输入的数字，下面是数字键盘（0-9 和“删除”）。
 * 每输入一位回调 onInput，每删除一位回调 onDelete；输满 4 位后不再接受输入。
 */
public class NumberView extends LinearLayout {

    /**
     * This is both the number of boxes and the cap on typed digits; changing it alters the layout
     * and the input limit together.
     */
    private static final int CODE_LENGTH = 4;

    public interface OnNumberInputListener {
        void onInput();

        void onDelete();
    }

    private OnNumberInputListener onNumberInputListener;
    private final StringBuilder inputCode = new StringBuilder();
    private final TextView[] boxes = new TextView[CODE_LENGTH];

    public NumberView(Context context) {
        this(context, null);
    }

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout boxRow = new LinearLayout(context);
        boxRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < CODE_LENGTH; i++) {
            boxes[i] = new TextView(context);
            boxes[i].setGravity(Gravity.CENTER);
            boxes[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            boxes[i].setTextColor(Color.rgb(51, 51, 51));
            GradientDrawable box = new GradientDrawable();
            box.setColor(Color.WHITE);
            box.setStroke(dp(1), Color.rgb(13, 162, 151));
            box.setCornerRadius(dp(4));
            boxes[i].setBackgroundDrawable(box);
            LayoutParams params = new LayoutParams(dp(48), dp(48));
            params.setMargins(dp(6), dp(12), dp(6), dp(12));
            boxRow.addView(boxes[i], params);
        }
        addView(boxRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The last row's empty string becomes an inert spacer key. The delete label must stay
        // identical to the string checked in createKey, since keys are told apart only by their
        // text.
        String[][] keys = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", "删除"}};
        for (String[] row : keys) {
            LinearLayout keyRow = new LinearLayout(context);
            for (String key : row) {
                // Zero width with weight 1 splits each row into three equal keys.
                keyRow.addView(createKey(context, key), new LayoutParams(0, dp(52), 1));
            }
            addView(keyRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private TextView createKey(Context context, final String key) {
        TextView keyView = new TextView(context);
        keyView.setGravity(Gravity.CENTER);
        keyView.setText(key);
        keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        keyView.setTextColor(Color.rgb(51, 51, 51));
        keyView.setBackgroundColor(Color.rgb(242, 242, 242));
        // A blank label gets no click listener, so it only fills its grid cell.
        if (key.length() == 0) {
            return keyView;
        }
        keyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("删除".equals(key)) {
                    delete();
                } else {
                    input(key);
                }
            }
        });
        return keyView;
    }

    private void input(String digit) {
        // A fifth digit is dropped with no callback, so after typing 1, 2, 3, 4, 5 the code is
        // still 1234 and onInput has fired four times.
        if (inputCode.length() >= CODE_LENGTH) {
            return;
        }
        inputCode.append(digit);
        showCode();
        // The listener is called without a null check, so setOnNumberInputListener must come
        // before the first key press.
        onNumberInputListener.onInput();
    }

    private void delete() {
        // Deleting from an empty code does nothing and fires no onDelete.
        if (inputCode.length() == 0) {
            return;
        }
        inputCode.deleteCharAt(inputCode.length() - 1);
        showCode();
        onNumberInputListener.onDelete();
    }

    /**
     * Every box is rewritten each time, so a box left past the current length is cleared; after
     * deleting from 1234 the fourth box shows nothing.
     */
    private void showCode() {
        for (int i = 0; i < CODE_LENGTH; i++) {
            boxes[i].setText(i < inputCode.length() ? String.valueOf(inputCode.charAt(i)) : "");
        }
    }

    private int dp(int value) {
        // Adding 0.5 rounds to the nearest pixel: at density 2.75, 48 dp gives 132.5, which
        // truncates to 132, and 1 dp gives 3.25, which becomes 3.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setOnNumberInputListener(OnNumberInputListener onNumberInputListener) {
        this.onNumberInputListener = onNumberInputListener;
    }

    public String getInputCode() {
        return inputCode.toString();
    }
}
