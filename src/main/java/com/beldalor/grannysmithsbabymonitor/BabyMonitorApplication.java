/*
 * Holds a process-wide reference to itself, set in onCreate, plus the single BabyMonitorModel that
 * other code creates and destroys through it. At startup it writes resource defaults for any
 * missing gender or name preference, so getBabyName and getBabyGender return stored values
 * afterwards. Call createModel before getModel is used, and call destroyModel only while a model
 * exists.
 */
package com.beldalor.grannysmithsbabymonitor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BabyMonitorApplication extends Application {
	/**
	 * Null until onCreate runs.
	 */
	private static BabyMonitorApplication singleton;
	private BabyMonitorModel model;

	public static BabyMonitorApplication getInstance() {
		return singleton;
	}
	
	public BabyMonitorModel getModel() {
		return model;
	}
	
	/**
	 * Replaces any current model without stopping it.
	 */
	public void createModel( Context context, Boolean server ) {
		model = new BabyMonitorModel( context, server );
	}
	public void destroyModel() {
		// Throws NullPointerException if no model exists.
		model.stop();
		model = null;
	}
	
	@Override
	final public void onCreate() {
		super.onCreate();
		singleton = this;
		
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
	    
	    // Default the baby gender to boy if it isn't already set
	    String babyGender = sharedPrefs.getString( getResources().getString( R.string.baby_gender_key ), null );
        // Only a missing key gets the default; a stored empty string is kept.
        if ( babyGender == null ) {
	    	SharedPreferences.Editor ed = sharedPrefs.edit();
	    	ed.putString( getResources().getString( R.string.baby_gender_key ), getResources().getString( R.string.baby_gender_boy_value ) );
	    	ed.commit();
        }
        
	    // Default the baby name to whatever we have in the XML if it isn't already set.
	    String babyName = sharedPrefs.getString( getResources().getString( R.string.baby_name_key ), null );
        if ( babyName == null ) {
	    	SharedPreferences.Editor ed = sharedPrefs.edit();
	    	ed.putString( getResources().getString( R.string.baby_name_key ), getResources().getString( R.string.baby_name ) );
	    	ed.commit();
        }
	}
	
	public String getBabyName() {
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
	    // Null only if the key is absent, which onCreate prevents.
	    return sharedPrefs.getString( getResources().getString( R.string.baby_name_key ), null );
	}
	
	public String getBabyGender() {
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
	    return sharedPrefs.getString(getResources().getString( R.string.baby_gender_key ), null );
	}
}
