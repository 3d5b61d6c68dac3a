/*
 * Shows a tracked device's positions as markers joined by a polyline on an AMap map. One fixed
 * header value draws a single point taken from the intent. Any other header sends a request
 * through the bound SenderService, and the result comes back as a broadcast. The handler runs all
 * UI steps, chosen by message code: 0 draws, 1 is the 5-second timeout that offers a retry, 5 and
 * 6 show and hide the waiting dialog, and 4 reports that there is no data. dataList, header and
 * mDialog are shared between the receiver, the service callback and the handler.
 */
package com.cybetec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.core.CoordinateConvert;
import com.amap.api.location.core.GeoPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.cybetec.service.ISenderService;
import com.cybetec.service.NviDataBean;
import com.cybetec.service.SenderService;
import com.belroren.net.CWApplication;
import com.belroren.net.R;

import java.util.ArrayList;
import java.util.List;

import xwz.p2p.upd.util.StringUtil;

public class MultyLocationActivity extends Activity {
	private AMap aMap;
	private MapView mapView;
	private ISenderService mSenderService;
	private String header;
	/**
	 * Holds the points to draw. The receiver or onResume replaces its whole content, and message 0
	 * reads it on the main thread.
	 */
	private List<NviDataBean> dataList = new ArrayList<NviDataBean>();
	/**
	 * Codes 0, 1 and 4 are used as plain literals in the handler, the receiver and onResume.
	 */
	private static final int MSG_DISPLAY_WAITTING_DIALOG = 5;
	private static final int MSG_DISMISS_WAITTING_DIALOG = 6;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Set from the last list entry during drawing. They give the camera target and the title of
	 * the single position marker.
	 */
	private LatLng lastPosition;
	private String lastTime;
	/**
	 * Created once in init and then moved to each newest point instead of being added again.
	 */
	private Marker regeoMarker;
	private ProgressDialog mDialog;
	private AlertDialog malertDialog;
	private CheckBox cb;
	private RadioGroup mGPSModeGroup;
	private Handler mhandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Data has arrived, so this cancels the pending 5-second timeout and the retry
				// prompt never shows.
				mhandler.removeMessages(1);
				try {
					if (mDialog != null)
						mDialog.cancel();
				} catch (Exception e) {
				}
				// On a first draw with no points, lastPosition would still be unset when the
				// camera moves below.
				if (dataList.size() == 0)
					return;

				PolylineOptions polylineOptions = new PolylineOptions();
				polylineOptions.color(Color.BLUE);
				polylineOptions.width(5.0f);
				int j = dataList.size();

