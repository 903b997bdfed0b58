/*
 * Shows suggestions as single text rows, with each row tagged with its Suggestion. Lists arrive
 * through setSuggestions, which replaces the current list and refreshes observers; the array form
 * copies the array into a new list first.
 */
package com.lorlerex.otetvgrhd.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Suggestion;
import com.lorlerex.otetvgrhd.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class SuggestionAdapter extends BaseAdapter {

  private ArrayList<Suggestion> suggestions;

  private LayoutInflater inflater = null;

  public SuggestionAdapter(Activity activity) {
    inflater = activity.getLayoutInflater();
  }

  @Override
  public int getCount() {
    return (suggestions != null) ? suggestions.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return (suggestions != null ) ? suggestions.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // Every row reports id 0.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View vi = null;

    if (convertView != null ) {
      vi = convertView;
    } else {
      vi = inflater.inflate(R.layout.suggestion_simple_row, parent, false);
    }

    // This reads the list without a null check; that holds because getCount returns 0 while the
    // list is null, so no rows are requested.
    Suggestion suggestion = suggestions.get(position);
    vi.setTag(suggestion);

    // The root of the row layout must itself be a TextView, or this cast fails.
    TextView titleTextView = (TextView) vi;

    Utils.updateOrHideTextView(titleTextView, suggestion.getTitle());

    return vi;
  }

  public void setSuggestions(ArrayList<Suggestion> suggestions) {
    // The list is kept by reference, so later outside changes to it appear after the next refresh.
    this.suggestions = suggestions;
    notifyDataSetChanged();
  }

  public void setSuggestions(Suggestion[] suggestionArray) {
    // A null array keeps the current list unchanged.
    if (suggestionArray != null) {
      this.setSuggestions(new ArrayList<Suggestion>(Arrays.asList(suggestionArray)));
    }
  }

}
