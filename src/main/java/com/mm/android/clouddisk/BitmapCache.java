/*
 * A process-wide cache of decoded bitmaps keyed by string, holding each bitmap only through a soft
 * reference so the garbage collector may reclaim it under memory pressure. The addBitmap overloads
 * decode an image from a file or stream, optionally scale it, and store it through addCacheBitmap.
 * getBitmap returns the stored bitmap, or null once it has been reclaimed. Each reference is
 * registered with the shared ReferenceQueue and carries its key, so every insertion first removes
 * map entries whose bitmaps were already collected.
 */
package com.mm.android.clouddisk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class BitmapCache {

	private Hashtable<String, MySoftRef> hashRefs;
	
	private ReferenceQueue<Bitmap> q;
	
	private static BitmapCache cache;

	/**
	 * Lazily creates the single shared instance on first call.
	 */
	public static BitmapCache getInstance(){
		
		if(cache == null){
			cache = new BitmapCache();	
		}
		
		return cache;
	}
	
	private BitmapCache(){
		
		hashRefs = new Hashtable<String, MySoftRef>();	
		q = new ReferenceQueue<Bitmap>();
	}
		
	/**
	 * Returns null both when the key was never added and when its bitmap has been reclaimed.
	 */
	public Bitmap getBitmap(String localPath){
		
		Bitmap bmp = null;		
		if(hashRefs.containsKey(localPath)){
			
			MySoftRef ref = hashRefs.get(localPath);
			bmp = ref.get();	
		}
		
		return bmp;
	}
	
	/**
	 * Unlike the other overloads, this one keeps an existing entry for the key instead of
	 * replacing it. Null bitmaps are ignored.
	 */
	public void addBitmap(String key,Bitmap bmp){
		
		if(bmp != null && !hashRefs.containsKey(key)){
			
			addCacheBitmap(bmp,key);		
		}
	}
	
	/**
	 * Decodes savePath at full size and caches it under localPath. Returns false only when
	 * opening, decoding or closing throws, so an undecodable file still returns true with nothing
	 * cached.
	 */
	public boolean addBitmap(String localPath,String savePath){
		
		boolean bret = true;
		try {
			
			FileInputStream ins = new FileInputStream(savePath);
			Bitmap bmp = BitmapFactory.decodeStream(ins);
			ins.close();
			
			if(bmp != null){
				addCacheBitmap(bmp,localPath);
			}
			
		} catch (Exception e1) {
			
			e1.printStackTrace();			
			bret = false;
		}
		
		return bret;		
	}
	
	public boolean addBitmap(String localPath,int widthMax,int heightMax){
		
		boolean bret = false;
		int minWidth = 50;
		
		InputStream in = Utils.getInputStream(localPath);
		if(in != null){
						
			try{
				
				Bitmap tmp = BitmapFactory.decodeStream(in);
				
				try {
					in.close();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
								
				Bitmap bmp;
				// Only widths above 50 trigger scaling. With heightMax -1 the aspect ratio is
				// kept, e.g. a 640x480 image with widthMax 320 gets height 480*320/640 = 240.
				if(widthMax > minWidth && tmp != null){
					
					int height;
					if(heightMax == -1){
						height = (tmp.getHeight() * widthMax)/tmp.getWidth();
					}else{
						height = heightMax;
					}
					
					bmp = Bitmap.createScaledBitmap(tmp, widthMax, height, false);
					
					//recycle tmp bitmap
					tmp.recycle();
				}else{
					
					bmp = tmp;
				}
				
				if(bmp != null){
					
					addCacheBitmap(bmp,localPath);
					
					bret = true;
				}
				
			}catch (OutOfMemoryError e) {
				
				// When memory runs out, every cached entry is dropped and the method still reports
				// true.
				clearAllCache();
				bret = true;
			}  					
		}
		
		return bret;
	}
	/**
	 * Uses the same scaling rule as the previous overload, but reads the file directly and stores
	 * the result under nameKey instead of the path. A missing file or failed decode returns false.
	 */
	public boolean addBitmap(String nameKey,String localPath,int widthMax,int heightMax){
		
		boolean bret = false;
		int minWidth = 50;
		
		Bitmap tmp = null;
		File file = new File(localPath);
		if(file.exists()){
										
			try{
				
				FileInputStream in = new FileInputStream(file);
				if(in != null){
					
					tmp = BitmapFactory.decodeStream(in);
					
					in.close();
				}
			}catch(FileNotFoundException fexp){
				fexp.printStackTrace();
			}catch(IOException exp){
				exp.printStackTrace();
			}
			
			Bitmap bmp;
			if(widthMax > minWidth && tmp != null){
				
				int height;
				if(heightMax == -1){
					height = (tmp.getHeight() * widthMax)/tmp.getWidth();
				}else{
					height = heightMax;
				}
				
				bmp = Bitmap.createScaledBitmap(tmp, widthMax, height, false);
				
				//recycle tmp bitmap
				tmp.recycle();
				
			}else{
				
				bmp = tmp;
			}
			
			if(bmp != null){
				
				addCacheBitmap(bmp, nameKey);
				
				bret = true;
			}					
		}
		
		return bret;
	}
	
	/**
	 * Decodes in two passes. The first reads only the dimensions. The second decodes with
	 * inSampleSize = outWidth / widthMax (e.g. 1920 / 200 = 9), so the full-size image is never
	 * held. The result is then scaled to exactly widthMax x heightMax, cached under localPath and
	 * saved through Utils.saveBitmapToSDCard under thumbKey. Returns false only when the file does
	 * not exist.
	 */
	public boolean addBitmap(String localPath,int widthMax,int heightMax,String thumbKey){
		
		boolean bret = true;
		File file = new File(localPath);
		if(file.exists()){
			
			BitmapFactory.Options option = new BitmapFactory.Options();
			
			try{
				
				FileInputStream in = new FileInputStream(file);
				
				option.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, BitmapFactory returns null and fills only outWidth
				// and outHeight, so bmp stays null unless the second decode succeeds.
				Bitmap bmp = BitmapFactory.decodeStream(in,null,option);
				
				if(option.outWidth > widthMax){
					option.inSampleSize = option.outWidth/widthMax;
				}
				
				option.inJustDecodeBounds = false;
				
				in.close();
				
				in = new FileInputStream(file);
				// A new stream was opened just above because the bounds pass consumed the first
				// one.
				Bitmap tmp = null;
				
				try{
					tmp = BitmapFactory.decodeStream(in,null,option);
					
					in.close();
					
					if(tmp != null){
						bmp = Bitmap.createScaledBitmap(tmp, widthMax, heightMax, false);
						tmp.recycle();
					}					
					
				}catch (OutOfMemoryError e) {					
					e.printStackTrace();
					
					clearAllCache();
				}  	
	
				if(bmp != null){
					
					addCacheBitmap(bmp,localPath);				
					Utils.saveBitmapToSDCard(bmp,thumbKey);									
				}
								
			}catch(Exception exp){
				
				exp.printStackTrace();
			}
			
		}else{
			
			bret = false;
		}
		
		return bret;
	}	
	/**
	 * Purges collected references, then drops every entry and asks the runtime to collect and
	 * finalize.
	 */
	public void clearAllCache(){
		
		cleanCache();
		hashRefs.clear();
		
		System.gc();
		System.runFinalization();
	}
	
	private void addCacheBitmap(Bitmap bmp,String localPath){
		
		cleanCache();
		
		MySoftRef ref = new MySoftRef(bmp,q,localPath);
		hashRefs.put(localPath, ref);		
	}
	
	private void cleanCache(){
			
		MySoftRef ref = null;
		// poll never blocks; it yields only references already enqueued after their bitmaps were
		// collected.
		while((ref = (MySoftRef) q.poll()) != null){
			
			hashRefs.remove(ref._key);
		}		
	}
	/**
	 * A soft reference that remembers its key, so cleanCache can find the map entry to remove.
	 */
	private class MySoftRef extends SoftReference<Bitmap>{
		
		private String _key = null;
		
		public MySoftRef(Bitmap bmp,ReferenceQueue<Bitmap> q,String key){
			super(bmp,q);
			
			_key = key;
		}
	}
}
