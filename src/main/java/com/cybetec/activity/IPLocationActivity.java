/*
 * Shows a map and lets the user locate either an IPv4 address or a typed "latitude,longitude"
 * pair. In coordinate mode the search button puts one entry into dataList and posts message 0 to
 * the handler. In IP mode it applies a three-minute limit kept in SharedPreferences, then queues a
 * network request on a worker thread. onResponse either stores a new lookup URL and domain or
 * copies the first result into dataList and posts message 0 (or 1 on failure). Message 0 converts
 * the first entry from GPS to map coordinates, moves the camera there and adds a marker;
 * IPSearchMode decides how the marker and marker clicks behave.
 */
package com.cybetec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.core.CoordinateConvert;
import com.amap.api.location.core.GeoPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.cjtx.framework.net.volley.RequestManager;
import com.cjtx.framework.net.volley.Response;
import com.cjtx.framework.net.volley.VolleyError;
import com.cybetec.service.GetDBKeyResp;
import com.cybetec.service.GetNviDataResp;
import com.cybetec.service.IPSearchReq;
import com.cybetec.service.NviDataBean;
import com.cybetec.service.WxUpdateUserInfoReq;
import com.belroren.net.CWApplication;
import com.belroren.net.R;

import java.util.ArrayList;
import java.util.List;

import xwz.p2p.upd.util.StringUtil;

/**
 * 高德IP域名或地址定位功能界面
 */
