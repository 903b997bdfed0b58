package com.lorlerex.otetvgrhd.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorlerex.otetvgrhd.DebugHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper class that is used for saving/loading resourses to/from the device storage.
 *
 */
public class Cacher {

    /**
     * Combined with the device id into the MD5 signature kept as the last entry of every items
     * file.
     */
    public static final String SIG_SECRET = "SIG_SECRET_PLACEHOLDER";

    /**
     * Writes given item to the "fileName" cache file. If the file does not exists, it is created.
     * Values are overwritten in this case.
     * @param fileName the file for saving the item
     * @param item the string value
     * @return true for successful write, false otherwise.
     */
    public static boolean writeItems(Context context,String fileName,String item){
        return writeItems(context,fileName,item,false);
    }

    /**
     * Writes given item to the "fileName" cache file. If the file does not exists, it is created.
     * Values are overwritten unless append is true.
     * @param fileName the file for saving the item
     * @param item the string value
     * @return true for successful write, false otherwise.
     */
    public static boolean writeItems(Context context,String fileName,String item , boolean append){
        String [] l={item};
        return writeItems(context,fileName,l,append);
    }


    /**
     * Writes given items to the "fileName" cache file. If the file does not exists, it is created.
     * Values are overwritten in this case.
     * @param fileName the file for saving the items
     * @param items the string values
     * @return true for successful write, false otherwise.
     */
    public static boolean writeItems(Context context,String fileName,String []items){
        return writeItems(context,fileName,items,false);
    }


    /**
     * Writes given items to the "fileName" cache file. If the file does not exists, it is created.
     * Values are overwritten unless append is true. A device signature is stored as the last entry.
     * @param fileName the file for saving the items
     * @param items the string values
     * @return true for successful write, false otherwise.
     */
    public static boolean writeItems(Context context,String fileName,String []items, boolean append){
        // The signature ties the file to this device's id, so a file from another device fails
        // checkItem.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei=tm.getDeviceId();

        String [] fileEntries=null;
        if (append){
            // With append, a missing or unreadable file reads as null and the write starts from
            // the new items alone.
            fileEntries=(String[])readObjectFromFile(context,fileName);
        }

        String [] entries=null;
        if(fileEntries!=null){
            // keep the old entries without their signature, then add the new ones
            entries=new String[fileEntries.length+items.length];

            for(int i=0;i<fileEntries.length-1;i++){
                entries[i]=fileEntries[i];
            }
            for(int i=fileEntries.length-1;i<entries.length-1;i++){
                // At i = fileEntries.length-1 this reads items[0], which overwrites the old
                // signature slot.
                entries[i]=items[i-fileEntries.length+1];
            }

        }else{
            entries=new String[items.length+1];
            for(int i=0;i<entries.length-1;i++){
                entries[i]=items[i];
            }

        }
        // Both branches leave the last slot empty for the signature.
        entries[entries.length-1]= MD5.md5(imei+SIG_SECRET);

        return writeObjectToFile(context,entries,fileName);
    }

    public static boolean checkItem(Context context,String fileName,String item){
        String [] entries=( String [] ) readObjectFromFile(context,fileName);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei=tm.getDeviceId();

        // Entries are searched only when the last entry matches this device's signature; otherwise
        // the result is false. The signature entry itself is also compared.
        if(entries!=null && (MD5.md5(imei+SIG_SECRET).equals(entries[entries.length-1]))){
            for(int i=0;i<entries.length;i++){
                Log.d("NAPICHACHER:","items[i] : " + entries[i]);
                if(entries[i].equals(item))
                    return true;
            }
        }
        return false;
    }

    /**
     * Writes an object to the filesystem. If the file does not exists it is created.
     * As always, old values are overwritten if they exists.
     *
     * @param obj the object to write
     * @param fileName the filename to write the object into
     * @return true for successful write, false otherwise.
     */
    public static boolean writeObjectToFile(Context context,Object obj, String fileName){

        FileOutputStream fileOut;
        ObjectOutputStream out = null;
        boolean returnValue = true;

        try  {
            // MODE_PRIVATE replaces any existing file with the same name.
            fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            out = new ObjectOutputStream(fileOut);
            out.writeObject(obj);
            // The data is synced to storage before success is reported. A failure when closing
            // also makes the result false.
            fileOut.getFD().sync();

        } catch (IOException i) {

            i.printStackTrace();
            returnValue = false;
        } finally {
            //close the output stream in any case
            if (out != null){
                try {
                    out.close();
                } catch (IOException e) {

                    //oops at closing the stream
                    e.printStackTrace();
                    returnValue = false;

                }
            }
        }
        return returnValue;
    }

