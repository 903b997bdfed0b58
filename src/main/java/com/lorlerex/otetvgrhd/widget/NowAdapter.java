/*
 * Feeds a list with one row per channel that has a current or a following program. setPrograms
 * pairs each channel with its matching now and next programs and stores the pairs in a master
 * list. applyFilter points the shown list either at that master list or at a filtered copy built
 * by genre or favourite flag. getView fills the two halves of each recycled row from the pair.
 * After destroy the adapter reports itself as empty.
 */
package com.lorlerex.otetvgrhd.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.Genre;
import com.lorlerex.otetvgrhd.model.NowNextGroup;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class NowAdapter extends BaseAdapter {

  private Activity activity;
  private LayoutInflater layoutInflater;
  private View.OnClickListener clickListener;

  /**
   * Master list of every group built by setPrograms. nowNextGroups starts as this same object, so
   * while no filter is active, changes here show directly; a filter points nowNextGroups at a
   * separate copy.
   */
  private ArrayList<NowNextGroup> originalNowNextGroups = new ArrayList<NowNextGroup>();
  private ArrayList<NowNextGroup> nowNextGroups = originalNowNextGroups;

  public NowAdapter(Activity activity, View.OnClickListener clickListener) {
    layoutInflater = activity.getLayoutInflater();
    this.activity = activity;
    this.clickListener = clickListener;
  }

  /**
   * getCount then returns 0 and getItem returns null, but getView needs the inflater and activity,
   * so no rows may be requested after this call.
   */
  public void destroy() {
    nowNextGroups = null;
    originalNowNextGroups = null;
    layoutInflater = null;
    activity = null;
  }

  @Override
  public int getCount() {
    return (nowNextGroups != null) ? nowNextGroups.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return (nowNextGroups != null) ? nowNextGroups.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions in the shown list, so the same group gets a different id once a filter is
    // applied.
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    if (view == null) {
      view = layoutInflater.inflate(R.layout.main_program_nownext_row, parent, false);
    }

    NowNextGroup nowNextGroup = (NowNextGroup) getItem(position);

    Program nowProgram = nowNextGroup.getNowProgram();
    Program nextProgram = nowNextGroup.getNextProgram();

    // setPrograms never adds a group whose programs are both null, so a group like that can only
    // come from elsewhere; it gets a bare placeholder View instead of the inflated row.
    if (nowProgram == null && nextProgram == null) {
      // just get a View
      view = new View(parent.getContext());
    } else {
      // Locale of the current configuration, used to format the detail strings of both halves.
      Locale locale = activity.getResources().getConfiguration().locale;

      // A recycled row may still show another channel's programs, so a missing part is hidden.
      View nowView = view.findViewById(R.id.main_program_now_wrapper);
      nowView.setVisibility(nowProgram != null ? View.VISIBLE : View.INVISIBLE);
      if (nowProgram != null) {
        updateNowRow(nowView, nowProgram, locale);
      }

      View nextView = view.findViewById(R.id.main_program_next_wrapper);
      nextView.setVisibility(nextProgram != null ? View.VISIBLE : View.INVISIBLE);
      if (nextProgram != null) {
        updateNextRow(nextView, nextProgram, locale);
      }
    }

    return view;
  }

  /**
   * The now half fills title, details and description, and sets the progress bar from
   * getTimeProgress. The tag carries the Program, so the shared click listener can tell which
   * program the tapped wrapper belongs to.
   */
  private void updateNowRow(View wrapper, Program p, Locale locale) {
    TextView titleTextView = (TextView) wrapper.findViewById(R.id.main_program_nownext_title);
    Utils.updateOrHideTextView(titleTextView, p.getTitle());

    TextView detailsTextView = (TextView) wrapper.findViewById(R.id.main_program_nownext_details1);
    Utils.updateOrHideTextView(detailsTextView, p.getNowNextDetails(locale));

    TextView details2TextView = (TextView) wrapper.findViewById(R.id.main_program_nownext_details2);
    Utils.updateOrHideTextView(details2TextView, p.getDescription());

    ProgressBar progressBar = (ProgressBar) wrapper.findViewById(R.id.main_program_now_progressbar);
    progressBar.setProgress(p.getTimeProgress());

    wrapper.setOnClickListener(clickListener);
    wrapper.setTag(p);
  }

  /**
   * The next half fills only the title and the spanned details; it has no description or progress
   * bar.
   */
  private void updateNextRow(View wrapper, Program p, Locale locale) {
    TextView titleTextView = (TextView) wrapper.findViewById(R.id.main_program_nownext_title);
    Utils.updateOrHideTextView(titleTextView, p.getTitle());

    TextView detailsTextView = (TextView) wrapper.findViewById(R.id.main_program_nownext_details1);
    Utils.updateOrHideTextView(detailsTextView, p.getNowNextDetailsSpanned(locale));

    wrapper.setOnClickListener(clickListener);
    wrapper.setTag(p);
  }

  /**
   * Each call filters the full master list again, so filters replace each other and do not
   * combine. For example, a genre filter followed by the favourites filter shows every favourite
   * channel, not only the favourites of that genre.
   */
  public void applyFilter(Genre channelGenre) {
    // -100: all channels, -200: favourite channels only
    if (channelGenre.getId() == Genre.SPECIAL_ALL_ID) {
      nowNextGroups = originalNowNextGroups;
    } else {
      nowNextGroups = new ArrayList<NowNextGroup>();

      for (NowNextGroup nng : originalNowNextGroups) {
        Genre genre = nng.getChannel().getGenre();

        if (channelGenre.getId() == Genre.SPECIAL_FAVORITE_ID) {
          if (nng.getChannel().isFavorite()) {
            nowNextGroups.add(nng);
          }
        } else {
          if (genre.equals(channelGenre)) {
            nowNextGroups.add(nng);
          }
        }
      }
    }

    notifyDataSetChanged();
	}

	/**
	 * When channels has entries, nowPrograms and nextPrograms must be non-null. For each channel,
	 * the first now program and the first next program with its id are taken and linked back via
	 * setChannel; channels with neither are dropped. Example: channels 1, 2, 3 with now programs
	 * for 1 and 3 and a next program for 1 give (1, now, next) and (3, now, null). If channels is
	 * null, only the clear happens and no notification is sent.
	 */
	public void setPrograms(ArrayList<Program> nowPrograms, ArrayList<Program> nextPrograms, ArrayList<Channel> channels) {
		originalNowNextGroups.clear();

		if (channels != null) {
			for (Channel c : channels) {
				int channelId = c.getId();

				Program nowProgram = null;
				Program nextProgram = null;

				for (Program p : nowPrograms) {
					if (p.getChannelId() == channelId) {
						nowProgram = p;
						p.setChannel(c);
						break;
					}
				}

				for (Program p : nextPrograms) {
					if (p.getChannelId() == channelId) {
						nextProgram = p;
						p.setChannel(c);
						break;
					}
				}

				if (nowProgram != null || nextProgram != null) {
					originalNowNextGroups.add(new NowNextGroup(c, nowProgram, nextProgram));
				}
			}

      // Points the shown list back at the master list, dropping any active filter, so applyFilter
      // must be called again to keep one.
      nowNextGroups = originalNowNextGroups;

      notifyDataSetChanged();
    }
  }
}
