// The example game and its start: it hosts the SDK, calls each method and prints the results.
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import com.dorvavex.sdk.DorvaVexPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import gameportal.GamePortal;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Runs under Robolectric so Android calls work on the JVM; DorvaVexPluginTest makes one per test
 * and reuses its set-up and helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
  public static final String PACKAGE = "com.example.game", GAME = "example-game";
  public static final Signature SIGNER = new Signature("0123456789abcdef");
  /**
   * 340,000 bytes: the 17-character line repeated 20,000 times.
   */
  public static final byte[] RELEASE = "Example game 2.0 ".repeat(20_000).getBytes();
  /**
   * Copy-on-write, so a test can stream over the events while the plug-in may still add some.
   */
  public Activity activity; public ShadowPackageManager device; public DorvaVexPlugin plugin; public final List<JSObject> events = new CopyOnWriteArrayList<>();

  /** The host's part: a side-loaded install, its signers, install permission, the plug-in attached. */
  @Before public void start() throws Exception {
    // GamePortal.start returns early once a server runs, so all tests share one server and its
    // published files.
    GamePortal.start(); activity = Robolectric.buildActivity(Activity.class).setup().get(); device = shadowOf(activity.getPackageManager());
    // A null installer means side-loaded; the tests set the Play Store installer instead.
    device.setInstallSourceInfo(PACKAGE, null, null);
    // The installed signer matches the one release() archives; with install permission on, install
    // opens the installer rather than settings.
    device.getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[] {SIGNER}; device.setCanRequestPackageInstalls(true);
    plugin = new DorvaVexPlugin(); plugin.attach(activity); plugin.addListener("update", events::add);
  }

  /**
   * Package, versionCode 2 and signer agree here; the tests change one at a time to get an error.
   */
  public void release() throws Exception { GamePortal.publish(GAME, PACKAGE, "2.0", 2, RELEASE); archive(PACKAGE, 2, SIGNER); }

  /** What the device reads from the downloaded file (Robolectric can't read an APK's signers). */
  public void archive(String packageName, long versionCode, Signature signer) {
    PackageInfo info = new PackageInfo(); info.packageName = packageName; info.setLongVersionCode(versionCode); info.signatures = new Signature[] {signer};
    // Keyed by the partial download's cache path, the file the cancel test expects to be removed.
    device.setPackageArchiveInfo(new File(activity.getCacheDir(), "dorvavex-updates/update.apk.part").getPath(), info);
  }

  /**
   * Waits up to 20 seconds; await throws with the rejection message, or "Timed out" if the call
   * never settles.
   */
  public static JSObject call(Consumer<PluginCall> method, JSObject data) throws Exception { PluginCall call = new PluginCall(data); method.accept(call); return call.await(20); }
  public static JSObject call(Consumer<PluginCall> method) throws Exception { return call(method, new JSObject()); }
  public static JSObject account(String action, JSObject payload) { return new JSObject().put("action", action).put("payload", payload); }
  /**
   * The link URL already has ?code=, so the player follows with &; only the status is read.
   */
  public static int approve(String url, String player) throws Exception { return ((HttpURLConnection) new URL(url + "&player=" + player).openConnection()).getResponseCode(); }

  private String show(String name, Consumer<PluginCall> method, JSObject data) {
    String result; try { result = call(method, data).toString(); } catch (Exception e) { result = "rejected: " + e.getMessage(); }
    // getNextStartedActivity consumes the intent, so each is printed once, beside the call that
    // started it.
    Intent started = shadowOf(activity).getNextStartedActivity(); System.out.println(name + ": " + result + (started == null ? "" : ", started " + started.toUri(0))); return result;
  }

  @Test public void play() throws Exception {
    JSObject none = new JSObject(); show("info", plugin::info, none); show("install", plugin::install, none);
    release(); show("check", plugin::check, none);
    plugin.addListener("update", event -> System.out.println("update: " + event)); show("download", plugin::download, none);
    show("install", plugin::install, none); show("portal", plugin::portal, none); show("downloads", plugin::downloads, none);
    // If connect is rejected, show returns "rejected: ...", which is not JSON, so play stops with
    // an exception.
    JSObject link = new JSObject(show("account connect", plugin::account, account("connect", none)));
    System.out.println("approved by Ada: " + approve(link.getString("url"), "Ada")); JSObject poll = account("poll", new JSObject().put("device", link.getString("device")));
    show("account poll", plugin::account, poll);
    // No payload: DorvaVexAccounts adds the token kept from the connected poll as a Bearer header.
    show("account request", plugin::account, account("request", none));
  }
}