public class IPLocationActivity extends Activity implements AMap.OnMarkerClickListener,Response.Listener<Object>,Response.ErrorListener {
	//高德AMAP地图控制成员
	private AMap aMap;
	/**
	 * Each Activity lifecycle callback below is forwarded to this view, which the map SDK
	 * requires.
	 */
	private MapView mapView;
	//定位的所有数据列表
	private List<NviDataBean> dataList = new ArrayList<NviDataBean>();
	//IP查询URL地址
	private String IpSearchUrl = "http://vip.opengps.cn/Data/IP/IPLocHiAcc.ashx";
	//IP查询请求的域名
	private String IpSearchDomain = "vip.opengps.cn";
	//IP查询模式开关:false为经纬度查询模式，true为IP查询模式
	private boolean IPSearchMode = true;
	//查询失败提示窗口
	private AlertDialog malertDialog;
	//界面消息处理Handler
	private Handler mhandler = new Handler(){
		// Dispatches on msg.what: 0 shows the location in dataList, 1 shows a failure dialog, 5
		// opens a progress dialog, 6 closes it, and 4 closes it and shows a toast.
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				//处理正常的地图数据定位显示
				mhandler.removeMessages(1);//取消掉IP查询期间使用的关闭对话框
				// The progress dialog is closed in every case, even when there is nothing to draw.
				try {
					if (mDialog != null) {
						mDialog.cancel();
					}
				} catch (Exception e) {
				}
				// Only the first entry is shown; an empty list leaves the map unchanged.
				if(dataList.size() != 0){
					try {
						// Null or non-numeric strings throw here; the catch below swallows the
						// error, so no marker is drawn.
						double lont = Double.parseDouble(dataList.get(0).getLongtitude().trim());//经度
						double lat = Double.parseDouble(dataList.get(0).getLatitude().trim());//纬度
						GeoPoint p = CoordinateConvert.fromGpsToAMap(lat, lont);//GPS坐标转换为高德坐标
						// E6 values are integer micro-degrees, so multiplying by 1e-6 gives
						// degrees, e.g. 39904200 becomes 39.9042.
						LatLng tmp = new LatLng(p.getLatitudeE6() * 1e-6, p.getLongitudeE6() * 1e-6);
						aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(tmp, 15));
						// Anchor (0.5, 0.5) centres the icon on the point; hue 0 picks the default
						// red pin.
						Marker regeoMarker = aMap.addMarker(new MarkerOptions()
								.anchor(0.5f, 0.5f)
								.icon(BitmapDescriptorFactory
										.defaultMarker(0f)));
						regeoMarker.setPosition(tmp);
						//设置点击Marker显示地址信息
						if(IPSearchMode){
							// For IP results the time field holds the text copied from the server
							// reply, so it becomes the info window title.
							regeoMarker.setTitle(dataList.get(0).getTime());
						}
						regeoMarker.showInfoWindow();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if(msg.what == 1){
				//弹出提示对话框
				if (malertDialog != null) {
					try {
						// Any earlier failure dialog is dismissed first, so only one is ever
						// shown.
						malertDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				//关闭正在定位的那个对话框
				try {
					if (mDialog != null) {
						mDialog.cancel();
					}
				} catch (Exception e) {
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						IPLocationActivity.this);
				builder.setCancelable(true);
				builder.setTitle("提示").setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("查询位置失败,请上百度查询");
				// The reference is kept so onPause and later failures can dismiss this dialog.
				malertDialog = builder.show();
			}else if(msg.what == 5){
				/**
				 * 显示等待对话框
				 */
				if (mDialog != null && mDialog.isShowing()) {
					// Cancelling a dialog that is still showing stops two progress dialogs from
					// stacking.
					mDialog.cancel();
				}
				// Indeterminate and cancelable, so the user can dismiss it with back.
				mDialog = ProgressDialog.show(IPLocationActivity.this, "提示",
						"请耐心等待...",  true, true);
				
			}else if(msg.what == 6){
				try {
					mDialog.cancel();
				} catch (Exception e) {
				}
			}else if(msg.what == 4){
				//提示无法获取对方位置
				try {
					mDialog.cancel();
				} catch (Exception e) {
				}
				Toast.makeText(IPLocationActivity.this,"对方设置了隐身或没有开启定位服务，无法获取位置信息。" , Toast.LENGTH_SHORT).show();
			}
		}		
	};
	//请求中提示对话框
	private ProgressDialog mDialog;
	//卫星图切换框
	private CheckBox cb;
	//IP查询或经纬度查询框
	private EditText ipEdit;
	//经纬度模式切换控件
	private RelativeLayout rlaySwitch;
	//查询模式标题
	private TextView tvSwitchTitle; 
	//返回键是否已按下过一次
	private boolean showAD;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws.
		super.onCreate(savedInstanceState);
		try {
			//注册销毁的Activity
			CWApplication.getInstance().pushActivity(IPLocationActivity.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 为了隐藏标题栏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 禁止屏幕旋转
		setContentView(R.layout.activity_multy_location);
		// Must follow setContentView, because initMyUI looks up views in that layout.
		initMyUI();//初始化经纬度或IP切换控件
		cb = (CheckBox) findViewById(R.id.checkBox1);
		cb.setChecked(false);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Reads the box's own state, which matches isChecked; unchecked means normal tiles
				// and checked means satellite.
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
		// The MapView needs onCreate with the saved state before init() calls getMap.
		mapView.onCreate(savedInstanceState);
		init();
	}
	
	/**
	 * 根据IP查询或经纬度查询进行切换
	 */
	private void initMyUI(){
		//隐藏横幅广告栏
		findViewById(R.id.linear_layout_banner).setVisibility(View.GONE);
		//显示自己的顶部布局
		findViewById(R.id.lyout_ip).setVisibility(View.VISIBLE);
		rlaySwitch = (RelativeLayout) findViewById(R.id.switch_mode);
		tvSwitchTitle = (TextView) findViewById(R.id.tv_switch_title);
		// Toggles between IP and coordinate mode; onResume switches back to IP mode.
		rlaySwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(IPSearchMode){
					//切换成经纬度查询模式
					tvSwitchTitle.setText("经纬度");
					IPSearchMode = false;
					Toast.makeText(IPLocationActivity.this, "已切换成经纬度查询模式", Toast.LENGTH_LONG).show();
				}else{
					//切换成IP查询模式
					tvSwitchTitle.setText("IP");
					IPSearchMode = true;
					Toast.makeText(IPLocationActivity.this, "已切换成IP查询模式", Toast.LENGTH_LONG).show();
				}
			}
		});	
		//IP查询框
		ipEdit = (EditText) findViewById(R.id.iptext_edit);
		Button searchBtn = (Button) findViewById(R.id.search_button);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//先判断ip查询或经纬度查询
				if(StringUtil.isEmpty(ipEdit.getEditableText().toString())){
					Toast.makeText(IPLocationActivity.this,"输入不能为空" , Toast.LENGTH_SHORT).show();
				}else{
					if(!IPSearchMode){
						//经纬度查询模式，输入格式为"纬度,经度"
						String jinweiStr = ipEdit.getEditableText().toString().trim();
						// Input like "39.9,116.4" splits into ["39.9","116.4"]: index 0 is the
						// latitude and index 1 the longitude. Input with more than one comma gives
						// a length other than 2 and is rejected.
						if(jinweiStr.contains(",")){
							String[] jinweiData = jinweiStr.split(",");
							if(jinweiData != null && jinweiData.length == 2){
								String jin = jinweiData[1];
								String wei = jinweiData[0];
								try {
									// A zero in either part, or a parse error, falls through to
									// the format toast below.
									if(Float.parseFloat(jin) != 0 && Float.parseFloat(wei) != 0){
										dataList.clear();
										NviDataBean nvi = new NviDataBean();
										// The handler reads only the latitude and longitude;
										// marker title and click toast are skipped in this mode.
										nvi.setAssetId("888888888888");//设置一个占位的ID
										nvi.setLatitude(wei.trim());
										nvi.setLongtitude(jin.trim());
										nvi.setTime("xxxx");
										dataList.add(nvi);
										try {
											aMap.clear();
										} catch (Exception e) {
											e.printStackTrace();
										}
										//点击查询时调用处理地图数据是否存在的方法
										mhandler.removeMessages(0);
										mhandler.sendEmptyMessage(0);
										//点击搜索之后，震动手机
										Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
										myVibrator.vibrate(50);
										try {
											InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(ipEdit.getWindowToken(), 0);//强制隐藏键盘  
										} catch (Exception e) {
											e.printStackTrace();
										}
										// Returning skips the format-error toast that every
										// rejected input reaches.
										return;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						Toast.makeText(IPLocationActivity.this, "请输入正确的经纬度格式:xxx,xxx", Toast.LENGTH_LONG).show();
						ipEdit.setText("");
					}else{
						//IP查询模式
						//判断输入的ip地址是否正确
						if(!StringUtil.isIPAdress(ipEdit.getEditableText().toString())){
							Toast.makeText(IPLocationActivity.this,"IP地址格式不正确" , Toast.LENGTH_SHORT).show();
							ipEdit.setText("");
						}else{ 
							try {
								aMap.clear();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The request may still be refused by the three-minute limit; the
							// vibration and keyboard hiding below happen either way.
							doIPSearchRequest(ipEdit.getEditableText().toString());
							//点击搜索之后，震动手机
							Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							myVibrator.vibrate(50);
							try {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(ipEdit.getWindowToken(), 0);//强制隐藏键盘  
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
				}
			}
		});
		
	}
	/**
	 * 初始化高德地图AMap对象
	 */
	private void init() {
		// The guard makes sure the map is fetched and the click listener set only once.
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.setOnMarkerClickListener(this);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		showAD = false;
		//默认为IP查询模式
		IPSearchMode =true;
		tvSwitchTitle.setText("I P");
		mapView.onResume();
		// Fetches the lookup URL and domain again on every resume.
		doWXUpdateUserInfoRequest();
	}
	@Override
	public void onBackPressed() {
		// The first back press only sets the flag and the second one finishes; onResume clears the
		// flag.
		if(!showAD){
			showAD = true;
		}else{
			finish();
		}		
	}	
	@Override
	protected void onPause() {
		super.onPause();
		// Dropping all pending messages stops dialogs from opening after the activity leaves the
		// foreground.
		mhandler.removeCallbacksAndMessages(null);
		mapView.onPause();
		if (malertDialog != null) {
			try {
				malertDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			if (mDialog != null) {
				mDialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		//注销销毁的Activity
		try {
			CWApplication.getInstance().removeActivity(IPLocationActivity.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	/**
	 * 定位请求商用IP地址及查询域名
	 */
	private void doWXUpdateUserInfoRequest(){
		// The worker thread only adds the request to the queue; the reply comes back through
		// onResponse or onErrorResponse.
		new Thread(new Runnable(){
			public void run() {
				try {
					WxUpdateUserInfoReq.RequestParams params = new WxUpdateUserInfoReq.RequestParams();
					params.setAssetId("get-ipurl");//获取商用IP地址与域名的请求
					params.setDbName("userInfo");
					params.setDbZhiduanKey("assetId");
					params.setDbZhiduanValue("888888888888");
					RequestManager.getRequestQueue().add(WxUpdateUserInfoReq.getRequest(params, IPLocationActivity.this, IPLocationActivity.this));
					} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * 请求IP还是地址定位
	 * @param ipORUrlStr
	 */
	private void doIPSearchRequest(String ipORUrlStr){
		//判断是否经过3分钟再查询
		SharedPreferences ipSearch = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE);
		// The value is whole minutes since the epoch; the default -1 lets the first search ever
		// through.
		long ipSearchNumber = ipSearch.getLong("ip_search_number", -1);
		if(ipSearchNumber > 0){
			long current = System.currentTimeMillis() / 60000;
			// E.g. a stored 1000 and a current 1002 differ by 2, so the search is refused; from
			// 1003 on it is allowed.
			if((current - ipSearchNumber)< 3){
				Toast.makeText(IPLocationActivity.this, "由于配额有限，请3分钟后再查询", Toast.LENGTH_LONG).show();
				return;
			}
		}
		//定位请求IP地址定位
		SharedPreferences.Editor ed = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE).edit();
		// The minute is written before the request is sent, so a request that fails still starts
		// the three-minute wait.
		ed.putLong("ip_search_number", (System.currentTimeMillis()/ 60000));//记录IP查询时间(分钟)
		ed.commit();
		//启动定位的请求线程
		new Thread(new Runnable(){
			public void run() {
				try {
					IPSearchReq.RequestParams params = new IPSearchReq.RequestParams();
					//取出之前保存的本机号码进行上传
					String localNumber = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE).getString("local_phone_number", "");
					params.setAssetId(localNumber);
					params.setNickName(ipORUrlStr);//查询的ip地址
					params.setLineNumber("789");
					RequestManager.getRequestQueue().add(IPSearchReq.getRequest(params, IPLocationActivity.this, IPLocationActivity.this));
					} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	@Override
	public boolean onMarkerClick(Marker marker) {
		// In coordinate mode nothing is shown. In IP mode the first result's asset id is shown as
		// the precision in metres.
		if(IPSearchMode){
			//判断dataList中的精度
			if(!dataList.isEmpty()){
				if(!StringUtil.isEmpty(dataList.get(0).getAssetId())){
					String jindu = "精度:" + dataList.get(0).getAssetId() + "米";
					Toast.makeText(IPLocationActivity.this, jindu, Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Returning false lets the map's default marker-click handling go on.
		return false;
	}
	@Override
	public void onErrorResponse(VolleyError error) {
	}
	@Override
	public void onResponse(Object response) {
		// Replies are told apart by their runtime type; any other type is ignored.
		if (response instanceof GetDBKeyResp) {
			/**
			 * Get IP Url and Domain response
			 */
			GetDBKeyResp res = (GetDBKeyResp) response;
			if (res.getData() != null) {
				List<String> tmp = res.getData().getList();
				if(tmp != null){
					if(!tmp.isEmpty()){
						// The first element replaces the lookup URL; the domain changes only when
						// a second element exists.
						IpSearchUrl = tmp.get(0);
						if (tmp.size() > 1)
							IpSearchDomain = tmp.get(1);
					}
				}
			}
		}else if(response instanceof GetNviDataResp){
			/**
			 * Get Nvi Data response
			 */
			GetNviDataResp res = (GetNviDataResp) response;
			// Null data shows the failure dialog. A null or empty list posts nothing, so the
			// progress dialog stays until it is cancelled.
			if(res.getData() == null){
				mhandler.removeMessages(1);
				mhandler.sendEmptyMessage(1);
			}else{
				List<NviDataBean> tmp = res.getData().getList();
				if(tmp != null){
					if(tmp.size() > 0){
						dataList.clear();
						// Only the first result is copied into a new bean, and it replaces any
						// earlier entry in dataList.
						NviDataBean nvi = new NviDataBean();
						nvi.setAssetId(tmp.get(0).getAssetId());
						nvi.setLatitude(tmp.get(0).getLatitude());
						nvi.setLongtitude(tmp.get(0).getLongtitude());
						nvi.setTime(tmp.get(0).getTime());//输出IP的国家及地址
						dataList.add(nvi);
						mhandler.removeMessages(0);
						mhandler.sendEmptyMessage(0);
					}
				}
			}
		}
	}
}
