package com.obnoria.erp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obnoria.erp.liteerpcommon.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A picker of decimal values (counts that may be fractional): an edit box between a "+1" and a
 * "-1" button. Holding a button repeats it. The value may also be typed, with "." or "," as the
 * decimal mark; the typed text counts at once, without leaving the box.
 * <p>
 * Layout attributes (styleable numberpicker): startRange (minimum, default 0), endRange or
 * maxValue (maximum, default unbounded), defaultValue, wrap (the buttons wrap around the range).
 */
public class NumberPicker extends LinearLayout {

    /**
     * Turns the value into the text of the edit box.
     */
    public interface Formatter {
        String toString(double value);
    }

    public interface OnChangedListener {
        void onChanged(NumberPicker picker, double oldVal, double newVal);
    }

    /**
     * Up to three decimals, trailing zeros dropped: 2 gives "2", 1.5 gives "1.5", 0.1255 gives
     * "0.126".
     */
    public static final Formatter THREE_DOUBLE_DIGIT_FORMATTER = value -> {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        BigDecimal rounded = new BigDecimal(value).setScale(4, RoundingMode.HALF_UP)
                .setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
        if (rounded.signum() == 0) {
            return "0";
        }
        return rounded.toPlainString();
    };

    private static final double STEP = 1;
    private static final long REPEAT_DELAY_MS = 100;

    private final EditText input;
    private final View incrementButton;
    private final View decrementButton;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private double start;
    private double end;
    private boolean wrap;
    private double current;
    private Formatter formatter = THREE_DOUBLE_DIGIT_FORMATTER;
    private OnChangedListener listener;
    /**
     * Set while the text is written by the picker itself, so the text watcher ignores it.
     */
    private boolean updatingText;

    /**
     * +1 or -1 while a button is held down, 0 otherwise.
     */
    private int repeatDirection;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            if (repeatDirection != 0) {
                step(repeatDirection);
                handler.postDelayed(this, REPEAT_DELAY_MS);
            }
        }
    };

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.numberPickerStyle);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);

        double defaultValue = 0;
        start = 0;
        end = Double.MAX_VALUE;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.numberpicker, defStyleAttr, 0);
            try {
                start = a.getInt(R.styleable.numberpicker_startRange, 0);
                if (a.hasValue(R.styleable.numberpicker_endRange)) {
                    end = a.getInt(R.styleable.numberpicker_endRange, Integer.MAX_VALUE);
                } else if (a.hasValue(R.styleable.numberpicker_maxValue)) {
                    end = a.getInt(R.styleable.numberpicker_maxValue, Integer.MAX_VALUE);
                }
                defaultValue = a.getFloat(R.styleable.numberpicker_defaultValue, (float) start);
                wrap = a.getBoolean(R.styleable.numberpicker_wrap, false);
            } finally {
                a.recycle();
            }
        }

        incrementButton = findViewById(R.id.increment);
        decrementButton = findViewById(R.id.decrement);
        input = findViewById(R.id.numpicker_input);

        setUpButton(incrementButton, 1);
        setUpButton(decrementButton, -1);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updatingText) {
                    return;
                }
                Double typed = parse(s.toString());
                if (typed != null) {
                    changeCurrent(clamp(typed), false);
                }
            }
        });
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                // the typed text is rewritten in the picker's format once the user leaves the box
                commitTypedText();
            }
        });

        current = clamp(defaultValue);
        updateText();
    }

    private void setUpButton(View button, int direction) {
        button.setOnClickListener(v -> {
            commitTypedText();
            step(direction);
        });
        button.setOnLongClickListener(v -> {
            commitTypedText();
            repeatDirection = direction;
            handler.post(repeater);
            return true;
        });
        button.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                stopRepeat();
            }
            return false;
        });
    }

    private void stopRepeat() {
        repeatDirection = 0;
        handler.removeCallbacks(repeater);
    }

    private void step(int direction) {
        double newValue = current + direction * STEP;
        if (newValue > end) {
            newValue = wrap ? start : end;
        } else if (newValue < start) {
            newValue = wrap ? end : start;
        }
        changeCurrent(newValue, true);
    }

    private void changeCurrent(double newValue, boolean rewriteText) {
        double oldValue = current;
        current = newValue;
        if (rewriteText) {
            updateText();
        }
        if (listener != null && oldValue != newValue) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    private void commitTypedText() {
        Double typed = parse(input.getText().toString());
        if (typed != null) {
            changeCurrent(clamp(typed), true);
        } else {
            updateText();
        }
    }

    private double clamp(double value) {
        if (value < start) {
            return start;
        }
        if (value > end) {
            return end;
        }
        return value;
    }

    /**
     * Null when the text is not a number.
     */
    private static Double parse(String text) {
        String s = text == null ? "" : text.trim().replace(',', '.');
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void updateText() {
        updatingText = true;
        try {
            String text = formatter != null ? formatter.toString(current) : String.valueOf(current);
            input.setText(text);
            input.setSelection(input.getText().length());
        } finally {
            updatingText = false;
        }
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
        updateText();
    }

    public void setOnChangeListener(OnChangedListener listener) {
        this.listener = listener;
    }

    public void setRange(double start, double end) {
        this.start = start;
        this.end = end;
        current = clamp(current);
        updateText();
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /**
     * Shows the value without notifying the change listener.
     */
    public void setCurrent(double current) {
        this.current = clamp(current);
        updateText();
    }

    /**
     * The value in the edit box, typed text included; the last valid value when the text is not
     * a number.
     */
    public double getCurrent() {
        Double typed = parse(input.getText().toString());
        if (typed != null) {
            current = clamp(typed);
        }
        return current;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        incrementButton.setEnabled(enabled);
        decrementButton.setEnabled(enabled);
        input.setEnabled(enabled);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRepeat();
        super.onDetachedFromWindow();
    }
}
