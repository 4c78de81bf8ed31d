/*
 * Robolectric tests of DorvaVexPlugin, each on a fresh ExampleGame whose start sets up the portal
 * server, a side-loaded install and the attached plug-in. A test changes the device (installer,
 * game id metadata, archive info) or republishes the release, calls a plug-in method through
 * ExampleGame.call and compares the resolved JSON, its state or its rejection message. opened()
 * consumes the next started intent, so it must follow the call that started it. The portal's files
 * live in static maps, so a later publish replaces the release for the same game.
 */
package com.dorvavex.sdk;

import static com.example.game.ExampleGame.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import com.example.game.ExampleGame;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import gameportal.GamePortal;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DorvaVexPluginTest {
  private final ExampleGame game = new ExampleGame(); private DorvaVexPlugin plugin; private final JSObject none = new JSObject();
  @Before public void start() throws Exception { game.start(); plugin = game.plugin; }

  /**
   * With the Play Store as installer, info reports "store", check "store-update" and downloads
   * opens the Play page.
   */
  private void installedByPlay() { game.device.setInstallSourceInfo(PACKAGE, "com.android.vending", "com.android.vending"); }
  private void gameId(String id) { game.device.getInternalMutablePackageInfo(PACKAGE).applicationInfo.metaData.putString("dorvavex.gameId", id); }
  private String state(Consumer<PluginCall> method) throws Exception { return call(method).getString("state"); }
  private String opened() { return shadowOf(game.activity).getNextStartedActivity().toUri(0); }
  private String rejection(Consumer<PluginCall> method, JSObject data) { return assertThrows(Exception.class, () -> call(method, data)).getMessage(); }
  /**
   * Publishes version 2, archives a matching file and runs check, the step download needs; without
   * it download gives "error".
   */
  private void checked() throws Exception { game.release(); call(plugin::check); }

  @Test public void infoReportsTheInstallAndRejectsAnUnregisteredGame() throws Exception {
    // Compared as text, so key order is checked too.
    assertEquals("{\"installedVersion\":\"1.0\",\"gameId\":\"example-game\",\"platform\":\"android\",\"sdkVersion\":\"0.1.7\",\"distribution\":\"sideload\",\"state\":\"idle\"}", call(plugin::info).toString());
    installedByPlay(); assertEquals("store", call(plugin::info).getString("distribution"));
    gameId("Example Game"); assertEquals("SDK configuration unavailable", rejection(plugin::info, none));
  }

  @Test public void portalAndDownloadsOpenTheirPages() throws Exception {
    call(plugin::portal); assertEquals("https://gameportal.example/", opened());
    call(plugin::downloads); assertEquals("https://gameportal.example/en/games/example-game/#downloads", opened());
    installedByPlay(); call(plugin::downloads); assertEquals("https://play.google.com/store/apps/details?id=com.example.game", opened());
  }

  @Test public void checkComparesThePublishedRelease() throws Exception {
    GamePortal.publish(GAME, PACKAGE, "2.0", 2, RELEASE); assertEquals("{\"version\":\"2.0\",\"state\":\"available\"}", call(plugin::check).toString());
    installedByPlay(); assertEquals("store-update", state(plugin::check));
    GamePortal.publish(GAME, PACKAGE, "1.0", 1, RELEASE); assertEquals("current", state(plugin::check));
    // Same game, so this replaces latest.json; naming another package gives "error" despite the
    // higher versionCode.
    GamePortal.publish(GAME, "com.other.game", "2.0", 2, RELEASE); assertEquals("error", state(plugin::check));
    // No release is published under this id, and check reports "error".
    gameId("unreleased-game"); assertEquals("error", state(plugin::check));
  }

  @Test public void downloadVerifiesTheFileThatInstallOpens() throws Exception {
    assertEquals("Could not open Android's update installer", rejection(plugin::install, none));
    checked(); assertEquals("{\"version\":\"2.0\",\"state\":\"ready\",\"percent\":100}", call(plugin::download).toString());
    assertTrue(game.events.stream().anyMatch(event -> "downloading".equals(event.optString("state")) && event.has("percent")));
    assertEquals("ready", state(plugin::install));
    // A FileProvider content URI with the package-archive type; launchFlags 0x1 is
    // FLAG_GRANT_READ_URI_PERMISSION, so the installer may read it.
    assertTrue(opened().matches("content://com.example.game.fileprovider/.+update.apk#Intent;type=application/vnd.android.package-archive;launchFlags=0x1;end"));
    game.device.setCanRequestPackageInstalls(false); assertEquals("permission-required", state(plugin::install));
    assertEquals("package:com.example.game#Intent;action=android.settings.MANAGE_UNKNOWN_APP_SOURCES;end", opened());
  }

  @Test public void downloadRejectsWhatItCannotVerify() throws Exception {
    // Download without a prior check fails even though the archive matches.
    game.archive(PACKAGE, 2, SIGNER); assertEquals("error", state(plugin::download));
    // Republished after check with different bytes of equal length; download must fail.
    checked(); GamePortal.publish(GAME, PACKAGE, "2.0", 2, "Example game 2.1 ".repeat(20_000).getBytes()); assertEquals("error", state(plugin::download));
    checked(); game.archive("com.other.game", 2, SIGNER); assertEquals("error", state(plugin::download));
    // Each mismatch (package, versionCode 3, signer) must fail alone, with the earlier check still
    // in force.
    game.archive(PACKAGE, 3, SIGNER); assertEquals("error", state(plugin::download));
    game.archive(PACKAGE, 2, new Signature("fedcba9876543210")); assertEquals("error", state(plugin::download));
  }

  @Test public void cancelAndDestroyStopARunningDownloadAtItsNextChunk() throws Exception {
    // once lets only the first update event cancel: that download resolves "available" with no
    // partial file left, and the next one runs through to "ready".
    checked(); AtomicBoolean once = new AtomicBoolean(true); plugin.addListener("update", event -> { if (once.getAndSet(false)) plugin.cancel(new PluginCall(none)); });
    File part = new File(game.activity.getCacheDir(), "dorvavex-updates/update.apk.part");
    assertEquals("available", state(plugin::download)); assertFalse(part.exists()); assertEquals("ready", state(plugin::download));
    // This listener fires on every event, so destroying the plug-in stops the download the same
    // way.
    plugin.addListener("update", event -> plugin.handleOnDestroy()); assertEquals("available", state(plugin::download)); assertFalse(part.exists());
  }

  @Test public void accountSignsInThroughTheLinkAndKeepsTheTokenPrivate() throws Exception {
    // No token is sent yet, so the portal answers 401; DorvaVexAccounts throws on any non-200 and
    // the plug-in rejects.
    assertEquals("Account service unavailable", rejection(plugin::account, account("request", none)));
    JSObject link = call(plugin::account, account("connect", none)), poll = account("poll", new JSObject().put("device", link.getString("device")));
    assertEquals("https://gameportal.example/link?code=" + link.getString("code"), link.getString("url"));
    assertEquals("pending", call(plugin::account, poll).getString("status"));
    // No token appears: DorvaVexAccounts removes it from the answer and keeps it in private
    // preferences.
    approve(link.getString("url"), "Ada"); assertEquals("{\"status\":\"connected\",\"player\":\"Ada\"}", call(plugin::account, poll).toString());
    // A new plug-in instance still signs requests, since the kept token outlasts the instance that
    // received it.
    DorvaVexPlugin later = new DorvaVexPlugin(); later.attach(game.activity); assertEquals("{\"player\":\"Ada\"}", call(later::account, account("request", none)).toString());
    assertEquals("Unsupported account action", rejection(plugin::account, account("delete", none)));
  }
}
