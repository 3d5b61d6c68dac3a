/*
 * Starts and binds the sender service, then asks it for pages of persons through login, while the
 * rows themselves are read from the service's static person list in showList. The list is redrawn
 * when the service broadcasts an update and on every resume. The page number moves only after a
 * request returns without error, bounded by 1 and the service's page count. Tapping a row opens
 * the comment screen for that person, and the options menu opens the fixed screens.
 */
package com.cybetec.activity;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cybetec.service.ISenderService;
import com.cybetec.service.PersonInfoBean;
import com.cybetec.service.SenderService;
import com.belroren.net.CWApplication;
import com.belroren.net.R;

import java.util.ArrayList;
import java.util.List;

import xwz.p2p.upd.util.StringUtil;

/**
 * The launcher: the nearby persons of the service's list, page by page. Opened from a search it
 * shows the search results without a new login.
 */
public class KnockingSenderActivity extends ListActivity {
	/**
	 * The screens that nothing else starts, in menu order.
	 */
	private static final Class<?>[] MENU_SCREENS = { SearchActivity.class,
			CommentsHallActivity.class, WritePersonArchiveActivity.class,
			IPLocationActivity.class, UserHelpActivity.class };
	/**
	 * Paired by index with MENU_SCREENS. The index becomes the menu item id that
	 * onOptionsItemSelected uses to pick the screen, so both arrays must keep the same length and
	 * order.
	 */
	private static final String[] MENU_TITLES = { "搜索", "留言大厅", "我的档案", "IP定位", "帮助" };

	/**
	 * Null until the service connects. login does nothing while it is null.
	 */
	private ISenderService mSenderService;
	/**
	 * Snapshot of the rows on screen, so a click position maps to the bean that was shown even if
	 * the service's list changes later.
	 */
	private List<PersonInfoBean> datList = new ArrayList<PersonInfoBean>();
	/**
	 * When true, the first connection sends no page request, so the results the service already
	 * holds stay shown.
	 */
	private boolean fromSearch;
	/**
	 * One-based page number, changed only after a successful request.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			CWApplication.getInstance().pushActivity(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setContentView(R.layout.main);
		fromSearch = getIntent().getBooleanExtra("com.belroren.net.flag_fromSearch", false);
		// Started as well as bound. The bind uses flag 0, which does not create the service, so
		// startService is what brings it up, and it keeps running after this screen unbinds.
		startService(new Intent(this, SenderService.class));
		bindService(new Intent().setClass(this, SenderService.class), mServiceConn, 0);

		findViewById(R.id.iv_prev_page).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Page 1 is the lower bound, so no request is sent below it.
				if (page > 1)
					login(page - 1);
			}
		});
		findViewById(R.id.iv_next_page).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The upper bound is the page count the service holds. For example, with 3 pages
				// the next button does nothing on page 3.
				if (page < SenderService.getPageCount())
					login(page + 1);
			}
		});
	}

	/**
	 * Only requests a page; the rows change when showList next reads the service's list.
	 */
	private void login(int pageNo) {
		if (mSenderService == null)
			return;
		try {
			mSenderService.login(pageNo);
			// Updated after the call, so a request that throws leaves the previous page number in
			// place.
			page = pageNo;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mSenderService = ISenderService.Stub.asInterface(service);
			// Opened from search, no page is requested, so the service's current list is what
			// showList displays.
			if (!fromSearch)
				login(page);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Registered only between onResume and onPause. Updates that arrive while paused are covered
	 * by the showList call in onResume.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showList();
		}
	};

	private void showList() {
		List<PersonInfoBean> list = SenderService.getPersonInfoList();
		// Copied so later changes in the service cannot shift positions under the adapter. A null
		// list shows as empty.
		datList = list != null ? new ArrayList<PersonInfoBean>(list) : new ArrayList<PersonInfoBean>();
		List<String> rows = new ArrayList<String>();
		for (PersonInfoBean bean : datList)
			rows.add(StringUtil.isEmpty(bean.getNick()) ? bean.getAssetId() : bean.getNick());
		setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item_layout,
				R.id.textView1_list_item, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes datList, which showList built in the same order as the adapter
		// rows.
		PersonInfoBean bean = datList.get(position);
		Intent intent = new Intent(this, CommentManageActivity.class);
		intent.putExtra("com.belroren.net.editor_message_header", bean.getAssetId());
		intent.putExtra("com.belroren.net.editor_message_nick", bean.getNick());
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (int i = 0; i < MENU_TITLES.length; i++)
			menu.add(Menu.NONE, i, i, MENU_TITLES[i]);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item id is the index set in onCreateOptionsMenu, so it selects the matching screen
		// class.
		startActivity(new Intent(this, MENU_SCREENS[item.getItemId()]));
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mStatusListener, new IntentFilter("com.belroren.net.update_person_data"));
		// Redraws at once so changes made while paused are shown.
		showList();
	}

	@Override
	protected void onPause() {
		try {
			// A failed unregister is only logged, so pausing always reaches super.onPause.
			unregisterReceiver(mStatusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			// Unbinding leaves the service running, since it was also started with startService.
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
