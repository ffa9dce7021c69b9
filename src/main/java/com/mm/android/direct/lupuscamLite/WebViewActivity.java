/*
 * Shows one web page under a title bar. The caller passes the page address in the URL extra and a
 * string resource id for the title in title_center. Both the on-screen back arrow and the hardware
 * back key finish with RESULT_OK and no data.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.android.ui.widget.Configure;

public class WebViewActivity extends Activity {
    private WebView mWebview = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mywebview);

        Configure.init(this);
		ImageView title_left = (ImageView) findViewById(R.id.title_left_image);
		title_left.setBackgroundResource(R.drawable.title_btn_back);
		title_left.setVisibility(View.VISIBLE);
		title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setResult(Activity.RESULT_OK, null);
				finish();
			}
		});
		// The extra holds a string resource id, not text, which setText(int) resolves.
		int id = getIntent().getIntExtra("title_center", 0);
		TextView title_center = (TextView) findViewById(R.id.title_center);
		title_center.setText(id);
		
        mWebview = (WebView) findViewById(R.id.myWebView);
        // The initial zoom is 95 percent multiplied by the density held in Configure.
        mWebview.setInitialScale((int) (95 * Configure.screenDensity));
        WebSettings webSet = mWebview.getSettings();
        webSet.setBuiltInZoomControls(false);
        webSet.setJavaScriptEnabled(true);
        webSet.setAllowFileAccess(true);
        String url = getIntent().getStringExtra("URL");
        Log.i("web",url);
        mWebview.loadUrl(url);
    }
    @Override
	protected void onDestroy() {
    	// The view is hidden and destroyed before super.onDestroy runs.
    	mWebview.setVisibility(View.GONE);
    	mWebview.destroy();
	    super.onDestroy();
    }

	@Override   
    public boolean onKeyDown(int keyCode, KeyEvent event) {   
        if (keyCode == KeyEvent.KEYCODE_BACK) {   
        	setResult(Activity.RESULT_OK, null);
        	finish();   
        	return true;   
        } 	
        return super.onKeyDown(keyCode, event);   
    }  
}
