/*
 * Shows a list of sense-type options from the sense_type string array in up to six fixed rows.
 * Tapping a row returns its position as the "index" extra with RESULT_OK. The back button closes
 * the screen without setting a result.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

public class SenseTypeActivity extends Activity {
		private static final int[] LAYOUTRES = { 
			R.id.sense_layout1, R.id.sense_layout2, R.id.sense_layout3,
			R.id.sense_layout4, R.id.sense_layout5, R.id.sense_layout6 };
		private static final int[] TEXTRES = { R.id.sense_text1,
			R.id.sense_text2, R.id.sense_text3, R.id.sense_text4,
			R.id.sense_text5, R.id.sense_text6 };
		
		private String[] mSenseResStr;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.sense_type);
	        mSenseResStr = getResources().getStringArray(R.array.sense_type);
	        // The loop follows the string array's length, so the array can have at most six
	        // entries, the length of LAYOUTRES and TEXTRES.
	        for (int i = 0; i < mSenseResStr.length; i++) {
	        	View layout = findViewById(LAYOUTRES[i]);
	        	// The tag stores the row position; onClick parses it back from the tag to get the
	        	// returned index.
	        	layout.setTag(i);
	        	layout.setOnClickListener(new OnClickListener() {
	        		@Override
	        		public void onClick(View v) {
	        			int index = Integer.parseInt(v.getTag().toString());
	        			Intent data = new Intent();
	        			data.putExtra("index", index);
	        			setResult(RESULT_OK, data);
	        			exit();
	        		}
	        	});
	        	TextView text = (TextView) findViewById(TEXTRES[i]);
	        	text.setText(mSenseResStr[i]);
	        }
	        
	        ((TextView)findViewById(R.id.title_center)).setText(R.string.remote_detect_time);
	        ImageView btnBack = (ImageView)findViewById(R.id.title_left_image);
	        btnBack.setBackgroundResource(R.drawable.title_btn_back);
	        btnBack.setOnClickListener(new OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		// No setResult here, so the caller receives RESULT_CANCELED.
	        		exit();
	        	}
	        });
	    }
		
		@Override
	    protected void onDestroy() {
			super.onDestroy();
	    }
		
		private void exit() {
			finish();
		}
	}
