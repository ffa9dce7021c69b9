package com.mm.android.direct.lupuscamLite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The panel of the right sliding menu (layout main_right_fragment), placed by MainActivity into
 * main_right_fragment.
 */
public class RightFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_right_fragment, container, false);
	}
}
