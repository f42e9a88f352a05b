/*
 * Drains the outbox of CloudRecords to the cloud from a persisted JobScheduler job that waits for
 * any network. The bridge calls enqueue after queueing; onStartJob runs deliver on a new thread,
 * which exchanges the stored refresh token for an access token, saves the rotated refresh token,
 * then posts queued operations one by one and acknowledges each. When the thread ends, the job
 * asks to be rescheduled exactly when the outbox still holds operations.
 */
package com.beltatra.estudio;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Sends the outbox of CloudRecords to the cloud once a network is there, also after a reboot. */
public final class CloudSyncJob extends JobService {
  /** One fixed id, so a second enqueue replaces the pending job instead of adding one. */
  private static final int JOB = 4201;

  static void enqueue(Context ctx) {
    final var job = new JobInfo.Builder(JOB, new ComponentName(ctx, CloudSyncJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPersisted(true)
        .build();
    ctx.getSystemService(JobScheduler.class).schedule(job);
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    new Thread(() -> {
      final var records = new CloudRecords(getApplicationContext());
      CloudSyncJob.deliver(records);
      // Rescheduled while anything is left, e.g. after a failure halfway through.
      jobFinished(params, records.outbox().length() > 0);
    }).start();
    // Returning true tells the scheduler the work continues elsewhere, so the thread must call
    // jobFinished, which it does after deliver returns.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // Returning true asks the scheduler to run the job again if it stops it early.
    return true;
  }

  /** Trades the stored refresh token, then sends the outbox in order, stopping at a failure. */
  static void deliver(CloudRecords records) {
    final var account = records.account();
    final var refreshToken = records.refreshToken();
    // Without a session nothing is sent and the outbox stays, so the check in onStartJob requests
    // a retry.
    if (account == null || refreshToken == null) return;
    try {
      final var reply = CloudSyncJob.post("/auth/v1/token?grant_type=refresh_token", null,
          new JSONObject().put("refresh_token", refreshToken));
      if (reply == null) return;
      final var session = new JSONObject(reply);
      // The new refresh token is saved before any operation is sent, so it is kept even when a
      // later post fails.
      records.refresh(account, session.getString("refresh_token"));
      final var accessToken = session.getString("access_token");
      // The queue is read once; operations queued during the run wait for the next run, which the
      // reschedule check then triggers.
      final var queue = records.outbox();
      for (var i = 0; i < queue.length(); i++) {
        final var operation = queue.getJSONObject(i);
        final var result = CloudSyncJob.post("/rest/v1/rpc/beltatra_save_progress", accessToken,
            operation);
        // Stopping at the first failure keeps order: a later operation is never applied before an
        // earlier one that failed.
        if (result == null) return;
        records.acknowledge(operation);
      }
    } catch (IOException | JSONException failed) {
      // Whatever was not acknowledged stays queued for the next run.
    }
  }

  /** The reply body of a 2xx answer, or null for any other status. */
  private static String post(String path, String accessToken, JSONObject body)
      throws IOException {
    // The one setting for the cloud's origin; a run points it at a stand-in on this machine.
    final var origin = System.getProperty("beltatra.cloud", "https://study-cloud.example");
    final var connection = (HttpURLConnection) new URL(origin + path).openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(15_000);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      if (accessToken != null) {
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
      }
      try (var out = connection.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      // Only the hundreds digit counts: 201 or 204 gives 2 and the body is read, 401 gives 4 and
      // null. A refused connection throws IOException instead, which deliver catches.
      if (connection.getResponseCode() / 100 != 2) return null;
      try (var in = connection.getInputStream()) {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
    } finally {
      connection.disconnect();
    }
  }
}
