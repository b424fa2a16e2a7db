/*
 * Lets the user pick an int on a slider shown in a dialog and keeps it as the preference's
 * persisted int. The slider always counts from zero, so every progress value is offset by mMin on
 * the way in and out: progress p stands for the value p + mMin. The value is only written back
 * when the dialog closes with the positive button and the change listener accepts it.
 */
package dev.islam.salatwidget.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import dev.islam.salatwidget.R;

/**
 * Preference that stores an int between the minValue and maxValue attributes, set on a slider
 * in dialog_slider.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private int mMin, mMax, mValue;
	private SeekBar mSeekBar;
	private TextView mCurrent;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
		mMin = a.getInt(R.styleable.SeekBarPreference_minValue, 0);
		mMax = a.getInt(R.styleable.SeekBarPreference_maxValue, 100);
		a.recycle();
		setDialogLayoutResource(R.layout.dialog_slider);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Persisting straight away makes the stored value match mValue from the first bind,
		// whether it was restored or taken from the default.
		mValue = restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue;
		persistInt(mValue);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mCurrent = (TextView) view.findViewById(R.id.current_value);
		((TextView) view.findViewById(R.id.min_value)).setText("" + mMin);
		((TextView) view.findViewById(R.id.max_value)).setText("" + mMax);
		mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		// The slider's max is the width of the range, e.g. minValue 5 and maxValue 30 give
		// progress 0 to 25.
		mSeekBar.setMax(mMax - mMin);
		mSeekBar.setOnSeekBarChangeListener(this);
		mSeekBar.setProgress(mValue - mMin);
		// Called directly because setProgress reports nothing when the progress is unchanged,
		// which would leave the current-value label empty.
		onProgressChanged(mSeekBar, mValue - mMin, false);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Progress 25 with mMin 5 gives 30. A cancelled dialog, or a value the change listener
		// refuses, leaves both mValue and the stored int as they were.
		int value = mSeekBar.getProgress() + mMin;
		if (positiveResult && callChangeListener(value)) {
			mValue = value;
			persistInt(value);
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The label shows the real value, not the raw progress.
		mCurrent.setText(getContext().getString(R.string.summary_seek_bar, progress + mMin));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
