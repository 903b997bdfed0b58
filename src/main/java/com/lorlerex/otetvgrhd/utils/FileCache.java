/*
 * Maps image ids or URLs to files in a cache directory, naming each file with a fixed prefix. It
 * makes sure the directory holds a .nomedia marker so the Android media scanner skips it. The
 * directory is on external storage when that is mounted and otherwise the app cache directory; the
 * two-argument constructor uses the app files directory instead. Lookups only build File paths,
 * and callers do the reading and writing.
 */
package com.lorlerex.otetvgrhd.utils;

import android.content.Context;
import android.os.Environment;

import com.lorlerex.otetvgrhd.DebugHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileCache {
    
    private File cacheDir;
    private String cachingImageNamePrefix;
    
    /**
     * Three days in milliseconds: 1000*60*60*24*3 = 259,200,000, which fits in int before widening
     * to long.
     */
    public final static long REFRESH_LIMIT=1000*60*60*24*3;
    
    public FileCache(Context context,String cacheDirName,String cachingImageNamePrefix){
        cacheDir=getStorageDirectory(context, cacheDirName);
        this.cachingImageNamePrefix=cachingImageNamePrefix;
        
        checkIfNoMediaExists();
    }
    
    public FileCache(Context context, String cachingImageNamePrefix){
        cacheDir=context.getApplicationContext().getFilesDir();
        this.cachingImageNamePrefix=cachingImageNamePrefix;
        checkIfNoMediaExists();
     
    }
    
    private void checkIfNoMediaExists(){
    	boolean mediaExists=false;
    	// list returns null when the directory is missing or unreadable, and that counts as no
    	// marker.
    	String []files=cacheDir.list();
    	if (files!=null){
    		for (String name:files){
    			if (name.equals(".nomedia")){
    				mediaExists=true;
    				break;
    			}
    		}
    	}
    	
    	if (!mediaExists){
    		//create no media file
    		DebugHelper.d("Creating no media file");
    		File f = new File(cacheDir,".nomedia");
    		FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(f);
	    		OutputStreamWriter osw = new OutputStreamWriter(fOut);
				// The content does not matter; only the file's presence does.
				osw.write(" ");
				osw.flush();
				osw.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed write still closes the file.
				try {
					if (fOut != null)
						fOut.close();
				} catch (IOException closeException) {
				}
			}
    	}
    	
    	
    }
    
    public static File getStorageDirectory(Context context, String cacheDirName){
        File cacheDirTemp;
        
        //if sd card exists, cache there
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            cacheDirTemp=new File(Environment.getExternalStorageDirectory(), cacheDirName);
            
        }else{
            cacheDirTemp=context.getCacheDir();
        }
        
        // Creates the directory and any missing parents so later file writes have a place to go.
        if (!cacheDirTemp.exists()){
            cacheDirTemp.mkdirs();
        }
        
        return cacheDirTemp;
    }
    
    public File getFileFromId(String id){
        // images are identified by prefix + id + ".png"
    	File f = null;
        // Example: prefix "logo_" and id "42" give logo_42.png; the File is returned whether or
        // not it exists.
        String filename = cachingImageNamePrefix+id + ".png";
        if(filename == null)
             f = null;
         else{
        	 f = new File(cacheDir, filename);
	        if(f.exists()){
		         if((System.currentTimeMillis()-f.lastModified())>REFRESH_LIMIT){
		         }
	        } 
         }
     
     return f;
    }
    
    public File getFile(String url){
        // the file name is extracted by removing the url's path
        String filename=extractFileNameFromUrl(url);
            if(filename == null)
                return null;
            File f = new File(cacheDir, filename);
            return f;
        
    }
    
    public void clear(){
        // Deletes every file, including .nomedia, which is only recreated when a new FileCache is
        // constructed; listFiles gives null for a missing directory.
        File[] files=cacheDir.listFiles();
        if(files==null)
            return;
        for(File f:files)
            f.delete();
    }

    public String extractFileNameFromUrl(String url){
    	String result=null;
        int lastIndexOf = url.lastIndexOf("/");
        if (lastIndexOf!=-1){
            try{
                result = cachingImageNamePrefix+url.substring(lastIndexOf+1);
            }catch(IndexOutOfBoundsException e){
                e.printStackTrace();
            }
               
        }

        return result;
    }
}
