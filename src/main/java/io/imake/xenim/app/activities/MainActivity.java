/*
 * Hosts a three-tab pager (streams, player, info) and, on creation, requests GCM registration,
 * listens for "set-main-viewpager" broadcasts and refreshes the stream repository, refreshing
 * again on every resume. The adapter caches each fragment under a lowercase tag, and that cache
 * lets exit and onDestroy reach the player fragment to stop its service and lets the broadcast
 * receiver switch tabs by the same tags. Back presses only send the task to the background, so the
 * activity is left running.
 */
package io.imake.xenim.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gcm.GCMRegistrar;
import com.viewpagerindicator.TabPageIndicator;

import io.imake.xenim.App;
import io.imake.xenim.Config;
import io.imake.xenim.R;
import io.imake.xenim.app.fragments.InfoFragment;
import io.imake.xenim.app.fragments.PlayerFragment;
import io.imake.xenim.app.fragments.StreamsFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class MainActivity extends BaseActivity {

	private static final String TAG = "MainActivity";
	private Timer streamUpdateTimer;

	private ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		actionBarSetup();
		createPagerView();

		//GCM

		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);
		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(this);

		// Both branches request registration with the same sender id; the empty-id check only
		// decides whether "Already registered" is logged.
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			GCMRegistrar.register(this, Config.GCM_SENDER_ID);
		} else {
			Log.v(TAG, "Already registered");
			GCMRegistrar.register(this, Config.GCM_SENDER_ID);
		}

		//end GCM

		App.mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter("set-main-viewpager"));
		((App)getApplication()).getStreamRepository().refresh();
	}

	public void createPagerView() {
		this.viewPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 3 covers every other page among the three, so each fragment is kept once the
		// adapter has created it.
		this.viewPager.setOffscreenPageLimit(3);
		this.viewPager.setAdapter(new XViewPagerAdapter(this, getSupportFragmentManager()));
		TabPageIndicator titleIndicator = (TabPageIndicator)findViewById(R.id.titles);
		titleIndicator.setViewPager(viewPager);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((App)getApplication()).getStreamRepository().refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the task to the background, and the event is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void exit() {
		// Returns null if the pager never asked for the player page, in which case no service is
		// stopped.
		Fragment f = ((XViewPagerAdapter)this.viewPager.getAdapter()).getFragment("player");
		if(f != null) {
			((PlayerFragment)f).stopService();
		}
		super.exit();
	}

	@Override
	public void onDestroy() {
		// Matches the registration made in onCreate.
		App.mBroadcaster.unregisterReceiver(mMessageReceiver);
		Fragment f = ((XViewPagerAdapter)this.viewPager.getAdapter()).getFragment("player");
		if(f != null) {
			((PlayerFragment)f).stopService();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	/**
	 * Caches fragments by tag so repeated getItem calls for one position return the same instance;
	 * the cache keys are lowercase while the titles are capitalized.
	 */
	public class XViewPagerAdapter extends FragmentPagerAdapter {
		
		private String[] pages = {"Streams", "Player", "Info"};
		private Context _context;
		private Map<String, Fragment> map = new HashMap<String, Fragment>();
		
		public XViewPagerAdapter(Context context, FragmentManager fm) {
			super(fm);
			this._context = context;
		}

		@Override
		public Fragment getItem(int position) {
			// A plain Fragment is only returned for a position outside 0 to 2.
			Fragment f = new Fragment();
			switch (position) {
			case 0:
				if(!map.containsKey("streams")){
					f = StreamsFragment.newInstance(_context);
					map.put("streams", f);	
				}
				else {
					f = map.get("streams");
				}
				break;
			case 1:
				if(!map.containsKey("player")){
					f = PlayerFragment.newInstance(_context);
					map.put("player", f);	
				}
				else {
					f = map.get("player");
				}
				break;
			case 2:
				if(!map.containsKey("info")){
					f = InfoFragment.newInstance(_context);
					map.put("info", f);	
				}
				else {
					f = map.get("info");
				}
				break;
			}

			return f;
		}

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public String getPageTitle(int position) {
			// Position must be 0 to 2, the range getCount reports.
			return pages[position];
		}
		
		public Fragment getFragment(String tag) {
			return this.map.get(tag);
		}
	}

	/**
	 * Maps the "tag" extra to a page index in the adapter's order: "streams" 0, "player" 1, "info"
	 * 2. Any other tag leaves the current page unchanged.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			final String tag = extras.getString("tag");
			if(tag.equals("streams")){
				viewPager.setCurrentItem(0);
			}
			else if(tag.equals("player")){
				viewPager.setCurrentItem(1);
			}
			else if(tag.equals("info")){
				viewPager.setCurrentItem(2);
			}
		}
	};
}
