/*
 * Loads one map or traffic tile image for a given x, y and zoom, trying the tile cache first on
 * one executor and falling back to an HTTP download on another. Whichever path succeeds decodes
 * the bytes into mBitmap and asks the owning view to repaint; downloaded bytes are then written
 * back to the cache. A single lock, mTileDestroyLock, orders bitmap assignment and follow-up
 * scheduling against release(), so a recycled or cancelled tile is not repopulated. A shared
 * placeholder image is also decoded once for callers that have no tile yet.
 */
package com.obsatro.lbs.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.obsatro.lbs.sdk.cache.TileCache;
import com.obsatro.lbs.sdk.util.SDKContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Work starts as soon as an instance is built; reset() lets the same object be reused for other
 * coordinates.
 */
public class TileFetcher {

	public static final String TRAFFIC_TILE = "traffic";
	public static final String MAP_TILE = "basic";
	/**
	 * Held weakly so a queued fetch does not keep the view alive; get() may return null, which is
	 * checked before each repaint.
	 */
	final WeakReference<TTMapView> mTTMapView;
	private final String mTileType;
	/**
	 * The coordinates are read by the runnables when they run, not copied at creation, so reset()
	 * changes what a still-running task sees.
	 */
	private int mX;
	private int mY;
	private int mZ;

	/**
	 * Written on executor threads and read by getImage() on the caller's thread, hence volatile;
	 * null until a decode finishes and again after release().
	 */
	volatile Bitmap mBitmap;
	private final TileCache mTileCache;

	private CacheTileRunnable mCacheTileRunnable;
	private DownloadTileRunnable mDownloadTileRunnable;

	/**
	 * Guards bitmap assignment, cancellation flags and the scheduling of a download after a cache
	 * miss.
	 */
	private final Object mTileDestroyLock = new Object();

	private final ThreadPoolExecutor mDownloadTileExecutor;
	private final ThreadPoolExecutor mCacheTileExecutor;

	/**
	 * Passed to TileCache.getTile as the maximum cache age through getMaxCacheAge().
	 */
	private static final long TWO_MONTHS = 5259487660L;

	private final BitmapFactory.Options mOptions = new BitmapFactory.Options();

	public TileFetcher(TTMapView ttMapView, String tileType, int x, int y,
			int z, TileCache tileCache,
			ThreadPoolExecutor downloadTileExecutor,
			ThreadPoolExecutor cacheTileExecutor) {
		mTTMapView = new WeakReference<TTMapView>(ttMapView);
		mTileType = tileType;
		mX = x;
		mY = y;
		mZ = z;
		// Both the cache and the download paths decode with these options.
		mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mTileCache = tileCache;
		mDownloadTileExecutor = downloadTileExecutor;
		mCacheTileExecutor = cacheTileExecutor;
		start();
	}

	/**
	 * With a cache, only the lookup is queued and a miss schedules the download later; without
	 * one, the download runs directly with a null tile key. A rejected submission is dropped,
	 * leaving the tile without an image until reset().
	 */
	private void start() {
		if (mTileCache != null) {
			mCacheTileRunnable = new CacheTileRunnable();
			try {
				mCacheTileExecutor.execute(mCacheTileRunnable);
			} catch (RejectedExecutionException e) {
				// ignore
			}
		} else {
			mDownloadTileRunnable = new DownloadTileRunnable(null);
			try {
				mDownloadTileExecutor.execute(mDownloadTileRunnable);
			} catch (RejectedExecutionException e) {
				// ignore
			}
		}
	}

	public void release() {
		synchronized (mTileDestroyLock) {
			if (mTileCache != null && mCacheTileRunnable != null) {
				// remove() succeeds only while the task is still queued; otherwise it may already
				// be running, so its flag is set and it stops at its next check.
				if (!mCacheTileExecutor.remove(mCacheTileRunnable)) {
					mCacheTileRunnable.mCancel = true;
				}
			}
			mCacheTileRunnable = null;
			if (mDownloadTileRunnable != null) {
				if (!mDownloadTileExecutor.remove(mDownloadTileRunnable)) {
					mDownloadTileRunnable.mCancel = true;
				}
			}
			mDownloadTileRunnable = null;
			// Recycling under the lock means no runnable can be assigning a freshly decoded bitmap
			// at the same moment.
			if (mBitmap != null) {
				mBitmap.recycle();
			}
			mBitmap = null;
		}
	}

	public void reset(int x, int y, int z) {
		// Cancels the old work before the coordinates change, then starts a fresh lookup.
		release();
		mX = x;
		mY = y;
		mZ = z;
		start();
	}

