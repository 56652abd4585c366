/*
 * Shows the options screen on the same layout as OTPMenuActivity, titled options_title and listing
 * the String[] in field y of the object that d.a returns. onCreate wires the list, registers for
 * notifications from the object c.a returns, and writes 1102 to B. Taps reach onMenuItemSelected,
 * which disables the list and reads the flags p, t, q and r on that object to map the tapped
 * position to an action. That action writes v, w, E or F and then starts another screen, calls
 * openSignature or shows the reactivate dialog. The reactivate dialog can also be opened from the
 * options menu, and update sends the user to EnterPinActivity on any notification.
 */
package com.fennevio.ia.token.generic.activity;

import android.app.AlertDialog;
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
 * Menu of available operations.
 *
 * layout/otp_menu.xml
 */
public class OptionsActivity extends GlobalActivity implements Observer {

	/**
	 * Set in onCreate. onMenuItemSelected disables it on each tap, while onResume and
	 * showReactivateDialog enable it again.
	 */
	ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.otp_menu);

			Object core;
			try {
				// Only here is the activity passed as the Context; later lookups of core pass
				// null.
				core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getMethod("a", Context.class).invoke(null, this);
			} catch (Throwable e) {
				throw e.getCause();
			}

			// Apply title font.
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setTypeface((Typeface) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
					.getField("G").get(core));
			// The layout is shared with OTPMenuActivity, so only the text set here tells the two
			// titles apart.
			titleTextView.setText(R.string.options_title);

			listView = (ListView) findViewById(android.R.id.list);

			// Entries come from y, whose length also sets the list height below. For example, 4
			// items of 48 px with 1 px dividers give 4*48 + 3*1 = 195 px.
			MenuListAdapter menuItemsListAdapter = new MenuListAdapter(this,
					(String[]) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
							.getField("y").get(core));

			listView.setAdapter(menuItemsListAdapter);

			listView.setOnItemClickListener(itemClickListener);

			// Set the list height dynamically to account for item height and dividers.
			Resources resources = getResources();
			int numberOfMenuItems = ((Object[]) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
					.getField("y").get(core)).length;
			int menuItemHeight = resources.getDimensionPixelSize(
					R.dimen.otp_menu_list_item_height);
			int dividerHeight = resources.getDimensionPixelSize(
					R.dimen.otp_menu_list_divider_height);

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
				Class.forName("com.telrinia.softtoken.ezid.http.e.c")
						.getMethod("addObserver", Observer.class).invoke(events, this);
			} catch (Throwable e) {
				throw e.getCause();
			}

			// B is written last, as in OTPMenuActivity, which stores 1101 instead.
			Class.forName("com.telrinia.softtoken.ezid.http.e.d")
					.getField("B").setInt(core, 1102);
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_options, menu);
		
		// Each id is removed and added again, so it appears exactly once, at the end, with its
		// label from resources.
		menu.removeItem(R.string.menu_item_id_otp_screen);
		menu.removeItem(R.string.menu_item_id_exit);
		
		menu.add(0, R.string.menu_item_id_otp_screen, 0, R.string.menu_item_label_otp_screen);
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
		    case R.string.menu_item_id_otp_screen:
				// Show OTP screen
		    	Object core;
		    	try {
		    		core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
		    				.getMethod("a", Context.class).invoke(null, new Object[] {null});
		    	} catch (Throwable e) {
		    		throw e.getCause();
		    	}
		    	// i runs only when k is null or has length zero, and always before
		    	// DisplayOTPActivity starts. A non-empty k skips the call.
		    	if (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("k").get(core) == null
		    			|| ((String) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
		    					.getField("k").get(core)).length() == 0) {
		    		try {
		    			Class.forName("com.telrinia.softtoken.ezid.http.e.d")
		    					.getMethod("i").invoke(core);
		    		} catch (Throwable e) {
		    			throw e.getCause();
		    		}
		    	}
				Intent startOTPActivity = 
						new Intent(this, DisplayOTPActivity.class);
				startActivity(startOTPActivity);
				this.finish();
				return true;
			case R.string.menu_item_id_reactivate:
				// Shows the Yes/No reactivation dialog without leaving this screen.
				showReactivateDialog(reactivateRequestCode);
				return true;
		    default:
		        return super.onOptionsItemSelected(item);
		    }
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	final private int reactivateRequestCode = 501;

	
	final void showReactivateDialog(int requestCode) {
		// Re-enable the list while the dialog is shown.
		listView.setEnabled(true);
		
		// setCancelable(false) stops Back presses and outside touches from dismissing the dialog.
		// It closes only through Yes (OptionsResetListener) or No (OptionsCancelListener), and
		// each listener is given this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Yes or No.
		builder.
			setTitle(R.string.alert_reactivate_token_title).
			setMessage(R.string.alert_reactivate_token_msg).
			setCancelable(false).
			setPositiveButton(R.string.button_yes, new OptionsResetListener(this)).
			setNeutralButton(R.string.button_no, new OptionsCancelListener(this));
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Starts the activation flow again.
	static void startReactivation(OptionsActivity activity) {
		// Finishing right after the start drops this screen from the back stack, so Back from
		// Activation1Activity does not return here.
		activity.startActivity(new Intent(activity, Activation1Activity.class));
		activity.finish();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Re-enable the list after a selection disabled it.
		listView.setEnabled(true);
	}

	/**
	 * Built during construction with this activity and attached to the list in onCreate.
	 */
	AdapterView.OnItemClickListener itemClickListener = new OptionsItemClickListener(this);

	// Handles a tap on the menu entry at the given position.
	static void onMenuItemSelected(OptionsActivity activity, int position) {
		try {
			activity.listView.setEnabled(false);
			// Position 0 is handled before the shift below, so it always opens TokenInfoActivity
			// whatever p and t hold.
			if (position == 0) {
				Object core;
				try {
					core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
							.getMethod("a", Context.class).invoke(null, new Object[] {null});
				} catch (Throwable e) {
					throw e.getCause();
				}
				// r runs only for a non-empty h, as in OTPMenuActivity. h is then read again, so
				// the code extra carries its value after r, or null when h is null.
				if (!TextUtils.isEmpty((CharSequence) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("h").get(core))) {
					try {
						Class.forName("com.telrinia.softtoken.ezid.http.e.d")
								.getMethod("r").invoke(core);
					} catch (Throwable e) {
						throw e.getCause();
					}
				}
				Intent intent = new Intent(activity, TokenInfoActivity.class);
				StringBuffer buffer = (StringBuffer) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("h").get(core);
				intent.putExtra("code", buffer != null ? buffer.toString() : null);
				activity.startActivity(intent);
				activity.finish();
				return;
			}
			Object core;
			try {
				core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getMethod("a", Context.class).invoke(null, new Object[] {null});
			} catch (Throwable e) {
				throw e.getCause();
			}
			// Positions shift by one when the first optional entry is not shown.
			switch (!Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("p").getBoolean(core)
					|| Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("t").getInt(core) == 1
					? position + 1 : position) {
			// With the shift, position 1 becomes case 2 and position 2 becomes case 3. Case 1 is
			// therefore reached only when p is true and t is not 1, and it sets v to 1 before
			// EnterPinActivity opens.
			case 1: {
				Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("v").setInt(core, 1);
				activity.startActivity(new Intent(activity, EnterPinActivity.class));
				activity.finish();
				return;
			}
			// Both branches set w to 900. With p true, v becomes 2 and EnterPinActivity opens.
			// With p false, i runs and DisplayOTPActivity opens directly.
			case 2: {
				if (Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("p").getBoolean(core)) {
					Class.forName("com.telrinia.softtoken.ezid.http.e.d")
							.getField("w").setInt(core, 900);
					Class.forName("com.telrinia.softtoken.ezid.http.e.d")
							.getField("v").setInt(core, 2);
					activity.startActivity(new Intent(activity, EnterPinActivity.class));
					activity.finish();
					break;
				}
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
			}
			case 3:
				// When q is true, the challenge screen opens directly if p is false. If p is true,
				// EnterPinActivity opens instead, with w set to 901 and v to 2. When q is false, r
				// decides between openSignature and the reactivate dialog.
				if (Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("q").getBoolean(core)) {
					if (!Class.forName("com.telrinia.softtoken.ezid.http.e.d")
							.getField("p").getBoolean(core)) {
						activity.startActivity(new Intent(activity, ChallengeActivity.class));
						activity.finish();
						break;
					}
					Class.forName("com.telrinia.softtoken.ezid.http.e.d")
							.getField("w").setInt(core, 901);
					Class.forName("com.telrinia.softtoken.ezid.http.e.d")
							.getField("v").setInt(core, 2);
					activity.startActivity(new Intent(activity, EnterPinActivity.class));
					activity.finish();
				} else {
					if (Class.forName("com.telrinia.softtoken.ezid.http.e.d")
							.getField("r").getBoolean(core)) {
						activity.openSignature();
						break;
					}
					activity.showReactivateDialog(activity.reactivateRequestCode);
				}
				return;
			// When q and r are both true, control goes to openSignature. When exactly one
			// is true, the reactivate dialog shows. When neither is true, nothing happens and the
			// list stays disabled until onResume.
			case 4:
				if (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("q").getBoolean(core)
						&& Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("r").getBoolean(core)) {
					activity.openSignature();
					break;
				}
				if (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("q").getBoolean(core)
						|| Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("r").getBoolean(core)) {
					activity.showReactivateDialog(activity.reactivateRequestCode);
				}
				return;
			// Case 5 acts only when q and r are both true. Otherwise it starts nothing and the
			// list stays disabled until onResume.
			case 5:
				if (Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("q").getBoolean(core)
						&& Class.forName("com.telrinia.softtoken.ezid.http.e.d").getField("r").getBoolean(core)) {
					activity.showReactivateDialog(activity.reactivateRequestCode);
				}
				break;
			default:
				break;
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}
	
	/**
	 * With p true, this routes through EnterPinActivity and leaves E and F untouched. With p
	 * false, E is emptied and F zeroed before SignatureActivity starts, in the same order
	 * OTPMenuActivity uses.
	 */
	final void openSignature() {
		try {
			Object core;
			try {
				core = Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getMethod("a", Context.class).invoke(null, new Object[] {null});
			} catch (Throwable e) {
				throw e.getCause();
			}

			if (Class.forName("com.telrinia.softtoken.ezid.http.e.d")
					.getField("p").getBoolean(core)) {
				// Each p-true path pairs v=2 with EnterPinActivity, and w tells the paths apart:
				// 900 from case 2, 901 from case 3 and 902 here.
				Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("w").setInt(core, 902);
				Class.forName("com.telrinia.softtoken.ezid.http.e.d")
						.getField("v").setInt(core, 2);
				Intent startTransactionActivity = 
						new Intent(this, EnterPinActivity.class);
				startActivity(startTransactionActivity);
				this.finish();
				return;
			}
			// Show transaction authentication flow. Replace current activity.
			((ArrayList) Class.forName("com.telrinia.softtoken.ezid.http.e.d")
					.getField("E").get(core)).clear();
			Class.forName("com.telrinia.softtoken.ezid.http.e.d")
					.getField("F").setInt(core, 0);

			Intent startTransactionActivity = 
					new Intent(this, SignatureActivity.class);
			startActivity(startTransactionActivity);
			this.finish();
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
	 * T is inferred as RuntimeException at each call site, so any Throwable leaves the calling
	 * method undeclared and unwrapped.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
