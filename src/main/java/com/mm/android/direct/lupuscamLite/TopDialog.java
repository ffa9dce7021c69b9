/*
 * Shows a small menu activity whose rows, labelled 1 and 2, return the tapped index to the caller
 * under the extra item with RESULT_OK. A touch that reaches the activity itself cancels it
 * instead.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TopDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_top_right_dialog);
        String[] items = new String[]{"1","2"};
        
        mParentLayout = (LinearLayout)findViewById(R.id.main_dialog_layout);
        LayoutInflater Inflater = LayoutInflater.from(this);
        for (int i = 0; i < items.length; i++) {
                        View itemView  = Inflater.inflate(R.layout.top_dialog_item, null);
            TextView textView = (TextView)itemView.findViewById(R.id.top_dialog_item_text);
            textView.setText(items[i]);
            // Final copy of the loop index, so each click listener returns its own row's index, 0
            // or 1.
            final int index = i;
            textView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.putExtra("item", index);
                    setResult(RESULT_OK, i);
                    finish();
                }
            });
            mParentLayout.addView(itemView);
                }
        
        
    }
    private LinearLayout mParentLayout;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }
}
