/*
 * Lets the user edit a personal profile (name, nickname, province, city, county and a
 * wanted-person description) and set a profile picture. Form values are kept in the
 * "KnockingPhone" preferences: onPause writes the non-empty ones and onResume reads them back.
 * Profile sending and picture upload go through an ISenderService obtained by binding to
 * SenderService. A picked image goes to a crop activity, and the cropped result is shown, saved as
 * a PNG named after the local phone number and uploaded. All UI work after these steps runs
 * through one Handler whose message codes select saving, leaving, showing the saved picture, and
 * showing or hiding a wait dialog.
 */
package com.cybetec.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cybetec.service.ISenderService;
import com.cybetec.service.SenderService;
import com.belroren.net.CWApplication;
import com.belroren.net.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import xwz.p2p.upd.util.StringUtil;

public class WritePersonArchiveActivity extends Activity {
	/**
	 * Intent extra key for the image to crop, used by startPhotoCrop.
	 */
	public static final String IMAGE_URI = "iamge_uri";
	/**
	 * Extra key that readCropImage reads the cropped image's Uri from.
	 */
	public static final String CROP_IMAGE_URI = "crop_image_uri";
	public static final String ACTION_CROP_IMAGE = "android.intent.action.CROP";
	/**
	 * Request code for the crop activity; onActivityResult passes that result to readCropImage.
	 */
	public static final int REQ_CODE_PHOTO_CROP = 102;
	/**
	 * Request code for the gallery pick; onActivityResult passes that result to readLocalImage.
	 */
	public static final int REQ_CODE_LOCALE_BG = 202;

	private EditText et_name, et_nick, et_province, et_city, et_county, et_want;
	private ImageView niv;

	/**
	 * Set to the current instance at the end of onCreate.
	 */
	public static WritePersonArchiveActivity mActivity;
	/**
	 * Codes 1, 2 and 3 are used as literals in the handler; these two names cover the wait-dialog
	 * codes.
	 */
	private final static int MSG_DISPLAY_WAITTING_DIALOG = 5,
			MSG_DISMISS_WAITTING_DIALOG = 6;
	private Button btn_send;
	private ProgressDialog mDialog;
	private String header;

	/**
	 * Runs on the main thread. Code 1 saves and uploads a bitmap, 2 returns to
	 * KnockingSenderActivity, 3 loads the saved picture into niv, 5 and 6 show and hide the wait
	 * dialog.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String localNumber = WritePersonArchiveActivity.this
						.getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE).getString(
								"local_phone_number", "");
				// Code 1 does nothing unless the stored local number has exactly 12 characters
				// once trimmed; the number is the saved file's name, e.g. <external
				// storage>/<number>.png.
				if (localNumber.equals("") == true
						|| localNumber.trim().length() != 12)
					return;
				Bitmap mBitmap = (Bitmap) msg.obj;
				String fileUrl = Environment.getExternalStorageDirectory()
						.getPath()
						+ "/"
						+ localNumber
						+ ".png";
				File f = new File(fileUrl);
				if (!f.exists())
					try {
						f.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}

				// If opening the stream fails, the method returns before the upload, so nothing is
				// sent for that bitmap.
				FileOutputStream fOut = null;
				try {
					fOut = new FileOutputStream(f);
					mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				}
				try {
					fOut.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					// The service call comes after flush and close, once the PNG on external
					// storage has been fully written.
					mSenderService.uploadMeIMG("");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == 2) {
				// CLEAR_TOP removes activities stacked above an existing KnockingSenderActivity,
				// and finish removes this one as well.
				Intent mIntent = new Intent(WritePersonArchiveActivity.this,
						KnockingSenderActivity.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
				finish();
			} else if (msg.what == 3) {
				// Code 3 only needs a non-empty number, not the 12-character check used when
				// saving.
				String localNumber = WritePersonArchiveActivity.this
						.getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE).getString(
								"local_phone_number", "");
				if (StringUtil.isEmpty(localNumber) == false) {
					String imgUrl = Environment.getExternalStorageDirectory()
							.getPath()
							+ "/"
							+ localNumber
							+ ".png";
					File imgFile = new File(imgUrl);
					if (imgFile != null && imgFile.exists()) {
						// The catch on Error also covers errors that are not exceptions, such as
						// running out of memory while decoding a large file.
						try {
							Bitmap bm = BitmapFactory.decodeFile(imgFile
									.getPath());
							if (bm != null) {
								try {
									niv.setImageBitmap(bm);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (Error e) {
							e.printStackTrace();
						}
					}
				}
			} else if (msg.what == MSG_DISPLAY_WAITTING_DIALOG) {
				// Any open dialog is cancelled first, so repeated code-5 messages leave at most
				// one dialog showing.
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.cancel();
				}

				mDialog = ProgressDialog.show(WritePersonArchiveActivity.this,
						"提示", "请耐心等待...", true, true);
			} else if (msg.what == MSG_DISMISS_WAITTING_DIALOG) {
				try {
					// Code 6 can arrive when no dialog was ever created; the empty catch absorbs
					// the resulting exception.
					mDialog.cancel();
				} catch (Exception e) {
				}
			}
		};
	};

	/**
	 * Stays null until onServiceConnected runs; calls made before then throw, and the callers
	 * catch that.
	 */
	private ISenderService mSenderService;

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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			CWApplication.getInstance().pushActivity(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		header = getIntent().getStringExtra("com.belroren.net.person_number");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.person_archive_main);

