/*
 * Lists the entries under one date folder of the cloud disk and opens the download screen for the
 * chosen one. The folder path comes from the "datePath" extra. After the adapter is attached, one
 * background fetch of that path runs. Its raw reply is kept in nListResp, and a success or failure
 * message is posted. The handler converts every listed entry into a row and refreshes the list.
 * Tapping a row passes its full path as "typePath" to CloudFileDownLoadActivity.
 */
package com.mm.android.clouddisk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.direct.lupuscamLite.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDiskFileTypeActivity extends Activity {

    private ListView deviceList;
    private ListAdapter adapter;
    /**
     * Rows drawn by the adapter, appended only in the handler; the list is null until initData
     * creates it.
     */
    private List<CloudTypeInfo> listData;
    private Thread mThread;
    private DialogHelper mDialogHelper;

    private static final int GET_DEVICELIST_SUCCESS = 1000;
    private static final int GET_DEVICELIST_FAILED = 1001;
    /**
     * Raw reply of the fetch. The worker writes it before posting, and the handler reads it when
     * the message arrives.
     */
    private String nListResp;
    private View backLeft;
    /**
     * Folder listed by this screen, from the "datePath" extra.
     */
    private String datePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloud_file_type);
        initUI();
        // initUI first, so the adapter is in place before the fetch starts; getCount covers the
        // moment when listData is still null.
        initData();
    }

    @Override
    protected void onDestroy()
    {
        // Only the base cleanup runs; the worker thread closes the progress dialog when its fetch
        // ends.
        super.onDestroy();
    }

    private void initData() {
        datePath = getIntent().getStringExtra("datePath");
        mDialogHelper = DialogHelper.instance();
        listData = new ArrayList<CloudTypeInfo>();
        getTypeList(datePath);
    }

    private void initUI() {
        deviceList = (ListView) findViewById(R.id.cloud_file_type_list);
        adapter = new ListAdapter(getApplicationContext());
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the tapped position, equal to the listData index since row n is drawn
                // from listData.get(n).
                CloudTypeInfo info = listData.get(arg2);
                if (info != null) {
                    Intent intent = new Intent();
                    // The full entry path goes to the download screen under the "typePath" key.
                    intent.putExtra("typePath", info.path);
                    intent.setClass(getApplicationContext(), CloudFileDownLoadActivity.class);
                    startActivity(intent);
                }
            }
        });

        backLeft = findViewById(R.id.file_type_left);
        backLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    class CloudTypeInfo {
        public String typeName;
        public String imgUrl;
        public String path;
    }

    /**
     * The parameter is named channelPath but receives datePath from initData.
     */
    private void getTypeList(final String channelPath) {
        // Waits for any earlier worker so two fetches never write nListResp at once; on the first
        // call mThread is null.
        cancelThread();
        mDialogHelper.showProgressDialog(this,false);
        mThread = new Thread() {

            @Override
            public void run() {
                // A null or empty reply counts as failure through the isEmpty check below.
                nListResp = CloudClient.getFileList(mHandler, channelPath);
                System.out.println(nListResp);
                if (!TextUtils.isEmpty(nListResp)) {
                    mHandler.sendEmptyMessage(GET_DEVICELIST_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(GET_DEVICELIST_FAILED);
                }
                // Reached after either message is posted, so the dialog closes whatever the
                // outcome.
                mDialogHelper.dismissProgressDialog();
            }

        };
        mThread.start();
    }

    /**
     * Blocks until the worker ends without stopping it. An interrupted wait leaves mThread set,
     * and the next worker overwrites it.
     */
    private void cancelThread() {
        if (mThread != null) {
            try {
                mThread.join();
                mThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Built while the activity is constructed, so messages run on that thread's looper, where
     * listData and the adapter are updated.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_DEVICELIST_SUCCESS:
                    try {
                        if (null != nListResp && nListResp != "") {
                            JSONObject obj = new JSONObject(nListResp);
                            // Expects {"list":[{"Path":..},..]}, with every entry kept. A missing
                            // "Path" throws JSONException, which ends the loop, keeps rows already
                            // added and still refreshes the list.
                            JSONArray objArray = obj.getJSONArray("list");
                            for (int i = 0; i < objArray.length(); i++) {
                                CloudTypeInfo info = new CloudTypeInfo();
                                JSONObject item = objArray.getJSONObject(i);
                                // The last path segment names the row: "/cam1/ch1/d1/t1" splits to
                                // ["", "cam1", "ch1", "d1", "t1"] and shows "t1".
                                String[] pathParts = item.getString("Path").split("/");
                                info.typeName = pathParts[pathParts.length-1];
                                info.path = item.getString("Path");
                                listData.add(info);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        adapter.notifyDataSetChanged();
                    }

                    break;
                case GET_DEVICELIST_FAILED:
                    // A failed fetch leaves listData unchanged, so the list stays empty with no
                    // message.
                    break;
            }
        }
    };

    private class ListAdapter extends BaseAdapter {
        private Context mContext;

        class ViewHolder {
            TextView name;
        }

        public ListAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return listData == null ? 0 : listData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row object; the click listener indexes listData
            // itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A holder is created and tagged only for new views; recycled views reuse the stored
            // TextView.
            if (null == convertView) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_file_type_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.cloud_file_type_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.name.setText(listData.get(position).typeName);
            return convertView;
        }
    }
}
