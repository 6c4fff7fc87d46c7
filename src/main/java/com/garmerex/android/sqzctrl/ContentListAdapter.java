/*
 * Builds the rows of a list from a list of maps, one row per map, and each map's "viewType" number
 * picks one of seven row layouts. getView inflates a layout and a ViewHolder on first use, and
 * reuses the holder from the view's tag when a row is recycled. It then binds the title, subtitle,
 * duration, spinner choices, check state and artwork from the map's keys. Display flags set
 * through the setters (art, bigger art, third line, duration, swipe, reorder, selection mode) are
 * read on every bind. Artwork URIs are fetched by the image loader, which calls back into the
 * ViewHolder.
 */
package com.garmerex.android.sqzctrl;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keys read from each item map include viewType, text_title, text_subtitle, text_tertiarytitle,
 * duration, icon, bigIcon, addButton, multiLine, isSmallText, choiceStrings, selectedIndex,
 * checkbox and radio. Only viewType is required for every non-null item.
 */
public class ContentListAdapter extends BaseAdapter {

    /**
     * These row type values are used as view type ids, so they must stay contiguous from 0 and
     * match getViewTypeCount.
     */
    public static final int TEXT_ROW      = 0;
    public static final int TWO_LINE_ROW  = 1;
    public static final int ADD_BUTTON_ROW  = 2;
    public static final int SPINNER_ROW  = 3;
    public static final int TEXT_AREA_ROW = 4;
    public static final int CHECKBOX_ROW = 5;
    public static final int RADIO_ROW = 6;
    /**
     * These are single-attribute arrays for obtainStyledAttributes, which fetch the theme's
     * multiple-choice and single-choice indicator drawables for checkbox and radio rows.
     */
    private static final int checkbox[] = new int[] {android.R.attr.listChoiceIndicatorMultiple};
    private static final int radio[] = new int[] {android.R.attr.listChoiceIndicatorSingle};

    private boolean _showDuration = false;
    private boolean _showArt = false;
    private boolean _biggerArt = false;
    private boolean _thirdLine = false;
    private Fragment _frag;
    private Context _context;
    private List _list;
    private int _paddingH;
    private int _paddingV;
    private View.OnClickListener _addListener;
    private OnItemSelectedListener _listener;
    private LayoutInflater _mInflater;
    /**
     * Null means normal mode. A non-null list holds the positions shown as checked in two-line
     * rows, compared by contains(position), so it must hold Integer values.
     */
    private ArrayList _selectedPositions;

    /**
     * Holds the type of the last non-null item seen, which is used for null items so they keep a
     * valid view type.
     */
    private int prevType = 0;
    /**
     * Tracks the checked radio row. It is -1 until set, and getView also updates it when it binds
     * a radio row that is checked.
     */
    private int _selectedIdx = -1;

    private boolean _swipeable = false;
    private boolean _reorderable = false;

    // placeholder shown when there is no cover art
    static Drawable _noCover = null;

    /**
     * Caches a row's child views and also acts as the image loader's callback for that row.
     * iconUri ties a pending load to the item currently bound to this recycled row.
     */
    public static class ViewHolder implements ImageLoadingListener {
        ImageView img = null;
        TextView text_title;
        TextView text_subtitle;
        TextView text_tertiarytitle;
        TextView text_duration;
        ImageButton imgButton = null;
        Spinner spinner;
        CheckedTextView check;
        ViewGroup itemHolder;
        int type;
        boolean showArt = false;
        /**
         * Set again by getView on each bind, so that loaded bitmaps are scaled to the current
         * small or big icon size.
         */
        int iconSize = SqueezeControl.iconSize;
        String iconUri = "";
        /**
         * This is the title's text size in pixels as inflated. It is saved so a small-text item
         * can be undone when the row is reused.
         */
        float textSize;
        /**
         * Set only when getView creates an ImageView for a URI icon. onLoadingComplete wraps the
         * bitmap with it.
         */
        Resources res;

        public ViewHolder(int type) {
            this.type = type;
        }

