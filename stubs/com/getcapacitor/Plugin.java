// Stand-in for Capacitor's Plugin; attach and addListener are the host's part.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {
  private Activity activity; private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();
  public void attach(Activity activity) { this.activity = activity; }
  /**
   * Capacitor's addListener takes a web PluginCall; this stub stores Java consumers instead.
   */
  public void addListener(String event, Consumer<JSObject> listener) { listeners.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>()).add(listener); }
  public Context getContext() { return activity; }
  public Activity getActivity() { return activity; }
  protected void notifyListeners(String event, JSObject data) { try { for (Consumer<JSObject> listener : listeners.getOrDefault(event, List.of())) listener.accept(new JSObject(data.toString())); } catch (org.json.JSONException e) { throw new IllegalStateException(e); } }
  protected void handleOnDestroy() {}
}
