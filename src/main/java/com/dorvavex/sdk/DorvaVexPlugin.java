/*
 * Lets a Capacitor web layer check for, download, verify and install a newer APK of the running
 * app outside the store, and passes account actions through to DorvaVexAccounts. check fetches a
 * JSON manifest and stores it, download uses that manifest to fetch and verify the APK into the
 * cache, and install hands the verified file to the system installer, so the calls must come in
 * that order. Progress goes into one shared state object that each change pushes to listeners as
 * an "update" event. Network work runs on a single worker thread and account calls run on their
 * own thread.
 */
package com.dorvavex.sdk;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Bridge del SDK: comprueba, descarga e instala actualizaciones side-load y reenvía las llamadas de cuentas.
@CapacitorPlugin(name = "DorvaVex")
public class DorvaVexPlugin extends Plugin {
  /**
   * A single thread runs check and download one after another, so manifest, readyFile and
   * downloading are only changed from this thread.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Account calls have their own thread so they never wait behind a long APK download.
   */
  private final ExecutorService accountsWorker = Executors.newSingleThreadExecutor();
  /**
   * Set by a successful check and read by download; it stays null until a check succeeds.
   */
  private JSONObject manifest;
  /**
   * Set by download only after every integrity and identity test passes, and read by install.
   */
  private File readyFile;
  private DorvaVexAccounts accounts;
  /**
   * state is the one object resolved to callers and sent to listeners. cancelled is volatile
   * because cancel and handleOnDestroy set it from other threads while the download loop reads it.
   */
  private JSObject state = new JSObject(); private volatile boolean cancelled; private boolean downloading = false;

