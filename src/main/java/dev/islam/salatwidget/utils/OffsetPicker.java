package dev.islam.salatwidget.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.islam.salatwidget.R;

/**
 * Custom offset picker for time offset correction settings
 * 
 */
public class OffsetPicker extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener {
  private EditText mText;
  private int mCurrent = 0;

  /**
   * Every value set through the buttons or the text field is clamped to the range -200 to 200.
   */
  private static final int DEFAULT_MIN = -200;
  private static final int DEFAULT_MAX = 200;

  public OffsetPicker(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public OffsetPicker(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.offset_picker, this, true);
    View v = findViewById(R.id.increment);
    v.setOnClickListener(this);
    v = findViewById(R.id.decrement);
    v.setOnClickListener(this);
    mText = (EditText) findViewById(R.id.offsetpicker_input);
    mText.setOnFocusChangeListener(this);
  }

  @Override
  public void onClick(final View v) {
    // The field may still have focus, so typed text is parsed before the step.
    validateInput(String.valueOf(mText.getText()));
    if (R.id.increment == v.getId()) {
      validateCurrentView(mCurrent + 1);
    } else if (R.id.decrement == v.getId()) {
      validateCurrentView(mCurrent - 1);
    }
    // Focus returns to the text field, so later typing is validated again when the field loses
    // focus.
    mText.requestFocus();
  }

  @Override
  public void onFocusChange(final View v, final boolean hasFocus) {
    // Typed text is parsed on focus loss or a button tap. Until then, getValue() returns the last
    // validated value.
    if (!hasFocus) {
      String text = String.valueOf(((TextView) v).getText());
      validateInput(text);
    }
  }

  private void validateInput(String text) {
    // An empty field resets the offset to 0.
    if ("".equals(text)) {
      mCurrent = 0;
      updateView();
    } else {
      validateCurrentView(text);
    }
  }

  private void updateView() {
    mText.setText(mCurrent + "");
    // This keeps the cursor at the end of the rewritten text.
    mText.setSelection(mText.getText().length());
  }

  private void validateCurrentView(String text) {
    int val = 0;
    try {
      // Text that does not parse becomes 0, not a clamped value. For example, "-" or a number
      // beyond int range both give 0, while "999" gives 200.
      val = Integer.parseInt(text);
    } catch (NumberFormatException e) {
      // ignore number format exception
    }
    validateCurrentView(val);
  }

  private void validateCurrentView(final int val) {
    // For example, 250 becomes 200 and -300 becomes -200.
    mCurrent = val;
    if (val > DEFAULT_MAX)
      mCurrent = DEFAULT_MAX;
    else if (val < DEFAULT_MIN)
      mCurrent = DEFAULT_MIN;

    updateView();
  }

  /**
   * Current offset text value
   * 
   * @return int
   */
  public int getValue() {
    return mCurrent;
  }

  /**
   * Used for restoring the old offset value saved in preferences
   * 
   * @param input
   *          offset value
   */
  public void setValue(final int input) {
    // The input is not clamped here; the value is stored as given.
    mCurrent = input;
    mText.setText(mCurrent + "");
  }
}
