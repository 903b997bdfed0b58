/*
 * Represents an offer, either parsed from JSON or created from an id alone. It carries a title,
 * description, image and thumbnail names, and an end time in seconds. The button text and URL come
 * from an optional nested "action" object. isValid checks the end time against a millisecond
 * clock, and the cache file name separates satellite from IPTV as Banner does.
 */
package com.lorlerex.otetvgrhd.model;

import com.lorlerex.otetvgrhd.utils.JsonHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class Offer implements Serializable {

	private static final long serialVersionUID = 780386051013453670L;
	public static final String IMAGE_NAME_PREFIX = "offer_";
	private int id;
	private String title;
	private String description;
	private long end;
	private String imageUrl;
	private String thumbUrl;
	private String actionUrl;
	private String actionText;
	private boolean isSat = false;

	/**
	 * Only the id and isSat are set. With end left at 0, isValid is false for any now of 1000 ms
	 * or more.
	 */
	public Offer(int offerId, int cinemaOnDemandProgramType) {
		this.id = offerId;
		// program type 2 is satellite
		this.isSat = cinemaOnDemandProgramType == UserPreferences.PROGRAM_SAT;
	}

	/**
	 * parseJson does not touch isSat, so isSat is assigned after parsing and keeps the value set
	 * here.
	 */
	public Offer(final JsonElement jsonElement, int cinemaOnDemandProgramType) {
		parseJson(jsonElement.getAsJsonObject());
		this.isSat = cinemaOnDemandProgramType == UserPreferences.PROGRAM_SAT;
	}

	public void parseJson(final JsonObject jsonObject) {
		this.id = JsonHelper.getPrimitiveJsonIntValue(jsonObject, "id");
		this.title = JsonHelper.getPrimitiveJsonStringValue(jsonObject, "title");
		this.description = JsonHelper.getPrimitiveJsonStringValue(jsonObject, "desc");
		this.thumbUrl = JsonHelper.getPrimitiveJsonStringValue(jsonObject, "thumb");
		this.imageUrl = JsonHelper.getPrimitiveJsonStringValue(jsonObject, "image");
		this.end = JsonHelper.getPrimitiveJsonLongValue(jsonObject, "end");

		// Without an "action" object, actionText and actionUrl keep their previous values, which
		// are null on a new Offer.
		final JsonObject action = JsonHelper.getJsonObject(jsonObject, "action");
		if (action != null) {
			this.actionText = JsonHelper.getPrimitiveJsonStringValue(action, "button_text");
			this.actionUrl = JsonHelper.getPrimitiveJsonStringValue(action, "url");
		}
	}

	/**
	 * now is in milliseconds and truncated to seconds. With end = 1000, now = 1,000,999 gives 1000
	 * and is valid, but now = 1,001,000 gives 1001 and is not.
	 */
	public boolean isValid(final long now) {
		final long nowSeconds = now / 1000;
		return end >= nowSeconds;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public long getEnd() {
		return end;
	}

	public String getActionText() {
		return actionText;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setEnd(final long end) {
		this.end = end;
	}

	public void setActionText(final String actionText) {
		this.actionText = actionText;
	}

	public String getThumbUrl() {
		// Thumbnail and image names share the same base prefix; null when the name was not parsed.
		return thumbUrl != null ? "http://images.example/widgets/" + thumbUrl : null;
	}

	public String getImageUrl() {
		return imageUrl != null ? "http://images.example/widgets/" + imageUrl : null;
	}

	/**
	 * Returned as parsed, with no base prefix added, unlike the image URLs.
	 */
	public String getActionUrl() {
		return actionUrl;
	}

	/**
	 * For example id 7 on IPTV gives "offer_7_iptv.jpg".
	 */
	public String getCachedImageFileName() {
		return IMAGE_NAME_PREFIX + id + (isSat ? "_sat" : "_iptv") + ".jpg";
	}

}
