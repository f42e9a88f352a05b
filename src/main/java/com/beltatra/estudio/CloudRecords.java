/*
 * Keeps the page's cloud data in one private SharedPreferences file: records under a key prefix,
 * the signed-in account with its refresh token, and the outbox as a single JSON array string. The
 * bridge writes records, caches snapshots and queues operations, while CloudSyncJob, through its
 * own instance, reads the session, stores each rotated refresh token and acknowledges what the
 * cloud applied. Every read, change and write of the outbox or session runs under the static LOCK.
 * Each change is committed synchronously, so its boolean result reports whether it reached
 * storage.
 */
package com.beltatra.estudio;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The native copy of the page's cloud data: records readable offline, the signed-in session and
 * an ordered outbox of operations that CloudSyncJob sends.
 */
final class CloudRecords {
  /**
   * The prefix keeps records apart from the session and outbox keys: a record named outbox is
   * stored as record:outbox and cannot overwrite the queue.
   */
  private static final String RECORD = "record:";
  private static final String ACCOUNT = "account";
  private static final String REFRESH_TOKEN = "refresh_token";
  private static final String OUTBOX = "outbox";
  /** The bridge thread and the sync job read, change and write the outbox under this lock. */
  private static final Object LOCK = new Object();

  private final SharedPreferences storage;

  CloudRecords(Context ctx) {
    // Every instance opens the same named file, so the job's instance and the bridge's share one
    // store; that is why the lock is static rather than per instance.
    storage = ctx.getSharedPreferences("cloud_records", Context.MODE_PRIVATE);
  }

  String read(String key) {
    return key == null ? null : storage.getString(RECORD + key, null);
  }

  boolean write(String key, String json) {
    if (key == null || json == null) return false;
    return storage.edit().putString(RECORD + key, json).commit();
  }

  /** Makes {"key": record, ...} the stored records; text that is not a JSON object changes nothing. */
  boolean cacheSnapshot(String snapshot) {
    if (snapshot == null) return false;
    try {
      // Parsing happens before the lock; a JSON array such as [1,2] throws here and leaves the old
      // records untouched.
      final var records = new JSONObject(snapshot);
      synchronized (LOCK) {
        final var edit = storage.edit();
        // Old records are removed and new ones put in one editor, so a single commit replaces the
        // set: after {"racha":{"dias":5},"nota":"hola"} a record perfil is gone, racha reads
        // {"dias":5} and nota reads "hola" with its quotes.
        for (var key : storage.getAll().keySet()) {
          if (key.startsWith(RECORD)) edit.remove(key);
        }
        for (var keys = records.keys(); keys.hasNext(); ) {
          final var key = keys.next();
          final var record = records.get(key);
          // A string record keeps its quotes, so every record reads back as JSON text.
          edit.putString(RECORD + key, record instanceof String
              ? JSONObject.quote((String) record)
              : record.toString());
        }
        return edit.commit();
      }
    } catch (JSONException notAnObject) {
      return false;
    }
  }

  boolean refresh(String account, String refreshToken) {
    if (account == null || account.isEmpty() || refreshToken == null || refreshToken.isEmpty()) {
      return false;
    }
    synchronized (LOCK) {
      return storage.edit()
          .putString(ACCOUNT, account)
          .putString(REFRESH_TOKEN, refreshToken)
          .commit();
    }
  }

  String account() {
    return storage.getString(ACCOUNT, null);
  }

  String refreshToken() {
    return storage.getString(REFRESH_TOKEN, null);
  }

  /** Forgets everything kept for the stored account: session, outbox and records. */
  boolean removeAccount(String account) {
    synchronized (LOCK) {
      // A null argument, another account or no stored account returns false and changes nothing.
      if (account == null || !account.equals(account())) return false;
      return storage.edit().clear().commit();
    }
  }

  /** Queues an operation last; a queued one with the same id is dropped, so the newer one wins. */
  boolean enqueue(String table, String id, String operation, String payload) {
    if (table == null || id == null || operation == null || payload == null) return false;
    try {
      // The payload is parsed into a JSON value so it is sent as nested JSON, not as a string;
      // text such as "{" throws and the operation is rejected.
      final var entry = new JSONObject()
          .put("table", table)
          .put("id", id)
          .put("operation", operation)
          .put("payload", new JSONTokener(payload).nextValue());
      synchronized (LOCK) {
        // Example: op-1, op-2, then op-1 again leaves [op-2, newer op-1], so the replaced
        // operation also moves behind op-2.
        final var queue = CloudRecords.without(outbox(), id).put(entry);
        return storage.edit().putString(OUTBOX, queue.toString()).commit();
      }
    } catch (JSONException badPayload) {
      return false;
    }
  }

  /** Takes an applied operation out of the outbox; result is the server's reply to it. */
  boolean acknowledge(String id, String result) {
    if (id == null) return false;
    synchronized (LOCK) {
      final var queue = outbox();
      final var kept = CloudRecords.without(queue, id);
      // An id not in the queue returns false without writing, so a second acknowledgement of the
      // same id reports false.
      return kept.length() < queue.length()
          && storage.edit().putString(OUTBOX, kept.toString()).commit();
    }
  }

  /** Takes out an operation as the job sent it; a newer one queued under its id since stays. */
  boolean acknowledge(JSONObject sent) {
    synchronized (LOCK) {
      final var queue = outbox();
      for (var i = 0; i < queue.length(); i++) {
        // The whole entry must match as text, so if the bridge replaced this id during the send
        // nothing matches and the newer entry is kept; calling the id overload inside the lock is
        // allowed because Java monitors are reentrant.
        if (sent.toString().equals(queue.opt(i).toString())) {
          return acknowledge(sent.optString("id"), null);
        }
      }
      return false;
    }
  }

  /** The queued operations, oldest first. */
  JSONArray outbox() {
    try {
      // A missing key reads as "[]", and stored text that no longer parses yields an empty queue
      // instead of an exception.
      return new JSONArray(storage.getString(OUTBOX, "[]"));
    } catch (JSONException unreadable) {
      return new JSONArray();
    }
  }

  private static JSONArray without(JSONArray queue, String id) {
    final var kept = new JSONArray();
    for (var i = 0; i < queue.length(); i++) {
      final var operation = queue.optJSONObject(i);
      // Entries that are not JSON objects are dropped as well as those with the id.
      if (operation != null && !id.equals(operation.optString("id"))) kept.put(operation);
    }
    return kept;
  }
}
