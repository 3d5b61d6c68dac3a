/*
 * Shows one contact's page, keyed by the `header` extra, with nickname, feature text, a round
 * avatar, action buttons and an ad banner. It starts and binds the sender service; once connected,
 * it fills the feature text from the service's static person list and asks the service to list
 * messages for that contact. Button clicks either call the service (praise, add friend, fetch
 * video) or open other activities, and replies arrive as broadcasts that are only received between
 * onResume and onPause. UI work runs through mHandler, whose message codes drive the waiting
 * dialog, toasts, the cover image and a loop that waits for a downloaded video file before
 * starting the player.
 */
package com.cybetec.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobads.AppActivity;
import com.cjtx.framework.net.volley.ImageCacheManager;
import com.cjtx.framework.net.volley.NetworkImageView;
import com.cybetec.service.ISenderService;
import com.cybetec.service.PersonInfoBean;
import com.cybetec.service.PersonMessageBean;
import com.cybetec.service.SenderService;
import com.belroren.net.CWApplication;
import com.belroren.net.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import xwz.p2p.upd.util.StringUtil;

public class CommentManageActivity extends Activity
{
	/**
	 * Banner created in onCreate and destroyed in onDestroy.
	 */
	private AdView adView;
	private List<PersonMessageBean> datList = new ArrayList<PersonMessageBean>();
	private TextView user;
	
	private ImageView iv_praise;
	private ImageView iv_friend;
	private ImageView iv_sms;
	private ImageView iv_nvi;
	/**
	 * `header` is the contact id from the intent and the key for every service call, the video
	 * file name and the person-list lookups. `nick` may be empty, in which case `header` is shown
	 * instead.
	 */
	private String nick;
	private String header;
	private Dialog myDialog;
	
	/**
	 * Stays null until onServiceConnected, so every click handler that uses it checks for null
	 * first and does nothing while unbound.
	 */
	private ISenderService mSenderService;

	/**
	 * Codes for mHandler's if-else chain. They must stay distinct from each other and from the
	 * literal codes 1 to 4 posted elsewhere, or one action would trigger another's branch.
	 */
	private final int MSG_DISPLAY_WAITTING_DIALOG = 6;
	private final int MSG_LOADING_FAILED = 7;
	private final int MSG_PLAY_ANYONE_VIDEO = 8;
	private int MSG_SHOW_COVER = 14;
	private int MSG_SHOW_TOAST = 15;
	private ProgressDialog mProgressDialog;
	private TextView tv_feature;
	private NetworkImageView userPhoto;
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		header = getIntent().getStringExtra("com.belroren.net.editor_message_header");
		nick = getIntent().getStringExtra("com.belroren.net.editor_message_nick");
		// A failure to register with the application is only logged, so the screen still opens.
		try {
			CWApplication.getInstance().pushActivity(this);
		} catch (Exception e2) {
			e2.printStackTrace();
		}		
		// requestWindowFeature must come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.comment_main);

		AppActivity.setActionBarColorTheme(AppActivity.ActionBarColorTheme.ACTION_BAR_WHITE_THEME);

