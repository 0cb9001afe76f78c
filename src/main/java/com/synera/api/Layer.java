/*
 * Fetches the map tiles of one layer from a disk cache or over HTTP, and stores each tile's HTTP
 * cache metadata in a ".txt" file beside the image. getTileAt is the entry point. It may validate
 * an API key once, then maps the tile to a zero-padded cache path and reads the metadata. From
 * that it returns the cached bitmap, returns it while an UpdatedTileLoader thread refreshes it, or
 * downloads the tile. url() builds the request for each layer type, and getBitmapFromURL
 * downloads, handles 304 and Cache-Control or Expires, and writes the image and metadata back. The
 * fields age, extend304, cal and sdf are shared by every tile of the layer and by the loader
 * threads.
 */
package com.synera.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.synera.api.logging.LDLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Responsible for 
 * 1. read tile from cache or network<br> 
 * 2. check api key
 */
public class Layer {

	/** SYNERA = 0 */
	public final static int LAYER_TYPE_SYNERA = 0;
	/** CUSTOM = 1 */
	public final static int LAYER_TYPE_CUSTOM = 1;
	/** WMS = 2 */
	public final static int LAYER_TYPE_WMS = 2;
	/** WMTS = 3 */
	public final static int LAYER_TYPE_WMTS = 3;
	/** WMTS_REST = 4 */
	public final static int LAYER_TYPE_WMTS_REST = 4;
	/** TMS = 5 */
	public final static int LAYER_TYPE_TMS = 5;

	/** layer name */
	public String layerName;
	/** special numbers corresponding to each layer */
	public int layerType;
	/** layer url */
	public String layerURL;
	/** layer order */
	public int weight;
	/** maximum zoom level */
	public int maxLevel;
	/** minimum zoom level */
	public int minLevel;
	/** The density scale factor */
	public float density;

	public static final float DENSITY_TO_USE_HD = 1;
	
	/**
	 * Sent only in WMS requests, as the TRANSPARENT query parameter.
	 */
	private boolean isTransparent = false;
	
	private Context context;
	/**
	 * Query parameters appended by url() to every request of every layer type. When setHD has been
	 * called, an "HD" key here has its value replaced by the user's setting.
	 */
	private Hashtable<String, String> GETExtraParams;
	/**
	 * Per-layer settings read by url(): "zoom-offset" (added to z, 0 when absent, a
	 * NumberFormatException when not an integer), "srs", "style" and "format". setOptions stores
	 * the caller's table itself, so later changes by the caller take effect.
	 */
	private Hashtable<String, String> options;
	
	/** PNG file signature */
	public static short[] PNG_SIGNATURE = {137, 80, 78, 71, 13, 10, 26, 10};
	/** JPEG start-of-image marker */
	public static short[] JPG_SOI = {255, 216};
	
	/** Tile status: read from cache */
	public static final short CACHE_READ_FROM_CACHE = 0;
	/** CACHE_READ_FROM_SERVER = 1 */
	public static final short CACHE_READ_FROM_SERVER = 1;
	/** Tile status: cached image shown first, then replaced by the tile from the server */
	public static final short CACHE_READ_FROM_SERVER_PREDRAW = 2;
	
	public static final long FIVE_MINUTE = 300000L;
	/** Default time to increase when receiving 304 is 15 minute */
	public static final long FIFTEEN_MINUTE = 900000L;
	/**
	 * Milliseconds added to a tile's expiry when the server answers 304 and no max-age is known.
	 * Each download sets it from max-age or forceMaxAge, or to 0 on must-revalidate, so the most
	 * recent response of the layer decides it for all tiles.
	 */
	private long extend304 = FIFTEEN_MINUTE;
	
	/**
	 * Cache lookup tries ".jpg" and then ".png", the two extensions getBitmapFromURL writes
	 * depending on the decoded MIME type.
	 */
	private static String extensions[] = {".jpg", ".png"};
	/**
	 * Formats If-Modified-Since. The pattern has no zone, so the caller appends " GMT", and the
	 * English locale keeps day and month names in HTTP form whatever the device language is.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
	private Date expiredDate;
	/**
	 * Shared calendar, used when If-Modified-Since is built in getBitmapFromURL and when header
	 * dates are converted in timeStringToTimeMillisec.
	 */
	private Calendar cal = GregorianCalendar.getInstance();
	private boolean useUserHdSetting;// to change high/low quality from sdk, do not forget to set useUserHdSetting to true
	private boolean isHD;
	
	/** Whether to check the api key, off by default */
	protected boolean doCheckApiKey = false;
	/**
	 * Once set, checkApiKey never runs again for this layer. While apiKeyIsValid is false and
	 * checking is on, getBitmapFromURL refuses every download.
	 */
	private boolean didCheckApiKey = false;
	private boolean apiKeyIsValid = false;
	/**
	 * Holds only the most recently started loader, so cancelLoadUpdatedTile reaches only that one.
	 */
	private UpdatedTileLoader updatedTileLoader;
	/**
	 * Works with the doPreShowCache argument of getTileAt: a stale tile is shown while it
	 * refreshes in the background only when both are true.
	 */
	private boolean doPreDrawCache = true;
	/**
	 * url() picks the WMS projection from the "srs" option rather than from this field.
	 */
	private Projections projection;
	
