/*
 * Builds one Universal Image Loader configuration the first time it is needed, caches it, and
 * initializes the global ImageLoader with it on each call. Because the configuration is cached in
 * a static field, the context passed on the first call fixes the cache directory and downloader
 * for all later calls.
 */
package com.dortarex.mixin.app.util;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

public class ImageLoaderConfigure
{
	/**
	 * Built once, then reused on every later call.
	 */
	private static ImageLoaderConfiguration config = null;
	
	
	/**
	 * methods:设置自定义的ImageloaderConfiguration
	 * @param context
	 */
	public static void setMySelfImageloaderConfigure(Context context)
	{
		
		if(null == ImageLoaderConfigure.config)
		{
			// Network tasks and cached-image tasks both run on the shared ThreadPoolManager pool.
			// Images kept in memory are limited to 480x800, and the disk cache sits in the app's
			// cache directory with hash-code file names.
			ImageLoaderConfigure.config = new ImageLoaderConfiguration.Builder(context)
			.memoryCacheExtraOptions(480, 800) // maxwidth, max height，即保存的每个缓存文件的最大长宽
			.diskCacheExtraOptions(480, 800, null) // 设置缓存的详细信息
			.taskExecutor(ThreadPoolManager.mySelfThreadPool)
			.taskExecutorForCachedImages(ThreadPoolManager.mySelfThreadPool)
			.threadPoolSize(3)
			.threadPriority(Thread.NORM_PRIORITY - 1)
			.tasksProcessingOrder(QueueProcessingType.FIFO)
			.denyCacheImageMultipleSizesInMemory()
			.memoryCache(new WeakMemoryCache())
			.memoryCacheSize(2 * 1024 * 1024)   
			.memoryCacheSizePercentage(13)
			.discCache(new UnlimitedDiscCache(context.getCacheDir()))
			.discCacheSize(20 * 1024 * 1024)
			.discCacheFileCount(100)         //缓存的文件数量 
			.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
			.imageDownloader(new BaseImageDownloader(context))
			.imageDecoder(new BaseImageDecoder(true))
			.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
			.writeDebugLogs()
			.build();//开始构建 
		}
         
		// Runs on every call, passing the same cached configuration object each time.
		ImageLoader.getInstance().init(ImageLoaderConfigure.config);// 全局初始化此配置  
		LogUtil.i("setMySelfImageloaderConfigure", "set configure");
	}
	
}
