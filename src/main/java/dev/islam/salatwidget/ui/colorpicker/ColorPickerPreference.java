/*
 * Stores a colour int picked in a dialog that has no OK button; tapping the new-colour panel is
 * the only way to save. The picked colour moves from ColorPickerView's listener into the new
 * panel's background and tag, and the panel's click handler reads the tag back, runs the change
 * listener, persists and dismisses.
 */
package dev.islam.salatwidget.ui.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import dev.islam.salatwidget.R;

/**
 * Preference that stores an int colour, picked in dialog_color_picker. The old panel shows the
 * stored colour, the new panel the picked one; pressing the new panel applies it.
 */
public class ColorPickerPreference extends DialogPreference {
	private int mValue = Color.BLACK;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.dialog_color_picker);
		setDialogTitle(R.string.dialog_color_picker);
		// With no positive button text the dialog shows no OK button, so saving goes through the
		// new panel's click.
		setPositiveButtonText(null);
	}

	/**
	 * Converts "#AARRGGBB" (or "#RRGGBB") into a colour int
	 */
	public static int convertToColorInt(String argb) {
		return Color.parseColor(argb);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		return convertToColorInt(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		mValue = restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue;
		persistInt(mValue);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		view.findViewById(R.id.old_color_panel).setBackgroundColor(mValue);
		final View newPanel = view.findViewById(R.id.new_color_panel);
		newPanel.setBackgroundColor(mValue);
		// The tag starts as the stored colour, so tapping the panel before touching the field
		// saves that same colour.
		newPanel.setTag(mValue);
		((ColorPickerView) view.findViewById(R.id.color_picker_view))
				.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
					public void onColorChanged(int color) {
						newPanel.setBackgroundColor(color);
						newPanel.setTag(color);
					}
				});
		newPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int color = (Integer) v.getTag();
				if (callChangeListener(color)) {
					mValue = color;
					persistInt(color);
				}
				// The dialog closes even when the change listener refuses the colour.
				getDialog().dismiss();
			}
		});
	}
}
