package com.beldalor.grannysmithsbabymonitor;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

/*
 * This activity supports the activity_disconnected_dialog Intent
 * 
 * This activity is displayed when the client or server disconnects.
 *
 * When requested, a disconnection sound is played in a loop while the dialog is visible.
 */
public class DisconnectedDialogActivity extends Activity {
	
	/**
	 * Launchers must supply this extra, because onStart reads getExtras() directly. A missing key
	 * reads as 0, which is REQUEST_PLAY_AUDIO.
	 */
	public static final String REQUEST_CODE_IDENTIFIER = "REQUEST_CODE"; 
	public static final int REQUEST_PLAY_AUDIO = 0;
	public static final int REQUEST_NO_AUDIO = 1;

    private MediaPlayer _player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disconnected_dialog);
		setTitle( R.string.disconnected );
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read in onStart so the sound restarts each time the dialog becomes visible again.
		int request_code = getIntent().getExtras().getInt(REQUEST_CODE_IDENTIFIER);
		if ( request_code == REQUEST_PLAY_AUDIO ) {
		    _player = MediaPlayer.create( getApplicationContext(), R.raw.disconnected );
		    _player.setLooping(true);
		    _player.start();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.disconnected_dialog, menu);
		return true;
	}
	
	@Override
	public void onStop() {
		// Pairs with onStart, so the sound plays only while the dialog is visible.
		if ( _player != null ) {
			_player.stop();
			_player.release();
			_player = null;
		}
		super.onStop();
	}

	// Called when the OK button is clicked
	public void onDisconnectedDialogOKButtonClicked( View v ) {
		finish();
	}
}
