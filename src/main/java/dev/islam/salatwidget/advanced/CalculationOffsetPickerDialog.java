/*
 * Lets the user edit one integer offset for each of the five salat times and stores them in the
 * default shared preferences under fajr_offset, dohr_offset, asr_offset, maghreb_offset and
 * isha_offset. The constructor builds the view and wires both buttons to one listener. onStart
 * loads the saved values into the pickers each time the dialog is shown, and only the positive
 * button writes them back.
 */
package dev.islam.salatwidget.advanced;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.ScrollView;

import dev.islam.salatwidget.R;
import dev.islam.salatwidget.utils.OffsetPicker;

/**
 * @see OffsetPicker
 * Ask user of the desired offset of each Salat time.
 */
public class CalculationOffsetPickerDialog extends AlertDialog {
	private SharedPreferences mSharedPrefs;
	private SharedPreferences.Editor mEditor;
	
	//The compnents of this dialog
	private OffsetPicker mFajrOffset ,mDohrOffset, mAsrOffset, mMaghrebOffset, mIshaOffset ;
	
	/**
	 * Shared by both buttons; the which check keeps Cancel from saving, so edits made before
	 * Cancel are dropped and the stored values are reloaded by the next onStart.
	 */
	private DialogInterface.OnClickListener mSetBtn = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
	    	if (DialogInterface.BUTTON_POSITIVE == which) {
	    		//Set pressed
	    		mEditor.putInt("fajr_offset", mFajrOffset.getValue());
	    		mEditor.putInt("dohr_offset", mDohrOffset.getValue());
	    		mEditor.putInt("asr_offset", mAsrOffset.getValue());
	    		mEditor.putInt("maghreb_offset", mMaghrebOffset.getValue());
	    		mEditor.putInt("isha_offset", mIshaOffset.getValue());
	    		// commit writes synchronously, so the values are in storage by the time the dialog
	    		// closes; the same editor is reused for every save.
	    		mEditor.commit();
    		}
        }
	};
	
	public CalculationOffsetPickerDialog(Context context) {
		super(context);
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = mSharedPrefs.edit();
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), mSetBtn);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), mSetBtn);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
			    Context.LAYOUT_INFLATER_SERVICE);
		ScrollView layout = (ScrollView)inflater.inflate(R.layout.salat_offset_dialog, null);
		setView(layout);
		setTitle(R.string.title_offset_dlg);
		layout.setVerticalScrollBarEnabled(false);
		layout.setHorizontalScrollBarEnabled(false);
		
		mFajrOffset = (OffsetPicker) layout.findViewById(R.id.fajr_offset_picker);
		mDohrOffset = (OffsetPicker) layout.findViewById(R.id.dohr_offset_picker);
		mAsrOffset = (OffsetPicker) layout.findViewById(R.id.asr_offset_picker);
		mMaghrebOffset = (OffsetPicker) layout.findViewById(R.id.maghreb_offset_picker);
		mIshaOffset = (OffsetPicker) layout.findViewById(R.id.isha_offset_picker);

		// With cancel and outside touch disabled, the dialog closes only through its two buttons,
		// so every close passes through mSetBtn.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}
	
	@Override
	protected void onStart(){		
		// A key never saved reads as 0, so on first use every picker starts at zero.
		mFajrOffset.setValue(mSharedPrefs.getInt("fajr_offset", 0));
		mDohrOffset.setValue(mSharedPrefs.getInt("dohr_offset", 0));
		mAsrOffset.setValue(mSharedPrefs.getInt("asr_offset", 0));
		mMaghrebOffset.setValue(mSharedPrefs.getInt("maghreb_offset", 0));
		mIshaOffset.setValue(mSharedPrefs.getInt("isha_offset", 0));
	}
}
