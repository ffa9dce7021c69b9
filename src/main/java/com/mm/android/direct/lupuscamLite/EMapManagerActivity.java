/*
 * Marker positions are kept in Marker.x and Marker.y as fractions 0..1 of the drawn image. Screen
 * positions are recomputed from them through imageRect and place whenever the image, the layout
 * size or a drag changes. Loaded descriptions are shifted by +0.5 into that form, and save shifts
 * them back by -0.5. Saving first goes through a name dialog whose result triggers save, which
 * writes into devicechannel.db and finishes with RESULT_OK only when the write succeeded.
 */
package com.mm.android.direct.lupuscamLite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Adds ("add" true) or edits an e-map row of the emap table ("id", "name", "path", "desc" of the
 * row come in). The map image is chosen from the gallery and copied into the app's files; channels
 * are bound with DeviceListActivity (type "emap") and dragged into place on the map; a tapped
 * marker can be deleted. Saving asks for the name through DialogActivity (type 3) and writes the
 * row: desc = "channelId,x,y::channelId,x,y" with x,y the marker centre's offset from the image
 * centre in image sizes (-0.5..0.5), as EMapShowActivity reads it. RESULT_OK tells the caller that
 * the table changed.
 */
public class EMapManagerActivity extends Activity {
	/**
	 * Request codes for the gallery pick, the channel binding and the name dialog, told apart in
	 * onActivityResult.
	 */
	private static final int CHOOSEIMAGE = 100;
	private static final int ADDCHANNEL = 101;
	private static final int INPUTNAME = 102;

	private boolean mAdd;
	private int mId;
	private String mName;
	private String mPath;
	private Bitmap mBitmap;
	private FrameLayout mMapLayout;
	private ImageView mMapView;
	private ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	/**
	 * The marker last touched, drawn with the chosen icon; the delete button removes only this
	 * one.
	 */
	private Marker mSelected;

	/** A bound channel: its id, its centre relative to the image, and its icon. */
	private static class Marker {
		int channelId;
		double x;
		double y;
		ImageView view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emap_manager);
		Intent intent = getIntent();
		// With no extra the screen opens in add mode, and mId stays -1 until an insert succeeds.
		mAdd = intent.getBooleanExtra("add", true);
		mId = intent.getIntExtra("id", -1);
		mName = intent.getStringExtra("name");
		mPath = intent.getStringExtra("path");

