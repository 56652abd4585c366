/*
 * Shows a menu screen listing the String[] in field z of the object that d.a returns, and sends
 * each tap to another screen. onCreate fetches that object, styles the title with its field G,
 * sizes the list to fit z, registers this activity as an observer with the object c.a returns, and
 * writes 1101 to B. A tap reaches onMenuItemSelected through itemClickListener. That method
 * disables the list, writes w and in some branches E and F, starts the next activity and finishes
 * this one. Any observer notification sends the user to EnterPinActivity instead.
 */
package com.fennevio.ia.token.generic.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinia.softtoken.ezid.http.adapter.MenuListAdapter;
import com.fennevio.ia.token.generic.GlobalActivity;
import com.fennevio.ia.token.generic.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * layout/otp_menu.xml
 */
public class OTPMenuActivity extends GlobalActivity implements Observer {

	/**
	 * Assigned in onCreate. onMenuItemSelected disables it on each tap and onResume enables it
	 * again.
	 */
	ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.otp_menu);

			Object core;
			try {
				// Only this call passes the activity as the Context; every later lookup of
				// core in this class passes null.
				core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getMethod("a", Context.class).invoke(null, this);
			} catch (Throwable e) {
				// invoke wraps an exception thrown by the called method in
				// InvocationTargetException, so rethrowing the cause hands the outer catch the
				// method's own exception.
				throw e.getCause();
			}

			// Apply font to title.
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			// G is cast to Typeface, so it must hold a Typeface for the title styling to succeed.
			titleTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
					.getField("G").get(core));

			listView = (ListView) findViewById(android.R.id.list);

			MenuListAdapter menuItemsListAdapter = new MenuListAdapter(this,
					(String[]) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
							.getField("z").get(core));

			listView.setAdapter(menuItemsListAdapter);

			listView.setOnItemClickListener(itemClickListener);

			// Set the list height dynamically to account for item height and dividers.
			Resources resources = getResources();
			int numberOfMenuItems = ((Object[]) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
					.getField("z").get(core)).length;
			int menuItemHeight = resources.getDimensionPixelSize(
					R.dimen.otp_menu_list_item_height);
			int dividerHeight = resources.getDimensionPixelSize(
					R.dimen.otp_menu_list_divider_height);

			// The height is item height times the count, plus one divider between each pair of
			// rows. For example, 3 items of 48 px with 1 px dividers give 3*48 + 2*1 = 146 px.
			listView.getLayoutParams().height = menuItemHeight * numberOfMenuItems
					+ (numberOfMenuItems - 1) * dividerHeight;
			// -1 because no divider on last element of list.

			// Start listening for app-wide events.
			Object events;
			try {
				events = Class.forName("com.telrinia.softtoken.ezid.http.e.c")
						.getMethod("a").invoke(null);
			} catch (Throwable e) {
				throw e.getCause();
			}
			try {
				// After this registration, every notification from the object that c.a returned
				// calls update, which leaves this screen.
				Class.forName("com.telrinia.softtoken.ezid.http.e.c")
						.getMethod("addObserver", Observer.class).invoke(events, this);
			} catch (Throwable e) {
				throw e.getCause();
			}

			// B is written only after every earlier step has succeeded. OptionsActivity writes
			// 1102 at the same point.
			Class.forName("com.telrinia.softtoken.ezid.http.e.d")
					.getField("B").setInt(core, 1101);
		} catch (Throwable undeclared) {
			// sneakyThrow lets checked exceptions from the reflective calls leave onCreate without
			// being declared or wrapped.
			throw sneakyThrow(undeclared);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_otp_menu, menu);
		
		// Removing these ids and adding them again leaves each entry exactly once, at the end,
		// with its label from resources, whether or not the inflated menu already held it.
		menu.removeItem(R.string.menu_item_id_options);
		menu.removeItem(R.string.menu_item_id_exit);
		
		menu.add(0, R.string.menu_item_id_options, 0, R.string.menu_item_label_options);
		menu.add(0, R.string.menu_item_id_exit, 0, R.string.menu_item_label_exit);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
		    // Handle item selection
		    switch (item.getItemId()) {
		    case R.string.menu_item_id_exit:
		        // Exit app.
		        exitApplication(); 
		        return true;
		    case R.string.menu_item_id_options:
				// Show options menu
		    	Object core;
		    	try {
		    		core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
		    				.getMethod("a", Context.class).invoke(null, new Object[] {null});
		    	} catch (Throwable e) {
		    		throw e.getCause();
		    	}
		    	// TextUtils.isEmpty treats null and empty alike, so r runs only when h holds at
		    	// least one character. OptionsActivity then opens and this screen finishes.
		    	if (!TextUtils.isEmpty((CharSequence) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
		    			.getField("h").get(core))) {
		    		try {
		    			Class.forName("com.telrinia.softtoken.ezid.http.e.d")
		    					.getMethod("r").invoke(core);
		    		} catch (Throwable e) {
		    			throw e.getCause();
		    		}
		    	}
				Intent startOptionsActivity = 
						new Intent(this, OptionsActivity.class);
				startActivity(startOptionsActivity);
				this.finish();
				return true;
		    default:
		        return super.onOptionsItemSelected(item);
		    }
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enable the list after a selection disabled it.
		listView.setEnabled(true);
	}



	AdapterView.OnItemClickListener itemClickListener = new OtpMenuItemClickListener(this);

	// Handles a tap on the menu entry at the given position.
	static void onMenuItemSelected(OTPMenuActivity activity, int position) {
		try {
			// Disabling the list first makes further taps do nothing until onResume enables it
			// again.
			activity.listView.setEnabled(false);
			Object core;
			try {
				core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getMethod("a", Context.class).invoke(null, new Object[] {null});
			} catch (Throwable e) {
				throw e.getCause();
			}
			switch (position) {
			case 0:
				// w is set to 900 and i runs before DisplayOTPActivity starts. If i throws, no
				// activity starts and the list stays disabled.
				Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("w").setInt(core, 900);
				try {
					Class.forName("com.telrinia.softtoken.ezid.http.e.d")
							.getMethod("i").invoke(core);
				} catch (Throwable e) {
					throw e.getCause();
				}
				activity.startActivity(new Intent(activity, DisplayOTPActivity.class));
				activity.finish();
				return;
			case 1:
				// When q is true, the challenge screen opens with w at 901. Otherwise control
				// falls to the signature steps below.
				if (Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("q").getBoolean(core)) {
					Class.forName("com.telrinia.softtoken.ezid.http.e.d")
							.getField("w").setInt(core, 901);
					activity.startActivity(new Intent(activity, ChallengeActivity.class));
					activity.finish();
					break;
				}
				// E is emptied and F is zeroed before SignatureActivity starts.
				// OptionsActivity.openSignature uses the same order.
				Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("w").setInt(core, 902);
				((ArrayList) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("E").get(core)).clear();
				Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("F").setInt(core, 0);
				activity.startActivity(new Intent(activity, SignatureActivity.class));
				activity.finish();
				return;
			case 2:
				// These are the same steps as the q-false branch of case 1, taken without checking
				// q.
				Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("w").setInt(core, 902);
				((ArrayList) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("E").get(core)).clear();
				Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("F").setInt(core, 0);
				activity.startActivity(new Intent(activity, SignatureActivity.class));
				activity.finish();
				break;
			default:
				break;
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}


	/**
	 * Whatever data holds, each notification replaces this screen with EnterPinActivity.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Return to the enter PIN screen.
		Intent startEnterPinActivity = 
				new Intent(this, EnterPinActivity.class);
		startActivity(startEnterPinActivity);
		this.finish();
	}

	/**
	 * T is inferred as RuntimeException at each call site, so the unchecked cast lets any
	 * Throwable pass without being declared. The return type only lets callers write throw
	 * sneakyThrow(...), so the compiler sees the path end there.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
