/*
 * Hosts the local-files screen: a title bar with back and manage buttons, and two tabs that swap a
 * video grid or a photo grid into the content area as child fragments. Each tab switch marks the
 * tab, restores the back button and the plain manage icon, and replaces the child with a new
 * instance, so the child's selection and edit mode do not carry over. The video tab is shown
 * whenever the view is created. GridPhotoFragment reaches this fragment's title_back and manage
 * views through getParentFragment.
 */
package com.mm.android.localfile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mm.android.direct.lupuscamLite.R;
import com.mm.android.direct.lupuscamLite.UIUtility;

public class LocalFileFragment extends Fragment {

	private Button back;

	private Button videoTag;

	private Button photoTag;

	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.localfile_grid, container,false);
		back = (Button) rootView.findViewById(R.id.title_back);
		videoTag = (Button) rootView.findViewById(R.id.tag_video);
		photoTag = (Button) rootView.findViewById(R.id.tag_photo);

		back.setOnClickListener(onClickListener);
		videoTag.setOnClickListener(onClickListener);
		photoTag.setOnClickListener(onClickListener);

		showVideoFragment();
		return rootView;
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (back == v) {
				// The back button opens the left main menu through UIUtility.
				UIUtility.showLeftMainMenu(LocalFileFragment.this);
			} else if (videoTag == v) {
				showVideoFragment();
			} else if (photoTag == v) {
				showPhotoFragment();
			}
		}
	};

	private void showVideoFragment() {
		videoTag.setSelected(true);
		photoTag.setSelected(false);
		// Reset here because a photo grid in edit mode hides the back button and changes the
		// manage icon, and replacing the grid would otherwise leave that look behind.
		rootView.findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.manage).setBackgroundResource(R.drawable.localfile_manage_btn);
		Fragment fragment = new GridVideoFragment();
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_content, fragment);
		ft.commit();
	}

	private void showPhotoFragment() {
		videoTag.setSelected(false);
		photoTag.setSelected(true);
		rootView.findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.manage).setBackgroundResource(R.drawable.localfile_manage_btn);
		Fragment fragment = new GridPhotoFragment();
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_content, fragment);
		ft.commit();
	}
}
