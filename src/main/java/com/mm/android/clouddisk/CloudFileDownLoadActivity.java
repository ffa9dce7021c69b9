/*
 * Lists the files under the cloud path passed as "typePath" and lets the user select, delete or
 * download them. Each action runs CloudClient calls on a worker thread held in mThread. Before a
 * new one starts, cancelThread waits for the previous worker to end. Workers report back through
 * mHandler: 300 when nListResp holds a list, 500 after a deletion, 1001 when currentProgress
 * changes, and 1000 to close the download dialog. fileListData is shared by the UI, the adapter
 * and the workers. Its isSelected flags decide which entries are deleted or saved under /snapshot/
 * on external storage.
 */
package com.mm.android.clouddisk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm.android.direct.lupuscamLite.R;
import com.mm.android.ui.widget.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudFileDownLoadActivity extends Activity {

	private View backLeft;
	private View selectAll;

	private View customProgressDialogView;
	private View downloadFile;
	private View cancleDownload;

	private PullToRefreshListView fileListView;
	private FileListAdapter adapter;

	private DialogHelper mDialogHelper;
	private AlertDialog mProgressDialog;
	private Thread mThread;
	/**
	 * Raw list reply written by the getFileList worker and parsed by mHandler on message 300.
	 */
	private String nListResp;

	private String typePath;
	/**
	 * Path of the file being downloaded; stopDownloadThread passes it to CloudClient.stopDownload.
	 */
	private String netURL;

	private TextView progressValue;
	private ProgressBar progressBar;

	/**
	 * One list row. fileName is the last path segment, length is the size the server reports, and
	 * isSelected is set by the row check image or by select-all.
	 */
	class FileInfo {
		public String fileName;
		public String path;
		public long length;
		public boolean isSelected;
	}

	private List<FileInfo> fileListData = new ArrayList<FileInfo>();

	/**
	 * totalLen is the summed size of the selected files when a download starts. downloadLen adds
	 * each file whose download returned 0. currentProgress is the percent shown by message 1001.
	 */
	private long totalLen = 0;
	private long downloadLen = 0;
	private int currentProgress = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_disk_file_download);
		initData();
		initUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				mProgressDialog.dismiss();
				break;
			case 1001:
				progressValue.setText(currentProgress+"%");
				break;
			case 300:
				try {
					if ((nListResp != null) && (nListResp != "")) {
						// Rows are appended to the existing list. On a JSON error, rows added so
						// far stay and the list is still refreshed.
						JSONArray objArray = new JSONObject(nListResp)
								.getJSONArray("list");
						for (int i = 0; i < objArray.length(); i++) {

							FileInfo fileInfo = new FileInfo();
							JSONObject obj1 = objArray.getJSONObject(i);

							String pathStr = obj1.getString("Path");
							String[] pathArray = pathStr.split("/");
							// split drops trailing empty strings, so "a/b/c.jpg" gives "c.jpg" and
							// "a/b/" gives "b".
							fileInfo.fileName = pathArray[pathArray.length - 1];
							fileInfo.path = obj1.getString("Path");
							fileInfo.length = obj1.getLong("Length");
							fileListData.add(fileInfo);
						}
						adapter.notifyDataSetChanged();
						// Only the parsed path ends the pull-to-refresh spinner.
						fileListView.onRefreshComplete();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					adapter.notifyDataSetChanged();
				}
				break;
			case 500:
				// Sent by the delete worker after each successful deletion.
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 初始化参数
	 */
	private void initData() {
		typePath = getIntent().getStringExtra("typePath");
		mDialogHelper = DialogHelper.instance();
		fileListData = new ArrayList<FileInfo>();

		getFileList(typePath);
	}

	// 获取文件列表
	private void getFileList(String datePath) {
		// The worker reads the typePath field, not the datePath argument.
		cancelThread();
		mDialogHelper.showProgressDialog(this, false);
		mThread = new Thread() {
			public void run() {
				nListResp = CloudClient.getFileList(mHandler, typePath);
				// An empty reply sends 301, which mHandler's default case ignores. The worker
				// closes the progress dialog after sending either code.
				if (!TextUtils.isEmpty(nListResp)) {
					mHandler.sendEmptyMessage(300);
				} else {
					mHandler.sendEmptyMessage(301);
				}
				mDialogHelper.dismissProgressDialog();
			}
		};
		mThread.start();
	}

	// 删除服务器文件
	private void deleteClouddFiles() {
		cancelThread();
		mDialogHelper.showProgressDialog(this, false);
		// The worker walks a copy and removes from it directly. fileListData is changed only in
		// runnables posted to the main thread.
		final List<FileInfo> deleteList = new ArrayList<FileInfo>(fileListData);
		mThread = new Thread() {
			public void run() {
				for (int i = 0; i < deleteList.size(); i++) {
					final FileInfo fileInfo = deleteList.get(i);

					if (fileInfo.isSelected == true) {
						boolean bRet = CloudClient.deleteFile(mHandler,
								fileInfo.path);
						Log.e("是否删除成功？", String.valueOf(bRet));
						// On success the entry leaves the copy at once and leaves fileListData
						// later on the main thread, removed by object, not by index.
						if (bRet) {
							mHandler.sendEmptyMessage(500);
							deleteList.remove(i);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									fileListData.remove(fileInfo);
									adapter.notifyDataSetChanged();
								}
							});
							// 删除后下一项移到当前下标
							i--;
						} else {
							// 501 marks a failed deletion; mHandler has no case for it.
							mHandler.sendEmptyMessage(501);
						}
					}
					// A list refresh is posted after every entry, selected or not.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
				mDialogHelper.dismissProgressDialog();
			}
		};
		mThread.start();
	}

	private void initUI() {
		fileListView = (PullToRefreshListView) this
				.findViewById(R.id.cloud_device_file_download_list);
		adapter = new FileListAdapter(getApplicationContext());
		fileListView.setAdapter(adapter);

		// 返回
		backLeft = findViewById(R.id.device_file_download_left);
		backLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CloudFileDownLoadActivity.this.finish();
			}
		});

		selectAll = findViewById(R.id.device_file_download_title_right);
		selectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds 0 or 1 and is parsed from its text. The layout's initial tag must
				// therefore be an integer string; each tap stores the other value.
				int flag = Integer.parseInt(selectAll.getTag().toString());
				if (flag == 0) {
					selectAll
							.setBackgroundResource(R.drawable.title_localfile_selectall_h);
					for (int i = 0; i < fileListData.size(); i++) {
						fileListData.get(i).isSelected = true;
					}
					adapter.notifyDataSetChanged();
					selectAll.setTag(1);
				} else {
					selectAll
							.setBackgroundResource(R.drawable.title_localfile_selectall);
					for (int i = 0; i < fileListData.size(); i++) {
						fileListData.get(i).isSelected = false;
					}
					adapter.notifyDataSetChanged();
					selectAll.setTag(0);
				}
			}
		});

		// 下载文件列表
		downloadFile = findViewById(R.id.file_download);
		downloadFile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Without mounted external storage, or with 10 MB or less free, the tap does
				// nothing and shows nothing.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					return;
				}
				if (!checkSDCard()) {
					return;
				}

				// Waits on the main thread for any earlier worker before reusing mThread.
				cancelThread();
				final String DOWNLOADPATH = Environment.getExternalStorageDirectory().getPath() + "/snapshot/";
				// 先判断下载路径是否存在
				File file = new File(DOWNLOADPATH);
				if (!file.exists()) {
					file.mkdirs();
				}
				totalLen = 0;
				downloadLen = 0;
				// Reset here because the cancel button sets it to false.
				isDownloading = true;
				// For example, selected files of 4 MB and 6 MB give totalLen 10 MB.
				for (int i = 0;i<fileListData.size();i++) {
					if (fileListData.get(i).isSelected == true) {
						totalLen += fileListData.get(i).length;
					}
				}
				showDownloadDialog();
				mThread = new Thread() {
					public void run() {
						try {
							for (FileInfo fileInfo : fileListData) {
								// Checked once before each file, so a cancel stops the loop
								// between files.
								if (!isDownloading) {
									return;
								}
								if (fileInfo.isSelected == true) {

									netURL = fileInfo.path;
									String fileName = netURL.substring(netURL
											.lastIndexOf('/') + 1);

									int nRet = CloudClient.startDownload(mHandler,
													DOWNLOADPATH + fileName,
													netURL, 0.0, 0.0, new DownInfo(
															0L) {
														void NotifyDownInfo(int nlen) {
															long len = downloadLen + nlen;
															System.out.println("xzh...nlen="+nlen);
															// nlen is added to the bytes of files already
															// finished. With 4 MB done and nlen of 3 MB out of
															// 10 MB, the result is (int)(100.0 * 7 / 10) = 70.
															currentProgress = (int) (100.0 * len / totalLen);
															Message message = new Message();
															message.what = 1001;
															mHandler.sendMessage(message);
														}
													});
									System.out.println("xzh...bRet=" + nRet);
									// Only a return of 0 adds the file's full length to
									// downloadLen.
									if (nRet==0) {
										downloadLen += fileInfo.length;
									}

									// 如果下载不完整，则删除本地文件
									File localFile = new File(DOWNLOADPATH+ fileName);
									if (localFile.exists()) {
										// A local file shorter than the size in the list is
										// deleted, so a partial file does not stay.
										if (localFile.length() < fileInfo.length) {
											localFile.delete();
										}
									}
									Log.e("下载是否成功:", String.valueOf(nRet));
								}
							} // End of for (FileInfo fi:fileListData)
							// Closed from the worker after the last file. Any exception ends the
							// loop without closing the dialog.
							mProgressDialog.dismiss();
						} catch (Exception ex) {
						}
					}
				};// End of mThread = new Thread() {
				mThread.start();
			} // End of onClick()
		});

	}

	private void stopDownloadThread() {
		isDownloading = false;
		CloudClient.stopDownload(mHandler, netURL);

	}

	/**
	 * join blocks the calling thread until the worker returns, then clears mThread and the
	 * progress. It does nothing when no worker was started.
	 */
	private void cancelThread() {
		if (mThread != null) {
			try {
				mThread.join();
				mThread = null;
				currentProgress = 0;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 检测SD卡剩余空间是否大于10MB
	 */
	public static boolean checkSDCard() {

		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());

		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long remainingBytes = availableBlocks*blockSize;

		if (remainingBytes > 10*1024*1024) {
			return true;
		}

		return false;
	}

	private Boolean isDownloading = true;
	/**
	 * Builds a non-cancelable dialog with the percent text, a progress bar and a cancel button.
	 * The content view is set after show(), because AlertDialog installs its own layout when first
	 * shown and that would replace an earlier view.
	 */
	private void showDownloadDialog() {
		mProgressDialog = new AlertDialog.Builder(this)
				.setCancelable(false).create();
		mProgressDialog.show();

		customProgressDialogView = View.inflate(this,
				R.layout.cloud_disk_progress, null);
		progressValue = (TextView) customProgressDialogView.findViewById(R.id.progress_value);
		progressValue.setText("0%");
		cancleDownload = customProgressDialogView
				.findViewById(R.id.cancle_download);
		cancleDownload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Order matters: the flag and stopDownload make the worker finish, the join waits
				// for it, then the dialog closes.
				stopDownloadThread();
				cancelThread();
				mProgressDialog.dismiss();
			}
		});
		progressBar = (ProgressBar) customProgressDialogView
				.findViewById(R.id.download_progressbar);
		progressBar.setProgress(0);
		progressBar.setMax(100);
		mProgressDialog.setContentView(customProgressDialogView);
	}


	/**
	 * Reads the outer fileListData directly, so changes show only after notifyDataSetChanged.
	 */
	public class FileListAdapter extends BaseAdapter {

		Context context;
		LayoutInflater mInflater;

		public FileListAdapter(Context context) {

			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return fileListData == null ? 0 : fileListData.size();
		}

		@Override
		public Object getItem(int position) {

			// Returns the position itself, not the FileInfo.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches child views only for new rows; reused rows take their ViewHolder
			// from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.cloud_filelist_item,
						null);
				holder.fileName = (TextView) convertView
						.findViewById(R.id.cloud_file_name);
				holder.fileImage = (ImageView) convertView
						.findViewById(R.id.cloud_file_img);
				holder.isFileSelect = (ImageView) convertView
						.findViewById(R.id.cloud_file_checked);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.fileName
					.setText(fileListData.get(position).fileName);

			if (fileListData.get(position).isSelected) {
				holder.isFileSelect
						.setImageResource(R.drawable.cameralist_select_h);
			} else {
				holder.isFileSelect
						.setImageResource(R.drawable.cameralist_select);
			}

			final ViewHolder finalHolder = holder;
			// Flips isSelected for the row at position and refreshes the list, so select-all and
			// this toggle share the same flags.
			holder.isFileSelect.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (fileListData.get(position).isSelected) {
						finalHolder.isFileSelect
								.setImageResource(R.drawable.cameralist_select);
						fileListData.get(position).isSelected = false;
						adapter.notifyDataSetChanged();
					} else {
						finalHolder.isFileSelect
								.setImageResource(R.drawable.cameralist_select_h);
						fileListData.get(position).isSelected = true;
						adapter.notifyDataSetChanged();
					}
				}
			});

			// Tapping any row's icon deletes every selected entry, not only this row.
			holder.fileImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					deleteClouddFiles();
				}
			});

			return convertView;
		}

		class ViewHolder {

			TextView fileName;
			ImageView fileImage;
			ImageView isFileSelect;
		}
	}
}
