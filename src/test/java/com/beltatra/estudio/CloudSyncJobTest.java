/*
 * Runs CloudSyncJob against a local cloud server or a raw HttpServer, pointing its requests there
 * through the beltatra.cloud system property. The tests check that delivery keeps queue order,
 * empties the outbox and rotates the refresh token; that a missing session or an unreachable cloud
 * leaves the outbox queued; and that an operation replaced during its send is not acknowledged.
 */
package com.beltatra.estudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import studycloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncJobTest {
  private CloudServer cloud;
  private final CloudRecords records = new CloudRecords(RuntimeEnvironment.getApplication());

  @Before
  public void startCloud() throws Exception {
    cloud = CloudServer.start(0);
    System.setProperty("beltatra.cloud", cloud.origin());
  }

  @After
  public void stopCloud() {
    cloud.stop();
    // Cleared so that later tests do not send to this stopped server.
    System.clearProperty("beltatra.cloud");
  }

  /** Runs the job as the scheduler does and says whether it asked to be rescheduled. */
  private boolean runJob() throws Exception {
    final var job = Robolectric.setupService(CloudSyncJob.class);
    assertTrue(job.onStartJob(null));
    // The job works on its own thread, so this polls every 10 ms and fails after 20 seconds of
    // waiting.
    for (var waited = 0; !shadowOf(job).getIsJobFinished(); waited += 10) {
      assertTrue("job still running", waited < 20_000);
      Thread.sleep(10);
    }
    return shadowOf(job).getIsRescheduleNeeded();
  }

  @Test
  public void theJobDeliversTheOutboxInOrderAndEmptiesIt() throws Exception {
    records.refresh("ana@example.com", "token-1");
    records.enqueue("progreso", "op-1", "upsert", "{\"xp\":1}");
    records.enqueue("racha", "op-2", "upsert", "{\"dias\":5}");
    // Requeueing op-1 moves it behind op-2 with the newer payload, which is why the cloud stores
    // op-2 first and sees xp 2.
    records.enqueue("progreso", "op-1", "upsert", "{\"xp\":2}");
    // false means no reschedule, since the outbox is empty once both posts succeeded.
    assertFalse(runJob());
    assertEquals(List.of("racha/op-2", "progreso/op-1"), List.copyOf(cloud.stored.keySet()));
    assertTrue(cloud.stored.get("progreso/op-1").contains("\"payload\":{\"xp\":2}"));
    assertEquals(0, records.outbox().length());
    assertNotEquals("token-1", records.refreshToken());
  }

  @Test
  public void withoutASessionOrACloudTheOutboxStaysQueued() throws Exception {
    records.enqueue("progreso", "op-1", "upsert", "{\"xp\":1}");
    // With no session deliver returns at once, and the outbox that still holds the operation makes
    // the job ask to be rescheduled.
    assertTrue(runJob());
    assertEquals(1, records.outbox().length());
    records.refresh("ana@example.com", "token-1");
    cloud.stop();
    // The token exchange now fails with an IOException, so the stored refresh token stays
    // unchanged and nothing reaches the cloud.
    assertTrue(runJob());
    assertEquals(1, records.outbox().length());
    assertEquals("token-1", records.refreshToken());
    assertTrue(cloud.stored.isEmpty());
  }

  @Test
  public void anOperationQueuedAgainWhileTheOlderOneIsSentStaysQueued() throws Exception {
    final var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Every path gets status 200 and a token body, so both the exchange and the save succeed.
    server.createContext("/", exchange -> {
      // The page queues a newer op-1 while the older one is on its way.
      if (exchange.getRequestURI().getPath().endsWith("progress")) {
        records.enqueue("progreso", "op-1", "upsert", "{\"xp\":2}");
      }
      final var reply = "{\"access_token\":\"a\",\"refresh_token\":\"b\"}".getBytes();
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
    System.setProperty("beltatra.cloud", "http://127.0.0.1:" + server.getAddress().getPort());
    records.refresh("ana@example.com", "token-1");
    records.enqueue("progreso", "op-1", "upsert", "{\"xp\":1}");
    // deliver runs on this thread, so the handler's enqueue lands between reading the queue and
    // acknowledging the sent entry.
    CloudSyncJob.deliver(records);
    server.stop(0);
    assertTrue(records.outbox().toString().contains("{\"xp\":2}"));
  }
}
