/*
 * Works as the entry screen. With uid -1 it starts AccountMainActivity and finishes before
 * building any views. Otherwise it splits the application's confs into an on/off list and a
 * settings list, each shown in its own ListView through ConfAdapter, and only the list for the
 * current mode is visible. Tapping an on/off row flips and saves that conf, and tapping a settings
 * row opens that conf's screen. As the CalendarConf observer, it saves and redraws when the
 * reminder type changes.
 */
package com.lannelio.zenano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelio.zenano.account.AccountMainActivity;
import com.lannelio.zenano.gmail.CalendarConf;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. Logged out it hands over to the account welcome screen; logged in it lists the
 * confs, either with their on/off state (notification mode) or with their summaries (settings
 * mode).
 */
public class MainActivity extends ModeActivity implements CalendarConf.OnUpdate {
	public static final String MODE = "MODE";
	public static final int MODE_NOTIFICATION = 0;
	public static final int MODE_SETTING = 1;
	/**
	 * The field is static, so a new instance keeps the last mode unless its intent names another.
	 */
	private static int sMode = MODE_NOTIFICATION;

	private ListView mListViewOnOff;
	private ListView mListViewConf;
	private ConfAdapter mOnOffAdapter;
	private ConfAdapter mConfAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning before setContentView leaves the list and adapter fields null, which onResume
		// guards against.
		if (mApp.getAccountConf().getUid() == -1) {
			startActivity(new Intent(this, AccountMainActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.main_layout);
		initTitle(R.string.app_name);
		initBottom();
		mApp.getCalenderConf().addObserver(this);

		List<NotificationApplication.ConfIntf> onOff = new ArrayList<NotificationApplication.ConfIntf>();
		List<NotificationApplication.ConfIntf> confs = new ArrayList<NotificationApplication.ConfIntf>();
		for (NotificationApplication.ConfIntf conf : mApp.getConfs()) {
			// A conf can appear in both lists or in neither.
			if (conf.needOnOff()) {
				onOff.add(conf);
			}
			if (conf.hasConf()) {
				confs.add(conf);
			}
		}
		mListViewOnOff = (ListView) findViewById(R.id.listViewOnOff);
		mOnOffAdapter = new ConfAdapter(this, R.layout.onoff_item, onOff);
		mListViewOnOff.setAdapter(mOnOffAdapter);
		mListViewOnOff.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NotificationApplication.ConfIntf conf = mOnOffAdapter.getItem(position);
				// The status is flipped, saved, then redrawn so the checkbox image matches the
				// stored state.
				conf.setStatus(!conf.isStatusOn());
				conf.save(mApp);
				mOnOffAdapter.notifyDataSetChanged();
			}
		});
		mListViewConf = (ListView) findViewById(R.id.listViewConf);
		mConfAdapter = new ConfAdapter(this, R.layout.conf_item, confs);
		mListViewConf.setAdapter(mConfAdapter);
		mListViewConf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mConfAdapter.getItem(position).startActivity(MainActivity.this);
			}
		});
		// setMode runs last because it touches both list views, which must already be assigned.
		setMode(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// ModeActivity starts this screen with SINGLE_TOP and CLEAR_TOP, so a mode switch to an
		// existing instance arrives here instead of in onCreate.
		setMode(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Null only when onCreate redirected to the account screen, and both adapters are assigned
		// together. Redrawing picks up changes made on conf screens.
		if (mConfAdapter != null) {
			mConfAdapter.notifyDataSetChanged();
			mOnOffAdapter.notifyDataSetChanged();
		}
	}

	private void setMode(Intent intent) {
		// For example, MODE 1 shows the settings list, while a missing extra or -1 keeps the
		// previous mode.
		int mode = intent.getIntExtra(MODE, -1);
		if (mode >= 0) {
			sMode = mode;
		}
		mListViewOnOff.setVisibility(sMode == MODE_NOTIFICATION ? View.VISIBLE : View.GONE);
		mListViewConf.setVisibility(sMode == MODE_SETTING ? View.VISIBLE : View.GONE);
	}

	/** The reminder type was chosen in CalendarConf's dialog. */
	@Override
	public void update() {
		// The calendar conf is saved before the settings list redraws its summary.
		mApp.getCalenderConf().save(mApp);
		mConfAdapter.notifyDataSetChanged();
	}

	private class ConfAdapter extends ArrayAdapter<NotificationApplication.ConfIntf> {
		private final int mLayout;

		ConfAdapter(Context c, int layout, List<NotificationApplication.ConfIntf> confs) {
			super(c, layout, confs);
			mLayout = layout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = convertView;
			// A recycled row is reused as-is, and every field is rewritten below.
			if (ret == null) {
				ret = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
			}
			NotificationApplication.ConfIntf conf = getItem(position);
			((ImageView) ret.findViewById(R.id.imageViewIcon)).setImageResource(conf.getIcon());
			((TextView) ret.findViewById(R.id.textViewTitle)).setText(conf.getName());
			// The layout id tells which list a row belongs to: on/off rows show a checkbox, and
			// the others show a summary.
			if (mLayout == R.layout.onoff_item) {
				((ImageView) ret.findViewById(R.id.imageViewRadio)).setImageResource(
						conf.isStatusOn() ? R.drawable.check_box_on : R.drawable.check_box_off);
			} else {
				((TextView) ret.findViewById(R.id.textViewSummary)).setText(conf.getSummary());
			}
			return ret;
		}
	}
}
