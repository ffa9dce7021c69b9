/*
 * Shows the JPEG snapshots found under the external storage snapshot folder in a grid, caches
 * 100×100 thumbnails in a hidden .thumb folder, and lets the user open, e-mail or delete the
 * pictures. onCreateView scans the folder into mFilePath and binds ImageAdapter, whose getView
 * reads mFilePath, mChooseFileList and mIsCheckMode. A long press turns on check mode and shows
 * the bottom popup. Taps then add or remove paths in mChooseFileList, which the popup's e-mail and
 * delete actions use. Deletions run on a worker thread behind a ProgressDialog, and onResume
 * rescans the folder.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GridPhotoActivity extends Fragment{
    
    /**
     * Evaluated once when the class loads, so every path below shares the storage root found at
     * that moment.
     */
    private static final String SDCARD = Environment.getExternalStorageDirectory().getPath();
    private static final String IMAGEPATH = SDCARD + "/snapshot/";
    /**
     * Thumbnails keep the source file's name. The .jpg filter in getFilePath skips this folder, so
     * cached thumbnails never show up as photos.
     */
    private static final String THUMBPATH = SDCARD + "/snapshot/.thumb/";
    private GridView mPhotoGrid;
    private ImageAdapter mAdapter;
    private Activity mActivity;
    /**
     * One options object is shared by every decode in getView, so the inSampleSize set for one
     * picture carries over to the next.
     */
    private BitmapFactory.Options mOptions;
    /**
     * Absolute paths sorted in descending order. A grid position is an index into this list, and
     * that index is what PhotoActivity receives.
     */
    private ArrayList<String> mFilePath = new ArrayList<String>();
    private ArrayList<String> mChooseFileList;
    /**
     * Holds only the most recently decoded bitmap; onDestroy recycles it.
     */
    private Bitmap mBitmap;
    /**
     * When true, getView shows the check marks and item taps toggle selection instead of opening
     * the photo.
     */
    private boolean mIsCheckMode = false;
    private PopupWindow mPopupWindow;
    private View rootView;
    private TextView backgroundView;
    /**
     * Shared by both delete flows; dismissDialog clears it after hiding it.
     */
    private ProgressDialog mProgressDialog = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       
        // The inflated view is kept for the fragment's lifetime, so this setup runs once and later
        // calls reuse the same view, listeners and adapter.
        if(rootView == null){
            
            rootView = inflater.inflate(R.layout.photo_grid, container, false);
           
            // THUMBPATH goes to UIUtility before the adapter exists, ahead of the first thumbnail
            // save in getView.
            UIUtility.createFilePath(null, THUMBPATH);
            
            ImageView ibtnLeft = (ImageView) rootView.findViewById(R.id.title_left_image);
            ibtnLeft.setVisibility(View.VISIBLE);
            ibtnLeft.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    UIUtility.showLeftMainMenu(GridPhotoActivity.this);
                }
            });
            
            TextView tvTitle = (TextView) rootView.findViewById(R.id.title_center);
            tvTitle.setText(R.string.fun_local_files);
            tvTitle.setVisibility(View.VISIBLE);

            ImageView ibtnRight = (ImageView) rootView.findViewById(R.id.title_right_image);
            ibtnRight.setVisibility(View.VISIBLE);
            ibtnRight.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With no listed photos the button does nothing, not even show the
                    // confirmation.
                    if (!mFilePath.isEmpty()) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.common_msg_title)
                                .setMessage(R.string.common_msg_del_allfile_confirm)
                                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Not cancelable, so the user cannot act on the grid while
                                        // the worker thread deletes files.
                                        mProgressDialog = ProgressDialog.show(mActivity,
                                                mActivity.getString(R.string.common_msg_wait),
                                                mActivity.getString(R.string.common_msg_wait));
                                        mProgressDialog.setCancelable(false);
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                // Runs off the UI thread. Missing files are skipped,
                                                // and the result of delete is ignored.
                                                for (int i = 0; i < mFilePath.size(); i++) {
                                                    File file = new File(mFilePath.get(i));
                                                    if (file.exists()) {
                                                        file.delete();
                                                    }
                                                }
                                                // The list is emptied whether or not each delete
                                                // succeeded, so the grid always clears.
                                                mFilePath.clear();
                                                
                                                // Adapter, grid and background changes must happen
                                                // on the UI thread, so they are posted there.
                                                mActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        mChooseFileList.clear();
                                                        mIsCheckMode = false;
                                                        mAdapter.notifyDataSetChanged();
                                                        mPhotoGrid.invalidate();
                                                        mPhotoGrid.postInvalidate();
                                                        // The list was just cleared, so this normally shows
                                                        // the empty-folder background.
                                                        if (mFilePath.isEmpty()) {
                                                            backgroundView.setVisibility(View.VISIBLE);
                                                            mPhotoGrid.setVisibility(View.GONE);
                                                        } else {
                                                            backgroundView.setVisibility(View.GONE);
                                                            mPhotoGrid.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                });
                                                dismissDialog();
                                            }
                                        }.start();

                                        // The confirmation closes as soon as the thread starts;
                                        // the progress dialog covers the rest of the work.
                                        dialog.dismiss();
                                        // The popup is only open if check mode was on when the
                                        // user chose delete-all.
                                        if (mPopupWindow != null && mPopupWindow.isShowing()) {
                                            mPopupWindow.dismiss();
                                        }
                                    }

                                }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }

            });
   
            backgroundView = (TextView) rootView.findViewById(R.id.photo_grid_background);
            // The folder is scanned before the adapter is created, so its first getCount already
            // sees the files.
            getFilePath(IMAGEPATH);
            mChooseFileList = new ArrayList<String>();
            mOptions = new BitmapFactory.Options();
            // Starting sample size; getView replaces it with width/100 for any picture wider than
            // 100 pixels.
            mOptions.inSampleSize = 5;
            mPhotoGrid = (GridView) rootView.findViewById(R.id.photo_grid);
            if(mFilePath.isEmpty()){
                backgroundView.setVisibility(View.VISIBLE);
                mPhotoGrid.setVisibility(View.GONE);
            }else{
                backgroundView.setVisibility(View.GONE);
                mPhotoGrid.setVisibility(View.VISIBLE);
            }
            mAdapter = new ImageAdapter(mActivity);
            mPhotoGrid.setAdapter(mAdapter);
            mPhotoGrid.setOnItemClickListener(new OnItemClickListener() {
    
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // In check mode a tap only toggles the tapped item's selection and returns
                    // without opening the viewer.
                    if (mIsCheckMode) {
                            int resId;
                            RelativeLayout relativeLayout = (RelativeLayout) arg1;
                            // Child 1 of the item layout is the check image. getView always sets
                            // its tag to "on" or "off", which this toggle reads.
                            View checkImg = (View) relativeLayout.getChildAt(1);
                            if (checkImg.getTag().equals("off")) {
                                checkImg.setTag("on");
                                relativeLayout.setBackgroundColor(Color.GREEN);
                                resId = R.drawable.grid_check_on;
                                // The position maps straight to mFilePath, so the stored entry is
                                // the full path.
                                mChooseFileList.add(mFilePath.get(arg2));
                            } else {
                                checkImg.setTag("off");
                                resId = R.drawable.grid_check_off;
                                relativeLayout.setBackgroundColor(Color.WHITE);
                                // remove(Object) drops the first equal path string.
                                mChooseFileList.remove(mFilePath.get(arg2));
                            }
                            checkImg.setBackgroundResource(resId);
                            return;
                    }
        
                    Intent intent = new Intent();
                    // Request code 0; a result code of 1 is handled in onActivityResult.
                    intent.putExtra("index", arg2);
                    intent.setClass(mActivity, PhotoActivity.class);
                    startActivityForResult(intent, 0);
                    mActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                }
    
            });
            
            mPhotoGrid.setOnItemLongClickListener(new OnItemLongClickListener() {
    
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Only the first long press has an effect; while check mode is already on,
                    // further long presses change nothing.
                    if (!mIsCheckMode) {
                        mIsCheckMode = true;
                        mAdapter.notifyDataSetChanged();
                        mPopupWindow.showAtLocation(mPhotoGrid, Gravity.BOTTOM, 0, 0);
                    }
                    // Returns false, so the long press is not reported as consumed.
                    return false;
                }
    
            });
            // Built after the listeners are set, but before any long press can call showAtLocation
            // on it.
            initPopupWindow();
        }
        
        
        // A view can have only one parent, and rootView is reused, so it is detached from its old
        // container before being returned again.
        ViewGroup p = (ViewGroup) rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }
        
        
        return rootView;
    }

    /**
     * Repeated calls do nothing once the dialog is dismissed and the field is null.
     */
    private void dismissDialog(){
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

     @Override
     public void onResume() {
        
         // Rescanning on every resume makes the grid show files added or removed while the
         // fragment was hidden.
         getFilePath(IMAGEPATH);
         if(mFilePath.isEmpty()){
             backgroundView.setVisibility(View.VISIBLE);
             mPhotoGrid.setVisibility(View.GONE);
         }else{
             backgroundView.setVisibility(View.GONE);
             mPhotoGrid.setVisibility(View.VISIBLE);
         }
         mAdapter.notifyDataSetChanged();
         super.onResume();
     }
     
    private void initPopupWindow() {
        View popView = mActivity.getLayoutInflater().inflate(R.layout.photo_menu, null);
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout values, so the menu spans the
        // full width and wraps its height.
        mPopupWindow = new PopupWindow(popView, -1, -2);
        mPopupWindow.setOutsideTouchable(true);
        
        LinearLayout emailLayout = (LinearLayout) popView.findViewById(R.id.photo_menu_email);
        emailLayout.setOnClickListener(new View.OnClickListener() {
             @Override
                    public void onClick(View arg0) {
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                        for (int i = 0; i < mChooseFileList.size(); i++) {
                            Uri u = Uri.parse("file://" + mChooseFileList.get(i));
                            uris.add(u);
                        }
                        emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
                        // A generic binary type lets any app that takes multiple attachments
                        // appear in the chooser.
                        emailIntent.setType("application/octet-stream");
                        startActivity(Intent.createChooser(emailIntent, "Email:"));
                        mPopupWindow.dismiss();
                        // Leaves check mode without clearing mChooseFileList, so those paths are
                        // still marked when check mode comes back.
                        mIsCheckMode = false;
                        mAdapter.notifyDataSetChanged();
                    }
                });

        LinearLayout delBtn = (LinearLayout) popView.findViewById(R.id.photo_menu_delete);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With nothing selected the delete action does nothing.
                if (mChooseFileList.size() > 0) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.common_msg_title)
                            .setMessage(R.string.common_msg_del_confirm)
                            .setPositiveButton(R.string.common_confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            
                                            mProgressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.common_msg_wait), mActivity.getString(R.string.common_msg_connecting));
                                            mProgressDialog.setCancelable(false);
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    // Each selected file that still exists is deleted and
                                                    // then loses its first matching entry in mFilePath on
                                                    // the UI thread. A selected path whose file is already
                                                    // gone stays in mFilePath.
                                                    final ArrayList<String> removed = new ArrayList<String>();
                                                    for (int i = 0; i < mChooseFileList.size(); i++) {
                                                        File file = new File(mChooseFileList.get(i));
                                                        if (file.exists()) {
                                                            removed.add(mChooseFileList.get(i));
                                                            file.delete();
                                                        }
                                                    }

                                                    // mFilePath changes only on the UI thread here, so
                                                    // the adapter never sees it change during layout.
                                                    mActivity.runOnUiThread( new Runnable() {
                                                        public void run() {
                                                            for (String removedPath : removed) {
                                                                // remove(Object) drops only the first equal entry,
                                                                // which matches because each path appears once in a
                                                                // scan.
                                                                mFilePath.remove(removedPath);
                                                            }
                                                            mChooseFileList.clear();
                                                            mIsCheckMode = false;
                                                            mAdapter.notifyDataSetChanged();
                                                            mPhotoGrid.invalidate();
                                                            mPhotoGrid.postInvalidate();
                                                            if (mFilePath.isEmpty()) {
                                                                backgroundView.setVisibility(View.VISIBLE);
                                                                mPhotoGrid.setVisibility(View.GONE);
                                                            } else {
                                                                backgroundView.setVisibility(View.GONE);
                                                                mPhotoGrid.setVisibility(View.VISIBLE);
                                                            }
                                                        }
                                                    });
                                                    dismissDialog();
                                                }
                                            }.start();

                                            dialog.dismiss();
                                            // The popup closes right away; the worker thread then
                                            // ends check mode and clears the selection.
                                            mPopupWindow.dismiss();
                                        }

                                    })
                            .setNegativeButton(R.string.common_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();

                }
            }
        });
    }

    /**
     * Replaces mFilePath with the .jpg files in the given folder and sorts them in descending
     * order.
     */
    private void getFilePath(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            File[] files = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // The match ignores case, so "A.JPG" is kept; folders without that suffix,
                    // such as .thumb, are filtered out.
                    if (pathname.getName().toLowerCase().endsWith(".jpg")) {
                        return true;
                    }
                    return false;
                }
            });
            
            // listFiles returns null when the folder is missing or unreadable; mFilePath then
            // keeps its previous contents.
            if (files != null) {
                mFilePath.clear();
                for (File f : files) {
                    // A directory gets here only if its own name ends in .jpg.
                    if (f.isDirectory()) {
                        getFilePath(f.getPath());
                    } else {
                        mFilePath.add(f.getPath());
                    }
                }
                // Reverse string order, e.g. ".../snap_002.jpg" comes before ".../snap_001.jpg".
                Collections.sort(mFilePath,new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return rhs.compareTo(lhs);
                    }
                });
            }
        }
    }
    
    /**
     * Renders each mFilePath entry as a thumbnail with a check overlay, and shares the fragment's
     * selection state and decode options.
     */
    private class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ImageAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            // mFilePath is null after onDestroy, and then the grid reports no items.
            return (mFilePath!=null) ? mFilePath.size() : 0;
        }

        @Override
        public Object getItem(int arg0) {
            // The position serves as both item and id; callers use it directly as an index into
            // mFilePath.
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches the two image views only when no recycled view is offered;
            // recycled views carry their holder in the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.photo_item, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.photo_image);
                holder.checkImg = (ImageView) convertView.findViewById(R.id.photo_checked);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Recycled views may hold another item's state, so the check icon, tag and background
            // are rebuilt from mChooseFileList every time.
            if (mIsCheckMode && (mChooseFileList !=null)) {
                holder.checkImg.setVisibility(View.VISIBLE);
                if (mChooseFileList.contains(mFilePath.get(position))) {
                    holder.checkImg.setTag("on");
                    holder.checkImg.setBackgroundResource(R.drawable.grid_check_on);
                    holder.photo.setBackgroundColor(Color.GREEN);
                } else {
                    holder.checkImg.setTag("off");
                    holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
                    holder.photo.setBackgroundColor(Color.WHITE);
                    
                }
                
            } else {
                
                // Outside check mode every view is reset to "off", so the next check mode starts
                // from an unselected look for unselected paths.
                holder.checkImg.setVisibility(View.GONE);
                holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
                holder.checkImg.setTag("off");
                holder.photo.setBackgroundColor(Color.WHITE);
            }

   
            // Despite its name this is the last slash. For "/x/snapshot/a.jpg" the thumbnail path
            // becomes THUMBPATH + "a.jpg".
            int dot_index = mFilePath.get(position).lastIndexOf("/");
            String thumbPath = THUMBPATH + mFilePath.get(position).substring(dot_index + 1, mFilePath.get(position).length());
			File file = new File(thumbPath);// 拿到图片文件。
			// A cached thumbnail is decoded as is, with no sampling.
			if (file.exists()) {
                mBitmap = BitmapFactory.decodeFile(thumbPath,null);
                if (mBitmap!=null){
                     holder.photo.setImageBitmap(mBitmap);
                }
            } else {
                try{
                    // Bounds-only pass: nothing is allocated, only outWidth and outHeight are
                    // filled.
                    mOptions.inJustDecodeBounds = true;
                    mBitmap = BitmapFactory.decodeFile(mFilePath.get(position), mOptions);
                    // For a 1920-pixel-wide image the sample size becomes 19. At 100 pixels or
                    // less, the previous value stays.
                    if (mOptions.outWidth > 100) {
                        mOptions.inSampleSize = mOptions.outWidth / 100;
                    }
                    mOptions.inJustDecodeBounds = false;
                        mBitmap = BitmapFactory.decodeFile(mFilePath.get(position),mOptions);
                    if (mBitmap !=null){
                        // Whatever size the decoder returns is stretched to exactly 100×100, so
                        // the aspect ratio is not kept.
                        mBitmap = Bitmap.createScaledBitmap(mBitmap, 100, 100, false);
                        holder.photo.setImageBitmap(mBitmap);
                        // Once saved, later calls for this path take the cached branch above and
                        // skip the full decode.
                        UIUtility.saveBitmapToSDCard(mBitmap, thumbPath);//将压缩的图片保存到SDCard
                    }
                }
                catch( OutOfMemoryError E ){
                    // Retries with a coarser sample size. The value stays in mOptions for later
                    // pictures that are 100 pixels wide or less.
                    mOptions.inSampleSize = 10;
                    mBitmap = BitmapFactory.decodeFile(mFilePath.get(position), mOptions);
                    if (mBitmap !=null){
                        mBitmap = Bitmap.createScaledBitmap(mBitmap, 100, 100, false);
                        holder.photo.setImageBitmap(mBitmap);
                        UIUtility.saveBitmapToSDCard(mBitmap, thumbPath);
                    }
                }
            }
            return convertView;
        }

        /**
         * Holds the item's two image views so recycled views skip findViewById.
         */
        class ViewHolder {
            ImageView photo;
            ImageView checkImg;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Result code 1 replaces the whole list with the "paths" extra, so data must be non-null
        // then. Grid and background visibility are not updated here.
        if (resultCode == 1) {
            mFilePath = data.getStringArrayListExtra("paths");
            mAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        
        // Clears and drops the lists so the adapter sees a count of zero if it is asked again.
        if (mFilePath != null) {
            mFilePath.clear();
            mFilePath = null;
        }
        
        if( mChooseFileList!= null ){
            mChooseFileList.clear();
            mChooseFileList = null;
        }
        
        if( mAdapter!= null ){
            mAdapter = null;
        }
        
        if( mBitmap != null){
            // Recycles only the last decoded bitmap; earlier ones are left to the views that
            // display them.
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        
       // Hides the progress dialog if a deletion is still running when the fragment is destroyed.
       dismissDialog();
        
        super.onDestroy();
    }
    
    /**
     * Only delegates; rootView stays cached, so the next onCreateView reuses it.
     */
    @Override
    public void onDestroyView() {
        
        super.onDestroyView();
    }
    
    
}
