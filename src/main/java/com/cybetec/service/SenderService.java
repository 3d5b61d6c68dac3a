/*
 * Runs the app's background networking as an Android service that can be both started and bound.
 * While it runs, it polls the server for messages, uploads the device position on a two-minute
 * cycle, and tracks Wi-Fi and screen state. Bound clients call through the binder stub, which
 * forwards each call to a private method. Most of those methods read the logged-in number from the
 * "KnockingPhone" preferences, often on a new thread, and add a request to the shared queue with
 * this service as both success and error listener. onResponse sorts replies by type, refills the
 * static caches that the getters expose, and broadcasts which data changed. A single main-thread
 * handler runs all timed work in order: toasts, notifications, polling, location release and
 * shutdown.
 */
package com.cybetec.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.cjtx.framework.net.volley.BaseResponse;
import com.cjtx.framework.net.volley.HttpClientSync;
import com.cjtx.framework.net.volley.ImageCacheManager;
import com.cjtx.framework.net.volley.RequestManager;
import com.cjtx.framework.net.volley.RequestQueue;
import com.cjtx.framework.net.volley.Response;
import com.cjtx.framework.net.volley.VolleyError;
import com.cybetec.activity.MessageCenterManageActivity;
import com.belroren.net.CWApplication;
import com.belroren.net.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import xwz.p2p.upd.util.StringUtil;

/**
 * Implements both listener interfaces, so every request builder below passes this service twice,
 * once for replies and once for errors.
 */