    /**
     * Reads an object from the filesystem. If the file does not exists, then null is returned.
     * If the contents of the file cannot be converted to the right type, null is also returned.
     *
     * @param fileName the filename to read the object from
     * @return the file contents, or null in case of error.
     */
    public static Object readObjectFromFile(Context context,String fileName){

        ObjectInputStream in = null;
        FileInputStream fileIn = null;
        Object returnValue = null;

        try {
            fileIn = context.getApplicationContext().openFileInput(fileName);
            in = new ObjectInputStream(fileIn);
            // IO and class errors are logged and return null, the same as a missing file.
            returnValue = in.readObject();

        } catch (FileNotFoundException e) {

            // file not found, null is returned

        } catch (IOException e) {

            e.printStackTrace();

        } catch (ClassNotFoundException e) {

            e.printStackTrace();

        } finally {

            // close the stream in any case, the file alone when its header could not be read
            if (in != null){

                try {
                    in.close();
                } catch (IOException e) {
                }
            } else if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                }
            }
        }

        return returnValue;
    }


    /**
     * Decodes a bitmap from the given file in the application's files directory.
     *
     * @param fileName the filename to read the bitmap from
     * @return the bitmap, or null if it cannot be decoded.
     */
    public static Bitmap readImageFromFile(Context context,String fileName){

       Bitmap bitmap=null;
        // BitmapFactory returns null for a missing or undecodable file.
        bitmap = BitmapFactory.decodeFile(context.getFilesDir().getAbsolutePath()+"/" + fileName);
        return bitmap;
    }

    public static Bitmap readImageFromFile(Context context,String fileName, int newWidth, int newHeight){
        final String fileNameFullPath=context.getFilesDir().getAbsolutePath()+"/" + fileName;
        return readImageFromFile(fileNameFullPath,newWidth,newHeight);
    }

	/*
	 * Removes files older than the given age whose names end with one of the given endings
	 * (all old files when no endings are given)
	 */
	public static void deleteOldFiles(Context context,long olderThan,String [] matchEnding){
		File [] list;

		// olderThan is in milliseconds and is compared against lastModified. A null matchEnding
		// deletes every old file.
		File fileDir = context.getFilesDir();
		long now = System.currentTimeMillis();

		if(fileDir.isDirectory()){
			list=fileDir.listFiles();

			Date d = new Date();
			DateFormat df = SimpleDateFormat.getDateTimeInstance();

			for(File f:list){
				// The age must be strictly greater than olderThan.
				if((now-f.lastModified()) > olderThan){
					String fileName=f.getName();

					if(matchEnding!=null){
						for(String matchSubstr:matchEnding){
							if(fileName.endsWith(matchSubstr)){
								d.setTime(f.lastModified());
								DebugHelper.d("DELETE File : "+f.getName() + " - created : " + f.lastModified() + " --> " + df.format(d));
								f.delete();
								// Stop at the first matching ending so each file is deleted only
								// once.
								break;
							}
						}
					}else{
						d.setTime(f.lastModified());
						DebugHelper.d("DELETE File : "+f.getName() + " - created : " + f.lastModified() + " --> " + df.format(d));
						f.delete();
					}


				}
			}
		}

	}
	// Reads an image and scales it; when only one dimension is given the aspect ratio is kept
	// and an image smaller than that dimension is returned as is
	public static Bitmap readImageFromFile(String fileStringNameFullPath, int newWidth, int newHeight){
		// The full-size image is always decoded first. When both sizes are nonzero, it is scaled
		// to exactly that size without keeping the aspect ratio.
		Bitmap bitmap=null;
		Bitmap resizedBitmap = null;

		//zero width and height means original image else scale
		if ((newWidth==0) && (newHeight==0))
			bitmap = BitmapFactory.decodeFile(fileStringNameFullPath);
		else {
			bitmap = BitmapFactory.decodeFile(fileStringNameFullPath);
			if(bitmap!= null){
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				if (height==0 ||width==0)
					return  bitmap;

				//when a width is passed scale respectively the height
				if (newWidth!=0 && newHeight==0){
					// if original is less than is not needed to scale
					if (width< newWidth)
						return bitmap;
					// 800x600 with newWidth 400 gives 400 / (800/600) = 300.
					newHeight = (int) (newWidth / ( (float)width/height));
				}
				else if (newWidth==0 && newHeight!=0){
					// if original is less than is not needed to scale
					if (height< newHeight)
						return bitmap;
					// 800x600 with newHeight 300 gives 800/600 * 300 = 400.
					newWidth = (int)((float)width/(float)height * newHeight );
				}

				resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
				// the same bitmap is returned when no scaling was needed
				if (resizedBitmap != bitmap)
					bitmap.recycle();
				bitmap=resizedBitmap;
			}
		}
		return bitmap;
	}


}