	/**
	 * The max-age in seconds from the latest response, or forceMaxAge; -1 while none is known.
	 * Written into the metadata, and on a 304 it decides whether the old expiry is kept.
	 */
	private int age = -1;
	/** second */
	private int refreshIntervalSec;
	/**
	 * Decode options shared by every decode. After each decode its outMimeType tells
	 * getBitmapFromURL whether the image was recognised and whether it was JPEG.
	 */
	BitmapFactory.Options bitmapOptions;
	/** If forceMaxAge is set, the SDK use this value for max-age. To turn off this feature set it to -1. */
	private int forceMaxAge = -1;
	
	/** 
	 * Constructor<br>
	 * @param layerID The identifier of this layer
	 * @param layerType The type of this layer
	 * @param layerURL The url address of the service which provides the layer. 
	 * @param minLevel Minimum level of detail.
	 * @param maxLevel  Maximum level of detail.
	 */
	public Layer(Context context, String layerID, int layerType, int weight, String layerURL, int minLevel, int maxLevel) {
		this.context = context;
		this.layerName = layerID;
		this.layerType = layerType;
		this.weight = weight;
		// The whole URL, path and query included, is lowercased with a fixed locale so the result
		// does not depend on the device language. The TMS branch of url() turns "epsg" back into
		// "EPSG".
		this.layerURL = layerURL.toLowerCase(Locale.ENGLISH);
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		
		bitmapOptions = new BitmapFactory.Options();
		// Keeps BitmapFactory from scaling decoded tiles by screen density, so they keep their
		// pixel size.
		bitmapOptions.inScaled = false;
		// Without a context the density falls back to 1.0.
		if (context != null) {
			this.density = context.getResources().getDisplayMetrics().density;
		} else {
			this.density = 1.0f;
		}
		
		this.GETExtraParams = new Hashtable<String, String>();
		this.options = new Hashtable<String, String>();
		this.projection = new Projections.EPSG3857();
	}
	
