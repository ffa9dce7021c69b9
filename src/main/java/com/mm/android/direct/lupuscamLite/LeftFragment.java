package com.mm.android.direct.lupuscamLite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The left menu panel (layout main_left_fragment); LivePreviewFragment only keeps a field of this
 * type.
 */
public class LeftFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_left_fragment, container, false);
	}
}
