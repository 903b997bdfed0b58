package com.lorlerex.otetvgrhd.model;

import com.lorlerex.otetvgrhd.OteTvApplication;
import com.lorlerex.otetvgrhd.utils.JsonHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class Suggestion implements Serializable {
    public static final String IMAGE_NAME_PREFIX = "suggestion_";

    private static final long serialVersionUID = 7046351142619717879L;
    private int id;                    // suggestion id
    private String title;            // title
    private String subtitle;        // sub-title
    private String description;        // description
    private String thumbUrl;        // url for online retrieving of the thumb image
    private String imageUrl;        // url for online retrieving of the image
    private long end;                // end
    /**
     * These -1 defaults survive only with the (id, movieType) constructor; parseJson overwrites
     * them.
     */
    private int channelId = -1;    // channel id
    private int progId = -1;        // prog id

    private boolean isSat;            // if this suggestion regards Satellite

    /**
     * movieType 2 marks satellite. Any other value is treated as IPTV in the cached file name.
     */
    public Suggestion(int id, int movieType) {
        super();
        this.id = id;
        // program type 2 is Satellite
        isSat = movieType == UserPreferences.PROGRAM_SAT;
    }

    public Suggestion(JsonElement jsonElement, int movieType) {
        super();
        // isSat is set after parsing, and parseJson never changes it.
        parseJson(jsonElement.getAsJsonObject());
        // program type 2 is Satellite
        isSat = movieType == UserPreferences.PROGRAM_SAT;
    }

    public void parseJson(JsonObject jobj) {
        id = JsonHelper.getPrimitiveJsonIntValue(jobj, "id");

        title = JsonHelper.getPrimitiveJsonStringValue(jobj, "title");
        subtitle = JsonHelper.getPrimitiveJsonStringValue(jobj, "subtitle");
        description = JsonHelper.getPrimitiveJsonStringValue(jobj, "desc");
        thumbUrl = JsonHelper.getPrimitiveJsonStringValue(jobj, "thumb");
        imageUrl = JsonHelper.getPrimitiveJsonStringValue(jobj, "image");

        end = JsonHelper.getPrimitiveJsonLongValue(jobj, "end");

        channelId = JsonHelper.getPrimitiveJsonIntValue(jobj, "channel");
        progId = JsonHelper.getPrimitiveJsonIntValue(jobj, "progid");
    }

    public String getThumbUrl() {
        // Relative paths are resolved against a fixed base; null when the JSON had none.
        return thumbUrl != null ? "http://media.example/widgets/otetv/" + thumbUrl : null;
    }

    public String getImageUrl() {
        return imageUrl != null ? "http://media.example/widgets/otetv/" + imageUrl : null;
    }

    /**
     * The caching file name of the image that has been downloaded.
     *
     * @return the caching file name of the image that has been downloaded.
     */
    public String getCachedImageFileName() {
        // Never null, even without an image: id 7 on satellite gives "suggestion_7_sat.jpg".
        return IMAGE_NAME_PREFIX + id + (isSat ? "_sat" : "_iptv") + ".jpg";
    }

    /**
     * Return the data for the button launch of the suggestion.
     *
     * @param app The application context to be able to retrieve the proper channel.
     * @return Any of the {@link Channel} or {@link Program} objects.
     */
    public Object getButtonData(OteTvApplication app) {
        Object data = null;
        // A channel takes precedence over a program, and 0 means not set. The Program built below
        // carries only its id, with every other field at its default.
        if (channelId != 0) {
            data = app.getModel().getChannelById(channelId);
        } else if (progId != 0) {
            data = new Program(progId);    // only the id of the program is set
        }
        return data;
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

    public String getSubtitle() {
        return subtitle;
    }

    public long getEnd() {
        return end;
    }
}
