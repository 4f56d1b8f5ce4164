/*
 * Shows a waiting screen with an indeterminate progress spinner in the title bar.
 */
package com.beldalor.grannysmithsbabymonitor;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class WaitingForConnectionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, or Android throws.
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Set the layout
        setContentView(R.layout.activity_waiting_for_connection);
        
    	setProgressBarIndeterminateVisibility(true);
    	setTitle( R.string.waiting_for_connection );
    }
}
