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
 * Lists the seven days (index 0..6 as in the time-section tables). "type" 1 picks one day by a tap
 * and returns it as "channelNum" ("usefulDays" holds the current one); 2 checks several days,
 * "usefulDays" in and out; 3 chooses the days to copy the day "index" onto and returns them as
 * "usefulDays" (the source day itself is never among them).
 */
public class WeekdayChooseActivity extends ListActivity {
	private static final int TYPE_ONE = 1;
	private static final int TYPE_COPY = 3;

	private int mType;
	private int mSourceDay = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listtree);
		Intent intent = getIntent();
		mType = intent.getIntExtra("type", TYPE_ONE);
		ArrayList<Integer> days = intent.getIntegerArrayListExtra("usefulDays");
		if (mType == TYPE_COPY) {
			mSourceDay = intent.getIntExtra("index", -1);
			days = null;
		}

		ResultScreen.initTitle(this, getText(mType == TYPE_COPY ? R.string.remote_copy_time : R.string.common_title_date),
				null, mType == TYPE_ONE ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnChecked();
			}
		});

		String[] week = getResources().getStringArray(R.array.week);
		ListView list = getListView();
		list.setChoiceMode(mType == TYPE_ONE ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(new ArrayAdapter<String>(this, mType == TYPE_ONE ? android.R.layout.simple_list_item_single_choice
				: android.R.layout.simple_list_item_multiple_choice, week) {
			@Override
			public boolean isEnabled(int position) {
				return position != mSourceDay;
			}
		});
		if (days != null) {
			for (Integer day : days) {
				if (day != null && day >= 0 && day < week.length) {
					list.setItemChecked(day, true);
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (mType == TYPE_ONE) {
			Intent data = new Intent();
			data.putExtra("channelNum", position);
			ResultScreen.close(this, RESULT_OK, data);
		}
	}

	private void returnChecked() {
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		ArrayList<Integer> days = new ArrayList<Integer>();
		for (int i = 0; i < getListAdapter().getCount(); i++) {
			if (checked.get(i) && i != mSourceDay) {
				days.add(i);
			}
		}
		Intent data = new Intent();
		data.putIntegerArrayListExtra("usefulDays", days);
		ResultScreen.close(this, RESULT_OK, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return ResultScreen.back(this, keyCode) || super.onKeyDown(keyCode, event);
	}
}
