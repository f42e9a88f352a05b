/*
 * Drives MainActivity under Robolectric through its WebView, its WebViewClient and
 * WebChromeClient, and the JavaScript interface registered as BeltatraNative. launch starts the
 * activity through the enabled launcher alias and finds the WebView; bridge calls interface
 * methods by reflection as the page would; pageAnswers plays the page's reply to the last
 * evaluated script, so a test first triggers a script and then answers it. The tests cover the
 * launch overlay and its retry, request filtering, back navigation and the exit dialog, renderer
 * loss, document pickers, widgets, reminders, cloud records, network checks and outside pages.
 */
package com.beltatra.estudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The bundled page's address; the activity loads it first, and requests for it are answered from
   * bundled assets.
   */
  private static final String HOME = "https://appassets.androidplatform.net/assets/index.html";
  private MainActivity activity;
  private WebView webView;

  /** Starts the app as the launcher does: through the one enabled launcher alias. */
  private void launch() {
    final var app = RuntimeEnvironment.getApplication();
    final var home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    // Exactly one launcher entry may resolve, and it must be the calm alias, so any other launcher
    // aliases must start disabled.
    final var entries = app.getPackageManager().queryIntentActivities(home, 0);
    assertEquals(1, entries.size());
    final var alias = entries.get(0).activityInfo;
    assertEquals("com.beltatra.estudio.LauncherCALM", alias.name);
    // Builds the alias's target activity with the launcher intent and takes it through create,
    // start and resume.
    activity = Robolectric.buildActivity(MainActivity.class,
        home.setClassName(app, alias.targetActivity)).setup().get();
    final var root = (FrameLayout) activity.findViewById(android.R.id.content);
    // The WebView is the first child of a FrameLayout that is itself the first child of the
    // content view.
    webView = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
    System.out.println("Opened " + alias.name + " -> " + activity.getClass().getSimpleName()
        + " with its start overlay, loading " + shadowOf(webView).getLastLoadedUrl());
  }

  private void idle(long millis) {
    // Advances the main looper's clock, running delayed tasks such as the overlay's timed steps
    // and readiness polls.
    shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** The page's answer to the script evaluated last. */
  private void pageAnswers(String value) {
    // Feeds the value to the callback of the last evaluateJavascript call, as the page's return
    // value.
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
  }

  private Object bridge(String name, Object... args) throws Exception {
    final var bridge = shadowOf(webView).getJavascriptInterface("BeltatraNative");
    // The first declared method with that name is invoked, so overloads are not told apart and the
    // arguments must fit it.
    for (Method method : bridge.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        return method.invoke(bridge, args);
      }
    }
    throw new AssertionError(name);
  }

  private static WebResourceRequest request(String method, String url) {
    // Only the URL and the method matter to these tests; the other fields describe a subresource
    // request without gesture or redirect.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void launchRevealsThePageOnceReadyAndTheWordmarkHasShown() {
    launch();
    assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    final View face = activity.findViewById(R.id.beltatra_launch_face);
    final View wordmark = activity.findViewById(R.id.beltatra_launch_wordmark);
    assertEquals(View.VISIBLE, face.getVisibility());
    assertEquals(View.INVISIBLE, wordmark.getVisibility());
    shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
    // Finishing the page starts a readiness script, recognised here by its length>80 text; the
    // true answer lets the reveal begin.
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("length>80"));
    pageAnswers("true");
    // 560 ms after a ready answer the face has given way to the wordmark; it remains 500 ms later
    // and is removed from the hierarchy within another 400 ms.
    idle(560);
    assertEquals(View.INVISIBLE, face.getVisibility());
    assertEquals(View.VISIBLE, wordmark.getVisibility());
    idle(500);
    assertTrue(activity.findViewById(R.id.beltatra_launch_wordmark) != null);
    idle(400);
    assertNull(activity.findViewById(R.id.beltatra_launch_wordmark));
  }

  @Test
  public void aPageNeverReadyGetsARetryLabelThatReloads() {
    launch();
    shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
    // One hundred not-ready answers 100 ms apart keep the status hidden; the next one shows the
    // retry label.
    for (var attempt = 0; attempt < 100; attempt++) {
      pageAnswers("false");
      idle(100);
    }
    final TextView status = activity.findViewById(R.id.beltatra_launch_status);
    assertEquals(View.GONE, status.getVisibility());
    pageAnswers("false");
    assertEquals(View.VISIBLE, status.getVisibility());
    assertEquals(activity.getString(R.string.beltatra_loading_retry), status.getText().toString());
    // Clicking retry puts the loading label back and reloads the WebView exactly once.
    status.performClick();
    assertEquals(activity.getString(R.string.beltatra_loading_label), status.getText().toString());
    assertEquals(1, shadowOf(webView).getReloadInvocations());
  }

  @Test
  public void requestsServeBundledAssetsAndOnlyTheListedEndpoints() throws Exception {
    launch();
    final var client = shadowOf(webView).getWebViewClient();
    // The home page comes from bundled assets as UTF-8 HTML containing the app root element.
    final var page = client.shouldInterceptRequest(webView, request("GET", HOME));
    assertEquals("text/html", page.getMimeType());
    assertEquals("utf-8", page.getEncoding());
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8)
        .contains("id=\"app\""));
    // null lets the WebView fetch these listed endpoints itself, each only with its listed method.
    assertNull(client.shouldInterceptRequest(webView,
        request("GET", "https://study-app.example/api/actualizaciones")));
    assertNull(client.shouldInterceptRequest(webView,
        request("GET", "https://study-cloud.example/rest/v1/beltatra_progress")));
    assertNull(client.shouldInterceptRequest(webView,
        request("POST", "https://study-cloud.example/rest/v1/rpc/beltatra_save_progress")));
    // Every other request gets an empty text/plain response: an unlisted asset, a path escaping
    // the assets folder, a wrong method, a non-default port, user info in the URL, plain http and
    // an unknown host.
    for (var blocked : new String[] {
        "GET https://appassets.androidplatform.net/assets/gracie/calm.png",
        "GET https://appassets.androidplatform.net/assets/../AndroidManifest.xml",
        "POST https://study-app.example/api/actualizaciones",
        "GET https://study-cloud.example/rest/v1/rpc/beltatra_save_progress",
        "GET https://study-cloud.example:8443/rest/v1/beltatra_progress",
        "GET https://user@study-cloud.example/auth/v1/user",
        "GET http://study-cloud.example/auth/v1/user",
        "GET https://tracker.example/pixel.gif"}) {
      final var parts = blocked.split(" ");
      final WebResourceResponse empty = client.shouldInterceptRequest(webView,
          request(parts[0], parts[1]));
      assertEquals(blocked, "text/plain", empty.getMimeType());
      assertEquals(blocked, 0, empty.getData().available());
    }
    // The home page stays in the WebView, while the app's website is not loaded there.
    assertFalse(client.shouldOverrideUrlLoading(webView, request("GET", HOME)));
    assertTrue(client.shouldOverrideUrlLoading(webView,
        request("GET", "https://study-app.example/")));
  }

  @Test
  public void everyRJavaIdResolvesToTheResourceOfThatName() {
    final var resources = RuntimeEnvironment.getApplication().getResources();
    for (var type : R.class.getDeclaredClasses()) {
      for (var field : type.getDeclaredFields()) {
        if (field.getType() != int.class) continue;
        final int id = ReflectionHelpers.getStaticField(field);
        // Resource names with dots become underscores in R field names, so the entry name is
        // converted the same way before comparing.
        assertEquals(type.getSimpleName() + "/" + field.getName(),
            resources.getResourceTypeName(id) + "/"
                + resources.getResourceEntryName(id).replace('.', '_'));
      }
    }
  }

  @Test
  public void offlineAssetsAllowOnlyListedPathsAndRouteImages() {
    // Only known asset folders map to a MIME type; a path with .., an unlisted folder or null
    // gives null.
    assertEquals("image/png", OfflineAssets.mimeFor("/assets/ruta-polonia/escenas/plaza_1.png"));
    assertEquals("audio/mpeg", OfflineAssets.mimeFor("/assets/gracie/racha.mp3"));
    assertNull(OfflineAssets.mimeFor("/assets/ruta-polonia/escenas/../x.png"));
    assertNull(OfflineAssets.mimeFor("/assets/ruta-polonia/otros/plaza.png"));
    assertNull(OfflineAssets.mimeFor(null));
  }

  @Test
  public void backAsksThePageThenTheExitDialogStaysOrLeaves() {
    launch();
    activity.onBackPressed();
    // Back first asks the page through navigateBeltatraBack(); a true answer means the page went
    // back itself and no dialog opens.
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("navigateBeltatraBack()"));
    pageAnswers("true");
    assertNull(ShadowDialog.getLatestDialog());

    activity.onBackPressed();
    pageAnswers("false");
    final Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    final TextView heading = dialog.findViewById(R.id.beltatra_exit_heading);
    final var title = activity.getString(R.string.beltatra_exit_title);
    // The heading's text carries one ImageSpan over the title, while its content description holds
    // the plain title for accessibility services.
    assertEquals(title, heading.getContentDescription());
    final var spans = ((Spanned) heading.getText()).getSpans(0, title.length(), ImageSpan.class);
    assertEquals(1, spans.length);
    // Back while the dialog shows closes it without leaving.
    activity.onBackPressed();
    assertFalse(dialog.isShowing());

    activity.onBackPressed();
    pageAnswers("false");
    // The stay button only dismisses the dialog, while the leave button below finishes the
    // activity.
    ShadowDialog.getLatestDialog().findViewById(R.id.beltatra_exit_stay).performClick();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    pageAnswers("false");
    ShadowDialog.getLatestDialog().findViewById(R.id.beltatra_exit_leave).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aSecondRendererLossWithinFiveSecondsShowsARetryButton() {
    launch();
    final var client = shadowOf(webView).getWebViewClient();
    // A loss reported for another WebView is not handled and returns false; for the activity's own
    // it returns true and detaches that WebView from its parent.
    assertFalse(client.onRenderProcessGone(new WebView(activity), null));
    assertTrue(client.onRenderProcessGone(webView, null));
    assertNull(webView.getParent());

    // Relaunching and losing the renderer again within five seconds replaces the content with a
    // single retry Button.
    launch();
    assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
    final var content = (FrameLayout) activity.findViewById(android.R.id.content);
    final var retry = (Button) content.getChildAt(0);
    assertEquals("Volver a abrir BELTATRA", retry.getText().toString());
  }

  @Test
  public void backupsGoThroughTheDocumentPickers() throws Exception {
    launch();
    bridge("saveBackup", "{\"racha\":5}");
    // Runs work posted to the main looper before the started activity is read.
    idle(0);
    final var save = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
    assertEquals("application/json", save.intent.getType());
    final var file = Uri.parse("content://documents/BELTATRA_respaldo.json");
    final var written = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(file, written);
    // Returning a document Uri makes the activity write the backup text to that stream unchanged
    // and confirm with a toast.
    shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(file));
    assertEquals("{\"racha\":5}", written.toString(StandardCharsets.UTF_8));
    assertEquals("Respaldo guardado", ShadowToast.getTextOfLatestToast());

    final Uri[][] chosen = new Uri[1][];
    final ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
    // The page's file input opens the document picker, and the picked Uri reaches the page's
    // callback as a one-element array.
    assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
    final var open = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
    shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(file));
    assertArrayEquals(new Uri[] {file}, chosen[0]);
  }

  @Test
  public void streakStateFromThePageReachesTheWidget() throws Exception {
    launch();
    final var widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(activity));
    final var id = widgets.createWidget(EagleMoodWidget.class, R.layout.eagle_mood_widget);
    final var today = LocalDate.now();
    // The bridge passes the page's streak state; the widget shows its day count at once, and
    // clearing resets it to zero days.
    bridge("updateEagleMood", today.toString(), 2, today.plusDays(2).toString(), 5, "Ana");
    final TextView days = widgets.getViewFor(id).findViewById(R.id.eagle_streak_days);
    assertEquals("5 días", days.getText().toString());
    bridge("clearGracieFlight");
    final TextView cleared = widgets.getViewFor(id).findViewById(R.id.eagle_streak_days);
    assertEquals("0 días", cleared.getText().toString());
  }

  @Test
  public void remindersAreOfferedAndFollowThePermission() throws Exception {
    launch();
    // Without the notification permission, the offer requests it from the system.
    bridge("offerGracieReminders");
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // A denial is reported back to the page through gracieReminderChanged with false as its first
    // argument.
    activity.onRequestPermissionsResult(610,
        new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("gracieReminderChanged(false,true)",
        shadowOf(webView).getLastEvaluatedJavascript());

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // With permission granted, each switch is echoed to the page and the enabled flag reads back.
    bridge("setGracieReminders", true);
    assertEquals("gracieReminderChanged(true,false)",
        shadowOf(webView).getLastEvaluatedJavascript());
    assertTrue((Boolean) bridge("gracieRemindersEnabled"));
    bridge("setGracieReminders", false);
    assertEquals("gracieReminderChanged(false,false)",
        shadowOf(webView).getLastEvaluatedJavascript());
  }

  @Test
  public void remindersWithPermissionAskThePageForTheChoice() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    launch();
    // With the permission already granted, the offer skips the system request and asks the page to
    // show its choice.
    bridge("offerGracieReminders");
    assertEquals("gracieShowReminderChoice()", shadowOf(webView).getLastEvaluatedJavascript());
  }

  @Test
  public void cloudRecordsThroughTheBridgeAndAQueuedOperationSchedulesTheSync() throws Exception {
    launch();
    assertTrue((Boolean) bridge("writeCloudRecord", "perfil", "{\"nombre\":\"Ana\"}"));
    // Records round-trip as JSON text, and a null value is rejected.
    assertEquals("{\"nombre\":\"Ana\"}", bridge("readCloudRecord", "perfil"));
    assertFalse((Boolean) bridge("writeCloudRecord", "perfil", null));
    // A snapshot replaces all records, dropping perfil, and a string record reads back quoted; a
    // non-object snapshot is refused and keeps them.
    assertTrue((Boolean) bridge("cacheCloudSnapshot", "{\"racha\":{\"dias\":5},\"nota\":\"hola\"}"));
    assertNull(bridge("readCloudRecord", "perfil"));
    assertEquals("{\"dias\":5}", bridge("readCloudRecord", "racha"));
    assertEquals("\"hola\"", bridge("readCloudRecord", "nota"));
    assertFalse((Boolean) bridge("cacheCloudSnapshot", "[1,2]"));
    assertEquals("{\"dias\":5}", bridge("readCloudRecord", "racha"));

    final var jobs = activity.getSystemService(JobScheduler.class);
    // Invalid payload JSON queues nothing and schedules no job.
    assertFalse((Boolean) bridge("queueCloudOperation", "progreso", "op-1", "upsert", "{"));
    assertTrue(jobs.getAllPendingJobs().isEmpty());
    assertTrue((Boolean) bridge("queueCloudOperation", "progreso", "op-1", "upsert", "{\"xp\":1}"));
    // A queued operation schedules a persisted job that needs any network.
    final JobInfo job = jobs.getAllPendingJobs().get(0);
    assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    assertTrue(job.isPersisted());
    assertTrue((Boolean) bridge("queueCloudOperation", "progreso", "op-2", "upsert", "{}"));
    // A second operation still leaves one pending job, since the job id is fixed.
    assertEquals(1, jobs.getAllPendingJobs().size());
    assertTrue((Boolean) bridge("acknowledgeCloudOperation", "op-1", "{}"));
    // Acknowledging the same id twice fails the second time, as it is no longer queued.
    assertFalse((Boolean) bridge("acknowledgeCloudOperation", "op-1", "{}"));

    assertTrue((Boolean) bridge("refreshCloudSession", "ana@example.com", "token-1"));
    assertFalse((Boolean) bridge("removeCloudAccount", "otra@example.com"));
    // Only the stored account can be removed, and removing it wipes records and the outbox, so
    // op-2 can no longer be acknowledged.
    assertTrue((Boolean) bridge("removeCloudAccount", "ana@example.com"));
    assertNull(bridge("readCloudRecord", "racha"));
    assertFalse((Boolean) bridge("acknowledgeCloudOperation", "op-2", "{}"));
  }

  @Test
  public void onlyAValidatedNetworkCountsAsACloudConnection() throws Exception {
    launch();
    final var manager = activity.getSystemService(ConnectivityManager.class);
    final var network = manager.getActiveNetwork();
    final var capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(manager).setNetworkCapabilities(network, capabilities);
    // A network without the validated capability does not count, one with it does, and no active
    // network does not.
    assertFalse((Boolean) bridge("hasCloudConnection"));
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(manager).setNetworkCapabilities(network, capabilities);
    assertTrue((Boolean) bridge("hasCloudConnection"));
    shadowOf(manager).setActiveNetworkInfo(null);
    assertFalse((Boolean) bridge("hasCloudConnection"));
  }

  @Test
  public void officialPagesOpenOnlyForFixedKeys() throws Exception {
    launch();
    // An unknown key opens nothing, while help opens a fixed address in a view intent, so exactly
    // one activity starts.
    bridge("openOfficialPage", "evil.example");
    bridge("openOfficialPage", "help");
    final var opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://study-app.example/ayuda/", opened.getDataString());
    assertNull(shadowOf(activity).getNextStartedActivity());

    // With activity resolution checked and no browser installed, the privacy page cannot open and
    // a toast explains it.
    shadowOf(activity.getApplication()).checkActivities(true);
    bridge("openOfficialPage", "privacy");
    assertEquals("Instala un navegador para abrir la página oficial.",
        ShadowToast.getTextOfLatestToast());
  }
}
