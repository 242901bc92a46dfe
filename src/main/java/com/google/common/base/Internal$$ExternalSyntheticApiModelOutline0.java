package com.google.common.base;

import android.media.MediaParser.InputReader;
import android.os.Binder;
import android.view.SurfaceControl;
import android.window.OnBackInvokedCallback;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final class Internal$$ExternalSyntheticApiModelOutline0 {
  public static int m(InputReader reader, byte[] buffer, int offset, int limit) throws java.io.IOException {
    return reader.read(buffer, offset, limit);
  }
  
  public static Binder m(String descriptor) {
    return new Binder(descriptor);
  }
  
  public static SurfaceControl.Transaction m() {
    return new SurfaceControl.Transaction();
  }
  
  public static OnBackInvokedCallback m(Object delegateObject) {
    // Throws ClassCastException when the object is not an OnBackInvokedCallback; null passes
    // through unchanged.
    OnBackInvokedCallback callback = (OnBackInvokedCallback) delegateObject;
    return callback;
  }
  
  /**
   * Named m_2 because m(String) already exists, and overloads cannot differ only by return type.
   */
  public static SurfaceSyncGroup m_2(String name) {
    return new SurfaceSyncGroup(name);
  }
  
  public static void m(DefaultTimeBar timeBar, List rects) {
    // Replaces any exclusion rects set earlier on this view.
    timeBar.setSystemGestureExclusionRects(rects);
  }
}
