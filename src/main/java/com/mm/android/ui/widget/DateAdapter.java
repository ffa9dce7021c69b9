/*
 * Supplies grid cells for a reorderable list of ViewSource entries, each a square icon with a name
 * and a delete badge. exchange moves an entry within the caller's list and records its new slot in
 * holdPosition; getView hides that slot while isChanged is set and showDropItem is off, so the
 * dragged slot shows empty. Delete badges appear only in Configure.isEditMode for entries that are
 * not marked default, and their clicks go out through IconClickListener with the position. Cell
 * sizes follow Configure.screenWidth.
 */
package com.mm.android.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.direct.lupuscamLite.R;

import java.util.List;

public class DateAdapter extends BaseAdapter {

    /**
     * clearEditMode sets this to -1, which matches no position; isChanged is never reset.
     */
    private int holdPosition;
    private boolean isChanged = false;
    private boolean ShowItem = false;

    private IconClickListener mListener;
    public static interface IconClickListener{
         void onClick(View view, int iPosition);
    }



    private Context mContext;

    /**
     * The caller's list, changed directly by exchange.
     */
    private List<ViewSource> mSourceData;

    public DateAdapter(Context context, List<ViewSource> sourceData) {
        this.mContext = context;
        this.mSourceData = sourceData;

    }

    public void setListener(IconClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return (mSourceData == null) ? 0 : mSourceData.size();
    }

    @Override
    public Object getItem(int position) {
        return mSourceData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void clearEditMode() {
        holdPosition = -1;
    }

    public void exchange(int startPosition, int endPosition) {
        System.out.println(startPosition+"--"+endPosition);

        holdPosition = endPosition;
        Object startObject = getItem(startPosition);

        System.out.println(startPosition+"========"+endPosition);

        Log.d("ON","startPostion ==== "+startPosition);
        Log.d("ON","endPosition ==== "+endPosition);


        if (startPosition < endPosition) {
            // Moving from 1 to 3 in [A,B,C,D,E]: inserting B at 4 gives [A,B,C,D,B,E], removing
            // index 1 gives [A,C,D,B,E].
            mSourceData.add(endPosition + 1, (ViewSource) startObject);
            mSourceData.remove(startPosition);
        } else {
            // Moving from 3 to 1: inserting D at 1 gives [A,D,B,C,D,E], and removing the shifted
            // original at 4 gives [A,D,B,C,E].
            mSourceData.add(endPosition, (ViewSource) startObject);
            mSourceData.remove(startPosition + 1);
        }
        isChanged = true;
        notifyDataSetChanged();
    }

    public void showDropItem(boolean showItem) {
        ShowItem = showItem;
    }

    public void setHideItem(int hidePosition) {
        isChanged = true;
        holdPosition = hidePosition;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call and convertView is ignored.
        View view = LayoutInflater.from(mContext).inflate(R.layout.drag_item, null);

        TextView textview = (TextView) view.findViewById(R.id.text);
        textview.setTextColor(Color.rgb(94, 93, 91));
        textview.setText(mSourceData.get(position).name);

        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        // The icon is square: a screen width of 1080 gives 510 pixels, and the text's bottom
        // padding becomes 510 * 11 / 100 = 56.
        linearParams.width = (Configure.screenWidth - 60) / 2;
        linearParams.height = (Configure.screenWidth - 60) / 2;
        int iPadding = linearParams.width * 11 / 100;
        textview.setPadding(0,0,0,iPadding);
        imageView.setLayoutParams(linearParams);

        imageView.setImageResource(mSourceData.get(position).resId);
        ImageView imageViewDelete = (ImageView) view.findViewById(R.id.delete);
        imageViewDelete.setImageResource(R.drawable.main_delete);
        boolean bDefault = mSourceData.get(position).bDefault;
        if (Configure.isEditMode && !bDefault) {
            imageViewDelete.setVisibility(View.VISIBLE);
            // Copied to a final local so the click handler reports this cell's position.
            final int index = position;

            imageViewDelete.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if(mListener != null){
                        mListener.onClick(v, index);
                    }

                }
            });

        } else {
            imageViewDelete.setVisibility(View.INVISIBLE);
        }

        // Hides the dragged entry's slot until showDropItem(true) reveals it.
        if (isChanged && (position == holdPosition) && !ShowItem) {
            view.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
