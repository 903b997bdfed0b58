/*
 * Loads images into ImageViews off the UI thread, trying an in-memory cache first, then a file
 * cache, then a download. displayImage records the latest URL asked for each view in imageViews.
 * It then either shows a cached bitmap at once or queues a PhotosLoader on a fixed pool of five
 * threads while a placeholder is shown. The loader fetches through getBitmap, stores the result in
 * memoryCache and posts a BitmapDisplayer, plus any listener call, to the UI thread of the view's
 * activity. imageViewReused compares a request with the view's latest URL, so a view rebound to
 * another URL never receives an older image. After destroy the pool is shut down and the loader
 * takes no more work.
 */
package com.lorlerex.otetvgrhd.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.TintContextWrapper;
import android.widget.ImageView;

import com.lorlerex.otetvgrhd.DebugHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	/**
	 * Shared by every pool thread; the constructor limits it to a tenth of the maximum heap.
	 */
	private MemoryCache memoryCache = new MemoryCache();
	private FileCache fileCache;
	/**
	 * Weak keys let views be collected while a load is pending; the map is synchronized because
	 * pool threads read it while the caller's thread writes it.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executorService;
	private int defaultIconResourceId;
	final static int THREAD_POOL_SIZE=5;

	interface PhotosLoadListener{
		void onLoadFinished(ImageView imageView, Bitmap bitmap);
	}

	public ImageLoader(Context context, int defaultIconId, String cachingImageNamePrefix){
		fileCache = new FileCache(context, cachingImageNamePrefix);
		executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		defaultIconResourceId = defaultIconId;
		// For example, a 256 MB maximum heap gives a memory cache limit of about 25.6 MB.
		setMemoryCacheLimit(0.1f);
	}

	public void displayImage(String url, ImageView imageView, String id, PhotosLoadListener photosLoadListener, boolean useImageViewSize)
	{
		// The null URL is still stored for the view, so imageViewReused sees a null tag and any
		// load pending for this view is dropped.
		if ( (url == null) && (defaultIconResourceId >= 0) )
		{
			imageView.setImageResource(defaultIconResourceId);
			imageViews.put(imageView, url);
		}
		else
		{
			imageViews.put(imageView, url);
			Bitmap bitmap = memoryCache.get(url);
			if(bitmap != null) {
				imageView.setImageBitmap(bitmap);
				if (photosLoadListener != null){
					photosLoadListener.onLoadFinished(imageView, bitmap);
				}
			}
			else
			{
				// useImageViewSize only takes effect when a listener is given; the listener-less
				// path always queues a full-size load.
				if (photosLoadListener == null){
					queuePhoto(url, imageView, id);
				} else{
					PhotoToLoad p=new PhotoToLoad(url, imageView, id);
					PhotosLoader photosLoader = new PhotosLoader(p, useImageViewSize);
					photosLoader.setPhotosLoadListener(photosLoadListener);
					queuePhoto(photosLoader);
				}
				// The placeholder shows until the load finishes; an id of 0 clears the view
				// instead.
				if (defaultIconResourceId>0){
					imageView.setImageResource(defaultIconResourceId);
				} else{
					imageView.setImageBitmap(null);
				}
			}
		}
	}

	public void displayImage(String url, ImageView imageView, String id){
		displayImage(url,imageView, id, null, false);
	}

	private void queuePhoto(String url, ImageView imageView, String id)
	{
		PhotoToLoad p=new PhotoToLoad(url, imageView, id);
		executorService.submit(new PhotosLoader(p, false));
	}

	private void queuePhoto(PhotosLoader photosLoader){
		executorService.submit(photosLoader);
	}

	/**
	 * Width or height 0 means a full-size decode. The cache file is found by id when one is given,
	 * so different URLs with the same id share one file. A fresh file is decoded directly;
	 * otherwise the image is downloaded into that file and decoded from it. Any exception gives
	 * null.
	 */
	public Bitmap getBitmap(String url, String id, int width, int height) 
	{
		File f = null;
		if (id == null) {
			f = fileCache.getFile(url);
		}else {
			f = fileCache.getFileFromId(id);
		}

		//from SD cache, if not older than 3 days
		Bitmap b = (f!=null && f.exists() && (System.currentTimeMillis() - f.lastModified() <= FileCache.REFRESH_LIMIT)) ? decodeFile(f,width,height) : null;
		if(b!=null)
			return b;
		//from web
		try {
			Bitmap bitmap=null;
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
			// Both connect and read give up after 30 seconds.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is=conn.getInputStream();
			// The download overwrites the cache file and is then decoded from disk, so the cached
			// copy is what gets shown. Both streams and the connection are closed, even on failure.
			try {
				OutputStream os = new FileOutputStream(f);
				try {
					Utils.CopyStream(is, os);
				} finally {
					os.close();
				}
			} finally {
				is.close();
				conn.disconnect();
			}
			bitmap = decodeFile(f,width,height);			     
			return bitmap;
		} catch (Exception ex){
			DebugHelper.d("Got out of Memory");
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * If either size is 0, the whole image is decoded; otherwise decoding is delegated to sampled
	 * decoding for the requested size. An IOException yields null.
	 */
	public static Bitmap decodeFile(File f,int width, int height)
	{
		Bitmap bitmap=null;
		try 
		{
			if ( (width==0) || (height ==0) ){
				//no scaling here get full size  image
				FileInputStream stream = new FileInputStream(f);
				bitmap=BitmapFactory.decodeStream(stream);
				stream.close();
			} else{
				//We can scale down the image
				DebugHelper.d("Get bitmap w="+width+", h="+height);
				bitmap = BitmapUtilities.decodeSampledBitmapFromFile(f, width, height);
			}
		} 
		catch (IOException e) {}
		return bitmap;
	}
	
	/**
	 * Example: a view asks for A, then for B; A's loader finds tag B and returns true, so A's
	 * bitmap is not shown there. A null tag also counts as reused.
	 */
	boolean imageViewReused(PhotoToLoad photoToLoad)
	{
		ImageView view = photoToLoad.imageView;
		String tag = imageViews.get(view);
		return ( (tag==null) || (!tag.equals(photoToLoad.url) )) ;
	}

	public class PhotosLoader implements Runnable {
		PhotoToLoad photoToLoad;
		PhotosLoadListener photosLoadListener;
		boolean useImageViewSize; 
		PhotosLoader(PhotoToLoad photoToLoad, boolean useImageViewSize)
		{
			this.photoToLoad=photoToLoad;
			this.useImageViewSize=useImageViewSize;
		}

		@Override
		public void run()
		{
			// Skips the download entirely when the view has already moved on.
			if(imageViewReused(photoToLoad))
				return;
			// A view that is not laid out yet reports 0, which decodeFile treats as full size.
			int bitmapW=0,bitmapH=0;
			if (useImageViewSize){
				bitmapW = photoToLoad.imageView.getWidth();
				bitmapH = photoToLoad.imageView.getHeight();
			}
			memoryCache.checkSize();
			final Bitmap bmp = getBitmap(photoToLoad.url, photoToLoad.id, bitmapW, bitmapH);
			// Caching happens before the second reuse check, so a later request for the same URL
			// can be served from memory even if this view has moved on.
			memoryCache.put(photoToLoad.url, bmp);
			if(imageViewReused(photoToLoad))
				return;

			BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
			// The view's context must be an Activity, possibly wrapped in a TintContextWrapper,
			// which is unwrapped first; the cast relies on this.
			Context context = photoToLoad.imageView.getContext();
			Activity activity;
			if (context instanceof TintContextWrapper){
				activity = (Activity)((TintContextWrapper)context).getBaseContext();
			} else {
				activity = (Activity)context;
			}
			activity.runOnUiThread(bd);
			// Posted after the displayer, so it runs after it on the UI thread, and it runs even
			// when the displayer skipped a reused view.
			if (photosLoadListener!= null){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						photosLoadListener.onLoadFinished(photoToLoad.imageView, bmp);
					}
				});
			}
		}
		public void setPhotosLoadListener(PhotosLoadListener photosLoadListener){
			this.photosLoadListener = photosLoadListener;
		}
	}

	/**
	 * Runs on the UI thread and checks reuse again, because the view can be rebound between the
	 * post and this run.
	 */
	class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		PhotoToLoad photoToLoad;

		public BitmapDisplayer(Bitmap b, PhotoToLoad p)
		{
			bitmap=b;
			photoToLoad=p;
		}

		public void run()
		{
			if(imageViewReused(photoToLoad))
				return;
			if(bitmap!=null)
			{
				photoToLoad.imageView.setImageBitmap(bitmap);
			}
			else
			{
				// With a null bitmap and a negative id, the view is left unchanged.
				if (defaultIconResourceId >= 0)
					photoToLoad.imageView.setImageResource(defaultIconResourceId);
			}
		}
	}

	/**
	 * shutdownNow interrupts loads in progress; later displayImage calls that need a load would
	 * submit to a stopped pool.
	 */
	public void destroy() 
	{
		imageViews.clear();
		memoryCache.clear();
		if (executorService != null){
			executorService.shutdownNow();	
		}
	}

	/**
	 * One request: the URL, the optional cache id and the target view.
	 */
	private class PhotoToLoad
	{
		public String url;
		public String id;
		ImageView imageView;

		PhotoToLoad(String url, ImageView imageView, String id)
		{
			this.url=url;
			this.imageView=imageView;
			this.id=id;
		}
	}

	/**
	 * Fractions outside [0, 1) fall back to 0.2; for example, 1.5 becomes 0.2, while 0 is kept and
	 * gives a limit of 0.
	 */
	public void setMemoryCacheLimit(float amount){
		if ( (amount >= 1.0f) || (amount<0) ){
			amount = 0.2f;
		}
		long size = (long)( amount * Runtime.getRuntime().maxMemory());
		memoryCache.setLimit(size);
	}
}