        @Override
        public void onLoadingCancelled(String arg0, View arg1) {
        }

        @Override
        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
            // The URI must still match, because the row may have been recycled and rebound to
            // another item while the load was in flight. A late bitmap for the old item is
            // dropped. The bitmap is placed left of the title at iconSize by iconSize.
            if (showArt && iconUri != null && iconUri.equals(arg0)) {
                Drawable cover = new BitmapDrawable(res, arg2);
                cover.setBounds(0, 0, iconSize, iconSize);
                text_title.setCompoundDrawables(cover, null, null, null);
            }
        }

        @Override
        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
            // Shows the placeholder only if the failed URI is still the one this row wants.
            if (showArt && iconUri != null && iconUri.equals(arg0)) {
                text_title.setCompoundDrawables(_noCover, null, null, null);
            }
        }

        @Override
        public void onLoadingStarted(String arg0, View arg1) {
            // Shows the placeholder while loading. This checks no URI, so it also applies to the
            // load just requested.
            if (showArt) {
                text_title.setCompoundDrawables(_noCover, null, null, null);
            }
        }
    }

    /**
     * Needs the fragment to be attached to an activity, because getActivity supplies the context
     * used for inflation and resources. The fragment is kept for context menu registration.
     */
    public ContentListAdapter(Fragment fragment, List list) {
        _context = fragment.getActivity();
        _list = list;
        _mInflater = (LayoutInflater) LayoutInflater.from(_context);
        _frag = fragment;

        // Decodes the placeholder once for the whole class, on first construction, at the small
        // icon size.
        if (_noCover == null) {
            _noCover = new BitmapDrawable(
                    _context.getResources(),
                    BitmapFactory.decodeResource(
                            _context.getResources(),
                            R.drawable.no_cover_art
                            )
                    );
            _noCover.setBounds(new Rect(0, 0, SqueezeControl.iconSize, SqueezeControl.iconSize));
        }
    }

    public boolean getBiggerArt() {
        return _biggerArt;
    }

    public int getCount() {
        return _list.size();
    }

    public Object getItem(int position) {
        return _list.get(position);
    }

    /**
     * Ids are just positions, so they change whenever the list shifts.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * The list calls this to pick a recycled view of the same type. The item's viewType must be a
     * Number. A null item reuses the last type seen, so the result depends on call order.
     */
    public int getItemViewType(int position) {
        Map item = (Map) getItem(position);
        if (item != null) {
            prevType = ((Number) item.get("viewType")).intValue();
        }
        return prevType;
    };

    public int getSelectedIndex() {
        return _selectedIdx;
    }

    public boolean getShowArt() {
        return _showArt;
    }

    public boolean getShowDuration() {
        return _showDuration;
    }

    public boolean getShowThirdLine() {
        return _thirdLine;
    }

    /**
     * Creates or reuses the row view, then binds it in two passes. The first pass is per type;
     * two-line rows return from inside it. The second pass puts artwork or no icon beside the
     * title of the other row types.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        Map item;
        int viewType;

        // pick icon sizes
        int iconSize;
        ImageSize displayIconSize;

        // A third line forces the big size too, so three-line rows have the height to hold it. The
        // ImageSize is what the loader decodes to, and the int is the pixel size for bounds and
        // layout params.
        if (_biggerArt || _thirdLine) {
            displayIconSize = SqueezeControl.bigIconImageSize;
            iconSize = SqueezeControl.bigIconSize;
        } else {
            displayIconSize = SqueezeControl.iconImageSize;
            iconSize = SqueezeControl.iconSize;
        }

        item = (Map) this.getItem(position);

        if (convertView == null) {

            // A new row's type comes from the item. A null item falls back to prevType, the same
            // fallback getItemViewType uses, so the holder's type matches what the list expects.
            if (item != null) {
                viewType = ((Number) item.get("viewType")).intValue();
            } else {
                viewType = prevType;
            }

            holder = new ViewHolder(viewType);

            // A reorderable row wraps the content in a drag layout, and the row parts go inside
            // its dragList child. Otherwise the row container is the view returned.
            if (_reorderable) {
                convertView = _mInflater.inflate(R.layout.reorderable_list_row_view, null);
                holder.itemHolder = (ViewGroup) convertView.findViewById(R.id.dragList);
            } else {
                // Inflating against parent without attaching gives the container layout params
                // that fit the list. Later code reads and changes those params.
                holder.itemHolder = (ViewGroup) _mInflater.inflate(R.layout.list_row_view, parent, false);
                convertView = holder.itemHolder;
            }

            switch (viewType) {
                case TEXT_ROW:
                    _mInflater.inflate(R.layout.text_row, holder.itemHolder, true);
                    holder.text_title = (TextView) holder.itemHolder.findViewById(R.id.text_title);
                    break;

                case TWO_LINE_ROW:
                    _mInflater.inflate(R.layout.two_line_row, holder.itemHolder, true);
                    holder.img = (ImageView) holder.itemHolder.findViewById(R.id.img);
                    holder.text_title = (TextView) holder.itemHolder.findViewById(R.id.text_title2);
                    holder.text_subtitle = (TextView) holder.itemHolder.findViewById(R.id.text_subtitle);
                    holder.text_tertiarytitle = (TextView) holder.itemHolder.findViewById(R.id.text_tertiarytitle);
                    holder.text_duration = (TextView) holder.itemHolder.findViewById(R.id.text_duration);
                    holder.imgButton = (ImageButton) holder.itemHolder.findViewById(R.id.imgButton);
                    // The button is not focusable, so the row itself can still take list clicks.
                    // Its clicks go to the add listener set by the caller, so setAddButtonListener
                    // must be called before rows are built.
                    holder.imgButton.setFocusable(false);
                    holder.imgButton.setOnClickListener(_addListener);
                    // Two-line rows always register their button for the fragment's context menu.
                    // Add-button rows decide per item later.
                    _frag.registerForContextMenu(holder.imgButton);
                    holder.check = (CheckedTextView) holder.itemHolder.findViewById(R.id.checkTwoLine);
                    break;

                case ADD_BUTTON_ROW:
                    _mInflater.inflate(R.layout.text_row_button, holder.itemHolder, true);
                    holder.text_title = (TextView) holder.itemHolder.findViewById(R.id.text_title);
                    holder.imgButton = (ImageButton) holder.itemHolder.findViewById(R.id.imgButton);
                    holder.imgButton.setFocusable(false);
                    holder.imgButton.setOnClickListener(_addListener);
                    break;

                case SPINNER_ROW:
                    _mInflater.inflate(R.layout.text_row_spinner, holder.itemHolder, true);
                    holder.text_title = (TextView) holder.itemHolder.findViewById(R.id.text_title);
                    holder.spinner = (Spinner) holder.itemHolder.findViewById(R.id.spinner);
                    holder.spinner.setOnItemSelectedListener(_listener);
                    // Each spinner row gets its own empty adapter now. The choices are filled in
                    // on every bind.
                    ArrayAdapter<CharSequence> spinAdapter = new ArrayAdapter<CharSequence>(
                            _context, R.layout.spinner_text_item);
                    spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    holder.spinner.setAdapter(spinAdapter);
                    holder.itemHolder.setClickable(true);

                    // override onClick events so that clicking on the view opens the spinner options
                    // dialog
                    holder.itemHolder.setOnClickListener(new OnClickListener() {
                        // Reads the holder back from the clicked view's tag and opens the
                        // spinner's choices.
                        public void onClick(View v) {
                            ViewHolder v_holder = (ViewHolder) v.getTag();
                            if (v_holder.spinner != null) {
                                v_holder.spinner.performClick();
                            }
                        }
                    });
                    break;

                case TEXT_AREA_ROW:
                    _mInflater.inflate(R.layout.text_row_area, holder.itemHolder, true);
                    holder.text_title = (TextView) holder.itemHolder.findViewById(R.id.text_title);
                    break;

                case CHECKBOX_ROW: {
                    _mInflater.inflate(R.layout.text_row_checkbox, holder.itemHolder, true);
                    // The CheckedTextView serves as both the title and the check, so setChecked
                    // and setText act on one view.
                    holder.text_title = holder.check = (CheckedTextView) holder.itemHolder.findViewById(R.id.text_title);
                    TypedArray a_checkbox = _context.getTheme().obtainStyledAttributes(checkbox);
                    Drawable checkboxDrawable = a_checkbox.getDrawable(0);
                    holder.check.setCheckMarkDrawable(checkboxDrawable);
                    // The TypedArray is recycled as soon as the drawable has been read.
                    a_checkbox.recycle();
                }
                    break;

                case RADIO_ROW: {
                    _mInflater.inflate(R.layout.text_row_checkbox, holder.itemHolder, true);
                    holder.text_title = holder.check = (CheckedTextView) holder.itemHolder.findViewById(R.id.text_title);
                    TypedArray a_radio = _context.getTheme().obtainStyledAttributes(radio);
                    Drawable radioDrawable = a_radio.getDrawable(0);
                    holder.check.setCheckMarkDrawable(radioDrawable);
                    a_radio.recycle();
                }
                    break;

                default:
                    break;
            }

            // The swipe front layer is inflated after the row content, so it is added last in the
            // container.
            if (_swipeable) {
                _mInflater.inflate(R.layout.row_front, holder.itemHolder, true);
            }
            // Every type from 0 to 6 sets text_title above. An item viewType outside those values
            // leaves it null here.
            holder.textSize = holder.text_title.getTextSize();
            convertView.setTag(holder);
        } else {
            // On reuse, the type stored in the holder is used, not the item's. This relies on the
            // list handing back only views of the same type.
            holder = (ViewHolder) convertView.getTag();
            viewType = holder.type;
        }

        // load bitmap
        Object thisIcon = null;
        // The "icon" key gates art even when bigger art reads "bigIcon". An item with only bigIcon
        // shows no art, and a missing bigIcon gives null and no art.
        if (_showArt && item != null && item.containsKey("icon")) {
            if (_biggerArt) {
                thisIcon = item.get("bigIcon");
            } else {
                thisIcon = item.get("icon");
            }
        }

        // make icon imageview
        // make image views only if we want to use them
        if (holder.img == null && thisIcon instanceof String) {
            holder.img = new ImageView(_context);
            holder.img.setAdjustViewBounds(true);
            holder.img.setMaxHeight(iconSize);
            holder.img.setMaxWidth(iconSize);
            holder.img.setLayoutParams(new LayoutParams(iconSize, iconSize));
            holder.res = _context.getResources();
        }
        holder.showArt = _showArt;
        holder.iconSize = iconSize;

        if (item != null) {
            // String.valueOf turns a missing title into the text "null" rather than failing.
            holder.text_title.setText(String.valueOf(item.get("text_title")));

            if (!item.containsKey("multiLine")) {
                // single line
                holder.text_title.setSingleLine(true);
            } else {
                holder.text_title.setSingleLine(false);
            }

            // setTextSize(16) is in scaled pixels. Otherwise the saved pixel size is restored, so
            // a reused row does not keep the small text.
            if (item.containsKey("isSmallText")) {
                holder.text_title.setTextSize(16);
            } else {
                holder.text_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.textSize);
            }
        } else {
            holder.text_title.setText(R.string.internal_error);
        }

        switch (viewType) {
            case TEXT_ROW:
                // A text row grows to fit when it wraps or shows art. Otherwise it keeps the
                // height from the layout.
                if ((item != null && item.containsKey("multiLine")) ||
                        (_showArt && thisIcon != null)) {
                    LayoutParams lp = holder.itemHolder.getLayoutParams();
                    lp.height = LayoutParams.WRAP_CONTENT;
                    holder.itemHolder.setLayoutParams(lp);
                }
                break;

            case TWO_LINE_ROW: {
                // set layout sizes
                LayoutParams lp = holder.img.getLayoutParams();
                LayoutParams parlp = holder.itemHolder.getLayoutParams();
                // With art, the text keeps half the side padding to sit next to the image. The
                // image slot and row become iconSize square. For example, with _paddingH 16 the
                // text gets a left padding of 8.
                if (_showArt && thisIcon != null) {
                    // line up left edges
                    holder.text_title.setPadding(_paddingH / 2, 0, 0, 0);
                    holder.text_subtitle.setPadding(_paddingH / 2, 0, 0,
                            holder.text_subtitle.getPaddingBottom());
                    holder.text_tertiarytitle.setPadding(_paddingH / 2, 0, 0,
                            holder.text_tertiarytitle.getPaddingBottom());
                    // set slot size to fixed size
                    lp.width = iconSize;
                    lp.height = iconSize;
                    parlp.height = iconSize;
                } else {
                    // restore everything
                    holder.text_title.setPadding(_paddingH, 0, 0, 0);
                    holder.text_subtitle.setPadding(_paddingH, 0, 0,
                            holder.text_subtitle.getPaddingBottom());
                    holder.text_tertiarytitle.setPadding(_paddingH, 0, 0,
                            holder.text_tertiarytitle.getPaddingBottom());
                    lp.width = LayoutParams.WRAP_CONTENT;
                    lp.height = LayoutParams.WRAP_CONTENT;
                    // With a third line, the row keeps the big icon height even without art, so
                    // all three lines fit.
                    if (_thirdLine) {
                        // provide room for 3 lines, albeit blank
                        parlp.height = iconSize;
                    } else {
                        parlp.height = _context.getResources().getDimensionPixelSize(R.dimen.two_line_height);
                    }
                }
                holder.itemHolder.setLayoutParams(parlp);

                if (_thirdLine) {
                    holder.text_tertiarytitle.setVisibility(View.VISIBLE);
                } else {
                    holder.text_tertiarytitle.setVisibility(View.GONE);
                }

                holder.img.setLayoutParams(lp);

                if (item != null) {
                    holder.text_subtitle.setText(String.valueOf(item.get("text_subtitle")));
                    // The duration must be a String, because it is cast, not converted.
                    if (_showDuration && item.containsKey("duration")) {
                        holder.text_duration.setText((String) item.get("duration"));
                        holder.text_duration.setVisibility(View.VISIBLE);
                    } else {
                        holder.text_duration.setVisibility(View.GONE);
                    }
                    // The tertiary text is only updated while the third line is shown. A missing
                    // value clears it so recycled text does not remain.
                    if (_thirdLine) {
                        Object tertiary = item.get("text_tertiarytitle");
                        if (tertiary != null) {
                            holder.text_tertiarytitle.setText(String.valueOf(tertiary));
                        } else {
                            holder.text_tertiarytitle.setText("");
                        }
                    }

                    // if we have selected items, we're in editing mode and a check mark will be
                    // shown instead of a button
                    if (_selectedPositions != null) {
                        holder.imgButton.setVisibility(View.INVISIBLE);
                        holder.check.setVisibility(View.VISIBLE);
                        holder.check.setChecked(_selectedPositions.contains(position));
                    } else {
                        holder.imgButton.setVisibility(View.VISIBLE);
                        holder.check.setVisibility(View.GONE);
                        holder.check.setChecked(false);
                    }

                    // addButton must be an Integer drawable resource id. Without one, the button
                    // is blanked and hidden even in normal mode.
                    Object imgResId = item.get("addButton");
                    if (imgResId != null) {
                        holder.imgButton.setImageResource((Integer) imgResId);
                    } else {
                        // no image - make sure we can't see anything
                        holder.imgButton.setImageResource(0);
                        holder.imgButton.setVisibility(View.INVISIBLE);
                    }

                    if (_showArt && thisIcon != null) {
                        // A numeric icon is a drawable resource id. The three placeholder ids all
                        // map to the shared placeholder, and any other id is loaded and sized to
                        // iconSize.
                        if (thisIcon instanceof Number) {
                            int resource = ((Number) thisIcon).intValue();
                            Drawable d;
                            if (resource == R.drawable.no_cover_art
                                    || resource == R.drawable.progress_icon
                                    || resource == R.drawable.waiting_icon) {
                                // no cover art image
                                d = _noCover;
                            } else {
                                d = _context.getResources().getDrawable(resource);
                                d.setBounds(new Rect(0, 0, iconSize, iconSize));
                            }
                            holder.img.setImageDrawable(d);
                        } else {
                            // A non-numeric icon is treated as a URI, and the loader puts it
                            // straight into the ImageView. This path does not use the holder
                            // callback.
                            SqueezeControl.imageLoader.displayImage(String.valueOf(thisIcon), holder.img, SqueezeControl.artworkIconOptions);
                        }
                    }
                    else {
                        holder.img.setImageDrawable(null);
                    }
                } else {
                    // A null item shows the placeholder only when art is on, and clears the texts.
                    if (_showArt) {
                        holder.img.setImageDrawable(_noCover);
                    } else {
                        holder.img.setImageDrawable(null);
                    }
                    holder.text_subtitle.setText("");
                    if (_thirdLine) {
                        holder.text_tertiarytitle.setText("");
                    }
                }

                // Two-line rows return here and skip the title compound-drawable step below,
                // because their art lives in a separate ImageView.
                return convertView;

            } // TWO_LINE_ROW

            case ADD_BUTTON_ROW:
                if (item != null) {
                    // An add-button item must carry addButton as an Integer resource id, because
                    // it is unboxed here.
                    int addRes = (Integer) item.get("addButton");
                    holder.imgButton.setImageResource(addRes);
                    // The context menu is enabled only when the button shows the menu icon. It is
                    // unregistered otherwise, because a recycled button may have been registered
                    // for a previous item.
                    if (addRes == R.drawable.burger_icon_xml) {
                        // register Add Button for context menu when it's a menu dropdown button
                        _frag.registerForContextMenu(holder.imgButton);
                    } else {
                        // otherwise remove context menu
                        _frag.unregisterForContextMenu(holder.imgButton);
                    }

                    if (_showArt && thisIcon != null) {
                        // if we're showing artwork, let the row grow to fit it
                        LayoutParams parlp = holder.itemHolder.getLayoutParams();
                        parlp.height = LayoutParams.WRAP_CONTENT;
                        holder.itemHolder.setLayoutParams(parlp);
                    }
                }
                break;

            case SPINNER_ROW:
                if (item != null) {
                    // save the item in the spinner object so the selection callback can access it
                    holder.spinner.setTag(item);

                    ArrayAdapter spinAdapter = (ArrayAdapter) holder.spinner.getAdapter();

                    // Clearing first stops choices from earlier items building up in the reused
                    // adapter. choiceStrings must be an Object array.
                    spinAdapter.clear();
                    spinAdapter.addAll((Object[]) item.get("choiceStrings"));

                    if (item.containsKey("selectedIndex")) {
                        // if there's a value, make sure we show it
                        holder.spinner.setSelection(Utils.getInt(item.get("selectedIndex"), -1) - 1);
                    }
                }
                break;

            case TEXT_AREA_ROW: {
                // Text area rows always grow to fit their text and get the custom movement method
                // on every bind.
                LayoutParams lp = holder.itemHolder.getLayoutParams();
                lp.height = LayoutParams.WRAP_CONTENT;
                holder.itemHolder.setLayoutParams(lp);
                holder.text_title.setMovementMethod(CustomMovementMethod.getInstance(_context));
            }

                break;

            case CHECKBOX_ROW:
                if (item != null) {
                    // A missing or unreadable flag counts as unchecked, because false is the
                    // default.
                    if (Utils.getBoolean(item.get("checkbox"), false)) {
                        holder.check.setChecked(true);
                    } else {
                        holder.check.setChecked(false);
                    }
                }
                break;

            case RADIO_ROW:
                if (item != null) {
                    if (Utils.getBoolean(item.get("radio"), false)) {
                        holder.check.setChecked(true);
                        // The checked radio index is only known once its row has been bound, so it
                        // reflects the rows rendered so far.
                        _selectedIdx = position;
                    } else {
                        holder.check.setChecked(false);
                    }
                }
                break;

            default:
                break;
        }

        // Resetting the URI first means a pending load from this row's previous item no longer
        // matches and is ignored by the callbacks.
        holder.iconUri = "";
        if (_showArt && thisIcon != null) {
            if (viewType == TEXT_ROW || viewType == ADD_BUTTON_ROW) {
                // With art, text and add-button rows get a left gap of two density units, which is
                // 4 pixels at density 2.0, plus the vertical padding around the icon.
                holder.text_title.setPadding((int) (2 * SqueezeControl.pixelDensity), _paddingV, _paddingH, _paddingV);
            }

            // Same resource-versus-URI split as in two-line rows. Here the image is drawn left of
            // the title instead of in an ImageView.
            if (thisIcon instanceof Number) {
                int resource = ((Number) thisIcon).intValue();
                Drawable d;
                if (resource == R.drawable.no_cover_art
                        || resource == R.drawable.progress_icon
                        || resource == R.drawable.waiting_icon) {
                    // no cover art image
                    d = _noCover;
                } else {
                    d = _context.getResources().getDrawable(resource);
                    d.setBounds(new Rect(0, 0, iconSize, iconSize));
                }
                holder.text_title.setCompoundDrawables(d, null, null, null);
            } else {
                // The URI is stored before loadImage, so the callbacks can match it. The holder is
                // the listener that receives the bitmap.
                holder.iconUri = String.valueOf(thisIcon);
                SqueezeControl.imageLoader.loadImage(holder.iconUri, displayIconSize, SqueezeControl.artworkIconOptions, holder);
            }
        } else {
            if (viewType == TEXT_ROW || viewType == ADD_BUTTON_ROW) {
                // Without art, text rows get symmetric side padding, and any compound drawable
                // left from reuse is removed.
                holder.text_title.setPadding(_paddingH, 0, _paddingH, 0);
            }
            // no icon
            holder.text_title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        return convertView;
    }

    /**
     * One type for each row constant, 0 through 6.
     */
    public int getViewTypeCount() {
        return 7;
    }

    public void setAddButtonListener(View.OnClickListener listener) {
        _addListener = listener;
    }

    /**
     * While the third line is shown, the argument is ignored and bigger art stays on. The shared
     * placeholder is resized to match, which affects every adapter using it.
     */
    public void setBiggerArt(boolean biggerArt) {
        // if we're showing three lines, make artwork default to big
        if (_thirdLine) {
            _biggerArt = true;
        } else {
            _biggerArt = biggerArt;
        }
        if (_biggerArt) {
            // large icons
            _noCover.setBounds(new Rect(0, 0, SqueezeControl.bigIconSize, SqueezeControl.bigIconSize));
        } else {
            // small icons
            _noCover.setBounds(new Rect(0, 0, SqueezeControl.iconSize, SqueezeControl.iconSize));
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        _listener = listener;
    }

    /**
     * Values are in pixels. They are read on every bind, so rows pick them up the next time they
     * are drawn.
     */
    public void setPadding(int h, int v) {
        _paddingH = h;
        _paddingV = v;
    }

    public void setReorderable(boolean enable) {
        _reorderable = enable;
    }

    public void setSelectedIndex(int i) {
        _selectedIdx = i;
    }

    // a non-null list shows check marks instead of the add button in two-line rows
    public void setSelectedPositions(ArrayList positions) {
        _selectedPositions = positions;
        notifyDataSetChanged();
    }

    /**
     * None of these flag setters refresh the list. Rows already on screen keep their old look
     * until the list redraws them.
     */
    public void setShowArt(boolean show) {
        _showArt = show;
    }

    public void setShowDuration(boolean show) {
        _showDuration = show;
    }

    /**
     * Turning the third line on forces bigger art. Turning it off leaves bigger art as it was.
     */
    public void setShowThirdLine(boolean show) {
        _thirdLine = show;
        if (_thirdLine) {
            setBiggerArt(true);
        }
    }

    public void setSwipeable(boolean swipeable) {
        _swipeable = swipeable;
    }

}
