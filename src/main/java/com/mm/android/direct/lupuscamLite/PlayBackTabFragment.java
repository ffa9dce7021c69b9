package com.mm.android.direct.lupuscamLite;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Remote playback page of the menu: a title bar with the menu button and two tabs, recorded video
 * (PlayBackActivity) and pictures (PlaybackPicture), shown as a child fragment in fragment_content.
 * The children start their pickers through this fragment, so it hands every activity result on to
 * the child shown. The title bar hides in landscape.
 */
public class PlayBackTabFragment extends Fragment {
	private View mRootView;
	private Button mVideoTag;
	private Button mPhotoTag;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.tab_host, container, false);
		mVideoTag = (Button) mRootView.findViewById(R.id.tag_video);
		mPhotoTag = (Button) mRootView.findViewById(R.id.tag_photo);
		mRootView.findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIUtility.showLeftMainMenu(PlayBackTabFragment.this);
			}
		});
		mVideoTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mVideoTag.isSelected()) {
					showChild(new PlayBackActivity(), true);
				}
			}
		});
		mPhotoTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mPhotoTag.isSelected()) {
					showChild(new PlaybackPicture(), false);
				}
			}
		});
		showTitle(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
		showChild(new PlayBackActivity(), true);
		return mRootView;
	}

	private void showChild(Fragment fragment, boolean video) {
		mVideoTag.setSelected(video);
		mPhotoTag.setSelected(!video);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_content, fragment);
		ft.commitAllowingStateLoss();
	}

	private void showTitle(boolean show) {
		mRootView.findViewById(R.id.tab_top).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mRootView != null) {
			showTitle(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment child = getChildFragmentManager().findFragmentById(R.id.fragment_content);
		if (child != null) {
			child.onActivityResult(requestCode, resultCode, data);
		}
	}
}
