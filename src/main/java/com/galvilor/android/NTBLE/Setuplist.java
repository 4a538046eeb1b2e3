/*
 * Shows a five-row settings menu and handles taps on it. Row 0 opens a dialog that edits three
 * static BluetoothControl flags and saves them to the NTBLEConfig preferences. Row 3 shows an
 * about box. Rows 1, 2 and 4 finish the activity and return their position under the Selection
 * extra. getData builds the rows, and the click listener relies on their order, so reordering rows
 * changes what each position does.
 */
package com.galvilor.android.NTBLE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Setuplist extends Activity {
	private ListView listView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.setuplist);
        listView = (ListView) findViewById(R.id.setuplista);
        // SimpleAdapter binds each row map's img1, title and img2 values to the three views in
        // setuplistform; no row built by getData puts an img2 value.
        SimpleAdapter adapter = new SimpleAdapter(this, getData(),  
                R.layout.setuplistform,  
                new String[] { "img1", "title","img2" }, 
                new int[] {R.id.ItemTitleimg, R.id.ItemTitle,R.id.Itemotherimg });  
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(SetupListClickListener); 
    }
	
    // Item 0 opens the settings dialog, item 3 the about box; other items are returned to the caller
    private OnItemClickListener SetupListClickListener = new OnItemClickListener() { 
        @Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
        	// position follows the row order built in getData().
        	if (position == 0){
            	LayoutInflater factory = LayoutInflater.from(Setuplist.this);
                final View textEntryView5 = factory.inflate(R.layout.software_settings, null);
                
                // The checkboxes start from the current static flags, so the dialog shows whatever
                // values were last applied in this process.
                final CheckBox AutoConnectCB = (CheckBox) textEntryView5.findViewById(R.id.CBox1);
                final CheckBox ExitCloseBLECB = (CheckBox) textEntryView5.findViewById(R.id.CBox2);
                final CheckBox IsAutoudp = (CheckBox) textEntryView5.findViewById(R.id.CBox4);
        	    
        	    AutoConnectCB.setChecked(BluetoothControl.AutoConnectEN);
        	    ExitCloseBLECB.setChecked(BluetoothControl.ExitCloseBLE);
        	    IsAutoudp.setChecked(BluetoothControl.IsUpdateCheck);
        	    
                new AlertDialog.Builder(Setuplist.this)  
                .setTitle("便捷功能设置")  
                .setView(textEntryView5)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	   // Only the OK button writes anything back; dismissing the dialog leaves
                    	   // both the static flags and the stored preferences as they were.
                    	   BluetoothControl.AutoConnectEN = AutoConnectCB.isChecked();
                    	   BluetoothControl.ExitCloseBLE = ExitCloseBLECB.isChecked();
                    	   BluetoothControl.IsUpdateCheck = IsAutoudp.isChecked();
                    	   
                  		   // The same three flags are also stored under fixed keys so they outlast
                  		   // the process; commit writes them before returning.
                  		   SharedPreferences settings = getSharedPreferences("NTBLEConfig",MODE_PRIVATE);
                           SharedPreferences.Editor editor = settings.edit();
         		          
         		           editor.putBoolean("AutoConnect",BluetoothControl.AutoConnectEN);
         		           editor.putBoolean("ExitWithBLEOff",BluetoothControl.ExitCloseBLE);
         		           editor.putBoolean("IsAutoUpdate",BluetoothControl.IsUpdateCheck);
         				   editor.commit();
                    
                    }
                }).create().show();
        	    
        	} 
        	else if(position == 3){
        		LayoutInflater factorya = LayoutInflater.from(Setuplist.this);
                final View textEntryView4 = factorya.inflate(R.layout.aboutbox, null);
             
                // The about text is filled in here in code instead of coming from the aboutbox
                // layout.
                TextView textv2 = (TextView) textEntryView4.findViewById(R.id.textView2);
    			String str2="  产品:智能LED照明\n  隶属:示例智能家电系列\n  版本:v4.0.4\n  技术支持:http://www.vendor.example\n";
    			textv2.setText(str2);
                
                new AlertDialog.Builder(Setuplist.this)  
                .setView(textEntryView4)
                .create().show(); 
        	}
        	else
        	{
                // Tapping the update-check row, for example, finishes with Selection = 2; the
                // caller decides what each returned position means.
                Intent i = new Intent();
                i.putExtra("Selection", position);
                setResult(RESULT_OK,i);
                finish();
        	}   
        } 
    }; 
    /**
     * List order sets the positions the click listener tests: 0 quick settings, 1 background
     * choice, 2 update check, 3 version info, 4 exit.
     */
    private List<Map<String, Object>> getData() {  
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(); 
        // Each row gets its own HashMap so rows share no entries; only the img1 and title keys are
        // filled.
        Map<String, Object> map = new HashMap<String, Object>();  
        map.put("img1", R.drawable.setlfast);
        map.put("title", "便捷功能设置");
        list.add(map);
       
        
        Map<String, Object> map1 = new HashMap<String, Object>();  
        map1.put("img1", R.drawable.setlbg);
        map1.put("title", "背景选择");
        list.add(map1);
        
        Map<String, Object> map2 = new HashMap<String, Object>();  
        map2.put("img1", R.drawable.setludp);
        map2.put("title", "检查更新");
        list.add(map2);
        
        Map<String, Object> map3 = new HashMap<String, Object>();  
        map3.put("img1", R.drawable.setlabout);
        map3.put("title", "版本信息");
        list.add(map3);
        
        Map<String, Object> map4 = new HashMap<String, Object>();  
        map4.put("img1", R.drawable.setlexit);
        map4.put("title", "退出");
        list.add(map4);

        return list;
    }
}
