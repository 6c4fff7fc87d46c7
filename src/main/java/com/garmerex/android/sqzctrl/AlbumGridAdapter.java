/*
 * Supplies square album tiles to a grid from a list of maps holding an icon plus album and artist
 * text. getView reuses tile views through a ViewHolder tag and sizes image and caption to the tile
 * size. It takes the artwork from a resource id, from a value handed to the shared image loader,
 * or from a shared placeholder. The caption is chosen by the jukeboxAlbumInfoType preference. The
 * placeholder is static, so all adapters share it, and setTileSize rebounds it for all of them.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumGridAdapter extends BaseAdapter {
		private static final String ALBUM_INFO_ALBUM_KEY = "album";
		private static final String ALBUM_INFO_ARTIST_KEY = "artist";
		
		private Context _context;
		private LayoutInflater _mInflater;
		private int _tileSize;
		private SharedPreferences _appPrefs;
		/**
		 * Raw list whose items getView casts to maps keyed by "icon", "album" and "artist". A null
		 * item gets a blank tile with the default artwork.
		 */
		private ArrayList _list;
		
		public AlbumGridAdapter( Context context, int tileSize, ArrayList list ) {
			_context = context;
			_list = list;
			_mInflater = LayoutInflater.from( _context );
			_appPrefs = PreferenceManager.getDefaultSharedPreferences( context );
			_tileSize = tileSize;
			
			// Only the adapter that finds the placeholder null builds it. Its bounds use that
			// adapter's tile size until setTileSize changes them.
			if ( _noCover == null ) {
				_noCover = new BitmapDrawable( _context.getResources(), 
					BitmapFactory.decodeResource( _context.getResources(), R.drawable.icon_album_noart_browser ) );
				_noCover.setBounds( new Rect( 0, 0, _tileSize, _tileSize ) );
			}
		}

		@Override
		public int getCount() {
			return _list.size();
		}

		@Override
		public Object getItem( int position ) {
			return _list.get( position );
		}

		@Override
		public long getItemId( int position ) {
			return position;
		}
		
		@Override
		public int getItemViewType( int position ) {
			return 0;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			ViewHolder holder;
			
			if ( convertView == null ) {
				holder = new ViewHolder();

				convertView = _mInflater.inflate( R.layout.item_album_grid, null );
				holder.text = (TextView) convertView.findViewById( R.id.album_item_caption );
				holder.img = (ImageView) convertView.findViewById( R.id.album_item_art );

				convertView.setTag( holder );
			} 
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Sizes are set again on every call because a recycled view may still carry an earlier
			// tile size.
			holder.text.getLayoutParams().width = _tileSize;

			ViewGroup.LayoutParams ivLP = holder.img.getLayoutParams();
			ivLP.width = ivLP.height = _tileSize;
			
			@SuppressWarnings ( "unchecked" )
			HashMap<String, ? extends Object> albumInfo = (HashMap<String, ? extends Object>) getItem( position );
			if ( albumInfo != null ) {
				Object cover = albumInfo.get( "icon" );
				// the caption is only shown by default when there is no real artwork
				boolean showCaption = true;
				
				if ( cover != null ) {
					// A number is taken as a drawable resource id. The three no-art ids are
					// swapped for the shared placeholder and keep the caption; any other id is
					// drawn at tile size and hides the caption.
					if ( cover instanceof Number ) {
						Drawable coverDrawable;
						int resId = ((Number) cover).intValue( );
						if ( resId == R.drawable.icon_album_noart_browser || resId == R.drawable.icon_artist_noart || resId == R.drawable.icon_genre_noart_browser )
							coverDrawable = _noCover;
						else {
							coverDrawable = _context.getResources().getDrawable( resId );
							coverDrawable.setBounds( new Rect( 0, 0, _tileSize, _tileSize ) );
							showCaption = false;
						}
						
						holder.img.setImageDrawable( coverDrawable );
					}
					else {
						// Any other value is turned into a string and handed to the shared image
						// loader with the medium artwork options; this counts as real artwork, so
						// the caption is hidden.
						SqueezeControl.imageLoader.displayImage( String.valueOf( cover ), holder.img, SqueezeControl.artworkMediumOptions );
						showCaption = false;
					}
				}
				else {
					holder.img.setImageDrawable( _noCover );
				}
					
				// The artist and album settings always show that text. The none setting shows the
				// album name only while showCaption is still true. Any other value leaves the
				// recycled view's caption as it was.
				switch ( _appPrefs.getInt( "jukeboxAlbumInfoType", AlbumGridFragment.ALBUM_INFO_NONE ) ) {
					case AlbumGridFragment.ALBUM_INFO_ARTIST:
						holder.text.setVisibility( View.VISIBLE );
						holder.text.setText( albumInfo.get( ALBUM_INFO_ARTIST_KEY ).toString() );
						break;
					case AlbumGridFragment.ALBUM_INFO_ALBUM:
						holder.text.setVisibility( View.VISIBLE );
						holder.text.setText( albumInfo.get( ALBUM_INFO_ALBUM_KEY ).toString() );
						break;
					case AlbumGridFragment.ALBUM_INFO_NONE:
						if ( showCaption ) {
							holder.text.setVisibility( View.VISIBLE );
							holder.text.setText( albumInfo.get( ALBUM_INFO_ALBUM_KEY ).toString() );
						}
						else {
							holder.text.setVisibility( View.GONE );
							holder.text.setText( "" );
						}
						break;
					default:
						break;
				}
			}
			else {
				// A null item clears and hides the caption and shows the default no-art resource
				// directly.
				holder.text.setText( "" );
				holder.text.setVisibility( View.GONE );
				holder.img.setImageResource( R.drawable.icon_album_noart_browser );
			}
			
			return convertView;
		}
		
		@Override 
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public boolean hasStableIds() {
			// Ids are list positions, so they stay stable only while the list is not reordered.
			return true;
		}
		
		public void setTileSize( int size ) {
			// The placeholder is shared, so this changes it for every adapter. Tiles already shown
			// get the new size only when getView runs for them again.
			_tileSize = size;
			if ( _noCover != null )
				_noCover.setBounds( new Rect( 0, 0, _tileSize, _tileSize ) );
		}
		
		static class ViewHolder {
			TextView text;
			ImageView img;
		}
		
		private static BitmapDrawable _noCover;
}