  /**
   * Asks for signing certificates on API 28 and later and for legacy signatures before that, which
   * is what certificates() expects.
   */
  private PackageInfo installed() throws Exception { return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES); }
  private long code(PackageInfo info) { return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; }
  private String installer() throws Exception { PackageManager pm = getContext().getPackageManager(); return Build.VERSION.SDK_INT >= 30 ? pm.getInstallSourceInfo(getContext().getPackageName()).getInstallingPackageName() : pm.getInstallerPackageName(getContext().getPackageName()); }
  private Bundle config() throws Exception { return getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).metaData; }
  /**
   * The id comes from the app's manifest metadata and must be 1 to 80 lowercase letters, digits or
   * hyphens. A missing key gives an empty string, which fails the pattern and throws.
   */
  private String game() throws Exception { String id=config().getString("dorvavex.gameId",""); if (!id.matches("[a-z0-9-]{1,80}")) throw new IOException("Unregistered game"); return id; }
  /**
   * Sideloading needs the metadata opt-in and an installer other than the Play Store package.
   */
  private boolean sideloadAllowed() throws Exception { return config().getBoolean("dorvavex.sideloadUpdates", false) && !"com.android.vending".equals(installer()); }
  /**
   * Writes the new state into the shared object, notifies listeners and returns that same object
   * for resolving the call.
   */
  private synchronized JSObject change(String value) { state.put("state", value); notifyListeners("update", state); return state; }

  private HttpURLConnection open(String value) throws Exception {
    URL url = new URL(value);
    // Accepts only https to the portal host on the default port with no user info. Redirects are
    // turned off so a response cannot move the request to another host.
    if (!"https".equals(url.getProtocol()) || !"gameportal.example".equals(url.getHost()) || url.getPort() != -1 || url.getUserInfo() != null) throw new IOException("Invalid update origin");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
    // getResponseCode is where the request is actually sent, so any status other than 200 fails
    // here and the connection is closed before the throw.
    if (connection.getResponseCode() != 200) { connection.disconnect(); throw new IOException("Update unavailable"); }
    return connection;
  }

  /**
   * Reads the whole stream but throws once the total would pass max. With max 32768, four full
   * 8192-byte chunks fit, and any further byte throws.
   */
  static byte[] read(InputStream input, int max) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] chunk = new byte[8192]; int count;
    while ((count = input.read(chunk)) != -1) { if (output.size() + count > max) throw new IOException("Response too large"); output.write(chunk, 0, count); }
    return output.toByteArray();
  }

  private String hex(byte[] value) { StringBuilder text = new StringBuilder(); for (byte item : value) text.append(String.format(Locale.ROOT, "%02x", item & 255)); return text.toString(); }
  /**
   * Builds a set of SHA-256 fingerprints of the signers, so comparing two sets ignores the order
   * of the signers.
   */
  private Set<String> certificates(PackageInfo info) throws Exception { Set<String> result = new HashSet<>(); Signature[] list = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null ? info.signingInfo.getApkContentsSigners() : info.signatures; if (list == null) throw new IOException("Missing APK signature"); for (Signature item : list) result.add(hex(MessageDigest.getInstance("SHA-256").digest(item.toByteArray()))); return result; }

  /**
   * The accounts object is created lazily on the accounts thread. Only connect, poll and request
   * get through, and every failure becomes the same rejection.
   */
  @PluginMethod public void account(PluginCall call) { accountsWorker.execute(() -> { try { if (accounts == null) accounts = new DorvaVexAccounts(getContext(), game()); String action = call.getString("action", ""); if (!("connect".equals(action) || "poll".equals(action) || "request".equals(action))) { call.reject("Unsupported account action"); return; } call.resolve(accounts.call(action, call.getObject("payload", new JSObject()))); } catch (Exception ignored) { call.reject("Account service unavailable"); } }); }

  /**
   * Refreshes the descriptive fields on each call but sets "idle" only when no state has been set
   * yet.
   */
  @PluginMethod public synchronized void info(PluginCall call) { try { state.put("installedVersion", installed().versionName); state.put("gameId", game()); state.put("platform", "android"); state.put("sdkVersion", "0.1.7"); state.put("distribution", sideloadAllowed()?"sideload":"store"); if (!state.has("state")) state.put("state", "idle"); call.resolve(state); } catch (Exception ignored) { call.reject("SDK configuration unavailable"); } }

  /**
   * During a download it returns the current state instead of fetching. The manifest must have
   * schema 1, matching game and package ids, a 64-character lowercase hex hash and a size from 1
   * to 4,294,967,296 bytes. With versionCode 12 against installed 11 the state becomes
   * "available", or "store-update" when sideloading is off, and with 11 it becomes "current".
   * Failures resolve with "error" rather than rejecting.
   */
  @PluginMethod public void check(PluginCall call) { worker.execute(() -> { HttpURLConnection c=null; try { if (downloading) { call.resolve(state); return; } c=open("https://gameportal.example/downloads/files/updates/"+game()+"/stable/android-universal/latest.json"); try (InputStream in=c.getInputStream()) { JSONObject m=new JSONObject(new String(read(in, 32_768), StandardCharsets.UTF_8)); if (m.getInt("schema")!=1 || !game().equals(m.getString("gameId")) || !getContext().getPackageName().equals(m.getString("packageId")) || !m.getString("sha256").matches("[a-f0-9]{64}") || m.getLong("bytes")<1 || m.getLong("bytes")>4_294_967_296L) throw new IOException("Invalid update"); manifest=m; synchronized(this){ state.put("version", m.getString("version")); call.resolve(change(m.getLong("versionCode") > code(installed()) ? (sideloadAllowed() ? "available" : "store-update") : "current")); } }
    } catch(Exception ignored) { synchronized(this){ call.resolve(change("error")); } } finally { if (c!=null) c.disconnect(); } }); }

  /**
   * Needs a stored manifest newer than the installed build. Bytes go into a .part file while being
   * hashed, and the download aborts on cancel or on going over the size. Progress is sent at most
   * every 250 ms, for example 50,000,000 of 200,000,000 bytes gives 25.0 percent. The file is
   * synced to disk before it is checked.
   */
  @PluginMethod public void download(PluginCall call) { worker.execute(() -> { HttpURLConnection c=null; File part=null; try { if (!sideloadAllowed() || manifest==null || manifest.getLong("versionCode")<=code(installed())) throw new IOException("No sideload update"); if (downloading) { call.resolve(state); return; } downloading=true; cancelled=false; readyFile=null; change("downloading"); File dir=new File(getContext().getCacheDir(), "dorvavex-updates"); if(!dir.exists() && !dir.mkdirs()) throw new IOException("No update directory"); part=new File(dir,"update.apk.part"); c=open(manifest.getString("url")); MessageDigest sha=MessageDigest.getInstance("SHA-256"); long expected=manifest.getLong("bytes"), total=0, shown=0; try (InputStream in=c.getInputStream(); FileOutputStream out=new FileOutputStream(part)) { byte[] chunk=new byte[65536]; int count; while((count=in.read(chunk))!=-1) { if(cancelled) throw new IOException("Cancelled"); total+=count; if(total>expected) throw new IOException("Unexpected APK size"); sha.update(chunk,0,count); out.write(chunk,0,count); long now=System.currentTimeMillis(); if(now-shown>250) { synchronized(this){ state.put("percent", total*100.0/expected); change("downloading"); } shown=now; } } out.getFD().sync(); }
      // Both the exact byte count and the hash must match the manifest.
      if(total!=expected || !hex(sha.digest()).equals(manifest.getString("sha256"))) throw new IOException("APK integrity check failed");
      PackageInfo candidate=getContext().getPackageManager().getPackageArchiveInfo(part.getAbsolutePath(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
      // The APK must carry the same package, the manifest's versionCode, a higher code than the
      // installed build and exactly the installed signer set.
      if(candidate==null || !getContext().getPackageName().equals(candidate.packageName) || code(candidate)!=manifest.getLong("versionCode") || code(candidate)<=code(installed()) || !certificates(installed()).equals(certificates(candidate))) throw new IOException("APK identity mismatch");
      // The older update.apk is removed before the rename, and readyFile is set only after the
      // rename succeeds.
      File last=new File(dir,"update.apk"); if(last.exists() && !last.delete()) throw new IOException("Old update busy"); if(!part.renameTo(last)) throw new IOException("Cannot prepare update"); readyFile=last; synchronized(this){ state.put("percent",100); call.resolve(change("ready")); }
    } catch(Exception ignored) { if(part!=null) part.delete(); synchronized(this){ call.resolve(change(cancelled ? "available" : "error")); } } finally { downloading=false; if(c!=null) c.disconnect(); } }); }

  /**
   * Only sets the flag. The download loop sees it at its next chunk, deletes the partial file and
   * reports "available".
   */
  @PluginMethod public synchronized void cancel(PluginCall call) { cancelled=true; call.resolve(state); }

  /**
   * On API 26 and later, without permission to install unknown apps, it opens that settings screen
   * and reports "permission-required", so install must be called again after the user grants it.
   * Otherwise it shares the APK through the package's ".fileprovider" authority with read access
   * for the installer.
   */
  @PluginMethod public void install(PluginCall call) { try { if(!sideloadAllowed() || readyFile==null || !readyFile.isFile()) throw new IOException("Update not ready"); if(Build.VERSION.SDK_INT >= 26 && !getContext().getPackageManager().canRequestPackageInstalls()) { getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+getContext().getPackageName()))); call.resolve(change("permission-required")); return; } Uri uri=FileProvider.getUriForFile(getContext(), getContext().getPackageName()+".fileprovider", readyFile); Intent intent=new Intent(Intent.ACTION_VIEW); intent.setDataAndType(uri, "application/vnd.android.package-archive"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); getActivity().startActivity(intent); call.resolve(change("ready"));} catch(Exception ignored) { call.reject("Could not open Android's update installer"); } }

  @PluginMethod public void portal(PluginCall call) { try { getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gameportal.example/"))); call.resolve(); } catch(Exception ignored) { call.reject("Could not open GamePortal"); } }

  /**
   * Apps installed by the Play Store go to their store page. Any other install goes to the game's
   * downloads page on the portal.
   */
  @PluginMethod public void downloads(PluginCall call) { try { Uri target=Uri.parse("com.android.vending".equals(installer()) ? "https://play.google.com/store/apps/details?id="+getContext().getPackageName() : "https://gameportal.example/en/games/"+game()+"/#downloads"); getActivity().startActivity(new Intent(Intent.ACTION_VIEW,target)); call.resolve(); } catch(Exception ignored) { call.reject("Could not open downloads"); } }
  /**
   * The flag stops a running download at its next chunk, and both worker threads are shut down.
   */
  @Override protected void handleOnDestroy() { cancelled=true; worker.shutdownNow(); accountsWorker.shutdownNow(); super.handleOnDestroy(); }
}
