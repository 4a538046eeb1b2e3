/*
 * Drives an RGB lamp over a Bluetooth link from one screen, and checks a web page for a newer app
 * release in the background. Slider and button input updates shared colour and command fields. A
 * repeating 50 ms main-thread tick turns those fields into 10-byte frames through Out_Stander_Cmd
 * and BluetoothControlService, resends queued commands until the lamp replies, and runs
 * auto-connect, exit-timeout and hourly-clock chores. Replies come back through mHandler into
 * RecDataDecord, which clears the pending command and moves device values into the sliders and
 * timer fields. setupChat must run before the tick, the listeners and mChatService are used, and
 * it runs only once Bluetooth is on.
 */
package com.galvilor.android.NTBLE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * All fields are read and written on the main thread, except the update-page fields, which
 * WebSiteConnect fills on its own thread before it posts to CWHandler.
 */
public class BluetoothControl extends Activity {
    // Debugging
    private static final String TAG = "BluetoothChat";
    /**
     * When true, every lifecycle callback writes a log line tagged with TAG.
     */
    private static final boolean D = true;
    // Message types sent from the BluetoothControlService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    /**
     * Used only as a menu item ID in onCreateOptionsMenu and onOptionsItemSelected. It shares the
     * value 5 with MESSAGE_TOAST, but the two are matched in different switch statements, so they
     * do not collide.
     */
    public static final int LIGHT_MESSAGE = 5;
    // Key names received from the BluetoothControlService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Request code for the EnableBle activity started from onStart; its result leads to setupChat
     * or to finish.
     */
    private static final int REQUEST_AUTOEBT = 3;
    /**
     * Items in CHANGE_MENU_GROUP are hidden by onPrepareOptionsMenu while ConnectOK is false, so
     * rename, timers and lamp info can only be opened with a live link.
     */
    public static final int NOMAL_MENU_GROUP = 1;
    public static final int CHANGE_MENU_GROUP = 2;
    public static final int SOFTWARE_SETTING = 6;
    public static final int SOFTWARE_UPDATE = 7;
    public static final int TIMEONSET_ID = 4;
    public static final int NOMAL_MENU_ID = 1;
    public static final int CHANGE_MENU_ID = 2;
    public static final int TIMEOFFSET_ID = 3;
    public static final int SELECT_BACKGROUND = 8;
    /**
     * Activity request codes, despite the RESULT_ prefix, matched in onActivityResult beside
     * REQUEST_CONNECT_DEVICE (1) and REQUEST_AUTOEBT (3).
     */
    private static final int RESULT_LOAD_IMAGE = 4;
    private static final int RESULT_SETTING = 5;
    /**
     * SharedPreferences file that holds user-chosen lamp names, one entry per lamp keyed by its
     * MAC address.
     */
    public static final String NTBLERENAM = "NTBLENAMES";
    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothControlService mChatService = null;
    // Layout Views
    private TextView mTitle;
    private TextView AlarmMessageTitle;
    private ImageView ColorMax;
    private TextView RValueDis;
    private TextView GValueDis;
    private TextView BValueDis;
    private SeekBar S_RedColor;
    private SeekBar S_GreenColor;
    private SeekBar S_BlueColor;
    private Button Menu_Buttom;
    private Button LightIncrese;
    private Button LightDecrese;
    private Button PowerControl;
    private LinearLayout layout;
    private Button Soft_Mode;
    private Button Nature_Mode;
    private Button Bright_Mode;
    private Button Magic_Mode;
    private Button Recent_Mode;
    private Button Save_Mode;
    private ImageView ConnectState;
    /**
     * Name returned by the device list, shown in the title once MESSAGE_DEVICE_NAME arrives and
     * used to prefill the rename dialog.
     */
    private String LastCDevicename;
    /**
     * Address of the connection attempt in progress, reused by the retry button of the timeout
     * dialog.
     */
    private String NowCDeviceMacAddr;
    /**
     * Loaded from preferences with the default "NONE"; BluetoothAdapter.checkBluetoothAddress
     * rejects that default, so auto-connect then falls back to the device list.
     */
    public static String LastDeviceMacAddr;
    private String DeviceNewName;
    private String DeviceNewCode;

    /**
     * Picture path for the screen background, or "NONE" when none has been chosen; persisted under
     * "BackGroundPathSet".
     */
    private String BackgroundPath;
    /**
     * A single Toast reused by showTextToast, so a new message replaces the visible text instead
     * of queuing behind it.
     */
    private Toast toast = null;

    public static final String PREFS_NAME = "NTBLEConfig";
    /**
     * These three flags are overwritten from preferences in every onCreate, so their initial
     * values only matter if the stored keys are absent.
     */
    public static boolean AutoConnectEN = false;
    public static boolean ExitCloseBLE = false;
    public static boolean IsUpdateCheck = true;
    /**
     * Screen size in pixels, read in onCreate before SetBackGround because calculateInSampleSize
     * scales the background to it.
     */
    private int ScreenWidth = 0;
    private int ScreenHeight = 0;

    /**
     * Current red, green and blue slider positions, each 0 to 255, written by the slider listeners
     * and read by senddatacp on every tick.
     */
    private int[] Set_Color_table = new int[3];
    /**
     * Colour last seen by senddatacp; a mismatch with Set_Color_table is what triggers a colour
     * frame.
     */
    private int[] cp_Last_Color_table = new int[3];

    /**
     * Set when the lamp reports a colour, so the slider change that follows is shown locally but
     * not sent back to the lamp.
     */
    private boolean IsSetColorByDevice = false;

    /**
     * Command codes serve three roles: the pending value in SendSwitch, the command byte of the
     * outgoing frame, and the first element of the reply matched in RecDataDecord.
     */
    private static final int MAGIC_MODE_ON = 7;
    private static final int SAVE_NOW_COLOR = 9;
    private static final int RENAME_DEVICE = 10;

    private static final int SET_ON_TIME = 12;
    private static final int SET_OFF_TIME = 13;
    private static final int ON_TIME_CANCEL = 15;
    private static final int OFF_TIME_CANCEL = 14;
    private static final int RECENT_COLOR = 32;
    private static final int SYSTEM_MESSAGE = 36;
    private static final int FIRST_CONNECT = 37;
    private static final int SETDEFAULT_COLOR = 38;
    private static final int REV_DEVICE_COLOR = 49;
    private static final int TEMP_ALARM = 48;
    /**
     * Shared 10-byte frame buffer that Out_Stander_Cmd fills completely before every write.
     */
    private byte[] sendCMDtab = new byte[10];
    /**
     * Tick counter for the 1-second chores (auto-connect and the exit-press window). onKeyDown
     * resets it so the window starts at the first back press.
     */
    private int TimeDevCount = 0;
    /**
     * Counts ticks toward the periodic clock update; 1200 ticks of 50 ms make 60 seconds.
     */
    private int TimeDevCount_min = 0;
    /**
     * Gates the resend block; TCP_SEND sets it to 1 so the very next tick sends.
     */
    private int TimeDevCount_100ms = 0;

