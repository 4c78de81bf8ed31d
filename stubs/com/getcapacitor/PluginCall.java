// Stand-in for Capacitor's PluginCall; await is the host's part, the web code's promise.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {
  private final JSObject data; private final CountDownLatch settled = new CountDownLatch(1); private String result, error;
  public PluginCall(JSObject data) { this.data = data; }
  public String getString(String key, String defaultValue) { return data.optString(key, defaultValue); }
  /**
   * Only a JSObject value counts here; Capacitor also converts a plain JSONObject.
   */
  public JSObject getObject(String key, JSObject defaultValue) { return data.opt(key) instanceof JSObject ? (JSObject) data.opt(key) : defaultValue; }
  public void resolve(JSObject value) { result = value.toString(); settled.countDown(); }
  public void resolve() { resolve(new JSObject()); }
  public void reject(String message) { error = message; settled.countDown(); }
  public JSObject await(long seconds) throws Exception { if (!settled.await(seconds, TimeUnit.SECONDS)) throw new Exception("Timed out"); if (error != null) throw new Exception(error); return new JSObject(result); }
}
