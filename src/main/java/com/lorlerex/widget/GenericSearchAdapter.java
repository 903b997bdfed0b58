/*
 * Backs a search-results list whose rows are of three kinds in one list: Program rows, String date
 * headers and one Boolean "load more" row at the end. setPrograms replaces the rows and
 * appendPrograms adds a page, removing the old load-more row first. Both add a header whenever the
 * broadcast day changes, counting programs that start before 06:00 as part of the previous day.
 * getView picks a layout by row type and reuses a recycled view only when its tag's class matches.
 * The load-more button carries the next offset as its tag and, like each channel area, sends
 * clicks to the shared listener.
 */
package com.lorlerex.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.OteTvApplication;
import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.model.UserPreferences;
import com.lorlerex.otetvgrhd.utils.ImageLoader;
import com.lorlerex.otetvgrhd.widget.ChannelProgramAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GenericSearchAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<Object> rows;
	private View.OnClickListener clickListener;
	private ImageLoader imageLoader;
	/**
	 * Paging offset from the last setPrograms or appendPrograms call, given to the load-more
	 * button as its tag; reset sets it back to 0.
	 */
	private int nextOffset;
	private Locale locale;

	public GenericSearchAdapter(Activity activity, View.OnClickListener clickListener) {
		nextOffset = 0;
		inflater = null;
		locale = null;
		this.clickListener = clickListener;
		rows = new ArrayList<Object>();
		
		locale = activity.getResources().getConfiguration().locale;

		// Gives "channel_sat_" or "channel_iptv_" depending on the user's program type.
		String thumbPrefix = "channel_";
		// program type 2 is satellite
		if (OteTvApplication.getInstance().getModel().getUserPreferences().getProgramType() == UserPreferences.PROGRAM_SAT)
			thumbPrefix += "sat_";
		else
			thumbPrefix += "iptv_";

		imageLoader = new ImageLoader(activity, R.drawable.empty_channel, thumbPrefix);
		imageLoader.setMemoryCacheLimit(0.05f);
		inflater = activity.getLayoutInflater();
	}

	public int getCount() {
		return rows != null ? rows.size() : 0;
	}

	public Object getItem(int position) {
		return rows != null ? rows.get(position) : null;
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = null;
		Object object = null;

		if (rows != null)
			object = rows.get(position);

		if (object instanceof Program) {
			// A recycled view is reused only when its tag is exactly a Program; views of other
			// kinds are replaced by a fresh inflation.
			if (convertView != null && object != null) {
				Object tag = convertView.getTag();
				if (tag != null && tag.getClass().equals(Program.class))
					vi = convertView;
			}
			if (vi == null)
				vi = inflater.inflate(R.layout.search_result_programme_row, null);
			if (object == null)
				return vi;

			Program program = (Program) object;
			ChannelProgramAdapter.attachProgramInfotoView(vi, program, clickListener);

			Channel channel = program.getChannel();

			ImageView channelIconImageView = (ImageView) vi.findViewById(R.id.channel_icon);
			// The icon is set only when the program has a channel.
			if (channel != null) {
				String logoUrl = channel.getLogoUrl();
				if (logoUrl != null) {
					imageLoader.displayImage("http://media.example/widgets/tv/" + logoUrl, channelIconImageView, String.valueOf(channel.getId()));
				}
				else {
					channelIconImageView.setImageResource(R.drawable.empty_channel);
				}
			}

			View channelGroup = vi.findViewById(R.id.epg_programme_row_left);
			channelGroup.setOnClickListener(clickListener);
			// The channel is stored as the tag so the shared click listener can read which channel
			// was tapped.
			channelGroup.setTag(channel);
		}

		// A plain if is fine here because an object already handled as a Program can never be a
		// String.
		if (object instanceof String) {
			if (convertView != null && object != null) {
				Object tag = convertView.getTag();
				if (tag != null && tag.getClass().equals(String.class))
					vi = convertView;
			}
			if (vi == null)
				vi = inflater.inflate(R.layout.channel_programme_row_header, null);

			String header = (String) object;
			attachHeadertoView(vi, header);
		}
		else if (object instanceof Boolean) {
			// The load-more row is inflated new each time and never taken from convertView.
			vi = inflater.inflate(R.layout.search_result_loadmore_row, parent, false);
			View button = vi.findViewById(R.id.search_loadmore);
			button.setOnClickListener(clickListener);
			button.setTag(nextOffset);
		}

		return vi;
	}

	public static void attachHeadertoView(View vi, String header) {
		TextView headerTextView = (TextView) vi.findViewById(R.id.channel_name_header);
		headerTextView.setText(header);
		// Tagging with the String is what lets getView recycle header views.
		vi.setTag(header);
	}

	/**
	 * Rows are emptied first, so the first program always gets a header.
	 */
	public void setPrograms(ArrayList<Program> programs, boolean hasMore, int nextOffset) {
		rows.clear();
		appendPrograms(programs);
		this.nextOffset = nextOffset;

		if (hasMore)
			rows.add(true);

		notifyDataSetChanged();
	}

	public void reset() {
		nextOffset = 0;
		rows.clear();
		notifyDataSetChanged();
	}

	public void appendPrograms(ArrayList<Program> programs, boolean hasMore, int nextOffset) {
		int rowsSize = rows.size();
		// Removes the old trailing load-more row so that at most one stays, and only at the end.
		if (rowsSize > 0 && rows.get(rowsSize - 1) instanceof Boolean)
			rows.remove(rowsSize - 1);

		appendPrograms(programs);
		this.nextOffset = nextOffset;

		if (hasMore)
			rows.add(true);

		notifyDataSetChanged();
	}

	public void appendPrograms(ArrayList<Program> programs) {
		if (programs == null || programs.size() == 0)
			return;

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_YEAR, 0);
		SimpleDateFormat dtgFormat = new SimpleDateFormat("E dd/MM", locale);

		int oldUsedDayOfTheYear = -1;
		// If the last row is a Program, its broadcast day seeds the comparison so the new page
		// does not repeat that day's header.
		if (rows.size() > 0) {
			Object lastRow = rows.get(rows.size() - 1);
			Program lastProgram;
			if (lastRow instanceof Program) {
				lastProgram = (Program) lastRow;
				oldUsedDayOfTheYear = getDayOfTheYear(calendar, lastProgram);
			}
		}

		for (Program p : programs) {
			calendar.setTimeInMillis(p.getStart() * 1000L);
			int hourOfTheDay = calendar.get(Calendar.HOUR_OF_DAY);
			int nowDayOfTheYear;

			// programs before 06:00 belong to the previous day
			if (hourOfTheDay < 6) {
				// The calendar is also moved back a day so the header shows the earlier date; a
				// start at 02:30 on day 100 gives day 99.
				nowDayOfTheYear = calendar.get(Calendar.DAY_OF_YEAR) - 1;
				calendar.set(Calendar.DAY_OF_YEAR, nowDayOfTheYear);
			}
			else {
				nowDayOfTheYear = calendar.get(Calendar.DAY_OF_YEAR);
			}

			DebugHelper.d(p.getId() + ".\tProgram Start : " + p.getStart() + "  nowDOFY:" + nowDayOfTheYear + " hourofThe Day : " + hourOfTheDay);

			// Example: starts at 22:00 on day 99, 01:00 on day 100 and 07:00 on day 100 give
			// header(99), p, p, header(100), p.
			if (oldUsedDayOfTheYear < 0 || oldUsedDayOfTheYear != nowDayOfTheYear) {
				oldUsedDayOfTheYear = nowDayOfTheYear;

				Date dt = calendar.getTime();
				String header = dtgFormat.format(dt);
				rows.add(header);
			}
			rows.add(p);
		}
	}

	/**
	 * Applies the same 06:00 rule as the loop; it moves the shared calendar, but the loop resets
	 * it from each program's start.
	 */
	private int getDayOfTheYear(Calendar calendar, Program p) {
		calendar.setTimeInMillis(p.getStart() * 1000L);
		int hourOfTheDay = calendar.get(Calendar.HOUR_OF_DAY);
		int nowDayOfTheYear;

		if (hourOfTheDay < 6) {
			nowDayOfTheYear = calendar.get(Calendar.DAY_OF_YEAR) - 1;
			calendar.set(Calendar.DAY_OF_YEAR, nowDayOfTheYear);
		}
		else {
			nowDayOfTheYear = calendar.get(Calendar.DAY_OF_YEAR);
		}

		return nowDayOfTheYear;
	}
}