    /**
     * Lamp clock as hour and minute, filled only by a SYSTEM_MESSAGE reply and shown in
     * LightMessageShow.
     */
    private int[] DeviceRealTime = new int[2];
    private int[] TimeDS = new int[2];//定时关灯时间
    /**
     * Whether the lamp reports an active off-timer; changed only by device replies, never directly
     * by the dialogs.
     */
    private boolean TimeDS_Flag = false;
    private int[] TimeOnDS = new int[2];//定时开灯时间
    private boolean TimeOnDS_Flag = false;
    /**
     * Raw temperature byte from a SYSTEM_MESSAGE reply, used as an index into the 256-entry
     * N_R_Tab, so it must stay within 0 to 255.
     */
    private int PupTemp = 0;
    // Raw temperature reading (0~255) -> degrees Celsius
    private final int[] N_R_Tab = new int[] {
            0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
            0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
            0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
            0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,
            2,2,3,3,3,4,4,5,5,5,6,6,7,7,7,8,
            8,9,9,9,10,10,10,11,11,11,12,12,13,13,13,14,
            14,14,15,15,15,16,16,16,17,17,17,18,18,19,19,19,
            20,20,20,21,21,21,22,22,22,23,23,23,24,24,24,25,
            25,26,26,26,27,27,27,28,28,28,29,29,30,30,30,31,
            31,31,32,32,33,33,33,34,34,35,35,35,36,36,37,37,
            37,38,38,39,39,39,40,40,41,41,42,42,43,43,43,44,
            44,45,45,46,46,47,47,48,48,49,49,50,50,51,51,52,
            52,53,53,54,55,55,56,56,57,58,59,59,60,61,61,62,
            63,63,64,65,66,66,67,68,69,70,71,72,73,74,75,76,
            77,78,79,80,81,83,84,85,87,88,90,92,93,95,97,100,
            100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100};
    /**
     * Command waiting for a reply from the lamp, or 0 when nothing is pending. The tick resends
     * it, and a matching reply or the timeout clears it.
     */
    private int SendSwitch = 0;
    /**
     * Ticks since the last TCP_SEND. Frames go out while it is below 6, the timeout fires at 10,
     * and 20 marks an aborted send while disconnected.
     */
    private int TCPTryTimes = 0;
    /**
     * Preset colour carried by a SETDEFAULT_COLOR frame, loaded by the preset-mode buttons.
     */
    private int[] DefaultSetColor = new int[3];
    /**
     * Set on STATE_CONNECTING so that the next STATE_LISTEN shows the timeout dialog once, then
     * cleared again.
     */
    private boolean BeenConnected = false;
	
	/**
	 * Makes the auto-connect or device-list step run only on the first 1-second tick after
	 * setupChat.
	 */
	private boolean FirstStartFlag = true;
	/**
	 * True between the first and second back press; the 1-second tick clears it, which limits the
	 * window for the second press.
	 */
	private boolean FirstExitPress = false;
	/**
	 * True only while the service reports STATE_CONNECTED. It gates the lamp menu group, the clock
	 * update and the resend block.
	 */
	private boolean ConnectOK = false;
		
	private int System_Hour = 0;
    private int System_Min = 0;
    private int System_Sec = 0;
	
	/**
	 * 0 while the primary update page is in use, 1 after CWHandler has switched to the backup
	 * page. Every new check resets it to 0.
	 */
	private int ConnectOtherWeb = 0;
    
    /**
     * Update details parsed by WebSiteConnect on its thread and shown by UpdateMessageShow after
     * CWHandler gets MSG_SUCCESS.
     */
    private String AppNameStr = null;
    private String AppVersionStr = null;
    private String AppBuildStr =null;
    private String AppSizeStr =null;
    private String AppTipsStr =null;
    private String DownloadURLStr =null;

    /**
     * Set to 1 by streampost when the download throws. WebSiteConnect reads it to decide whether
     * to parse.
     */
    private int ErrorConnectWeb = 0;
    private int ErrorGetMessage = 0;
    /**
     * True only for a check the user started from settings. Only then do the failure and
     * up-to-date outcomes show a toast; automatic checks stay silent.
     */
    private boolean UpdateCheckRS = false;

    /**
     * Compared, ignoring case, with the Version tag of the update page to decide between
     * MSG_NOCHANGE and MSG_SUCCESS.
     */
    public static final String ThisVersionStr = "4.0.4" ;
	
	/**
	 * Outcomes that WebSiteConnect posts to CWHandler.
	 */
	private static final int MSG_SUCCESS = 0;
    private static final int MSG_FAILURE = 1;
    private static final int MSG_NOCHANGE = 2;
    
    /**
     * The primary page is fetched first; streampost uses the backup only when ConnectOtherWeb is
     * 1.
     */
    String URL_ADDRES="https://update.example/UpdateMessage.html";
    String URL_ADDRESBackup="https://update-backup.example/UpdateMessage.html";
    /**
     * Page text built up by streampost, or the exception message when the fetch fails.
     */
    String URL_DATA=null;  

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(D) Log.e(TAG, "+++ ON CREATE +++");

        // Restores the options saved by the settings screen and by earlier sessions.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        AutoConnectEN = settings.getBoolean("AutoConnect", false);
        ExitCloseBLE = settings.getBoolean("ExitWithBLEOff", false);
        IsUpdateCheck = settings.getBoolean("IsAutoUpdate", true);
        // The key "LaseDeviceMac" must match the key written in mHandler on STATE_CONNECTED, or
        // auto-connect never finds the saved lamp.
        LastDeviceMacAddr = settings.getString("LaseDeviceMac", "NONE");
        BackgroundPath = settings.getString("BackGroundPathSet", "NONE");

            /*得到当前屏幕的尺寸*/
        DisplayMetrics dm = new DisplayMetrics();
        // Screen size must be known before SetBackGround runs, because the decode sample size is
        // computed from it.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ScreenWidth = dm.widthPixels;
        ScreenHeight = dm.heightPixels;

        // Set up the window layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is inflated by hand so SetBackGround can put the picture on it before
        // setContentView attaches it.
        layout = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
        SetBackGround();
        this.setContentView(layout);