public class SenderService extends Service implements Response.Listener<Object>,
		Response.ErrorListener {
	private static final String TAG = "SenderService";
	// 关于显示信息
	private final int MSG_SHOW_TOAST = 14; // 显示TOAST
	/**
	 * Each constant is a msg.what code for mhandler. Only their distinctness matters, since
	 * handleMessage switches on them.
	 */
	private final int MSG_SEND_CONNCET_BROADCAST = 8;
	private final int MSG_SEND_SYSTEM_MESSAGE = 13;

	// 关于心跳/循环执行
	private final int MSG_LIST_ANYONE_NEW = 18; // 列出周边人(优化)
	private final int MSG_SEND_LOCATION = 19; // 上传当前地址
	private final int MSG_WIFI_STATE = 20; // wifi状态
	private final int MSG_SHUTDOWN_DELAY = 22; // 延时停止服务
	private final int MSG_SHUTDOWN_ME = 23; // 关闭自身
	private final int MSG_RELEASE_REQUEST_LOCATION = 25;
	private final int MSG_GET_MESSAGE_DATA = 26;

	/**
	 * Acquired in onCreate and released in onDestroy. A partial lock keeps the CPU running while
	 * the screen is off, so the handler's delayed messages can still fire.
	 */
	private PowerManager.WakeLock mWakeLock;
	private BroadcastReceiver mWakeUpReceiver = null;
	private BroadcastReceiver connectionReceiver = null;

	// 地图定位
	private LocationManagerProxy mLocationManagerProxy;

	// 心跳变量
	private int times;
	/**
	 * Static, so the Wi-Fi state outlives a single service instance. onStartCommand only ever sets
	 * it to true, while MSG_WIFI_STATE sets it either way. playBackMusic refuses to play while it
	 * is false.
	 */
	public static boolean wifiState = false;

	// 服务对象
	public static SenderService mService = null;
	/**
	 * Only getDistance reads this value.
	 */
	private final double EARTH_RADIUS = 6371229;

	// 绑定
	protected RequestQueue mQueue;
	/**
	 * Built once in the constructor, so every onBind hands out the same stub.
	 */
	private final IBinder mBinder;

	/**
	 * Holds the start id from the latest onStartCommand. MSG_SHUTDOWN_DELAY passes it to
	 * stopSelf(int), which stops the service only when no newer start has arrived since.
	 */
	private int mServiceStartId = -1;
	// 数据缓存
	private static List<PersonInfoBean> personInfoList = new ArrayList<PersonInfoBean>();
	/**
	 * These static caches outlive any one service instance. The getters return the live list
	 * objects, not copies. Some responses swap in a new list object instead of refilling the old
	 * one, so a caller should fetch the list again after each update broadcast.
	 */
	private static List<PersonInfoBean> friendList = new ArrayList<PersonInfoBean>();
	private static List<PersonMessageBean> personCommentList = new ArrayList<PersonMessageBean>();
	private static List<PersonMessageBean> personMessageList = new ArrayList<PersonMessageBean>();
	private static List<PersonTalkBean> personTalkList = new ArrayList<PersonTalkBean>();
	private static List<NviDataBean> nviDataList = new ArrayList<NviDataBean>();
	/**
	 * Only ever grows. A LoginResp raises it to the largest page count seen so far.
	 */
	private static int pageCount = 1;
	/**
	 * Set by the binder's myfriend(mode) call before the request goes out. When it is 1 and the
	 * login reply's version is "0", the reply fills friendList instead of personInfoList.
	 */
	private static int friendMode = 0;

	private HashMap<String, HashMap<String, byte[]>> maps = new HashMap<String, HashMap<String, byte[]>>();
    /**
     * Static, so one player is shared by every playback call. onDestroy releases it and sets it to
     * null.
     */
    private static MediaPlayer mPlayer;
    
	public static synchronized List<PersonInfoBean> getPersonInfoList() {
		return personInfoList;
	}
	
	public static synchronized List<PersonInfoBean> getFriendList() {
		return friendList;
	}
	
	public static int getPageCount() {
		return pageCount;
	}

	public static synchronized List<PersonMessageBean> getPersonCommentList() {
		return personCommentList;
	}

	public static synchronized List<PersonMessageBean> getPersonMessageList() {
		return personMessageList;
	}

	public static synchronized List<PersonTalkBean> getPersonTalkList() {
		return personTalkList;
	}

	public static synchronized List<NviDataBean> getNviDataBeanList() {
		return nviDataList;
	}

	/**
	 * A plain header and body pair. As a non-static inner class, each instance also holds a
	 * reference to the service.
	 */
	public class MessageData {
		private String header;
		private String body;

		public MessageData(String h, String b) {
			header = h;
			body = b;
		}

		public String getHeader() {
			return header;
		}

		public String getBody() {
			return body;
		}
	}

	/**
	 * Sets up the request manager and a 10 MB in-memory PNG image cache before taking the queue.
	 * If that setup throws, mQueue stays null until doSendNviRequest or onStartCommand tries
	 * again. Then it publishes the instance, registers both receivers, and takes the wake lock.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			RequestManager.init(this);
			ImageCacheManager.getInstance().init(this,
					this.getPackageCodePath(),
					1024 * 1024 * 10,
					Bitmap.CompressFormat.PNG, 10, ImageCacheManager.CacheType.MEMORY);
			mQueue = RequestManager.getRequestQueue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The static reference is what onResponse uses as the context for its wrong-password
		// toast.
		mService = this;
		registerWakeUpListener();
		registerWifiListener();
		try {
			PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// ON_AFTER_RELEASE is combined with the partial lock. The lock is tagged with the
			// class's canonical name.
			mWakeLock = pManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK
							| PowerManager.ON_AFTER_RELEASE, this.getClass()
							.getCanonicalName());
			if (mWakeLock != null)
				mWakeLock.acquire();
		} catch (Exception e) {
		}
	}

	/**
	 * The stub keeps only a weak reference, so a binder held by a client does not keep a destroyed
	 * service reachable through this field.
	 */
	public SenderService() {
		mBinder = new ISenderServiceStub(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}

	/**
	 * Every start resets the counter and takes the queue again. It then schedules the first
	 * location request after 4 s and the first message poll after 10 s. The poll is not cleared
	 * first, but its handler removes any pending copy before it schedules the next one, so the
	 * cycles merge after the first run.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "-------onStartCommand---------");
		try {
			mQueue = RequestManager.getRequestQueue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		times = 0;
		if (isWifi(this) == true) {
			wifiState = true;
		}

		if (mLocationManagerProxy == null) {
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		}
		// Clearing first means repeated starts leave a single pending location cycle, not one per
		// start.
		mhandler.removeMessages(MSG_SEND_LOCATION);
		mhandler.sendEmptyMessageDelayed(MSG_SEND_LOCATION, 4000);

		// 定时刷新消息
		mhandler.sendEmptyMessageDelayed(MSG_GET_MESSAGE_DATA, 10000);
        
		mServiceStartId = startId;
		return START_STICKY;

		// START_STICKY 当service运行需要的内存不足时，系统也会自动重启
	}

	/**
	 * Walks every network the connectivity manager reports and returns true if any connected one
	 * is Wi-Fi. An empty array or any exception gives false.
	 */
	private static boolean isWifi(Context mContext) {
        boolean isRet = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try{
        NetworkInfo[] activeNetInfo = connectivityManager.getAllNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.length > 0) {
            for (NetworkInfo netInfo : activeNetInfo) {
                if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                        isRet = true;
                }
            }
        }
        return isRet;
        }catch(Exception e){
        	e.printStackTrace();
        	return false;
        }
    }

	/**
	 * Clears the handler first so that no timed message runs after the location proxy, player or
	 * receivers are gone. Each step has its own try, so a failure in one does not skip the rest.
	 */
	@Override
	public void onDestroy() {
		try {
			mhandler.removeCallbacksAndMessages(null);
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		if (mLocationManagerProxy != null) {
			if (listener != null) {
				try {
					mLocationManagerProxy.removeUpdates(listener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				mLocationManagerProxy.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			if(mPlayer!=null){
				mPlayer.stop();
			}
		} catch (IllegalStateException exception) {
			exception.printStackTrace();
		}
		try{
			if(mPlayer!=null)
				mPlayer.release();
			// Nulling the static player makes the next playBackMusic create a fresh MediaPlayer
			// instead of reusing a released one.
			mPlayer = null;
		}catch(Exception exception){
			exception.printStackTrace();
		}
		try {
			if (mWakeLock != null)
				mWakeLock.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (mWakeUpReceiver != null) {
				unregisterReceiver(mWakeUpReceiver);
				mWakeUpReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (connectionReceiver != null) {
				unregisterReceiver(connectionReceiver);
				connectionReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}

	/*************************** 服务处理 **************************************/

	private Handler mhandler = new Handler() {
		// The handler was created on the thread that built the service, which is the main thread.
		// Toasts and notifications can therefore be posted directly, and all timed work runs one
		// message at a time.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_TOAST:
				Toast.makeText(SenderService.this, (String) msg.obj, Toast.LENGTH_LONG)
						.show();
				break;
			case MSG_SEND_CONNCET_BROADCAST:

				Toast.makeText(SenderService.this, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			// A legacy Notification is built only to supply its when timestamp to the Builder. The
			// fixed id 0 makes each new notice replace the previous one.
			case MSG_SEND_SYSTEM_MESSAGE:

				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.ic_system_ministe,
						"你有一条新短信", System.currentTimeMillis());
				notification.flags = Notification.FLAG_AUTO_CANCEL;

				notification.defaults = Notification.DEFAULT_ALL;
				// 创建一个启动其他Activity的Intent
				Intent mIntent = new Intent(SenderService.this,
						MessageCenterManageActivity.class);
				// Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent that
				// opens the message center.
				PendingIntent pi = PendingIntent.getActivity(SenderService.this,
						0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				String remind = (String) msg.obj;
				notification = new Notification.Builder(SenderService.this)
						.setSmallIcon(R.drawable.ic_system_ministe).setTicker("你有一条新短信")
						.setWhen(notification.when).setContentTitle("你有一条新短信")
						.setContentText(remind).setContentIntent(pi)
						.setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).build();
				// 发送该通知
				manager.notify(0, notification);
				break;
			// Both codes share the login check: the stored number must be 12 characters after
			// trimming. For example, " 12345678901 " trims to 11 characters, so the break leaves
			// the switch without scheduling another poll.
			case MSG_LIST_ANYONE_NEW:
			case MSG_GET_MESSAGE_DATA:
				try {
					String phoneNumber = getSharedPreferences(
							"KnockingPhone", Context.MODE_PRIVATE).getString(
							"local_phone_number", "");
					// 未登录时不再继续定时刷新
					if (phoneNumber.equals("")
							|| phoneNumber.trim().length() != 12)
						break;
					// The list-anyone request is one-shot. This break skips the rescheduling
					// below, so only message polling repeats.
					if (msg.what == MSG_LIST_ANYONE_NEW) {
						SenderService.this.doListAnyOneRequest(phoneNumber);
						break;
					}
					SenderService.this.doListMessageRequest(phoneNumber);
				} catch (Exception e) {
				}
				// Removing first keeps a single poll pending. 180000 ms repeats it every 3
				// minutes. An exception inside the try still reaches this point, so a failed poll
				// does not end the cycle.
				mhandler.removeMessages(MSG_GET_MESSAGE_DATA);
				mhandler.sendEmptyMessageDelayed(MSG_GET_MESSAGE_DATA, 180000);
			
				break;
			// Starts listening now, stops after 15 s, and repeats every 120 s. Location updates
			// are therefore active for about 15 of every 120 seconds.
			case MSG_SEND_LOCATION:
				try {
					SenderService.this.requestLocation();

				} catch (Exception e1) {
					e1.printStackTrace();
				}
				mhandler.removeMessages(MSG_RELEASE_REQUEST_LOCATION);
				mhandler.sendEmptyMessageDelayed(MSG_RELEASE_REQUEST_LOCATION, 15000);

				mhandler.removeMessages(MSG_SEND_LOCATION);
				mhandler.sendEmptyMessageDelayed(MSG_SEND_LOCATION, 120000);//2分钟请求一次
				break;
			// Detaches the listener and destroys the proxy. requestLocation takes a new instance
			// through getInstance on the next cycle.
			case MSG_RELEASE_REQUEST_LOCATION:
				if (mLocationManagerProxy != null) {
					if (listener != null) {
						try {
							mLocationManagerProxy.removeUpdates(listener);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						mLocationManagerProxy.destroy();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;	
				// wifi连接状态
			case MSG_WIFI_STATE:
				// arg1 0 means off and 1 means on. Any other value leaves the flag unchanged.
				// Senders post this with a 2 s delay after removing earlier copies, so quick flaps
				// settle on the last state.
				if (msg.arg1 == 0) {
					wifiState = false;
				} else if (msg.arg1 == 1) {
					wifiState = true;
				}
				break;
			case MSG_SHUTDOWN_DELAY:
				// Passing the saved id means a start that arrives during the 60 s wait keeps the
				// service running.
				SenderService.this.stopSelf(mServiceStartId);
				break;
			case MSG_SHUTDOWN_ME:
				try {
					// Reached 5 s after the screen turns off, unless the screen comes back on
					// first.
					CWApplication.getInstance().exit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Debounces the request: repeated calls within 1500 ms produce one request, sent 1500 ms after
	 * the last call.
	 */
	private void listAnyOneNew() {
		mhandler.removeMessages(MSG_LIST_ANYONE_NEW);
		mhandler.sendEmptyMessageDelayed(MSG_LIST_ANYONE_NEW, 1500);
	}

	/**
	 * The login check uses the local number, but the request asks for exterNumber's comments. The
	 * cache is emptied first, so readers see an empty list until a ListCommentResp arrives.
	 */
	private void listExterMessage(final String exterNumber) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences mPreferences = getSharedPreferences(
						"KnockingPhone", Context.MODE_PRIVATE);

				String phoneNumber = mPreferences.getString(
						"local_phone_number", "");
				if (!phoneNumber.equals("")
						&& phoneNumber.trim().length() == 12) {
					if (personCommentList != null)
						personCommentList.clear();
					SenderService.this.doListCommentRequest(exterNumber);// 执行请求
				}
			}
		}).start();
	}

	/**
	 * Runs on a new thread. It does nothing unless the stored number is exactly 12 characters
	 * after trimming.
	 */
	public void listMessage() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences mPreferences = getSharedPreferences(
						"KnockingPhone", Context.MODE_PRIVATE);

				String phoneNumber = mPreferences.getString(
						"local_phone_number", "");
				if (!phoneNumber.equals("")
						&& phoneNumber.trim().length() == 12)
					SenderService.this.doListMessageRequest(phoneNumber);// 执行请求
			}
		}).start();
	}

	/**
	 * Only cancels pending handler work, including the polling and location cycles. The service
	 * and its receivers stay in place until the next start reschedules the cycles.
	 */
	private void exit() {
		mhandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Cancels any pending delayed shutdown first, so a login within the 60 s window keeps the
	 * service alive. The stored line number defaults to "" when it is absent.
	 */
	private void login(int pageNo) {
		mhandler.removeMessages(MSG_SHUTDOWN_DELAY);
		final int page = pageNo;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					SharedPreferences mPreferences = getSharedPreferences(
							"KnockingPhone", Context.MODE_PRIVATE);

					String phoneNumber = mPreferences.getString(
							"local_phone_number", "");
					if (!phoneNumber.equals("")
							&& phoneNumber.trim().length() == 12) {
						String lineNumber = mPreferences.getString(
								"local_line_number", "");
						SenderService.this.doLoginRequest(phoneNumber,
								lineNumber, page);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Sends the local number as the asset id. friendMode was already set by the binder call that
	 * led here.
	 */
	private void myfriend() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					SharedPreferences mPreferences = getSharedPreferences(
							"KnockingPhone", Context.MODE_PRIVATE);

					String phoneNumber = mPreferences.getString(
							"local_phone_number", "");
					if (!phoneNumber.equals("")
							&& phoneNumber.trim().length() == 12) {
						FriendReq.RequestParams params = new FriendReq.RequestParams();
						params.setAssetId(phoneNumber);
						mQueue.add(
								FriendReq.getRequest(params, SenderService.this,
										SenderService.this));
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Finds the cached person whose asset id equals the target, ignoring case, and keeps only the
	 * part of its video URL after "/store/". For example, "x/store/a.mp4" gives "a.mp4". With no
	 * match, videoPath stays "" and the download is still attempted. The result is broadcast with
	 * the target as the file name.
	 */
	private void getMeFire(final String traget) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences mPreferences = getSharedPreferences(
						"KnockingPhone", Context.MODE_PRIVATE);

				String phoneNumber = mPreferences.getString(
						"local_phone_number", "");
				if (!phoneNumber.equals("")
						&& phoneNumber.trim().length() == 12) {
					final String mPhoneNumber = traget;
					String videoPath = "";
					try {
						if (personInfoList != null && personInfoList.size() > 0) {
							for (PersonInfoBean bean : personInfoList) {
								String assetId = bean.getAssetId();
								if (!StringUtil.isEmpty(assetId)
										&& assetId
												.equalsIgnoreCase(mPhoneNumber.trim())) {
									String videoUrl = bean.getVideoUrl();
									// 只取 /store/ 之后的文件名
									if (videoUrl.contains("/store/")) {
										int p = videoUrl
												.indexOf("/store/");
										videoPath = videoUrl.substring(p
												+ ("/store/")
														.length());
									}
									// Stops at the first match, so later entries with the same id
									// are ignored.
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					HttpClientSync client = new HttpClientSync(
							SenderService.this);
					// download saves the file as the target number plus ".mp4" and returns a
					// success flag, which goes into the broadcast.
					boolean requestStatus = client.download(
							"http://203.0.113.10:8080/helloapp/download?filename="
									+ videoPath, mPhoneNumber + ".mp4");
					// send broadcast to notify update video on UI
					Intent intent = new Intent();
					intent.setAction("com.belroren.net.download_respone");
					intent.putExtra("download_flag", requestStatus);
					intent.putExtra("download_file_name", mPhoneNumber);
					SenderService.this.sendBroadcast(intent);
				}
			}
		}).start();
	}

	/**
	 * Copies the fixed cache video to a file named after the local number, then uploads that copy.
	 * copyFile does nothing when the source is missing, and the upload is attempted anyway.
	 */
	private void uploadMeFire(final String traget) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences mPreferences = getSharedPreferences(
						"KnockingPhone", Context.MODE_PRIVATE);

				String phoneNumber = mPreferences.getString(
						"local_phone_number", "");
				if (!phoneNumber.equals("")
						&& phoneNumber.trim().length() == 12) {
					HttpClientSync client = new HttpClientSync(
							SenderService.this);
					String oldpath = Environment.getExternalStorageDirectory()
							.getPath()
							+ "/"
							+ "persenal_cache_"
							+ ".mp4";
					String renamePath = Environment
							.getExternalStorageDirectory().getPath()
							+ "/"
							+ phoneNumber
							+ ".mp4";
					copyFile(oldpath, renamePath);
					client.upload(
							"http://203.0.113.10:8080/helloapp/upload",
							renamePath);// phoneNumber+.mp4
				}
			}
		}).start();
	}

	/**
	 * Uploads the image named after the local number from the external storage root. The file must
	 * already exist there.
	 */
	private void uploadMePNG(final String traget) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				SharedPreferences mPreferences = getSharedPreferences(
						"KnockingPhone", Context.MODE_PRIVATE);

				String phoneNumber = mPreferences.getString(
						"local_phone_number", "");
				if (!phoneNumber.equals("")
						&& phoneNumber.trim().length() == 12) {
					HttpClientSync client = new HttpClientSync(
							SenderService.this);

					String path = Environment.getExternalStorageDirectory()
							.getPath()
							+ "/"
							+ phoneNumber
							+ ".png";
					client.upload(
							"http://203.0.113.10:8080/helloapp/upload",
							path);// phoneNumber+.png

				}
			}
		}).start();
	}

	/**
	 * Only the target id is checked, for a length of 12 after trimming. The local login is not
	 * checked here.
	 */
	private void addToFriend(final String traget, final String friend) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (traget != null && traget.trim().length() == 12) {
					doAddToFriendRequest(traget, friend);
				}
			}
		}).start();
	}

	/**
	 * Same 12-character rule on the target. The request runs on a new thread.
	 */
	private void praise(final String traget) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (traget != null && traget.trim().length() == 12) {
					doPraiseRequest(traget);
				}
			}
		}).start();
	}

	/**
	 * An empty version string is dropped later, in doGetAppVersionRequest.
	 */
	private void getAppVersion(final String version) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SenderService.this.doGetAppVersionRequest(version);
			}
		}).start();
	}

	private void getHideState() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SenderService.this.doGetHideStateRequest();
			}
		}).start();
	}

	/**
	 * Validation of the local number and the emptiness defaults happen in
	 * doUpdatePersonArchiveRequest on the new thread.
	 */
	private void updateArchive(final String name, final String nick,
			final String province, final String city, final String county,
			final String want, final String phone) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SenderService.this.doUpdatePersonArchiveRequest(name, nick,
						province, city, county, want, phone);
			}
		}).start();
	}

	/**
	 * The flag is turned into "1" or "0" by doHideLocationRequest.
	 */
	private void hideLocation(final boolean hide) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SenderService.this.doHideLocationRequest(hide);
			}
		}).start();
	}

	/** 获取位置获取广播，上传位置 * */

	private void requestLocation() {
		// Takes a fresh instance because the release step destroys the previous one. Removing the
		// listener first avoids a double registration if the previous cycle was never released.
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		try {
			mLocationManagerProxy.removeUpdates(listener);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		mLocationManagerProxy.setGpsEnable(true);
		// The same listener object is registered each time so that the release step and onDestroy
		// can detach it.
		mLocationManagerProxy.requestLocationData(
				"lbs", -1, 15, listener);
	}

	/**
	 * Of the callbacks, only the AMapLocation version acts. The others are empty.
	 */
	private AMapLocationListener listener = new AMapLocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {

		}

		@Override
		public void onLocationChanged(final AMapLocation aLocation) {

			// Drops null fixes, fixes with a nonzero error code, and any fix whose longitude or
			// latitude is under 1. That last rule also drops a 0,0 fix and any negative
			// coordinate.
			if (aLocation == null)
				return;
			if (aLocation.getAMapException().getErrorCode() != 0)
				return;
			if (aLocation.getLongitude() < 1 || aLocation.getLatitude() < 1)
				return;
			final String lon = String.valueOf(aLocation.getLongitude());// 获取经度
			final String lat = String.valueOf(aLocation.getLatitude());// 获取纬度

			SharedPreferences mPreferences = getSharedPreferences(
					"KnockingPhone", Context.MODE_PRIVATE);

			final String phoneNumber = mPreferences.getString(
					"local_phone_number", "");
			// Nothing is uploaded without a logged-in number of 12 trimmed characters.
			if (StringUtil.isEmpty(phoneNumber) || phoneNumber.trim().length()!=12)
				return;

			if (!StringUtil.isEmpty(lon)
					&& !StringUtil.isEmpty(lat)) {
				// The network request is queued from a new thread instead of the location
				// callback.
				new Thread(new Runnable() {

					@Override
					public void run() {
						doSendNviRequest(phoneNumber, lon, lat);
					}
				}).start();
			}
		}
	};

	private void sendMessage(final String rawStr, final String tragetNumber,
			final int type) {
		// The target must be 12 characters after trimming. The text must be non-empty after
		// trimming and at most 400 characters after trimming. A 401-character message is silently
		// dropped.
		if (tragetNumber != null && tragetNumber.trim().length() == 12
				&& rawStr != null && !rawStr.trim().equals("")
				&& rawStr.trim().length() <= 400) {
			SharedPreferences mPreferences = getSharedPreferences(
					"KnockingPhone", Context.MODE_PRIVATE);

			final String localNumber = mPreferences.getString(
					"local_phone_number", "");
			// The sender only has to be non-empty here. The 12-character rule is not applied to
			// the local number.
			if (!localNumber.equals("")) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						Date dt = new Date();
						// A new formatter is created on each thread because SimpleDateFormat is
						// not thread-safe. The pattern gives a 17-character stamp in the device's
						// time zone.
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yy-MM-dd HH:mm:ss");
						String time = formatter.format(dt);
						doSendCommentRequest(type, localNumber, tragetNumber,
								time, rawStr);
					}
				}).start();
			}
		}
	}

	private void sendFeature(final String toId, final String feature,
			final String like) {
		// Only the recipient's length is checked. The local number only has to be non-empty.
		if (toId != null && toId.trim().length() == 12) {
			SharedPreferences mPreferences = getSharedPreferences(
					"KnockingPhone", Context.MODE_PRIVATE);

			final String localNumber = mPreferences.getString(
					"local_phone_number", "");
			if (!localNumber.equals("")) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						doSendFeatureRequest(localNumber, toId, feature, like);
					}
				}).start();
			}
		}
	}

	private void doSearch(final String name, final String nick,
			final String province, final String city, final String county,
			final String feature, final String lineNumber) {
		SharedPreferences mPreferences = getSharedPreferences(
				"KnockingPhone", Context.MODE_PRIVATE);
		final String localNumber = mPreferences.getString(
				"local_phone_number", "");
		// Searches only with a non-empty local number, though that number is not sent in the
		// request.
		if (!localNumber.equals("")) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					doSearchRequest(name, nick, province, city, county,
							feature, lineNumber);
				}
			}).start();
		}
	}

	/************************************ api *****************************************/
	private void doListAnyOneRequest(String assetId) {
		// Like the other request builders here, it runs on whichever thread calls it and relies on
		// mQueue being initialized.
		ListAnyOneReq.RequestParams params = new ListAnyOneReq.RequestParams();
		params.setAssetId(assetId);
		mQueue.add(ListAnyOneReq.getRequest(params, this, this));
	}

	private void doListMessageRequest(String assetId) {
		ListMessageReq.RequestParams params = new ListMessageReq.RequestParams();
		params.setAssetId(assetId);
		mQueue.add(ListMessageReq.getRequest(params, this, this));
	}

	/**
	 * The asset id is set only when one is stored, but the request is queued either way.
	 */
	private void getTalkReq() {
		ListTalkReq.RequestParams params = new ListTalkReq.RequestParams();
		SharedPreferences preferences = getSharedPreferences(
				"KnockingPhone", Context.MODE_PRIVATE);
		String assetId = preferences.getString(
				"local_phone_number", "");
		if (!StringUtil.isEmpty(assetId))
			params.setAssetId(assetId);
		
		mQueue.add(ListTalkReq.getRequest(params, this, this));
	}

	/**
	 * Nothing is sent when the content is empty. The asset id is optional.
	 */
	private void sendTalkReq(String assetId, String content) {
		SendTalkReq.RequestParams params = new SendTalkReq.RequestParams();
		if (!StringUtil.isEmpty(assetId))
			params.setAssetId(assetId);
		if (!StringUtil.isEmpty(content)) {
			params.setContent(content);
			mQueue.add(SendTalkReq.getRequest(params, this, this));
		}
	}

	private void shutdownAppDelay() {
		// 60 * 1000 ms gives a one-minute delay. login removes this message, so only a minute
		// without a login lets the stop go through.
		mhandler.sendEmptyMessageDelayed(MSG_SHUTDOWN_DELAY, 60 * 1000);
	}

	private void doListCommentRequest(String assetId) {
		ListCommentReq.RequestParams params = new ListCommentReq.RequestParams();
		params.setAssetId(assetId);
		mQueue.add(ListCommentReq.getRequest(params, this, this));
	}

	private void doPraiseRequest(String assetId) {
		PraiseReq.RequestParams params = new PraiseReq.RequestParams();
		params.setAssetId(assetId);
		mQueue.add(PraiseReq.getRequest(params, this, this));
	}

	private void doAddToFriendRequest(String assetId, String friend) {
		AddToFriendReq.RequestParams params = new AddToFriendReq.RequestParams();
		params.setAssetId(assetId);
		params.setFriend(friend);
		mQueue.add(AddToFriendReq.getRequest(params, this, this));
	}

	private void doLoginRequest(String assetId, String lineNumber, int pageNo) {
		LoginReq.RequestParams params = new LoginReq.RequestParams();
		params.setAssetId(assetId);
		params.setPageNo(String.valueOf(pageNo));
		params.setLineNumber(lineNumber);
		mQueue.add(LoginReq.getRequest(params, this, this));
	}

	private void doSendCommentRequest(int type, String fromId, String toId,
			String time, String content) {
		SendCommentReq.RequestParams params = new SendCommentReq.RequestParams();
		params.setFromId(fromId);
		params.setToId(toId);
		params.setSendTime(time);
		params.setContentBody(content);
		params.setType(String.valueOf(type));
		mQueue.add(SendCommentReq.getRequest(params, this, this));
	}

	private void doSendNviRequest(String assetId, String longtitude,
			String latitude) {
		SendNviReq.RequestParams params = new SendNviReq.RequestParams();

		params.setAssetId(assetId);
		params.setLongtitude(longtitude);
		params.setLatitude(latitude);
		// Repeats onCreate's setup when the queue is still null, so a position fix can still be
		// sent after an earlier setup failure.
		if (mQueue == null) {
			try {
				RequestManager.init(this);
				ImageCacheManager.getInstance().init(this,
						this.getPackageCodePath(), 1024 * 1024 * 10,
						Bitmap.CompressFormat.PNG, 10, ImageCacheManager.CacheType.MEMORY);
				mQueue = RequestManager.getRequestQueue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// If the setup above threw, mQueue is still null at this point.
		mQueue.add(SendNviReq.getRequest(params, this, this));
	}

	private void doGetNviDataRequest(String assetId, String password) {
		GetNviDataReq.RequestParams params = new GetNviDataReq.RequestParams();
		params.setAssetId(assetId);
		params.setPassword(password);
		mQueue.add(GetNviDataReq.getRequest(params, this, this));
	}

	private void doSendFeatureRequest(String fromId, String toId,
			String feature, String like) {
		SendFeatureReq.RequestParams params = new SendFeatureReq.RequestParams();
		params.setFromId(fromId);
		params.setToId(toId);
		params.setFeature(feature);
		params.setLikeWho(like);
		mQueue.add(SendFeatureReq.getRequest(params, this, this));
	}

	/**
	 * Each null or empty field is sent as "", so every field is always present. The sixth argument
	 * is not placed into the request.
	 */
	private void doSearchRequest(String name, String nick, String province,
			String city, String county, String nouse, String line) {
		SendSearchReq.RequestParams params = new SendSearchReq.RequestParams();
		params.setName(StringUtil.isEmpty(name) ? "" : name);
		params.setNickName(StringUtil.isEmpty(nick) ? "" : nick);
		params.setProvince(StringUtil.isEmpty(province) ? "" : province);
		params.setCity(StringUtil.isEmpty(city) ? "" : city);
		params.setCounty(StringUtil.isEmpty(county) ? "" : county);
		params.setLineNumber(StringUtil.isEmpty(line) ? "" : line);
		mQueue.add(SendSearchReq.getRequest(params, this, this));
	}

	/**
	 * Sends the local number together with the friend to remove. It does nothing without a
	 * 12-character login.
	 */
	private void doDeleteFriend(final String traget) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences mPreferences = getSharedPreferences(
						"KnockingPhone", Context.MODE_PRIVATE);

				String phoneNumber = mPreferences.getString(
						"local_phone_number", "");
				if (!phoneNumber.equals("")
						&& phoneNumber.trim().length() == 12) {
					DeleteFriendReq.RequestParams params = new DeleteFriendReq.RequestParams();
					params.setAssetId(phoneNumber);
					params.setTraget(traget);
					mQueue.add(DeleteFriendReq.getRequest(params,
							SenderService.this, SenderService.this));
				} 
			}
		}).start();

	}

	/**
	 * The version string travels in the asset id field. A null or empty version sends nothing.
	 */
	private void doGetAppVersionRequest(String version) {
		if (!StringUtil.isEmpty(version)) {
			GetAppVersionReq.RequestParams params = new GetAppVersionReq.RequestParams();
			params.setAssetId(version);
			mQueue.add(GetAppVersionReq.getRequest(params, this, this));
		}
	}

	/**
	 * Reads the login itself and skips the request when the stored number is not 12 characters
	 * after trimming.
	 */
	private void doGetHideStateRequest() {
		SharedPreferences mPreferences = getSharedPreferences(
				"KnockingPhone", Context.MODE_PRIVATE);
		String phoneNumber = mPreferences.getString(
				"local_phone_number", "");
		if (!phoneNumber.equals("") && phoneNumber.trim().length() == 12) {
			GetHideStateReq.RequestParams params = new GetHideStateReq.RequestParams();
			params.setAssetId(phoneNumber);
			mQueue.add(GetHideStateReq.getRequest(params, this, this));
		}
	}

	private void playBackMusic(){
		// Plays only while wifiState says Wi-Fi is connected.
		if(SenderService.wifiState==false){
			return;
		}
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs on a new thread because prepare() blocks while the stream loads. reset()
				// first returns a reused player to its idle state so setDataSource is accepted.
				try {
					if(mPlayer==null){
					mPlayer = new MediaPlayer();}
					if(mPlayer!=null)
					try {
						mPlayer.reset();
					} catch (Exception exception) {
						exception.printStackTrace();
					}
					mPlayer.setDataSource("http://203.0.113.10:8080/helloapp/store/bgmusic.mp3");
					mPlayer.prepare();
					mPlayer.start();

					// 播放完成后循环播放
					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer mp) {
							try {
								mPlayer.start();
							} catch (IllegalStateException exception) {
								exception.printStackTrace();
							}
						}
					});
				} catch (IllegalArgumentException exception) {
					exception.printStackTrace();
				} catch (SecurityException exception) {
					exception.printStackTrace();
				} catch (IllegalStateException exception) {
					exception.printStackTrace();
				} catch (IOException exception) {
					exception.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Stops but does not release the player. The next playBackMusic resets it before reuse.
	 */
	private void stopBackMusic() {
		try {
			if(mPlayer!=null){
				mPlayer.stop();
			}
		} catch (IllegalStateException exception) {
			exception.printStackTrace();
		}
	}
	
	private void doUpdatePersonArchiveRequest(final String name,
			final String nick, final String province, final String city,
			final String county, final String wantFind, final String phone) {
		// Requires a 12-character login. Every empty argument is sent as "".
		UpdatePersonArchiveReq.RequestParams params = new UpdatePersonArchiveReq.RequestParams();
		SharedPreferences mPreferences = getSharedPreferences(
				"KnockingPhone", Context.MODE_PRIVATE);
		final String phoneNumber = mPreferences.getString(
				"local_phone_number", "");
		if (!phoneNumber.equals("") && phoneNumber.trim().length() == 12) {
			params.setAssetId(phoneNumber);
			params.setName(StringUtil.isEmpty(name) ? "" : name);
			// The phone argument is sent in the comment-counts field.
			params.setNickName(StringUtil.isEmpty(nick) ? "" : nick);
			params.setProvince(StringUtil.isEmpty(province) ? "" : province);
			params.setCity(StringUtil.isEmpty(city) ? "" : city);
			params.setCounty(StringUtil.isEmpty(county) ? "" : county);
			params.setWantFind(StringUtil.isEmpty(wantFind) ? "" : wantFind);
			params.setCommentCounts(StringUtil.isEmpty(phone) ? "" : phone);
			mQueue.add(UpdatePersonArchiveReq.getRequest(params, this, this));
		}
	}

	private void doHideLocationRequest(final boolean hide) {
		// Reuses the archive update request but fills in only the asset id and the sex field.
		// hide=true sends "1" and false sends "0".
		UpdatePersonArchiveReq.RequestParams params = new UpdatePersonArchiveReq.RequestParams();
		SharedPreferences mPreferences = getSharedPreferences(
				"KnockingPhone", Context.MODE_PRIVATE);
		final String phoneNumber = mPreferences.getString(
				"local_phone_number", "");
		if (!phoneNumber.equals("") && phoneNumber.trim().length() == 12) {
			params.setAssetId(phoneNumber);
			if (hide == true)
				params.setSex("1");
			else
				params.setSex("0");
			mQueue.add(UpdatePersonArchiveReq.getRequest(params, this, this));
		}
	}

	/**
	 * Arguments come longitude first, then latitude, for each of the two points.
	 */
	public double getDistance(double longt1, double lat1, double longt2,
			double lat2) {
		double x, y, distance;
		// Flat-earth approximation: degrees of longitude are shrunk by the cosine of the mean
		// latitude, then both legs are scaled by EARTH_RADIUS*PI/180, about 111,199 per degree.
		// At latitude 60 the cosine is 0.5, so one degree of longitude gives about 55,599. The
		// result is in EARTH_RADIUS's unit and is only close over short spans.
		x = (longt2 - longt1) * Math.PI * EARTH_RADIUS
				* Math.cos(((lat1 + lat2) / 2) * Math.PI / 180) / 180;
		y = (lat2 - lat1) * Math.PI * EARTH_RADIUS / 180;
		distance = Math.hypot(x, y);
		return distance;
	}

	/**
	 * Screen off schedules an app exit in 5 s, and screen on cancels it. For example, turning the
	 * screen back on 3 s after it went off keeps the app running. The null check registers the
	 * receiver only once.
	 */
	public void registerWakeUpListener() {
		if (mWakeUpReceiver == null) {
			mWakeUpReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
						mhandler.removeMessages(MSG_SHUTDOWN_ME);
						mhandler.sendEmptyMessageDelayed(MSG_SHUTDOWN_ME, 5000);
					} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
						mhandler.removeMessages(MSG_SHUTDOWN_ME);
					}
				}

			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_SCREEN_OFF);
			iFilter.addAction(Intent.ACTION_SCREEN_ON);
			registerReceiver(mWakeUpReceiver, iFilter); // 注册唤醒体系
		}
	}

	/**
	 * Compares full class names against at most 200 running services reported by the activity
	 * manager, and returns true on the first match.
	 */
	public boolean isServiceWork(Context mContext, String serviceName) {
		boolean isWork = false;
		ActivityManager myAM = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> myList = myAM
				.getRunningServices(200);
		if (myList.size() <= 0) {
			return false;
		}
		for (int i = 0; i < myList.size(); i++) {
			String mName = myList.get(i).service.getClassName();
			if (mName.equals(serviceName)) {
				isWork = true;
				break;
			}
		}
		return isWork;
	}

	/**
	 * Both actions schedule MSG_WIFI_STATE 2 s later after removing pending copies, so only the
	 * latest state is applied. The null check registers the receiver only once.
	 */
	public void registerWifiListener() {
		if (connectionReceiver == null) {
			connectionReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(
							WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

						NetworkInfo info = intent
								.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
						// 获取联网状态的NetworkInfo对象
						if (info.getState().equals(
								NetworkInfo.State.DISCONNECTED)) {
							// 如果当前的网络连接失败
							mhandler.removeMessages(MSG_WIFI_STATE);
							mhandler.sendMessageDelayed(mhandler
									.obtainMessage(MSG_WIFI_STATE, 0, 0), 2000);
						} else if (info.getState().equals(
								NetworkInfo.State.CONNECTED)) {
							// 如果当前的网络连接成功

							WifiManager wifiManager = (WifiManager) context
									.getSystemService(Context.WIFI_SERVICE);
							wifiManager.getConnectionInfo();
							mhandler.removeMessages(MSG_WIFI_STATE);
							mhandler.sendMessageDelayed(mhandler.obtainMessage(
									MSG_WIFI_STATE, 1, 0), 2000);
						}
					} else if (intent.getAction().equals(
							WifiManager.WIFI_STATE_CHANGED_ACTION)) {
						// A missing extra defaults to WIFI_STATE_DISABLED, so it is treated as
						// Wi-Fi off. Only the disabled state acts here.
						int wifistate = intent.getIntExtra(
								WifiManager.EXTRA_WIFI_STATE,
								WifiManager.WIFI_STATE_DISABLED);
						if (wifistate == WifiManager.WIFI_STATE_DISABLED) {
							mhandler.removeMessages(MSG_WIFI_STATE);
							mhandler.sendMessageDelayed(mhandler.obtainMessage(
									MSG_WIFI_STATE, 0, 0), 2000);
						}
					}
				}

			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

			registerReceiver(connectionReceiver, iFilter);
		}
	}

	/**
	 * 复制单个文件
	 * 
	 * @param oldPath
	 *            String 原文件路径
	 * @param newPath
	 *            String 复制后路径
	 */
	public void copyFile(String oldPath, String newPath) {
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			int byteread = 0;
			File oldfile = new File(oldPath);
			// A missing source file ends the method quietly, with no copy and no error.
			if (oldfile.exists()) { // 文件存在时
				inStream = new FileInputStream(oldPath); // 读入原文件
				fs = new FileOutputStream(newPath);
				// Copies in 1 KB chunks until read returns -1. The finally block closes both
				// streams, each with its own guard.
				byte[] buffer = new byte[1024];
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				fs.flush();
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();

		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Binder calls run on binder threads. Each method forwards to the service, and most of the
	 * targets move their network work onto a new thread.
	 */
	static class ISenderServiceStub extends ISenderService.Stub {

		WeakReference<SenderService> mService;

		ISenderServiceStub(SenderService service) {
			mService = new WeakReference<SenderService>(service);
		}

		// ISenderService.Stub
		@Override
		public void login(int pageNo) throws RemoteException {
			mService.get().login(pageNo);
		}

		@Override
		public void deleteFriend(String traget) throws RemoteException {
			mService.get().doDeleteFriend(traget);
		}

		@Override
		public void myfriend(int mode) throws RemoteException {
			// The mode is stored before the request is sent, so the later LoginResp is read with
			// this mode.
			friendMode = mode;
			mService.get().myfriend();
		}

		@Override
		public void exit() throws RemoteException {
			mService.get().exit();
		}

		@Override
		public void getMeFire(String traget) throws RemoteException {
			mService.get().getMeFire(traget);
		}

		@Override
		public void listAnyOne() throws RemoteException {
			mService.get().listAnyOneNew();
		}

		@Override
		public void sendMessage(String data, String trget, int type)
				throws RemoteException {
			mService.get().sendMessage(data, trget, type);
		}

		@Override
		public void listMessage() throws RemoteException {
			mService.get().listMessage();
		}

		@Override
		public void praise(String traget) throws RemoteException {
			mService.get().praise(traget);
		}

		@Override
		public void clearMessage() throws RemoteException {
		}

		@Override
		public void listExterMessage(String exterNumber) throws RemoteException {
			mService.get().listExterMessage(exterNumber);
		}

		@Override
		public void uploadMeFire(String traget) throws RemoteException {
			mService.get().uploadMeFire(traget);
		}

		@Override
		public void sendFeautre(String toId, String feature, String like)
				throws RemoteException {
			mService.get().sendFeature(toId, feature, like);
		}

		@Override
		public void doSearch(String name, String nick, String province,
				String city, String county, String feature, String line)
				throws RemoteException {
			mService.get().doSearch(name, nick, province, city, county, feature,
					line);
		}

		@Override
		public void getAppVersion(String version) throws RemoteException {
			mService.get().getAppVersion(version);
		}

		@Override
		public void updateArchive(String name, String nick, String province,
				String city, String county, String want, String phone)
				throws RemoteException {
			mService.get().updateArchive(name, nick, province, city, county,
					want, phone);
		}

		@Override
		public void uploadMeIMG(String traget) throws RemoteException {
			mService.get().uploadMePNG(traget);
		}

		@Override
		public void getNviData(String assetId, String password)
				throws RemoteException {
			// Unlike most calls, this request is queued directly on the binder thread.
			mService.get().doGetNviDataRequest(assetId, password);
		}

		@Override
		public void addToFriend(String assetId, String friend) throws RemoteException {
			mService.get().addToFriend(assetId, friend);
		}

		@Override
		public void playbackMusic() throws RemoteException {
			mService.get().playBackMusic();
		}

		@Override
		public void stopbackMusic() throws RemoteException {
			mService.get().stopBackMusic();
		}
		
		@Override
		public void getTalkReq() throws RemoteException {
			mService.get().getTalkReq();
		}

		@Override
		public void sendTalkReq(String assetId, String content)
				throws RemoteException {
			mService.get().sendTalkReq(assetId, content);
		}
		
		
		@Override
		public void shutdownApp() throws RemoteException {
			mService.get().shutdownAppDelay();
		}

		@Override
		public void hideLocation(boolean hide) throws RemoteException {

			mService.get().hideLocation(hide);
		}

		@Override
		public void getHideState() throws RemoteException {

			mService.get().getHideState();
		}
	}

	/**
	 * The status check is a separate if, so it runs before and independently of the type-based
	 * chain below.
	 */
	@Override
	public void onResponse(Object response) {

		if (response instanceof BaseResponse) {
			BaseResponse res = (BaseResponse) response;
			if (res != null) {

				// 8888 broadcasts the trimmed message as the version together with the version
				// code. 8887 first stores "shutdown_video_update" as true, then broadcasts the
				// version without a code. 8886 shows a wrong-password toast. 3333 and any other
				// status are ignored.
				if (res.getStatus() == 8888) {//获取最新版本
					Intent intent = new Intent();
					intent.setAction("com.belroren.net.get_app_version");
					intent.putExtra("app_version", res.getMessage().trim());
					intent.putExtra("app_version_code", res.getVersion());
					this.sendBroadcast(intent);

				} else if (res.getStatus() == 3333) {
					// 状态3333不做处理
				} else if (res.getStatus() == 8887) {
					try {
						SharedPreferences.Editor editor = getSharedPreferences(
								"KnockingPhone", Context.MODE_PRIVATE).edit();
						editor.putBoolean("shutdown_video_update", true);
						editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}

					Intent intent = new Intent();
					intent.setAction("com.belroren.net.get_app_version");
					intent.putExtra("app_version", res.getMessage().trim());
					this.sendBroadcast(intent);

				}else if(res.getStatus() == 8886){
					Toast.makeText(mService, "密码错误", Toast.LENGTH_SHORT).show();
				}

			}
		}

		// Only a change in count refreshes the cache. For example, with 5 cached and 5 received,
		// the method returns. It counts the messages addressed to the local number. When that
		// count exceeds the stored count, it saves the new count and appends the last message's
		// sender to a "-"-joined unread list, unless that list already contains the sender as a
		// substring: "" plus sender X gives "-X".
		if (response instanceof ListMessageResp) {
			ListMessageResp res = (ListMessageResp) response;
			if (res.getData() != null) {
				SharedPreferences mPreferences = this.getSharedPreferences(
						"KnockingPhone", Context.MODE_PRIVATE);
				String phoneNumber = mPreferences.getString(
						"local_phone_number", "");
				if (StringUtil.isEmpty(phoneNumber))
					return;
				int messageNumber = getSharedPreferences(
						"KnockingPhone", Context.MODE_PRIVATE).getInt(
						"local_phone_rec_message", 0);
				int recNumber = 0;
				
				List<PersonMessageBean> tmp = res.getData().getList();
				// An empty or null list from the server leaves the cache unchanged and sends no
				// broadcast.
				if (tmp != null && tmp.size() > 0) {
					// 数量未变化时不更新
					if (tmp.size() == personMessageList.size())
						return;
					if (personMessageList != null) {
						personMessageList.clear();
						for (PersonMessageBean bean : tmp) {
							String toId = bean.getToId();
							if(toId.equalsIgnoreCase(phoneNumber))
								recNumber ++;
							personMessageList.add(bean);
						}
						if(recNumber>messageNumber){
							int currentSize = personMessageList.size();
							try {
								SharedPreferences.Editor editor = getSharedPreferences(
										"KnockingPhone", Context.MODE_PRIVATE).edit();
								editor.putInt(
										"local_phone_rec_message",
										recNumber);
								String oldMsg = getSharedPreferences(
										"KnockingPhone", Context.MODE_PRIVATE)
										.getString("local_phone_unread_message", "");
								if(!oldMsg.contains(personMessageList.get(currentSize-1).getFromId())){
									oldMsg = oldMsg + ("-") + personMessageList.get(currentSize-1).getFromId();
									editor.putString("local_phone_unread_message", oldMsg);
								}
								editor.commit();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					Intent intent = new Intent();
					intent.setAction("com.belroren.net.update_message_data");
					this.sendBroadcast(intent);
				}

			}
		} else if (response instanceof GetNviDataResp) {
			GetNviDataResp res = (GetNviDataResp) response;
			if (res.getData() == null){
				Intent intent = new Intent();
				intent.putExtra("no_data", true);
				intent.setAction("com.belroren.net.update_nvi_data");
				this.sendBroadcast(intent);
			}else {

				List<NviDataBean> tmp = res.getData().getList();
				if (tmp != null && tmp.size() > 0) {

					nviDataList.clear();
					for (NviDataBean bean : tmp)
						nviDataList.add(bean);
					Intent intent = new Intent();
					intent.setAction("com.belroren.net.update_nvi_data");
					this.sendBroadcast(intent);
				}else{
					Intent intent = new Intent();
					intent.putExtra("no_data", true);
					intent.setAction("com.belroren.net.update_nvi_data");
					this.sendBroadcast(intent);				
				}
			}
		} else if (response instanceof ListCommentResp) {
			ListCommentResp res = (ListCommentResp) response;
			if (res.getData() != null) {
				if (personCommentList != null)
					personCommentList.clear();
				personCommentList = res.getData().getList();
				Intent intent = new Intent();
				intent.setAction("com.belroren.net.update_comment_data");
				this.sendBroadcast(intent);
			}
		} else if (response instanceof ListTalkResp) {
			ListTalkResp res = (ListTalkResp) response;
			if (res.getData() != null) {

				List<PersonTalkBean> tmp = res.getData().getList();
				if (tmp != null) {
					if (tmp.size() == personTalkList.size())
						return;
					personTalkList.clear();
					for (PersonTalkBean pbean : tmp)
						personTalkList.add(pbean);
					Intent intent = new Intent();
					intent.setAction("com.belroren.net.update_talk_data");
					this.sendBroadcast(intent);
				}
			}
		} else if (response instanceof LoginResp) {
			LoginResp res = (LoginResp) response;
			if (res.getData() != null) {
				String version = res.getVersion();// friend mode
				if (StringUtil.isEmpty(version) || !version.equals("0")
						|| friendMode != 1) {
					if (personInfoList != null) {
						personInfoList.clear();
						personInfoList = null;
					}
					personInfoList = res.getData().getList();
					if (personInfoList == null || personInfoList.size() == 0)
						return;
					if (res.getData().getPage() != null) {
						int tmpp = res.getData().getPage()
								.getPagecount();
						if (pageCount <  tmpp)
							pageCount = tmpp;
					}
					Intent intent = new Intent();
					intent.setAction("com.belroren.net.update_person_data");
					this.sendBroadcast(intent);
				} else {
					// friendList is replaced only when the reply is longer. With 4 cached, a reply
					// of 6 replaces it and a reply of 3 keeps the old list. No broadcast is sent
					// on this branch.
					if (friendList != null
							&& res.getData().getList() != null
							&& friendList.size() < res.getData()
									.getList().size()) {
						friendList.clear();
						friendList = null;
						friendList = res.getData().getList();
					}
				}
			}
		}
	}

	/**
	 * Errors are only printed. There is no retry and no broadcast, so the UI is never told that a
	 * request failed.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		error.printStackTrace();
	}
	
}