		String adPlaceId = "3922625";
		adView = new AdView(this, adPlaceId);
		// Every ad callback is empty, so ad events have no effect on this screen.
		adView.setListener(new AdViewListener() {
			@Override
			public void onAdSwitch() {
			}

			@Override
			public void onAdShow(JSONObject info) {
			}

			@Override
			public void onAdReady(AdView adView) {
			}

			@Override
			public void onAdFailed(String reason) {

			}

			@Override
			public void onAdClose(JSONObject info) {
			}

			@Override
			public void onAdClick(JSONObject info) {
			}
		});
		// The banner is as wide as the shorter screen side and half as tall. A 1080x1920 screen
		// gives 1080x540 in either orientation.
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);
		int winW = dm.widthPixels;
		int winH = dm.heightPixels;
		int width = Math.min(winW, winH);
		int height = width / 2;
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(width, height);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ViewGroup ll = (ViewGroup) findViewById(R.id.linear_layout_ad_3);
		ll.addView(adView, rllp);
		
		
		// bindService with flags 0 does not create the service itself, so the preceding
		// startService is what brings it up and keeps it running after unbinding.
		startService(new Intent(this, SenderService.class));
		bindService(new Intent().setClass(this, SenderService.class), mServiceConn, 0);
		
		user = (TextView) findViewById(R.id.user_header);
		tv_feature = (TextView)findViewById(R.id.tv_feature);
		iv_sms = (ImageView) findViewById(R.id.iv_sms);
		iv_sms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(CommentManageActivity.this,
						MessageCenterManageActivity.class);
				intent.putExtra("com.belroren.net.editor_message_header", header);
				startActivity(intent);
				CommentManageActivity.this.finish();
			}
		});

		iv_friend = (ImageView) findViewById(R.id.iv_add_friend);
		iv_friend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mSenderService == null)
					return;
				try {
					// The stored local number must be exactly 12 characters after trimming.
					// Otherwise the click returns silently, with no vibration or toast.
					SharedPreferences sharedata = getSharedPreferences(
							"KnockingPhone", Context.MODE_PRIVATE);
					final String localNumber = sharedata.getString(
							"local_phone_number", "");
					if(localNumber.equals("")
							|| localNumber.trim().length() != 12)
			    	{
			    		return;
			    	}
					// On RemoteException the handler returns before the feedback, so the vibration
					// and the toast only follow a call that did not throw.
					mSenderService.addToFriend(localNumber, header);
				} catch (RemoteException e) {
					e.printStackTrace();
					return;
				}
				Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		  		vibrator.vibrate(50);
		  		mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_TOAST, "已添加好友成功。"));
			}
		});

		iv_nvi = (ImageView) findViewById(R.id.iv_nvi);
		iv_nvi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CommentManageActivity.this, MultyLocationActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("com.belroren.net.nvi_header",header);
				startActivity(i);
			}
		});

		iv_praise = (ImageView) findViewById(R.id.iv_praise);
		iv_praise.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mSenderService == null)
					return;
				try {
					// Unlike add-friend, a RemoteException here is only logged, and the vibration
					// and message 4 still follow.
					mSenderService.praise(header);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		  		vibrator.vibrate(50);
		  		mHandler.sendEmptyMessage(4);
			}
		});

		 userPhoto = (NetworkImageView) findViewById(R.id.user_image);
	}

	/**
	 * Created on the main thread when the activity is constructed, so handleMessage runs on the UI
	 * thread and may touch views and dialogs directly.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Codes 1 and 3 are accepted and do nothing.
			if (1 == msg.what
					|| 3 == msg.what)
			{
			}
			else if (MSG_DISPLAY_WAITTING_DIALOG == msg.what)
			{
				// API 14 and up gets a device-default light dialog theme. Older versions get an
				// indeterminate, cancelable dialog from ProgressDialog.show.
				if (Build.VERSION.SDK_INT >= 14)
				{
					mProgressDialog = new ProgressDialog(CommentManageActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
					mProgressDialog.setMessage("请耐心等待...");
					mProgressDialog.show();
				}
				else
				{
					mProgressDialog = ProgressDialog.show(CommentManageActivity.this, null, "请耐心等待...", true, true);
				}
			}
			else if (MSG_LOADING_FAILED == msg.what)
			{
				try {
					if (mProgressDialog != null)
					{
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (MSG_PLAY_ANYONE_VIDEO == msg.what)
			{
				String path = (String)msg.obj;
				boolean videoExists = false;

				String sdCardPath = Environment.getExternalStorageDirectory().getPath();
				// For path "abc" this gives <external storage>/knock_video_abc.mp4.
				String knockingVideoPath = sdCardPath + "/knock_video_" + path + ".mp4";	//全路径
				try {
					final File file = new File(knockingVideoPath);
					// The file only counts once it is larger than 10240 bytes, so a file that is
					// still being written keeps the loop waiting.
					if (file.exists() && file.length() > 10 * 1024)		//wait 10K
					{
						videoExists = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (videoExists)
				{
					// Clears every pending message, including the cover refresh and the retry
					// loop, before launching the player.
					CommentManageActivity.this.mHandler.removeCallbacksAndMessages(null);
					Intent mIntent = new Intent(CommentManageActivity.this,PlayerVideoActivity.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mIntent.putExtra("com.belroren.net.video_play_path", path);
					startActivity(mIntent);
				}
				else
				{
					// Re-posts itself every 500 ms with the same path. The loop stops when the
					// file passes the size check or when the queue is cleared, as onPause does.
					CommentManageActivity.this.mHandler.sendMessageDelayed(CommentManageActivity.this.mHandler.obtainMessage(MSG_PLAY_ANYONE_VIDEO, path), 500L);
				}
			}
			else if (MSG_SHOW_TOAST == msg.what)
			{
				final String message = (String)msg.obj;
				if (!StringUtil.isEmpty(message))
				{
					Toast.makeText(CommentManageActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			}
			else if (MSG_SHOW_COVER ==msg.what)
			{
				try {
					// Takes the first person whose asset id equals the trimmed header, ignoring
					// case, and stops searching there even if that entry has no image URL.
					final List<PersonInfoBean> list = SenderService.getPersonInfoList();
					if (list != null && list.size() > 0)
					{
						for (PersonInfoBean bean : list)
						{
							final String assetId = bean.getAssetId();
							if(!StringUtil.isEmpty(assetId) && assetId.equalsIgnoreCase(header.trim()))
							{
								final String str = bean.getImgeUrl();
								if(!StringUtil.isEmpty(str)){
									// The cached image is a file named by the MD5 of the URL under
									// the cache root. If it exists, it is decoded locally and
									// rounded; if not, the URL goes to the shared image loader.
									final File dir = new File(FileUtil.DATA_CACHE_ROOT);
									final String fileNameMD5 = StringUtil.getMD5(str);
									final File imgFile = new File(dir,fileNameMD5);
									if(imgFile != null && imgFile.exists()){
										// Decoding is posted to the view's queue. Catching Error
										// also covers an OutOfMemoryError from decodeFile, so a
										// failed decode leaves the old image in place.
										userPhoto.post(new Runnable() {
											
											@Override
											public void run() {
												try {
													Bitmap bm = BitmapFactory.decodeFile(imgFile.getPath());
													if(bm != null){
														bm = toRoundBitmap(bm);
														try{
															userPhoto.setDefaultImageResId(0);
															userPhoto.setImageLocal(bm);
															userPhoto.setImageUrl(null, null);
														}catch(Exception e){
															e.printStackTrace();
														}
													}
												} catch (Error e) {
													e.printStackTrace();
												}
											}
										});
									}else{
										userPhoto.setImageUrl(str, ImageCacheManager.getInstance().getImageLoader());
									}
								}
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private ServiceConnection mServiceConn = new ServiceConnection()
	{
		public void onServiceDisconnected(ComponentName name)
		{
		}
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mSenderService = ISenderService.Stub.asInterface(service);		
			
			// Picks the first entry whose asset id matches header ignoring case and whose feature
			// is non-null. A match with a null feature is skipped and the search goes on.
			final List<PersonInfoBean> list = SenderService.getPersonInfoList();
			if (list != null && list.size() > 0)
			{
				for (int i=0; i<list.size(); ++i) 
				{
					if(list.get(i).getAssetId().equalsIgnoreCase(header))
					{
						String str = list.get(i).getFeature();
						if (str != null)
						{
							tv_feature.setText(list.get(i).getFeature().trim());
							break;
						}
						
					}
				}
			}
			
			try {
				mSenderService.listExterMessage(header);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private BroadcastReceiver mStatusListener = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			// An update broadcast maps to code 1, which has no effect. For a download response,
			// success schedules playback after 600 ms and removes any pending play message first,
			// so only one waiting loop runs. Failure dismisses the waiting dialog.
			if (intent.getAction().equalsIgnoreCase("com.belroren.net.update_comment_data"))
			{
				mHandler.sendEmptyMessage(1);
			}
			else if (intent.getAction().equalsIgnoreCase("com.belroren.net.download_respone"))
			{
				final boolean success = intent.getBooleanExtra("download_flag", false);
				if (success)
				{
					final String number = intent.getStringExtra("download_file_name");
					mHandler.removeMessages(MSG_PLAY_ANYONE_VIDEO);
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PLAY_ANYONE_VIDEO, number), 600L);
				}
				else
				{
					mHandler.sendEmptyMessage(MSG_LOADING_FAILED);
				}
			}
		}
	};

	@Override
	protected void onPause()
	{
		// Clearing the queue stops the video loop and the delayed messages posted in onResume. The
		// receiver is unregistered here to match its registration in onResume.
		mHandler.removeCallbacksAndMessages(null);
		if (mProgressDialog != null)
		{
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
		
		if (myDialog != null)
		{
			try {
				myDialog.dismiss();
			} catch (Exception e) {
			}
		}
		try {
			unregisterReceiver(mStatusListener);
		} catch (Exception e) {	
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (adView != null)
			adView.destroy();
		try {
			unbindService(mServiceConn);
		} catch (Exception e) {	
			e.printStackTrace();
		}
		try {
			// The receiver is normally already gone after onPause. Unregistering it again throws
			// IllegalArgumentException, which the catch absorbs.
			unregisterReceiver(mStatusListener);
		} catch (Exception e) {	
			e.printStackTrace();
		}
		try {
			CWApplication.getInstance().removeActivity(this);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() 
    {
		// Back always opens the sender activity and finishes this one instead of returning through
		// the back stack.
		Intent i = new Intent(this.getApplicationContext(), KnockingSenderActivity.class);
		startActivity(i);
		this.finish();
    }
	
	boolean shutdownVideoUpdate;
	@Override
	protected void onResume()
	{
		SharedPreferences sharedata = this.getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE);
		// Read again on every resume, so a changed preference takes effect the next time the
		// screen comes back.
		shutdownVideoUpdate = sharedata.getBoolean("shutdown_video_update" ,false);
		final IntentFilter f = new IntentFilter();
		f.addAction("com.belroren.net.update_comment_data");
		f.addAction("com.belroren.net.download_respone");
		// Registered here and unregistered in onPause, so broadcasts are only handled while the
		// screen is in the foreground.
		registerReceiver(mStatusListener, f);
		
		if (!StringUtil.isEmpty(nick))
		{
			user.setText(nick);
		}
		else
		{
			user.setText(header);
		}
		// Avatar click: if the video file is already present, it plays at once. Otherwise, when
		// the service is bound, the waiting dialog appears and getMeFire is called, and the
		// download broadcast later starts playback. Nothing happens if header is empty, video
		// updates are switched off, or the service is unbound.
		userPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!StringUtil.isEmpty(header) && !shutdownVideoUpdate)
				{
					String sdCardPath = Environment.getExternalStorageDirectory().getPath();
					String knockingVideoPath = sdCardPath + "/knock_video_" + header + ".mp4";	//全路径
					boolean videoExists = false;
					try {
						final File file = new File(knockingVideoPath);
						if (file.exists() && file.length() > 10 * 1024)		//wait 10K
						{
							videoExists = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (videoExists)
					{
						mHandler.removeMessages(MSG_PLAY_ANYONE_VIDEO);
						mHandler.obtainMessage(MSG_PLAY_ANYONE_VIDEO, header).sendToTarget();
					}
					else if (mSenderService != null)
					{
						// Removing before sending keeps at most one dialog request in the queue,
						// so repeated clicks before it is handled create only one dialog.
						mHandler.removeMessages(MSG_DISPLAY_WAITTING_DIALOG);
						mHandler.sendEmptyMessage(MSG_DISPLAY_WAITTING_DIALOG);
						try {
							mSenderService.getMeFire(header);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		mHandler.sendEmptyMessageDelayed(3, 100L);
		mHandler.sendEmptyMessageDelayed(2, 200L);
		// The cover lookup is delayed 300 ms and repeated on every resume, so the avatar is worked
		// out again each time the screen returns.
		mHandler.sendEmptyMessageDelayed(MSG_SHOW_COVER, 300L);
		super.onResume();
	}
	
	/**
	 * Binds PersonMessageBean rows to list_content views using a ViewHolder cached in each view's
	 * tag. A null list counts as empty.
	 */
	class MyListAdapter extends BaseAdapter {
		  List<PersonMessageBean> mlist;
		  Context mContext;

		  public MyListAdapter(Context context, List<PersonMessageBean> list) {
		    mContext = context;
		    mlist = list;
		  }

		  class ViewHolder {
		    TextView name;
		    TextView from;
		    ImageView ivPhoto;
		  }

		  @Override
		  public int getCount() {
		    if (mlist != null)
		      return mlist.size();
		    else
		      return 0;
		  }

		  @Override
		  public Object getItem(int position) {
		    return null;
		  }

		  @Override
		  public long getItemId(int position) {
		    return position;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    ViewHolder holder;
		    if (convertView == null)
		    {
		      convertView = LayoutInflater.from(mContext).inflate(R.layout.list_content, null);

		      holder = new ViewHolder();
		      holder.name = (TextView) convertView.findViewById(R.id.list_title);
		      holder.from = (TextView) convertView.findViewById(R.id.list_from);
		      holder.ivPhoto = (ImageView) convertView.findViewById(R.id.list_image);
		      
		      convertView.setTag(holder);
		    }
		    else
		    {
		      holder = (ViewHolder)convertView.getTag();
		    }

		    holder.name.setText(mlist.get(position).getContentBody());
		    final String nick = mlist.get(position).getFromNick();
		    // The sender label uses the sender id when the nickname is empty, followed by the send
		    // time.
		    if (StringUtil.isEmpty(nick))
		    	holder.from.setText("来自： " + mlist.get(position).getFromId() + "     " + mlist.get(position).getSendTime());
	    	else
	    		holder.from.setText("来自： " + nick + "     " + mlist.get(position).getSendTime());
		    return convertView;
		  }

		  @Override
		  public boolean areAllItemsEnabled() {
		    return false;
		  }
		}

	/**
	 * Crops the centered square of the shorter side and masks it to a circle. A 200x100 bitmap
	 * gives clip 50, source rect (50,0,150,100), and a 100x100 output with radius 50.
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) 
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
		if (width <= height) {
			// Integer division happens before the float conversion, so a width of 101 gives a
			// radius of 50.
			roundPx = width / 2;
			top = 0;
			bottom = width;
			left = 0;
			right = width;
			height = width;
			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		} else {
			roundPx = height / 2;
			// (width - height) / 2 is integer division. For 201x100 the clip is 50 and right is
			// 151, so a 101-pixel-wide source is scaled into the 100-pixel target.
			float clip = (width - height) / 2;
			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;
			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}
		
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		
		final Rect src = new Rect((int)left, (int)top, (int)right, (int)bottom);
		final Rect dst = new Rect((int)dst_left, (int)dst_top, (int)dst_right, (int)dst_bottom);
		final RectF rectF = new RectF(dst);
		
		paint.setAntiAlias(true);
		// The gray circle only serves as the alpha mask. With SRC_IN, the source bitmap is drawn
		// only where the circle left opaque pixels, and the rest stays transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(roundPx, roundPx, roundPx, paint);
				
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}
}
