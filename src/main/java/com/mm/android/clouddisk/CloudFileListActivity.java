/*
 * Lists the .jpg and .dav files found under one or more cloud channel paths and lets the user
 * select them, download them to external storage, share or copy their links, or delete them.
 * Network work runs on background threads that call CloudClient and hand results back through
 * mHandler, so fileListData and the views are changed on the UI thread. Selection lives in each
 * FileInfo's isSelected flag and is copied into selectedFiles by freshSelectList, which download,
 * share and delete read. Download and delete workers share mThread, and cancelThread joins the
 * previous one before a new one starts. Downloads write to a cache-suffixed file and rename it to
 * the final name once its length checks out.
 */
package com.mm.android.clouddisk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.direct.lupuscamLite.R;
import com.mm.android.ui.widget.PullToRefreshListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudFileListActivity  extends Activity{
    /**
     * Backing list for FileListAdapter. The fetch thread builds a separate list and swaps its
     * contents in on the UI thread, so the adapter never sees a half-built list.
     */
    private List<FileInfo> fileListData = new ArrayList();
    /**
     * Collects entries the cloud reported as deleted; the UI thread then removes every matching
     * entry from fileListData.
     */
    private List<FileInfo> removedfileList = new ArrayList();
	private FileListAdapter fileListAdapter;
	private PullToRefreshListView fileListView;

	private View backLeft ;
	private View selectAll ;
	private ImageView downloadFile ;
	private ImageView shareFile;
	private ImageView deleteFiles ;

	/**
	 * Share targets shown in the share grid. When exactly one file is selected, index 0 holds an
	 * empty ResolveInfo that stands for the copy-link entry, so real apps start at index 1.
	 */
	private List<ResolveInfo> mAPPs = new ArrayList<ResolveInfo>();
	
	private Bitmap mBitmapLocal;
	
    // 待下载文件总数与已处理文件数.
    private long nTotalDownFileNumber = 0;
    /**
     * Used only for logging progress inside the download thread; reset at the start of each
     * download run.
     */
    private long nDownloadFileNumber = 0;
    
    private String DOWNLOADPATH_THM = Environment.getExternalStorageDirectory().getPath() + "/snapshot/";
    /**
     * Pictures and thumbnails go under snapshot/, recordings under snapshot/video/; getFullPath
     * and getFillDownloadPath choose between them by extension.
     */
    private String DOWNLOADPATH_DAV = Environment.getExternalStorageDirectory().getPath() + "/snapshot/video/";
    // 当前正在下载的缩略图.
    private List<String> mDownLoadList = new ArrayList<String>();
    
	private final static int COPY_SUCCESS = 0;
	/**
	 * Message codes sent by the share worker in ImageAdapter.onItemClick.
	 */
	private final static int COPY_FAILD = -1;
	
	private List<FileInfo> selectedFiles = new ArrayList<FileInfo>();
	/**
	 * Same value as the 101 case in mHandler, sent after a thumbnail is cached so rows redraw with
	 * it.
	 */
	private static final int DOWNLOAD_FINISH = 101;
	private Dialog mShareDialog;

    private DialogHelper mDialogHelper;
    
/******************************下载、分享相关变量**********************************/
    /**
     * 相关Bundle参数
     */
    private static final String BUNDLE_POSITION = "position";
    private static final String BUNDLE_TYPE = "type";
    private static final String BUNDLE_URL = "url";
    
    private TextView progressValue;
    private ProgressBar progressBar;
	private View customProgressDialogView;
    private	AlertDialog mProgressDialog;
    private View cancleDownload;
    private int currentProgress = 0;

	private String netURL;
    private Thread mThread;
	/**
	 * Created during construction on the main thread, so messages and posted runnables from worker
	 * threads run on the UI thread. Also passed into every CloudClient call.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case COPY_SUCCESS:

	    		Bundle bundle = msg.getData();
	    		int position = bundle.getInt(BUNDLE_POSITION, 0);
	    		int type = bundle.getInt(BUNDLE_TYPE, 0);
	    		String[] urlArray = bundle.getStringArray(BUNDLE_URL);
	    		
	    		// Type 1 is the copy-link entry; any other type sends the links to the app at the
	    		// tapped position.
	    		switch (type) {
				default://分享
					// Links are joined one per line, e.g. "a" and "b" become "a\r\nb\r\n".
					StringBuffer urls = new StringBuffer();
					for(int i = 0; i < urlArray.length; i++){
						urls.append(urlArray[i]);
						urls.append("\r\n");
					}
					
					// The grid position indexes mAPPs directly, because ImageAdapter's rows map
					// one to one onto that list.
					ResolveInfo resolveInfo = mAPPs.get(position);
					
					Intent intent = new Intent(Intent.ACTION_SEND); 
					intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, 
							resolveInfo.activityInfo.name)); 
					intent.setType("text/plain"); 
					intent.putExtra(Intent.EXTRA_TEXT, urls.toString()); 
					// NEW_TASK is set because the target activity belongs to another app.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent); 
					break;
				case 1://复制
		    		
		    		Toast.makeText(CloudFileListActivity.this, getString(R.string.local_file_cloud_copy_success)+urlArray[0], 2000).show();
		    		// With type 1 there is only one selected file, so the URL array holds a single
		    		// link.
		    		copy(urlArray[0], CloudFileListActivity.this);
					break;
				}
	    		// Closes the progress dialog opened by onItemClick, then the share sheet itself.
	    		DialogHelper.instance().dismissProgressDialog();
	    		mShareDialog.dismiss();
				break;
			case COPY_FAILD:
				Toast.makeText(CloudFileListActivity.this, getString(R.string.local_file_cloud_share_faild), 2000).show();
				
	    		DialogHelper.instance().dismissProgressDialog();
	    		mShareDialog.dismiss();
				break;

			// 101 follows a cached thumbnail; 1000 follows a finished file download or the end of
			// a download run. Both only redraw the list.
			case 101:
		        fileListAdapter.notifyDataSetChanged();
				break;
			case 1000:
		        fileListAdapter.notifyDataSetChanged();
				break;
			case 1001:
				// Bytes already on disk seed the running total, so the percentage can go past 100;
				// e.g. 1050 of 1000 bytes gives 105, shown as 100.
				if( currentProgress > 100)
				{
					currentProgress = 100;
				}
				progressValue.setText(getString(R.string.cloud_disk_downdload_progress)+ currentProgress + "%");
				progressBar.setProgress(currentProgress);
				break;
			default:
				break;
			}
			// Calls the base Handler after the switch.
			super.handleMessage(msg);
		}
		
	};

	private String strCloudType;
	
    /**
     * 云端日期目录与文件列表
     */
    List<CommonFileInfo> dateList = new ArrayList();
    List<CommonFileInfo> commonFileList = new ArrayList();
    private String[] channelPathArray;
    
    /**
     * Read by the download loop before each file; stopDownloadThread sets it false so the loop
     * returns before the next file.
     */
    private Boolean isDownloading = true;

    /**
     * initData must run first because it fills channelPathArray, and initUI must run before the
     * fetch because the fetch's UI callback uses fileListAdapter and fileListView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_disk_file_download);
        
        initData();
        initUI();
        getAllDateList(channelPathArray,true);
    }
    @Override
    protected void onDestroy() {
		// Closes any dialog still showing so it does not outlive the window.
		DialogHelper.instance().dismissProgressDialog();
		if(mShareDialog != null && mShareDialog.isShowing()){
			mShareDialog.dismiss();
			mShareDialog = null;
		}
    	super.onDestroy();
    }

    /**
     * 创建文件夹
     * @param path 文件夹路径
     */
    private void makeSurePathExist(String path) {
	    	// mkdirs also creates missing parent folders; its result is ignored.
	    	File f = new File(path);
	    	if (!f.exists()) {
	    		f.mkdirs();
	    	} 

	}  

    /**
     * 完成对数据的初始化
     */
	private void initData() {
        // Reads two intent extras: "type", which names the cloud service, and "channelPaths", a
        // '|'-separated list such as "a|null|b", which yields three entries; "null" entries are
        // skipped during the fetch.
        String sdPath = Environment.getExternalStorageDirectory().getPath();
        strCloudType = getIntent().getStringExtra("type");

        // Folders are created only when the SD card is mounted and has more than 10 MiB free.
        if( checkSDCard())
        {
        	cancelThread();
            makeSurePathExist(sdPath + "/snapshot/");
            makeSurePathExist(DOWNLOADPATH_THM);
            makeSurePathExist(DOWNLOADPATH_DAV);
        }
        
		this.mDialogHelper = DialogHelper.instance();
        channelPathArray = getIntent().getStringExtra("channelPaths").split("\\|");
	}

	/**
	 * Walks every channel: it lists the date folders, then each folder's PIC and REC subfolders,
	 * and turns every non-folder .jpg or .dav entry into a FileInfo. isShowProgressDialog is true
	 * on first load, which shows a modal spinner, and false for pull-to-refresh, which ends with
	 * onRefreshComplete instead.
	 */
	private void getAllDateList(final String []channelPathArray,final boolean isShowProgressDialog){
		// Create and display Progress Dialog here.
		if(isShowProgressDialog){
			mDialogHelper.showProgressDialog(CloudFileListActivity.this, false);
		}
		// Built off-thread and only copied into fileListData on the UI thread.
		final List<FileInfo> tmpFileListData = new ArrayList();
		
		Thread thread = new Thread(new Runnable() {
			public void run() {
				for(String channelPath: channelPathArray){
					dateList.clear();
					commonFileList.clear();
					//如果等于null，表示当前通道没有
					if(!channelPath.equalsIgnoreCase("null"))
					{
						dateList = CommonFileInfo.praseJson(CloudClient.getFileList(mHandler,channelPath));

						for(CommonFileInfo dateInfo:dateList){
							String picPath = dateInfo.path+"/PIC";
							commonFileList.addAll(CommonFileInfo.praseJson(CloudClient.getFileList(mHandler, picPath)));
							String davPath = dateInfo.path+"/REC";
							commonFileList.addAll(CommonFileInfo.praseJson(CloudClient.getFileList(mHandler, davPath)));
						}
						
						for(CommonFileInfo commonFile:commonFileList){
							FileInfo fileInfo = new FileInfo();
							String path = commonFile.path;
		
							fileInfo.path = path;
							// Keeps the text after the last '/', e.g. "x/PIC/a.jpg" gives "a.jpg";
							// a path with no '/' is kept whole, since -1 + 1 is 0.
							fileInfo.fileName = path.substring(path.lastIndexOf("/")+1);
							fileInfo.length = commonFile.length;
							fileInfo.isDir = commonFile.isDir;
							
							if(!fileInfo.isDir)//非目录类型
							{
								// The final local location, not the cache file, decides whether
								// the file counts as downloaded.
								File localFile = new File(getFullPath(fileInfo.fileName));
								
								// The case-insensitive extension check drops everything except
								// pictures and recordings.
								if(!path.toLowerCase(Locale.US).endsWith(".jpg")&&!path.toLowerCase(Locale.US).endsWith(".dav")){
									continue;
								}
								
								// For SkyDrive, a non-empty local file whose name contains ".jpg"
								// counts as downloaded whatever its size. Every other case needs
								// the local length to equal the cloud length. The ".jpg" test here
								// is case-sensitive, so "A.JPG" goes to the length check.
								if(localFile.exists() && (localFile.length() != 0)  &&  strCloudType.compareTo(CloudClient.Type_SkyDrive) == 0 && fileInfo.fileName.indexOf(".jpg") != -1)
								{
									fileInfo.isHaveDownLoad = true;
								}
								else if(localFile.exists() && (localFile.length() == fileInfo.length))
								{
									fileInfo.isHaveDownLoad = true;
								}
								tmpFileListData.add(fileInfo);
							}
						}
					}
					
				}
			      // Hands the finished list to the UI thread, where all later adapter work
			      // happens.
			      mHandler.post(new Runnable() {

						@Override
						public void run() {
							fileListData.clear();
							fileListData.addAll(tmpFileListData);
							if(isShowProgressDialog){
								mDialogHelper.dismissProgressDialog();
							}else{
								fileListView.onRefreshComplete();
							}
							// Must run after the swap because the new FileInfo objects start
							// unselected.
							recordHaveSelectedFiles();
							fileListAdapter.notifyDataSetChanged();
						}
					});
			}
		});
		thread.start();
	}
	/**
	 * 刷新数据后恢复之前选中的文件
	 */
	private void recordHaveSelectedFiles(){
		for(FileInfo selectFile:selectedFiles){
			for(FileInfo fileInfo:fileListData){
				if(fileInfo.fileName.equals(selectFile.fileName)){
					fileInfo.isSelected = true;
					break;
				}
			}
		}
	}
	
	/**
	 * Waits for any running worker, then deletes every selected entry on a new worker and updates
	 * the list on the UI thread. Failed deletions leave their entries in place.
	 */
	private void deleteCloudFiles(){
		cancelThread();

		mDialogHelper.showProgressDialog(CloudFileListActivity.this, false);
		
		// A snapshot, so the worker's loop cannot be affected if the UI thread replaces the list's
		// contents meanwhile.
		final List<FileInfo> toDeleteList = new ArrayList<FileInfo>(fileListData);
		mThread = new Thread(){
			public void run(){
				for(int i = 0; i < toDeleteList.size(); i++){
					FileInfo fileInfo = toDeleteList.get(i);
					if(fileInfo.isSelected){
						boolean isDeleteSuccess = CloudClient.deleteFile(mHandler, fileInfo.path);
						if(isDeleteSuccess){
							removedfileList.add(fileInfo);
						}
					}
				}
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						fileListData.removeAll(removedfileList);
						mDialogHelper.dismissProgressDialog();
						fileListAdapter.notifyDataSetChanged();
					}
				});

			}
		};
		mThread.start();
	}
	/**
	 * 刷新UI  获取已选中的文件
	 */
	private void freshSelectList(){
		selectedFiles.clear();
		for(int i = 0; i < fileListData.size(); i++){
			if(fileListData.get(i).isSelected){
				selectedFiles.add(fileListData.get(i));
			}
		}
		if(selectedFiles.size() > 0){
			setPopupWindowBtnEnable(true);
		}else{
			setPopupWindowBtnEnable(false);
		}
	}

	/**
	 * 获取已选中文件的总大小
	 * @return
	 */
	private long getAllFileSize(){
		long nTotalLen = 0;
		for(int i = 0; i < selectedFiles.size(); i++){
			nTotalLen += selectedFiles.get(i).length;
		}
		return nTotalLen;
	}
	
    /**
     * Removes the last extension, e.g. "a.b.dav" gives "a.b". A name with no dot, a null or an
     * empty string comes back unchanged.
     */
    public static String getFileNameNoEx(String filename) {  
        if ((filename != null) && (filename.length() > 0)) {  
            int dot = filename.lastIndexOf('.');  
            if ((dot >-1) && (dot < (filename.length()))) {  
                return filename.substring(0, dot);  
            }  
        }  
        return filename;  
    } 
    /**
     * Writes the bundled dav drawable as a JPEG at quality 100 beside the recording, e.g.
     * ".../video/x.dav" gets ".../video/x.jpg", so the recording has a picture next to it.
     */
    private void SaveDavSnapshot(String fileName){
    	String jpgFile = getFileNameNoEx(fileName)+".jpg";
    	OutputStream outputStream;
        try {
			outputStream = new FileOutputStream(jpgFile);

        Drawable drawable =  getResources().getDrawable(R.drawable.dav);
        BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable); 
        Bitmap bmp = bitmapDrawable.getBitmap();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        
		outputStream.close();
        
		} catch (FileNotFoundException e1) {
		e1.printStackTrace();
		} catch (IOException e) {
		e.printStackTrace();
		}
    	
    }

    /**
     * 获取已存在文件的大小
     * @return
     */
    public long getFileExistLength(List<FileInfo> fileList)
    {
    	long nLenght = 0;
    	for(FileInfo fileInfo:fileList){	            	
        	String path = fileInfo.path;
        	String fileName = path.substring(path.lastIndexOf('/')+1);
        	File localFile = new File(getFillDownloadPath(fileName));

        	if(localFile.exists() && (localFile.length() < fileInfo.length ))
        	{
                  nLenght += localFile.length();//已下载
        	}
    	}
    	return nLenght;
    }
    
	/**
	 * Wires the list, pull-to-refresh, back, select-all and the three action buttons. The action
	 * buttons start disabled until something is selected.
	 */
	private void initUI() {
		fileListView = (PullToRefreshListView) findViewById(R.id.cloud_device_file_download_list);
		fileListAdapter = new FileListAdapter(this);
		fileListView.setOnItemClickListener(fileListAdapter);
		fileListView.setAdapter(fileListAdapter);
		fileListView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				getAllDateList(channelPathArray,false);
			}
		});
		backLeft = findViewById(R.id.device_file_download_left);
		backLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CloudFileListActivity.this.finish();
			}
		});
		selectAll = findViewById(R.id.device_file_download_title_right);
		selectAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The view's tag holds the select-all state as 0 or 1, so the tag's string form
				// must parse as an int before the first tap.
				if(Integer.parseInt(selectAll.getTag().toString()) == 0){
					selectAll.setBackgroundResource(R.drawable.title_localfile_selectall_h);
					for(int i = 0; i < fileListData.size(); i++){
						fileListData.get(i).isSelected = true;
					}
					fileListAdapter.notifyDataSetChanged();
					selectAll.setTag(1);
				}else{
					selectAll.setBackgroundResource(R.drawable.title_localfile_selectall);
					for(int i = 0; i < fileListData.size(); i++){
						fileListData.get(i).isSelected = false;
					}
					fileListAdapter.notifyDataSetChanged();
					selectAll.setTag(0);
				}
				// Copies the new flags into selectedFiles and updates the enabled state of the
				// action buttons.
				freshSelectList();
			}
		});
		downloadFile = (ImageView) findViewById(R.id.file_download);
		downloadFile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				freshSelectList();
				
				if(!checkSDCard())
					return;
				else
				{
					// 使用线程进行下载
					cancelThread();
                    // cancelThread has already joined the previous worker, so resetting the
                    // counters here cannot race with it.
                    nDownloadFileNumber = 0;
                    nTotalDownFileNumber = selectedFiles.size();

					// If the total is 0, the division gives infinity or NaN. The int cast turns
					// that into Integer.MAX_VALUE or 0, and the handler clamps the first to 100.
					final long nTotalLen = getAllFileSize();
					isDownloading = true;
					
	                showDownloadDialog();

					mThread = new Thread(){
						public void run(){

							
							try {
								
								// Seeded with the bytes already on disk. Each reported chunk is
								// added on top, e.g. total 1000, 300 on disk and a 200-byte chunk
								// give 500, which is 50%.
								DownInfo downInfoListener = new DownInfo(getFileExistLength(selectedFiles)) {
								
									@Override
									void NotifyDownInfo(int nlen) {
										
										nCurrentLen += nlen;
										currentProgress= (int)(100.0 * nCurrentLen / nTotalLen);
										Log.d("project_log", "android=> len: "+nlen+" curlen:"+nCurrentLen+" TotalLen:"+nTotalLen+" progress:"+ currentProgress);
								        mHandler.sendEmptyMessage(1001);
									}
								};
								
								for(FileInfo fileInfo:selectedFiles){
									if(!isDownloading)
									{
										return;
									}
									// Kept in a field so stopDownloadThread can tell CloudClient
									// which transfer to stop.
									netURL = fileInfo.path;
									String fileName = netURL.substring(netURL.lastIndexOf('/')+1);
									
									File localFile = new File(getFillDownloadPath(fileName));

									Log.d("app_cloud", "begin to down file "+fileName);
									
									int nRet = 0;
									// A partial cache file resumes from its current length up to
									// the cloud length. Otherwise any existing cache file is
									// deleted and the whole file is requested, with range 0 to 0.
									if(localFile.exists() && (localFile.length() < fileInfo.length ))
							        {
										double beginPoint = localFile.length();
										double endPoint = fileInfo.length;
								        nRet = CloudClient.startDownload(mHandler, getFillDownloadPath(fileName), netURL,beginPoint , endPoint,downInfoListener);
							        }
							        else
							        {
										if(localFile.exists())
										{
											localFile.delete();
										}
								        nRet = CloudClient.startDownload(mHandler, getFillDownloadPath(fileName), netURL,0 , 0,downInfoListener);
							        }
									// On a failed SkyDrive jpg, a cache file shorter than the
									// cloud file is removed, so the next attempt starts from zero
									// instead of resuming.
									if(nRet != 0)
									{
										// SkyDrive上的jpg下载失败时，删除未下载完整的文件.
										if( (strCloudType.compareTo(CloudClient.Type_SkyDrive) == 0)  && (fileName.indexOf(".jpg") != -1)                )
                                        {
											Log.d("app_cloud", "delete fail down file "+fileName);
                                            File deleteFile = new File(getFillDownloadPath(fileName));
                                            if(deleteFile.exists() && (deleteFile.length() < fileInfo.length))
                                            {
                                            	deleteFile.delete();
                                            }
                                        }
									}
									
									// -1 ends the whole run; 1 reports this file as failed and
									// moves on to the next one.
									if(nRet == -1)
									{
										break;
									}
									else if(nRet == 1)
									{
			    						DialogHelper.instance().showToast(CloudFileListActivity.this, fileName+" "+getString(R.string.local_file_clould_download_failed));
										
										continue;
									}
									
									if(nRet == 0)
									{
										// localFile is the cache path, so the length checked is
										// the bytes just written, before the rename.
										long nfileLength = localFile.length();
										// Uses the same acceptance rule as the listing: SkyDrive
										// accepts any non-empty file, and other types need the
										// exact cloud length.
										if( (nRet == 0) && localFile.exists() && (localFile.length() != 0) &&  (strCloudType.compareTo(CloudClient.Type_SkyDrive) == 0)  )
								        {
											fileInfo.isHaveDownLoad = true;	
											Log.d("app_cloud", "down file "+fileName+" success");	
								        	// Moves the .jpgcache or .davcache file to its final
								        	// name; the rename result is not checked.
								        	RenameDownFile(getFullPath(fileName),getFillDownloadPath(fileName)); 
											// 下载完成，开始通知更新
								        	mHandler.sendEmptyMessage(1000);
								        }
										else if( (nRet == 0) && localFile.exists() && (localFile.length() == fileInfo.length))
								        {
											fileInfo.isHaveDownLoad = true;	
											Log.d("app_cloud", "down file "+fileName+" success");	
								        	RenameDownFile(getFullPath(fileName),getFillDownloadPath(fileName)); 
											// 下载完成，开始通知更新
								        	mHandler.sendEmptyMessage(1000);
								        }
										else
										{
											Log.d("app_cloud", "down file "+fileName+" fail, file length is "+nfileLength+" expect:"+fileInfo.length);	
											nDownloadFileNumber++;
											
											continue;
										}
									}
									
									nDownloadFileNumber++;
									Log.d("app_cloud", "complete file is "+nDownloadFileNumber+" :total file is "+nTotalDownFileNumber);
									// dav文件下载完成后，保存一张默认的jpg截图
									if( CloudFileListActivity.this.isDavFile(fileName))
									{				
										CloudFileListActivity.this.SaveDavSnapshot(getFullPath(fileName));
									}
								}
								// Dismiss the progressBar here.
								mProgressDialog.dismiss();
						        mHandler.sendEmptyMessage(1000);
							} catch (Exception e) {
								// Any exception ends the run and is only logged.
								Log.e("error", e.toString());
							}
						}
					};
					mThread.start();
				}
				
			}
		});
		shareFile = (ImageView) findViewById(R.id.file_share);
		shareFile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				freshSelectList();
				showShareDialog(selectedFiles);
			}
		});
		
		deleteFiles = (ImageView) findViewById(R.id.file_delete);
		deleteFiles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				freshSelectList();
				new AlertDialog.Builder(CloudFileListActivity.this)
				.setTitle(R.string.common_msg_title)
				.setMessage(R.string.common_msg_del_confirm)
				.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteCloudFiles();
					}
				}).show();
			}
		});
		setPopupWindowBtnEnable(false);
	}

	/**
	 * 停止下载线程
	 */
	private void stopDownloadThread()
	{
		isDownloading = false;
		CloudClient.stopDownload(mHandler, netURL);
	}
	
	/**
	 * 取消下载线程
	 */
	private void cancelThread(){
		if(mThread != null){
			try {
				 mThread.join();
				 mThread = null;
				 currentProgress  = 0;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
	}
	/**
	 * True only when storage is mounted and has more than 10 MiB (10,485,760 bytes) free. For
	 * example, 3000 free blocks of 4096 bytes make 12,288,000 bytes, which passes. nTotalBlocks
	 * actually holds the block size.
	 */
	public static boolean checkSDCard()
	{
		if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			java.io.File pathFile = android.os.Environment.getExternalStorageDirectory();
			
			android.os.StatFs statfs = new android.os.StatFs(pathFile.getPath());

			// 获取SDCard上每个block的SIZE

			long nTotalBlocks = statfs.getBlockSize();

			// 获取SDCard上可用的BLOCK数

			long nAvailaBlock = statfs.getAvailableBlocks();

			long nSDFreeSize = nAvailaBlock * nTotalBlocks;

			if(nSDFreeSize > 10 * 1024 * 1024)
			{
				return true;
			}
			else
			{
					return false;
			}
		}
		return false;
	}
    /**
     * Builds a new non-cancelable dialog for each run, with a 0–100 bar, a text percentage and a
     * cancel button. mHandler's 1001 case updates these views.
     */
    private void showDownloadDialog(){
        customProgressDialogView =  View.inflate(this, R.layout.cloud_disk_progress, null);
        progressValue=(TextView)customProgressDialogView.findViewById(R.id.progress_value);
        progressValue.setText(getString(R.string.cloud_disk_downdload_progress)+"0%");
        cancleDownload=customProgressDialogView.findViewById(R.id.cancle_download);
        cancleDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopDownloadThread();
				cancelThread();
				mProgressDialog.dismiss();
	
			}
		});
        progressBar = (ProgressBar) customProgressDialogView.findViewById(R.id.download_progressbar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        mProgressDialog = new AlertDialog.Builder(this).setCancelable(false).show();
		mProgressDialog.setContentView(customProgressDialogView);
    }
    public String addJpgCache(String fileName)
    {
    	// For example, "a.jpg" becomes "a.jpg.jpgcache"; the original name is kept in front so
    	// getFullPath can recover it.
    	return fileName+".jpgcache";
    }
    public String addDavCache(String fileName)
    {
    	return fileName+".davcache";
    }
    /**
     * 通过文件名的后缀名来判断是不是jpg等图片文件.
     * @param fileName
     * @return
     */
    public boolean isJpgFile(String fileName)
    {
    	// Case-insensitive. The second check only runs when the name does not end in ".jpg", and
    	// then the name needs at least five characters for its substring call.
    	return (fileName.substring(fileName.length()-4, fileName.length()).compareToIgnoreCase(".jpg") == 0) || (fileName.substring(fileName.length()-5, fileName.length()).compareToIgnoreCase(".jpeg") == 0);
    }
    /**
     * 通过文件名的后缀名来判断是不是dav文件.
     */
    public boolean isDavFile(String fileName)
    {
    	// Case-insensitive, and needs a name of at least four characters.
    	return fileName.substring(fileName.length()-4, fileName.length()).compareToIgnoreCase(".dav") == 0;
    }
    public String getFillDownloadPath(String fileName)
    {
		// Maps a name to its download path. "x.dav" goes to the video folder as "x.dav.davcache",
		// "y.JPG" or "z.jpeg" goes to the snapshot folder with ".jpgcache" added, and any other
		// name goes to the snapshot folder unchanged.
		return fileName.substring(fileName.length()-4, fileName.length()).compareToIgnoreCase(".dav") == 0 ? (DOWNLOADPATH_DAV+addDavCache(fileName)) : ((isJpgFile(fileName))? (DOWNLOADPATH_THM+addJpgCache(fileName)) : (DOWNLOADPATH_THM+fileName));
    }
    public String getFullPath(String fileName)
    {
    	// The final location: .dav files go in the video folder, and every other name goes in the
    	// snapshot folder.
    	return fileName.substring(fileName.length()-4, fileName.length()).compareToIgnoreCase(".dav") == 0 ? (DOWNLOADPATH_DAV+fileName):(DOWNLOADPATH_THM+fileName); 
    }
    /**
     * The first argument is the destination. Only jpg, jpeg and dav names are renamed, and any
     * existing file handling is left to File.renameTo.
     */
    public void RenameDownFile(String orgFileName, String downFileName)
    {
    	if(  isJpgFile(orgFileName) || ( isDavFile(orgFileName))   )// jpg图片与 dav录像文件.
    	{
	    	
    		File orgfile = new File(orgFileName);
    		File downfile = new File(downFileName);
    		downfile.renameTo(orgfile);
    	}
    }
    public String getThumbnailPicPath(String fileName){
    	// Creates the hidden ".thumbnail" folder on each call, so callers never need to create it
    	// first.
    	makeSurePathExist(DOWNLOADPATH_THM + "/.thumbnail/");
        return DOWNLOADPATH_THM + "/.thumbnail/" + fileName;
    }
	private void setPopupWindowBtnEnable(boolean enable){
		// Disabled buttons are drawn at 30% opacity: 255 * 3 / 10 is 76 in integer math.
		int alpha = enable ? 255 : 255 * 3 / 10;
		downloadFile.setAlpha(alpha);
		shareFile.setAlpha(alpha);
		deleteFiles.setAlpha(alpha);
		
		downloadFile.setEnabled(enable);
		shareFile.setEnabled(enable);
		deleteFiles.setEnabled(enable);
		
		
	}
