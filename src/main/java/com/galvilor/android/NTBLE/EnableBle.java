/*
 * Turns the Bluetooth adapter on as the activity is created, then a background thread waits until
 * the adapter reports enabled and finishes the activity with RESULT_OK. onCreate must run before
 * onStart, because the thread reads the adapter field that onCreate fills in.
 */
package com.galvilor.android.NTBLE;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class EnableBle extends Activity{
	private BluetoothAdapter mBluetoothAdapterA = null;
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        requestWindowFeature(Window.FEATURE_NO_TITLE); 
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        setContentView(R.layout.enableble);
	        
	        mBluetoothAdapterA = BluetoothAdapter.getDefaultAdapter();
		    // enable() only starts switching the adapter on, and isEnabled can stay false for a
		    // while afterwards, so the wait is done on a separate thread rather than here.
		    mBluetoothAdapterA.enable();
		    
	  }
	  
	  private EnaBTThread mEnaBTThread;
	  @Override
	  public void onStart() {
		  super.onStart();
	        // Every onStart replaces any earlier waiter with a new thread, so coming back to the
	        // activity starts a fresh wait on the adapter.
	        if (mEnaBTThread != null) {
	        	mEnaBTThread.cancel(); 
	        	mEnaBTThread = null;}
	        if (mEnaBTThread == null) {
	        		mEnaBTThread = new EnaBTThread();
	        		mEnaBTThread.start(); }
	  }
	  
	  
	  // Waits until the adapter is on, then returns RESULT_OK and closes the activity
	  private class EnaBTThread extends Thread {

		  public EnaBTThread() { }
		  public void run() {
			  
			  while (mBluetoothAdapterA.isEnabled() == false){}
			  Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		      discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);  
		      
		      Intent returnIntent = new Intent();  
			  setResult(RESULT_OK,returnIntent);  			  
			  finish(); 
		}
		
		public void cancel() { }

		}
	
}
