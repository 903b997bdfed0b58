/*
 * Returns bitmaps by key, first from a memory cache and then from a file in the app files
 * directory. Otherwise it schedules a download on a five-thread pool and hands back a placeholder
 * decoded from a resource, or null when that resource id is 0. A finished download is decoded from
 * its file into the memory cache, after which postDownload runs. The object must not be used after
 * destroy.
 */
package com.lorlerex.otetvgrhd.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorlerex.otetvgrhd.DebugHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader{ 
       private MemoryCache memoryCache; 
       private Context context;
       private ExecutorService executorService; 
       private int emptyBitmapResource;
       
       static final int THREAD_POOL_SIZE=5; 

       
       public BitmapLoader(Context context, int emptyBitmapResource){ 
                memoryCache=new MemoryCache();
                this.context=context;
                this.emptyBitmapResource=emptyBitmapResource;
        		// Caps the memory cache at a tenth of the heap limit; memoryCache must already
        		// exist at this point.
        		setMemoryCacheLimit(0.1f);
                executorService=Executors.newFixedThreadPool(THREAD_POOL_SIZE);
                
       } 
       
       public void destroy(){
    	   context = null;
    	   memoryCache.clear();
    	   memoryCache=null;
   		executorService.shutdownNow();
    	   executorService=null;
       }
       
       public void cancel() {
    	      	   
   		// Interrupts running downloads and drops queued ones; the pool then rejects further
   		// submissions, so this loader cannot download again.
   		executorService.shutdownNow();
       }
       
       
       
       
       // 1. Get the bitmap by key from memory, if not available
       // 2. check file system
       // 3. if not availabe, download it async
       // 4. when it is downloaded, the memory cache is updated.
       // 5. If the bitmap is found on the file system, the memory cache is also
       //	updated
       
       public Bitmap getBitmap(String url,String key,Runnable postDownload) {
    	      Bitmap bitmap = memoryCache.get(key);
    	      if (bitmap == null) { 
    	    	  bitmap = Cacher.readImageFromFile(context, key);
    	    	  if (bitmap != null) {
    	    		// Promotes a disk hit to memory so the next call skips file decoding.
    	    		memoryCache.put(key, bitmap);
    	    	  }
    	    	  else {
    	    		  queueDownload(url,key,postDownload); 
    	    		  // The placeholder is decoded anew on each miss, not cached.
    	    		  if (emptyBitmapResource != 0)
    	    			  bitmap = BitmapFactory.decodeResource(context.getResources(), emptyBitmapResource);
    	    		  else
    	    			  bitmap = null;
    	    	  }
    	      } 
    	      return bitmap; 
       } 
       
       public void setMemoryCacheLimit(float percentage) {
    	      if (percentage >= 1 || percentage < 0)
    	    	  percentage = 0.2f;
    	      
    	      Runtime rt = Runtime.getRuntime();
    	      long mem = rt.maxMemory();

    	      // Example: a 64 MB heap limit at 0.1 gives 6,710,886 bytes; an out-of-range
    	      // percentage such as 1.5 falls back to 0.2.
    	      long cacheMemory = (long) (mem * percentage);

    	      memoryCache.setLimit(cacheMemory);
       }
       
       
       
       
       
       
       

       
       public void queueDownload(String url,String key,Runnable postDownload){ 
    	   
    	   Runnable asyncDownloader = new Runnable() {

	       	@Override
				public void run() {
	       		try {
						HttpClientHelper.downloadImage(url, context, key);
						// Reads back the file the download wrote under key, so only an image that
						// decodes is cached.
						Bitmap bitmap = Cacher.readImageFromFile(context, key);
						if (bitmap != null) {
							memoryCache.put(key, bitmap);
							// postDownload runs on the pool thread, not the caller's, and only
							// after a successful decode.
							if(postDownload!=null)
								postDownload.run();
						}
						else {
							DebugHelper.d("Error on bitmap download");
						}
				} catch (Exception e) {
				}
					
	       	}
	       };
	       
	       
               executorService.submit(asyncDownloader); 
       } 
       
      
}
