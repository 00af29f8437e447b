/*
 * Splits one storage limit between the app cache and the web databases, and answers their quota
 * requests. The limit and the starting app cache size are fixed once in the constructor from disk
 * and cache sizes. The two callbacks then read the same state: database requests may only use what
 * the app cache leaves free. onReachedMaxAppCacheSize is the only place the app cache share grows.
 */
package cn.quararen.browser.controller;

import android.content.Context;
import android.os.StatFs;
import android.webkit.WebStorage;

import java.io.File;

/**
 * Shares a storage limit, a part of the disk the app cache is on, between the app cache and the
 * databases of web pages, and answers their quota requests from it.
 */
public class WebStorageSizeManager {
	// Quota first granted to an origin's databases
	private static final long ORIGIN_DEFAULT_QUOTA = 3 * 1024 * 1024;
	// Step by which a full quota grows
	private static final long QUOTA_INCREASE_STEP = 1024 * 1024;

	/**
	 * Fixed at construction. The app cache size plus all database quotas must fit inside it for a
	 * request to be granted.
	 */
	private final long mGlobalLimit;
	/**
	 * Only grows. The space it takes is subtracted from what the database callback can hand out.
	 */
	private long mAppCacheMaxSize;

	/**
	 * Free and total size of the disk that holds a path.
	 */
	public static class StatFsDiskInfo {
		private final StatFs mFs;

		public StatFsDiskInfo(String path) {
			mFs = new StatFs(path);
		}

		public long getFreeSpaceSizeBytes() {
			// The cast makes the multiplication run in long, so large disks do not overflow int.
			return (long) mFs.getAvailableBlocks() * mFs.getBlockSize();
		}

		public long getTotalSizeBytes() {
			return (long) mFs.getBlockCount() * mFs.getBlockSize();
		}
	}

	/**
	 * Size of the app cache database in its folder.
	 */
	public static class WebKitAppCacheInfo {
		private final String mAppCachePath;

		public WebKitAppCacheInfo(String appCachePath) {
			mAppCachePath = appCachePath;
		}

		public long getAppCacheSizeBytes() {
			// File.length() gives 0 when the database file does not exist yet.
			return new File(mAppCachePath, "ApplicationCache.db").length();
		}
	}

	public WebStorageSizeManager(Context ctx, StatFsDiskInfo diskInfo, WebKitAppCacheInfo appCacheInfo) {
		// An eighth of the disk, and no more than half of its free space
		mGlobalLimit = Math.min(diskInfo.getTotalSizeBytes() / 8, diskInfo.getFreeSpaceSizeBytes() / 2);
		// For example, a 16 GB disk with 4 GB free gives min(2 GB, 2 GB) = 2 GB. The app cache
		// then starts at 512 MB, or at its current file size if that is larger.
		mAppCacheMaxSize = Math.max(mGlobalLimit / 4, appCacheInfo.getAppCacheSizeBytes());
	}

	public long getAppCacheMaxSize() {
		return mAppCacheMaxSize;
	}

	/**
	 * A new origin gets the default quota, or its estimated size if larger; a full one grows by a
	 * step; either only while the databases stay within their share of the limit.
	 */
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
			long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		// Can be negative when the app cache and the databases already exceed the limit. No
		// increase is granted then.
		long free = mGlobalLimit - mAppCacheMaxSize - totalUsedQuota;
		// For example, a first request (currentQuota 0) estimated at 1 MB asks for 3 MB. A later
		// one estimated at 200 KB asks for 1 MB.
		long increase = currentQuota == 0 ? Math.max(ORIGIN_DEFAULT_QUOTA, estimatedSize)
				: Math.max(QUOTA_INCREASE_STEP, estimatedSize);
		// Every path calls updateQuota. A refused request gets its current quota back unchanged.
		quotaUpdater.updateQuota(increase <= free ? currentQuota + increase : currentQuota);
	}

	/**
	 * The app cache grows by what it needs plus a step if the databases leave room for it.
	 */
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
		long increase = spaceNeeded + QUOTA_INCREASE_STEP;
		// For example, needing 500 KB asks for about 1.5 MB. It is granted only if that much
		// remains after the app cache and the used database quota.
		if (mGlobalLimit - mAppCacheMaxSize - totalUsedQuota >= increase) {
			mAppCacheMaxSize += increase;
		}
		// Reports the size even when it did not grow, so the caller always gets an answer.
		quotaUpdater.updateQuota(mAppCacheMaxSize);
	}
}