/**********************************分享、下载文件**********************************************/
	/**
	 * 下载缩略图，并将它们加到缓存中去
	 * @param url 云端文件路径
	 * @param localPath 缩略图本地保存路径
	 */
	private void downloadThumbnailAndGetBitmap(final String url, final String localPath, final int width, final int height){
		// Stops a second request for a URL whose fetch is pending. A fetch that fails leaves its
		// URL in the list, so it is not requested again while the Activity lives.
		if(mDownLoadList.contains(url)){
			return;
		}
		if(!TextUtils.isEmpty(url)){
			mDownLoadList.add(url);
		
			ThreadPoolFactory.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					// The request asks for a 480x320 thumbnail at quality 50. The width and height
					// arguments only size the cached bitmap.
					JSONObject obj = new JSONObject();
					try {
						obj.put("Path", url);
						obj.put("Quality", 50);
						obj.put("Height", 320);
						obj.put("Width", 480);
		
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					boolean bRet = CloudClient.getThumbnailFile(mHandler, localPath, obj.toString(), 1024*50);
					if(bRet){
						boolean cacheRet = BitmapCache.getInstance().addBitmap(url, localPath, width, height);
						if(cacheRet){
							// The row is refreshed only when the bitmap actually went into the
							// cache.
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						}
						mDownLoadList.remove(url);
					}
				}
			});
		}else{
			Log.e("未获取缩略图的URL", url);
		}
	}

	/**
	 * 
	 * @param fileInfos  待分享的文件
	 */
	public void showShareDialog(List<FileInfo> fileInfos) {
		LayoutInflater mInflater = LayoutInflater.from(this);
		View shareView = mInflater.inflate(R.layout.cloud_disk_share, null);
		shareView.setMinimumWidth(this.getResources().getDisplayMetrics().widthPixels);
		mShareDialog = new AlertDialog.Builder(this).show();
		mShareDialog.setContentView(shareView);
		mShareDialog.setCancelable(true);
		mShareDialog.getWindow().setGravity(Gravity.BOTTOM);

		getShareAPPs();
		GridView gridView = (GridView) shareView.findViewById(R.id.share_grid);
		ImageAdapter adapter = new ImageAdapter(getApplicationContext(),fileInfos);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(adapter);
		LinearLayout cancel = (LinearLayout) shareView.findViewById(R.id.share_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mShareDialog.dismiss();
			}
		});
	}
	
	/**
	 * Rebuilds mAPPs: it adds the copy-link placeholder only when exactly one file is selected,
	 * then every activity that accepts a plain-text ACTION_SEND.
	 */
	private List<ResolveInfo> getShareAPPs(){
		mAPPs.clear();
		if(selectedFiles.size() == 1){
			ResolveInfo resolveInfo = new ResolveInfo();
			mAPPs.add(resolveInfo);
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND,null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("text/plain");
		
		List<ResolveInfo> apps = getApplicationContext().getPackageManager().queryIntentActivities(intent, 0);
		mAPPs.addAll(apps);
		
		return mAPPs;
	}
	
	/**
	 * Grid adapter over mAPPs. Its tap handler fetches a share link for every selected file and
	 * hands the result to mHandler.
	 */
	private class ImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private LayoutInflater mInflater;
		private List<FileInfo> mFileInfos;
		
		public ImageAdapter(Context context, List<FileInfo> fileInfos) {
			mInflater = LayoutInflater.from(context);
			// At the one call site this is selectedFiles itself, so indexes into it match the loop
			// bound used in onItemClick.
			mFileInfos = fileInfos;
		}

		@Override
		public int getCount() {
			return mAPPs.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.share_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
				holder.title = (TextView) convertView.findViewById(R.id.item_titel);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// This placement matches the placeholder that getShareAPPs puts at index 0.
			if(selectedFiles.size() == 1 && position == 0){
				holder.icon.setImageResource(R.drawable.localfile_cloud_copy);
				holder.title.setText(getString(R.string.local_file_cloud_share_copy_link));
			} else {
				ResolveInfo resolveInfo = mAPPs.get(position);
				holder.icon.setImageDrawable(resolveInfo.loadIcon(getPackageManager()));
				holder.title.setText(resolveInfo.loadLabel(getPackageManager()).toString());
			}

			return convertView;
		}
		
		class ViewHolder{
			ImageView icon;
			TextView title;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// 选用分享接口

			DialogHelper.instance().showProgressDialog(CloudFileListActivity.this, false);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// One share URL per selected file, in selection order.
					String[] urls = new String[selectedFiles.size()];

					boolean success = true;
					for(int i = 0; i < selectedFiles.size(); i++){
						String path = mFileInfos.get(i).path;
						try {
							JSONObject requestJson = new JSONObject();
							requestJson.put("Path", path);
							// Each request asks the cloud service for a short en-US link to the
							// file's path.
							requestJson.put("Locale", "en-US");
							requestJson.put("ShortUrl", true);
							
							String resultJsonStr = CloudClient.shareFile(mHandler, requestJson.toString());
							JSONObject resultJson = new JSONObject(resultJsonStr);
							String shareUrl = resultJson.getString("Url");
							urls[i] = shareUrl;
							
						} catch (JSONException e) {
							success = false;
							e.printStackTrace();
							DialogHelper.instance().dismissProgressDialog();
							
				    		Bundle bundle = new Bundle();
				    		bundle.putInt(BUNDLE_POSITION, position);
				    		bundle.putInt(BUNDLE_TYPE, selectedFiles.size() == 1 && position == 0 ? 1 : 0);//复制或分享
							Message message = new Message();
							message.what = COPY_FAILD;
							message.setData(bundle);
							mHandler.sendMessage(message);
							break;
						}
					}
					if(success){
			    		Bundle bundle = new Bundle();
			    		bundle.putInt(BUNDLE_POSITION, position);
			    		// Computes the same copy-or-share type as the failure path, so mHandler
			    		// branches the same way on both.
			    		bundle.putInt(BUNDLE_TYPE, selectedFiles.size() == 1 && position == 0 ? 1 : 0);//复制或分享
			    		bundle.putStringArray(BUNDLE_URL, urls);
						Message message = new Message();
						message.what = COPY_SUCCESS;
						message.setData(bundle);
						mHandler.sendMessage(message);
					}
				}
			}).start();
		}
		
	}

	@SuppressWarnings("deprecation")
	public void copy(String url, Context context) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(url);
    }
	

