/*
 * Dialog for typing a city name, latitude and longitude by hand, saved to the same city_manually,
 * lat_manually and lng_manually preferences that the other location screens write. onStart fills
 * the fields from those preferences. The OK button writes them back, falling back to the Shareable
 * unknown values for blank or unparsable input, then notifies Shareable.settingsHandler.
 */
package dev.islam.salatwidget.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import dev.islam.salatwidget.R;
import dev.islam.salatwidget.utils.Shareable;

/**
 * AlertDialog that returns the location (city, latitude, longitude)
 * entered by the user.
 *
 */
public class CityPickerDialog extends AlertDialog {
	private SharedPreferences mSharedPrefs;
	private SharedPreferences.Editor mEditor;
	
	//The compnents of this dialog
	private TextView mTxtCity, mTxtLat, mTxtLng ;
	
	private DialogInterface.OnClickListener mSetBtn = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
	    	// Cancel shares this listener and saves nothing.
	    	if (DialogInterface.BUTTON_POSITIVE == which) {
	    		//Set pressed
	    		mEditor.putString("city_manually", mTxtCity.getText().toString());
	    		//Save Lat-Lng
				float lat = Shareable.UNKNOWN_LATITUDE, lon = Shareable.UNKNOWN_LONGITUDE ;
				String loc = mTxtCity.getText().toString() ;
				if(loc.length() < 1)
					loc = Shareable.UNKNOWN_CITY ;
				// Both parses share one try: if the latitude is not a number, the longitude is
				// never parsed and both stay unknown; if only the longitude fails, e.g. 21.4 and
				// abc, the parsed latitude 21.4 is kept with the unknown longitude.
				try {
					lat = Float.parseFloat(mTxtLat.getText().toString());
					lon = Float.parseFloat(mTxtLng.getText().toString());
				} catch ( NumberFormatException e ) {}
				
				//Save latitude
				mEditor.putFloat("lat_manually", lat);
				//Save longitude
				mEditor.putFloat("lng_manually", lon);
				mEditor.putString("city_manually", loc);
				mEditor.commit();
    			Shareable.settingsHandler.sendEmptyMessage(0);
    		}
        }
	};
	
	public CityPickerDialog(Context context) {
		super(context);
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = mSharedPrefs.edit();
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), mSetBtn);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), mSetBtn);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
			    Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.city_manually_alert_dialog, null);
		setView(layout);
		setTitle(R.string.city_manually_title);
		
		mTxtCity = (TextView) layout.findViewById(R.id.city_edit);
    	mTxtLat = (TextView) layout.findViewById(R.id.latitude_edit);
    	mTxtLng = (TextView) layout.findViewById(R.id.longitude_edit);

		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}
	
	@Override
	protected void onStart(){
		mTxtCity.setText(mSharedPrefs.getString("city_manually", Shareable.UNKNOWN_CITY));
		// Floats are shown through string concatenation, so a stored 21.5 appears as 21.5, and an
		// unsaved key shows the unknown latitude.
		mTxtLat.setText(mSharedPrefs.getFloat("lat_manually", Shareable.UNKNOWN_LATITUDE) + "");
		mTxtLng.setText(mSharedPrefs.getFloat("lng_manually", Shareable.UNKNOWN_LONGITUDE) + "");
	}
}