		Button btn = (Button) findViewById(R.id.btn_update_img);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getLocalImage(REQ_CODE_LOCALE_BG);
			}
		});
		niv = (ImageView) findViewById(R.id.user_image);
		niv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getLocalImage(REQ_CODE_LOCALE_BG);
			}
		});

		// Starting the service before binding keeps it running on its own; bindService with flag 0
		// does not create the service itself.
		startService(new Intent(this, SenderService.class));

		bindService(new Intent().setClass(this, SenderService.class), mServiceConn, 0);

		btn_send = (Button) findViewById(R.id.btn_settings_quit);
		// The click handler reads fields assigned later in onCreate; this works because a click
		// can only happen after onCreate returns.
		btn_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String name, nick, province, city, county, want;
				name = et_name.getText().toString();
				nick = et_nick.getText().toString();
				province = et_province.getText().toString();
				city = et_city.getText().toString();
				county = et_county.getText().toString();
				want = et_want.getText().toString();
				// Checks run in order and only the first failure is shown. A non-empty province
				// must be exactly 3 characters (for example "广东省"), the nickname is required and
				// at most 15 characters, and the description at most 80.
				if (StringUtil.isEmpty(nick)) {
					try {
						Toast.makeText(WritePersonArchiveActivity.this, "昵称不能为空。",
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (StringUtil.isEmpty(province) == false
						&& province.length() != 3) {
					try {
						Toast.makeText(WritePersonArchiveActivity.this,
								"省份指定为3个字符。示例：广东省", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (nick.length() > 15) {
					try {
						Toast.makeText(WritePersonArchiveActivity.this,
								"昵称字符请不要超过15个字符", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (want.length() > 80) {
					try {
						Toast.makeText(WritePersonArchiveActivity.this,
								"描述您要找的人 字符请不要超过80个字符", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						// The last argument is passed as an empty string.
						mSenderService.updateArchive(name, nick, province,
								city, county, want, "");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The return to the sender screen is delayed by 1000 ms and happens even if
					// the service call threw. onPause clears pending messages, so leaving the
					// activity before then cancels it.
					mHandler.sendEmptyMessageDelayed(2, 1000);
				}
			}
		});

		et_name = (EditText) findViewById(R.id.search_et_name);
		et_nick = (EditText) findViewById(R.id.search_et_sex);
		et_province = (EditText) findViewById(R.id.search_et_province);
		et_city = (EditText) findViewById(R.id.search_et_city);
		et_county = (EditText) findViewById(R.id.search_et_county);
		et_want = (EditText) findViewById(R.id.et_want_find);

		mActivity = this;

		// The 200 ms delay lets the saved picture load after layout has been set up.
		mHandler.sendEmptyMessageDelayed(3, 200);

		// Only the top-level entries of each directory are deleted; a non-empty subdirectory is
		// not removed by File.delete.
		File file = new File(FileUtil.DATA_CACHE_ROOT);
		if (file != null && file.exists()) {
			File[] list = file.listFiles();
			for (File f : list) {
				try {
					f.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		file = getCacheDir();
		if (file != null && file.exists() && file.isDirectory()) {
			File[] list = file.listFiles();
			for (File f : list) {
				try {
					f.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Tries ACTION_PICK on external images first. If starting it throws, it falls back to
	 * ACTION_GET_CONTENT with the same request code, and a second failure is ignored.
	 */
	private void getLocalImage(int reqCode) {
		Intent intent;
		try {
			intent = new Intent(Intent.ACTION_PICK, null);

			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(intent, reqCode);
		} catch (Exception e) {
			try {
				intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, reqCode);
			} catch (Exception e1) {
			}
		}
	}

	@Override
	protected void onPause() {
		try {
			if (mDialog != null) {
				mDialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Drops every pending handler message, including a delayed return (code 2) or dialog
		// dismiss (code 6).
		mHandler.removeCallbacksAndMessages(null);

		SharedPreferences mPerfs = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE);
		Editor mEditor = mPerfs.edit();

		String name, nick, province, city, county, want;
		// Each field is saved only when non-empty, so clearing a field does not erase its
		// previously saved value, and onResume will restore it.
		if (et_name != null) {
			name = et_name.getText().toString();
			if (StringUtil.isEmpty(name) == false)
				mEditor.putString("local_person_name", name);
		}
		if (et_nick != null) {
			nick = et_nick.getText().toString();
			if (StringUtil.isEmpty(nick) == false)
				mEditor.putString("local_person_nick", nick);
		}
		if (et_city != null) {
			city = et_city.getText().toString();
			if (StringUtil.isEmpty(city) == false)
				mEditor.putString("local_person_city", city);
		}
		if (et_county != null) {
			county = et_county.getText().toString();
			if (StringUtil.isEmpty(county) == false)
				mEditor.putString("local_person_county", county);
		}
		if (et_province != null) {
			province = et_province.getText().toString();
			if (StringUtil.isEmpty(province) == false)
				mEditor.putString("local_person_province", province);
		}
		if (et_want != null) {
			want = et_want.getText().toString();
			if (StringUtil.isEmpty(want) == false)
				mEditor.putString("local_person_want", want);
		}

		// commit writes synchronously, so the values are stored before onResume reads them back.
		mEditor.commit();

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
			// The receiver is registered in onResume; this call's exception handling covers the
			// case where it is not registered.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or crop gives a result other than RESULT_OK and is ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_CODE_LOCALE_BG) {
				readLocalImage(data);
			} else if (requestCode == REQ_CODE_PHOTO_CROP) {
				readCropImage(data);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes to KnockingSenderActivity the same way handler code 2 does, rather than just
		// finishing.
		Intent mIntent = new Intent(this, KnockingSenderActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mIntent);
		finish();
	}

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both action branches are empty, so a received broadcast has no effect.
			if (intent.getAction().equalsIgnoreCase(
					"com.belroren.net.update_person_data")) {
			} else if (intent.getAction().equalsIgnoreCase(
					"com.belroren.net.update_comment_data")) {
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// Only the comment-data action is added to the filter, so the person-data branch in
		// onReceive cannot match.
		IntentFilter f = new IntentFilter();
		f.addAction("com.belroren.net.update_comment_data");
		registerReceiver(mStatusListener, f);

		String name;
		// The preference keys match those written in onPause. An empty or missing value leaves the
		// field's current text in place.
		name = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE).getString(
				"local_person_name", "");
		if (StringUtil.isEmpty(name) == false)
			et_name.setText(name);

		String nick;
		nick = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE).getString(
				"local_person_nick", "");
		if (StringUtil.isEmpty(nick) == false)
			et_nick.setText(nick);

		String city;
		city = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE).getString(
				"local_person_city", "");
		if (StringUtil.isEmpty(city) == false)
			et_city.setText(city);

		String county;
		county = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE).getString(
				"local_person_county", "");
		if (StringUtil.isEmpty(county) == false)
			et_county.setText(county);

		String province;
		province = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE).getString(
				"local_person_province", "");
		if (StringUtil.isEmpty(province) == false)
			et_province.setText(province);

		String want;
		want = getSharedPreferences("KnockingPhone", Context.MODE_PRIVATE).getString(
				"local_person_want", "");
		if (StringUtil.isEmpty(want) == false)
			et_want.setText(want);
	}

	/**
	 * The picked image's Uri goes straight to the crop step with no file path, so preCrop works
	 * the path out from the Uri.
	 */
	private void readLocalImage(Intent data) {
		if (data == null) {
			return;
		}

		Uri mImageCaptureUri = data.getData();
		if (mImageCaptureUri != null) {
			startPhotoCrop(mImageCaptureUri, null, REQ_CODE_PHOTO_CROP);
		}
	}

	/**
	 * With no path given, the path is looked up from the Uri, which may give null. Otherwise the
	 * given path is used.
	 */
	private Uri preCrop(Uri mImageCaptureUri, String filepath) {
		Uri duplicateUri = null;
		if (filepath == null) {
			duplicateUri = getDuplicateUri(mImageCaptureUri);
		} else {
			duplicateUri = getDuplicateUri(mImageCaptureUri, filepath);
		}
		return duplicateUri;
	}

	/**
	 * Reads the EXIF orientation and, for 90, 180 or 270, writes that value back and saves the
	 * file. Other orientations leave the file unchanged, and an unreadable file only prints the
	 * IOException.
	 */
	private void rotateImage(String uriString) {
		ExifInterface exif;
		try {
			exif = new ExifInterface(uriString);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90
					|| orientation == ExifInterface.ORIENTATION_ROTATE_180
					|| orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				String value = String.valueOf(orientation);
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, value);
				exif.saveAttributes();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * A "file" Uri is opened as a local path, and any other scheme through the content resolver.
	 * FileNotFoundException is swallowed and gives null.
	 */
	private InputStream getInputStream(Uri mUri) throws IOException {
		InputStream stream = null;
		try {
			if (mUri.getScheme().equals("file")) {
				stream = new FileInputStream(mUri.getPath());
			} else {
				stream = getContentResolver().openInputStream(mUri);
			}
		} catch (FileNotFoundException ex) {
		}
		return stream;
	}

	/**
	 * The stream is closed in finally on both paths, and a failed open or decode leaves the result
	 * null.
	 */
	private Bitmap getBitmap(Uri mImageCaptureUri) {
		InputStream is = null;
		Bitmap bitmap = null;
		try {
			is = getInputStream(mImageCaptureUri);
			bitmap = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
			}
		}

		return bitmap;
	}

	private Uri getDuplicateUri(Uri uri, String uriString) {
		// Every dot in the path is replaced. "/sdcard/a.jpg" becomes "/sdcard/a_duplicate.jpg",
		// but "/sdcard/my.pic.jpg" becomes "/sdcard/my_duplicate.pic_duplicate.jpg". Only a Uri is
		// built; no file is created here.
		String duplicateString = uriString.replace(".", "_duplicate.");
		rotateImage(uriString);
		File file = new File(duplicateString);
		return Uri.fromFile(file);
	}

	private String getUriString(Uri uri) {
		String uriString = null;
		if (uri != null) {
			String img_path = uri.toString();
			if (img_path.startsWith("file")) {
				int index = 7;
				uriString = img_path.substring(index, img_path.length());
			} else {
				// For content Uris the path comes from the MediaStore DATA column of the first
				// row. If there is no row or no such column, the result is null.
				Cursor mCursor = getContentResolver().query(uri, null, null,
						null, null);
				if (mCursor != null) {
					int idx = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (mCursor.moveToFirst() && idx >= 0)
						uriString = mCursor.getString(idx);
					mCursor.close();
				}
			}
		}
		return uriString;
	}

	private Uri getDuplicateUri(Uri uri) {
		String uriString = getUriString(uri);
		// A provider that gives no file path leaves nothing to turn or duplicate.
		if (uriString == null)
			return null;
		return getDuplicateUri(uri, uriString);
	}

	private void startPhotoCrop(Uri imageUri, String filepath, int requestCode) {
		// 上传图片预处理
		preCrop(imageUri, filepath);

		// The crop activity gets the original imageUri; the Uri returned by preCrop is not used.
		Intent intent = new Intent(ACTION_CROP_IMAGE);
		intent.putExtra(IMAGE_URI, imageUri);
		startActivityForResult(intent, requestCode);
	}

	private void readCropImage(Intent data) {
		if (data == null) {
			return;
		}

		// The cropped image is expected as a Uri in CROP_IMAGE_URI; if decoding gives null,
		// nothing else happens.
		Uri mImageCaptureUri = data.getParcelableExtra(CROP_IMAGE_URI);
		Bitmap photo = getBitmap(mImageCaptureUri);

		if (photo != null) {
			try {
				niv.setImageBitmap(photo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Pending messages are cleared first, so a queued code 3 cannot replace the new
			// picture with the old saved file.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.sendEmptyMessage(MSG_DISPLAY_WAITTING_DIALOG);
			// The wait dialog closes after 6000 ms whether or not the upload has finished.
			mHandler.sendEmptyMessageDelayed(MSG_DISMISS_WAITTING_DIALOG, 6000);
			// Code 1 runs after the dialog message, since both go through the same handler queue.
			mHandler.obtainMessage(1, photo).sendToTarget();
		}
	}
}