        mTitle = (TextView) findViewById(R.id.title_right_text);
        AlarmMessageTitle = (TextView) findViewById(R.id.alarmmessage);
        ColorMax=(ImageView)findViewById(R.id.colorcmbs);
        RValueDis=(TextView)findViewById(R.id.title_redclass);
        GValueDis=(TextView)findViewById(R.id.title_greenclass);
        BValueDis=(TextView)findViewById(R.id.title_blueclass);
        S_RedColor=(SeekBar)findViewById(R.id.redseekBar);
        S_GreenColor=(SeekBar)findViewById(R.id.greenseekBar);
        S_BlueColor=(SeekBar)findViewById(R.id.blueseekBar);
        Menu_Buttom=(Button)findViewById(R.id.menubuttom);
        LightIncrese=(Button)findViewById(R.id.button8);
        LightDecrese=(Button)findViewById(R.id.button7);
        PowerControl=(Button)findViewById(R.id.button6);
        Soft_Mode=(Button)findViewById(R.id.button1);
        Nature_Mode=(Button)findViewById(R.id.button_send);
        Bright_Mode=(Button)findViewById(R.id.button2);
        Magic_Mode=(Button)findViewById(R.id.button3);
        Recent_Mode=(Button)findViewById(R.id.button4);
        Save_Mode=(Button)findViewById(R.id.button5);
        ConnectState=(ImageView)findViewById(R.id.connetstate);
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Calling finish inside onCreate skips onStart, which would otherwise call isEnabled
            // on the null adapter.
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
    }

    @SuppressLint("NewApi")
	@Override
    public void onStart() {
        super.onStart();
        if(D) Log.e(TAG, "++ ON START ++");

        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            // Bluetooth is switched on through the EnableBle activity; a RESULT_OK for
            // REQUEST_AUTOEBT then calls setupChat in onActivityResult.
            Intent enableIntent = new Intent(this, EnableBle.class);
            startActivityForResult(enableIntent, REQUEST_AUTOEBT);
            // Otherwise, setup the chat session
        } else {
            // The null check keeps the listeners, the tick and the service from being set up twice
            // across stop/start cycles.
            if (mChatService == null) setupChat();

        }
    }
    
    /**
     * Called on every tick. It sends the slider colour to the lamp only when some channel has
     * changed since the last call, so holding a slider still sends nothing.
     */
    public void senddatacp()
    {
    	int i;
    	boolean DataChange = false;
    	// Copies each changed channel into cp_Last_Color_table, so the same change is never picked
    	// up on the next tick.
    	for(i = 0 ; i < 3 ; i++)
    	{
    		if(cp_Last_Color_table[i] != Set_Color_table[i])
    		{
    			cp_Last_Color_table[i] = Set_Color_table[i];
    			DataChange = true;
    		}
    	}
        if(DataChange)
        {

        	// Builds an opaque ARGB colour for the preview swatch. Example: R=255, G=128, B=0
        	// gives 0xFF000000 + 0xFF0000 + 0x8000 + 0 = 0xFFFF8000.
        	ColorMax.setBackgroundColor(0xFF000000 + Set_Color_table[0]*0x10000 + Set_Color_table[1]*0x100 + Set_Color_table[2]);
        	// A change caused by the lamp's own report is not sent back. The flag is consumed
        	// here, so the next change the user makes is sent again.
        	if(!IsSetColorByDevice)
        	{
    			Out_Stander_Cmd(2 , Set_Color_table[0],Set_Color_table[1],Set_Color_table[2],0,0);
        		// An all-zero colour is sent three times in total rather than once.
        		if((Set_Color_table[0] == 0)&&(Set_Color_table[1] == 0)&&(Set_Color_table[2] == 0))
    			{
        		    Out_Stander_Cmd(2 , Set_Color_table[0],Set_Color_table[1],Set_Color_table[2],0,0);
    			    Out_Stander_Cmd(2 , Set_Color_table[0],Set_Color_table[1],Set_Color_table[2],0,0);
    			}
        	}
        	else IsSetColorByDevice = false;
        }
    }

    
  /**
   * Exit needs two back presses within about one second. The first shows a toast and arms
   * FirstExitPress; the tick clears it after 20 ticks.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event){
      //按下KEYCODE_BACK
      if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0)
      {
    	  // Restarts the 20-tick window from this press, so the second press always gets the full
    	  // second.
    	  TimeDevCount = 0;
    	  if(!FirstExitPress)
    	  {
    		  FirstExitPress = true;
              showTextToast("再按一次退出控制");//再按一次退出控制
    	  }
    	  else
    	  {
    		  // The tick is stopped before the process is killed, optionally turning Bluetooth off
    		  // first when the user has enabled that setting.
    		  sendcontrol.removeCallbacks(runnable);
    		  if(ExitCloseBLE) mBluetoothAdapter.disable();
        	  android.os.Process.killProcess(android.os.Process.myPid());
    	  }
      }
      return false;
  }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if(D) Log.e(TAG, "+ ON RESUME +");

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mChatService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mChatService.getState() == BluetoothControlService.STATE_NONE) {
                // Start the Bluetooth chat services
                mChatService.start();
            }
        }
    }

    /**
     * Runs once Bluetooth is on. It starts the tick, may start an update check, wires every
     * control to the shared fields or to TCP_SEND, and creates the service last.
     */
    @SuppressLint("NewApi")
	private void setupChat() {
        Log.d(TAG, "setupChat()");
        // The first tick runs 50 ms later on this same main thread, after setupChat has returned,
        // so mChatService is assigned before the tick uses it.
        sendcontrol.postDelayed(runnable, 50);
		// Automatic update check, started only when enabled in settings and some network is
		// connected; it always begins with the primary page.
		if(IsUpdateCheck && isNetworkAvailable(this))
		{
			ConnectOtherWeb = 0;
			MyWebSiteConnect = new WebSiteConnect();                
			MyWebSiteConnect.start();
		}
        S_RedColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Shows the level as a whole percentage of 255. Example: progress 128 gives
                // 12800/255 = 50 after integer division, and 255 gives 100.
                RValueDis.setText("红光亮度：" + progress*100/255 + "%");
                Set_Color_table[0] = progress;
            }

        });

        S_GreenColor.setOnSeekBarChangeListener(new 
        SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                GValueDis.setText("绿光亮度：" + progress*100/255 + "%");
                Set_Color_table[1] = progress;
            }

        });

        S_BlueColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                BValueDis.setText("蓝光亮度：" + progress*100/255 + "%");
                Set_Color_table[2] = progress;
            }

        });

        // The on-screen menu button opens the same options menu as the hardware key.
        Menu_Buttom.setOnClickListener(new OnClickListener() {
           public void onClick(View v) {
      	   openOptionsMenu();
           }
        });
          
        LightIncrese.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
           // The brightness and power buttons send their command byte once, straight away, with
           // zero data. They are not queued through TCP_SEND, so there is no retry or timeout.
           Out_Stander_Cmd(39 , 0,0,0,0,0);
          }
        });
        
        LightDecrese.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
             Out_Stander_Cmd(40 , 0,0,0,0,0);
          }
        });
        
        PowerControl.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
             Out_Stander_Cmd(1 , 0,0,0,0,0);
          }
        });
        
        // Preset buttons only load DefaultSetColor and queue SETDEFAULT_COLOR. The sliders move
        // only when the lamp replies, through RecDataDecord.
        Soft_Mode.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
              DefaultSetColor[0] = 223;
        	  DefaultSetColor[1] = 189;
        	  DefaultSetColor[2] = 216;
              TCP_SEND(SETDEFAULT_COLOR);
            }
        });

        Nature_Mode.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DefaultSetColor[0] = 255;
                DefaultSetColor[1] = 189;
                DefaultSetColor[2] = 0;
                TCP_SEND(SETDEFAULT_COLOR);
            }
        });

        Bright_Mode.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DefaultSetColor[0] = 255;
                DefaultSetColor[1] = 255;
                DefaultSetColor[2] = 255;
                TCP_SEND(SETDEFAULT_COLOR);
            }
        });
        
        // Magic, recent-colour and save buttons queue a command with no data; success or failure
        // is reported when the lamp replies or the timeout fires.
        Magic_Mode.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TCP_SEND(MAGIC_MODE_ON);
            }
        });

        Recent_Mode.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TCP_SEND(RECENT_COLOR);
            }
        });

        Save_Mode.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TCP_SEND(SAVE_NOW_COLOR);
            }
        });

        // Initialize the BluetoothControlService to perform bluetooth connections
        mChatService = new BluetoothControlService(this, mHandler);

    }
    
    /**
     * Moving the sliders fires their listeners, which update the labels and Set_Color_table;
     * senddatacp then sees the change on its next tick.
     */
    public void SetNewColor(int RColor,int GColor,int BColor)
    {
    	S_RedColor.setProgress(RColor);
    	S_GreenColor.setProgress(GColor); 
    	S_BlueColor.setProgress(BColor); 
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if(D) Log.e(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        if(D) Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the 50 ms tick so it does not keep posting itself after the activity is gone.
        sendcontrol.removeCallbacks(runnable);
        // Stop the Bluetooth chat services
        if (mChatService != null) mChatService.stop();
        if(D) Log.e(TAG, "--- ON DESTROY ---");
    }

    /**
     * Writes the shared frame buffer to the link, or only shows a "not connected" toast when the
     * service is not in STATE_CONNECTED.
     */
    @SuppressLint("NewApi")
	private void sendcmdout() {
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != BluetoothControlService.STATE_CONNECTED) {
        	showTextToast("你还没有连接你的灯");
            return;
        }
        mChatService.write(sendCMDtab);
    }
    
    /**
     * Builds the fixed 10-byte frame 'N','T',6, command, five data bytes, 'E' and sends it at
     * once. Example: Out_Stander_Cmd(2, 255, 0, 0, 0, 0) gives N T 06 02 FF 00 00 00 00 E.
     */
    private void Out_Stander_Cmd(int cmds , int dat1 , int dat2 ,int dat3 ,int dat4 , int dat5)
    {
      sendCMDtab[0]='N';
      sendCMDtab[1]='T';
      sendCMDtab[2]=6;
      // Each int is narrowed to its low 8 bits, so 255 is stored as the signed byte -1, which is
      // still 0xFF on the wire.
      sendCMDtab[3]=(byte) cmds;
      sendCMDtab[4]=(byte) dat1;
      sendCMDtab[5]=(byte) dat2;
      sendCMDtab[6]=(byte) dat3;
      sendCMDtab[7]=(byte) dat4;
      sendCMDtab[8]=(byte) dat5;
      sendCMDtab[9]='E';
      sendcmdout();
    }

    /**
     * Queues a command for the tick instead of sending it. Resetting TCPTryTimes starts a new
     * five-send, ten-tick cycle, and a command already pending is replaced.
     */
    private void TCP_SEND(int CMDS)
    {
        SendSwitch = CMDS;
        TCPTryTimes = 0;
        // Makes the very next tick enter the resend block.
        TimeDevCount_100ms = 1;
    }
    
    /**
     * Sends a variable-length frame in four writes: a header of 'N', 'T', a length byte and the
     * command, then the name bytes, the code bytes and a closing 'E'.
     */
    private void Out_Stander_String(int cmds , String Name,String Code)
    {
      byte[] ReadysendCMDtab = new byte[4];
      if (mChatService.getState() != BluetoothControlService.STATE_CONNECTED) 
      {
          showTextToast("通信异常，无法修改");//灯具没连接
          return;
      }
      else
      {
          ReadysendCMDtab[0]='N';
          ReadysendCMDtab[1]='T';
          ReadysendCMDtab[2]=(byte) (Name.length() + 5);
          ReadysendCMDtab[3]=(byte) cmds;
          mChatService.write(ReadysendCMDtab);
          mChatService.write(Name.getBytes());
          mChatService.write(Code.getBytes());
          mChatService.write(new byte[] {'E'});
      }
      
    }
    // The Handler that gets information back from the BluetoothControlService
    @SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, so the views and the shared fields can be touched directly
            // from the service's messages.
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) {
                // Only a completed connection saves the lamp address, so auto-connect targets the
                // last lamp that actually connected.
                case BluetoothControlService.STATE_CONNECTED:
                    mTitle.setText(mConnectedDeviceName);
                    ConnectState.setImageDrawable(getResources().getDrawable(R.drawable.connected));
                    ConnectOK = true;
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("LaseDeviceMac", LastDeviceMacAddr);
                    editor.commit();
                    break;
                // Marks that an attempt is in progress, so a fall back to STATE_LISTEN is treated
                // as a failed attempt.
                case BluetoothControlService.STATE_CONNECTING:
                	showTextToast("正在连接设备，请稍后");
                    mTitle.setText(R.string.title_connecting);
                    AlarmMessageTitle.setText("");
                    ConnectState.setImageDrawable(getResources().getDrawable(R.drawable.connecting));
                    ConnectOK = false;
                    BeenConnected = true;
                    break;
                case BluetoothControlService.STATE_LISTEN:
                    mTitle.setText("没有连接");
                    ConnectState.setImageDrawable(getResources().getDrawable(R.drawable.disconnect));
                    ConnectOK = false;
                    // The timeout dialog appears only after a connecting state. BeenConnected is
                    // cleared so repeated listen states do not stack dialogs.
                    if(BeenConnected)
                    {
                    	new AlertDialog.Builder(BluetoothControl.this)
      	               .setTitle("连接超时")
      	               .setIcon(android.R.drawable.ic_dialog_alert)
      	               .setMessage("设备看来没响应，继续连接吗?")
      	               .setPositiveButton("继续", new DialogInterface.OnClickListener() {
      	                   public void onClick(DialogInterface dialog, int whichButton) {
                        	   // Retries the same lamp using the address stored when the attempt
                        	   // began.
                        	   BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(NowCDeviceMacAddr);
                               mChatService.connect(device);
      	                   }
      					})
      				   .setNeutralButton("选择对象", new DialogInterface.OnClickListener() {
      	                   public void onClick(DialogInterface dialog, int whichButton) {
      	                	 SearchDeviceList();
      	                   }
      	               })
      	               .setNegativeButton("取消", new DialogInterface.OnClickListener() {
      	                   public void onClick(DialogInterface dialog, int whichButton) {
      	                   }
      	               })
      	               .create().show();	
                    	BeenConnected = false;
                    }
                    	break;
                case BluetoothControlService.STATE_NONE:
                    mTitle.setText(R.string.title_not_connected);
                    AlarmMessageTitle.setText("");
                    ConnectState.setImageDrawable(getResources().getDrawable(R.drawable.disconnect));
                    ConnectOK = false;
                    break;
                }
                break;
            // The service delivers parsed values as an int array; whether the array is complete is
            // checked inside RecDataDecord through BluetoothControlService.EndRec.
            case MESSAGE_READ:
                int[] readBuf = (int[]) msg.obj;
                RecDataDecord(readBuf);
                break;
            // The title uses the name picked from the device list, not a name from the message.
            // FIRST_CONNECT is then queued so the lamp gets the phone time and reports its colour
            // and timers.
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = LastCDevicename;
                Toast.makeText(getApplicationContext(), "已连接到 "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                TCP_SEND(FIRST_CONNECT);
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    /**
     * Handles four returns: a device chosen to connect to, the Bluetooth enable step, a picked
     * background image and a settings choice.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        // A chosen lamp is connected at once. The address is kept both as LastDeviceMacAddr, saved
        // on success, and as NowCDeviceMacAddr, used for retries.
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address 在连接设备时调用，连接从设备列表中选中的设备
                String address = data.getExtras()
                    .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                String name = data.getExtras()
                .getString(DeviceListActivity.EXTRA_DEVICE_NAME);
                LastCDevicename = name;
                // Get the BLuetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);	
                // Attempt to connect to the device
                LastDeviceMacAddr = address;
                NowCDeviceMacAddr = address;
                mChatService.connect(device);
            }
            break;
        // Refusing to enable Bluetooth ends the activity, because nothing else works without the
        // adapter.
        case REQUEST_AUTOEBT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a chat session
                setupChat();
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d(TAG, "BT not enabled");
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                finish();
            }
            break;
        // Turns the gallery URI into a file path through the MediaStore DATA column, saves it, and
        // redraws the background at once.
        case RESULT_LOAD_IMAGE:
            if (resultCode == Activity.RESULT_OK && data!=null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                BackgroundPath = picturePath;
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("BackGroundPathSet", BackgroundPath);
                editor.commit();
            	SetBackGround();
    			
            }
 
            break;
            // The settings screen returns a Selection code; when the extra is missing it counts as
            // 1.
            case RESULT_SETTING:
                if (resultCode == Activity.RESULT_OK) {
                    int SelectResult = data.getIntExtra("Selection" , 1);
                    switch(SelectResult)//接收设定值
                {
                // 1 opens the gallery; its result comes back to this method as RESULT_LOAD_IMAGE.
                case 1:
                    Intent i = new Intent(Intent.ACTION_PICK,
                    		android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    startActivityForResult(i, RESULT_LOAD_IMAGE); 
                    break;
                // 2 starts a user-requested update check, but no second thread if one is still
                // running. UpdateCheckRS makes every outcome visible to the user.
                case 2:
                    if(isNetworkAvailable(this))
                    {
                        if(MyWebSiteConnect == null || !MyWebSiteConnect.isAlive())//已在查找时不另开线程
                        {
                            ConnectOtherWeb = 0;
                            MyWebSiteConnect = new WebSiteConnect();                
                            MyWebSiteConnect.start();
                        }
                        UpdateCheckRS = true;
                        showTextToast("正在查找更新...");
                    }
                    break;
                    // 4 exits the same way as the second back press.
                    case 4:
                        sendcontrol.removeCallbacks(runnable);
                        if(ExitCloseBLE) mBluetoothAdapter.disable();
                        android.os.Process.killProcess(android.os.Process.myPid());
                  break;

                default: break;
                }
                
                }
                break;
                
        }
    }
    /**
     * Reuses one Toast, so quick messages overwrite each other instead of showing one after
     * another.
     */
    private void showTextToast(String msg) {//Toast处理函数
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext() , msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }
    @Override
    public void openOptionsMenu() {//菜单出现
        super.openOptionsMenu();
    }
    
    /**
     * Group IDs let onPrepareOptionsMenu hide every lamp-dependent item with one call.
     */
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
        super.onCreateOptionsMenu(menu); 
        menu.add(NOMAL_MENU_GROUP, NOMAL_MENU_ID, 0, "管理连接").setIcon(R.drawable.connectothersa);
        menu.add(CHANGE_MENU_GROUP, CHANGE_MENU_ID, 0, "灯具命名").setIcon(R.drawable.settinga);
        menu.add(CHANGE_MENU_GROUP, TIMEOFFSET_ID, 0, "定时关灯").setIcon(R.drawable.ontimeoffa);
        menu.add(CHANGE_MENU_GROUP, TIMEONSET_ID, 0, "定时开灯").setIcon(R.drawable.ontimeona);
        menu.add(CHANGE_MENU_GROUP, LIGHT_MESSAGE, 0, "灯具信息").setIcon(R.drawable.lmessagea);
        menu.add(NOMAL_MENU_GROUP, SOFTWARE_SETTING, 0, "软件设置").setIcon(android.R.drawable.ic_menu_preferences);
       return true; 
    } 

    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {//菜单更新命令
        super.onPrepareOptionsMenu(menu);

        // Called before each display of the menu, so the lamp items follow the current value of
        // ConnectOK.
        menu.setGroupVisible(CHANGE_MENU_GROUP, ConnectOK);
        return true; 
    } 
    
    /**
     * Shows the values from the latest SYSTEM_MESSAGE reply, so it is called only from
     * RecDataDecord after that reply has filled the fields.
     */
    public void LightMessageShow()
	{
		LayoutInflater factory4 = LayoutInflater.from(this);
        View textEntryView4 = factory4.inflate(R.layout.lmessageshow, null);
        TextView msg1 = (TextView)textEntryView4.findViewById(R.id.textView6);
        TextView msg2 = (TextView)textEntryView4.findViewById(R.id.textView7);
        TextView msg3 = (TextView)textEntryView4.findViewById(R.id.textView8);
        TextView msg4 = (TextView)textEntryView4.findViewById(R.id.textView9);
        TextView msg5 = (TextView)textEntryView4.findViewById(R.id.textView10);
        msg1.setText(mConnectedDeviceName);
        // Hour and minute are joined without padding; 7 and 5 show as "7:5".
        msg2.setText(DeviceRealTime[0]+":"+DeviceRealTime[1]);
        if(!TimeOnDS_Flag) msg3.setText("未开启");
        else msg3.setText(TimeOnDS[0]+":"+TimeOnDS[1]);
        if(!TimeDS_Flag) msg4.setText("未开启");
        else msg4.setText(TimeDS[0]+":"+TimeDS[1]);
        // Converts the raw byte through N_R_Tab and shows it against a fixed 90 in the text.
        msg5.setText(N_R_Tab[PupTemp]+"℃/90℃");
        
               new AlertDialog.Builder(this)
               .setIcon(R.drawable.myledapp)
               .setTitle("灯具信息")
               .setView(textEntryView4)
               .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                   }
			})
			   .create().show();
	}
    
    /**
     * Returning true for the dialog items marks them handled. LIGHT_MESSAGE and SOFTWARE_SETTING
     * break out and return false after doing their work.
     */
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
          switch(item.getItemId()) { 
          case NOMAL_MENU_ID: 
        	  SearchDeviceList();
               return true;
          case CHANGE_MENU_ID: 
        	  	  // The rename dialog starts from the current display name.
        	  	  LayoutInflater factory = LayoutInflater.from(this);
        	      final View textEntryView = factory.inflate(R.layout.namecodeinput, null);
        	      final EditText GetNameInPut = (EditText)textEntryView.findViewById(R.id.inputnewname);
        	      GetNameInPut.setText(LastCDevicename);
                  new AlertDialog.Builder(this)
                  .setView(textEntryView)
                  .setPositiveButton("确定更改", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
                    	  
                    	  DeviceNewName = GetNameInPut.getText().toString();
                    	  // A non-empty name is saved only while connected. It is stored locally
                    	  // under the lamp's MAC address and becomes the display name at once.
                    	  if((DeviceNewName.length() > 0) && (ConnectOK))
                    	  {
                    		  //检测是否连接成功
                    		  LastCDevicename = DeviceNewName;//显示名为改变值
                    		  SharedPreferences settings = getSharedPreferences(NTBLERENAM, MODE_PRIVATE);
                    		  SharedPreferences.Editor editor = settings.edit();
                    		  editor.putString(LastDeviceMacAddr,DeviceNewName);
                    		  editor.commit();
                    		  showTextToast("修改成功");
                    	  }
                    	  else showTextToast("未能完成更改");
                    	  
                      }
				}) 
				   .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {

	                    }
	                })
                .create().show(); 
                    return true;
          // Off-timer dialog: the picker starts from the stored timer when one is active,
          // otherwise from the phone's current time, in 24-hour form.
          case TIMEOFFSET_ID:
              LayoutInflater factory2 = LayoutInflater.from(this);
              final View textEntryView2 = factory2.inflate(R.layout.setonofftime, null);
              final TimePicker timepicker = (TimePicker)textEntryView2.findViewById(R.id.timePicker1);
              String Messages = "尚未进行定时关灯设置";
		        Time SystemTime = new Time();
		        SystemTime.setToNow();
		        timepicker.setIs24HourView(true);
		        if(!TimeDS_Flag)
		        {
		        	timepicker.setCurrentHour(SystemTime.hour);
		        	timepicker.setCurrentMinute(SystemTime.minute);
		        }
		        else 
		        {
		        	Messages = "已经设置过定时关灯，可以重新设置时间";
		        	timepicker.setCurrentHour(TimeDS[0]);
		        	timepicker.setCurrentMinute(TimeDS[1]);
		        }
            new AlertDialog.Builder(this)
            .setIcon(R.drawable.timeset)
            .setTitle("设置关灯时间")
            .setMessage(Messages)
            .setView(textEntryView2)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
        			// The chosen time is stored before the command is queued, because the tick
        			// reads TimeDS when it builds the frame. TimeDS_Flag changes only when the
        			// lamp replies.
        			TimeDS[0] = timepicker.getCurrentHour();
        			TimeDS[1] = timepicker.getCurrentMinute();
        			TCP_SEND(SET_OFF_TIME);
                    }
				}) 
				   .setNeutralButton("维持", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {

	                    }
	                })
                .setNegativeButton("关闭定时", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Cancelling only queues the command; the flag is cleared when the lamp
                    	// confirms.
                    	TCP_SEND(OFF_TIME_CANCEL);
                    }
	                })
            .create().show();
          return true;
          // On-timer dialog, built the same way as the off-timer dialog but using TimeOnDS and its
          // own commands.
          case TIMEONSET_ID:
              LayoutInflater factory3 = LayoutInflater.from(this);
              final View textEntryView3 = factory3.inflate(R.layout.setonofftime, null);
              final TimePicker timepicker3 = (TimePicker)textEntryView3.findViewById(R.id.timePicker1);
              String Messages3 = "尚未进行定时开灯设置";
		        Time SystemTime3 = new Time();
		        SystemTime3.setToNow();
		        timepicker3.setIs24HourView(true);
		        if(!TimeOnDS_Flag)
		        {
		        	timepicker3.setCurrentHour(SystemTime3.hour);
		        	timepicker3.setCurrentMinute(SystemTime3.minute);
		        }
		        else 
		        {
		        	Messages3 = "已经设置过定时开灯，可以重新设置时间";
		        	timepicker3.setCurrentHour(TimeOnDS[0]);
		        	timepicker3.setCurrentMinute(TimeOnDS[1]);
		        }
            new AlertDialog.Builder(this)
            .setIcon(R.drawable.timeset)
            .setTitle("设置开灯时间")
            .setMessage(Messages3)
            .setView(textEntryView3)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
        			TimeOnDS[0] = timepicker3.getCurrentHour();
        			TimeOnDS[1] = timepicker3.getCurrentMinute();
        			TCP_SEND(SET_ON_TIME);
                    }
				}) 
				   .setNeutralButton("维持", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                })
                .setNegativeButton("关闭定时", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	TCP_SEND(ON_TIME_CANCEL);
                    }
	                })
            .create().show();
            return true;
          case LIGHT_MESSAGE://接收信息
              // Requests the lamp's status; the information dialog opens only once the
              // SYSTEM_MESSAGE reply arrives.
              TCP_SEND(SYSTEM_MESSAGE);
              break;

          // Opens the settings list; its choice returns through onActivityResult as
          // RESULT_SETTING.
          case SOFTWARE_SETTING: 
        	  Intent intent = new Intent(this, Setuplist.class);
        	  startActivityForResult(intent, RESULT_SETTING);
        	  	break;
          } 
          return false; 
    } 

  /**
   * Opens the scanner list; the chosen address returns as REQUEST_CONNECT_DEVICE and is connected
   * in onActivityResult.
   */
  public void SearchDeviceList() {
      // Launch the DeviceListActivity to see devices and do scan
      Intent serverIntent = new Intent(this, DeviceListActivity.class);
      startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
  }
    
  /**
   * Acts only when the service has marked a complete reception through EndRec, and clears that
   * mark so the same buffer is not handled twice. DataBuf[0] holds the command the lamp is
   * answering.
   */
  public void RecDataDecord(int[] DataBuf)
  {
	  if(BluetoothControlService.EndRec)
	  {
		  BluetoothControlService.EndRec = false;
		  switch(DataBuf[0])
		  {
		  // Reply layout: [1..3] colour, [4] temperature alarm, [6] off-timer on, [7,8] its hour
		  // and minute, [9] on-timer on, [10,11] its hour and minute.
		  case FIRST_CONNECT:
			  SendSwitch = 0;
			  // Set before the sliders move, so senddatacp does not send the reported colour back
			  // to the lamp.
			  IsSetColorByDevice = true;
	          SetNewColor(DataBuf[1],DataBuf[2],DataBuf[3]);
	          // The alarm text is only set here, never cleared; a TEMP_ALARM reply with 0 clears
	          // it.
	          if(DataBuf[4] == 1)
	        	  AlarmMessageTitle.setText("温度过高");
              if(DataBuf[6] == 0) TimeDS_Flag = false;//关灯
              	else TimeDS_Flag = true;
              TimeDS[0] = DataBuf[7];
              TimeDS[1] = DataBuf[8];
              if(DataBuf[9] == 0) TimeOnDS_Flag = false;
              	else TimeOnDS_Flag = true;
              TimeOnDS[0] = DataBuf[10];
              TimeOnDS[1] = DataBuf[11];
	          break;
		  // Preset and recent-colour replies carry the colour the lamp actually applied; the
		  // sliders follow it without echoing it back.
		  case SETDEFAULT_COLOR:
			  SendSwitch = 0;
	          IsSetColorByDevice = true;
	          SetNewColor(DataBuf[1],DataBuf[2],DataBuf[3]);
	          break;
		  case RECENT_COLOR:
			  SendSwitch = 0;
	          IsSetColorByDevice = true;
	          SetNewColor(DataBuf[1],DataBuf[2],DataBuf[3]);
	          break;
		  // Unsolicited alarm report. It does not touch SendSwitch, so a pending command keeps
		  // being retried.
		  case TEMP_ALARM:
			  if(DataBuf[1] == 0) AlarmMessageTitle.setText("");
			  else AlarmMessageTitle.setText("温度过高"); 
			  break;
		  // Same timer layout as FIRST_CONNECT, plus [5] raw temperature and [12,13] lamp clock;
		  // the dialog opens once all fields are stored.
		  case SYSTEM_MESSAGE:
			  SendSwitch = 0;
				PupTemp = DataBuf[5];
				if(DataBuf[6] == 0)
					TimeDS_Flag = false;
				else TimeDS_Flag = true;
				TimeDS[0] = DataBuf[7];
				TimeDS[1] = DataBuf[8];
				if(DataBuf[9] == 0) TimeOnDS_Flag = false;
				else TimeOnDS_Flag = true;
				TimeOnDS[0] = DataBuf[10];
				TimeOnDS[1] = DataBuf[11];
				DeviceRealTime[0] = DataBuf[12];
				DeviceRealTime[1] = DataBuf[13];
				LightMessageShow();
				DataBuf[0] = 0xFF;
				break;
		  // Timer replies set or clear the flags that the dialogs use to choose their start time
		  // and their message.
		  case SET_ON_TIME:
			  TimeOnDS_Flag = true;
			  SendSwitch = 0;
			  showTextToast("定时开灯已启动");
			  break;
		  case SET_OFF_TIME:
			  TimeDS_Flag = true;
			  SendSwitch = 0;
			  showTextToast("定时关灯已启动");
			  break;
		  case OFF_TIME_CANCEL:
			  TimeDS_Flag = false;
			  showTextToast("定时关灯已取消");
			  SendSwitch = 0;
			  break;
		  case ON_TIME_CANCEL:
			  TimeOnDS_Flag = false;
			  showTextToast("定时开灯已取消");
			  SendSwitch = 0;
			  break;
          // A colour pushed by the lamp: the sliders adopt it and the same command goes back
          // straight away with zero data. It is not tied to SendSwitch.
          case REV_DEVICE_COLOR:
          IsSetColorByDevice = true;
          SetNewColor(DataBuf[1],DataBuf[2],DataBuf[3]);
          Out_Stander_Cmd(REV_DEVICE_COLOR,0,0,0,0,0);
          break;
          case MAGIC_MODE_ON:
              SendSwitch = 0;
              showTextToast("开启魔幻模式");
              break;
          case SAVE_NOW_COLOR:
              SendSwitch = 0;
              showTextToast("颜色保存成功");
              break;
          case RENAME_DEVICE:
              SendSwitch = 0;
              showTextToast("重命名成功，重启灯具后生效");
              break;
		  }		  
	  }
  }
  
    /**
     * Returns true only when the path names an existing file; an exception while checking also
     * gives false.
     */
    public boolean fileIsExists(String filepath){

        boolean isExist = false;
        try
        {
            File f=new File(filepath);
            if(f.exists()) return true;//文件是否存在
        } 
        catch (Exception e) 
        {
            isExist = false;
        }
        return isExist;
    }
    
	  /**
	   * Picks the larger of the two rounded image-to-screen ratios, or 1 when the image fits.
	   * Example: 2160x3840 on a 1080x1920 screen gives ratios 2 and 2, so sample size 2; 1500 wide
	   * on 1080 rounds 1.39 to 1.
	   */
	  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {   
	        // 源图片的高度和宽度   
	        final int height = options.outHeight;   
	        final int width = options.outWidth;   
	        int inSampleSize = 1;   
	           
	        if (height > reqHeight || width > reqWidth) {   
	            // 计算出实际宽高和目标宽高的比率   
	            final int heightRatio = Math.round((float) height / (float) reqHeight);   
	            final int widthRatio = Math.round((float) width / (float) reqWidth);   
	            // 选择宽和高中较大的比率作为inSampleSize的值   
	            inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;   
	        }   
	        return inSampleSize;   
	}   
    @SuppressLint("NewApi")
	private void SetBackGround()
    {
    // Without a saved picture, the layout keeps its default background.
    if(fileIsExists(BackgroundPath))
    {
        //BitmapFactory.Options就是定义的解码参数  
        BitmapFactory.Options options = new BitmapFactory.Options();  
           
        //只读取图片的边框大小，不生成Bitmap  
        options.inJustDecodeBounds = true;  
        // The first pass reads only the dimensions, so the full image is never decoded before the
        // sample size is known.
        BitmapFactory.decodeFile(BackgroundPath, options);  
        //设置缩放比  
        options.inSampleSize = calculateInSampleSize(options, ScreenWidth, ScreenHeight);  
        //false表示去获得图片而不是仅仅获取它的边界信息  
        options.inJustDecodeBounds = false;  
           
        Bitmap img = BitmapFactory.decodeFile(BackgroundPath, options);    

        BitmapDrawable bd = new BitmapDrawable(img);  
        layout.setBackgroundDrawable(bd); 
        // Partly transparent: 140 of 255 alpha.
        layout.getBackground().setAlpha(140); //0~255透明度值
    }
    }
    
    /**
     * Shows the parsed update details. Download hands DownloadURLStr to whatever app handles
     * ACTION_VIEW for it.
     */
    public void UpdateMessageShow()
	{
		LayoutInflater factory4 = LayoutInflater.from(this);
        View textEntryView4 = factory4.inflate(R.layout.updatemessage, null);
        TextView msg1 = (TextView)textEntryView4.findViewById(R.id.textView1);
        TextView msg2 = (TextView)textEntryView4.findViewById(R.id.textView2);
        TextView msg3 = (TextView)textEntryView4.findViewById(R.id.textView3);
        TextView msg4 = (TextView)textEntryView4.findViewById(R.id.textView4);
        TextView msg5 = (TextView)textEntryView4.findViewById(R.id.textView5);
        msg1.setText(AppNameStr);
        msg2.setText(AppVersionStr);
        msg3.setText(AppBuildStr);
        msg4.setText(AppSizeStr);
        msg5.setText(AppTipsStr);  
               new AlertDialog.Builder(this)
               .setView(textEntryView4)
               .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) 
                   {
         			
                   }
			})
			   .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) 
                   {
                	   Uri uri = Uri.parse(DownloadURLStr);
                	   Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                	   startActivity(intent);
                   }
			})
			   .create().show();
	}
    
    /**
     * Blocking fetch of the update page that must run off the main thread. It returns the page
     * text, or the exception message with ErrorConnectWeb set to 1.
     */
    public String streampost()
    {
        BufferedReader bis = null;
        try {
            URL_DATA = null;
            ErrorConnectWeb = 0;
            String WebNewString = URL_ADDRES;
            // After a failure on the primary page, CWHandler sets ConnectOtherWeb to 1, so the
            // next run uses the backup page.
            if(ConnectOtherWeb == 1) WebNewString = URL_ADDRESBackup;
            URLConnection conn = new URL(WebNewString).openConnection();
            // Connecting and reading each give up after 5 seconds and land in the catch block.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            bis = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while((line = bis.readLine()) != null)
            {
                URL_DATA = URL_DATA + line;
            }
        } catch (Exception e) {
            URL_DATA = e.getMessage();
            ErrorConnectWeb = 1;
        } finally {
            try { if(bis != null) bis.close(); } catch (IOException e) { }
        }
        return URL_DATA;
    }
    
    /**
     * The current update thread, kept so a user-requested check can see whether one is still
     * running.
     */
    private WebSiteConnect MyWebSiteConnect;
    /**
     * Background thread that fetches and parses the update page, then reports one of the MSG_
     * codes to CWHandler. It touches no views itself.
     */
    private class WebSiteConnect extends Thread
    {	
    	@Override
    	public void run()
    	{
        	int StrCutStartAddr;
            int StrCutEndAddr;
            String App001Str = null; 
			// Preset to 1 so a failure is assumed unless streampost resets it to 0 and completes
			// without error.
			ErrorConnectWeb = 1;
        	String Webstr = streampost();
        	ErrorGetMessage = 1;
			if(ErrorConnectWeb == 0)
        	{
              ErrorGetMessage = 0;	
              try{
            	  // Each start offset adds the length of its opening tag; "[App001]" is 8
            	  // characters, so the cut begins right after it.
            	  StrCutStartAddr = Webstr.indexOf("[App001]") + 8;
                  StrCutEndAddr = Webstr.indexOf("[EndApp001]");
                  // A missing or out-of-order end tag makes the block count as unreadable. A
                  // missing field only sets ErrorGetMessage while the other fields are still read.
                  if(StrCutEndAddr > StrCutStartAddr)
                  {
                	  App001Str = Webstr.substring(StrCutStartAddr, StrCutEndAddr);
                      StrCutStartAddr = App001Str.indexOf("[AppName]") + 9;
                      StrCutEndAddr = App001Str.indexOf("[EndAppName]");
                      if(StrCutEndAddr > StrCutStartAddr) AppNameStr = App001Str.substring(StrCutStartAddr, StrCutEndAddr);
                      	else ErrorGetMessage = 1;
                      StrCutStartAddr = App001Str.indexOf("[Version]") + 9;
                      StrCutEndAddr = App001Str.indexOf("[EndVersion]");
                      if(StrCutEndAddr > StrCutStartAddr) AppVersionStr = App001Str.substring(StrCutStartAddr, StrCutEndAddr);
                      	else ErrorGetMessage = 1;
                      StrCutStartAddr = App001Str.indexOf("[Build]") + 7;
                      StrCutEndAddr = App001Str.indexOf("[EndBuild]");
                      if(StrCutEndAddr > StrCutStartAddr) AppBuildStr = App001Str.substring(StrCutStartAddr, StrCutEndAddr);
                      	else ErrorGetMessage = 1;
                      StrCutStartAddr = App001Str.indexOf("[Size]") + 6;
                      StrCutEndAddr = App001Str.indexOf("[EndSize]");
                      if(StrCutEndAddr > StrCutStartAddr) AppSizeStr = App001Str.substring(StrCutStartAddr, StrCutEndAddr);
                      	else ErrorGetMessage = 1;
                      StrCutStartAddr = App001Str.indexOf("[Tips]") + 6;
                      StrCutEndAddr = App001Str.indexOf("[EndTips]");
                      if(StrCutEndAddr > StrCutStartAddr) AppTipsStr = App001Str.substring(StrCutStartAddr, StrCutEndAddr);
                      	else ErrorGetMessage = 1;
                      StrCutStartAddr = App001Str.indexOf("[DownloadURL]") + 13;
                      StrCutEndAddr = App001Str.indexOf("[EndDownloadURL]");
                      if(StrCutEndAddr > StrCutStartAddr) DownloadURLStr = App001Str.substring(StrCutStartAddr, StrCutEndAddr);
                      	else ErrorGetMessage = 1;
                  }
                  else ErrorGetMessage = 1;
              }
              catch(Exception e){
            	  ErrorGetMessage = 1;
              }
           }
            // Any parse or connection error reports MSG_FAILURE. Otherwise the version decides
            // between no change and showing the update dialog.
            if(ErrorGetMessage == 1) CWHandler.obtainMessage(MSG_FAILURE).sendToTarget();
            else
            {
            	if(AppVersionStr.equalsIgnoreCase(ThisVersionStr)) CWHandler.obtainMessage(MSG_NOCHANGE).sendToTarget();
            	else CWHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
            }
            
    	}
    }
    /**
     * Created on the main thread, so WebSiteConnect's messages are handled on the main thread,
     * where dialogs and toasts are allowed.
     */
    private Handler CWHandler = new Handler() {
        public void handleMessage(Message msg) {
          switch (msg.what) {
          case MSG_SUCCESS:
        	  UpdateMessageShow();
        	  UpdateCheckRS = false;
              break;
          case MSG_FAILURE:
        	  // The first failure quietly retries once with the backup page, if a network is still
        	  // connected. Only a failure on the backup is reported, and only for a user-requested
        	  // check.
        	  if(ConnectOtherWeb == 0)
              {
        		  ConnectOtherWeb = 1;
        		  if(isNetworkAvailable(BluetoothControl.this))//有网络连接时
        		  {
        			  MyWebSiteConnect = new WebSiteConnect();                
                      MyWebSiteConnect.start();
        		  }
              }
        	  else if(UpdateCheckRS)
	          {
	        	  showTextToast("获取更新信息失败");
	        	  UpdateCheckRS = false;
	          } 
              break;
          // An up-to-date result is shown only when the user asked for it; automatic checks stay
          // silent.
          case MSG_NOCHANGE:
        	  if(UpdateCheckRS)
	          {
	        	  showTextToast("当前程序版本为最新");
	        	  UpdateCheckRS = false;
	          }
              break;
          }
        }
    };
    
    /**
     * True when any network reported by ConnectivityManager is in the CONNECTED state, false when
     * there is no manager or no connected network.
     */
    public static boolean isNetworkAvailable(Context context) {  
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        if (cm != null) {
          NetworkInfo[] info = cm.getAllNetworkInfo();  
          if (info != null) {  
            for (int i = 0; i < info.length; i++) {  
              if (info[i].getState() == NetworkInfo.State.CONNECTED) {  
                return true;  
              }  
            }  
          }  
        }
        return false;  
    }
    
    /**
     * Main-thread handler that drives the 50 ms tick, started in setupChat and stopped on exit and
     * in onDestroy.
     */
    Handler sendcontrol = new Handler();  
	Runnable runnable = new Runnable() {  
		  // Each run handles the colour check, the service sync counter, the 1-second chores, the
		  // 60-second clock update and the resend cycle, then reposts itself.
		  public void run() {  
			  senddatacp();
			  // Every 10 ticks, about 500 ms, the counter resets and the service's Sync and
			  // Leader_Pointer fields are set.
			  BluetoothControlService.WD_TimeCount++;
	    	  if(BluetoothControlService.WD_TimeCount >= 10)
	    	  {
	    		  BluetoothControlService.WD_TimeCount = 0;
	    		  BluetoothControlService.Sync = true;
	    		  BluetoothControlService.Leader_Pointer = 0;
	    	  }
			  TimeDevCount++;
			  // Every 20 ticks, about one second, the back-press window closes; on the first such
			  // tick the app connects or asks for a lamp.
			  if(TimeDevCount >= 20)//自动连接
			  {
				  TimeDevCount = 0;
				  FirstExitPress = false;//点击退出清零
				  if(FirstStartFlag)
				  {
					  FirstStartFlag = false;
					  if(AutoConnectEN)
					  {
		        		  // Auto-connect needs a valid saved address; otherwise, or with
		        		  // auto-connect off, the device list opens.
		        		  if(BluetoothAdapter.checkBluetoothAddress(LastDeviceMacAddr))
		        		  {
		        			  NowCDeviceMacAddr = LastDeviceMacAddr;
			        		  BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(LastDeviceMacAddr);
			                  mChatService.connect(device);
		        		  }
		        		  else SearchDeviceList();
					  }
					  else SearchDeviceList();
				  }
			  }
			  
			  TimeDevCount_min++;
			  // Every 1200 ticks (1200 x 50 ms = 60 s) the lamp is sent the phone's hour, minute
			  // and second, but only if connected and no command is waiting for a reply.
			  if(TimeDevCount_min >= 1200)
			  {
				  TimeDevCount_min = 0;
				  Time SystemTime = new Time();
			      SystemTime.setToNow();
			      System_Hour = SystemTime.hour;
			      System_Min = SystemTime.minute;
			      System_Sec = SystemTime.second;
			      if(ConnectOK && (SendSwitch == 0))//校时 建立连接 没有传输状态
		            {
		        	    Out_Stander_Cmd(0x0B , System_Hour,System_Min,System_Sec,0,0);
		            }
			  }
			  
			  TimeDevCount_100ms++;
			  // The threshold of 1 means this block runs on every tick; TCP_SEND sets the counter
			  // so the very next tick enters it.
			  if(TimeDevCount_100ms >= 1)//发送状态变化
			  {
				  TimeDevCount_100ms = 0;
				  // A cycle lasts ten ticks. Once TCPTryTimes reaches 10 or more, nothing is sent
				  // until TCP_SEND resets it.
				  if(TCPTryTimes < 10)
			      {
			    	  TCPTryTimes++;
			    	  // On the tenth tick a command still pending is dropped with a "no response"
			    	  // toast. A reply that arrived earlier has already set SendSwitch to 0.
			    	  if(TCPTryTimes == 10 && (SendSwitch != 0))//灯具未响应
			    	  {
			    		  SendSwitch = 0;
			    		  showTextToast("灯具没响应，设置无效");
			    	  }
			    	  if(ConnectOK)//灯具已连接
			    	  {
			    	    // Frames are resent on ticks 1 to 5, five times at 50 ms intervals, and
			    	    // ticks 6 to 9 only wait for the reply.
			    	    if(TCPTryTimes < 6)
			    	    {
			    	        switch(SendSwitch)
			    	        {
		    	       		    case MAGIC_MODE_ON:
			    	       		    Out_Stander_Cmd(MAGIC_MODE_ON,0,0,0,0,0);
			    	       		    break;
		    	       		    case SAVE_NOW_COLOR:
			    	       		    Out_Stander_Cmd(SAVE_NOW_COLOR,0,0,0,0,0);
			    	       		    break;
		    	       		    case RENAME_DEVICE:
			    	       		    Out_Stander_String(RENAME_DEVICE,DeviceNewName,DeviceNewCode);
			    	       		    break;
			    	       		    case SET_ON_TIME:
			    	       		    Out_Stander_Cmd(SET_ON_TIME,TimeOnDS[0],TimeOnDS[1],0,0,0);
			    	       		    break;
			    	       		    case SET_OFF_TIME:
			    	       		    Out_Stander_Cmd(SET_OFF_TIME,TimeDS[0],TimeDS[1],0,0,0);
			    	       		    break;
			    	       		    case OFF_TIME_CANCEL:
			    	       		    Out_Stander_Cmd(OFF_TIME_CANCEL,0,0,0,0,0);
			    	       		    break;
			    	       		    case ON_TIME_CANCEL:
			    	       		    Out_Stander_Cmd(ON_TIME_CANCEL,0,0,0,0,0);
			    	       		    break;
			    	       		    case RECENT_COLOR:
			    	       		    Out_Stander_Cmd(RECENT_COLOR,0,0,0,0,0);
			    	       		    break;
			    	       		    case SYSTEM_MESSAGE:
			    	       		    Out_Stander_Cmd(SYSTEM_MESSAGE,0,0,0,0,0);
			    	       		    break;
			    	       		    case FIRST_CONNECT:
				                	// FIRST_CONNECT carries the current phone time, read again on
				                	// each resend so every attempt is up to date.
				                	Time SystemTime = new Time();
				                    SystemTime.setToNow();
				                    System_Hour = SystemTime.hour;
				                    System_Min = SystemTime.minute;
				                    System_Sec = SystemTime.second;
			    	       		    Out_Stander_Cmd(FIRST_CONNECT , System_Hour,System_Min,System_Sec,0,0);
			    	       		    break;
			    	       		    case SETDEFAULT_COLOR:
			    	       		    Out_Stander_Cmd(SETDEFAULT_COLOR , DefaultSetColor[0],DefaultSetColor[1],DefaultSetColor[2],0,0);
			    	       		    break;
			    	       		    default: break;
			    	        }
			    	    }
			    	  }
			    	  else 
			    	  {
			    		  // Jumping past 10 ends the cycle at once, so the "not connected" toast
			    		  // is shown only once per TCP_SEND.
			    		  TCPTryTimes = 20;
			    		  showTextToast("灯具未连接");
			    	  }
			      }
			  }
			  
			  // Reposting at the end keeps one tick chain alive; removeCallbacks(runnable) is the
			  // only thing that stops it.
			  sendcontrol.postDelayed(this, 50);  
		     }
		   };  
}
