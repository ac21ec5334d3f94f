/*
 * Holds four static executors created when the class loads and sends Runnables to them. None of
 * them is ever recreated, so once a stop method shuts one down, later tasks for that pool are
 * rejected. The single-thread pool also records each submitted task's Future under a caller-given
 * id so the task can be cancelled by that id.
 */
package com.dortarex.mixin.clound.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
	//系统可用CPU数量
	private final static int threadSystemAvailableProcessors = Runtime.getRuntime().availableProcessors();
	//固定大小线程池
	private static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(threadSystemAvailableProcessors);
	//不限制大小线程池
	private static ExecutorService cacheThreadPool = Executors.newCachedThreadPool();
	//单独自定义线程池
	public static ExecutorService mySelfThreadPool = new ThreadPoolExecutor(threadSystemAvailableProcessors, threadSystemAvailableProcessors, 60, TimeUnit.SECONDS, new  LinkedBlockingDeque<Runnable>());
	//单线程线程池
	private static ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();
	//单线程线程池队列
	public static Map<String, Future<?>> threadPoolQueue = new HashMap<>();
	
	/**
	 * 固定大小线程池
	 */
	public static void setThreadToFixPool(Runnable runnable){
		fixedThreadPool.execute(runnable);
	}
	public static void stopThreadForFixPool(){
		fixedThreadPool.shutdown();
	}
	
	/**
	 * 不限制大小线程池
	 * 
	 * @param runnable
	 */
	public static void setThreadToCachePool(Runnable runnable){
		cacheThreadPool.execute(runnable);
	}
	public static void stopThreadForCachePool(){
		cacheThreadPool.shutdown();
	}
	
	/**
	 * 自定义线程池：当请求数大于系统可用核心数时，核心线程数大小保持不变
	 * 
	 * @param runnable
	 */
	public static void setThreadToSelfPool(Runnable runnable){
		mySelfThreadPool.execute(runnable);
	}
	// 关闭自定义线程池
	public static void setThreadToSelfPool(){
		mySelfThreadPool.shutdown();
	}
	
	/**
	 * 单线程线程池
	 */
	public static void setThreadToSinglePool(String threadId, Runnable runnable){
		if(!threadPoolQueue.containsKey(threadId)) threadPoolQueue.remove(threadId);
		// Tasks run one at a time in the order they were submitted. put replaces any earlier
		// Future under the same id without cancelling it.
		Future<?> future = singleThreadPool.submit(runnable);
		threadPoolQueue.put(threadId, future);
	}
	/**
	 * If the task is not done, it is cancelled with an interrupt, and a task still queued then
	 * never runs. The id is then dropped; unknown ids are ignored.
	 */
	public static void stopThreadToSinglePool(String threadId){
		if(threadPoolQueue.containsKey(threadId)){
			Future<?> future = threadPoolQueue.get(threadId);
			if (!future.isDone() ) {
				future.cancel(true);
			}
			threadPoolQueue.remove(threadId);
		}
	}
	/**
	 * Drops the id's Future without cancelling it. Entries are not removed when their tasks
	 * finish, only here or in stopThreadToSinglePool.
	 */
	public static void removeThreadPoolQueue(String threadId){
		if(threadPoolQueue.containsKey(threadId)) threadPoolQueue.remove(threadId);
	}
}
