/*
 * Describes a promotional banner parsed from JSON, with an action string and optional suggestion
 * and offer ids. getImageAsyncTask builds an AsyncTask but does not start it, and the caller must
 * execute it. In the background the task reads the bitmap from a cache file named from the id and
 * the satellite/IPTV flag, downloads it only on a miss, and then reads the cache again. On the UI
 * thread it shows the bitmap and tags the view with this banner.
 */
package com.lorlerex.otetvgrhd.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.lorlerex.otetvgrhd.utils.Cacher;
import com.lorlerex.otetvgrhd.utils.HttpClientHelper;
import com.lorlerex.otetvgrhd.utils.JsonHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class Banner implements Serializable {

	private static final long serialVersionUID = -3893039198697881175L;
	public static final String IMAGE_NAME_PREFIX = "banner_";
	private String action;
	private String image;
	private int id;
	private int suggestionId;
	private int offerId;
	/**
	 * Set from the program type passed to the constructor, so satellite and IPTV banners with the
	 * same id go to different cache files.
	 */
	private boolean isSat;


	/**
	 * A null or non-object element leaves every field at its default: image stays null, so
	 * getImageAsyncTask returns null, and isSat stays false.
	 */
	public Banner(JsonElement je, int cinemaOnDemandProgramType) {
		if (je != null && je.isJsonObject()) {
			parseJson(je.getAsJsonObject());
			// program type 2 is satellite
			this.isSat = cinemaOnDemandProgramType == UserPreferences.PROGRAM_SAT;
		}
	}

	public void parseJson(JsonObject jsonObject) {
		this.id = JsonHelper.getPrimitiveJsonIntValue(jsonObject, "id");
		this.action = JsonHelper.getPrimitiveJsonStringValue(jsonObject, "action");
		this.image = JsonHelper.getPrimitiveJsonStringValue(jsonObject, "image");
		this.suggestionId = JsonHelper.getPrimitiveJsonIntValue(jsonObject, "suggestionid");
		this.offerId = JsonHelper.getPrimitiveJsonIntValue(jsonObject, "offerid");

	}

	/**
	 * The stored image is a relative name; null when none was parsed.
	 */
	public String getImageUrl() {
		return image != null ? "http://images.example/widgets/" + image : null;
	}

	public String getAction() {
		return action;
	}

	/**
	 * For example id 12 gives "banner_12_sat.jpg" for satellite and "banner_12_iptv.jpg"
	 * otherwise.
	 */
	public String getCachedImageFileName() {
		return IMAGE_NAME_PREFIX + id + (isSat ? "_sat" : "_iptv") + ".jpg";
	}

	/**
	 * Returns null when there is no image name or no view.
	 */
	public AsyncTask<Void, Void, Bitmap> getImageAsyncTask(final Context context, final ImageView imageView, final int screenWidth) {
		AsyncTask<Void, Void, Bitmap> task = null;
		if (image != null && imageView != null) {
			final String imageUrl = getImageUrl();
			task = new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					// The bitmap always comes from the cache file, decoded against screenWidth, so
					// a fresh download is written first and then read back the same way.
					String cachedImageFileName = getCachedImageFileName();
					Bitmap bitmap = Cacher.readImageFromFile(context, cachedImageFileName, screenWidth, 0);
					if (bitmap == null) {
						try {
							HttpClientHelper.downloadImage(imageUrl, context, cachedImageFileName);
							bitmap = Cacher.readImageFromFile(context, cachedImageFileName, screenWidth, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					return bitmap;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null) {
						imageView.setImageBitmap(result);
						// The view carries this banner in its tag only while it shows the banner's
						// image.
						imageView.setTag(Banner.this);
					} else {
						imageView.setTag(null);
					}

				}
			};

		}

		return task;
	}

	/**
	 * A nonzero id marks the banner as a suggestion; isOffer uses the same rule for offers.
	 */
	public boolean isSuggestion() {
		return suggestionId != 0;
	}

	public boolean isOffer() {
		return offerId != 0;
	}

	public int getSuggestionId() {
		return suggestionId;
	}

	public int getOfferId() {
		return offerId;
	}
}