/**********************************UI适配器**********************************************/
	public class FileListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		Context context;
		LayoutInflater mInflater;
		public FileListAdapter(Context context) {
			this.context = context;
			mInflater=LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return fileListData == null ? 0 : fileListData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			if (convertView==null) {
				holder=new ViewHolder();
				convertView = mInflater.inflate(R.layout.cloud_filelist_item, null);
				holder.fileName = (TextView) convertView.findViewById(R.id.cloud_file_name);
				holder.fileImage = (ImageView) convertView.findViewById(R.id.cloud_file_img);
				holder.isFileSelect = (ImageView) convertView.findViewById(R.id.cloud_file_checked);
				holder.downloadChecked = (ImageView) convertView.findViewById(R.id.cloud_file_img_downloaded);
				convertView.setTag(holder);
			} else {
				holder=(ViewHolder) convertView.getTag();
			}
			
	    	holder.fileName.setText(fileListData.get(position).fileName);
	    	if(fileListData.get(position).isHaveDownLoad){
	    		holder.downloadChecked.setVisibility(View.VISIBLE);
	    	}else{
	    		holder.downloadChecked.setVisibility(View.GONE);
	    	}
	    	if(fileListData.get(position).isSelected){
	    		holder.isFileSelect.setImageResource(R.drawable.cameralist_select_h);
	    	}else{
	    		holder.isFileSelect.setImageResource(R.drawable.cameralist_select);
	    	}
	    		// A final copy so the click listener can reach this row's views.
	    		final ViewHolder holder1 = holder;
	    		// Set again on every bind because rows are recycled. The listener captures this
	    		// bind's position, and rebinding replaces the old one.
	    		holder.isFileSelect.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(fileListData.get(position).isSelected){
							holder1.isFileSelect.setImageResource(R.drawable.cameralist_select);
							fileListData.get(position).isSelected = false;
							// Clearing any one box turns select-all off. Ticking a box turns it on
							// only when checkIsSelectAll finds every row selected.
							selectAll.setTag(0);
							selectAll.setBackgroundResource(R.drawable.title_localfile_selectall);
						}else{
							holder1.isFileSelect.setImageResource(R.drawable.cameralist_select_h);
							fileListData.get(position).isSelected = true;
							if(checkIsSelectAll()){
								selectAll.setTag(1);
								selectAll.setBackgroundResource(R.drawable.title_localfile_selectall_h);
							}
						}
						freshSelectList();
					}
				});
	    	
			// Thumbnail lookup goes: memory cache, then a fixed icon for recordings, then the
			// thumbnail file on disk, which is decoded and cached. If none of these applies, a
			// placeholder is shown and a background fetch starts.
			String url = fileListData.get(position).path;
	    	String fileName = url.substring(url.lastIndexOf('/')+1);
	    	final String localPath = getThumbnailPicPath(fileName);
	    	Bitmap bmp = BitmapCache.getInstance().getBitmap(url);
	    	
			if (bmp !=null && !bmp.isRecycled()){
				holder.fileImage.setImageBitmap(bmp);
			}else{
				try {
					File file = new File(localPath);
					if (isDavFile(fileName)){//录像文件，默认一张图片
						holder.fileImage.setImageResource(R.drawable.localfile_cloud_dav);
					}else if(file.exists()){
						FileInputStream ins = new FileInputStream(file);
						if (ins!=null){
							mBitmapLocal = BitmapFactory.decodeStream(ins);
							if(mBitmapLocal == null || mBitmapLocal.isRecycled()){
								// A file that cannot be decoded is deleted and fetched again.
								file.delete();
								holder.fileImage.setImageResource(R.drawable.localfile_cloud_package);
								downloadThumbnailAndGetBitmap(url,localPath,50,50);
							}else{
								holder.fileImage.setImageBitmap(mBitmapLocal);
								BitmapCache.getInstance().addBitmap(url, mBitmapLocal);
							}
						}
					}else{
						holder.fileImage.setImageResource(R.drawable.localfile_cloud_package);
						//下载缩略图。
						downloadThumbnailAndGetBitmap(url,localPath,50,50);
					}
				} catch (Exception e) {
					holder.fileImage.setImageResource(R.drawable.localfile_cloud_package);
					downloadThumbnailAndGetBitmap(url,localPath,50,50);
					e.printStackTrace();
				} 
				
			}
			return convertView;
		}

		/**
		 * Tapping a row does nothing; selection changes only through the checkbox.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

		}
		
		class ViewHolder{
			TextView fileName;
			ImageView fileImage;
			ImageView isFileSelect;
			ImageView downloadChecked;
		}
		
	}
	/**
	 * Returns false for a null or empty list, and otherwise true only when every entry is
	 * selected.
	 */
	private boolean checkIsSelectAll() {
		if(fileListData != null && !fileListData.isEmpty()){
			for(FileInfo fileInfo :fileListData){
				if(fileInfo.isSelected == false)
					return false;
			}
		} else
			return false;
		return true;
	}
}
