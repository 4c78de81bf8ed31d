package com.dorvavex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Cuentas de GamePortal: reenvía connect, poll y request y guarda el token del jugador en privado.
class DorvaVexAccounts {
  private final SharedPreferences store; private final String gameId;

  DorvaVexAccounts(Context context, String gameId) { store = context.getSharedPreferences("dorvavex.accounts", Context.MODE_PRIVATE); this.gameId = gameId; }

  // A token in the answer is kept in private storage and taken out, so web code never sees it.
  JSObject call(String action, JSObject payload) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("https://gameportal.example/api/accounts/" + gameId + "/" + action).openConnection();
    try {
      c.setInstanceFollowRedirects(false); c.setConnectTimeout(15_000); c.setReadTimeout(30_000); c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
      String token = store.getString("token", null); if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
      try (OutputStream out = c.getOutputStream()) { out.write(payload.toString().getBytes(StandardCharsets.UTF_8)); }
      if (c.getResponseCode() != 200) throw new IOException("Account call refused");
      try (InputStream in = c.getInputStream()) { JSObject answer = new JSObject(new String(DorvaVexPlugin.read(in, 32_768), StandardCharsets.UTF_8)); Object kept = answer.remove("token"); if (kept != null) store.edit().putString("token", kept.toString()).apply(); return answer; }
    } finally { c.disconnect(); }
  }
}
