/*
 * Collects search criteria (name, nick, phone, province, city, county), checks their lengths and
 * asks the bound SenderService to run the search. It then opens KnockingSenderActivity, marked as
 * coming from search. The form text is saved to the KnockingPhone preferences in onPause and put
 * back in onResume, so it survives leaving the screen. While resumed, a registered receiver opens
 * the same screen when a comment-data broadcast arrives. mSenderService is null until the service
 * connects, and calls on it are wrapped in try.
 */
package com.cybetec.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cybetec.service.ISenderService;
import com.cybetec.service.SenderService;
import com.belroren.net.CWApplication;
import com.belroren.net.R;

import xwz.p2p.upd.util.StringUtil;

public class SearchActivity extends Activity {
	/**
	 * Static reference set at the end of onCreate and not cleared in this class, so it points to
	 * the most recently created instance.
	 */
	public static SearchActivity mActivity = null;
	private String header;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			CWApplication.getInstance().pushActivity(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		header = getIntent().getStringExtra("com.belroren.net.person_number");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_main);
		startService(new Intent(this, SenderService.class));
		bindService(new Intent().setClass(this, SenderService.class),
				mServiceConn, 0);

		// The listener reads the EditText fields at click time; they are assigned later in
		// onCreate, before any click can arrive.
		btn_send = (Button) findViewById(R.id.btn_settings_quit);
		btn_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = et_name.getText().toString();
				String nick = et_nick.getText().toString();
				String number = et_lineNumber.getText().toString();
				String province = et_province.getText().toString();
				String city = et_city.getText().toString();
				String county = et_county.getText().toString();
				// The checks run in order and only the first failing one shows a toast; no failing
				// branch calls doSearch. A 16-character nick with a 12-digit number shows only the
				// nickname toast.
				if(nick.length() > 15){
					try{
						Toast.makeText(SearchActivity.this, "昵称字符请不要超过15个字符", Toast.LENGTH_SHORT).show();
					}catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
				else if(number.length() > 11){
					try{
						Toast.makeText(SearchActivity.this, "手机号码不要超过11个数字", Toast.LENGTH_SHORT).show();
					}catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
				else if( et_province.getText().length() > 3 ){
					try {
						Toast.makeText(SearchActivity.this, "省份不能超过3个字符", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else{
				{
					try {
						// The argument order differs from the field order: province comes before
						// city and county, then an empty string, and the phone number goes last.
						mSenderService.doSearch(name, nick, province, city,county, "" ,number);
					} catch (Exception e) {
						e.printStackTrace();
						// On failure, including a service that is not bound yet, the activity
						// stays put and does not navigate.
						return;
					}
					// Navigation is posted 50 ms later rather than done inline.
					mHandler.sendEmptyMessageDelayed(1, 50);
				}
				}
			}
		});

		et_name = (EditText) findViewById(R.id.search_et_name);
		et_nick = (EditText) findViewById(R.id.search_et_sex);
		et_lineNumber = (EditText) findViewById(R.id.search_et_line_number);
		et_province = (EditText) findViewById(R.id.search_et_province);
		et_city = (EditText) findViewById(R.id.search_et_city);
		et_county = (EditText) findViewById(R.id.search_et_county);
		mActivity = SearchActivity.this;
	}

	/**
	 * Message 1 opens KnockingSenderActivity with flag_fromSearch set to true, closes the
	 * activities above it and finishes this one. Message 2 shows a toast about exceeding the
	 * length limit.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Intent i = new Intent(SearchActivity.this, KnockingSenderActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("com.belroren.net.flag_fromSearch", true);
				startActivity(i);
				finish();
			} 
			else if(msg.what == 2){
 	    		 Toast.makeText(SearchActivity.this, "超过字数限制。", Toast.LENGTH_SHORT).show();
 	    	 }
		}	
	};
	
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mSenderService = ISenderService.Stub.asInterface(service);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	@Override
	protected void onPause() {
		// Drops any navigation still pending after a search.
		mHandler.removeCallbacksAndMessages(null);
		try {
			// Pairs with the registerReceiver call in onResume.
			unregisterReceiver(mStatusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each non-null field's text is written under its own key, and an empty field overwrites
		// the old stored value.
		SharedPreferences mPreferences = getSharedPreferences("KnockingPhone", MODE_PRIVATE);
		Editor edit = mPreferences.edit();
		if( et_name != null){
			String name = et_name.getText().toString();
			if(!StringUtil.isEmpty(name)){
				edit.putString("local_search_person_name", name);
			}
			else{
				edit.putString("local_search_person_name", "");
			}
		}
		
		if(et_nick != null){
			String name = et_nick.getText().toString();
			if(!StringUtil.isEmpty(name)){
				edit.putString("local_search_person_nick", name);
			}
			else{
				edit.putString("local_search_person_nick", "");
			}
		}
		
		if(et_city != null){
			String name = et_city.getText().toString();
			if(!StringUtil.isEmpty(name)){
				edit.putString("local_search_person_city", name);
			}
			else{
				edit.putString("local_search_person_city", "");
			}
		}
		
		if(et_county != null){
			String name = et_county.getText().toString();
			if(!StringUtil.isEmpty(name)){
				edit.putString("local_search_person_county", name);
			}
			else{
				edit.putString("local_search_person_county", name);
			}
		}
		
		if(et_province != null){
			String name = et_province.getText().toString();
			if(!StringUtil.isEmpty(name)){
				edit.putString("local_search_person_province", name);
			}
			else{
				edit.putString("local_search_person_province", "");
			}
		}
		
		if(et_lineNumber != null){
			String name = et_lineNumber.getText().toString();
			if(!StringUtil.isEmpty(name)){
				edit.putString("local_search_person_phone", name);
			}
			else{
				edit.putString("local_search_person_phone", "");
			}
		}
		// commit writes synchronously before the activity finishes pausing.
		edit.commit();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		try {
			unbindService(mServiceConn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The receiver was already unregistered in onPause, so this call normally throws, and
			// the exception is only logged.
			unregisterReceiver(mStatusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			CWApplication.getInstance().removeActivity(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only update_comment_data leads anywhere; it posts message 1, the same navigation as
			// after a successful search.
			if (intent.getAction().equalsIgnoreCase(
					"com.belroren.net.update_person_data")) {
			} else if (intent.getAction().equalsIgnoreCase(
					"com.belroren.net.update_comment_data")) {
				mHandler.sendEmptyMessage(1);
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter f = new IntentFilter();
		f.addAction("com.belroren.net.update_comment_data");
		// The receiver is registered on every resume.
		registerReceiver(mStatusListener, f);
		// Only non-empty stored values are set, so an empty key leaves whatever text the field
		// already holds.
		SharedPreferences mPreferences = getSharedPreferences("KnockingPhone", MODE_PRIVATE);
		String name = mPreferences.getString("local_search_person_name", "");
		if(!StringUtil.isEmpty(name)){
			et_name.setText(name);
		}
		name = mPreferences.getString("local_search_person_nick", "");
		if(!StringUtil.isEmpty(name)){
			et_nick.setText(name);
		}
		name = mPreferences.getString("local_search_person_phone", "");
		if(!StringUtil.isEmpty(name)){
			et_lineNumber.setText(name);
		}
		name = mPreferences.getString("local_search_person_city", "");
		if(!StringUtil.isEmpty(name)){
			et_city.setText(name);
		}
		name = mPreferences.getString("local_search_person_county", "");
		if(!StringUtil.isEmpty(name)){ 
			et_county.setText(name);
		}
		name = mPreferences.getString("local_search_person_province", "");
		if(!StringUtil.isEmpty(name)){
			et_province.setText(name); 
		}
	}
	private EditText et_name ;
	private EditText et_city;
	private EditText et_county;
	private EditText et_lineNumber;
	private EditText et_nick;
	private EditText et_province;
	private ISenderService mSenderService;
	private Button btn_send;
}
