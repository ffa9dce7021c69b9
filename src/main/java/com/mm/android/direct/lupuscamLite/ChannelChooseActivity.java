package com.mm.android.direct.lupuscamLite;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists "channelNames" with the indexes in "usefulChannel" checked. With "type" 100 one channel is
 * picked by a tap and returned as "channelNum"; otherwise several are checked and the save button
 * returns their indexes, ascending, as "usefulChannel".
 */
public class ChannelChooseActivity extends ListActivity {
	private static final int SINGLE = 100;

	private boolean mSingle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listtree);
		Intent intent = getIntent();
		mSingle = intent.getIntExtra("type", 0) == SINGLE;
		String[] names = intent.getStringArrayExtra("channelNames");
		if (names == null) {
			names = new String[0];
		}
		int[] useful = intent.getIntArrayExtra("usefulChannel");

		((TextView) findViewById(R.id.title_center)).setText(R.string.remote_chn_chose);
		ImageView back = (ImageView) findViewById(R.id.title_left_image);
		back.setBackgroundResource(R.drawable.title_btn_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		if (!mSingle) {
			ImageView save = (ImageView) findViewById(R.id.title_right_image);
			save.setBackgroundResource(R.drawable.title_save_btn);
			save.setVisibility(View.VISIBLE);
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					returnChecked();
				}
			});
		}

		ListView list = getListView();
		list.setChoiceMode(mSingle ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(new ArrayAdapter<String>(this, mSingle ? android.R.layout.simple_list_item_single_choice
				: android.R.layout.simple_list_item_multiple_choice, names));
		if (useful != null) {
			for (int index : useful) {
				if (index >= 0 && index < names.length) {
					list.setItemChecked(index, true);
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (mSingle) {
			Intent data = new Intent();
			data.putExtra("channelNum", position);
			setResult(RESULT_OK, data);
			finish();
			overridePendingTransition(R.anim.activity_right_back, R.anim.activity_left_back);
		}
	}

	private void returnChecked() {
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		ArrayList<Integer> chosen = new ArrayList<Integer>();
		for (int i = 0; i < getListAdapter().getCount(); i++) {
			if (checked.get(i)) {
				chosen.add(i);
			}
		}
		int[] channels = new int[chosen.size()];
		for (int i = 0; i < channels.length; i++) {
			channels[i] = chosen.get(i);
		}
		Intent data = new Intent();
		data.putExtra("usefulChannel", channels);
		setResult(RESULT_OK, data);
		finish();
		overridePendingTransition(R.anim.activity_right_back, R.anim.activity_left_back);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exit() {
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.activity_right_back, R.anim.activity_left_back);
	}
}
