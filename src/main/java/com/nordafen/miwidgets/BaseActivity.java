/*
 * Lets other code subscribe to activity results instead of overriding the activity. Every
 * registered callback sees every result in the order it was registered, and a flag passed along
 * tells later callbacks whether an earlier one already handled the result.
 */
package com.nordafen.miwidgets;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands every activity result to the registered callbacks.
 */
public class BaseActivity extends AppCompatActivity {

    public interface ResultCallback {
        /**
         * consumed tells whether an earlier callback returned true for this result.
         */
        boolean onActivityResult(int requestCode, int resultCode, Intent data, boolean consumed);
    }

    private final List<ResultCallback> resultCallbacks = new ArrayList<ResultCallback>();

    public void addResultCallback(ResultCallback callback) {
        resultCallbacks.add(callback);
    }

    public void removeResultCallback(ResultCallback callback) {
        resultCallbacks.remove(callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean consumed = false;
        // Iterates over a copy so a callback may add or remove callbacks during dispatch. Every
        // callback runs even after one returns true, and once the flag is true it stays true: if A
        // returns true and B returns false, B still sees true.
        for (ResultCallback callback : new ArrayList<ResultCallback>(resultCallbacks)) {
            consumed = callback.onActivityResult(requestCode, resultCode, data, consumed) || consumed;
        }
    }

    public void showMessage(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
    }
}
