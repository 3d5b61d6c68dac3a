/*
 * Shows the message conversation with one contact and lets the user send messages to that contact.
 * The contact's id is read from the starting intent in onResume into header. Sending and fetching
 * go through a bound SenderService. A Handler drives a polling loop: MSG_LIST_MESSAGE asks the
 * service to list messages on a worker thread, schedules a redraw (what 1) 1.5 s later, and
 * repeats every 8 s until onPause clears the queue. A Volley request for the contact's avatar URL
 * answers through onResponse, which loads the first URL into nivHeader.
 */
package com.cybetec.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cjtx.framework.net.volley.ImageCacheManager;
import com.cjtx.framework.net.volley.NetworkImageView;
import com.cjtx.framework.net.volley.RequestManager;
import com.cjtx.framework.net.volley.Response;
import com.cjtx.framework.net.volley.VolleyError;
import com.cybetec.service.GetDBKeyResp;
import com.cybetec.service.ISenderService;
import com.cybetec.service.PersonMessageBean;
import com.cybetec.service.SenderService;
import com.cybetec.service.WxUpdateUserInfoReq;
import com.cybetec.service.WxUpdateUserInfoReq.RequestParams;
import com.belroren.net.CWApplication;
import com.belroren.net.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import xwz.p2p.upd.util.StringUtil;

/**
 * Implements the Volley listener interfaces so that this instance receives the avatar lookup made
 * in doWXUpdateUserInfoRequest.
 */
public class MessageCenterManageActivity extends Activity implements Response.Listener<Object>, Response.ErrorListener{

	private ImageView back, btn_send;
	private EditText et;
	private ScrollView scrollView;
	private LinearLayout ll;
	private TextView numberTv;
	
	/**
	 * Assigned in onResume from the intent extra. Used as the recipient in sendMessage, as the
	 * filter for which messages are drawn, and as the key of the avatar query.
	 */
	private String header; //发送信息的人。。
	private ISenderService mSenderService;
	
	private float screenWidth;

	/**
	 * Besides these codes, the handler also reacts to the bare literals 1 (redraw the bubbles) and
	 * 3 (open the video player).
	 */
	private static final int MSG_DISPLAY_WAITTING_DIALOG = 4;
	private static final int MSG_LOADING_FAILED = 5; // 加载失败
	private static final int MSG_LIST_MESSAGE = 6;
	private static final int MSG_DISMISS_WAITTING_DIALOG = 10;
	
	private ProgressDialog mDialog;
	
