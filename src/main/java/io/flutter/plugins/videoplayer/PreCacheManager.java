/*
 * Keeps one process-wide manager that downloads the first bytes of media URLs ahead of time into
 * an ExoPlayer SimpleCache, and builds media sources by stream type. getSimpleCache creates the
 * cache, its database provider and its directory. addPreCacheTask then builds a CacheWriter bound
 * to a cache, submits it to a priority-ordered thread pool and records the writer and its future
 * by URL. createMediaSource is static and uses none of this state. The pre-cache length is read
 * each time a writer is made, so it should be set before tasks are added.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;

import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import logging.LogUtil;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import priority.CacheWriterTask;
import priority.PriorityFuture;
import priority.PriorityTask;

/**
 * 用于管理预缓存任务，每个DataSource Cache预缓存
 */
public class PreCacheManager  {

    private static final String TAG = "PreCacheManager";

    /**
     * Created on first use by getInstance; all state below is shared through this one instance.
     */
    private static PreCacheManager instance;

    /**
     * Number of bytes to pre-cache per URL, counted from offset 0: 500 * 1024 = 512000 by default.
     */
    private int preCacheLength = 500 * 1024;
    /**
     * Stays null until getSimpleCache runs; after that it is the exoplayer_cache folder under the
     * app's external files directory.
     */
    private File cacheDir;
    private com.google.android.exoplayer2.database.StandaloneDatabaseProvider databaseProvider;
    private ExecutorService executor;
    /**
     * Shared with the executor and ordered by PriorityFuture.COMPARATOR; 10 is only the initial
     * capacity, because the queue grows without bound.
     */
    private BlockingQueue taskQueue;
    /**
     * Maps each data source string to its PreCacheTask; a repeated URL replaces the earlier entry,
     * and that earlier job is not cancelled here.
     */
    private Map tasks;

    /**
     * Uses ExoPlayer's inference, which returns a C.TYPE_* constant; createMediaSource switches on
     * its raw values.
     */
    private static int getStreamType(Uri uri) {
        return Util.inferContentType(uri);
    }


    /**
     * Starts a background pre-cache of the first preCacheLength bytes of dataSource into cache. A
     * null or empty string is logged and ignored. Any other failure, including a rejected
     * submission, is caught and logged, so the caller gets no signal.
     */
    public void addPreCacheTask(com.google.android.exoplayer2.upstream.cache.SimpleCache cache, String dataSource) {
        try {
            if (TextUtils.isEmpty(dataSource)) {
                Log.e(TAG, "addPreCacheTask dataSource is empty:" + dataSource);
                return;
            }
            com.google.android.exoplayer2.upstream.cache.CacheWriter cacheWriter = createCacheWriter(cache, dataSource);
            // The job enters the priority queue with MIDDLE's ordinal as its priority;
            // PreCacheExecutor.newTaskFor wraps it so the queue can compare it.
            Future future = executor.submit(new CacheWriterTask(cacheWriter, Priority.MIDDLE.ordinal()));
            tasks.put(dataSource, new PreCacheTask(cacheWriter, future));
        }catch (Throwable throwable){
            Log.e(TAG,"addPreCacheTask",throwable);
        }

    }



    /**
     * Builds an unprepared media source for dataSource with the factory that matches its inferred
     * type.
     */
    public static MediaSource createMediaSource(String dataSource,com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory) {
        Uri uri = Uri.parse(dataSource);
        int type = getStreamType(uri);
        MediaItem mediaItem = MediaItem.fromUri(uri);
        switch (type) {
            case 0: // DASH
                return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            case 1: // SmoothStreaming
                return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            case 2: // HLS
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            case 4: // progressive
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            // Any other value, 3 included, gives null, so callers must check the result.
            default:
                return null;
        }
    }





    /**
     * Synchronized so that concurrent first calls create only one instance; the constructor sets
     * up the pool but no cache.
     */
    public static synchronized PreCacheManager getInstance() {
        if (instance == null) {
            instance = new PreCacheManager();
        }
        return instance;
    }


    private PreCacheManager() {
        taskQueue = new PriorityBlockingQueue<>(10, PriorityFuture.COMPARATOR);
        tasks = new HashMap<>();
        // One core thread and up to four threads in total, with idle extras ending after 10 s.
        // Because the queue is unbounded, ThreadPoolExecutor never adds threads beyond the core
        // one, so jobs run one at a time in priority order.
        executor = new PreCacheExecutor(1, 4, 10L, TimeUnit.SECONDS, taskQueue);
    }