	/** 
	 * Store bitmap (if any) and status of tiles.
	 * 
	 * @return index 0 = status, index 1 = bitmap
	 */
	public final Object[] getTileAt(com.synera.api.Map map, long x, long y, int z, File cacheDir, boolean forceUseCache, String apiKeyCheckerUrl, String apiReferer, String apiKey, com.synera.api.Map.Tile.EachLayerOfTile eachLayerOfTile, boolean doPreShowCache) {
		// Empty strings replace null so that apiKey.trim() in checkApiKey and the string
		// concatenations in url() never meet null.
		if (apiKey == null) {
			apiKey = "";
		}
		if (apiReferer == null) {
			apiReferer = "";
		}
		
		// The first call with checking on runs the network check on the calling thread.
		// checkApiKey sets didCheckApiKey whatever the outcome, so this branch runs at most once
		// per Layer.
		if (doCheckApiKey && didCheckApiKey == false) {
			apiKeyIsValid = checkApiKey(apiKeyCheckerUrl, apiReferer, apiKey);
			if (apiKeyIsValid == false) {
				LDLog.log(Log.WARN, "", "API KEY IS INVALID!.");
				// toast to tell user
				try {
					((Activity)this.context).runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(context, "API key is invalid", Toast.LENGTH_LONG).show();							
						}					
					});
                } catch (Exception e) {
                	LDLog.log(Log.WARN, "", e.getMessage());
                }
				return null;
			} else {
				LDLog.log(Log.DEBUG, "", "VALID API KEY: " + layerName);
			}
		} else {
			// On later calls with a known invalid key, drawing before the base is switched off
			// once on the map. The method goes on, but getBitmapFromURL refuses every download, so
			// only cached tiles can appear.
			if (!apiKeyIsValid && doCheckApiKey && didCheckApiKey) {
				// invalid api
				if (map.isalwaysRenderLayerBeforeBase()) {
					LDLog.log(Log.INFO, "api key", "invalid api key -> disable drawing layer before base.");
					map.setalwaysRenderLayerBeforeBase(false);
				}
			}
		}
		
		// Row-major tile index. For z=2, x=1, y=3 it is 3*4+1 = 13.
		long offsetTileNo = y*(1 << z) + x;
		if (cacheDir != null) {
			File bitmapFile, textFile;
			for (String extension : extensions) {
				// Fifteen zeros are prepended and then as many characters as the number has digits
				// are dropped, leaving exactly 15 digits. For 13 that gives "000000000000013", and
				// the path "2/<layerName>/000/000/000/000/013.jpg".
				String path = "000000000000000"+offsetTileNo;
				path = path.substring((offsetTileNo + "").length());
				path = z + "/" + this.layerName + "/" + path.substring(0, 3) + "/" + path.substring(3, 6) + "/" + path.substring(6, 9) + "/" + path.substring(9, 12) + "/" + path.substring(12, 15) + extension;
				bitmapFile = new File(cacheDir, path);
				textFile = new File(cacheDir, path + ".txt");
				// A tile counts as cached only when both the image and its metadata are readable.
				// Otherwise the next extension is tried, and after both the code falls through to
				// the plain download.
				if (bitmapFile.canRead() && textFile.canRead()) {
					// read from cache
					long rLastModified = 0;
					long rExpired = 0;
					long rAge = -1;
					BufferedReader br = null;
					try {
						br = new BufferedReader(new InputStreamReader(new FileInputStream(textFile)));
						// Metadata lines read by position: last-modified, expiry, age. The greedy
						// replace strips everything up to the last colon, so "Age:600" becomes
						// "600".
						rLastModified = Long.parseLong(br.readLine().replaceFirst(".*:", ""));
						rExpired = Long.parseLong(br.readLine().replaceFirst(".*:", ""));
						rAge = Long.parseLong(br.readLine().replaceFirst(".*:", ""));
						br.close();
					} catch (Exception e) {
						LDLog.log(Log.INFO, "read tile cache", e.getMessage());
						rLastModified = 0;
						rExpired = 0;
						rAge = -1;
					} finally {
						try {
							br.close();
						} catch (Exception e) {}
					}
					
					// A fresh tile, or any cached tile when forceUseCache is set, is decoded from
					// disk without touching the network. The decode is serialized on
					// Map.forceSingleBackgroundThread.
					boolean fromCache = rExpired > System.currentTimeMillis() || forceUseCache;
					if (fromCache) {
						synchronized (Map.forceSingleBackgroundThread) {
							return new Object[] { CACHE_READ_FROM_CACHE, getBitmapFromLocal(z, offsetTileNo, bitmapFile, false, 0, 0, -1) };	
						}
					}
					
					// Only a stale tile with age -1 is revalidated here. One with a recorded age
					// continues the loop and, if no other extension matches, reaches the plain
					// download below with no cached copy passed in.
					if (rAge == -1) {
						LDLog.log(Log.VERBOSE, "", path + " valid tile age");
						try {
							// Pre-draw returns the stale bitmap at once, and the loader thread
							// later hands the server tile to eachLayerOfTile. This download takes
							// no network permit.
							if (doPreShowCache && doPreDrawCache) {
								// load real tile to temp
								updatedTileLoader = new UpdatedTileLoader(url(this.layerURL, x, y, z, this.GETExtraParams, apiKey), cacheDir, z, offsetTileNo, rLastModified, rExpired, bitmapFile, apiReferer, eachLayerOfTile);
								updatedTileLoader.start();
								LDLog.log(Log.VERBOSE, "", "pre draw cache for " + offsetTileNo);
								return new Object[] { CACHE_READ_FROM_CACHE, getBitmapFromLocal(z, offsetTileNo, bitmapFile, false, 0, 0, -1) };
							} else if (Map.semaphoreForNetwork.tryAcquire()) {
								// doCheck304 is true here because a cached copy exists to reuse
								// when the server answers 304. The permit is given back even when
								// url() throws.
								try {
									return new Object[] { CACHE_READ_FROM_SERVER, getBitmapFromURL(url(this.layerURL, x, y, z, this.GETExtraParams, apiKey), cacheDir, z, offsetTileNo, rLastModified, rExpired, bitmapFile, apiReferer, true) };
								} finally {
									Map.semaphoreForNetwork.release();
								}
							} else {
								// With every network permit taken, null comes back at once instead
								// of blocking.
								return null;
							}
						} catch (Exception e) {
							LDLog.log(Log.WARN, "", "Can not read or download tile with error: " + e.getMessage());
							return null;
						}
					}
				}
			}
		}
		
		// Plain download with no cached copy: last-modified and expiry are 0, so If-Modified-Since
		// is the epoch, and doCheck304 is false.
		try {
			if (Map.semaphoreForNetwork.tryAcquire()) {
				try {
					return new Object[] { CACHE_READ_FROM_SERVER, getBitmapFromURL(url(this.layerURL, x, y, z, this.GETExtraParams, apiKey), cacheDir, z, offsetTileNo, 0, 0, null, apiReferer, false) };
				} finally {
					Map.semaphoreForNetwork.release();
				}
			}
			// Null means no network permit was free.
			return null;
		} catch (Exception e) {
			LDLog.log(Log.WARN, "download tile from server", e.getMessage());
			return null;
		}
	}
	
	private boolean checkApiKey(String apiKeyCheckerUrl, String apiReferer, String apiKey) {
		String src = apiKeyCheckerUrl + "?key=" + apiKey.trim();
		LDLog.log(Log.DEBUG, "check api key", "Check API key with "+apiKeyCheckerUrl+":" + "API referer="+apiReferer);
		HttpURLConnection connection = null;
        InputStream input = null;
        try {
        	didCheckApiKey = true;
	        URL url = new URL(src);
	        connection = (HttpURLConnection) url.openConnection();
	        connection.setRequestProperty("Referer", "synera://" + apiReferer);
	        connection.setDoInput(true);
	        connection.connect();
	        input = connection.getInputStream();
	        BufferedReader br = new BufferedReader(new InputStreamReader(input));
	        String readLine = "";
	        String result = "";
	        // Lines are joined with no separator before the JSON is parsed.
	        while ((readLine = br.readLine()) != null) {
	        	result += readLine;
			}
	        
	        JSONObject jObj = new JSONObject(result);
	        
	        if (jObj.has("error")) {
	        	return false;
			}
	        
	        if (jObj.has("layerServer") && jObj.getString("layerServer") != null) {
	        	LDLog.log(Log.DEBUG, "check api key", "change service layer url from " + layerURL + " to " + jObj.getString("layerServer") );
	        	layerURL = jObj.getString("layerServer");
			} else {
				LDLog.log(Log.DEBUG, "check api key", "Can not get new layer service url from result");
			}
	        return true;
        } catch (MalformedURLException e) {
        	LDLog.log(Log.WARN, "check api key", "URL is invalid.");
        	return false;
		} catch (IOException e) {
			LDLog.log(Log.WARN, "check api key", "Can not open connection with api checker service.");
			return false;
		} catch (JSONException e) {
			LDLog.log(Log.WARN, "check api key", "Reading result error.");
			return false;
		} finally {
        	didCheckApiKey = true;
		} 
	}
	
	/** 
	 * @param x x-coordinate of tile
	 * @param y y-coordinate of tile
	 * @param z zoom level
	 * @return url for download tile
	 */
	public String url(String url, long x, long y, int z, Hashtable<String, String> GETParams, String apiKey) {
		// Each layer type appends its own path or query to layerURL. GETParams are appended last
		// for every type, so LAYER_TYPE_CUSTOM gets only those.
		String ret = layerURL;
		if(layerType == LAYER_TYPE_SYNERA){
			// BigInteger keeps the product from overflowing. For z=2, x=1, y=3 the index is 13, so
			// the URL gets res=4 and imgid=13*923456789 = 12004938257.
			BigInteger a1 = BigInteger.valueOf(923456789);
			BigInteger a2 = BigInteger.valueOf(x);
			BigInteger a3 = BigInteger.valueOf(y);
			BigInteger a5 = ((BigInteger.valueOf(2).pow(z).multiply(a3)).add(a2)).multiply(a1);
			ret += "?res="+(long)Math.pow(2, z)+"&imgid="+a5.toString();
			ret += "&key="+apiKey;
		}
		else if (layerType == LAYER_TYPE_TMS){
			if (ret.endsWith("/")) {
				// TMS path is zoom (plus offset)/x/row.png, with one slash added only when
				// layerURL lacks a trailing one.
				ret += z + Integer.parseInt((options.get("zoom-offset") != null ? options.get("zoom-offset") : "0"));
			} else {
				ret += "/" + (z + Integer.parseInt((options.get("zoom-offset") != null ? options.get("zoom-offset") : "0")));
			}
			
			ret += "/" + x;
			// TMS counts rows from the bottom, so row = 2^z - 1 - y. For z=2, y=3 the row is 0,
			// giving ".../2/1/0.png".
			ret += "/" + (((1 << z) - 1) -  y) + ".png";
			// Restores the uppercase "EPSG" that the constructor lowercased.
			ret = ret.replaceAll("epsg", "EPSG");
		} else if(layerType == LAYER_TYPE_WMTS_REST){
			if (ret.endsWith("/")) {
				ret += this.layerName;
			} else {
				ret += "/" + this.layerName;
			}
			
			ret += "/" + (options.get("srs") != null ? options.get("srs") : "");
			ret += "/" + (z + Integer.parseInt((options.get("zoom-offset") != null ? options.get("zoom-offset") : "0")));
			ret += "/" + x;
			ret += "/" + y;
			ret += "." + (options.get("format") != null ? options.get("format") : "png");
		} else if(layerType == LAYER_TYPE_WMTS){
			// Key-value GetTile request with a fixed 256x256 tile. Style defaults to "default" and
			// format to "image/png".
			ret += "?SERVICE=WMTS";
			ret += "&REQUEST=GetTile";
			ret += "&VERSION=1.0.0";
			ret += "&WIDTH=256";
			ret += "&HEIGHT=256";
			ret += "&LAYER=" + this.layerName;
			ret += "&TILEMATRIXSET=" + (options.get("srs") != null ? options.get("srs") : "");
			ret += "&STYLE=" + (options.get("style") != null ? options.get("style") : "default");
			ret += "&TILEMATRIX=" + (z + Integer.parseInt((options.get("zoom-offset") != null ? options.get("zoom-offset") : "0")));
			ret += "&TILEROW=" + y;
			ret += "&TILECOL=" + x;
			ret += "&FORMAT=" + (options.get("format") != null ? options.get("format") : "image/png");
		} else if(layerType == LAYER_TYPE_WMS){
			// The tile edge is the projection extent divided by 2^z. minX counts from the left and
			// maxY from the top, because y grows downward. For z=1, x=1, y=0: minX = p.minX + size
			// and maxY = p.maxY. An unknown "srs" leaves a BBOX of 0,0,0,0.
			double minX = 0;
			double minY = 0;
			double maxX = 0;
			double maxY = 0;
			double size = 0;
			
			if(options.get("srs") != null && options.get("srs").trim().equals("EPSG:3857")){
				Projections.EPSG3857 p = new Projections.EPSG3857();
				size = p.normSize/(1<<z);
				minX = p.minX+x*size;
				maxY = p.maxY-y*size;				
			} else if(options.get("srs") != null && options.get("srs").trim().equals("EPSG:4326")){
				Projections.EPSG4326 p = new Projections.EPSG4326();
				size = p.normSize/(1<<z);
				minX = p.minX+x*size;
				maxY = p.maxY-y*size;				
			} else {
				LDLog.log(Log.WARN, "projection", "UNKNOW projection"+options.get("srs"));
			}
			minY = maxY-size;
			maxX = minX+size;
			
			ret += "?SERVICE=WMS";
			ret += "&REQUEST=GetMap";
			ret += "&VERSION=1.1.1";
			ret += "&WIDTH=256";
			ret += "&HEIGHT=256";
			ret += "&LAYERS=" + this.layerName;
			ret += "&SRS=" + (options.get("srs") != null ? options.get("srs") : "");
			ret += "&STYLES=" + (options.get("style") != null ? options.get("style") : "");
			ret += "&BBOX=" + minX + "," + minY + "," + maxX + ',' + maxY;
			ret += "&TRANSPARENT=" + this.isTransparent;
			ret += "&TILED=true";
			ret += "&FORMAT=" + (options.get("format") != null ? options.get("format") : "image/png");
			ret += "&EXCEPTIONS=INIMAGE";
		}
		for (String key : GETParams.keySet()) {
			// "?" or "&" is chosen by whether the URL already has a query. An "HD" key takes the
			// value from setHD only after setHD has been called. Hashtable iteration order is not
			// defined, so parameter order can differ between calls.
			if(key.equals("HD") && useUserHdSetting)
				ret += (ret.contains("?") ? "&" : "?")+"HD="+(isHD()?"1":"0");
			else
				ret += (ret.contains("?") ? "&" : "?")+key+"="+GETParams.get(key);
		}
		return ret;
	}
	
	/**
	 * After setHD the user setting wins. Before it, HD is on when the extra parameters hold an
	 * "HD" value other than "0".
	 */
	public boolean isHD(){
		if(this.useUserHdSetting) return this.isHD;
		return GETExtraParams.get("HD") != null && !GETExtraParams.get("HD").equals("0");
	}
	
	/**
	 * Switches this layer to the user setting for good. It only changes URLs whose extra
	 * parameters contain an "HD" key.
	 */
	public void setHD(boolean isHD){
		this.useUserHdSetting = true;
		this.isHD=isHD;
	}
	
	/**
	 * Decodes a cached image. Null comes back when the file is missing or cannot be decoded, and
	 * failures are only logged. With update true (the 304 path) it also rewrites the metadata
	 * file.
	 */
	private Bitmap getBitmapFromLocal(int z, long offsetTileNo, File file, boolean update, long newExpired, long newLastModified, long newAge) {
		Bitmap bitmap = null;
		InputStream imageTextureIs = null;
		try {
			imageTextureIs = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(imageTextureIs, null, bitmapOptions);
			if (update) {
				File f = new File(file.getAbsolutePath()+".txt");
				// createNewFile returns false when the file already exists, so the old file is
				// deleted until a new empty one is created.
				while (!f.createNewFile()) {
					f.delete();
				}
				OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(f));
				// getTileAt reads these lines by position and drops everything up to the colon, so
				// only the order of the three lines matters.
				osw.write("Last-Modified:"+newLastModified+"\n");
				osw.write("Expires:"+newExpired+"\n");
				osw.write("Expires:"+newAge+"\n");
				osw.close();
			}
		} catch (Exception e) {
			LDLog.log(Log.INFO, getClass().getSimpleName(), "Try to read image cache ("+file.getAbsolutePath()+") from disk: " + e.getMessage());
		} finally {
			try {
				if (imageTextureIs != null) {
					imageTextureIs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	private Bitmap getBitmapFromURL(String src, File cacheDir, int z, long offsetTileNo, long rLastModified, long rExpired, File file, String apiReferer, boolean doCheck304) {
		// While the key is known to be invalid and checking is on, nothing is downloaded.
		if (!apiKeyIsValid && doCheckApiKey) {
			return null;
		}
		Bitmap bitmap = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
        	URL url = new URL(src);
        	connection = (HttpURLConnection) url.openConnection();
        	// If-Modified-Since is sent as a GMT date with a "GMT" suffix. With rLastModified 0 it
        	// is the epoch, so any server copy counts as modified.
        	// cal and sdf are shared by the loader threads, so they are used under sdf's lock.
        	String currentLastModified;
        	synchronized (sdf) {
        		cal.setTimeInMillis(rLastModified);
        		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        		currentLastModified = sdf.format(cal.getTime())+" GMT";
        	}
        	
        	connection.setRequestProperty("If-Modified-Since", currentLastModified);

        	connection.setRequestProperty("Referer", apiReferer);
        	connection.setDoInput(true);

        	
            connection.connect();
        	// HttpURLConnection keeps the status line, such as "HTTP/1.1 304 Not Modified", under
        	// the null key.
        	java.util.Map<String,List<String>> header = connection.getHeaderFields();
        	boolean isNullHeaderSupport = true;
        	try {
				header.get(null);
			} catch (Exception e) {
				// the device does not support null as a header key
				isNullHeaderSupport = false;
				LDLog.log(Log.INFO, getClass().getSimpleName(), "Not support using null as a key for HTTP header. Can not get HTTP status code. This will cause sdk to always download a new tile when it is expired.");
			}
        	
        	if (!isNullHeaderSupport) {
        		// ignore 304 and read every time from the server
			} else if (doCheck304 && header.get(null).get(0).contains("304")) {
				// no new image
				LDLog.log(Log.VERBOSE, getClass().getSimpleName(), "[304] No new image: " + this.layerName);
				// Not modified: the cached file is decoded again and its metadata rewritten. With
				// a known age the old expiry stays. Otherwise expiry becomes now + extend304, by
				// default now + 900000 ms. Here age is the layer-wide field from the latest
				// response.
				return getBitmapFromLocal(z, offsetTileNo, file, true, (age != -1) ? rExpired : System.currentTimeMillis()+extend304, rLastModified, age);
			}
        	
        	// The body is read in 512-byte chunks. Each chunk is copied with the earlier bytes
        	// into a new array, so image always holds exactly the bytes read.
        	input = connection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(input);
            byte[] image = new byte[0];
            byte[] data = new byte[512];

            for (int len; (len = bis.read(data, 0, data.length)) != -1;) {
                byte[] tmp = new byte[image.length + len];
                System.arraycopy(image, 0, tmp, 0, image.length);
                System.arraycopy(data, 0, tmp, image.length, len);
                image = tmp;
            }
                        
            // A null outMimeType means the decoder did not recognise the format, and the response
            // is then treated as no tile.
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, bitmapOptions);
            if (bitmapOptions.mCancel || bitmapOptions.outMimeType == null) {
            	LDLog.log(Log.WARN, "", "Invalid image: " + src);
				return null;
            }
            
            boolean doCache = false;
            boolean mustValidate = false;
        	// Expiry starts at now, so a cached tile with no usable freshness information is
        	// already stale.
        	long tmpExpired = System.currentTimeMillis();

            // forceMaxAge overrides every header. For 60 the expiry is now + 60000 ms, age is 60
            // and extend304 is 60000.
            if (forceMaxAge != -1) {
            	age = forceMaxAge;
            	long forcedTTL = age*1000L;
                tmpExpired += forcedTTL;
            	LDLog.log(Log.VERBOSE, "Cache-Control", layerName+"(" + src + ") forced using max-age="+forcedTTL/1000+", expires in "+ (tmpExpired-System.currentTimeMillis()) + " msec");
            	extend304 = forcedTTL;
            	doCache = true;
            } else if (header.get("Cache-Control") == null && header.get("Expires") == null) {
            	// no cache control and no expired. do not cache because it may be expired
            	LDLog.log(Log.DEBUG, "Cache-Control", "no both Cache-Control and Expired");
            } else if (header.get("Cache-Control") != null) {
            	String cacheControl = header.get("Cache-Control").get(0);
            	// Directives are matched as substrings in this order: no-cache, must-revalidate,
            	// max-age, then Expires. must-revalidate caches with expiry now and extend304 0.
            	if (cacheControl.contains("no-cache")) { // do not store
            		LDLog.log(Log.VERBOSE, "Cache-Control", "has no-cache, do not cache");
            	} else if (cacheControl.contains("must-revalidate")) {
            		LDLog.log(Log.VERBOSE, "Cache-Control", "has must-revalidate, cache but make it expire now");
            		extend304 = 0;
            		doCache = true;
            		mustValidate = true;
            	} else if (cacheControl.contains("max-age=")) {
            		// "public, max-age=600" becomes "max-age=600", then stays so because no comma
            		// follows, then becomes "600": 600000 ms and age 600. A non-numeric value
            		// gives 0, so the tile expires at once with age 0.
            		String strAge = cacheControl.replaceFirst(".*max-age", "max-age").replaceFirst(",.*", "").replaceAll("max-age=", "");
            		int zAge = 0;
            		long maxAge = 0;
            		if (isNumeric(strAge)) {
            			zAge = Integer.parseInt(strAge);
            			maxAge = zAge * 1000L;
            		}
            		age = zAge;
                    tmpExpired += maxAge;
                	LDLog.log(Log.VERBOSE, "Cache-Control", layerName+"(" + src + ") has max-age="+maxAge/1000+", expires in "+ (tmpExpired-System.currentTimeMillis()) + " msec");
                	
                	extend304 = maxAge;
                	doCache = true;
            	} else if (header.get("Expires") != null) {
            		tmpExpired = timeStringToTimeMillisec(header.get("Expires").get(0));
            		LDLog.log(Log.VERBOSE, "Cache-Control", "no specific Cache-Control eg public, has expires, use expires");
            		doCache = true;
            	} else {          		
            		LDLog.log(Log.VERBOSE, "Cache-Control", "no specific Cache-Control, no expires, cache but make it expire now");
            		doCache = true;
            	}
            } else if (header.get("Expires") != null) {
            	tmpExpired = timeStringToTimeMillisec(header.get("Expires").get(0));
            	LDLog.log(Log.VERBOSE, "Cache-Control", "No Cache-Control but has Expires user expires");
            	doCache = true;
            }
            
            // The tile is stored only when caching was chosen, the decode succeeded and the
            // directory is writable. A write failure lands in the catch below and returns null,
            // even though the bitmap was decoded.
            if (doCache && bitmap != null && cacheDir != null && cacheDir.canWrite()) {
	            // to cache disk
	        	String imageExtension = ".png";
	        	Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
	        	if (bitmapOptions.outMimeType.trim().equals("image/jpeg")) {
                	imageExtension = ".jpg";
                	compressFormat = Bitmap.CompressFormat.JPEG;
	        	}
	        	
        		// Same 15-digit path scheme as in getTileAt.
        		String path = "000000000000000" + offsetTileNo;
        		path = path.substring((offsetTileNo + "").length());
        		path = z + "/" + this.layerName + "/" + path.substring(0, 3) + "/" + path.substring(3, 6) + "/" + path.substring(6, 9) + "/" + path.substring(9, 12) + "/" + path.substring(12, 15) + imageExtension;
        		File tile = new File(cacheDir, path);
        		if (!tile.getParentFile().exists()) {
        			tile.getParentFile().mkdirs();
        		}
        		FileOutputStream fos = new FileOutputStream(tile);
        		bitmap.compress(compressFormat, 100, fos);
        		fos.flush();
        		fos.close();
    			
        		tile = new File(cacheDir, path+".txt");
        		while (!tile.createNewFile()) {
        			tile.delete();
        		}
        		OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(tile));
        		// Last-modified comes from the server header, or is now. The optional
        		// Must-Revalidate line is a fourth line, and getTileAt reads only three.
        		if (header.get("Last-Modified") != null) {
    				long lastModified = timeStringToTimeMillisec(header.get("Last-Modified").get(0));
        			osw.write("Last-Modified:"+lastModified+"\n");
        		} else {
        			osw.write("Last-Modified:"+System.currentTimeMillis()+"\n");
        		}
        		osw.write("Expires:"+tmpExpired+"\n");
        		osw.write("Age:"+age+"\n");
        		if (mustValidate) {
        			osw.write("Must-Revalidate:true\n");
        		}
        		
        		osw.close();
            }
		} catch (MalformedURLException e) {
			LDLog.log(Log.WARN, getClass().getSimpleName(), e.getMessage());
			return null;
		} catch (IOException e) {
			LDLog.log(Log.WARN, getClass().getSimpleName(), e.getMessage());
			return null;
        } catch (Exception e) {
        	LDLog.log(Log.WARN, getClass().getSimpleName(), "Can not download or cache tile: " + e);
        	return null;
        } finally {
        	// Close failures, including streams that were never opened, are ignored.
        	try {
            	input.close();
            	connection.disconnect();
            } catch (Exception e) {
            }
        }
		return bitmap;
	}
	
	/** 
	 * @param dateString The date in server's time zone in string
	 * @return time in milli-sec
	 */
	private long timeStringToTimeMillisec(String dateString) {

		// An empty date gives now + 15 minutes.
		if (dateString.equals("")) {
			LDLog.log(Log.INFO, getClass().getSimpleName(), "get empty time string");
			return System.currentTimeMillis()+FIFTEEN_MINUTE;
		}
		// Drops the weekday up to the last comma and the "GMT" suffix, so "Day, DD Mon YYYY
		// HH:MM:SS GMT" becomes "DD Mon YYYY HH:MM:SS".
		dateString = dateString.replaceFirst(".*,", "").replaceFirst("GMT", "").trim();
		
		// A formatter of its own, so the shared field that formats If-Modified-Since keeps the
		// weekday.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		try {
			expiredDate = sdf.parse(dateString.trim());
		} catch (ParseException e) {
			LDLog.log(Log.INFO, getClass().getSimpleName(), "Can not parse string: " + e.getMessage());
			// An unparsable date gives now, so the tile is stored already stale.
			return System.currentTimeMillis();
		}
		cal.setTime(expiredDate);
		return cal.getTimeInMillis();
	}
	
	/** 
	 * @param header A map containing the HTTP headers
	 */
	public static void printHeader(java.util.Map<String,List<String>> header) {
		// Logs the first value of each header. The status line, under the null key, is printed
		// without a name.
		if (header != null) {
	    	for (String key : header.keySet()) {
	    		LDLog.log(1, "header", (key==null?"":key+" : ") + header.get(key).get(0));            		
	    	}
		}
	}
	
	@Override
	public String toString() {
		// Only the identity, URL, zoom range and extra parameters are serialized, not options or
		// flags.
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("layerid", this.layerName);
			jObj.put("layertype", this.layerType);
			jObj.put("weight", this.weight);
			jObj.put("layerurl", this.layerURL);
			jObj.put("minlevel", this.minLevel);
			jObj.put("maxlevel", this.maxLevel);
			if (this.GETExtraParams != null) {
				JSONObject jObjParams = new JSONObject();
				for (String key : GETExtraParams.keySet()) {
					jObjParams.put(key, GETExtraParams.get(key));
				}
				jObj.put("params", jObjParams);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj.toString();
	}
	
	public boolean isTransparent() {
		return isTransparent;
	}

	public void setTransparent(boolean transparent) {
		this.isTransparent = transparent;
	}

	/**
	 * Marks only the latest loader as canceled. Its download still finishes, but the result is
	 * dropped.
	 */
	public void cancelLoadUpdatedTile() {
		if (updatedTileLoader != null) {
			updatedTileLoader.interrupt();
		}
	}

	public Hashtable<String, String> getOptions() {
		return options;
	}

	public void setOptions(Hashtable<String, String> options) {
		this.options = options;
	}
	
	public void setGETExtraParams(Hashtable<String, String> extraParams) {
		// Stores a copy, so later changes to the caller's table have no effect. A null argument
		// throws NullPointerException.
		this.GETExtraParams = new Hashtable<String, String>(extraParams);
	}
	
	public Hashtable<String, String> getGETExtraParams() {
		// Returns the live table, so changes to it show up in later URLs.
		return this.GETExtraParams;
	}
	public boolean isDoPreDrawCache() {
		return doPreDrawCache;
	}

	public void setDoPreDrawCache(boolean doPreDrawCache) {
		this.doPreDrawCache = doPreDrawCache;
	}

	public void setProjection(Projections projection) {
		this.projection = projection;
	}
	
	public Projections getProjection() {
		return projection;
	}
	
	/**
	 * True only for values that fit in an int: "600" is true, while "" or an over-long number is
	 * false, and the max-age then becomes 0.
	 */
	private boolean isNumeric(String number) {
		try {
			Integer.parseInt(number);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public int getRefreshIntervalSec() {
		return refreshIntervalSec;
	}

	public void setRefreshIntervalSec(int refreshSec) {
		this.refreshIntervalSec = refreshSec;
	}

	public int getForceMaxAge() {
		return forceMaxAge;
	}

	public void setForceMaxAge(int forceMaxAge) {
		// Seconds. Applies from the next download, and -1 brings back header-based caching.
		this.forceMaxAge = forceMaxAge;
	}
	
	/** Loads the updated tile of a layer in the background. */
	class UpdatedTileLoader extends Thread {
		
		/**
		 * Copies of the request arguments, because the download runs later on this thread.
		 */
		private String src;
		private File cacheDir;
		private int z;
		private long offsetTileNo;
		private long rLastModified;
		private long rExpired;
		private File file;
		private String apiReferer;
		private boolean canceled;
		private Map.Tile.EachLayerOfTile eachLayerOfTile;
		
		public UpdatedTileLoader(String src, File cacheDir, int z, long offsetTileNo, long rLastModified, long rExpired, File file, String apiReferer, Map.Tile.EachLayerOfTile eachLayerOfTile) {
			this.src = src;
			this.cacheDir = cacheDir;
			this.z = z;
			this.offsetTileNo = offsetTileNo;
			this.rLastModified = rLastModified;
			this.rExpired = rExpired;
			this.file = file;
			this.apiReferer = apiReferer;
			this.eachLayerOfTile = eachLayerOfTile;
		}
		
		@Override
		public void run() {
			// Thread.run does nothing here, because the thread has no Runnable target.
			doInBackground();
			super.run();
		}
		
		protected Void doInBackground() {
			LDLog.log(Log.VERBOSE, "pre-draw", Layer.this.layerName + ": start download... " + this.offsetTileNo);
			// The same 304-aware download as the synchronous path, but without a network permit.
			Bitmap bm = getBitmapFromURL(src, cacheDir, z, offsetTileNo, rLastModified, rExpired, file, apiReferer, true);
			if (isCancelled()) {
				LDLog.log(Log.VERBOSE, "pre-draw", "canceled " + this.offsetTileNo);
				return null;
			}	
			if (bm == null) {
				LDLog.log(Log.VERBOSE, "pre-draw", "bitmap is null " + this.offsetTileNo);
				return null;
			}
			// tile now comes from the server
			eachLayerOfTile.sourceType = CACHE_READ_FROM_SERVER_PREDRAW;
			// The source type, bitmap and texture status are all updated from this background
			// thread, with no lock taken here.
			eachLayerOfTile.setRealTile(bm);
			eachLayerOfTile.setTextureStatus(Map.Tile.EachLayerOfTile.TEXTURE_NOT_LOADED);
			LDLog.log(Log.VERBOSE, "pre-draw", "Real tile is ready! " + this.offsetTileNo);
			return null;
		}
		
		// marks the loader canceled: the download runs to the end, but its tile is not handed on
		@Override
		public void interrupt(){
			// Because interrupt() is overridden, the thread's own interrupt status is never set.
			canceled = true;
		}
		
		private boolean isCancelled() {
			return this.canceled;
		}
		
	}
	
}
