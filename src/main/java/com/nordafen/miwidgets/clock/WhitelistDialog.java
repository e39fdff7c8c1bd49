/*
 * Offers a dialog pointing the user to whitelist the app, shown only when ClockWidget supplies an
 * intent for that. Otherwise it turns off the "showWhitelistNotification" flag in the "main"
 * preference store. Both dialog buttons store the remind checkbox state into that same flag and
 * then dismiss. The whitelist button first tries to launch the intent.
 */
package com.nordafen.miwidgets.clock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nordafen.common.PreferenceStore;
import com.nordafen.miwidgets.clock.round.R;

public class WhitelistDialog extends AppCompatDialogFragment {


	public static void showIfNeeded(Context context, FragmentManager fm) {
		Intent i = ClockWidget.getWhitelistIntent(context);

		// A null intent means there is nothing to open, so the reminder flag is switched off
		// instead of showing the dialog.
		if ( i != null ) {
			// The tag check keeps a second copy of the dialog from opening while one is already
			// attached.
			if ( fm.findFragmentByTag("showWhitelistNotification") == null ) {
				new WhitelistDialog().show(fm,"showWhitelistNotification");
			}
		} else {
			SharedPreferences prefs = new PreferenceStore(context, "main").getPreferences();
			prefs.edit().putBoolean("showWhitelistNotification", false).apply();
		}
	}

	/**
	 * The inflated view is kept so that saveRemindSetting can read the checkbox later, from the
	 * click handlers.
	 */
	protected View view;	

	private void saveRemindSetting() {
		Context context;
		// Nothing is saved if the fragment has no context or if onCreateView has not yet set the
		// view.
		if ((context = getContext()) != null && view != null) {
			SharedPreferences prefs = new PreferenceStore(context, "main").getPreferences();
			CheckBox remindCheckBox = view.findViewById(R.id.remind);
			boolean remindChecked = remindCheckBox.isChecked();
			// A checked box keeps the flag true and an unchecked one turns it off, overwriting
			// whatever showIfNeeded stored.
			prefs.edit().putBoolean("showWhitelistNotification", remindChecked).apply();			
		}
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.clock_widget_activity_whitelist, container);
		TextView textView;
		textView = view.findViewById(R.id.text1);
		// LinkMovementMethod makes the links in both text views respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView = view.findViewById(R.id.text2);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		view.findViewById(R.id.whitelist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any Throwable from these two calls is swallowed, so the reminder setting is
				// still saved and dismiss() still runs.
				try {
					// The intent is fetched again at click time rather than reused from
					// showIfNeeded.
					Intent intent = ClockWidget.getWhitelistIntent(getContext());
					WhitelistDialog.this.startActivity(intent);
				} catch (Throwable t) {}
				saveRemindSetting();
				dismiss();
			}
		});
		view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRemindSetting();
				dismiss();
			}
		});
		return view;
	}

}
