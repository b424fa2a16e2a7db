/*
 * Lets the user set the location either from the device's last known position or by geocoding a
 * typed address. It writes the result to the city_manually, lat_manually and lng_manually
 * preferences and notifies Shareable.settingsHandler before finishing. The address search runs
 * Geocoder on a worker thread that stores up to five matches in foundAdresses and posts
 * LOCATION_LOOKUP_DONE to showAdressResults. On the main thread, that handler either shows an
 * error dialog or builds the items labels for a pick list, whose click handler reads foundAdresses
 * at the chosen index.
 */
package dev.islam.salatwidget.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import dev.islam.salatwidget.R;
import dev.islam.salatwidget.utils.Shareable;

import java.io.IOException;
import java.util.List;

public class GpsLocation extends Activity {
	
	private EditText address;
	private Button btnGPSLookup, btnSearch;
	private double lat, lon;
	
	/**
	 * Labels for the pick list, one for each entry of foundAdresses at the same index; rebuilt on
	 * each successful search.
	 */
	String []items= null;
	private List<Address> foundAdresses;
	private Geocoder gc;
	private Thread searchAdress;
    protected static final int LOCATIONS_DIALOG = 2;
    protected static final int NO_LOCATION_DIALOG = 1;
    protected static final int LOCATION_LOOKUP_DONE = 0;
    /**
     * Shown when a search starts and dismissed by showAdressResults in either outcome.
     */
    private static ProgressDialog pd;
	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.gps_location);
		btnSearch = (Button) this.findViewById(R.id.btnFromAddress);
		btnGPSLookup = (Button) this.findViewById(R.id.btnCurrentLocation);
		address = (EditText) this.findViewById(R.id.txtCurrentLocation);
		gc = new Geocoder(this);
		
		
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pd = ProgressDialog.show(GpsLocation.this, GpsLocation.this.getString(R.string.gps_dlg_title), GpsLocation.this.getString(R.string.gps_dlg_msg),true,false);
			
				// Geocoder can block on the network, so it runs off the main thread; any exception
				// leaves foundAdresses null, which the handler treats the same as no match.
				searchAdress = new Thread() {
					@Override
					public void run() {
						String addressInput = address.getText().toString();
						foundAdresses = null;
						try {
							foundAdresses = gc.getFromLocationName(addressInput, 5);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Posted even after an exception, so every search ends with the progress
						// dialog dismissed.
						showAdressResults.sendEmptyMessage(LOCATION_LOOKUP_DONE);
					}
				};
				searchAdress.start();
			}
		});
		
		btnGPSLookup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for a fine-accuracy, low-power provider first; with false, getBestProvider
				// also considers disabled providers, and a null last location is retried with
				// coarse accuracy.
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Location currentLocation = null;
				
				try {
					currentLocation = locationManager.getLastKnownLocation(
							locationManager.getBestProvider(criteria, false));
					if (currentLocation == null) {
						criteria.setAccuracy(Criteria.ACCURACY_COARSE);
						currentLocation = locationManager.getLastKnownLocation(
								locationManager.getBestProvider(criteria, false));
					}
				} catch (Exception ex) {
					// A thrown lookup shows gps_down; if no location was obtained, the
					// location_err toast below also shows.
					Toast.makeText(GpsLocation.this, R.string.gps_down, Toast.LENGTH_SHORT).show();
					ex.printStackTrace();
				}
				
				if (currentLocation != null) {
					// A device fix stores Shareable.CITY_BY_GPS_LOOKUP as the city name instead of
					// a place name.
					SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(GpsLocation.this);
					SharedPreferences.Editor edt = mSharedPrefs.edit();
					
					//Save the chosen city's name
					edt.putString("city_manually", Shareable.CITY_BY_GPS_LOOKUP);
					//Save latitude
					edt.putFloat("lat_manually", (float)currentLocation.getLatitude());
					//Save longitude
					edt.putFloat("lng_manually", (float)currentLocation.getLongitude());
					edt.commit();
	    			Shareable.settingsHandler.sendEmptyMessage(0);
	    			GpsLocation.this.finish();
				}
				
				else {
					Toast.makeText(GpsLocation.this, R.string.location_err, Toast.LENGTH_SHORT).show();
				}
			}
		});
    }
	
    private Handler showAdressResults = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == LOCATION_LOOKUP_DONE) {
				if(foundAdresses == null || foundAdresses.size() == 0) {
					pd.dismiss();
					showDialog(NO_LOCATION_DIALOG);
				} else {
					
					items = new String[foundAdresses.size()];
					
					for (int i = 0; i < foundAdresses.size(); i++) {
			    		Address x = foundAdresses.get(i);
			    		lat = x.getLatitude();
			    		lon = x.getLongitude();
			    		// An address with no locality, admin area or country is labelled by its
			    		// coordinates, e.g. Lat: 21.4 Long: 39.8; lat and lon only hold the values
			    		// for the current label.
			    		if(x.getLocality() == null && x.getAdminArea() == null && x.getCountryName() == null) {
			    		items[i] = "Lat: " + lat + " Long: " + lon;
			    		} else {
				    	items[i] = new StringBuilder(String.valueOf(x.getLocality())).append(", ")
												     .append(x.getAdminArea()).append(", ")
												     .append(x.getCountryName()).toString();
			    		}
					}
					
					pd.dismiss();
					// showDialog reuses a dialog already created for the same id, so removing it
					// first forces onCreateDialog to rebuild the list from the new items.
					removeDialog(LOCATIONS_DIALOG);
					showDialog(LOCATIONS_DIALOG);
				}
			}
		}
    };
    
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;
		if (NO_LOCATION_DIALOG == id) {
			alertDialog = new AlertDialog.Builder(this).
			setIcon(0).
			setTitle(R.string.dlg_error).
			setPositiveButton(android.R.string.ok, null).
			setMessage(R.string.address_err).
			create();
		}
 
		else if (LOCATIONS_DIALOG == id) {
			alertDialog = new AlertDialog.Builder(this).
			setTitle(R.string.pick_location_title).
			setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row, the same index as in items, so it selects the
					// matching Address.
					Address x = foundAdresses.get(which);
					String city = x.getLocality();
					SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(GpsLocation.this);
					SharedPreferences.Editor edt = mSharedPrefs.edit();
					// Only the locality becomes the saved city name; without one, UNKNOWN_CITY is
					// saved while the coordinates are still kept.
					if(city == null) {
						city = Shareable.UNKNOWN_CITY;
					}
					edt.putString("city_manually",  city);
					edt.putFloat("lat_manually", (float)x.getLatitude());
					edt.putFloat("lng_manually", (float)x.getLongitude());
					edt.commit();
	    			Shareable.settingsHandler.sendEmptyMessage(0);
					GpsLocation.this.finish();
				}
			}).
			create();
		}
		return alertDialog;
	}


}
