/*
 * Shows the top-level folders of the cloud disk as a list and opens the next screen for the chosen
 * one. onCreate builds the list view and adapter, then reads the "type" extra and starts one
 * background fetch of the root path "/". The worker thread stores the raw reply in nListResp and
 * posts a success or failure message. The handler runs on the thread that built the activity,
 * parses the reply into listData and refreshes the adapter. Tapping a row passes that folder's
 * path and the same "type" to CloudDiskChannelActivity.
 */
package com.mm.android.clouddisk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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

public class CloudDiskDeviceActivity extends Activity {

    private ListView deviceList;
    private ListAdapter adapter;
    /**
     * Rows the adapter draws. They are filled only by the handler. The list stays null until
     * initData runs, which is why getCount checks for null.
     */
    private List<CloudDeviceInfo> listData;
    private Thread mThread;
    private DialogHelper mDialogHelper;
    /**
     * The "what" codes the worker thread posts; the handler switches on them.
     */
    private static final int GET_DEVICELIST_SUCCESS = 1000;
    private static final int GET_DEVICELIST_FAILED = 1001;
    /**
     * Raw reply of the last fetch. The worker writes it before posting its message, and the
     * handler reads it when that message arrives.
     */
    private String nListResp;
    private View backLeft;
    /**
     * The "type" extra, forwarded unchanged with every tapped row.
     */
    private String strCloudType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloud_disk_device);
        // initUI runs first, so the adapter is attached before initData starts the fetch; in that
        // gap listData is null and getCount reports 0.
        initUI();
        initData();
    }

    @Override
    protected void onDestroy()
    {
        // Asks DialogHelper to close the progress dialog in case the activity goes away while a
        // fetch is still running.
        mDialogHelper.dismissProgressDialog();
        super.onDestroy();
    }
    private void initData() {
        strCloudType = getIntent().getStringExtra("type");
        mDialogHelper = DialogHelper.instance();
        listData = new ArrayList<CloudDeviceInfo>();
        getDeviceList();
    }

    private void initUI() {
        deviceList = (ListView) findViewById(R.id.cloud_device_list);
        adapter = new ListAdapter(getApplicationContext());
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the tapped position, which equals the index into listData because the
                // adapter draws row n from listData.get(n).
                CloudDeviceInfo info = listData.get(arg2);
                if (info != null) {
                    Intent intent = new Intent();
                    intent.putExtra("devicePath", info.path);
                    intent.putExtra("type", strCloudType);
                    intent.setClass(getApplicationContext(), CloudDiskChannelActivity.class);
                    startActivity(intent);
                }
            }
        });

        backLeft = findViewById(R.id.device_title_left);
        backLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    class CloudDeviceInfo {
        public String deviceName;
        public String path;
        public boolean isDir;
        public String imgUrl;
    }

    private void getDeviceList() {
        // Waits for any earlier worker to end before starting a new one; on the first call mThread
        // is null and this returns at once.
        cancelThread();
        mDialogHelper.showProgressDialog(this,false);
        mThread = new Thread() {

            @Override
            public void run() {
                // Lists the root path "/"; a null or empty reply counts as failure below.
                nListResp = CloudClient.getFileList(mHandler, "/");
                if (nListResp != null)
                {
                    Log.d("disk", nListResp);
                }
                if (!TextUtils.isEmpty(nListResp)) {
                    mHandler.sendEmptyMessage(GET_DEVICELIST_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(GET_DEVICELIST_FAILED);
                }
                // Reached after either message is posted, so the dialog is closed whether the
                // fetch succeeded or not.
                mDialogHelper.dismissProgressDialog();
            }

        };
        mThread.start();
    }

    /**
     * Blocks the caller until the current worker ends rather than stopping it. If the wait is
     * interrupted, mThread keeps its old value and is simply overwritten by the next worker.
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
     * Created while the activity is constructed, so messages are handled on that thread's looper,
     * where listData and the adapter are updated.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_DEVICELIST_SUCCESS:
                    try {
                        if (null != nListResp && nListResp != "") {
                            JSONObject obj = new JSONObject(nListResp);
                            // Expects {"list":[{"Path":..,"IsDir":..},..]}. A missing key throws
                            // JSONException, which ends the loop, keeps rows already added and
                            // still refreshes the list.
                            JSONArray objArray = obj.getJSONArray("list");
                            for (int i = 0; i < objArray.length(); i++) {
                                CloudDeviceInfo info = new CloudDeviceInfo();
                                JSONObject item = objArray.getJSONObject(i);
                                // The last path segment becomes the row name. "/cam1" splits to
                                // ["", "cam1"], and "/cam1/" gives the same because split drops
                                // trailing empty strings, so both show "cam1".
                                String[] pathParts = item.getString("Path").split("/");
                                info.deviceName = pathParts[pathParts.length-1];
                                info.path = item.getString("Path");
                                info.isDir = item.getBoolean("IsDir");
                                // Only directory entries become rows; plain files in the root
                                // listing are skipped.
                                if (info.isDir)
                                {
                                    listData.add(info);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        adapter.notifyDataSetChanged();
                    }

                    break;
                case GET_DEVICELIST_FAILED:
                    // A failed fetch leaves listData untouched, so the list stays empty and no
                    // message is shown.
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
            // Returns the position, not the row object; the click listener reads listData directly
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated and tagged with a holder once; recycled views reuse the
            // holder's TextView without another findViewById.
            if (null == convertView) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_devicelist_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.cloud_device_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.name.setText(listData.get(position).deviceName);
            return convertView;
        }
    }
}
