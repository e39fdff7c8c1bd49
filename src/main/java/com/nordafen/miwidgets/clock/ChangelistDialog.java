/*
 * Shows a one-button dialog whose body is the changelist string resource rendered from HTML. The
 * dialog is added to a fragment manager under the tag "appVersion", and only if no fragment with
 * that tag is already there.
 */
package com.nordafen.miwidgets.clock;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nordafen.miwidgets.clock.round.R;

public class ChangelistDialog extends AppCompatDialogFragment {

	public static void showIfNeeded(Context context, FragmentManager fm) {
		// The tag lookup keeps a second copy of the dialog from stacking on one that is already
		// attached under the same tag.
		if ( fm.findFragmentByTag("appVersion") == null ) {
			new ChangelistDialog().show(fm,"appVersion");
		}		
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // With no parent given, the root view's layout params are not resolved; the AlertDialog
        // builder hosts the view instead.
        View view = inflater.inflate(R.layout.clock_widget_activity_changelist,null);
        TextView textView = view.findViewById(R.id.text1);
        // Html.fromHtml turns the markup stored in the string resource into styled text before it
        // is shown.
        textView.setText(Html.fromHtml(context.getString(R.string.changelistMessage)));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialogClose,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    
}
