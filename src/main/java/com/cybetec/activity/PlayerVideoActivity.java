/*
 * Plays a recorded video in a looping, full-screen, landscape view and, in its review mode, lets
 * the user save or retake it. onResume reads the intent extras, picks a file path and posts
 * delayed messages to mHandler. The handler then loads the video, exports a thumbnail, makes the
 * upload calls and navigates, all on the main thread. SenderService is started and bound in
 * onCreate, and mSenderService stays null until the connection callback fires, so every call on it
 * sits inside a try. onPause drops all pending handler messages and onResume posts them again, so
 * leaving and returning restarts playback and cancels any pending navigation.
 */
package com.cybetec.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cybetec.service.ISenderService;
import com.cybetec.service.SenderService;
import com.belroren.net.CWApplication;
import com.belroren.net.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PlayerVideoActivity extends Activity{
	
	private MyVideoView videoView;
	private ImageView contactHeadImage;
	private ImageView backImage;
	private String number;
	private Button saveButton;
	private Button retakeButton;
	private ISenderService mSenderService;
	private LinearLayout knockVideoLayout;
	private LinearLayout cachedVideoLayout;
	/**
	 * Message code for showing the waiting dialog; it is distinct from codes 1 to 4, which
	 * mHandler also handles.
	 */
	private final int MSG_DISPLAY_WAITTING_DIALOG = 28;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			CWApplication.getInstance().pushActivity(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    startService(new Intent(this, SenderService.class));
		bindService(new Intent().setClass(this, SenderService.class), mServiceConn, 0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	/**
	 * Dispatches on msg.what. Code 1 loads and loops the video at the path in msg.obj. Code 2
	 * exports a rotated thumbnail of the cached video and uploads it. Code 3 starts the save
	 * upload. Code 4 moves on to the archive screen. Code 28 shows the waiting dialog.
	 */
	private Handler mHandler = new Handler(){   
		 public void handleMessage(Message msg) {   
             if(msg.what == 1){
            	 //加载视频
            	 if(videoView != null){
            		 try{
                		 // Stops whatever the view was playing before the new URI is set; a
                		 // failure here is only logged.
                		 videoView.stopPlayback();
            		 }catch (Exception e) {
						e.printStackTrace();
					}
            		 
            		 String path = (String) msg.obj;
            		 if(path != null){
            			 File f = new File(path);
            			 Uri uri = Uri.fromFile(f);
            			 if(uri != null){
            				 try{
                				 videoView.setVideoURI(uri);
            				 }catch (Exception e) {
								e.printStackTrace();
								// If the URI cannot be set, no listeners are attached and nothing
								// starts.
								return;
            				}
            				 try{
                				 videoView.start(); 
            				 }catch (Exception e) {
								e.printStackTrace();
								videoView.stopPlayback();
            				}
                			 //循环播放
                			 videoView.setOnErrorListener(new OnErrorListener() {  
                			        @Override  
                			        public boolean onError(MediaPlayer mp, int what, int extra) {  
                			        	try{
                			        		videoView.stopPlayback();
                			        	}catch (Exception e) {
											e.printStackTrace();
										}
                			            // Returning false reports the error as not handled by this
                			            // listener, after playback has been stopped.
                			            return false;  
                			        }  
                			    });
                			 // Restarting from the completion callback is what makes the clip
                			 // repeat until onPause stops it.
                			 videoView.setOnCompletionListener(new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									try{
										videoView.start();
									}catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
            			 }
            		 }
            	 }
             }else if(msg.what == 2){
            	 //加载图像
            	 SharedPreferences mPreferences = getSharedPreferences("KnockingPhone", MODE_PRIVATE);
 		    	 String mFromAddr = mPreferences.getString("local_phone_number", "");
 		    	 // Runs only when a local number is stored and its trimmed length is exactly 12
 		    	 // characters; otherwise message 2 does nothing. That number also names the output
 		    	 // PNG.
 		    	 if(!mFromAddr.equals("") && mFromAddr.trim().length() == 12){
 		    		 Bitmap mBitmap;
 		    		 String videoPath =  Environment.getExternalStorageDirectory().getPath() + "/persenal_cache_" +  ".mp4";
 		    		 try{
 		    			// createVideoThumbnail can return null when the file cannot be decoded.
 		    			// bm.getWidth then throws, the catch logs it, and no image is written or
 		    			// uploaded.
 		    			Bitmap bm = ThumbnailUtils.createVideoThumbnail(videoPath , Thumbnails.MINI_KIND);   
	 		    		Matrix m = new Matrix();      
	 		    		// The matrix rotates the frame by 90 degrees while it is copied, so a 320
	 		    		// by 240 frame comes out 240 by 320.
	 		    		m.setRotate(90); 
	 		    		mBitmap = Bitmap.createBitmap(bm, 0,0 ,bm.getWidth() ,bm.getHeight() , m, true);
 		    		 }catch (Exception e) {
						e.printStackTrace();
						return;
 					}
		    		 String st = Environment.getExternalStorageDirectory().getPath()+"/"+ mFromAddr + ".png";	    		 
		    		 File f = new File(st);
		    		 FileOutputStream fOut = null;
		    		 try 
		    		 {
		    		 fOut = new FileOutputStream(f);
		    		 // PNG is lossless, so the quality value 40 does not change the output.
		    		 mBitmap.compress(Bitmap.CompressFormat.PNG, 40, fOut); 
		    		 } 
		    		 catch (FileNotFoundException e1) 
		    		 {
		    		 e1.printStackTrace();
		    		 return;
		    		 } 
		    		 if (fOut != null) {
		    		 try 
		    		 {
		    		 fOut.flush();
		    		 } 
		    		 catch (IOException e1) 
		    		 {
		    		 e1.printStackTrace();
		    		 } 
		    		 try 
		    		 {
		    		 fOut.close();
		    		 } 
		    		 catch (IOException e1) 
		    		 {
		    		 e1.printStackTrace();
		    		 }
		    		 }
		    		 // Called with an empty string after the PNG is written. If the service has
		    		 // not connected yet, mSenderService is null and the exception is caught.
		    		 try {
		    			 mSenderService.uploadMeIMG("");
					} catch (Exception e) {
						e.printStackTrace();
					}
 		    	 }
             }
             else if( msg.what == 3 ){
            	 // This message is only queued, so the dialog appears after this handler call,
            	 // including uploadMeFire, has returned.
            	 mHandler.sendEmptyMessage(MSG_DISPLAY_WAITTING_DIALOG);
            	 try {
            		 mSenderService.uploadMeFire("");
				} catch (Exception e) {
					e.printStackTrace();
				}
            	 // After 6000 ms, message 4 leaves for the archive screen. onPause removes it, so
            	 // leaving within those six seconds cancels the navigation.
            	 mHandler.sendEmptyMessageDelayed(4, 6000);
             }
             else if(msg.what == 4){
            	 Intent mIntent = new Intent(PlayerVideoActivity.this, WritePersonArchiveActivity.class);
            	 // If the archive activity is already in the task, CLEAR_TOP closes the activities
            	 // above it rather than stacking on top.
            	 mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	 startActivity(mIntent);
            	 finish();
             }else if( msg.what == MSG_DISPLAY_WAITTING_DIALOG) {
   			  // The dialog is indeterminate and cancelable; it is kept in mDialog so onPause can
   			  // dismiss it.
   			  mDialog = ProgressDialog.show(PlayerVideoActivity.this,"提示","可能需要数秒钟，请耐心等待...",true,true);
 			}
          };  
     };  
     
     /**
      * Only stores the binder proxy; on disconnection the old reference is left in place.
      */
     private ServiceConnection mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mSenderService = ISenderService.Stub.asInterface(service);
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {}
		};
		
		
	private ProgressDialog mDialog;	
	@Override
	protected void onPause() {
		// Clears every pending message, including the delayed video load and the message 4
		// navigation.
		mHandler.removeCallbacksAndMessages(null);
		try{
			if(videoView != null)
				videoView.stopPlayback();
		}catch (Exception e) {
			e.printStackTrace();
		}
		try{
			if(mDialog != null)
				mDialog.dismiss();
		}catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		try {
			// Undoes the bind from onCreate; the service was also started with startService, so it
			// keeps running after the unbind.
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
	
	@Override
	protected void onResume() {
		super.onResume();
		// The layout is inflated and every view is looked up again on each resume, so the fields
		// always refer to the current layout.
		setContentView(R.layout.video_player_main);
		
		videoView = (MyVideoView)findViewById(R.id.testVideo);
		
		knockVideoLayout = (LinearLayout) findViewById(R.id.play_video_layout1);
		
		cachedVideoLayout = (LinearLayout) findViewById(R.id.play_video_layout2);
		contactHeadImage = (ImageView) findViewById(R.id.iv_contact_he);
		backImage = (ImageView) findViewById(R.id.iv_return);
		saveButton = (Button) findViewById(R.id.tv_ok_save);
		retakeButton = (Button) findViewById(R.id.tv_no_recaputrue);
		contactHeadImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlayerVideoActivity.this, MessageCenterManageActivity.class);
				// The value in number came from the extra named video_play_path; the same value
				// builds the knock video file name.
				intent.putExtra("com.belroren.net.editor_message_header", number);
				intent.putExtra("com.belroren.net.editor_message_body", "  ");
				startActivity(intent);
				finish();
			}
		});
		backImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerVideoActivity.this.onBackPressed();
			}
		});
		
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing any queued message 3 first means quick repeated taps leave only one
				// pending save.
				mHandler.removeMessages(3);
				mHandler.sendEmptyMessage(3);
			}
		});
		
		retakeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			   // This is the same cached-video path used for the thumbnail.
			   String path = Environment.getExternalStorageDirectory().getPath() + "/persenal_cache_" + ".mp4";
			  try{
				  File f = new File(path);
				  f.delete();
			  }catch (Exception e) {
				e.printStackTrace();
			}
			 
			  try{
				  // The test recording is deleted too. File.delete returns false without throwing
				  // when a file is absent, so a missing file does no harm.
				  String testVideoPath = Environment.getExternalStorageDirectory().getPath() + "/persenal_test" + ".mp4";
				  File f3 = new File(testVideoPath);
				  f3.delete();
			  }catch (Exception e) {
				e.printStackTrace();
			}
			{
				Intent mIntent = new Intent(PlayerVideoActivity.this, KnockingSenderActivity.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
				finish();
			}
			}
		});
		
		String path = null;
		{
			number = getIntent().getStringExtra("com.belroren.net.video_play_path");
			// True selects the review layout for the cached recording and schedules the thumbnail
			// export 200 ms later. False shows the received knock video sized to the screen.
			boolean type = getIntent().getBooleanExtra("com.belroren.net.video_play_type", false);
			if(type){
				knockVideoLayout.setVisibility(View.GONE);
				cachedVideoLayout.setVisibility(View.VISIBLE);
				path = Environment.getExternalStorageDirectory().getPath() + "/persenal_cache_" +  ".mp4";
				mHandler.sendEmptyMessageDelayed(2, 200);
			}
			else{
				//设置全屏
				DisplayMetrics metric = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metric);
				int width = metric.widthPixels;  // 屏幕宽度（像素）
				int height = metric.heightPixels;  // 屏幕高度（像素）
				// These params assume a RelativeLayout parent. The view asks for the full display
				// size, for example 1280 by 720, with 10 px margins on every side.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				lp.setMargins(10, 10, 10, 10);
				videoView.setLayoutParams(lp);
				// For example, a number of 5551234 gives knock_video_5551234.mp4 at the external
				// storage root.
				path = Environment.getExternalStorageDirectory().getPath() + "/knock_video_"+ number + ".mp4";
				cachedVideoLayout.setVisibility(View.GONE);
				knockVideoLayout.setVisibility(View.VISIBLE);
				
			}
		}
		
		if(path != null && path.length() > 0){
			mHandler.removeMessages(1);
			// The load runs 1000 ms after resume. removeMessages(1) first keeps a quick second
			// resume from queuing two loads.
			mHandler.sendMessageDelayed(this.mHandler.obtainMessage(1,path), 1000);
		}
		
		try{//设置屏幕亮度
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// screenBrightness ranges from 0 to 1; the 0.85 value applies only to this window.
			lp.screenBrightness = 0.85f;
            getWindow().setAttributes(lp);  
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
