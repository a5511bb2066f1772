package com.alletia.flutter_flog;

import android.content.Context;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.videoplayer.PreCacheManager;

/**
 * Does the part of the hosts that are not in the repo. The Flutter engine attaches the log plugin
 * to its messenger, and Dart calls the plugin's channel "meemo_flutter_flog"; the video_player
 * plugin pre-caches the first bytes of a URL and builds the media source for its type.
 */
public final class FlutterHostExample {
    public final DartExecutor messenger = new DartExecutor();
    public final FlutterFlogPlugin plugin = new FlutterFlogPlugin();
    public final FlutterPlugin.FlutterPluginBinding binding;

    /** The engine starts and attaches the plugin (the activity comes later, through onAttachedToActivity). */
    public FlutterHostExample(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger);
        plugin.onAttachedToEngine(binding);
    }

    /** A Dart call on the log channel. Answers the value, "error:CODE" or "notImplemented". */
    public Object call(String method, Map<String, ?> arguments) {
        Object[] answer = new Object[1];
        messenger.send("meemo_flutter_flog", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error:" + errorCode;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        return answer[0];
    }

    /**
     * What the video_player plugin does for a URL: the cache comes once from
     * PreCacheManager.getInstance().getSimpleCache(context, maxBytes); the first bytes of the URL
     * are downloaded into it in the background, and the player gets a media source for its type.
     */
    public static MediaSource preCacheAndPlay(SimpleCache cache, String url) {
        PreCacheManager.getInstance().addPreCacheTask(cache, url);
        return PreCacheManager.createMediaSource(url, new DefaultHttpDataSource.Factory().setUserAgent("ExoPlayer"));
    }
}