				// Each point gets a blue circle marker and is added as a polyline vertex, so the
				// line follows list order.
				for (int i = 0; i < j; i++) {
					// 轨迹信息点
					double lont = Double.parseDouble(dataList.get(i)
							.getLongtitude().trim());
					double lat = Double.parseDouble(dataList.get(i)
							.getLatitude().trim());
					LatLng tmp = new LatLng(lat, lont);
					MarkerOptions markOptions_1 = new MarkerOptions();
					markOptions_1.position(tmp);
					markOptions_1
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.icon_circle_blue));
					aMap.addMarker(markOptions_1);
					polylineOptions.add(tmp);
					// Only the last entry sets lastPosition and lastTime. If reading its time
					// throws, the exception is caught and lastTime keeps its earlier value.
					if (i == j - 1) {
						lastPosition = tmp;
						try {
							lastTime = dataList.get(i).getTime().trim();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
				aMap.addPolyline(polylineOptions);
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						lastPosition, 15.0f));
				regeoMarker.setPosition(lastPosition);
				// The title is "20" joined to the stored text; for example, lastTime "150301"
				// gives "20150301".
				regeoMarker.setTitle("20" + lastTime);
				regeoMarker.showInfoWindow();

			} else if (msg.what == 1) {
				// Message 1 fires when no data came within 5 seconds. It closes any earlier prompt
				// and the waiting dialog, then asks whether to retry.
				if (malertDialog != null) {
					try {
						malertDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					if (mDialog != null)
						mDialog.cancel();
				} catch (Exception e) {
				}

				final AlertDialog.Builder builder = new AlertDialog.Builder(
						MultyLocationActivity.this);

				builder.setCancelable(true);
				builder.setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("获取位置失败，是否重试一次?")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface mdialog,
											int which) {
										try {
											mdialog.dismiss();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});// 创建这个按钮

				builder.setPositiveButton("重试一次",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// With an empty header it returns early, so neither the
									// waiting dialog nor a new timeout is set.
									if (TextUtils.isEmpty(header))
										return;
									mSenderService.getNviData(header,
											"123456");
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The retry sends the request again, shows the waiting dialog and
								// arms a fresh 5-second timeout, just as onResume does.
								mhandler.removeMessages(MSG_DISPLAY_WAITTING_DIALOG);
								mhandler.sendEmptyMessage(MSG_DISPLAY_WAITTING_DIALOG);
								mhandler.removeMessages(1);
								mhandler.sendEmptyMessageDelayed(1, 5000);// 5s后关闭
							}
						});
				// The dialog is kept so that the next timeout or onPause can dismiss it.
				malertDialog = builder.show();
			} else if (msg.what == MSG_DISPLAY_WAITTING_DIALOG) {
				// Any dialog already showing is cancelled first, so only one waiting dialog exists
				// at a time.
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.cancel();
				}
				// API 14 and later build a dialog with the device-default light theme. Older
				// versions use the cancelable, indeterminate ProgressDialog.show.
				if (Build.VERSION.SDK_INT >= 14) {
					mDialog = new ProgressDialog(MultyLocationActivity.this,
							android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
					mDialog.setMessage("请耐心等待...");
					mDialog.show();
				} else {
					mDialog = ProgressDialog.show(MultyLocationActivity.this,
							null, "请耐心等待...", true, true);
				}
			} else if (msg.what == MSG_DISMISS_WAITTING_DIALOG) {
				// mDialog may still be null here; the exception is swallowed.
				try {
					mDialog.cancel();
				} catch (Exception e) {
				}
			} else if (msg.what == 4) {
				// The receiver sends message 4 only after clearing every pending message, so no
				// timeout prompt follows this toast.
				try {
					mDialog.cancel();
				} catch (Exception e) {
				}

				Toast.makeText(
						MultyLocationActivity.this,
						"对方设置了隐身或没有开启定位服务，无法获取位置信息。",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private ServiceConnection mServiceConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The request goes out as soon as binding completes, if a header is known. Its answer
			// arrives through mStatusListener, not as a return value.
			mSenderService = ISenderService.Stub.asInterface(service);

			try {
				if (!StringUtil.isEmpty(header))
					mSenderService.getNviData(header, "123456");
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			CWApplication.getInstance().pushActivity(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// bindService with flags 0 does not create the service, so it is started first to make
		// sure it exists. This also keeps it running after unbind.
		this.startService(new Intent(MultyLocationActivity.this,
				SenderService.class));
		this.bindService(
				new Intent().setClass(MultyLocationActivity.this,
						SenderService.class), mServiceConn, 0);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_multy_location);
		cb = (CheckBox) findViewById(R.id.checkBox1);
		cb.setChecked(false);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecked shows the normal map and checked shows satellite imagery. Changes are
				// ignored until aMap exists.
				if (!cb.isChecked()) {
					if (aMap != null) {
						try {
							aMap.setMapType(AMap.MAP_TYPE_NORMAL);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				} else {
					if (aMap != null) {
						try {
							aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
		});
		mapView = (MapView) findViewById(R.id.map);
		// The MapView must receive the saved state before init calls getMap.
		mapView.onCreate(savedInstanceState);// 此方法必须重写

		init();
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The guard keeps the map and the position marker from being created twice.
		if (aMap == null) {
			aMap = mapView.getMap();
			regeoMarker = aMap
					.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).icon(
							BitmapDescriptorFactory.defaultMarker(0)));
		}
	}

	private void setUpMap() {
	}

	protected void onResume() {
		super.onResume();
		mapView.onResume();

		// Header and time are read again on every resume, so each return to the screen redraws or
		// requests again.
		header = getIntent().getStringExtra("com.belroren.net.nvi_header");
		String time = getIntent().getStringExtra("com.belroren.net.nvi_time");
		if (header.equals("888888888888")) {

			String data = getIntent().getStringExtra("nvi_data");
			if (data != null && data.contains(",")) {
				try {
					// The first two comma-separated fields are passed in that order to the
					// GPS-to-AMap converter.
					String[] data2 = data.split(",");

					GeoPoint p = CoordinateConvert.fromGpsToAMap(Double.parseDouble(data2[0].trim()), Double.parseDouble(data2[1].trim()));

					dataList.clear();
					NviDataBean bean = new NviDataBean();
					bean.setAssetId("888888888888");

					// The converter returns micro-degrees, so they are scaled by 0.000001; for
					// example, 39904200 becomes "39.9042".
					bean.setLatitude(String
							.valueOf(p.getLatitudeE6() * 0.000001));
					bean.setLongtitude(String.valueOf(p.getLongitudeE6()
							* 0.000001));
					bean.setTime(time);
					dataList.add(bean);
					// 显示所有信息
					mhandler.removeMessages(0);
					mhandler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else {
			// The receiver is registered on each resume on this path and unregistered in onPause.
			// The timeout armed here is cancelled by message 0 or message 4.
			IntentFilter f = new IntentFilter();
			f.addAction("com.belroren.net.update_nvi_data");
			registerReceiver(mStatusListener, f);
			mhandler.sendEmptyMessage(MSG_DISPLAY_WAITTING_DIALOG);
			mhandler.sendEmptyMessageDelayed(1, 5000);// 5s后关闭
		}

	}

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(
					"com.belroren.net.update_nvi_data")) {
				boolean no_data = intent.getBooleanExtra("no_data", false);
				if (no_data) {
					// Dropping every pending message also cancels the timeout, so the toast is the
					// only response.
					mhandler.removeCallbacksAndMessages(null);
					mhandler.sendEmptyMessage(4);
				} else {

					// The service keeps the result in a static list instead of putting it in the
					// broadcast.
					List<NviDataBean> list = SenderService.getNviDataBeanList();
					// A null or empty list is ignored and the timeout stays armed, so the retry
					// prompt still appears.
					if (list == null || list.size() <= 0) {
						return;
					}

					// Each broadcast replaces the points drawn from the one before.
					dataList.clear();
					for (NviDataBean bean : list) {
						dataList.add(bean);
					}

					// 显示所有信息
					mhandler.removeMessages(0);
					mhandler.sendEmptyMessage(0);
				}
			}

		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the queue stops the timeout from firing while the screen is hidden. On the
		// fixed-header path no receiver was registered, so unregisterReceiver throws and the error
		// is caught.
		mhandler.removeCallbacksAndMessages(null);
		mapView.onPause();
		try {
			unregisterReceiver(mStatusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (malertDialog != null) {
				malertDialog.dismiss();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		try {
			if (mDialog != null)
				mDialog.dismiss();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		// The map is destroyed first. Then the service is unbound, but it keeps running because it
		// was started. Finally the activity is removed from the application's list.
		mapView.onDestroy();
		try {
			unbindService(mServiceConn);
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

	
}