	private NetworkImageView nivHeader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			CWApplication.getInstance().pushActivity(this);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_editor_main);
		
		nivHeader = (NetworkImageView) findViewById(R.id.iv_header);
		
		// bindService with flags 0 does not create the service, so it is started explicitly first.
		// The binding then only attaches to the running instance.
		startService(new Intent(this, SenderService.class));
		bindService(new Intent().setClass(this, SenderService.class), mServiceConn, 0);
		
		scrollView = (ScrollView) findViewById(R.id.sv_message);
		ll = (LinearLayout) findViewById(R.id.ll_addview);
		back = (ImageView) findViewById(R.id.back);
		numberTv = (TextView) findViewById(R.id.tv_number);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		et = (EditText) findViewById(R.id.message_edittext);
		et.setGravity(Gravity.TOP);
		et.setHorizontallyScrolling(false);
		btn_send = (ImageView) findViewById(R.id.iv_return);
		btn_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSenderService != null) {
					String content = et.getText().toString();
					// Only trimmed text of 1 to 399 characters is sent. Blank input or 400 or more
					// characters returns silently, with no toast.
					if (content == null || content.trim().length() <= 0 || content.trim().length()>=400) {
						return;
					}
					
					SharedPreferences sp = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE);
					String local = sp.getString("local_phone_number", "");
					// Compares the contact id with the stored local number, so the user cannot
					// message their own number.
					if(header.equals(local)){
						Toast.makeText(MessageCenterManageActivity.this, "不能给自己留言。", Toast.LENGTH_SHORT).show();
					}else{
						try {
							mSenderService.sendMessage(content, header, 0);
						} catch (Exception e) {
							e.printStackTrace();
							// A failed remote call returns before the keyboard, vibration and
							// dialog steps, so the user gets no feedback.
							return;
						}
						try{
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
						vibrator.vibrate(50);
						// Showing the dialog also moves the next poll to 1 s. Any pending dismiss
						// is replaced by one at 2 s, so repeated sends keep the dialog up for 2 s
						// after the last one.
						mHandler.sendEmptyMessage(MSG_DISPLAY_WAITTING_DIALOG);
						mHandler.removeMessages(MSG_DISMISS_WAITTING_DIALOG);
						mHandler.sendEmptyMessageDelayed(MSG_DISMISS_WAITTING_DIALOG, 2000);
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Local copy of the service's message list. Its size is compared on each redraw to decide
	 * whether anything new arrived.
	 */
	private ArrayList<PersonMessageBean> mdataList = new ArrayList<PersonMessageBean>();
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Polling step. It re-posts itself, so one message in the queue keeps the loop alive.
			if(msg.what == MSG_LIST_MESSAGE) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (mSenderService != null) {
							try {
								// Runs off the main thread because it is a binder call. Its
								// results are not returned here; the redraw step reads them from
								// SenderService's static list.
								mSenderService.listMessage();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
				mHandler.removeMessages(1);
				// The redraw runs 1.5 s later and shows whatever the static list holds at that
				// moment.
				mHandler.sendEmptyMessageDelayed(1, 1500);
				
				mHandler.removeMessages(MSG_LIST_MESSAGE);
				mHandler.sendEmptyMessageDelayed(MSG_LIST_MESSAGE, 8000);
			}else if(msg.what==1){
				// Redraws only for a contact id of exactly 12 characters; any other length or null
				// leaves the views untouched.
				if(header != null && header.length() == 12){
				}else{
					return;
				}
				List<PersonMessageBean> personList = SenderService.getPersonMessageList();
				if (personList == null || personList.size() == 0) {
					return;
				}
				// Rebuilds only when the service list is longer than the copy. For example, copy 5
				// and service 5 means no redraw; service 6 means a full rebuild of all views. A
				// shorter list is ignored.
				if(!(personList.size() > 0 && personList.size() > mdataList.size()))
					return;
				
				mdataList.clear();
				for (int j = 0; j < personList.size(); j++) {
					mdataList.add(personList.get(j));
				}
				ll.removeAllViews();
				
				SharedPreferences sp = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE);
				String local = sp.getString("local_phone_number", "");
				for(int i=0;i<mdataList.size();i++){
					try{
						// Keeps messages sent by the contact, or sent by the local number to the
						// contact. An exception on any one message, such as a null id, skips only
						// that message.
						if(mdataList.get(i).getFromId().equalsIgnoreCase(header) || (mdataList.get(i).getFromId().equalsIgnoreCase(local) && mdataList.get(i).getToId().equalsIgnoreCase(header))){
							TextView tv0 = new TextView(MessageCenterManageActivity.this);
							// Empty TextViews of 30 px act as vertical spacers around each header
							// line.
							tv0.setHeight(30);
							ll.addView(tv0);
							
							TextView tv1 = new TextView(MessageCenterManageActivity.this);
							tv1.setTextSize(12);
							tv1.setTextColor(0xFFDEDEDE);
							tv1.setSingleLine(true);
							tv1.setGravity(Gravity.CENTER);
							tv1.setText("来自:"+mdataList.get(i).getFromNick()+"       时间: "+mdataList.get(i).getSendTime());
							ll.addView(tv1);
							
							TextView tv11 = new TextView(MessageCenterManageActivity.this);
							tv11.setHeight(30);
							ll.addView(tv11);
							
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							LinearLayout lin = new LinearLayout(MessageCenterManageActivity.this);
							lin.setLayoutParams(lp);
							// Messages from the local number get the green bubble; all others get
							// the grey one.
							if(mdataList.get(i).getFromId().equalsIgnoreCase(local))
								lin.setBackgroundResource(R.drawable.corner_bg_green);
							else
								lin.setBackgroundResource(R.drawable.corner_bg_ffcccccc);
							
							String st = mdataList.get(i).getContentBody();
							TextView mTv = new TextView(MessageCenterManageActivity.this);
							mTv.setPadding(50, 20, 40, 20);
							mTv.setTextSize(18);
							mTv.setGravity(Gravity.CENTER_VERTICAL);
							mTv.setText(st);
							mTv.setTextColor(0xEE000000);
							try {
								mTv.setTextIsSelectable(true);
							} catch (Exception e1) {e1.printStackTrace(); }
							lin.addView(mTv);
							
							ll.addView(lin);
						}
					}catch(Exception ex){continue;}
				}
				scrollView.invalidate();
				
			}else if(msg.what==3){
				// For what 3, msg.obj holds an id string. The video file is looked up under
				// external storage as knock_video_<id>.mp4.
				String s = (String) msg.obj;
				String path = Environment.getExternalStorageDirectory().getPath() + "/knock_video_" + s + ".mp4" ;
				boolean isStart = false;
				try{
					File f = new File(path);
					if(f.exists()){
						// The player opens only for an existing file larger than 10 KiB (10 × 1024
						// = 10240 bytes). Only the id, not the full path, is passed as the extra.
						if(f.length()>10*1024){
							isStart = true;
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				if(isStart){
					Intent mIntent = new Intent(MessageCenterManageActivity.this, PlayerVideoActivity.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mIntent.putExtra("com.belroren.net.video_play_path", s);
					startActivity(mIntent);
				}
			}else if(msg.what == MSG_DISMISS_WAITTING_DIALOG){
				if (mDialog != null) {
					mDialog.cancel();
				}
			} else if (msg.what == MSG_DISPLAY_WAITTING_DIALOG) {
				mHandler.removeMessages(MSG_LIST_MESSAGE);
				mHandler.sendEmptyMessageDelayed(MSG_LIST_MESSAGE, 1000);
				
				// API 14 and above uses the holo light theme. Older versions use the static helper
				// with an indeterminate, cancelable dialog.
				if (Build.VERSION.SDK_INT >= 14) {
					mDialog = new ProgressDialog(MessageCenterManageActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
					mDialog.setMessage("请耐心等待...");
					mDialog.show();
				} else {
					mDialog = ProgressDialog.show(MessageCenterManageActivity.this, null, "请耐心等待...", true, true);
				}
			} else if (msg.what == MSG_LOADING_FAILED) {
				try {
					mDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(MessageCenterManageActivity.this, "加载失败。", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Converts the raw binder into the AIDL proxy. When header is already known, a redraw
			// is queued after 200 ms to show the list the service already holds.
			mSenderService = ISenderService.Stub.asInterface(service);
			if (header != null && header.length() > 0) {
				mHandler.removeMessages(1);
				mHandler.sendEmptyMessageDelayed(1, 200);
			}
		}
	};
	
	/**
	 * Queries the userInfo table for the row whose assetId equals header. The reply arrives in
	 * onResponse or onErrorResponse on this activity.
	 */
	private void doWXUpdateUserInfoRequest() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					RequestParams requestParams = new RequestParams();
					requestParams.setAssetId("get-thumbUrl");
					requestParams.setDbName("userInfo");
					requestParams.setDbZhiduanKey("assetId");
					requestParams.setDbZhiduanValue(header);
					RequestManager.getRequestQueue().add(WxUpdateUserInfoReq.getRequest(requestParams, 
							MessageCenterManageActivity.this,MessageCenterManageActivity.this));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	protected void onPause() {
		// Clearing every callback and message stops the polling loop and any pending dialog
		// dismissal. onResume starts the loop again.
		mHandler.removeCallbacksAndMessages(null);
		try {
			if (mDialog != null) {
				mDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		try {
			// unbindService throws if the service was never bound, so the call is guarded.
			unbindService(mServiceConn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			CWApplication.getInstance().removeActivity(this);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Re-read on every resume, so header always reflects the current intent.
		header = getIntent().getStringExtra("com.belroren.net.editor_message_header");
		
		SharedPreferences sp1 = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE);
		String unreadNumbers = sp1.getString("local_phone_unread_message", "");
		
		List<String> temp = new ArrayList<String>();
		// Unread numbers are kept as one "-"-separated string. The current header is removed from
		// it; once no other number is left, the string is cleared below.
		if (!StringUtil.isEmpty(unreadNumbers)) {
			String[] split = StringUtil.splitString(unreadNumbers, "-");
			if (split != null && split.length > 0) {
				for (String st : split) {
					if (!st.equals(header)) {
						temp.add(st);
					}
				}
			}
		}
		// Survivors are joined with a leading "-" each. For example, remaining [B, C] is stored as
		// "-B-C".
		if(temp.size()>0){
			StringBuilder sb = new StringBuilder();
			for(String i : temp){
				sb.append("-");
				sb.append(i);
			}
			try {
				SharedPreferences sp = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE);
				Editor ed = sp.edit();
				ed.putString("local_phone_unread_message", sb.toString());
				ed.commit();
			}catch (Exception e2) {
				e2.printStackTrace();
			}
		}else{
			try{
				SharedPreferences sp = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE);
				Editor ed = sp.edit();
				ed.putString("local_phone_unread_message", "");
				ed.commit();
			}catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
		if(header != null){
			try {
				numberTv.setText(header);
			}catch (Exception e) {e.printStackTrace();}
		}
		
		DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;  
        
        mHandler.removeMessages(MSG_LIST_MESSAGE);
        // The first poll runs 1 s after resume; later polls follow every 8 s from the handler.
        mHandler.sendEmptyMessageDelayed(MSG_LIST_MESSAGE, 1000);
        
        doWXUpdateUserInfoRequest();
		
		super.onResume();
	}

	@Override
	public void onErrorResponse(VolleyError error) {}

	@Override
	public void onResponse(Object response) {
		// Only GetDBKeyResp replies are handled. Of a non-empty URL list, only the first entry is
		// loaded, through the shared image loader.
		if (response instanceof GetDBKeyResp) {
			GetDBKeyResp resp = (GetDBKeyResp) response;
			if (resp.getData() != null) {
				List<String> imgList = resp.getData().getList();
				if (imgList != null && !imgList.isEmpty()) {
					nivHeader.setImageUrl(imgList.get(0), ImageCacheManager.getInstance().getImageLoader());
				}
			}
		}
	}
}
