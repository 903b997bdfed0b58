/*
 * Shows one pop-up dialog that can present a program reminder, an offer, a suggestion or a plain
 * message. Each setter clears the shared notification_wrapper container and inflates its own
 * layout into it, so only the content of the most recent setter call stays visible. Offer and
 * suggestion images start as a placeholder poster. A background task then swaps in the cached
 * image, downloading it first when the cached file cannot be read. A click on the close button
 * dismisses the dialog, and a click on the offer's action button opens the URL stored in that
 * button's tag through the parent activity.
 */
package com.lorlerex.otetvgrhd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.model.Offer;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.model.Suggestion;
import com.lorlerex.otetvgrhd.utils.Cacher;
import com.lorlerex.otetvgrhd.utils.HttpClientHelper;

public class NotificationDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Activity passed to the constructor; onClick uses it to start the view intent for an offer's
     * action URL.
     */
    private Activity parent;

    public NotificationDialog(Activity activity) {
        super(activity, R.style.RentalDialogTheme);
        initialize(activity);
    }

    private void initialize(Activity activity) {
        parent = activity;
        // Must run before any findViewById call, because rental_close and notification_wrapper,
        // which every setter uses, come from this layout.
        setContentView(R.layout.notification_pop_up_dialog);
        findViewById(R.id.rental_close).setOnClickListener(this);
    }

    public void setProgram(Program program, String channelName) {

        Resources resources = getContext().getResources();
        LinearLayout wrapperScreen = (LinearLayout) findViewById(R.id.notification_wrapper);
        // Clears whatever an earlier setter inflated, so repeated calls replace the content
        // instead of stacking layouts.
        wrapperScreen.removeAllViews();
        // With attachToRoot true, inflate returns the root, so wrapper is notification_wrapper
        // itself and later lookups search everything inside it.
        LinearLayout wrapper = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_program_reminder, wrapperScreen, true);
        TextView labelTitle = (TextView) wrapper.findViewById(R.id.popup_reminder_title);

        // The channel name goes on its own line under the title, e.g. "News" and "Channel 1"
        // become "News\nChannel 1".
        String titleString = program.getTitle() + "\n" + channelName;
        labelTitle.setText(titleString);

        int ratingResourcePosition = program.getRating();
        ImageView rating = (ImageView) findViewById(R.id.popup_reminder_rating);
        // A negative rating hides the icon; any other value indexes RATING_RESOURCES directly, so
        // it must lie within that array's bounds.
        if(ratingResourcePosition >= 0) {
            rating.setImageResource(Program.RATING_RESOURCES[ratingResourcePosition]);
            rating.setVisibility(View.VISIBLE);
        }
        else rating.setVisibility(View.GONE);

        TextView labelDescription = (TextView) wrapper.findViewById(R.id.popup_reminder_body);
        // Builds an HTML fragment for Html.fromHtml. A "<br>" is added before a section only when
        // something already precedes it, so the text never begins with an empty line.
        StringBuilder descr = new StringBuilder();

        String dateFormatted = Program.getDateFormatted(program.getStart(), resources.getConfiguration().locale);
        if(dateFormatted != null) {
            // The formatted start date is shown in blue.
            descr.append("<font color='" + "#1285c6");
            descr.append("'>");
            descr.append(dateFormatted);
            descr.append("</font>");
        }
        String genre = program.getGenre();
        if(genre != null) {
            if(descr.length() > 0) descr.append("<br>");
            descr.append(resources.getString(R.string.genre)).append(": ").append(genre).append('\t');
        }
        int length = program.getLength();
        if(length > 0) {
            // Length stays on the genre line, e.g. genre Drama and length 95 give "<genre label>:
            // Drama\t(95')". With no genre the length alone starts the line.
            descr.append('(').append(length).append('\'').append(')');
        }
        String director = program.getDirector();
        if(director != null) {
            if(descr.length() > 0) descr.append("<br>");
            descr.append(resources.getString(R.string.director)).append(": ").append(director);
        }


        String actors = program.getActors();
        if(actors != null) {
            if(descr.length() > 0) descr.append("<br>");
            descr.append(resources.getString(R.string.actors)).append(": ").append(actors);
        }

        String text = program.getDescription();
        if(text != null) {
            // The description is always set off by two breaks, even when nothing was appended
            // before it.
            descr.append("<br>").append("<br>").append(text);
        }
        labelDescription.setText(Html.fromHtml(descr.toString()));
    }

    public void setOffer(Offer offer) {

        final Context  context  = getContext();
        Resources resources = context.getResources();
        LinearLayout wrapperScreen = (LinearLayout) findViewById(R.id.notification_wrapper);
        wrapperScreen.removeAllViews();

        LinearLayout popupOfferScreen = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_offer_reminder, wrapperScreen, true);

        ((TextView) popupOfferScreen.findViewById(R.id.popup_reminder_title)).setText(offer.getTitle());
        ((TextView) popupOfferScreen.findViewById(R.id.popup_reminder_body)).setText(offer.getDescription());

        String actionUrl = offer.getActionUrl();
        TextView labelActionButton = (TextView) popupOfferScreen.findViewById(R.id.popup_reminder_action_button);
        // The listener is attached even when the button ends up hidden; the tag set below decides
        // what the click does.
        labelActionButton.setOnClickListener(this);
        if(actionUrl != null) {
            labelActionButton.setVisibility(android.view.View.VISIBLE);
            String actionText = offer.getActionText();
            if(actionText == null) actionText = resources.getString(R.string.offer_default_button);
            labelActionButton.setText(actionText);
            // onClick reads the URL back from this tag.
            labelActionButton.setTag(actionUrl);
        }
        else labelActionButton.setVisibility(View.GONE);

        final String imageUrl = offer.getImageUrl();
        final ImageView imageOffer = (ImageView) popupOfferScreen.findViewById(R.id.popup_reminder_image);

        // The placeholder stays when there is no image URL or when loading fails.
        imageOffer.setImageResource(R.drawable.empty_poster);

        if(imageUrl != null) {
            // Load the image from the cache, downloading it first if it isn't cached yet
            new AsyncTask<Void, Void, Bitmap> () {
                @Override
                protected Bitmap doInBackground(Void...params) {
                    String imageFName = offer.getCachedImageFileName();
                    // The current display width is passed to Cacher.readImageFromFile together
                    // with the cached file name.
                    int maxWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
                    Bitmap image = Cacher.readImageFromFile(context, imageFName, maxWidth, 0);
                    // A failed read triggers a download into the same cached file name and a
                    // second read. Any exception is printed and leaves image null.
                    if(image == null) {
                        try {
                            HttpClientHelper.downloadImage(imageUrl, context, imageFName);
                            image = Cacher.readImageFromFile(context, imageFName, maxWidth, 0);
                        }
                        catch(Exception e) {e.printStackTrace();}
                    }
                    return image;
                }

                @Override
                protected void onPostExecute(Bitmap image) {
                    // onPostExecute runs on the UI thread, so the view can be updated here. A null
                    // result keeps the placeholder.
                    if(image != null) imageOffer.setImageBitmap(image);
                }
            }.execute();
        }
    }

    public void setSuggestion(Suggestion suggestion) {

        final Context  context  = getContext();
        LinearLayout wrapperScreen = (LinearLayout) findViewById(R.id.notification_wrapper);
        wrapperScreen.removeAllViews();

        LinearLayout popupSuggestionsView = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_suggestion_reminder, wrapperScreen, true);

        String title = suggestion.getTitle();
        String subtitle = suggestion.getSubtitle();
        String description = suggestion.getDescription();

        // Null subtitle and description become empty strings, so those views show nothing. The
        // title gets no such default.
        if(subtitle == null) subtitle = "";
        if(description == null) description = "";

        ((TextView) popupSuggestionsView.findViewById(R.id.popup_reminder_title)).setText(title);
        ((TextView) popupSuggestionsView.findViewById(R.id.popup_reminder_subtitle)).setText(subtitle);
        ((TextView) popupSuggestionsView.findViewById(R.id.popup_reminder_body)).setText(description);

        final String imageUrl = suggestion.getImageUrl();
        final ImageView imageOffer = (ImageView) popupSuggestionsView.findViewById(R.id.popup_reminder_image);

        // Same placeholder-then-load sequence as in setOffer, with the file name taken from the
        // suggestion.
        imageOffer.setImageResource(R.drawable.empty_poster);

        if(imageUrl != null) {
            // Load the image from the cache, downloading it first if it isn't cached yet
            new AsyncTask<Void, Void, Bitmap> () {
                @Override
                protected Bitmap doInBackground(Void...params) {
                    String imageFName = suggestion.getCachedImageFileName();
                    // The current display width is passed to Cacher.readImageFromFile together
                    // with the suggestion's cached file name.
                    int maxWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
                    Bitmap image = Cacher.readImageFromFile(context, imageFName, maxWidth, 0);
                    // A failed read triggers a download into the same file and a second read.
                    // Exceptions are printed and leave image null.
                    if(image == null) {
                        try {
                            HttpClientHelper.downloadImage(imageUrl, context, imageFName);
                            image = Cacher.readImageFromFile(context, imageFName, maxWidth, 0);
                        }
                        catch(Exception e) {e.printStackTrace();}
                    }
                    return image;
                }

                @Override
                protected void onPostExecute(Bitmap image) {
                    // A null result keeps the placeholder poster.
                    if(image != null) imageOffer.setImageBitmap(image);
                }
            }.execute();
        }
    }

    public void setSimpleMessage(String message) {

        LinearLayout wrapperScreen = (LinearLayout) findViewById(R.id.notification_wrapper);
        wrapperScreen.removeAllViews();

        // Reuses the suggestion layout but sets only the title. Subtitle, body and image keep
        // their layout defaults.
        LinearLayout popupSuggestionsView = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_suggestion_reminder, wrapperScreen, true);
        ((TextView) popupSuggestionsView.findViewById(R.id.popup_reminder_title)).setText(message);
        // Hides popup_reminder_type_title so only the message text is shown.
        popupSuggestionsView.findViewById(R.id.popup_reminder_type_title).setVisibility(View.GONE);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back dismisses the dialog directly and reports the key as not handled instead of passing
        // it to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK) {dismiss(); return false; }
        else return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        final int  id = view.getId();
        switch(id) {
        // Registered in initialize, so this case works whichever setter was last used.
        case R.id.rental_close :
          dismiss();
          break;
        case R.id.popup_reminder_action_button :
          DebugHelper.d("Button : " + "popup_reminder_action_button" + "...");
          // The tag holds the offer's action URL. It is set only when that URL is non-null, and
          // the button is otherwise hidden.
          String url = (String)view.getTag();
          if(url != null) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            // An ACTION_VIEW intent with the parsed URI is started from the parent activity, not
            // from the dialog's context.
            parent.startActivity(intent);
          }
        }
    }
}
