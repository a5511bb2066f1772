/*
 * Loads the native recorder libraries once, when the class is first initialized, and keeps the
 * outcome in a flag that isLibraryLoaded reports and logs on failure. WGRecorder is loaded only
 * when DefaultSettings reports game inner music support, while GameJoyRecorder is always
 * attempted.
 */
package com.rallaria.pandora.srp.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.rallaria.srp.recorder.DefaultSettings;

@TargetApi(9)
public class NDKHelper {
  public static volatile boolean loaded;
  static {
    try {
      if( DefaultSettings.instance.isGameInnerMusicSupported() ){
        System.loadLibrary("WGRecorder");
      }
      System.loadLibrary("GameJoyRecorder");
      loaded = true;
    } catch( Throwable e ){
      // Any Throwable, including UnsatisfiedLinkError, leaves the flag false, and a failure on the
      // first library also skips the second.
      loaded = false;
      e.printStackTrace();
    }
  }

  public NDKHelper( Activity activity ) {
  }
  
  static public Boolean isLibraryLoaded() {
    if( !loaded ){
      Log.e("NDKHelper", "--------------------------------------------"
                        +"\n.so has not been loaded. To use JUI helper, please initialize with "
      				+"\nNDKHelper::Init( ANativeActivity* activity, const char* helper_class_name, const char* native_soname);"
      				+"\n--------------------------------------------\n");
      return false;
    }
    return true;
  }

  public native void nativeSetSystemPath(Context context, String workPath, String temPath);
}
