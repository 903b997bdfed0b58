/*
 * Shows offers as rows built from the suggestions' row layout; setOffers swaps the list and
 * redraws, and until it is called the list has no rows.
 */
package com.lorlerex.otetvgrhd.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Offer;
import com.lorlerex.otetvgrhd.utils.Utils;

import java.util.ArrayList;

/**
 * Each row is a single TextView with the offer's title, whose tag holds its Offer.
 */
public class OffersAdapter extends BaseAdapter {

  private ArrayList<Offer> offers;

  private LayoutInflater inflater = null;

  public OffersAdapter(Activity activity) {
    inflater = activity.getLayoutInflater();
  }

  @Override
  public int getCount() {
    // A null list, before setOffers, counts as empty.
    return (offers != null) ? offers.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return (offers != null) ? offers.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // Every row reports id 0, so ids cannot tell offers apart.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View vi = null;

    if (convertView != null) {
      vi = convertView;
    } else {
      vi = inflater.inflate(R.layout.suggestion_simple_row, parent, false);
    }

    Offer offer = offers.get(position);
    // Set anew on each call, since a recycled row still carries its previous offer.
    vi.setTag(offer);

    // Same row layout as the suggestions: its root is the TextView.
    TextView titleTextView = (TextView) vi;

    Utils.updateOrHideTextView(titleTextView, offer.getTitle());

    return vi;
  }

  public void setOffers(ArrayList<Offer> offers) {
    // The list is kept by reference, so later changes show only after another
    // notifyDataSetChanged.
    this.offers = offers;
    notifyDataSetChanged();
  }

}
