/*
 * Turns Squeeze server menu replies into display-ready item maps and builds the command arrays
 * that request them. buildCmdList derives a command from an item's cmd, its params and the base
 * action named by itemsParams. processQueryReturn checks a reply, formats each loop item through
 * formatItem and packs the list, title and flags into a Bundle. getItemExtraInfo sends a second
 * query whose reply becomes an ExtraData, which formatItem matches by position and id to add a
 * subtitle, audio info and duration. getExtraItems fetches header menu items for tracks lists, and
 * ExtraItemsReturn appends them to the caller's list.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.io.EOFException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentHelper {
	private final static String TAG = "ContentHelper";
	/**
	 * Bit values, so both can be OR-ed into one int.
	 */
	public static final int FLAG_SHOW_DURATION = 1; // bit flags
	public static final int FLAG_SHOW_AUDIO_SHOW = 2;
	/**
	 * Order matters: findListType maps each name by its index in this list, so inserting or
	 * reordering entries shifts every case there.
	 */
	private final static List _listTypes = Arrays.asList("genres", "artists", "albums", "years", "playlists", 
			"playlistTracks", "titles", "songs", "tracks", "musicfolder", "bmf", "favorites", "appgallery");

	public static String buildAudioInfoText(Map item) {
		// builds "<size>bit <rate>Hz (<bitrate>)" from the available values
		String bitrate = (String) item.get("bitrate");
		// Values that come back as 0 or less are left out; e.g. size 24, rate 96000 and bitrate
		// 2304kbps give "24bit 96000Hz (2304kbps)", while a bitrate alone is returned bare.
		int sampleRate = Utils.getInt(item.get("samplerate"), 0);
		int sampleSize = Utils.getInt(item.get("samplesize"), 0);
		String audioInfo = "";

		if (sampleSize > 0) {
			audioInfo += sampleSize + "bit";
		}
		if (sampleRate > 0) {
			if (!audioInfo.isEmpty())
				audioInfo += " ";
			audioInfo += sampleRate + "Hz";
		}
		if (bitrate != null && !bitrate.isEmpty()) {
			if (!audioInfo.isEmpty())
				audioInfo += " (" + bitrate + ")";
			else
				audioInfo += bitrate;
		}

		return audioInfo;
	}

	/**
	 * Array form of buildCmdList, which sets the order of the entries.
	 */
	public static Object[] buildCmdArray(int requestType, ContentFragment.ListTypes listType, Map sqzItem, 
			Map baseActions, long lastIndex, long rangeSize, int reqIdx, String ctxMenuSearch, Object... extraCmdArgs) {
		return buildCmdList(requestType, listType, sqzItem, baseActions, lastIndex, rangeSize, reqIdx, ctxMenuSearch, extraCmdArgs).toArray();
	}
	
	/**
	 * Result order: the item's cmd entries, start index and count, item params, base-action params
	 * not already added, extraCmdArgs, useContextMenu:1, then the search args if any. Example: cmd
	 * [browselibrary, items], params {mode: albums}, lastIndex 0, rangeSize 100 gives
	 * [browselibrary, items, 0, 100, mode:albums, useContextMenu:1].
	 */
	public static ArrayList buildCmdList(int requestType, ContentFragment.ListTypes listType, Map sqzItem, 
			Map baseActions, long lastIndex, long rangeSize, int reqIdx, String ctxMenuSearch, Object... extraCmdArgs) {
		// build command array from Squeeze item
		Object[] itemCmd = null; // the base commmand array
		ArrayList _cmdList = null; // mutable arraylist of command to return
		Map itemParams = null; // the params map from the sqzitem
		String command = "";
		boolean isPlaylists = false; // reflects whether command array is "myapps" playlists commands, which have different format for params

		// Returns null, not an empty list, when there is nothing to build from.
		if (sqzItem == null)
			return _cmdList;

		if (sqzItem.get("cmd") instanceof Object[])
			itemCmd = (Object[]) sqzItem.get("cmd");
		else
			return _cmdList;
		
		// Copied into a resizable list so entries can be replaced and appended without touching
		// the item's own cmd array.
		_cmdList = new ArrayList(Arrays.asList(itemCmd));

		// Only for this server type: a myapps addall or playall becomes add or play and switches
		// its params to the item_id suffix format below.
		if (requestType == ServerManager.MYSB_SERVER && itemCmd.length > 2 
				&& "myapps".equals(itemCmd[0])) {
			// handle addall or playall commands
			Object subCommand = itemCmd[2];
			if ("addall".equals(subCommand)) {
				_cmdList.set(2, "add");// action was addall, replace with add
				isPlaylists = true;
			} else if ("playall".equals(subCommand)) {
				_cmdList.set(2, "play");// action was playall, replace with play
				isPlaylists = true;
			}
		}

		ArrayList<String> processedParams = new ArrayList<String>();
		
		// A negative lastIndex leaves out the start index and a zero rangeSize the count, so
		// callers pass -1 and 0 for a command without paging.
		if (lastIndex >= 0)
			_cmdList.add(lastIndex);
		if (rangeSize > 0)
			_cmdList.add(rangeSize);

		Object paramsObj = sqzItem.get("params");
		// A params value equal to "fix" is skipped just like a missing one.
		if (paramsObj != null && !paramsObj.equals("fix")) {
			itemParams = (Map) paramsObj;
			// Null values and the useContextMenu and slideshow keys are skipped; useContextMenu is
			// appended once at the end instead.
			for (String key : (Set<String>) itemParams.keySet()) {
				if ((itemParams.get(key) == null) 
						|| "useContextMenu".equals(key)
						|| "slideshow".equals(key)) 
					continue;
				// In genre lists a playlist_id param is sent as genre_id with the same value.
				if (listType == ContentFragment.ListTypes.GENRE 
						&& "playlist_id".equals(key)) {
					_cmdList.add("genre_id:" + itemParams.get(key));
				} else if (isPlaylists) { // playlists use a special format
					// Example: item_id 4a with reqIdx 3 gives item_id:4a.3; other keys, or reqIdx
					// -1, get no suffix.
					command = ("item_id".equals(key) && reqIdx != -1) ? "." + reqIdx : "";
					_cmdList.add(key + ":" + itemParams.get(key).toString() + command);
				} else {
					_cmdList.add(key + ":" + itemParams.get(key).toString());
				}
				// Remembered so the base action's params below cannot add a second value for the
				// same key.
				processedParams.add(key);
			}
		}
		
		// add the params of the base action named by itemsParams
		if ((command = (String) sqzItem.get("itemsParams")) != null && baseActions != null) {
			// command is reused here to hold the itemsParams name; a name with no entry in
			// baseActions adds nothing.
			if ((itemParams = (Map) baseActions.get(command)) != null) {
				for (String key : (Set<String>) itemParams.keySet()) {
					if (itemParams.get(key) == null || processedParams.contains(key)) {	 
						continue;
					}
					_cmdList.add(key + ":" + itemParams.get(key).toString());
				}
			}
		}

		// add any extra command arguments
		if (extraCmdArgs != null && extraCmdArgs.length > 0) {
			_cmdList.addAll(Arrays.asList(extraCmdArgs));
		}

		// Appended for every command built here, which is why the item's own useContextMenu param
		// is skipped above.
		_cmdList.add("useContextMenu:1");
		if (ctxMenuSearch != null && ctxMenuSearch.length() > 0) {
			// The search type is the command name, or for browselibrary the params mode; e.g. mode
			// artists with search abc adds menu_all:1, _searchType:artists and search:abc.
			String searchCmd = (String) _cmdList.get(0);
			if ("browselibrary".equals(searchCmd) 
					&& sqzItem.get("params") != null) {
				searchCmd = (String) ((Map) sqzItem.get("params")).get("mode");
			}
			_cmdList.add("menu_all:1");
			_cmdList.add("_searchType:"+searchCmd);
			_cmdList.add("search:" + ctxMenuSearch);
		}

		return _cmdList;
	}

	/**
	 * Art is assumed when the item names an icon or its window uses the album title style.
	 */
	private static boolean checkItemForArt(Map item) {
		if (item != null) {
			if (item.containsKey("icon") || item.containsKey("icon-id")) {
				return true;
			}
			Object window;
			if ((window = item.get("window")) instanceof Map
					&& "album".equals(((Map) window).get("titleStyle"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks the command name, or browselibrary's params mode, up in _listTypes by index; a name
	 * not in that list, or a null one, gives NONE.
	 */
	public static ContentFragment.ListTypes findListType(Map result) {
		Object[] chkCmd = (Object[]) result.get("cmd");
		String chk = null;

		if ((chk = (String) chkCmd[0]) != null) {
			if (chk.equals("browselibrary") && result.containsKey("params")) {
				chk = (String) ((Map) result.get("params")).get("mode");
			}

			switch (_listTypes.indexOf(chk)) {
			case 0:
				return ContentFragment.ListTypes.GENRE;
			case 1:
				return ContentFragment.ListTypes.ARTIST;
			case 2:
				return ContentFragment.ListTypes.ALBUM;
			case 3:
				return ContentFragment.ListTypes.YEAR;
			case 4:
				// playlists followed by tracks is a list of a playlist's tracks; otherwise it is a
				// list of playlists.
				if (chkCmd.length >= 2 && chkCmd[1].equals("tracks"))
					return ContentFragment.ListTypes.PLAYLIST_TRACK;
				else
					return ContentFragment.ListTypes.PLAYLIST;
			case 5: // playlistTracks
				return ContentFragment.ListTypes.PLAYLIST_TRACK;

			case 6:
			case 7:
			case 8:
				return ContentFragment.ListTypes.TRACK;

			case 9:
			case 10:
				return ContentFragment.ListTypes.FOLDER;
				
			case 11:
				return ContentFragment.ListTypes.FAVORITES;
				
			case 12:
				return ContentFragment.ListTypes.APP_GALLERY;
			}
		}
		return ContentFragment.ListTypes.NONE;
	}

	/**
	 * Shorthand without extra data, so only the item's own text, actions and art shape the row.
	 */
	public static void formatItem(Context context, Map baseItem, String player, int i, boolean hasArt,
			Map baseActions, boolean isSmallText, boolean haveAdd) {
		formatItem(context, baseItem, player, i, hasArt,
				baseActions, isSmallText, haveAdd, null, null);
	}

	/**
	 * Writes display keys such as text_title, text_subtitle, viewType, addButton and icon into
	 * baseItem in place. i is the item's position, used to pick its entry in extraData, and
	 * itemParamsKey names the item map whose extraData.idKey value must equal that entry's id.
	 */
	public static void formatItem(Context context, Map baseItem, String player, int i, boolean hasArt,
			Map baseActions, boolean isSmallText, boolean haveAdd, ContentHelper.ExtraData extraData, String itemParamsKey) {
		// item has been returned from server, process to build the layout

		if (baseItem.containsKey("text_title")) {
			// already processed
			if (baseItem.containsKey("isTextArea")) {
				// special case, formatted second line text
				baseItem.put("viewType", ContentListAdapter.TEXT_AREA_ROW);
			} else if (!baseItem.containsKey("viewType")) {
				// text_title marks an item already formatted, so a second call only fills in a
				// missing viewType and keeps everything else.
				baseItem.put("viewType", ContentListAdapter.TEXT_ROW);
			}			
			return;
		}
		// second line text from the extra data
		Object extra = null;
		String text2 = "";
		// Matching is by position: entry i must also carry the same id as this item's params, so a
		// reply of another order or length simply adds nothing.
		if (extraData != null && itemParamsKey != null && i != -1 && i < extraData.items.length ) {
			Map eItem = (Map) extraData.items[i];
			long idLong = Utils.getLong(eItem.get("id"), -1);
			if (idLong != -1) {
				Map itemParams = (Map) baseItem.get(itemParamsKey);
				if (itemParams != null) {
					long itemIdLong = Utils.getLong(itemParams.get(extraData.idKey), -1);
					if (idLong == itemIdLong){
						switch (extraData.dataType) {
						case STRING:
							// The first key with a non-null value wins, e.g. trackartist before
							// artist; blank text then counts as none.
							for (String key : extraData.dataKeys) {
								if ((extra = eItem.get(key)) != null) {
									break;
								}
							}
							if (extra != null && ((String) extra).trim().isEmpty()) {
								extra = null;
							}
							
							// For playlist tracks the subtitle is built as artist - album in
							// text2, which later replaces the item's own second line; e.g. artist
							// X and album Y give X - Y.
							if (extraData.listType == ContentFragment.ListTypes.PLAYLIST_TRACK) {
								// extract album name for playlist tracks
								String album = (String) eItem.get("album");
								if (extra != null) {
									text2 += extra;
								}
								if (album != null) {
									if (extra != null)
										text2 += " - ";
									text2 += album;
								}
							}
							break;
						case LONG:
							Object value = null;
							for (String key : extraData.dataKeys) {
								if ((value = eItem.get(key)) != null) {
									break;
								}
							}							
							// Values below 1, such as a missing or zero year, produce no extra
							// text.
							long validValue = Utils.getLong(value, -1);
							if (validValue < 1) {
								extra = null;
							} else {
								extra = validValue;
							}
							break;
						default: //do nothing
						}
						// Audio info and duration come from the matched entry whatever its data
						// type; without a duration any earlier value is removed so the item keeps
						// none from before.
						String audioInfo = ContentHelper
								.buildAudioInfoText(eItem);
						if (!audioInfo.isEmpty())
							baseItem.put("text_tertiarytitle", audioInfo);

						Object durationObj = eItem.get("duration");
						if (durationObj != null) {
							baseItem.put(
									"duration",
									Utils.durationToString(Utils.getDouble(
											durationObj, 0)));
						} else {
							baseItem.remove("duration");
						}
					}
				}
			}
		}


		Object textObj;
		if ((textObj = baseItem.get("text")) != null) {
			// Two-line text: first line is the title, second the subtitle with extra in brackets,
			// e.g. "Title\nArtist" with year 1999 gives "Artist (1999)"; a non-empty text2
			// replaces the second line entirely.
			String[] split = textObj.toString().split("\n");

			if (split != null && split.length > 1 && split[1] != null
					&& !split[1].isEmpty()) {
				baseItem.put("text_title", split[0]);
				if (text2.isEmpty()) {
					if (extra != null) {
						baseItem.put("text_subtitle",
								split[1] + " (" + extra + ")");
					} else
						baseItem.put("text_subtitle", split[1]);				
				} else {
					baseItem.put("text_subtitle", text2);
				}
			} else {
				// Single-line text: the extra value, if any, becomes the subtitle on its own.
				baseItem.put("text_title", String.valueOf(textObj));
				if (extra != null) {
					baseItem.put("text_subtitle", String.valueOf(extra));
				}
			}
		} else {
			// An item without text gets an empty title and no action.
			baseItem.put("action", "none");
			baseItem.put("text_title", "");
		}

		// Several do choices turn the row into a spinner whose items are full command arrays, each
		// cmd plus its params as key:value; a single choice collapses into a plain do action.
		Map actions = (Map) baseItem.get("actions");
		if (actions != null
				&& actions.containsKey("do")
				&& ((Map) actions.get("do")).containsKey("choices")) {
			Object[] choices = (Object[]) ((Map) actions.get("do")).get("choices");
			if (choices.length != 1) {
				// build a command array for each choice
				ArrayList choiceCmds = new ArrayList();
				for (Object choiceObj : choices) {
					Map choice = (Map) choiceObj;
					ArrayList choiceCmd = new ArrayList(Arrays.asList((Object[]) choice.get("cmd")));
					if (choice.containsKey("params")) {
						Map choiceParams = (Map) choice.get("params");
						for (String key : (Set<String>) choiceParams.keySet()) {
							choiceCmd.add(key + ":" + choiceParams.get(key));
						}
					}
					choiceCmds.add(choiceCmd.toArray());
				}
				baseItem.put("viewType", ContentListAdapter.SPINNER_ROW); // choices
				baseItem.put("items", choiceCmds.toArray());
				baseItem.remove("actions");
			} else {
				// if there is only one "do" in choices, then just set the "do" to be the
				// action
				baseItem.remove("choiceStrings");
				baseItem.remove("selectedIndex");
				// The actions map is emptied and left with just that choice as do.
				actions.clear();
				actions.put("do", choices[0]);
				baseItem.put("viewType", ContentListAdapter.TEXT_ROW); // no actions
			}
		} else if (baseItem.containsKey("checkbox")) {
			baseItem.put("viewType", ContentListAdapter.CHECKBOX_ROW);
		} else if (baseItem.containsKey("radio")) {
			baseItem.put("viewType", ContentListAdapter.RADIO_ROW);
		} else if ((baseItem.containsKey("style")
				&& baseItem.get("style").equals("itemNoAction"))
				|| (baseItem.containsKey("addAction") && baseItem.get("addAction")
						.equals("go"))
				|| (!(actions != null && actions.containsKey("add")) && (!haveAdd || baseItem
						.containsKey("input")))) {
				if (baseItem.containsKey("text_subtitle")) {
				baseItem.put("viewType", ContentListAdapter.TWO_LINE_ROW);
				} else {
				baseItem.put("viewType", ContentListAdapter.TEXT_ROW);
				}
		} else {
			if (baseItem.containsKey("text_subtitle")) {
				baseItem.put("viewType", ContentListAdapter.TWO_LINE_ROW);
			} else {
				baseItem.put("viewType", ContentListAdapter.ADD_BUTTON_ROW);
			}
			
			// The button shows three dots when the base offers a more action that the item doesn't
			// set to none, otherwise the player_next drawable.
			if (baseActions != null
					&& baseActions.containsKey("more")
					&& (!(actions != null && "none"
							.equals(actions.get("more")))))
				baseItem.put("addButton",
						R.drawable.plusdrawables_three_dots_48x48n);
			else
				baseItem.put("addButton",
						R.drawable.plusdrawables_player_next_48x48n);
		}

		if (isSmallText) {
			baseItem.put("multiLine", true);
		}
		// Icons are fetched at two sizes; a Number result is stored as is, anything else is cast
		// to String, so getIcon has to return one of the two.
		if (hasArt || checkItemForArt(baseItem)) {
			Object icon = Utils.getIcon(player, baseItem, SqueezeControl.iconSize,
					SqueezeControl.iconSize, null);
			Object bigIcon = Utils.getIcon(player, baseItem,
					SqueezeControl.bigIconSize, SqueezeControl.bigIconSize, null);
			if (icon instanceof Number) {
				baseItem.put("icon", icon);
				baseItem.put("bigIcon", bigIcon);
			} else {
				baseItem.put("icon", (String) icon); 
				baseItem.put("bigIcon", (String) bigIcon);
			}
		} else {
			// Without art the icon key is dropped.
			baseItem.remove("icon");
		}
		baseItem.remove("node"); // not needed
	}

	/**
	 * Only for commands whose second element is tracks: asks for the 10 entries ending just before
	 * itemPosition, e.g. position 15 gives start 5, count 10; under 10 the negative start is left
	 * out by buildCmdList. The reply goes to ExtraItemsReturn, which appends to items.
	 */
	public static void getExtraItems(SqueezeCmd cmd, ContentFragment.ListTypes listType, int itemPosition, Map sqzItem, Map itemParams, ArrayList items, LocalBroadcastManager lbm) {
		// header menu items of a tracks list
		Object[] cmdList = (Object[]) sqzItem.get("cmd");
		if (cmdList != null && cmdList.length > 1 && cmdList[1].equals("tracks")) {
			// extra items for header menu
			Object[] cmdArray = buildCmdArray(cmd.getType(), listType, sqzItem, itemParams, itemPosition - 10, 10, -1, null);
			cmd.sendCurrentPlayerCmd(new Object[] { items, lbm }, new ContentHelper.ExtraItemsReturn(lbm, items), cmdArray);
		}
	}

	/**
	 * Changes cmdList in place; other list types or a null list get null at once, otherwise the
	 * reply's callback delivers the result.
	 */
	public static void getItemExtraInfo(SqueezeCmd cmd, ContentFragment.ListTypes listType, ArrayList cmdList, String listSort, ContentHelper.GetItemExtraInfoCallback callback) {
		if ((listType == ContentFragment.ListTypes.ALBUM 
				|| listType == ContentFragment.ListTypes.TRACK
				|| listType == ContentFragment.ListTypes.PLAYLIST_TRACK) && cmdList != null) {
			// strip navigation and other params
			for (int j = 0; j < cmdList.size(); j++) {
				if (cmdList.get(0) instanceof Number)
					break;
				cmdList.remove(0);
			}
			// Each type gets its own query name and tags; ALBUM carries listSort, as formatItem
			// pairs reply entries with list items by position.
			switch (listType) {
			case ALBUM:
				cmdList.add(0, "albums");
				cmdList.add("tags:y"); // want year
				cmdList.add("sort:" + listSort);
				break;
			case PLAYLIST_TRACK:
				cmdList.add(0, "playlists");
				cmdList.add(1, "tracks");
				cmdList.add("tags:AdIlrT");
				break;
			default: //TRACK
				cmdList.add(0, "titles");
				cmdList.add("sort:albumtrack"); // sort by album, then track
				cmdList.add("tags:AdIrT");
				break;
			}

			cmd.sendCurrentPlayerCmd(new ContentHelper$1(listType, callback), cmdList.toArray());

		} else {
			callback.handleItemExtraInfo(null);
		}
	}

	/**
	 * Shorthand without extra data.
	 */
	public static boolean processQueryReturn(Bundle outBundle, Context context, String player, Map result,
			final HashMap action, HashMap baseItem)
					throws EOFException, UnknownHostException {
		return processQueryReturn(outBundle, context, player, result,
				action, baseItem, null);
	}

	/**
	 * Returns true only for a slider item with a do action, after putting it in outBundle under
	 * item; otherwise fills outBundle with the formatted list and returns false. Throws
	 * EOFException when count is positive but item_loop is missing or empty, and
	 * UnknownHostException with the text of a networkerror entry.
	 */
	public static boolean processQueryReturn(Bundle outBundle, Context context, String player, Map result,
			final HashMap action, HashMap baseItem, ContentHelper.ExtraData extraData)
			throws EOFException, UnknownHostException {
		int count = Utils.getInt(result.get("count"), 0);
		Object itemLoopObj = result.get("item_loop");
		Object[] resultList;
		int reqLength;
		int reqIdx;

		if (count > 0 && !(itemLoopObj instanceof Object[] && ((Object[]) itemLoopObj).length != 0)) {
			throw new EOFException();
		}
		
		if (result.containsKey("networkerror")) {
			Log.e(TAG, result.get("networkerror").toString());
			throw new UnknownHostException(result.get("networkerror").toString());
		}

		resultList = (Object[]) itemLoopObj;
		reqLength = resultList != null ? resultList.length : 0;

		Object[] cmdArray = (Object[]) action.get("cmd");
		// Tracks lists: e.g. count 12 gives 10 slots, all filled from item_loop. Others: e.g.
		// count 120 with 50 loop entries gives 120 slots, the first 50 items and the rest null
		// placeholders.
		if ((cmdArray != null && cmdArray.length > 1
				&& cmdArray[1].equals("tracks") && count > 0)) {
			// tracks lists: use the count less the 2 extra items
			reqLength = (count - 2);
			reqIdx = reqLength;
		} else {
			reqIdx = reqLength;
			reqLength = count;
		}

		String windowId = "";
		String windowStyle = "";
		boolean haveAdd = false;
		boolean hasArt = false;
		boolean isSmallText = false;
		HashMap baseActions = null;
		Map base = null;
		Map windowHash2 = null;

		Map windowHash = (Map) result.get("window");
		if (windowHash != null) {
			if (windowHash.containsKey("windowStyle")) {
				windowStyle = (String) windowHash.get("windowStyle");
			}
			if (windowHash.containsKey("windowId")) {
				windowId = (String) windowHash.get("windowId");
			}
		}

		// Text-list window styles make every row multi-line.
		if (windowStyle.equals("text_list")
				|| windowStyle.equals("multiline_text_list")) {
			isSmallText = true;
		}

		if ((cmdArray != null && cmdArray[0].equals("albums"))
				|| windowStyle.equals("icon_list")) {
			// icon list or album list
			hasArt = true;
		}

		String itemsParams = null;
		Map baseItemParams = null;

		// The base supplies shared actions; itemsParams comes from its more action, else add when
		// present, else go, and names the item map that formatItem matches ids against.
		if (result.containsKey("base")) {
			base = (HashMap) result.get("base");
			// check for album art needed
			windowHash2 = (HashMap) base.get("window");
			// actions container
			baseActions = (HashMap) base.get("actions");
			if (baseActions != null) {
				haveAdd = baseActions.containsKey("add");
				// get itemsParams to use below
				if ((baseItemParams = (Map) baseActions.get("more")) == null) {
					if (haveAdd) {
						baseItemParams = (Map) baseActions.get("add");
					} else {
						baseItemParams = (Map) baseActions.get("go");
					}
				}
				if (baseItemParams != null
						&& baseItemParams.containsKey("itemsParams"))
					itemsParams = (String) baseItemParams.get("itemsParams");
			}

			// A base window with album title style also turns art on, except for tracks commands.
			if (!hasArt && windowHash2 != null
					&& windowHash2.containsKey("titleStyle")
					&& windowHash2.get("titleStyle").equals("album")
					// don't list album icons if this is track list
					&& !cmdArray[0].equals("tracks")) {
				hasArt = true;
			}
		}

		ArrayList<Object> mutableListOfItems = new ArrayList<Object>(
				Arrays.asList(new Object[Math.max(reqIdx, reqLength)])); // fill with null objects

		// Once one item shows art, hasArt stays true for the rest; formatItem gets position i for
		// matching extraData.
		if (reqIdx > 0 && reqLength > 0) {
			for (int i = 0; i < reqIdx; i++) {
				HashMap item = (HashMap) resultList[i];
				HashMap baseItemActions = (HashMap) item.get("actions");
				if (baseItemActions != null && baseItemActions.containsKey("do")
						&& item.containsKey("slider")) {
					// start slideshow
					outBundle.putSerializable("item", item);
					return true;
				}
				if (!hasArt) {
					// check for artwork
					hasArt = checkItemForArt(item);
				}
				formatItem(context, item, player, i, hasArt, baseActions,
						isSmallText, haveAdd, extraData, itemsParams);
				mutableListOfItems.set(i, item);
			}
		}

		// With no window of its own the reply takes the base window, so callers reading result see
		// it too.
		if (windowHash == null && base != null) {
			// fall back to the base window
			result.put("window", windowHash2);
			windowHash = windowHash2;
		}

		// Title precedence: the base item's text, then the reply's title, then the window's text.
		String title = (String) baseItem.get("text");
		if (result.containsKey("title")) {
			title = (String) result.get("title");
		}

		if (windowHash != null) {
			if (windowHash.containsKey("text"))
				title = (String) windowHash.get("text");
			if (windowHash.containsKey("textarea")) {
				// Escaped \n sequences in the textarea become real line breaks.
				String textarea = ((String) windowHash.get("textarea")).replace("\\n",
						"\n");

				// An empty reply shows only the textarea; action's params get isContextMenu 1,
				// creating the params map when absent.
				if (reqLength == 0) { // no response, so just display
										// textarea info
					// need to clear blank item
					mutableListOfItems.clear();
					HashMap textItem = new HashMap();
					textItem.put("actions", "none");
					textItem.put("text_title", textarea);
					textItem.put("isSmallText", true);
					textItem.put("multiLine", true);
					// formatItem sees text_title already set, so it only adds viewType TEXT_ROW.
					formatItem(context, textItem, player, 0, false, null, true,
							false);
					mutableListOfItems.add(textItem);
					HashMap tmpMap;
					if ((tmpMap = (HashMap) action.get("params")) == null) {
						tmpMap = new HashMap();
						action.put("params", tmpMap);
					}
					// signal ContextMenu processor
					tmpMap.put("isContextMenu", 1);
				} else if (reqLength < 5) { // add the textarea info
											// as small text at top
					HashMap textItem = new HashMap();
					textItem.put("actions", "none");
					textItem.put("text_title", textarea);
					textItem.put("isTextArea", true); // special case for
														// two line with
														// formatted text
					textItem.put("multiLine", true);
					formatItem(context, textItem, player, 0, false, null, true,
							false);
					mutableListOfItems.add(0, textItem);
					++reqLength;
				}
			}
		}
		
		// Newlines in the title are flattened to " - " for a single-line header.
		outBundle.putString("title", title.replace("\n", " - "));				

		outBundle.putSerializable("baseItem", baseItem);
		outBundle.putSerializable("list", mutableListOfItems);
		// reqIdx is the number of items formatted from this reply.
		outBundle.putInt("reqIdx", reqIdx);
		outBundle.putSerializable("action", action);
		outBundle.putSerializable("baseActions", baseActions);
		outBundle.putBoolean("hasArt", hasArt);
		outBundle.putBoolean("haveAdd", haveAdd);
		outBundle.putBoolean("multiLine", isSmallText);
		outBundle.putString("windowId", windowId);

		return false;
	}

// Extra data returned from server
public static class ExtraData {
	/**
	 * Reply loop entries, matched to list items by index in formatItem.
	 */
	public Object[] items = null;
	/**
	 * Key in an item's params map whose value must equal an entry's id.
	 */
	public String idKey = null;
	/**
	 * Tried in order; the first non-null value is used.
	 */
	public String[] dataKeys = null;
	/**
	 * NONE adds no subtitle text in formatItem.
	 */
	public ContentHelper.ExtraDataTypes dataType = ContentHelper.ExtraDataTypes.NONE;
	public ContentFragment.ListTypes listType;

	public ExtraData(Object[] items, String idKey, String[] dataKeys,
			ContentHelper.ExtraDataTypes dataType, ContentFragment.ListTypes listType) {
		this.items = items;
		this.idKey = idKey;
		this.dataKeys = dataKeys;
		this.dataType = dataType;
		this.listType = listType;
	}
}

public enum ExtraDataTypes {
		NONE, STRING, LONG
	}

public interface GetItemExtraInfoCallback {
	// ExtraData will be returned when available, or null if none was requested or if 
	//   an error was encountered.
	public void handleItemExtraInfo(ContentHelper.ExtraData extraData);
}

// Adds the last two items of the reply to the panel list
static class ExtraItemsReturn extends SqueezeCmd.RequestCallback {
    private ArrayList _panelList;
    private LocalBroadcastManager _lbm;

    public ExtraItemsReturn(LocalBroadcastManager lbm, ArrayList panelList) {
        _lbm = lbm;
        _panelList = panelList;
    }

    @Override
    public boolean onFailure(Object result, Object token) {
        // The error intent is handed to _lbm.sendBroadcast, and true is returned.
        Intent updateError = new Intent("com.garmerex.android.sqzctrl.ERROR_MSG")
                .putExtra("message",
                        "Error fetching header menu items: " + result.toString());
        _lbm.sendBroadcast(updateError);
        return true;
    }

    @Override
    public void onSuccess(Object result, Object token) {
        // Replies with fewer than two loop entries leave the list unchanged; the added items are
        // not passed through formatItem.
        Map resultMap = (Map) result;
        if (resultMap != null && resultMap.containsKey("item_loop")) {
            Object[] itemlist = (Object[]) resultMap.get("item_loop");
            if (itemlist != null && itemlist.length > 1) {
                List _newItems = Arrays.asList(itemlist).subList(
                        itemlist.length - 2, itemlist.length);
                for (int i = 0, n = _newItems.size(); i < n; i++) {
                    _panelList.add((HashMap) _newItems.get(i));
                }
            }
        }
    }
}
}
