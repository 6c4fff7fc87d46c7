/*
 * Static helpers used across the app. They convert loosely typed values into numbers and booleans,
 * and turn an artwork description into a drawable id or a full image URL with size suffixes.
 * Others build hex, MAC, UUID and SHA-1 strings, and check dock and charger state to set the
 * window's keep-awake flags. setChargeWake combines isDocked and isPluggedIn, while toSHA1 and
 * randomMAC reuse bytesToHexString. getIcon and the toast row width depend on
 * SqueezeControl.pixelDensity having been set.
 */
package com.garmerex.android.sqzctrl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Utils {
	
	// Hex string from byte array.
	public static String bytesToHexString(byte[] bytes, char sep) {
		// set up buffers
		final StringBuilder retVal = new StringBuilder(bytes.length+(sep!='\0'?bytes.length-1:0));
		final Formatter formatter = new Formatter(retVal);
				
		// write hex string
		int last = bytes.length-1;
		for (int n=0; n<bytes.length; n++) {
			// For a Byte argument, %x prints the unsigned value, so -1 becomes "ff".
			formatter.format("%02x", bytes[n]);
			if (sep!='\0' && n<last)
				retVal.append(sep);
		}
		formatter.close();
		
		// return hex string
		return retVal.toString();
	}
	
	// Bit field value
	private static final int DOCK_WAKE = 1;
	/**
	 * These bits are tested against the stayAwake mode in setChargeWake: 1 wakes when docked, 2
	 * wakes on a charger, and 3 sets both.
	 */
	private static final int CHARGE_WAKE = 2;
	
	// Convert Integer list to int array.
	public static int[] convertIntegers(List<Integer> integers) {
		// Walks the list with an iterator rather than indexed get; a null element throws on
		// unboxing.
		int[] ret = new int[integers.size()];
		Iterator<Integer> iterator = integers.iterator();
		for (int i=0; i<ret.length; i++)
			ret[i] = iterator.next().intValue();
		return ret;
	}
	
	@SuppressLint("DefaultLocale")
	public static String durationToString(double duration) {
		// Fractions are truncated and minutes are not wrapped into hours, so 3725.9 gives "62:05".
		// Zero or negative input gives an empty string.
		if (duration>0) {
			int dur = (int)duration;
			return String.format(Locale.US, "%d:%02d", dur/60, dur%60);
		}
		return "";
	}
	
	/**
	 * Any value above zero is true. A Number is truncated first, so 0.5 is false. Text that does
	 * not parse as a base-10 int, such as "true", keeps the default.
	 */
	public static boolean getBoolean(Object value, boolean defVal) {
		try {
			if (value instanceof Number)
				defVal = ((Number)value).intValue() > 0;
			else if (value!=null)
				defVal = Integer.parseInt(value.toString(),10) > 0;
		} catch (NumberFormatException ex) {}
		return defVal;
	}
	
	/**
	 * Null input or text that fails to parse returns the default unchanged.
	 */
	public static double getDouble(Object value, double defVal) {
		try {
			if (value instanceof Number)
				defVal = ((Number)value).doubleValue();
			else if (value!=null)
				defVal = Double.parseDouble(value.toString());
		} catch (NumberFormatException ex) {}
		return defVal;
	}
	
	public static float getFloat(Object value, float defVal) {
		try {
			if (value instanceof Number)
				defVal = ((Number)value).floatValue();
			else if (value!=null)
				defVal = Float.parseFloat(value.toString());
		} catch (NumberFormatException ex) {}
		return defVal;
	}

	/**
	 * Sizes of -1 mean no size suffix on the URL and the large default icon.
	 */
	public static Object getIcon(String serverUrl, Object artwork) {
		return getIcon(serverUrl, artwork, -1, -1, null);
	}
	
	@SuppressWarnings("unchecked")
	public static Object getIcon(String serverUrl, Object artwork, int width, int height, String type) {
		String iconPath = null;
		if (artwork instanceof String)
			iconPath = (String)artwork;
		else if (artwork instanceof Map) {
			if (((Map<String,Object>)artwork).containsKey("icon")) {
				artwork = ((Map<String,Object>)artwork).get("icon");
				if (artwork instanceof Number)
					return artwork;
				iconPath = artwork.toString();
			} else if (((Map<String,Object>)artwork).containsKey("icon-id"))
				iconPath = ((Map<String,Object>)artwork).get("icon-id").toString();
			else if (((Map<String,Object>)artwork).containsKey("artwork_url"))
				iconPath = ((Map<String,Object>)artwork).get("artwork_url").toString();
			else if (((Map<String,Object>)artwork).containsKey("coverid"))
				iconPath = ((Map<String,Object>)artwork).get("coverid").toString();
			else if (((Map<String,Object>)artwork).containsKey("artwork_track_id"))
				iconPath = ((Map<String,Object>)artwork).get("artwork_track_id").toString();
			else if (((Map<String,Object>)artwork).containsKey("window") &&
					 ((Map<String,Object>)((Map<String,Object>)artwork).get("window")).containsKey("icon-id"))
				iconPath = ((Map<String,Object>)((Map<String,Object>)artwork).get("window")).get("icon-id").toString();
			else if (((Map<String,Object>)artwork).containsKey("params") &&
					 ((Map<String,Object>)((Map<String,Object>)artwork).get("params")).containsKey("track_id"))
				iconPath = ((Map<String,Object>)((Map<String,Object>)artwork).get("params")).get("track_id").toString();
		}
		// default icons
		if (iconPath==null) {
			// Converts pixels to rounded dp; a 150 px width at density 2.0 becomes 75 dp, which
			// selects the small icon.
			int w = (int)(width/SqueezeControl.pixelDensity + 0.5f);
			int h = (int)(height/SqueezeControl.pixelDensity + 0.5f);
			// Non-positive sizes, including the -1 defaults, get the large icon.
			if (w>0 && h>0) {
				if (w<80 && h<80)
					return R.drawable.ic_images;
				else if (w<150 && h<150)
					return R.drawable.ic_images_med;
				else
					return R.drawable.ic_images_large;
			} else
				return R.drawable.ic_images_large;
		}
		// server-relative icon path
		else if (iconPath.indexOf("http")!=0) {
			// Only paths not starting with "http" are rewritten; full URLs are returned unchanged.
			boolean nested = false;
			// build full path; a '-' prefix marks a path used as is
			if (iconPath.indexOf('/')>-1) {
				// A leading '/' is appended to serverUrl, and a leading '-' is stripped with the
				// rest kept as is. Any other path with a slash is joined with '/'. A bare id
				// becomes serverUrl/music/<id>/cover.jpg, so with serverUrl S, "123" gives
				// "S/music/123/cover.jpg".
				if (iconPath.charAt(0)=='/')
					iconPath = serverUrl + iconPath;
				else if (iconPath.charAt(0)=='-') {
					iconPath = iconPath.substring(1);
					nested = true;
				} else
					iconPath = serverUrl + '/' + iconPath;
			} else
				iconPath = serverUrl + "/music/" + iconPath + "/cover.jpg";
			// add size and type to image name
			if (!nested) {
				// check for file pattern
				int loc = iconPath.lastIndexOf(".jpg");
				// Finds the last ".jpg", then ".png", then ".gif"; the first extension found wins.
				if (loc<0) {
					loc = iconPath.lastIndexOf(".png");
					if (loc<0)
						loc = iconPath.lastIndexOf(".gif");
				}
				// Inserts _<height>x<width> and an optional _type before the extension, with
				// height first. At 100x100 with type "p", "S/music/123/cover.jpg" becomes
				// "S/music/123/cover_100x100_p.jpg". Sizes are added only when both are
				// non-negative.
				if (loc>-1) {
					if (width>=0 && height>=0)
						iconPath = iconPath.substring(0, loc) + '_' + height + 'x' + width +
									(type!=null?'_'+type:"") + iconPath.substring(loc);
					else
						iconPath = iconPath.substring(0, loc) + (type!=null?'_'+type:"") + iconPath.substring(loc);
				} else {
					if (width>=0 && height>=0)
						iconPath += "_" + height + 'x' + width +(type!=null?'_'+type:"") + ".jpg";
					else
						iconPath += (type!=null?'_'+type:"") + ".jpg";
				}
			}
		}
		// The result is either an Integer drawable id or a String URL, which matches the two icon
		// forms showCustomToast accepts.
		return iconPath;
	}
	
	/**
	 * A Number 3.5 truncates to 3, but the string "3.5" fails to parse and keeps the default.
	 */
	public static int getInt(Object value, int defVal) {
		try {
			if (value instanceof Number)
				defVal = ((Number)value).intValue();
			else if (value!=null)
				defVal = Integer.parseInt(value.toString(),10);
		} catch (NumberFormatException ex) {}
		return defVal;
	}
	
	public static long getLong(Object value, long defVal) {
		try {
			if (value instanceof Number)
				defVal = ((Number)value).longValue();
			else if (value!=null)
				defVal = Long.parseLong(value.toString(),10);
		} catch (NumberFormatException ex) {}
		return defVal;
	}
	
	// Get MAC address from ARP cache.
	public static String getMacFromArpCache(String ip) {
		// Returns null for a null ip, for no matching row, for a malformed address, or when
		// reading the table fails.
		if (ip != null) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader("/proc/net/arp"));
				String line;
				while ((line = br.readLine()) != null) {
					// Splits on runs of spaces; column 0 holds the IP and column 3 the hardware
					// address.
					String[] splitted = line.split(" +");
					if (splitted != null && splitted.length >= 4) {
						if (ip.equals(splitted[0])) {
							// ARP column format is
							// IP address       	HW type     Flags       HW address            Mask     Device
							// (e.g. 10.129.67.6      0x1         0x2         00:00:00:00:00:00     *        eth0)
							String mac = splitted[3];
							// The first matching row decides the result; a value not shaped as six
							// colon-separated pairs returns null without checking later rows.
							if (!mac.matches("..:..:..:..:..:..")) {
								return null;
							} else {
								return mac;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Uses the top edge of the window's visible display frame as the status bar height.
	 */
	public static int getStatusBarHeight(Activity activity) {
		Rect rectangle= new Rect();
		Window window= activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		return rectangle.top;
		
	}

	/**
	 * Reads two hex digits per byte, high nibble first; an odd-length string throws at charAt(i +
	 * 1).
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] b = new byte[len / 2];
		for (int i=0; i < len; i += 2) {
			b[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return b; 
	}

	@SuppressLint("InlinedApi")
	public static boolean isDocked(Context context, SharedPreferences prefs) {
		// Car or desk UI mode always counts as docked. Wireless charging also counts when the
		// wirelessChargeAsDock preference is on (default true) and the API level is above 16.
		UiModeManager uiModeManager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		int mode = uiModeManager.getCurrentModeType();
		if (mode==Configuration.UI_MODE_TYPE_CAR || mode==Configuration.UI_MODE_TYPE_DESK)
			return true;
		else if (prefs.getBoolean("wirelessChargeAsDock", true) && Build.VERSION.SDK_INT>16) {
			// With a null receiver, registerReceiver only returns the current sticky battery
			// intent.
			Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			boolean wireless = chargePlug==BatteryManager.BATTERY_PLUGGED_WIRELESS;
			if (wireless)
				return true;
		}
		return false;
	}
	
	/**
	 * USB or AC charging always counts. Wireless charging counts only when wirelessChargeAsDock is
	 * off, so a wireless charger makes either isDocked or this method true, never both.
	 */
	public static boolean isPluggedIn(Context context, SharedPreferences prefs) {
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean usbCharge = chargePlug==BatteryManager.BATTERY_PLUGGED_USB;
		boolean acCharge = chargePlug==BatteryManager.BATTERY_PLUGGED_AC;
		// wireless charging only counts when not treated as docked
		boolean wirelessCharge = Build.VERSION.SDK_INT>16 && chargePlug==BatteryManager.BATTERY_PLUGGED_WIRELESS &&
				!prefs.getBoolean("wirelessChargeAsDock", true);
		return usbCharge || acCharge || wirelessCharge;
	}
	
	/**
	 * An empty array returns null rather than ""; null elements are appended as "null".
	 */
	public static String join(Object[] array, String separator) {
	    int len = array.length;
	    if (len==0)
	        return null;
	    StringBuilder out = new StringBuilder();
	    out.append(array[0]);
	    for (int x=1; x<len; ++x)
	        out.append(separator).append(array[x]);
	    return out.toString();
	}
	
	@SuppressLint("TrulyRandom")
	public static String randomMAC() {
		SecureRandom rand = new SecureRandom();
		byte[] mac = new byte[6];
		rand.nextBytes(mac);
		// turn off multicast bit, set locally administered bit
		mac[0] = (byte)((mac[0] & (byte)254) | 2);
		return bytesToHexString(mac, ':');
	}

	public static String randomUUID() {
		// Yields 32 hex characters with no dashes.
		return UUID.randomUUID().toString().replace("-", "");
	}
	
	// Crops bitmap from center to the aspect ratio of the available space
	// and scales it to the available height and width.
	public static Bitmap scaleAndCropBitmap(Bitmap bitmap, int availableHeight, int availableWidth) {
		// scale the bitmap if sizes are different
		if (bitmap.getHeight()!=availableHeight || bitmap.getWidth()!=availableWidth) {
			// check image ratio
			float imageHeight = bitmap.getHeight(); // image height
			float imageWidth = bitmap.getWidth(); // image crop width
			float imageRatio = imageHeight/imageWidth; // bitmap aspect ratio
			float screenRatio = availableHeight/(float)availableWidth; // available space aspect ratio
			
			// crop image?
			int xOffset = 0;
			int yOffset = 0;
			// For a 400 wide by 300 high bitmap fitted to 200 high by 100 wide, the ratios are
			// 0.75 and 2.0. imageWidth becomes 150 and xOffset 125. The scale is min(100/150,
			// 200/300), about 0.667, which gives 100x200.
			if (imageRatio!=screenRatio) {
				// adjust according to ratio
				if (screenRatio>imageRatio)
					imageWidth = (float)Math.floor(imageHeight/screenRatio+0.5f);
				else
					imageHeight = (float)Math.floor(screenRatio*imageWidth+0.5f);
				
				// center bitmap
				xOffset = (int)Math.floor(((float)bitmap.getWidth() - imageWidth)/2f);
				yOffset = (int)Math.floor(((float)bitmap.getHeight() - imageHeight)/2f);
			}			
			
			// scale the bitmap
			Matrix matrix = new Matrix();
			float scale = Math.min((float)availableWidth/imageWidth, (float)availableHeight/imageHeight);
			matrix.postScale(scale, scale);
	        // createBitmap crops the rectangle and then applies the matrix. It can return the
	        // source itself, hence the identity check before recycling. The caller must not reuse
	        // the passed bitmap when a new one is returned.
	        Bitmap scaledbitmap = Bitmap.createBitmap(bitmap, xOffset, yOffset, (int)imageWidth, (int)imageHeight, matrix, true);
	        // recycle
	        if (scaledbitmap!=bitmap) {
	        	bitmap.recycle();
	        	bitmap = scaledbitmap;
	        }
		}
		return bitmap;
	}
	
	public static void setChargeWake(Activity activity, SharedPreferences prefs) {
		// The stayAwake preference defaults to 0, which sets no wake bits.
		setChargeWake(activity, prefs, prefs.getInt("stayAwake", 0));
	}
	
	@SuppressWarnings("deprecation")
	public static void setChargeWake(Activity activity, SharedPreferences prefs, int mode) {
		// Mode 4 keeps the screen on regardless of power state. Otherwise charger wake is skipped
		// while docked, so mode 2 alone does not wake on a dock.
		boolean always = mode==4;
		boolean charging = false;
		// check charging on/off
		if (!always) {
			boolean docked = isDocked(activity, prefs);
			boolean toDoc = (mode&DOCK_WAKE)>0 && docked;
			boolean toPower = (mode&CHARGE_WAKE)>0 && isPluggedIn(activity, prefs) && !docked;
			charging = toDoc || toPower;
		}
		
		// get window
		Window window = activity.getWindow();
		
		// set window layout flags
		if (always || charging) {
			// Both branches change the same three flags, so calling this again after power state
			// changes undoes an earlier setting.
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
	}
	
	public static String toSHA1(String str) {
		byte[] digest = null;
		String ret = "";
		try {
			// Hashes the UTF-8 bytes and returns 40 lowercase hex characters; if either exception
			// occurs, it returns "".
			digest = MessageDigest.getInstance("SHA1").digest(str.getBytes("UTF-8"));
			ret = Utils.bytesToHexString(digest, '\0');
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}                    
		return ret;
	}
	
	// Insert int IP address into InetAddress.
	public static InetAddress intToInetAddr(int ip) throws UnknownHostException {
	   byte[] ipBytes = new byte[4];
	   ByteBuffer bb = ByteBuffer.wrap(ipBytes);
	   // Little-endian order puts the int's low byte first, so 0x04030201 becomes 1.2.3.4.
	   bb.order(ByteOrder.LITTLE_ENDIAN).putInt(ip);
	   return InetAddress.getByAddress(ipBytes);
	}
	
}
