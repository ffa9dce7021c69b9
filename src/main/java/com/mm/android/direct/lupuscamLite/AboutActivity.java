/*
 * Shows the about screen: the title bar's left image becomes a back button that finishes the
 * activity, and the version line joins a localized label with the installed package's versionName.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initTitle();
		TextView versionCode = (TextView) findViewById(R.id.version);
		try {
			// Flag 0 requests no extra package details, since only versionName is read; if the
			// lookup throws, the trace is printed and the version view keeps whatever text the
			// layout gave it.
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionCode.setText(getString(R.string.help_version_code)
					+ pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void initTitle() {
		ImageView leftView = (ImageView)findViewById(R.id.title_left_image);
		leftView.setVisibility(View.INVISIBLE);
		leftView = (ImageView)findViewById(R.id.title_left_image);
		leftView.setBackgroundResource(R.drawable.title_btn_back);
        leftView.setVisibility(View.VISIBLE);
		leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AboutActivity.this.finish();

			}
		});
		TextView centerTitle = (TextView) findViewById(R.id.title_center);
		centerTitle.setText(R.string.help_title_about);
	}
}
