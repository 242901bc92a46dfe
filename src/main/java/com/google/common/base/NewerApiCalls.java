/*
 * Wraps six single calls to newer platform APIs, each as a static method that forwards its
 * arguments unchanged and returns the result; the methods share no state and need no call order.
 */
package com.google.common.base;

import android.graphics.Rect;
import android.media.MediaParser.InputReader;
import android.os.Binder;
import android.view.SurfaceControl;
import android.window.OnBackInvokedCallback;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.io.IOException;
import java.util.List;

/** One-line calls to platform APIs newer than the app's minimum SDK (26), each in a method of its own. */
public final class NewerApiCalls {
  /**
   * Returns whatever the reader returns, with offset and limit passed through unchecked.
   */
  public static int read(InputReader reader, byte[] buffer, int offset, int limit) throws IOException {
    return reader.read(buffer, offset, limit);
  }
  
  public static Binder newBinder(String descriptor) {
    return new Binder(descriptor);
  }
  
  public static SurfaceControl.Transaction newTransaction() {
    return new SurfaceControl.Transaction();
  }
  
  /**
   * The cast throws ClassCastException if the object does not implement OnBackInvokedCallback,
   * while null passes through as null.
   */
  public static OnBackInvokedCallback toOnBackInvokedCallback(Object delegateObject) {
    return (OnBackInvokedCallback) delegateObject;
  }
  
  public static SurfaceSyncGroup newSurfaceSyncGroup(String name) {
    return new SurfaceSyncGroup(name);
  }
  
  /**
   * Passes the list to the time bar unchanged.
   */
  public static void setSystemGestureExclusionRects(DefaultTimeBar timeBar, List<Rect> rects) {
    timeBar.setSystemGestureExclusionRects(rects);
  }
}