	/**
	 * Returns null while the tile is still loading, after a failed fetch, and after release().
	 */
	public Bitmap getImage() {
		return mBitmap;
	}

	class DownloadTileRunnable implements Runnable,
			Comparable<DownloadTileRunnable> {
		private static final String TAG = "TileDownloaderTask";
		private static final int CONNECT_TIMEOUT = 5000;
		private static final int READ_TIMEOUT = 10000;
		private static final int MAX_RETRIES = 15;
		
		/**
		 * Traffic tiles smaller than this are treated as empty and not shown.
		 */
		private static final int TRAFFIC_TILE_EMPTY_SIZE = 340;

		volatile boolean mCancel;
		private final long mTileRequestTime;
		private byte[] mData;
		/**
		 * Null when the tile was downloaded without a cache, since the key is built only by
		 * CacheTileRunnable.
		 */
		private String mTileKey;
		private int mRetryCounter;

		public DownloadTileRunnable(String tileKey) {
			mTileKey = tileKey;
			mTileRequestTime = System.currentTimeMillis();
			mCancel = false;
		}

		@Override
		public int compareTo(DownloadTileRunnable other) {
			// Reversed order: if this request was made at 200 and the other at 100,
			// Long.compare(100, 200) is -1, so the newer request sorts first.
			return Long.compare(other.mTileRequestTime, mTileRequestTime);
		}

		/**
		 * Sets mData only for an HTTP 200 response that was not cancelled; any other status leaves
		 * mData untouched and schedules no retry. An IOException or IllegalStateException
		 * resubmits this same runnable to the download executor.
		 */
		private void readURL() {
			HttpURLConnection conn = null;
			String url = getTemplateUrl(mTileType, mX, mY, mZ);
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException openConnection: " + url);
			} catch (IOException e) {
				Log.e(TAG, "ProtocolException openConnection: " + url);
			} finally {
				// The finally block runs even when openConnection threw; conn is then null and
				// nothing is requested.
				if (!mCancel && conn != null) {
					try {
						conn.setRequestMethod("GET");
					} catch (ProtocolException e) {
						Log.e(TAG, "ProtocolException: " + url);
					}
					conn.setInstanceFollowRedirects(true);
					conn.setUseCaches(false);

					conn.setConnectTimeout(CONNECT_TIMEOUT);
					conn.setReadTimeout(READ_TIMEOUT);
					InputStream is = null;
					try {
						if (!mCancel) {
							if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
								is = conn.getInputStream();
								try {
									ByteArrayOutputStream bos = null;
									try {
										bos = new ByteArrayOutputStream();
										byte[] copybuffer = new byte[16384];
										int nr;
										// mCancel is checked before every read, so a cancelled
										// download stops within one 16 KB chunk and discards what
										// it has.
										while (!mCancel
												&& -1 != (nr = is.read(copybuffer))) {
											bos.write(copybuffer, 0, nr);
										}
										if (!mCancel) {
											mData = bos.toByteArray();
										}
									} finally {
										if (bos != null) {
											bos.close();
										}
									}
								} finally {
									try {
										is.close();
									} catch (IOException e) {
										Log.e(TAG,
												"IOException closing input strem: "
														+ url);
									}
								}
							}
						}
					} catch (IOException e) {
						Log.e(TAG,
								"IOException or IllegalStateException downloading: "
										+ url);
						synchronized (mTileDestroyLock) {
							// The counter starts at 0 and rises once per resubmission, so after
							// the first attempt there are at most 15 retries. Checking under the
							// lock means a cancel set by release() stops further retries.
							if (!mCancel && mRetryCounter != MAX_RETRIES) {
								mRetryCounter++;
								mDownloadTileExecutor
										.execute(DownloadTileRunnable.this);
							}
						}
					} catch (IllegalStateException e) {
						Log.e(TAG,
								"IOException or IllegalStateException downloading: "
										+ url);
						synchronized (mTileDestroyLock) {
							if (!mCancel && mRetryCounter != MAX_RETRIES) {
								mRetryCounter++;
								mDownloadTileExecutor
										.execute(DownloadTileRunnable.this);
							}
						}
					} finally {
						conn.disconnect();
					}
				}
			}
		}

		@Override
		public void run() {
			readURL();
			// A failed or cancelled attempt leaves mData null, and only the final cleanup runs.
			if (!mCancel && mData != null && mData.length != 0) {

				// Skip traffic tiles that are too small to hold any incidents
				if (TRAFFIC_TILE.equals(mTileType) && mData.length < TRAFFIC_TILE_EMPTY_SIZE) {
					mData = null;
					return;
				}

				synchronized (mTileDestroyLock) {
					// Checked again under the lock because release() may have run while the bytes
					// were downloading.
					if (mCancel) {
						mData = null;
						return;
					}
					mBitmap = BitmapFactory.decodeByteArray(mData, 0,
							mData.length, mOptions);
				}
				TTMapView ttMapView = mTTMapView.get();
				if (ttMapView != null) {
					ttMapView.forceRepaint();
				}
				// The bytes go into the cache under the key built by the cache lookup, grouped by
				// zoom level.
				if (!mCancel && mTileCache != null) {
					mTileCache.insertTile(String.valueOf(mZ), mTileKey, mData);
				}
			}
			// Drops the buffer so a finished runnable does not keep the tile bytes.
			mData = null;
		}
	}

	class CacheTileRunnable implements Runnable,
			Comparable<CacheTileRunnable> {

		private final long mTileRequestTime;

		volatile boolean mCancel;

		public CacheTileRunnable() {
			mTileRequestTime = System.currentTimeMillis();
			mCancel = false;
		}

		@Override
		public int compareTo(CacheTileRunnable other) {
			return Long.compare(other.mTileRequestTime, mTileRequestTime);
		}

		@Override
		public void run() {
			StringBuilder sb = new StringBuilder();
			// The key for z=5, x=10, y=12 is "5-10-12", the same key the download later inserts
			// under.
			sb.append(mZ).append("-").append(mX).append("-").append(mY);
			String tileKey = sb.toString();
			InputStream is = mTileCache.getTile(String.valueOf(mZ), tileKey,
					getMaxCacheAge());
			if (is != null) {
				try {
					// The cancel check and the decode share the lock, so a bitmap is never
					// assigned after release() has recycled the previous one.
					synchronized (mTileDestroyLock) {
						if (mCancel) {
							return;
						}
						mBitmap = BitmapFactory.decodeStream(is, null, mOptions);
					}
					TTMapView ttMapView = mTTMapView.get();
					if (ttMapView != null) {
						ttMapView.forceRepaint();
					}
				} finally {
					try {
						is.close();
					} catch (IOException e) {}
				}
			} else {
				// Scheduling under the lock means release() either sees the new download and
				// cancels it, or this code sees mCancel and schedules nothing.
				synchronized (mTileDestroyLock) {
					if (mCancel) {
						return;
					}
					mDownloadTileRunnable = new DownloadTileRunnable(
							tileKey);
					mDownloadTileExecutor
							.execute(mDownloadTileRunnable);
				}
			}
		}
	}

	/**
	 * Traffic tiles use one of two path layouts, chosen by a server flag, each with its own key
	 * parameter and the current TMI value. Every other tile type gets its URL from
	 * SDKContext.constructNDSMapTileURL.
	 */
	private static String getTemplateUrl(String tileType, int x, int y, int z) {
		String url;
		if (TRAFFIC_TILE.equals(tileType) && SDKContext.SERVER_USE_NEW_TRAFFIC_INCIDENTS_API) {
			String rotatedBaseURL = SDKContext.getRotatedBaseURL();
			// The extra 75 characters only size the builder up front; a longer URL still grows it.
			StringBuilder sTemplateURL = new StringBuilder(rotatedBaseURL.length() + 75);
			sTemplateURL.append(rotatedBaseURL).append('/').append(tileType).append("/map/4/tile/incidents/")
				.append(SDKContext.DEFAULT_TRAFFIC_TILE_STYLE).append('/').append(z).append('/').append(x)
				.append('/').append(y).append(".png?key=").append(SDKContext.getOnlineTrafficIncidentsKey())
				.append("&t=").append(TTMapView.getCurrentTMI());
			url = sTemplateURL.toString();
		}
		else if (TRAFFIC_TILE.equals(tileType)) {
			String rotatedBaseURL = SDKContext.getRotatedBaseURL();
			StringBuilder sTemplateURL = new StringBuilder(rotatedBaseURL.length() + 75);
			sTemplateURL.append(rotatedBaseURL).append("/lbs/map/3/").append(tileType).append('/')
				.append(SDKContext.DEFAULT_TRAFFIC_TILE_STYLE).append('/').append(z).append('/').append(x)
				.append('/').append(y).append(".png?key=").append(SDKContext.getDeveloperKey())
				.append("&t=").append(TTMapView.getCurrentTMI());
			url = sTemplateURL.toString();
		} else {
			url = SDKContext.constructNDSMapTileURL(x, y, z);
		}
		return url;
	}

	public static long getMaxCacheAge() {
		return TWO_MONTHS;
	}

	private static final String DEFAULT_TILE_DATA = "iVBORw0KGgoAAAANSUhEUgAAAQAAAAEACAIAAADTED8xAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYwIDYxLjEzNDc3NywgMjAxMC8wMi8xMi0xNzozMjowMCAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpBNDBGQTgyNzE1MjA2ODExOEY2MkQxNzI5RkJDODU5RSIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDpCNkZENUM5RkU2NDUxMUUyQjkxRTkwMDk2RTZCODg3QSIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpCNkZENUM5RUU2NDUxMUUyQjkxRTkwMDk2RTZCODg3QSIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M1IE1hY2ludG9zaCI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOkE0MEZBODI3MTUyMDY4MTE4RjYyRDE3MjlGQkM4NTlFIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOkE0MEZBODI3MTUyMDY4MTE4RjYyRDE3MjlGQkM4NTlFIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+i0Y6zQAAAtRJREFUeNrs2bENhDAQAEFAztx/Va7HucnpgJ2RPjniffl0Y611QdV4f3PO74e9t7n57+eP/wDKBIAAQAAgABAAZNzuAJS5A5in555A2AFAACAAEAAIAArcAUhzBzBPzz2BsAOAAEAAIAAQABS4A5DmDmCennsCYQcAAYAAQAAgAChwByDNHcA8PfcEwg4AAgABgABAAFDgDkCaO4B5eu4JhB0ABAACAAGAAKDAHYA0dwDz9NwTCDsACAAEAAIAAUCBOwBp7gDm6bknEHYAEAAIAAQAAoACdwDS3AHM03NPIOwAIAAQAAgABAAF7gCkuQOYp+eeQNgBQAAgABAACAAK3AFIcwcwT889gbADgABAACAAEAAUuAOQ5g5gnp57AmEHAAGAAEAAIAAocAcgzR3APD33BMIOAAIAAYAAQABQ4A5AmjuAeXruCYQdAAQAAgABgACgwB2ANHcA8/TcEwg7AAgABAACAAFAgTsAae4A5um5JxB2ABAACAAEAAKAAncA0twBzNNzTyDsACAAEAAIAAQABe4ApLkDmKfnnkDYAUAAIAAQAAgACtwBSHMHME/PPYGwA4AAQAAgABAAFLgDkOYOYJ6eewJhBwABgABAACAAKHAHIM0dwDw99wTCDgACAAGAAEAAUOAOQJo7gHl67gmEHQAEAAIAAYAAoMAdgDR3APP03BMIOwAIAAQAAgABQIE7AGnuAObpuScQdgAQAAgABAACgAJ3ANLcAczTc08g7AAgABAACAAEAAXuAKS5A5in555A2AFAACAAEAAIAArcAUhzBzBPzz2BsAOAAEAAIAAQABS4A5DmDmCennsCYQcAAYAAQAAgAChwByDNHcA8PfcEwg4AAgABgABAAFDgDkCaO4B5eu4JhB0ABAACAAGAAKDAHYA0dwDz9NwTCDsACAAEAAIAAUCBOwBp7gDm6bknEHYAEAAIAAQAAoCCI8AA0cTzCSxsTVsAAAAASUVORK5CYII=";

	/**
	 * Filled once in the static block from DEFAULT_TILE_DATA and kept for the life of the class.
	 */
	private static final byte[] DEFAULT_TILE_DECODED;

	private static final Bitmap DEFAULT_TILE_BITMAP;

	/**
	 * Not final: it is created on the first high-definition request and then reused.
	 */
	private static Bitmap DEFAULT_TILE_BITMAP_512;

	static {
		DEFAULT_TILE_DECODED = Base64.decode(DEFAULT_TILE_DATA, Base64.DEFAULT);
		DEFAULT_TILE_BITMAP = BitmapFactory.decodeByteArray(
				DEFAULT_TILE_DECODED, 0, DEFAULT_TILE_DECODED.length);
	}

	/**
	 * Without highDef this returns the decoded bitmap at its own size. With highDef it returns a
	 * 512 by 512 copy scaled without filtering, created on the first such call and reused after
	 * that.
	 */
	public static final Bitmap getDefaultTile(boolean highDef) {
		Bitmap defaultTile = DEFAULT_TILE_BITMAP;
		if (highDef) {
			if (DEFAULT_TILE_BITMAP_512 == null) {
				DEFAULT_TILE_BITMAP_512 = Bitmap.createScaledBitmap(
						DEFAULT_TILE_BITMAP, 512, 512, false);
			}
			defaultTile = DEFAULT_TILE_BITMAP_512;
		}
		return defaultTile;
	}
}
