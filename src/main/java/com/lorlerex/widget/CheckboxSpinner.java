/*
 * A text view that opens an AlertDialog of checkbox rows when tapped, and keeps their state in a
 * boolean array that runs parallel to the item list. setItems must run before the dialog can open.
 * It copies the items, can put an "all" entry at index 0, resets the array and binds the inner
 * adapter to the dialog's list. Tapping a row flips its flag, and when an "all" entry exists,
 * checking it and checking any other row clear each other. Closing the dialog reports the array,
 * and whether "all" is checked, to the MultiSpinnerListener.
 */
package com.lorlerex.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Widget like a spinner but implemented to show checkboxes
 *
 */
public class CheckboxSpinner extends TextView implements View.OnClickListener, AdapterView.OnItemClickListener,
		DialogInterface.OnDismissListener {

	/**
	 * Gets the final array on dismiss, where all is true only if an "all" entry exists and is
	 * checked, and gets each toggle as it happens.
	 */
	public interface MultiSpinnerListener {
		public void onDismiss(boolean[] checked, boolean all);

		public void onItemChecked(View view, int position, boolean isChecked);
	}

	/**
	 * Called on every tap of the spinner itself, before the dialog opens, even when there are no
	 * items.
	 */
	public interface OnCheckBoxClickListener {
		public void onClick(View v);
	}

	private ListView dialogListView;
	private Dialog dialog;
	private List<Object> items;
	/**
	 * checked[i] is the state of items.get(i), so index 0 is the "all" entry whenever allItems was
	 * given.
	 */
	private boolean[] checked;
	private MultiSpinnerListener listener;
	private LayoutInflater layoutInflater;
	private int dialogRowResource;
	private CheckboxAdapter checkboxAdapter;
	private OnCheckBoxClickListener checkBoxClickListener;
	/**
	 * Label of the optional "all" entry; when null, every "all" rule in this class is skipped.
	 */
	private String allItems;

	public CheckboxSpinner(Context context) {
		this(context, null);
	}

	public CheckboxSpinner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CheckboxSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The dialog and its content are built once per view and reused on every tap, so checked rows
	 * stay checked between openings.
	 */
	private void init(Context context) {
		setOnClickListener(this);
		dialogRowResource = R.layout.checkbox_spinner_row;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.checkbox_spinner_content, null);
		dialogListView = (ListView) contentView.findViewById(android.R.id.list);
		checkboxAdapter = new CheckboxAdapter();

		if (dialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(contentView);
			// With a null listener, OK only closes the dialog, and that close still reaches
			// onDismiss.
			builder.setPositiveButton(android.R.string.ok, null);
			dialog = builder.create();
			dialog.setOnDismissListener(this);
		}
	}

	/**
	 * Notifies the checkbox click listener and shows the selection dialog
	 * when there are items to choose from
	 */
	@Override
	public void onClick(View v) {
		if (v == this) {
			if (checkBoxClickListener != null)
				checkBoxClickListener.onClick(v);
			
			// Without items, because setItems was never called or got an empty list, a tap only
			// notifies the checkbox click listener.
			if (items != null && items.size() > 0)
				dialog.show();
		}
		else {
			DebugHelper.d("onClick : " + v);
		}
	}

	/**
	 * This method is called when the selection dialog is dismissed
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Index 0 counts as "all" only when allItems is set; otherwise it is an ordinary item.
		if (listener != null)
			listener.onDismiss(checked, allItems != null && checked[0]);
	}

	/**
	 * This method is called when an item is checked or unchecked
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (checked == null || checked.length == 0)
			return;

		if (position < checked.length)
			checked[position] = !checked[position]; // reverse selection
		((CheckBox) view).setChecked(checked[position]);
		// Example with rows ["All","A","B"] and All checked: tapping A gives [false,true,false],
		// and tapping All then gives [true,false,false]. Unchecking a row changes no other flag,
		// so the redraw is needed only here.
		if (allItems != null && checked[position]) {
			if (position == 0) {
				for (int i = 1; i < checked.length; i++) {
					checked[i] = false;
				}
			}
			else {
				checked[0] = false;
			}
			checkboxAdapter.notifyDataSetChanged();
		}

		if (listener != null)
			listener.onItemChecked(view, position, checked[position]);
	}

	/**
	 * Checks index 0 and clears all others, whether or not index 0 is an "all" entry.
	 */
	public void checkFirst() {
		if (checked == null || checked.length == 0)
			return;

		checked[0] = true;
		for (int i = 1; i < checked.length; i++) {
			checked[i] = false;
		}
		checkboxAdapter.notifyDataSetChanged();
	}
	
	public void setItems(Object[] items, String allItems, MultiSpinnerListener listener) {
		List<Object> tempItems = new ArrayList<Object>(Arrays.asList(items));
		setItems(tempItems, allItems, listener);
	}

	/**
	 * The listener is stored even for null or empty input, and in that case the earlier items and
	 * flags stay in place.
	 */
	public void setItems(List items, String allItems, MultiSpinnerListener listener) {
		this.listener = listener;

		if (items == null || items.size() == 0)
			return;

		// Copies the caller's list so the "all" label can be inserted without touching it.
		this.items = new ArrayList<Object>(items.size());
		for (Object o : items) {
			this.items.add(o);
		}

		this.allItems = allItems;
		if (allItems != null && this.items != null)
			this.items.add(0, allItems);

		// only the "all" entry is selected by default
		checked = new boolean[this.items.size()];
		for (int i = 0; i < checked.length; i++)
			checked[i] = false;
		if (allItems != null)
			checked[0] = true;

		// Rows become clickable only once items exist, which is after the first non-empty
		// setItems.
		dialogListView.setAdapter(checkboxAdapter);
		dialogListView.setOnItemClickListener(this);
		checkboxAdapter.notifyDataSetChanged(); 
	}

	public boolean[] getChecked() {
		return checked;
	}

	public boolean allChecked() {
		// Needs checked to exist whenever allItems is set, which setItems ensures.
		return allItems != null ? checked[0] : false;
	}
	
	private class CheckboxAdapter extends BaseAdapter {

		public CheckboxAdapter() {
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The row layout's root is cast to CheckBox, so it must be one; recycled rows just get new
		 * text and state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = layoutInflater.inflate(dialogRowResource, parent, false);

			CheckBox checkBox = (CheckBox) convertView;
			checkBox.setText(getItem(position).toString());
			checkBox.setChecked(checked[position]);
			return convertView;
		}
	}

	public void setOnCheckBoxClickListener(OnCheckBoxClickListener checkBoxClickListener) {
		this.checkBoxClickListener = checkBoxClickListener;
	}
}
