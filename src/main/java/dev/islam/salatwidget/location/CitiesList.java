/*
 * Shows the cities of one country, read from an asset CSV named after the countryCode extra, and
 * saves the tapped city's name and coordinates into the city_manually, lat_manually and
 * lng_manually preferences. LoadTask parses the file off the main thread into mCities, a map whose
 * names, lat and lon lists are read by row index, and onPostExecute shows the names. onItemClick
 * relies on that shared index: the tapped row's position picks the matching lat and lon entries. A
 * load failure posts to showErrorMsg, which shows a toast and closes the activity.
 */
package dev.islam.salatwidget.location;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dev.islam.salatwidget.R;
import dev.islam.salatwidget.utils.CSVReader;
import dev.islam.salatwidget.utils.Shareable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Load the appropriate list of cities according to the chosen country.
 * The list of cities is in assets\location\country folder and in the CSV file format.
 *
 */
public class CitiesList extends ListActivity implements AdapterView.OnItemClickListener {
	private static final int EXCEPTION_WHILE_LOADING = 0;
	private HashMap<String, ArrayList<String>> mCities;
	private String mCountryCode ;
	protected ProgressDialog pd;
	
	/**
	 * {@link Handler} used to show an error message to the user.
	 * It is used when an exception arises while loading the list of city. 
	 */
	private Handler showErrorMsg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == EXCEPTION_WHILE_LOADING) {
				Toast.makeText(CitiesList.this, R.string.err_loading_cities, Toast.LENGTH_LONG).show();
				CitiesList.this.finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = this.getIntent().getExtras();

		// Without extras no load starts and the list stays empty.
		if (extras != null){
			mCountryCode = extras.getString("countryCode");
			new LoadTask().execute(this);
		}
		
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 
				0.0f,Animation.RELATIVE_TO_SELF, 
				0.0f,Animation.RELATIVE_TO_SELF, 
				-1.0f,Animation.RELATIVE_TO_SELF, 
				0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		// A delay of 0.5 starts each row half an animation duration after the one above it, so the
		// rows fade in one after another while sliding down from one row height above.
		LayoutAnimationController controller =
				new LayoutAnimationController(set, 0.5f);
		ListView listView = getListView();
		listView.setLayoutAnimation(controller);
		getListView().setOnItemClickListener(this);

	}
	
	// Listen: User choose the given city
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		
		//Save preferences
		SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edt = mSharedPrefs.edit();
	
		//Save the chosen city's name
		edt.putString("city_manually", tv.getText().toString());
		//Save latitude
		edt.putFloat("lat_manually", Float.parseFloat(mCities.get("lat").get(position)));
		//Save longitude
		edt.putFloat("lng_manually", Float.parseFloat(mCities.get("lon").get(position)));
		edt.commit();
		
		setResult(RESULT_OK, null);
		// Notifies the handler held by Shareable with message 0 before closing.
		Shareable.settingsHandler.sendEmptyMessage(0);
		CitiesList.this.finish();
	}

	/** 
	 * AsyncTask used to load the list of cities asynchronously
	 */
	class LoadTask extends AsyncTask<Context, Void , Context> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(CitiesList.this, getString(R.string.city_load_title), getString(R.string.city_load_msg),true, false);
		}

		@Override
		protected Context doInBackground(Context... cntx) {
			try {
				// For a countryCode of XX this opens location/country/XX.csv from the app assets.
				InputStream is = getAssets().open("location/country/" + mCountryCode + ".csv", AssetManager.ACCESS_BUFFER) ;
				CSVReader csv = new CSVReader(is);
				mCities = csv.readAll();
			} catch (Exception e) {
				e.printStackTrace();
				// After an error mCities stays null, so onPostExecute skips the adapter and only
				// dismisses the progress dialog, while this message closes the activity.
				showErrorMsg.sendEmptyMessage(EXCEPTION_WHILE_LOADING);
			}
			// Hands back the Context given to execute, here the activity, so onPostExecute can
			// build the adapter with it.
			return cntx[0];
		}

		@Override
		protected void onPostExecute(Context cntx) {
            if (mCities != null) {
    			setListAdapter(new ArrayAdapter<String>(cntx, android.R.layout.simple_list_item_1, mCities.get("names")));
            }
			pd.dismiss();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			CitiesList.this.finish();
		}
	}
}
