package com.beldalor.grannysmithsbabymonitor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Relies on ChooseSideActivity having created the model before this activity starts.
 */
public class MonitorActivity extends Activity implements BabyMonitorView {
	
	private BabyMonitorModel _model;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitor);
	    setTitle( R.string.title_activity_monitor );
	}
	
	// Started after onCreate or onRestart
	@Override
	public void onStart() {
		super.onStart();
		// Fetched and re-bound on every start. The view is attached and the orientation is set
		// before start() runs.
		_model = BabyMonitorApplication.getInstance().getModel();
		_model.setBabyMonitorView( this );
		
		// Pass the current screen orientation to the model
		setOrientationInModel( getResources().getConfiguration().orientation );
		
		// Start the model
		_model.start();
	}
	
	// Passes the results of sub-activities on to the model.
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Results of intents the model launched through launchIntentForResult come back here.
		_model.onActivityResult( requestCode, resultCode, data );
	}
	
	private void setOrientationInModel( int orientation ) {
		_model.setViewOrientation( orientation );
	}

	// Called when the music button is clicked
	public void onToggleMusicButtonClicked( View v ) {
		_model.toggleMusic();
	}
	
	// Called when the phone button is clicked
	public void onTogglePhoneButtonClicked( View v ) {
		_model.togglePhone();
	}
	
	// Called when the baby image view is clicked
	public void onBabyImageViewClicked( View v ) {
		_model.increaseRotation();
	}
	
	// Called when the music gets turned on or off
	@Override
	public void musicStateChanged(boolean musicIsOn) {
    	ImageView musicStateImageView = (ImageView) findViewById( R.id.musicButtonImageView );
        int imageResourceID = musicIsOn ? R.raw.musicon : R.raw.musicoff;
        musicStateImageView.setImageResource( imageResourceID);
	}
	
	// Called when the phone gets turned on or off
	@Override
	public void phoneStateChanged(boolean phoneIsOn) {
    	ImageView phoneStateImageView = (ImageView) findViewById( R.id.phoneButtonImageView );
        int imageResourceID = phoneIsOn ? R.raw.phoneon : R.raw.phoneoff;
        phoneStateImageView.setImageResource( imageResourceID);
	}
	
	// Called when an image is received over the wire
	@Override
	public void imageReceived(Bitmap image) {
    	ImageView photoImageView = (ImageView) findViewById( R.id.photoImageView );
    	photoImageView.setImageBitmap( image );
	}
	
	// Called when the user presses the back button
	@Override
	public void onBackPressed() {
		// On the client side, record that this side disconnected first.
		if ( !_model.isServer() ) {
			_model.setThisSideDisconnectedFirst();
		}
		
		// Stopped before super.onBackPressed finishes the activity. Any result set through
		// setActivityResult goes back to ChooseSideActivity.
		_model.stop();
		
		super.onBackPressed();
	}
	
	// Launch an intent and get the result in the same class (this one).
	// This is a pass through function.
	@Override
	public void launchIntentForResult(Intent intent, int request_code) {
		startActivityForResult( intent, request_code );
	}
	
	// Cancel an intent
	@Override
	public void cancelIntent(int requestCode) {
		// Closes a sub-activity that was started with this same request code.
		finishActivity( requestCode );
	}
	
	// Finish this view
	@Override
	public void finishBabyMonitorView() {
		finish();
	}

	// Show a toast message to the user
	@Override
	public void showToast( String message, int length ) {
		Toast.makeText( getApplicationContext(), message, length ).show();
	}
	
	// Set the result code which will return to the parent activity
	@Override
	public void setActivityResult( int result ) {
    	// Takes effect only if called before the activity finishes.
    	setResult( result );
	}
}
