/*
 * Fragment form of the about screen, built on the same layout as the activity version. onCreate
 * captures the host activity, and onCreateView uses it to read the installed package's versionName
 * into the version line. The title's left image is made visible and, when tapped, hands this
 * fragment to UIUtility.showLeftMainMenu rather than closing anything.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutFragment extends Fragment {
	private Activity mActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The host activity is stored before super.onCreate so onCreateView can reach the package
		// manager through it.
		mActivity = getActivity();
		UIUtility.checkInit(mActivity);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment system adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.about, container, false);
		initTitle(view);
		TextView versionCode = (TextView)view
				.findViewById(R.id.version);
		try {
			PackageInfo pi = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), 0);
			versionCode.setText(getString(R.string.help_version_code)
					+ pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return view;
	}
	
	private void initTitle(View view) {
		ImageView leftView = (ImageView) view.findViewById(R.id.title_left_image);
		leftView.setVisibility(View.INVISIBLE);
		leftView = (ImageView)view.findViewById(R.id.title_left_image);
		leftView.setVisibility(View.VISIBLE);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The fragment itself is passed so the helper can act on its host rather than on a
				// finishing activity.
				UIUtility.showLeftMainMenu(AboutFragment.this);
			}
		});
		TextView centerTitle = (TextView)view.findViewById(R.id.title_center);
		centerTitle.setText(R.string.help_title_about);
	}
}
