/*
 * Adapts a list of map items into menu rows of two kinds: a text row with an optional left icon,
 * and a spinner row whose choices come from the item's "choiceStrings" array. Both getItemViewType
 * and getView choose the kind by whether that key is present, so a recycled view always has the
 * layout its position needs. Each row's ViewHolder is kept as the row view's tag and also serves
 * as the image-loading listener for URI icons. It compares each finished load with the URI it was
 * last bound to. setOnItemSelectedListener has to be called before spinner rows are inflated, and
 * setPadding before text rows are bound.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;
import java.util.Map;

/**
 * provides {@link Spinner} support for menu ListViews
 */

public class MenuListAdapter extends BaseAdapter {
	/**
	 * These are the ids returned by getItemViewType; they must stay in the range 0 to
	 * getViewTypeCount() - 1.
	 */
	public final static int TEXT_ROW = 0;
	public final static int SPINNER_ROW = 1;
	private LayoutInflater _mInflater;
	private Context _context;
	/**
	 * Each element is cast to Map<String, Object>, with the keys "text", "icon", "choiceStrings"
	 * and "selectedIndex" read from it; setItem writes into this same list.
	 */
	private List _list;
	/**
	 * Read only when a spinner row is first inflated, so a listener set later never reaches
	 * spinners that already exist.
	 */
	private AdapterView.OnItemSelectedListener _listener;
    /**
     * Pixel padding for text rows; both values stay 0 until setPadding is called.
     */
    private int _paddingH, _paddingV;
	
	public MenuListAdapter(Context context, List list) {
		_context = context;
		_list = list;
		_mInflater = LayoutInflater.from(context);
	}
	
    @Override
    public int getCount() {
        return _list.size();
    }

    @Override
    public Object getItem(int position) {
        return _list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return, so the ListView
        // keeps a separate recycle pool per type.
        return 2;
    }
    
    @Override
    public int getItemViewType(int position) {
        @SuppressWarnings("unchecked")
		Map<String, Object> item = (Map<String, Object>)getItem(position);
        // Throws ClassCastException if an element is not a Map.
        return item.containsKey("choiceStrings") ? SPINNER_ROW : TEXT_ROW;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
    	
        @SuppressWarnings("unchecked")
    	Map<String, Object> item = (Map<String, Object>)getItem(position);
        int viewType;
        Object icon;
        // A spinner row never shows an icon, even if the map also holds "icon".
        if (item.containsKey("choiceStrings")) {
        	viewType = SPINNER_ROW;
        	icon = null;
        } else {
        	viewType = TEXT_ROW;
        	icon = item.get("icon");
        }
    	
        if (convertView == null) {
        	holder = new ViewHolder();
        	View.OnClickListener ocl;
        	
        	// The menu_row container gets the type-specific layout inflated into it with
        	// attachToRoot true, so findViewById on convertView finds the child views.
        	convertView = _mInflater.inflate(R.layout.menu_row, null);
        	
        	switch(viewType) {
        	case TEXT_ROW:
        		_mInflater.inflate(R.layout.menu_text_row, (ViewGroup)convertView, true);
        		holder.text = (TextView)convertView.findViewById(R.id.menuTextView);
        		break;
        	case SPINNER_ROW:
        		_mInflater.inflate(R.layout.menu_spinner_row, (ViewGroup)convertView, true);
        		holder.text = (TextView)convertView.findViewById(R.id.menuTextView);
        		holder.spinner = (Spinner)convertView.findViewById(R.id.menuSpinner);
        		holder.spinner.setOnItemSelectedListener(_listener);
        		// convertView is clickable to open the spinner
        		convertView.setClickable(true);
        		ocl = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The holder is read from the clicked view's tag, so the same listener
						// keeps working after the row is rebound to another item.
						ViewHolder holder = (ViewHolder)v.getTag();
						if (holder.spinner != null) {
							holder.spinner.performClick();
						}
					}
				};
        		convertView.setOnClickListener(ocl);
        		break;
        	}
		    // Set for both row types, because the recycle branch below reads it back
		    // unconditionally.
		    convertView.setTag(holder);
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }
    	
        switch(viewType) {
    	case TEXT_ROW:
	        holder.text.setText( (String)item.get("text") );
	        // Reset on every bind, to null for resource icons or no icon, so a load still running
	        // for the row's previous URI is ignored in onLoadingComplete.
	        holder.iconUri = (icon == null || icon instanceof Number) ? null : (String)icon;
    		if (icon != null) {
    	        // The left padding is 2 dp rounded to pixels, for example a pixelDensity of 1.5
    	        // gives (int)(3.0 + 0.5) = 3 px.
    	        holder.text.setPadding((int)(SqueezeControl.pixelDensity * 2 + 0.5f), _paddingV, _paddingH, _paddingV);
    	        if (icon instanceof Number) {
    	        	holder.text.setCompoundDrawablesWithIntrinsicBounds(((Number)icon).intValue(), 0, 0, 0);
    	        } else {
    		        // The result arrives in the holder's onLoadingComplete, which sets the
    		        // drawable only if this URI is still the row's iconUri.
    		        SqueezeControl.imageLoader.loadImage((String)icon, SqueezeControl.iconImageSize, SqueezeControl.menuIconOptions, holder);
    	        }
    		} else {
    	        // Clears any icon left over from the item this recycled row showed before.
    	        holder.text.setCompoundDrawables(null, null, null, null);
    	        holder.text.setPadding(_paddingH, 0, _paddingH, 0);
    		}
	        break;
    	case SPINNER_ROW:
	        // A new adapter is built on every bind, and "choiceStrings" must hold an Object[] or
	        // the cast fails.
	        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(_context, R.layout.spinner_row, (Object[])item.get("choiceStrings"));
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        holder.spinner.setAdapter(adapter);
	        // The spinner is the parent view passed to onItemSelected, so the selection listener
	        // can reach the item map through this tag.
	        holder.spinner.setTag(item);
	        if (item.containsKey("selectedIndex")) {
		        // selectedIndex is 1-based
		        holder.spinner.setSelection(Utils.getInt(item.get("selectedIndex"), -1) - 1);
	        }
	    	holder.text.setText( (String)item.get("text") );
    		break;
        }
        
        return convertView;
    }

    
    /**
     * Holds a row's views and the URI it was last bound to, and receives the image loads started
     * for that row.
     */
    static class ViewHolder implements ImageLoadingListener {
        Spinner spinner;
        TextView text;
        Resources res;
        String iconUri;

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			// no-op
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			// no-op
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// Drops a load whose URI no longer matches because the row was rebound to another icon
			// or to none.
			if (imageUri == null || !imageUri.equals(iconUri)) {
				return;
			}
			Drawable drawable = new BitmapDrawable(res, loadedImage);
		    // setCompoundDrawables uses the drawable's own bounds, unlike the WithIntrinsicBounds
		    // variant, so a square of iconSize pixels is set first.
		    drawable.setBounds(0, 0, SqueezeControl.iconSize, SqueezeControl.iconSize);
			text.setCompoundDrawables(drawable, null, null, null);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			// no-op
		}
    }

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		_listener = listener;
	}

	public void setPadding(int paddingH, int paddingV) {
		_paddingH = paddingH;
		_paddingV = paddingV;
	}

	/**
	 * Replaces the entry in the backing list without notifying, so the caller must call
	 * notifyDataSetChanged for the list to redraw.
	 */
	public void setItem(int index, Map<String, ?> item) {
		_list.set(index, item);
	}
}
