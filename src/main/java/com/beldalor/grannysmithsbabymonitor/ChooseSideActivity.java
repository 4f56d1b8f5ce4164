package com.beldalor.grannysmithsbabymonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/*
 * This activity supports the activity_choose_side Intent
 * 
 * The user can choose to be either the parent or the baby.  If the user is the baby, he/she will
 * become the server side of the connection.  If the user is the parent, he/she will become the
 * client side of the connection.
 */
public class ChooseSideActivity extends Activity {

	/**
	 * Request codes that let onActivityResult tell a return from preferences from a return from
	 * the monitor.
	 */
	static final int LAUNCH_PREFERENCES = 0;
	static final int RUN_BABY_MONITOR = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_choose_side);
	    setTitle( R.string.title_activity_choose_side );
	    setGenderTheme();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.choose_side, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = false;
		// Handle item selection
		if (item.getItemId() == R.id.action_settings) {
			Intent intent = new Intent( getApplicationContext(), PreferencesActivity.class );
			startActivityForResult( intent, LAUNCH_PREFERENCES );
			rv = true;
		}
	    return rv;
	}
	
	/**
	 * A null or unrecognised gender value leaves every view unchanged, including the baby name.
	 */
	void setGenderTheme() {
		String baby_gender = BabyMonitorApplication.getInstance().getBabyGender();
		String boy_value = getResources().getString( R.string.baby_gender_boy_value );
		String girl_value = getResources().getString( R.string.baby_gender_girl_value );
	    int color;
	    int res;
	    if ( baby_gender != null ) {
	    	if ( baby_gender.equals( boy_value ) ) {
	    		color = getResources().getColor( R.color.boy_color );
	    		res = R.raw.babyboy;
	    	}
	    	else if ( baby_gender.equals( girl_value ) ) {
	    		color = getResources().getColor( R.color.girl_color );
	    		res = R.raw.babygirl;
	    	}
	    	else {
	    		// Returns before any view is touched, so the layout keeps its XML defaults.
	    		return;
	    	}
	    	TextView babyNameTextView = (TextView) findViewById( R.id.babyNameTextView );
	    	babyNameTextView.setTextColor( color );
	    	
	    	String babyName = BabyMonitorApplication.getInstance().getBabyName();
	    	babyNameTextView.setText( babyName );
	    	
	    	ImageView babyImage = (ImageView) findViewById( R.id.babyImageView );
	    	babyImage.setImageResource( res );
		    TextView minderTextView = (TextView) findViewById( R.id.minderCaption );
		    minderTextView.setTextColor( color );
	    }
	}
	 
	// This is called when an activity started for a result has finished.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch ( requestCode ) {
		case LAUNCH_PREFERENCES:
			setGenderTheme();
			break;
		case RUN_BABY_MONITOR:
		{
			// In all cases we destroy the model which was created.
			destroyModel();

			// The initial request code is never used, because the dialog starts only when a case
			// below sets showDialog.
			boolean showDialog = false;
		    int showDialogRequestCode = RESULT_FIRST_USER;

		    switch ( resultCode ) {
		    // The baby's device shows a silent dialog, and the parent's device plays the looping
		    // alarm.
		    case BabyMonitorView.RESULT_DISCONNECTED_WAS_SERVER:
		    	// This side was the server
		    	showDialog = true;
		    	showDialogRequestCode = DisconnectedDialogActivity.REQUEST_NO_AUDIO;
		    	break;
		    	
		    case BabyMonitorView.RESULT_DISCONNECTED_WAS_CLIENT:
		    	// This side was the client
		    	showDialog = true;
		    	showDialogRequestCode = DisconnectedDialogActivity.REQUEST_PLAY_AUDIO;
		    	break;
		    	
		    default:
		    	// No disconnection dialog is needed
		    	break;
		    }
		    
		    if ( showDialog ) {
				Intent showDisconnectedDialogIntent = new Intent( getApplicationContext(), DisconnectedDialogActivity.class );
				showDisconnectedDialogIntent.putExtra( DisconnectedDialogActivity.REQUEST_CODE_IDENTIFIER, showDialogRequestCode );
				// Started without a result, because the dialog only needs dismissing and sends
				// nothing back.
				startActivity( showDisconnectedDialogIntent );
		    }
		    break;
		}
		}
	}
	
	// Called when the baby button is clicked
	public void onChooseBabySideClicked( View v ) {
 		// The baby side is the server side of the connection.
 		createModel( true );		
	}
	
	// Called when the parent button is clicked
	public void onChooseMinderSideClicked( View v ) {
 		createModel( false );
	}
	
	/**
	 * The model must exist before MonitorActivity.onStart fetches it, so it is created before the
	 * intent is started.
	 */
	private void createModel( boolean isBaby ) {
		BabyMonitorApplication.getInstance().createModel( this, isBaby );
		Intent intent = new Intent( getApplicationContext(), MonitorActivity.class );
		// Instead of finishing this activity, we start for a result because we want to destroy the model when the monitor finishes
        startActivityForResult( intent, RUN_BABY_MONITOR );
	}
	
	private void destroyModel() {
		 BabyMonitorApplication.getInstance().destroyModel();
	}
}