		ResultScreen.initTitle(this, mName != null ? mName : getString(R.string.fun_E_MAP), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit(RESULT_CANCELED);
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBitmap == null) {
					Toast.makeText(EMapManagerActivity.this, R.string.emap_image_invalid, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent i = new Intent(EMapManagerActivity.this, DialogActivity.class);
				i.putExtra("type", 3);
				i.putExtra("name", mName);
				startActivityForResult(i, INPUTNAME);
			}
		});

		findViewById(R.id.emap_chooseBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, CHOOSEIMAGE);
			}
		});
		findViewById(R.id.emap_addBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBitmap == null) {
					Toast.makeText(EMapManagerActivity.this, R.string.emap_image_invalid, Toast.LENGTH_SHORT).show();
					return;
				}
				// The ids of channels already on the map go to the channel list as openChannels.
				ArrayList<Integer> bound = new ArrayList<Integer>();
				for (Marker m : mMarkers) {
					bound.add(m.channelId);
				}
				Intent i = new Intent(EMapManagerActivity.this, DeviceListActivity.class);
				i.putExtra("type", "emap");
				i.putIntegerArrayListExtra("openChannels", bound);
				startActivityForResult(i, ADDCHANNEL);
			}
		});
		findViewById(R.id.emap_deleteBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelected != null) {
					mMapLayout.removeView(mSelected.view);
					mMarkers.remove(mSelected);
					mSelected = null;
				}
			}
		});

		mMapLayout = (FrameLayout) findViewById(R.id.emap_layout);
		mMapView = new ImageView(this);
		mMapView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mMapLayout.addView(mMapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mMapLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				// Markers are placed again only when the layout's size changes, because imageRect
				// depends on its width and height; a pure move leaves them as they are.
				if (r - l != or - ol || b - t != ob - ot) {
					placeMarkers();
				}
			}
		});

		if (mPath != null) {
			setImage(mPath);
		}
		String desc = intent.getStringExtra("desc");
		if (desc != null && desc.length() > 0) {
			// Each entry "chanId,x,y" is split apart; "12,0.25,-0.1" becomes channel 12 at 0.75,
			// 0.4 of the image.
			for (String channel : desc.split("::")) {
				String[] e = channel.split(",");
				try {
					addMarker(Integer.parseInt(e[0]), Double.parseDouble(e[1]) + 0.5, Double.parseDouble(e[2]) + 0.5);
				} catch (RuntimeException ex) {
					// a malformed entry is dropped
				}
			}
		}
	}

	private void setImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first decode only fills outWidth and outHeight, because inJustDecodeBounds is set.
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Decoded at most about 2048 px on its longer side.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
			// A 5000 px side gives 5000, then 2500, then 1250, so the loop stops at inSampleSize
			// 4.
			options.inSampleSize <<= 1;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// An undecodable file keeps the previous image and path.
		if (bitmap == null) {
			Toast.makeText(this, R.string.emap_image_invalid, Toast.LENGTH_SHORT).show();
			return;
		}
		// The old bitmap is detached from the view before recycle, so the view never draws a
		// recycled bitmap.
		if (mBitmap != null) {
			mMapView.setImageBitmap(null);
			mBitmap.recycle();
		}
		mBitmap = bitmap;
		mPath = path;
		mMapView.setImageBitmap(bitmap);
		placeMarkers();
	}

	/** The image's drawn rectangle in the map layout: {left, top, width, height} (FIT_CENTER). */
	private float[] imageRect() {
		float w = mMapLayout.getWidth();
		float h = mMapLayout.getHeight();
		if (mBitmap == null || w == 0 || h == 0) {
			return null;
		}
		// FIT_CENTER math: a 1000x500 bitmap in an 800x800 layout scales by 0.8 to 800x400, giving
		// {0, 200, 800, 400}.
		float scale = Math.min(w / mBitmap.getWidth(), h / mBitmap.getHeight());
		float iw = mBitmap.getWidth() * scale;
		float ih = mBitmap.getHeight() * scale;
		return new float[] { (w - iw) / 2, (h - ih) / 2, iw, ih };
	}

	private void addMarker(int channelId, double x, double y) {
		final Marker marker = new Marker();
		marker.channelId = channelId;
		marker.x = x;
		marker.y = y;
		marker.view = new ImageView(this);
		marker.view.setImageResource(R.drawable.emap_bind_nor);
		marker.view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float[] rect = imageRect();
				if (rect == null) {
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					select(marker);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Event coordinates are relative to the marker, so adding its position gives
					// the finger's point in the layout; that point becomes the marker's centre.
					float cx = v.getX() + event.getX();
					float cy = v.getY() + event.getY();
					// Clamped to 0..1 so a marker cannot be dragged off the image; a finger 100 px
					// left of the image gives 0.
					marker.x = Math.max(0, Math.min(1, (cx - rect[0]) / rect[2]));
					marker.y = Math.max(0, Math.min(1, (cy - rect[1]) / rect[3]));
					place(marker, rect);
				}
				// Consuming the down event keeps the later MOVE events coming to this marker.
				return true;
			}
		});
		mMarkers.add(marker);
		mMapLayout.addView(marker.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Places the marker by the current rect; before the map layout is measured the rect is
		// null, and the layout-change listener places the marker later.
		place(marker, imageRect());
	}

	private void select(Marker marker) {
		if (mSelected != null) {
			mSelected.view.setImageResource(R.drawable.emap_bind_nor);
		}
		mSelected = marker;
		marker.view.setImageResource(R.drawable.emap_bind_chose);
	}

	private void placeMarkers() {
		float[] rect = imageRect();
		for (Marker m : mMarkers) {
			place(m, rect);
		}
	}

	private void place(Marker marker, float[] rect) {
		if (rect == null) {
			return;
		}
		View v = marker.view;
		// Converts the fraction to layout pixels and subtracts half the icon size, so the icon's
		// centre sits on the point; with rect {0, 200, 800, 400} and x 0.5, y 0.25, the centre
		// lands at 400, 300.
		v.setX((float) (rect[0] + marker.x * rect[2]) - v.getWidth() / 2f);
		v.setY((float) (rect[1] + marker.y * rect[3]) - v.getHeight() / 2f);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case CHOOSEIMAGE:
			// The content Uri is copied to a file first, because setImage decodes from a file
			// path.
			String path = copyImage(data.getData());
			if (path != null) {
				setImage(path);
			} else {
				Toast.makeText(this, R.string.emap_image_invalid, Toast.LENGTH_SHORT).show();
			}
			break;
		case ADDCHANNEL:
			int channelId = data.getIntExtra("channelId", -1);
			if (channelId != -1) {
				// A newly bound channel starts at the image centre.
				addMarker(channelId, 0.5, 0.5);
			}
			break;
		case INPUTNAME:
			// The name from the dialog replaces mName before the row is written.
			mName = data.getStringExtra("emapName");
			save();
			break;
		default:
			break;
		}
	}

	/** Copies the chosen picture into files/emap/ so the row keeps a readable file path. */
	private String copyImage(Uri uri) {
		if (uri == null) {
			return null;
		}
		File dir = new File(getFilesDir(), "emap");
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".img");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			// Loops until read stops returning bytes, writing only the n bytes that each read
			// filled.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void save() {
		StringBuilder desc = new StringBuilder();
		for (Marker m : mMarkers) {
			if (desc.length() > 0) {
				desc.append("::");
			}
			// Locale.US keeps a dot as the decimal separator, which Double.parseDouble in onCreate
			// needs; %f writes six decimals, as in "12,0.250000,-0.100000".
			desc.append(String.format(Locale.US, "%d,%f,%f", m.channelId, m.x - 0.5, m.y - 0.5));
		}
		ContentValues values = new ContentValues();
		values.put("name", mName);
		values.put("path", mPath);
		values.put("desc", desc.toString());
		boolean ok;
		// Opens devicechannel.db itself rather than through DBHelper, and closes it in finally.
		SQLiteDatabase db = openOrCreateDatabase("devicechannel.db", MODE_PRIVATE, null);
		try {
			if (mAdd) {
				long id = db.insert("emap", null, values);
				// insert returns -1 on failure; an update counts as success only if it changed at
				// least one row.
				ok = id != -1;
				if (ok) {
					mId = (int) id;
					mAdd = false;
				}
			} else {
				ok = db.update("emap", values, "id = ?", new String[] { String.valueOf(mId) }) > 0;
			}
		} finally {
			db.close();
		}
		// On failure the screen stays open, so the user can save again.
		Toast.makeText(this, ok ? R.string.emap_save_success : R.string.emap_save_failed, Toast.LENGTH_SHORT).show();
		if (ok) {
			exit(RESULT_OK);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with RESULT_CANCELED, as the title's back button does, so the caller is
		// not told of a change.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit(RESULT_CANCELED);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exit(int result) {
		setResult(result);
		finish();
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}

	@Override
	protected void onDestroy() {
		// The bitmap is detached before it is recycled, the same order setImage uses for a
		// replaced one.
		mMapView.setImageBitmap(null);
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		super.onDestroy();
	}
}
