/*
 * Lets the user link or unlink a Flattr account and toggle its two auto-flattr options, reading
 * and writing all of it through the single Flattr object held by App. Connecting starts the
 * authenticator's intent, and the callback URI comes back either as a new intent to a running
 * instance or as this activity's own launch intent, so both onNewIntent and onResume hand it to
 * receiveToken. Exactly one of the connect and disconnect buttons is visible at a time, and each
 * handler switches them to match the new state.
 */
package io.imake.xenim.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

import io.imake.xenim.App;
import io.imake.xenim.Config;
import io.imake.xenim.R;
import io.imake.xenim.app.models.Flattr;

import org.shredzone.flattr4j.exception.FlattrException;

public class FlattrActivity extends SherlockActivity {

	public static final String TAG = "xenim_FlattrActivity";
	public static final String PREFS_NAME = "Flattr";

	private Flattr flattr;
	private Button btnConnect = null;
	private Button btnDisconnect = null;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, Config.FLURRY_API_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flattr_activity);

		// Must come before the checkboxes and buttons below, which read their initial state from
		// this object.
		this.flattr = ((App)getApplication()).getFlattr();

		getSupportActionBar().setTitle("Flattr Setup");
		
		this.btnConnect = (Button) findViewById(R.id.btn_connect);
		this.btnDisconnect = (Button) findViewById(R.id.btn_disconnect);
		CheckBox cbAutoFlattrStreams = (CheckBox) findViewById(R.id.cb_auto_flattr_streams);
		CheckBox cbAutoFlattrApp = (CheckBox) findViewById(R.id.cb_auto_flattr_app);

		cbAutoFlattrStreams.setChecked(this.flattr.autoFlattrStreams());
		cbAutoFlattrApp.setChecked(this.flattr.autoFlattrApp());

		// Shows only the button for the action that is possible now, so connect is hidden while a
		// connection exists.
		if(this.flattr.isConnected()) {
			this.btnConnect.setVisibility(View.GONE);
			this.btnDisconnect.setVisibility(View.VISIBLE);
		} else {
			this.btnConnect.setVisibility(View.VISIBLE);
			this.btnDisconnect.setVisibility(View.GONE);
		}

		this.btnConnect.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// If the authenticator throws, no activity is started and the trace is printed,
				// but the connect event below is still logged.
				try {
					Intent intent = flattr.getAndroidAuthenticator().createAuthenticateIntent();
					startActivity(intent);
				} catch (FlattrException e) {
					e.printStackTrace();
				}

				FlurryAgent.logEvent("FlattrActivity.connect");
			}
		});

		this.btnDisconnect.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Visibility is decided by asking isConnected after the disconnect rather than
				// assuming it succeeded.
				flattr.disconnect();

				if(flattr.isConnected()) {
					btnConnect.setVisibility(View.GONE);
					btnDisconnect.setVisibility(View.VISIBLE);
				} else {
					btnConnect.setVisibility(View.VISIBLE);
					btnDisconnect.setVisibility(View.GONE);
				}

				Toast.makeText(getApplicationContext(), "Verbindung wurde aufgehoben.", Toast.LENGTH_LONG).show();
				FlurryAgent.logEvent("FlattrActivity.disconnect");
			}
		});

		// The click arrives after the box has toggled, so isChecked is the new value; checking it
		// logs e.g. "FlattrActivity.enableAutoFlattrStreams_true".
		cbAutoFlattrStreams.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				flattr.enableAutoFlattrStreams(cb.isChecked());
				FlurryAgent.logEvent("FlattrActivity.enableAutoFlattrStreams_" + cb.isChecked());
			}
		});

		cbAutoFlattrApp.setOnClickListener(new CheckBox.OnClickListener() {
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				flattr.enableAutoFlattrApp(cb.isChecked());
				FlurryAgent.logEvent("FlattrActivity.enableAutoFlattrApp_" + cb.isChecked());
			}
		});	
		
		FlurryAgent.logEvent("FlattrActivity.start");
	}

	/**
	 * Handles a callback delivered to an already existing instance; getIntent() still returns the
	 * old intent here, so the URI is taken from the argument. An intent without data is ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri response = intent.getData();

		if (response != null) {
			this.flattr.receiveToken(response);
			// The buttons switch to the connected layout without asking isConnected.
			this.btnConnect.setVisibility(View.GONE);
			this.btnDisconnect.setVisibility(View.VISIBLE);
			Toast.makeText(getApplicationContext(), "Verbindung wurde hergestellt.", Toast.LENGTH_LONG).show();
			
			FlurryAgent.logEvent("FlattrActivity.receive_token");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Covers the case where the activity was started by the callback URI itself. The URI is
		// taken once, so a later resume (e.g. after a disconnect) does not submit it again.
		Uri response = getIntent().getData();
		
		if (response != null) {
			getIntent().setData(null);
			this.flattr.receiveToken(response);
			this.btnConnect.setVisibility(View.GONE);
			this.btnDisconnect.setVisibility(View.VISIBLE);
			Toast.makeText(getApplicationContext(), "Verbindung wurde hergestellt.", Toast.LENGTH_LONG).show();
			
			FlurryAgent.logEvent("FlattrActivity.receive_token");
		}
	}
}
