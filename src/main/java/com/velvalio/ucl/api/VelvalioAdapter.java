/*
 * Holds AdapterItem rows for an Android list widget and builds their views. Items are added one by
 * one or replaced as a list, and each change to them calls notifyDataSetChanged. getView and
 * getDropDownView both inflate or reuse a row and pass it to bind, which fills the texts, icon and
 * view id from the item. getIcon picks the icon and, when nothing else gives one, asks the
 * BrowsableAPI set with setBrowsable for the item type.
 */
package com.velvalio.ucl.api;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvalio.ucl.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the app's lists, spinners and galleries. Each row is inflated from the given layout
 * and takes its item's id as view id; its text1, text2, text3 and icon views, where the layout has
 * them, show the item. A View value is shown through its tag and image, never used as the row.
 */
public class VelvalioAdapter extends BaseAdapter {
	private Context context;
	private int layout;
	private int dropDownLayout;
	private List<AdapterItem> items = new ArrayList<AdapterItem>();
	private BrowsableAPI browsable;

	public VelvalioAdapter(Context context, int layout) {
		this.context = context;
		this.layout = layout;
		// Drop-down rows use the same layout until setDropDownViewResource gives another.
		this.dropDownLayout = layout;
	}

	public VelvalioAdapter(Context context, int layout, List<String> values) {
		this(context, layout);
		if (values != null) {
			for (String value : values) {
				add(value);
			}
		}
	}

	public VelvalioAdapter(Context context, int layout, String[] values) {
		// A null array gives an adapter with no items.
		this(context, layout, values != null ? java.util.Arrays.asList(values) : null);
	}

	public void add(AdapterItem item) {
		items.add(item);
		notifyDataSetChanged();
	}

	public void add(long id, Object value, String text2, String text3, PluginResource icon) {
		add(new AdapterItem(id, value, text2, text3, icon));
	}

	public void add(long id, String value) {
		add(id, value, null, null, null);
	}

	public void add(String value) {
		// Plain values get id -1, so several of them share one id and getPositionFromId(-1) finds
		// only the first.
		add(-1L, value);
	}

	public void add(View value) {
		add(-1L, value, null, null, null);
	}

	public void setItemList(List<AdapterItem> list) {
		// The items are copied into a new list, so later changes to the caller's list do not reach
		// the adapter until the list is passed again.
		items = new ArrayList<AdapterItem>();
		if (list != null) {
			items.addAll(list);
		}
		notifyDataSetChanged();
	}

	/**
	 * Rows without an icon of their own then show the icon of their item type.
	 */
	public void setBrowsable(BrowsableAPI browsable) {
		this.browsable = browsable;
	}

	public void setDropDownViewResource(int resource) {
		dropDownLayout = resource;
	}

	public int getCount() {
		return items.size();
	}

	public AdapterItem getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return items.get(position).getId();
	}

	public Object getItemValue(int position) {
		return items.get(position).getValue();
	}

	/**
	 * Returns the position of the first item whose text is value, or -1.
	 */
	public int getPositionFromValue(String value) {
		for (int i = 0; i < items.size(); i++) {
			// Compares toString, so a View value is found by its tag and a null value by the text
			// "null".
			if (items.get(i).toString().equals(value)) {
				return i;
			}
		}
		return -1;
	}

	public int getPositionFromId(long id) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView != null ? convertView : LayoutInflater.from(context).inflate(dropDownLayout, parent, false));
	}

	private View bind(int position, View row) {
		AdapterItem item = items.get(position);
		// A layout whose root is itself a TextView shows the text in the root; otherwise the child
		// with id text1 shows it. setText skips views that are missing or are not TextViews.
		setText(row instanceof TextView ? row : row.findViewById(R.id.text1), item.toString());
		setText(row.findViewById(R.id.text2), item.getText2());
		setText(row.findViewById(R.id.text3), item.getText3());
		View icon = row instanceof ImageView ? row : row.findViewById(R.id.icon);
		if (icon instanceof ImageView) {
			Drawable d = getIcon(item);
			((ImageView) icon).setImageDrawable(d);
			// An item without any icon hides the view, so the icon takes no space in the row.
			icon.setVisibility(d != null ? View.VISIBLE : View.GONE);
		}
		// The cast to int keeps the low 32 bits: an id of 4294967297 gives the view id 1, and the
		// -1 of plain values gives -1, which is View.NO_ID.
		row.setId((int) item.getId());
		return row;
	}

	private static void setText(View view, String text) {
		if (view instanceof TextView && text != null) {
			((TextView) view).setText(text);
		}
	}

	private Drawable getIcon(AdapterItem item) {
		if (item.getIcon() != null) {
			return item.getIcon().getDrawable();
		} else if (item.getValue() instanceof PluginResource) {
			return ((PluginResource) item.getValue()).getDrawable();
		} else if (item.getValue() instanceof ImageView) {
			return ((ImageView) item.getValue()).getDrawable();
		} else if (browsable != null) {
			// If the remote call fails, the type stays ITEM_TYPE_UNKNOWN and the row gets the
			// unknown-file icon; this path asks the plugin once per bound row.
			int type = CommonBase.ITEM_TYPE_UNKNOWN;
			try {
				type = browsable.getItemType(item.toString());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			switch (type) {
			case CommonBase.ITEM_TYPE_DIRECTORY:
				return context.getResources().getDrawable(R.drawable.folder_blue);
			case CommonBase.ITEM_TYPE_BACK:
				return context.getResources().getDrawable(R.drawable.back);
			default:
				return context.getResources().getDrawable(R.drawable.unknown_file_type);
			}
		}
		return null;
	}
}
