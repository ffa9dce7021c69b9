/*
 * Shows the records of the local "emap" table as a grid of thumbnails with their names. Tapping a
 * tile opens EMapManagerActivity to edit that record, the title's right button opens it to add
 * one, and a long press offers deletion. getEmapData loads the records on the calling thread, then
 * a new thread decodes each image file and posts adapter refreshes; until an image is ready the
 * tile shows a scaled placeholder. Thumbnail size and column count follow the screen shape, and a
 * RESULT_OK from the manager reloads the list.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EMapGridtFragment extends Fragment
{
	/**
	 * Maps grid positions straight onto mEMapList and reuses row views through a ViewHolder kept
	 * in the view tag.
	 */
	private class ImageAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private int mRes;
		
		public ImageAdapter(Context context, int res)
		{
			mInflater = LayoutInflater.from(context);
			mRes = res;
		}
		
		public int getCount()
		{
			return mEMapList.size();
		}
		
		/**
		 * Returns the position itself; click handlers look the record up in mEMapList.
		 */
		public Object getItem(int position)
		{
			return position;
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(mRes, null);
				viewHolder = new ViewHolder();
				
				viewHolder.id = ((TextView)convertView.findViewById(R.id.emap_item_id));
				viewHolder.image = ((ImageView)convertView.findViewById(R.id.emap_item_image));
				viewHolder.text = ((TextView)convertView.findViewById(R.id.emap_item_text));
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// The bitmap stays null until the decoding thread fills it in, so the placeholder is
			// shown meanwhile.
			if (mEMapList.get(position).bitmap == null)
			{
				viewHolder.image.setImageBitmap(mTempBitmap);
			}
			else
			{
				viewHolder.image.setImageBitmap(mEMapList.get(position).bitmap);
			}
			viewHolder.text.setText(mEMapList.get(position).name);
			viewHolder.id.setText(mEMapList.get(position).desc);
			// The record id is stored as the hint of the id view, while its text shows the
			// description.
			viewHolder.id.setHint(String.valueOf(mEMapList.get(position).id));
			
			return convertView;
		}
		
		class ViewHolder
		{
			TextView id;
			ImageView image;
			TextView text;
			
			ViewHolder()
			{
			}
		}
	}
	
	/**
	 * Request code for EMapManagerActivity, checked in onActivityResult.
	 */
	private static final int OPENEMAP = 101;
	private Activity mActivity;
	private ImageAdapter mAdapter;
	private SQLiteDatabase mDataBase;
	/**
	 * Its EMap objects are shared with the decoding thread, which sets their bitmap fields.
	 */
	private List<EMap> mEMapList = new ArrayList<>();
	private Handler mHandler = new Handler();
	private GridView mGridView;
	private TextView mImageView;

	/**
	 * Thumbnail width and height in pixels, set by getImageSize.
	 */
	private int mWidth;
	private int mHeight;
	private boolean mIsPortrait;
	private Bitmap mTempBitmap;
	/**
	 * inSampleSize 3 decodes images at a third of their width and height before scaling.
	 */
	private BitmapFactory.Options mOptions;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.emap_grid_list, container, false);
		// InitData must run first: it sets the size that getTempBitmap scales to and fills the
		// list that InitUI checks for emptiness.
		InitData();
		InitUI(view);
		getTempBitmap();
		
		return view;
	}
	
	@Override
	public void onDestroy()
	{
		clear();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Size is recomputed before the column count; the placeholder and decoded bitmaps keep
		// their earlier size.
		getImageSize();
		setGridNum();		
		super.onConfigurationChanged(newConfig);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == OPENEMAP) && (resultCode == Activity.RESULT_OK))
		{
			getEmapData();
			mAdapter.notifyDataSetChanged();
			if(mEMapList.isEmpty())
			{
				mImageView.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
			}
			else
			{
				mImageView.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void getTempBitmap()
	{
		mTempBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.splash_width);
		// The placeholder is scaled to the thumbnail size once, when the view is created.
		mTempBitmap = Bitmap.createScaledBitmap(mTempBitmap, mWidth, mHeight, false);
	}
	
	private void createBitmaps()
	{
		// Iterates a copy of the list, but the EMap objects are the same, so each decoded bitmap
		// lands on the shown record.
		List<EMap> maps = new ArrayList<>(mEMapList);
		if(maps.isEmpty())
			return;
		int len = maps.size();
		for(int i = 0;i < len;i ++)
		{
			// decodeFile returns null for a missing or unreadable file, and such a record keeps
			// the placeholder.
			Bitmap bitmap = BitmapFactory.decodeFile(maps.get(i).path,mOptions);
			if(bitmap != null)
			{
				bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, false);
				maps.get(i).bitmap = bitmap;
				// Posts one adapter refresh per decoded image, back on the handler's thread.
				mHandler.post(new Runnable()
				{
					public void run()
					{
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
	
	private void InitData()
	{
		mDataBase = mActivity.openOrCreateDatabase("devicechannel.db",
				Context.MODE_PRIVATE, null);
		mOptions = new BitmapFactory.Options();
		mOptions.inSampleSize = 3;
		getImageSize();
		getEmapData();
	}
	
	private void getEmapData()
	{
		// Old bitmaps are recycled before their records are dropped.
		for(EMap map:mEMapList)
		{
			if(map.bitmap != null)
			{
				map.bitmap.recycle();
				map.bitmap = null;
			}
		}
		mEMapList.clear();
		Cursor c = null;
		String emapSql = "select id,name,path,desc from emap";
		c = mDataBase.rawQuery(emapSql, null);
		EMap emap;
		while (c.moveToNext())
		{
			emap = new EMap();
			emap.id = c.getInt(0);
			emap.name = c.getString(1);
			emap.path = c.getString(2);
			emap.desc = c.getString(3);
			mEMapList.add(emap);
		}
		c.close();
		// Each reload starts a new decoding thread.
		new Thread()
		{
			public void run()
			{
				createBitmaps();
			}
		}.start();
	}

	private void getImageSize()
	{
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// A square screen counts as portrait.
		mIsPortrait = width <= height;
		if(mIsPortrait)
		{
			// A portrait width of 1080 gives (1080-48)/2 = 516 wide and 496 high; a landscape
			// width of 1920 gives (1920-48)/3 = 624 wide and 604 high.
			mWidth = (width - 48) / 2;
			mHeight = mWidth - 20;
		}
		else
		{
			mWidth = (width - 48) / 3;
			mHeight = mWidth - 20;
		}
	}
	
	private void setGridNum()
	{
		// Two columns in portrait and three in landscape, matching the divisor in getImageSize.
		if(mIsPortrait)
		{
			mGridView.setNumColumns(2);
		}
		else
		{
			mGridView.setNumColumns(3);
		}
	}
	
	private void InitUI(View v)
	{
		ImageView left = (ImageView)v.findViewById(R.id.title_left_image);
		left.setVisibility(ImageView.VISIBLE);
		left.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				UIUtility.showLeftMainMenu(EMapGridtFragment.this);
			}
		});
		TextView title_center = (TextView)v.findViewById(R.id.title_center);
		title_center.setText(R.string.fun_E_MAP);

		ImageView right = (ImageView)v.findViewById(R.id.title_right_image);
		right.setVisibility(ImageView.VISIBLE);
		right.setBackgroundResource(R.drawable.title_add_btn);
		right.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				openEmap(null);
			}
		});

		mGridView = (GridView)v.findViewById(R.id.emap_grid);
		mAdapter = new ImageAdapter(mActivity, R.layout.emap_grid_item);
		
		mGridView.setAdapter(mAdapter);
		setGridNum();

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id)
			{
				// Opens the tapped record for editing.
				openEmap(mEMapList.get(position));
			}
		});

		mGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id)
					{
						showDeleteDialog(position);
						// Returning true consumes the long press.
						return true;
					}
				});

		mImageView = (TextView)v.findViewById(R.id.photo_grid_background);
		// The grid is hidden only when the list is empty; otherwise the layout's default
		// visibility stands.
		if (mEMapList.isEmpty())
		{
			mImageView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		}
	}
	
	private void showDeleteDialog(final int position)
	{
		new AlertDialog.Builder(mActivity).setTitle(R.string.common_msg_title)
				.setMessage(R.string.common_msg_del_confirm)
				.setPositiveButton(R.string.common_confirm,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,int which)
							{
								// On confirm it deletes the image file if present, recycles the
								// bitmap, removes the record from the list and deletes its table
								// row by id.
								int id = mEMapList.get(position).id;
								File file = new File(mEMapList.get(position).path);
								if (file.exists())
									file.delete();
								if(mEMapList.get(position).bitmap != null)
								{
									mEMapList.get(position).bitmap.recycle();
									mEMapList.get(position).bitmap = null;
								}
								mEMapList.remove(position);
								mDataBase.delete("emap", "id = ?",new String[] { String.valueOf(id) });
								mAdapter.notifyDataSetChanged();
								if(mEMapList.isEmpty())
								{
									mImageView.setVisibility(View.VISIBLE);
									mGridView.setVisibility(View.GONE);
								}
							}
						}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				}).show();
	}
	
	/**
	 * Called from onDestroy to close the database and recycle every thumbnail and the placeholder.
	 */
	private void clear()
	{
		if ((mDataBase != null) && (mDataBase.isOpen()))
		{
			mDataBase.close();
			mDataBase = null;
		}
		for(EMap map:mEMapList)
		{
			if(map.bitmap != null)
			{
				map.bitmap.recycle();
				map.bitmap = null;
			}
		}
		if(mTempBitmap != null)
		{
			mTempBitmap.recycle();
			mTempBitmap = null;
		}
			
	}

	/**
	 * A null record opens the manager with "add" true and no other extras. Otherwise it passes the
	 * record's fields and sets "add" to false.
	 */
	private void openEmap(EMap emap)
	{
		Intent i = new Intent();
		i.setClass(mActivity, EMapManagerActivity.class);
		i.putExtra("add", true);
		if (emap != null)
		{
			i.putExtra("id", emap.id);
			i.putExtra("name", emap.name);
			i.putExtra("path", emap.path);
			i.putExtra("desc", emap.desc);
			i.putExtra("add", false);
		}
		startActivityForResult(i, OPENEMAP);
		mActivity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}
	
	/**
	 * One row of the emap table plus its decoded thumbnail, which is null until decoding finishes.
	 */
	class EMap
	{
		public String desc;
		public int id;
		public String name;
		public String path;
		public Bitmap bitmap;
	}
}
