/*
 * Shows a public message hall: a list of posts fetched from SenderService that scrolls on its own,
 * a box for posting to the hall, and a per-row dialog for sending a private message to that row's
 * sender. One Handler drives the screen by message code. onResume queues the list load, the
 * 6-second poll and the auto-scroll loop, and onPause clears the whole queue so none of these
 * loops run while the screen is hidden. The service is started and bound in onCreate, and its
 * interface is null until onServiceConnected runs. A broadcast receiver, registered only between
 * onResume and onPause, rebuilds the adapter when the update action arrives.
 */
package com.cybetec.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobads.AppActivity;
import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.cybetec.service.ISenderService;
import com.cybetec.service.PersonTalkBean;
import com.cybetec.service.SenderService;
import com.belroren.net.CWApplication;
import com.belroren.net.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import xwz.p2p.upd.util.StringUtil;

public class CommentsHallActivity extends ListActivity 
{
    /**
     * Handler codes 0 to 4 are used as bare literals below; these two named codes show and close
     * the waiting dialog around a hall post.
     */
    private static final int MSG_DISPLAY_WAITTING_DIALOG = 0x07;
    private static final int MSG_DISMISS_WAITTING_DIALOG = 0x08;
    private static final int MESG_DOWNLOAD_WATH_APP_OK = 0x09;
	/**
	 * Current rows, replaced wholesale on each reload; onListItemClick indexes it directly by the
	 * tapped position.
	 */
	private List<PersonTalkBean> datList = new ArrayList<PersonTalkBean>();
	/**
	 * Private-message dialog for a tapped row; any earlier one is cancelled before a new one is
	 * built.
	 */
	private Dialog nviDialog;
	private Dialog myDialog;
	private ImageView btn_send;
	private CheckBox cb;
	private EditText et;
	/**
	 * Back-press state: false means the next back press tries the interstitial ad, true means it
	 * leaves the screen; reset on each resume.
	 */
	private boolean showAD;
	private int coverOrdinal = 0;
	/**
	 * Remote interface to SenderService; null until the binding connects.
	 */
	private ISenderService mSenderService;
	private AdView adView;
	/**
	 * Waiting dialog shown after a hall post; each show builds a new instance.
	 */
	private ProgressDialog mDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		try
		{
			// Registers this screen with the application's activity stack; a failure is only
			// logged so the screen still opens. onDestroy removes it again.
			CWApplication.getInstance().pushActivity(this);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		// Binding below passes flags 0, which does not create the service, so this explicit start
		// is what brings it up and keeps it running after unbind.
		this.startService(new Intent(this, SenderService.class));
		this.bindService(new Intent().setClass(this, SenderService.class),
				mServiceConn, 0);
		setContentView(R.layout.comment_hall_main);

		//设置actionbar颜色
		AppActivity.setActionBarColorTheme(AppActivity.ActionBarColorTheme.ACTION_BAR_WHITE_THEME);
		
		String adPlaceId = "YOUR_BANNER_AD_PLACE_ID"; // Banner条广告位ID
    	adView = new AdView(this, adPlaceId);
    	adView.setListener(new AdViewListener()
		{
			@Override
			public void onAdSwitch() {}
			
			@Override
			public void onAdShow(JSONObject info) {}
			
			@Override
			public void onAdReady(AdView adView) {}
			
			@Override
			public void onAdFailed(String reason) {}
			
			@Override
			public void onAdClick(JSONObject info) {}
			
			@Override
			public void onAdClose(JSONObject info) {}
		});

    	//计算实际分辨率
        final DisplayMetrics dm = new DisplayMetrics();
    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	wm.getDefaultDisplay().getMetrics(dm);
    	int winW = dm.widthPixels;
    	int winH = dm.heightPixels;
    	// Banner size uses the shorter screen side at a 20:3 ratio; on a 1080x1920 screen that is
    	// width 1080 and height 1080*3/20 = 162 pixels.
    	int width = Math.min(winW, winH);
    	int height = width * 3 / 20;
    	RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(width, height);
    	rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	
		ViewGroup ll = (ViewGroup)findViewById(R.id.linear_layout_ad_2);
		ll.addView(adView, rllp);
		
        et = (EditText)findViewById(R.id.et_1);
        et.setGravity(Gravity.TOP);
        et.setHorizontallyScrolling(false);
        btn_send = (ImageView)findViewById(R.id.iv_1);
        btn_send.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Posting needs the bound service; taps before onServiceConnected are ignored.
                if ( mSenderService == null ) return;
                String str = et.getText().toString();
                // Only trimmed text of 1 to 119 characters is posted; empty text or 120 or more
                // characters is dropped silently with the text left in the box.
                if(str!=null && str.trim().length()>0 && str.trim().length()<120 )
                {
                    str = str.trim();
                    // The post is tied to the locally stored phone number; without one nothing is
                    // sent and the box keeps its text.
                    String phoneNumber = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE).getString("local_phone_number", "");
                    if ( !StringUtil.isEmpty(phoneNumber) )
                    {
                    	try {
							mSenderService.sendTalkReq(phoneNumber, str);
						} catch (Exception e) {
							e.printStackTrace();
						}
                        try {
                            et.setText("");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try
                        {
                            InputMethodManager cim = (InputMethodManager)CommentsHallActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(cim.isActive())
                            {
                                // Toggles the soft keyboard, which closes it when it is showing
                                // after typing the post.
                                cim.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                        catch ( Exception e )
                        {
                            e.printStackTrace();
                        }
                        Vibrator vibrator = (Vibrator) CommentsHallActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(50L);
                        // Shows the waiting dialog and schedules its close after 3 s; a close
                        // still pending from an earlier tap is removed first so it cannot cut the
                        // new dialog short.
                        mHandler.sendEmptyMessage(MSG_DISPLAY_WAITTING_DIALOG);
                        mHandler.removeMessages(MSG_DISMISS_WAITTING_DIALOG);
                        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_WAITTING_DIALOG, 3000L);
                    }
                }
            }
        });
		
		cb = (CheckBox)findViewById(R.id.checkBox1);
		cb.setChecked(false);
		// Checked hides the list and unchecked shows it again; INVISIBLE keeps the list's space in
		// the layout.
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(cb.isChecked()){
					try {
					    getListView().setVisibility(View.INVISIBLE);
					}catch (Exception e){
						e.printStackTrace();
					}
					}else{
					try {
					    getListView().setVisibility(View.VISIBLE);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		});
		
    	// Interstitial for the first back press; it is loaded up front and reloaded after each
    	// dismissal so a later back press can show it.
    	interAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_AD_PLACE_ID"); // 插屏广告位ID
        interAd.setListener(new InterstitialAdListener() {
            
			@Override
			public void onAdReady() {}
			
			@Override
			public void onAdPresent() {}
			
			@Override
			public void onAdFailed(String reason) {}
			
			@Override
			public void onAdDismissed() {
				interAd.loadAd();
			}
			
			@Override
			public void onAdClick(InterstitialAd ad) {}
		});
    	interAd.loadAd();
	}

    @Override
	protected void onPause() 
	{
		// Clearing every queued message stops the self-repeating auto-scroll (0) and poll (2)
		// loops and any pending dialog close; onResume queues them again.
		mHandler.removeCallbacksAndMessages(null);
		if ( myDialog != null )
		{
			try
			{
				myDialog.dismiss();
			}
			catch( Exception e )
			{}
		}
		if ( mDialog != null )
		{
			mDialog.dismiss();
		}

		try
		{
		    // Pairs with registerReceiver in onResume; unregistering a receiver that is not
		    // registered throws, which is logged here.
		    unregisterReceiver( mStatusListener );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() 
	{
		// Teardown order: release the banner, unbind, stop the background music through the
		// service, then leave the application's activity stack.
		if ( adView != null )
		{
			adView.destroy();
		}
		
		try
		{
			unbindService( mServiceConn );
		}
		catch ( Exception e )
        {
			e.printStackTrace();
        }
		
	    try
        {
            if ( mSenderService != null )
            {
            	// Stops the music that code 3 started one second after the service connected.
            	mSenderService.stopbackMusic();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
	    
	    try
	    {
	    	CWApplication.getInstance().removeActivity( this );
	    }
	    catch ( Exception e )
	    {
	        e.printStackTrace();
	    }
		
		super.onDestroy();
	}

	
	private InterstitialAd interAd;
	
	@Override
    public void onBackPressed() 
    {
        // The first back press since resume shows the interstitial, or starts loading it if not
        // ready, and stays on this screen; the next press opens KnockingSenderActivity and
        // finishes this one.
        if(!showAD ){
            showAD = true;
            if (interAd.isAdReady()) {
                interAd.showAd(this);
            } else {
              interAd.loadAd();
            }
        }
        else{
    	Intent i = new Intent(getApplicationContext(),KnockingSenderActivity.class);
        startActivity(i);
        finish();
        }
    }
	/**
	 * Runs on the main thread, so list and dialog work here touches views directly. Codes: 0
	 * auto-scroll, 1 load rows, 2 poll, 3 start music, 4 back to top, plus the two dialog codes.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if ( msg.what == 0 )
			{
				try
				{
					// Moves the list 2 pixels and requeues itself every 50 ms, about 40 pixels a
					// second, until a touch, code 4 or onPause removes code 0.
					getListView().smoothScrollBy(2 , 0);
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				mHandler.sendEmptyMessageDelayed(0, 50);
			}
			else if ( msg.what == 1 )
			{
				// Takes the list SenderService exposes statically; the adapter is replaced only
				// when rows exist, so an empty result leaves the old rows on screen.
				datList = SenderService.getPersonTalkList();
				if ( datList != null && datList.size() != 0 )
				{
					myAdapter = new MyListAdapter(CommentsHallActivity.this, datList);
					getListView().setAdapter(myAdapter);
				}
			}
			else if ( msg.what == 2 )
			{
				try
				{
					// Asks the service to fetch posts and repeats every 6 s; fetched rows reach
					// the screen when code 1 or the update broadcast rebuilds the adapter.
					mSenderService.getTalkReq();
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				mHandler.sendEmptyMessageDelayed(2, 6000);
			}
			else if (  msg.what == 3 )
			{
				try
                {
                    mSenderService.playbackMusic();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
			}
			else if ( msg.what == 4 )
			{
				// Sent by the scroll listener when the end is reached: jump to row 0 and restart
				// auto-scroll after 3 s, replacing any queued scroll step.
				getListView().setSelection(0);
				mHandler.removeMessages(0);
				mHandler.sendEmptyMessageDelayed(0, 3000);
			}
			else if ( msg.what == MSG_DISMISS_WAITTING_DIALOG )
			{
			    if ( mDialog != null )
			    {
			        mDialog.cancel();
			    }
			}
			else if ( msg.what == MSG_DISPLAY_WAITTING_DIALOG )
			{
				// The device-default light dialog theme needs API 14; older versions use the
				// static helper, which builds an indeterminate, cancelable dialog.
				if ( Build.VERSION.SDK_INT >= 14 )
                {
                    mDialog = new ProgressDialog(CommentsHallActivity.this,
                            android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
                    mDialog.setMessage( "请耐心等待..." );
                    mDialog.show();
                }
                else
                {
                    mDialog = ProgressDialog.show(CommentsHallActivity.this,
                            null, "请耐心等待...", true, true);
                }
			}
		};
	};
	
	/**
	 * When scrolling stops with the last row visible, code 4 is queued to wrap back to the top
	 * after 3 s.
	 */
	private OnScrollListener mOnScrollListener = new OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			if ( scrollState == OnScrollListener.SCROLL_STATE_IDLE )
			{
				if (view.getLastVisiblePosition() == (view.getCount() - 1) )
				{
					mHandler.sendEmptyMessageDelayed(4, 3000);
				}
				if (view.getFirstVisiblePosition() == 0 )
				{
					
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount)
		{

		}
	};
	
	
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Converts the binder into the AIDL proxy; music playback is requested 1 s after
			// connecting.
			mSenderService = ISenderService.Stub.asInterface(service);
                mHandler.sendEmptyMessageDelayed(3, 1000L);
		}
	};
    
	//提交留言的响应
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The action is compared case-insensitively and other actions are ignored; each update
			// rebuilds the adapter from the service's static list.
			if (intent.getAction().equalsIgnoreCase("com.belroren.net.update_talk_data")) 
			{
				datList = SenderService.getPersonTalkList();
				myAdapter = new MyListAdapter(CommentsHallActivity.this, datList);
				getListView().setAdapter(myAdapter);
				getListView().invalidate();
			}
		}
	};
		
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Ignores a position beyond the current rows.
		if ( position < datList.size() )
		{
			final PersonTalkBean personBean = datList.get(position);
			if ( personBean != null )
			{
				// Only senders with a 12-character asset id can be messaged; others, and the fixed
				// id checked below, get a refusal toast.
				if ( StringUtil.isEmpty(personBean.getAssetId()) || personBean.getAssetId().length() != 12 )
				{ 
					Toast.makeText(this, "不能给他留言。", Toast.LENGTH_SHORT).show();
				}
				else
				{
					if ( "777777777777".equals(personBean.getAssetId()) )
					{
						Toast.makeText(this, "不能给他留言。", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Cancelling the previous dialog keeps only one private-message dialog open.
					if ( nviDialog != null )
					{
						nviDialog.cancel();
					}
					nviDialog = new Dialog(this, R.style.dialog11);
					nviDialog.setCanceledOnTouchOutside(true);
					
					View nviView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_nvi_user, null);
					nviDialog.setContentView(nviView);
					
					final ImageView sendBtn = (ImageView)nviView.findViewById(R.id.btn_nvi_msg);
					final EditText nviet = (EditText)nviView.findViewById(R.id.edit_msg);
					TextView headerNick = (TextView)nviView.findViewById(R.id.tv_header_nick);
					headerNick.setText(personBean.getNick());
					sendBtn.setOnClickListener( new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if ( mSenderService == null )
							{
								return;
							}
							
							String str = nviet.getText().toString();
							if ( StringUtil.isEmpty(str.trim()) )
							{
								Toast.makeText(CommentsHallActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
							}
							else
							{
								// Private messages must be 1 to 49 characters after trimming;
								// longer text does nothing and the dialog stays open. The
								// untrimmed text is what gets sent.
								if ( str.trim().length() > 0 && str.trim().length() < 50 )
								{
									String phone = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE).getString("local_phone_number", "");
									// Sending to one's own stored number is refused.
									if ( phone.equals(personBean.getAssetId()) )
									{
										Toast.makeText(CommentsHallActivity.this, "不能给自己留言。", Toast.LENGTH_SHORT).show();
									}
									else
									{
										try
										{
											mSenderService.sendMessage(str, personBean.getAssetId() , 0);
										} catch (Exception e) {
											e.printStackTrace();
										}
										
										// The dialog closes after a send attempt, even if the
										// service call threw.
										if ( nviDialog != null ) nviDialog.cancel();
									}
								}
							}
						}
					});
					
					// The window is centred and sized to its content.
					Window wd = nviDialog.getWindow();
					wd.setGravity(Gravity.CENTER);
					WindowManager.LayoutParams wp = wd.getAttributes();
					wp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					wp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					wd.setAttributes(wp);
					
					nviDialog.show();
				}
			}
		}
	}

	@Override
	protected void onResume() 
	{
		// Re-arms the interstitial for the next back press.
		showAD = false;

		IntentFilter f = new IntentFilter();
        f.addAction( "com.belroren.net.update_talk_data" );
        registerReceiver(mStatusListener, f);

        // A cache colour hint of 0 (transparent) stops the list painting a solid background while
        // it scrolls.
        getListView().setCacheColorHint(0);
        getListView().setOnScrollListener(mOnScrollListener);
        getListView().setOnTouchListener(new OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// A finger on the list stops auto-scroll; lifting it resumes after 1 s. Returning
				// false lets the list still handle the touch.
				if ( event.getAction() == MotionEvent.ACTION_DOWN )
				{
					mHandler.removeMessages(0);
				}
				if ( event.getAction() == MotionEvent.ACTION_UP )
				{
					mHandler.sendEmptyMessageDelayed(0, 1000);
				}
				return false;
			}
        });
        
        // Starts the cycle: rows load after 1.5 s, auto-scroll begins after 3 s, and polling
        // starts at once.
        mHandler.sendEmptyMessageDelayed(1, 1500);
        mHandler.sendEmptyMessageDelayed(0, 3000);
        mHandler.sendEmptyMessage(2);
		
		super.onResume();
	}

	/**
	 * Binds each post to a two-line row, reusing recycled views through a ViewHolder tag; rows are
	 * read from mlist directly, not through getItem.
	 */
	class MyListAdapter extends BaseAdapter 
	{
		Context mContext;
		List<PersonTalkBean> mlist;
		public MyListAdapter(Context context, List<PersonTalkBean> list) 
		{
			mContext = context;
			mlist = list;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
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
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			if (convertView == null) 
			{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.lalklist, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.list_talk_title);
				holder.content = (TextView) convertView.findViewById(R.id.list_talk_content);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Rows from one fixed asset id get a reddish content colour; all others are grey.
			if ( "862620022283".equalsIgnoreCase(mlist.get(position).getAssetId()) )
			{
				holder.content.setTextColor(0xFFDC7A7B);
			}
			else
			{
				holder.content.setTextColor(0xFF6D6D6D);
			}
			
			holder.title.setText(mlist.get(position).getNick());
			holder.content.setText(mlist.get(position).getContent());
			return convertView;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return (mlist != null ? mlist.size() : 0);
		}

		class ViewHolder 
		{
			TextView title;
			TextView content;
		}
	}
	
	private MyListAdapter myAdapter = null;
}
