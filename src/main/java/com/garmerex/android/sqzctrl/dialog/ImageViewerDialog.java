/*
 * Shows a titled dialog that pages through images with a ViewPager fed by ImagePagerAdapter, with
 * a caption overlay above them. onPageSelected keeps the caption text in step with the current
 * page. _captionVisible flips on each ImagePagerAdapter ON_CLICK local broadcast, and the receiver
 * is registered only between onResume and onPause. The flag is saved in onSaveInstanceState and
 * restored in onCreateDialog. onStart then applies it without animation, and onResume attaches the
 * adapter and calls onPageSelected to sync text and alpha.
 */
package com.garmerex.android.sqzctrl.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.ImagePagerAdapter;
import com.garmerex.android.sqzctrl.R;

import java.util.ArrayList;

public class ImageViewerDialog extends DialogFragment implements OnPageChangeListener {

   private TextView _captionBox;
   private ViewPager _viewPager;
   private ImagePagerAdapter _adapter;
   
   private LocalBroadcastManager _lbm;

   /**
    * There is no initializer, so a new dialog starts with the caption hidden. Only a restored
    * instance reads a saved value, and that read defaults to true.
    */
   boolean _captionVisible;

   private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (action.equals("com.garmerex.android.sqzctrl.ImagePagerAdapter.ON_CLICK")) {
            _captionVisible = !_captionVisible;
            // This path fades the caption. The onStart path sets alpha instantly, so a restored
            // state appears without a visible transition.
            setCaptionVisibility(_captionVisible, false);
         }
      }
   };

   public static ImageViewerDialog newInstance(String title, ArrayList imageList) {
      ImageViewerDialog result = new ImageViewerDialog();
      Bundle args = new Bundle();
      args.putString("title", title);
      args.putSerializable("imageList", imageList);
      result.setArguments(args);
      return result;
   }

   /**
    * Hiding always sets alpha to 0. Showing happens only when the box already holds text. For
    * example, visible=true with an empty caption leaves alpha unchanged, so an empty box never
    * fades in.
    */
   final void setCaptionVisibility(boolean visible, boolean immediate) {
      if (visible) {
         CharSequence cs = _captionBox.getText();
         if (cs != null && cs.length() > 0) {
            if (immediate) {
               _captionBox.setAlpha(1);
            } else {
               _captionBox.animate().alpha(1);
            }
         }
      } else {
         if (immediate) {
            _captionBox.setAlpha(0);
         } else {
            _captionBox.animate().alpha(0);
         }
      }
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Activity activity = getActivity();

      Bundle args = getArguments();
      String title = args.getString("title");
      // The list is handed to the adapter as it is; paging and captions come from it.
      ArrayList imageList = (ArrayList)args.getSerializable("imageList");

      _adapter = new ImagePagerAdapter(activity, imageList);

      LayoutInflater inflater = activity.getLayoutInflater();
      View layout = inflater.inflate(R.layout.image_dialog, null);
      _captionBox = (TextView)layout.findViewById(R.id.caption);
      _viewPager = (ViewPager)layout.findViewById(R.id.vpMainView);
      _viewPager.setOnPageChangeListener(this);

      if (savedInstanceState != null) {
         String key = "captionVisible";
         _captionVisible = savedInstanceState.getBoolean(key, true);
      }

      _lbm = LocalBroadcastManager.getInstance(getActivity());
      AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setView(layout)
            .setTitle(title)
            .setPositiveButton(R.string.btnClose, 
               null
            );

      return builder.create();
   }

   @Override
   public void onDestroy() {
      // Lets the adapter release what it holds before the fragment goes away.
      _adapter.destroy();
      super.onDestroy();
   }

   @Override
   public void onPageScrollStateChanged(int state) {
   }

   @Override
   public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
   }

   @Override
   public void onPageSelected(int position) {
      // A null caption is treated as empty, so the isEmpty check and setText below never see null.
      String caption = _adapter.getCaption(position);
      if (caption == null) {
         caption = "";
      }

      // An empty caption is hidden at once whatever the flag says. A non-empty one is shown only
      // when the flag is set; otherwise its alpha stays as it was.
      if (caption.isEmpty()) {
         _captionBox.setAlpha(0);   // make this immediate
      } else {
         if (_captionVisible) {
            _captionBox.setAlpha(1);    // but only show it if we're set visible
         }
      }

      _captionBox.setText(caption);
   }

   @Override
   public void onPause() {
      // This pairs with the registration in onResume, so clicks made while paused do not toggle
      // the flag.
      _lbm.unregisterReceiver(eventReceiver);
      super.onPause();
   }

   @Override
   public void onResume() {
      super.onResume();

      _lbm.registerReceiver(eventReceiver, new IntentFilter("com.garmerex.android.sqzctrl.ImagePagerAdapter.ON_CLICK"));

      // The adapter is set on the first resume only, and the manual onPageSelected call below then
      // syncs caption text and alpha with the current page.
      if (_viewPager.getAdapter() != _adapter) {
         _viewPager.setAdapter(_adapter);
      }

      // fire an initial onPageSelected callback
      onPageSelected(_viewPager.getCurrentItem());
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // The key matches the one read in onCreateDialog when the fragment is restored.
      outState.putBoolean("captionVisible", _captionVisible);
      super.onSaveInstanceState(outState);
   }

   @Override
   public void onStart() {
      super.onStart();
      // onStart runs before onResume, so at this point the caption may still hold older text. The
      // onPageSelected call in onResume then sets alpha for the current page.
      setCaptionVisibility(_captionVisible, true);
   }
}
