/*
 * The caller's channel names fill a platform list whose choice mode follows the type extra, and
 * the preselected indexes are checked once at creation. In single mode the first tap returns a
 * result, and the title gets no save listener. In multiple mode nothing is returned until the save
 * listener walks the checked positions. Back keys are offered to ResultScreen.back before the
 * default handling.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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
		// A missing name array becomes empty, so the adapter and the bounds check below still
		// work.
		if (names == null) {
			names = new String[0];
		}
		int[] useful = intent.getIntArrayExtra("usefulChannel");

		ResultScreen.initTitle(this, getText(R.string.remote_chn_chose), null, mSingle ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnChecked();
			}
		});

		ListView list = getListView();
		list.setChoiceMode(mSingle ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(new ArrayAdapter<String>(this, mSingle ? android.R.layout.simple_list_item_single_choice
				: android.R.layout.simple_list_item_multiple_choice, names));
		if (useful != null) {
			for (int index : useful) {
				// Indexes outside the list, such as 5 with three names, are skipped rather than
				// passed to setItemChecked.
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
			ResultScreen.close(this, RESULT_OK, data);
		}
	}

	private void returnChecked() {
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		ArrayList<Integer> chosen = new ArrayList<Integer>();
		// Walks every adapter position rather than the sparse array's keys, because unchecked
		// positions may stay in the array as false; {0:true, 2:false, 3:true} yields [0, 3].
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
		ResultScreen.close(this, RESULT_OK, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return ResultScreen.back(this, keyCode) || super.onKeyDown(keyCode, event);
	}
}