    /**
     * Null until getSimpleCache has been called.
     */
    public File getCacheDir() {
        return cacheDir;
    }

    /**
     * Returns a writer that, when its cache() runs, reads bytes [0, preCacheLength) of dataSource
     * over HTTP through a CacheDataSource and stores them in cache. Spans that are already cached
     * are not fetched again.
     */
    public com.google.android.exoplayer2.upstream.cache.CacheWriter createCacheWriter(com.google.android.exoplayer2.upstream.cache.SimpleCache cache, String dataSource) {
        LogUtil.log(TAG, "getCacheWriter with :" + preCacheLength);
        // With the default length, the spec covers bytes 0 through 511999.
        com.google.android.exoplayer2.upstream.DataSpec dataSpec = new com.google.android.exoplayer2.upstream.DataSpec(
                Uri.parse(dataSource), 0L, preCacheLength);
        // A plain HTTP source that follows redirects between http and https.
        com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory httpDataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory()
                .setUserAgent("ExoPlayer").setAllowCrossProtocolRedirects(true);

        com.google.android.exoplayer2.upstream.cache.CacheDataSource cacheDataSource =
                new com.google.android.exoplayer2.upstream.cache.CacheDataSource(cache,httpDataSourceFactory.createDataSource());
        return new com.google.android.exoplayer2.upstream.cache.CacheWriter(
                cacheDataSource,
                dataSpec,
                null,
                (requestLength, bytesCached, newBytesCached) -> {

                        // Logs once the whole requested range is cached, for example when 512000
                        // of 512000 bytes are stored.
                        if (bytesCached == requestLength) {
                            Log.d(TAG, "preCachePartVideo: requestLength:"+requestLength+", bytesCached:"+bytesCached+" with url:" + dataSource );
                        }

                });
    }


    public com.google.android.exoplayer2.database.StandaloneDatabaseProvider getDatabaseProvider() {
        return databaseProvider;
    }

    /**
     * Each call creates a new database provider, directory and cache, and overwrites the shared
     * fields. SimpleCache locks its folder, so a second instance for the same folder throws
     * IllegalStateException while the first one is still in use.
     */
    public com.google.android.exoplayer2.upstream.cache.SimpleCache getSimpleCache(Context context, int maxCacheBytes) {
        databaseProvider = new com.google.android.exoplayer2.database.StandaloneDatabaseProvider(context);
        cacheDir = new File(context.getExternalFilesDir(null), "exoplayer_cache");
        // Once stored content goes over maxCacheBytes, the least recently used spans are evicted.
        LeastRecentlyUsedCacheEvictor leastRecentlyUsedCacheEvictor = new LeastRecentlyUsedCacheEvictor(maxCacheBytes);
        com.google.android.exoplayer2.upstream.cache.SimpleCache simpleCache = new com.google.android.exoplayer2.upstream.cache.SimpleCache(cacheDir, leastRecentlyUsedCacheEvictor, databaseProvider);
        Log.i("PreCacheManager","getSimpleCache with " + maxCacheBytes);
        return simpleCache;
    }


    /**
     * Affects only writers created after this call; writers that already exist keep their length.
     */
    public void setPreCacheLength(int length){
        preCacheLength = length;
    }


    /**
     * Thread pool that tags each task with its priority and can be closed in a try-with-resources
     * block.
     */
    class PreCacheExecutor extends ThreadPoolExecutor implements AutoCloseable{

        PreCacheExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        // Wraps each task so the priority queue can order it by its priority.
        @Override
        protected RunnableFuture newTaskFor(Callable callable) {
            final RunnableFuture runnableFuture = super.newTaskFor(callable);
            // The callable must implement PriorityTask, or the cast throws ClassCastException; its
            // priority is copied onto the wrapping future that the queue compares.
            return new PriorityFuture(runnableFuture, ((PriorityTask) callable).getPriority());
        }

        @Override
        public void close() {
            // ExecutorService.close() of Java 19, which release 17 lacks.
            boolean terminated = isTerminated();
            // A pool that has already terminated returns at once.
            if (!terminated) {
                shutdown();
                boolean interrupted = false;
                while (!terminated) {
                    try {
                        // Waits again and again until every queued and running task has finished.
                        terminated = awaitTermination(1L, TimeUnit.DAYS);
                    } catch (InterruptedException e) {
                        if (!interrupted) {
                            // On the first interrupt, running tasks are interrupted and queued
                            // ones are dropped; later interrupts only keep the wait going.
                            shutdownNow();
                            interrupted = true;
                        }
                    }
                }
                if (interrupted) {
                    // Restores the caller's interrupt status, which the caught exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

}
