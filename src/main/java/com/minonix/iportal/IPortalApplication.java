/*
 * Runs once per process before any screen. It records itself for static access, installs the crash
 * log, points Urls at the server address from resources, and sets up the shared image loader.
 */
package com.minonix.iportal;

import android.app.Application;

import com.minonix.iportal.util.Urls;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up what every screen needs: the server address, the image loader and the crash log.
 */
public class IPortalApplication extends Application {

	private static IPortalApplication instance;

	/** The running application, for code that has no Context of its own. */
	public static IPortalApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The crash handler goes in first, so a failure in the setup steps below already lands in
		// crash.log.
		CrashHandler.getInstance().init(this);
		Urls.init(getString(R.string.server_url));

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();
		// The memory cache is capped at 4 × 1024 × 1024 = 4,194,304 bytes and the disk cache at 50
		// × 1024 × 1024 = 52,428,800 bytes. Both caches are on by default for every display.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.memoryCache(new LruMemoryCache(4 * 1024 * 1024))
				.diskCacheSize(50 * 1024 * 1024)
				.defaultDisplayImageOptions(options)
				.build();
		// A loader set up for an earlier Application in this process is set up again for this one.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		ImageLoader.getInstance().init(config);
	}
}
