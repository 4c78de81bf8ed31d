// Stand-in for the GamePortal server: HTTPS with the JVM's key settings; published releases and a plain sign-in.
package gameportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

public final class GamePortal {
  private static HttpsServer server;
  // path -> file; link code -> device; device -> approving player ("" until approved); token -> player.
  private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private static final Map<String, String> links = new ConcurrentHashMap<>(), devices = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();

  public static synchronized void start() throws Exception {
    if (server != null) return;
    server = HttpsServer.create(new InetSocketAddress("gameportal.example", 443), 0); server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", GamePortal::handle); server.start();
  }

  /** The publisher's part. */
  public static void publish(String game, String packageId, String version, long versionCode, byte[] apk) throws Exception {
    String dir = "/downloads/files/updates/" + game + "/stable/android-universal/", file = dir + packageId + "-" + versionCode + ".apk"; files.put(file, apk);
    files.put(dir + "latest.json", new JSONObject().put("schema", 1).put("gameId", game).put("packageId", packageId).put("version", version).put("versionCode", versionCode).put("url", "https://gameportal.example" + file)
        .put("sha256", String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)))).put("bytes", apk.length).toString().getBytes());
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath(); byte[] body; int status = 200;
    try { body = path.startsWith("/api/accounts/") ? account(path.substring(path.lastIndexOf('/') + 1), new JSONObject(new String(exchange.getRequestBody().readAllBytes())), String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")))
        : path.equals("/link") ? link(String.valueOf(exchange.getRequestURI().getQuery())) : files.get(path); }
    catch (SecurityException e) { body = null; status = 401; } catch (Exception e) { body = null; status = 400; }
    if (body == null) { status = status == 200 ? 404 : status; body = String.valueOf(status).getBytes(); }
    exchange.sendResponseHeaders(status, body.length); exchange.getResponseBody().write(body); exchange.close();
  }

  private static byte[] account(String action, JSONObject body, String authorization) throws Exception {
    JSONObject answer = new JSONObject(); String device = body.optString("device"), player = devices.get(device), fresh = UUID.randomUUID().toString();
    switch (action) {
      case "connect": String code = UUID.randomUUID().toString().substring(0, 8); devices.put(fresh, ""); links.put(code, fresh); answer.put("code", code).put("url", "https://gameportal.example/link?code=" + code).put("device", fresh); break;
      case "poll": if (player == null) return null; if (player.isEmpty()) answer.put("status", "pending"); else { devices.remove(device); tokens.put(fresh, player); answer.put("status", "connected").put("player", player).put("token", fresh); } break;
      case "request": player = tokens.get(authorization.replaceFirst("^Bearer ", "")); if (player == null) throw new SecurityException("Not signed in"); answer.put("player", player); break;
      default: return null;
    }
    return answer.toString().getBytes();
  }

  /** The player's approval in a browser: /link?code=<code>&player=<name>. */
  private static byte[] link(String query) {
    String[] fields = query.split("[=&]"); String device = links.remove(fields[1]);
    if (device == null) return null; devices.put(device, fields[3]); return ("Connected " + fields[3]).getBytes();
  }
}
