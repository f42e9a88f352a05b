/*
 * Hosts a single-page study app in a full-screen WebView, loaded from bundled assets and covered
 * at launch by a native overlay. The overlay fades only after a short wordmark delay has passed
 * and a check confirms the page has content. Network requests are filtered so that only packaged
 * assets and a fixed set of HTTPS endpoints reach the page; any other request gets an empty body.
 * A JavaScript bridge lets the page save backups through the system file picker, update a
 * home-screen widget and manage reminder notifications. The same bridge passes cloud storage and
 * queued sync to CloudRecords and CloudSyncJob. Back presses go to the page first, and an exit
 * dialog is the fallback.
 */
package com.beltatra.estudio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class MainActivity extends Activity {
  /**
   * The WebView treats this origin as the app's own, and requests to its host are answered from
   * the APK's assets instead of the network.
   */
  private static final String ORIGIN = "https://appassets.androidplatform.net";
  private static final String HOME = ORIGIN + "/assets/index.html";
  /**
   * Request codes that pair each startActivityForResult call with its onActivityResult branch; the
   * third code matches results in onRequestPermissionsResult.
   */
  private static final int PICK_JSON = 501;
  private static final int SAVE_JSON = 502;
  private static final int GRACIE_NOTIFICATIONS = 610;

  private WebView webView;
  /**
   * Chooser callback from the page, waiting for a picked file; it is non-null while the document
   * picker is open and must be answered, with null on cancel.
   */
  private ValueCallback<Uri[]> fileCallback;
  private TextView launchStatus;
  private FrameLayout launchOverlay;
  /**
   * Holds the backup JSON between opening the save dialog and getting its result; every SAVE_JSON
   * result clears it.
   */
  private String pendingBackup;
  /**
   * Uptime at which the wordmark appeared; zero means it has not been shown yet, and
   * revealReadyApp waits while it is zero.
   */
  private long launchWordmarkShownAt;
  private boolean launchReady;
  private CloudRecords cloudRecords;
  private Dialog exitDialog;
  private boolean graciePermissionPending;
  /**
   * Static so that it outlives recreate(), which lets a second renderer crash soon after a
   * recovery be detected.
   */
  private static long lastRendererRecovery;

  @SuppressWarnings("deprecation")
  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The launch overlay and the system bars start in this color; revealReadyApp switches them to
    // the page color later.
    int petroleo = getColor(R.color.beltatra_petroleo);
    getWindow().setStatusBarColor(petroleo);
    getWindow().setNavigationBarColor(petroleo);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(petroleo);
    webView = new WebView(this);
    webView.setBackgroundColor(Color.rgb(16, 31, 36));
    root.addView(webView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    launchOverlay = (FrameLayout) getLayoutInflater().inflate(R.layout.beltatra_start, root, false);
    launchStatus = launchOverlay.findViewById(R.id.beltatra_launch_status);
    root.addView(launchOverlay, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // The wordmark replaces the face after 560 ms, and the overlay cannot fade before that even if
    // the page is ready sooner.
    launchOverlay.postDelayed(this::showLaunchWordmark, 560);
    // Pads the root by the system bar insets so the WebView and the overlay stay between the bars;
    // both branches read the same bars, through the API 30+ calls or the older ones.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = insets.getInsets(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    root.requestApplyInsets();

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Created before the bridge is registered, because bridge methods use it as soon as the page
    // calls them.
    cloudRecords = new CloudRecords(getApplicationContext());
    // File URLs are refused; assets are served instead through shouldInterceptRequest under the
    // https origin.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Page scripts reach this object as window.BeltatraNative; onDestroy removes it again.
    webView.addJavascriptInterface(new LocalNativeBridge(), "BeltatraNative");

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // A crash of a WebView that has already been replaced falls back to default handling.
        if (view != webView) return false;
        // Detaches and destroys the dead view, and clears webView so later callbacks skip it.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
        view.destroy();
        webView = null;
        // Returning true marks the crash as handled, so the app keeps running. A first crash
        // recreates the activity, and another within 5000 ms of that recovery shows a button
        // instead, which stops a crash loop. Example: a recovery at 10000 ms and a crash at 13000
        // ms give 3000 ≤ 5000, so the button appears.
        if (!isFinishing() && !isDestroyed()) {
          long now = SystemClock.elapsedRealtime();
          if (lastRendererRecovery != 0 && now - lastRendererRecovery <= 5000) {
            Button retry = new Button(MainActivity.this);
            retry.setText("Volver a abrir BELTATRA");
            retry.setOnClickListener(ignored -> recreate());
            setContentView(retry);
          } else {
            lastRendererRecovery = now;
            recreate();
          }
        }
        return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Starts the readiness poll at attempt 0, and only for the home page; a reload after a
        // timeout starts a fresh poll.
        if (HOME.equals(url)) checkLaunchReady(view, 0);
      }

      // Only bundled assets and an allowlist of cloud endpoints may load; everything else gets an empty response.
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if ("https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost())) {
          String path = uri.getPath();
          String mime = OfflineAssets.mimeFor(path);
          // mimeFor returns non-null only for paths under /assets/, so stripping that prefix maps
          // "/assets/gracie/calm.png" to the asset "gracie/calm.png". Only HTML gets a charset;
          // binary types get none.
          if (mime != null) {
            try {
              InputStream stream = getAssets().open(path.substring("/assets/".length()));
              return new WebResourceResponse(mime, "text/html".equals(mime) ? "utf-8" : null, stream);
            } catch (Exception ignored) {
              // Falls through to the empty response below.
            }
          }
        }
        // Returning null lets the WebView fetch the request itself; here that is allowed only for
        // a GET of one update path on the default HTTPS port, with no user info.
        if ("https".equals(uri.getScheme())
            && "study-app.example".equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && uri.getUserInfo() == null
            && "/api/actualizaciones".equals(uri.getEncodedPath())
            && "GET".equals(request.getMethod())) {
          return null;
        }
        // On the cloud host, reads and writes are allowed per path, and OPTIONS passes in both
        // lists so preflight requests for the allowed paths get through. Example: POST
        // /auth/v1/otp passes as a write, while GET /auth/v1/otp matches neither list and gets the
        // empty response.
        if ("https".equals(uri.getScheme())
            && "study-cloud.example".equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && uri.getUserInfo() == null) {
          String encodedPath = uri.getEncodedPath();
          String method = request.getMethod();
          boolean read = "GET".equals(method) || "OPTIONS".equals(method);
          boolean cloudData = read && ("/rest/v1/beltatra_progress".equals(encodedPath)
              || "/auth/v1/user".equals(encodedPath));
          boolean cloudWrite = ("POST".equals(method) || "OPTIONS".equals(method)) && (
              "/auth/v1/otp".equals(encodedPath)
                  || "/auth/v1/verify".equals(encodedPath)
                  || "/auth/v1/token".equals(encodedPath)
                  || "/rest/v1/rpc/beltatra_save_progress".equals(encodedPath)
                  || "/functions/v1/beltatra-delete-account".equals(encodedPath));
          if (cloudData || cloudWrite) return null;
        }
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation, so the page cannot leave the home URL and links
        // elsewhere are dropped.
        return !HOME.equals(request.getUrl().toString());
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // An earlier request that is still open is answered with null before it is replaced, since
        // each chooser callback must get a value.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        try {
          Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          // Offers only JSON documents, whatever accept types the page put in params.
          intent.setType("application/json");
          startActivityForResult(intent, PICK_JSON);
          return true;
        } catch (Exception e) {
          fileCallback.onReceiveValue(null);
          fileCallback = null;
          return false;
        }
      }
    });
    // On API 33 and later, back is delivered to this callback; earlier versions use onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
    }
    webView.loadUrl(HOME);
  }

  @Override
  protected void onStart() {
    super.onStart();
    EagleMoodWidget.setAppVisible(this, true);
  }

  @Override
  protected void onStop() {
    // Opening the document picker or the save dialog stops this activity, so the app still counts
    // as visible while one of them is pending, and during configuration changes.
    if (!isChangingConfigurations() && fileCallback == null && pendingBackup == null) {
      EagleMoodWidget.setAppVisible(this, false);
    }
    super.onStop();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == GRACIE_NOTIFICATIONS) {
      // Clears the guard so later requests can ask again. Reminders end up enabled exactly when
      // the permission is now held, and the page is told with askAgainAfterDenial set.
      graciePermissionPending = false;
      GracieReminders.setEnabled(this, GracieReminders.hasPermission(this));
      updateGracieReminderSetting(true);
    }
  }

  private void requestGraciePermission() {
    // The pending flag keeps a second permission dialog from stacking on one that is already open.
    if (graciePermissionPending || isFinishing() || isDestroyed()) return;
    graciePermissionPending = true;
    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
        GRACIE_NOTIFICATIONS);
  }

  /**
   * Refreshes the widget and calls the page's gracieReminderChanged(enabled, askAgain), where
   * askAgain is true only when it was requested and reminders ended up off. Example: a denied
   * permission request gives "gracieReminderChanged(false,true)", and turning reminders off from
   * the page gives "(false,false)".
   */
  private void updateGracieReminderSetting(boolean askAgainAfterDenial) {
    EagleMoodWidget.refresh(this);
    boolean enabled = GracieReminders.enabled(this);
    if (webView != null) {
      webView.evaluateJavascript("gracieReminderChanged(" + enabled + ","
          + (askAgainAfterDenial && !enabled) + ")", null);
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == PICK_JSON) {
      if (fileCallback != null) {
        // A cancelled or empty pick reports null to the page; otherwise the page gets one URI.
        Uri[] values = result == RESULT_OK && data != null && data.getData() != null
            ? new Uri[]{data.getData()} : null;
        fileCallback.onReceiveValue(values);
        fileCallback = null;
      }
      return;
    }
    if (request == SAVE_JSON) {
      // Writes the held JSON as UTF-8 into the document the user created; pendingBackup is then
      // dropped whether saving worked, failed or was cancelled.
      if (result == RESULT_OK && data != null && data.getData() != null && pendingBackup != null) {
        try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
          if (out != null) {
            out.write(pendingBackup.getBytes(StandardCharsets.UTF_8));
            Toast.makeText(this, "Respaldo guardado", Toast.LENGTH_LONG).show();
          }
        } catch (Exception e) {
          Toast.makeText(this, "No se pudo guardar el respaldo", Toast.LENGTH_LONG).show();
        }
      }
      pendingBackup = null;
    }
  }

  /**
   * Runs from the delayed post: it swaps the face for the wordmark, records when that happened,
   * then tries to reveal in case the page was already ready.
   */
  private void showLaunchWordmark() {
    if (launchOverlay == null || isFinishing() || isDestroyed()) return;
    launchOverlay.findViewById(R.id.beltatra_launch_face).setVisibility(View.INVISIBLE);
    launchOverlay.findViewById(R.id.beltatra_launch_wordmark).setVisibility(View.VISIBLE);
    launchWordmarkShownAt = SystemClock.uptimeMillis();
    revealReadyApp();
  }

  /**
   * Polls every 100 ms, for up to 100 retries (about ten seconds), until #app holds more than 80
   * characters of visible text. evaluateJavascript returns the result as JSON, so a match arrives
   * as the string "true". After the last retry, a tappable label reloads the page, which fires
   * onPageFinished and restarts the poll at attempt 0.
   */
  private void checkLaunchReady(WebView view, int attempt) {
    if (isFinishing() || isDestroyed() || launchOverlay == null) return;
    String script = "(function(){var n=document.getElementById('app');"
        + "return !!(n && n.innerText && n.innerText.trim().length>80);})()";
    view.evaluateJavascript(script, value -> {
      // The overlay may be gone by the time the result returns; a null overlay ends the polling.
      if (isFinishing() || isDestroyed() || launchOverlay == null) return;
      if ("true".equals(value)) {
        launchReady = true;
        revealReadyApp();
      } else if (attempt < 100) {
        view.postDelayed(() -> checkLaunchReady(view, attempt + 1), 100);
      } else {
        launchStatus.setText(R.string.beltatra_loading_retry);
        launchStatus.setVisibility(View.VISIBLE);
        launchStatus.setOnClickListener(ignored -> {
          launchStatus.setText(R.string.beltatra_loading_label);
          launchStatus.setOnClickListener(null);
          view.reload();
        });
      }
    });
  }

  /**
   * Reveals only after both launchReady and the wordmark are set, and once the wordmark has been
   * visible for 580 ms. Example: a wordmark shown at 1000 ms and a page ready at 1200 ms give
   * remaining 380, so the method runs again at 1580 ms.
   */
  private void revealReadyApp() {
    FrameLayout overlay = launchOverlay;
    if (overlay == null || isFinishing() || isDestroyed() || !launchReady
        || launchWordmarkShownAt == 0) return;
    long remaining = 580 - (SystemClock.uptimeMillis() - launchWordmarkShownAt);
    if (remaining > 0) {
      overlay.postDelayed(this::revealReadyApp, remaining);
      return;
    }
    // Clearing the fields first makes later calls and pending polls return early, so the fade
    // starts only once.
    launchOverlay = null;
    launchStatus = null;
    overlay.animate().alpha(0).setDuration(220).withEndAction(() -> {
      ViewParent parent = overlay.getParent();
      if (parent instanceof ViewGroup) {
        ViewGroup root = (ViewGroup) parent;
        // Once the overlay is gone, the root and the system bars take the WebView's background
        // color so no petroleo edge remains.
        int pageBackground = Color.rgb(16, 31, 36);
        root.setBackgroundColor(pageBackground);
        getWindow().setStatusBarColor(pageBackground);
        getWindow().setNavigationBarColor(pageBackground);
        root.removeView(overlay);
      }
    }).start();
  }

  @Override
  public void onBackPressed() { navigateBack(); }

  private void navigateBack() {
    // Does nothing after a renderer crash has cleared webView, or while the activity is finishing.
    if (webView == null || isFinishing() || isDestroyed()) return;
    // A second back while the exit dialog is showing only closes it.
    if (exitDialog != null && exitDialog.isShowing()) {
      exitDialog.dismiss();
      return;
    }
    // This is true when the page defines no navigateBeltatraBack, so back then does nothing. The
    // exit prompt opens only when the function returns false.
    webView.evaluateJavascript(
        "typeof navigateBeltatraBack !== 'function' || navigateBeltatraBack()",
        value -> {
          if ("false".equals(value) && !isFinishing() && !isDestroyed()) confirmExit();
        });
  }

  /**
   * Builds a custom exit dialog whose heading shows the feather icon in place of the brand name in
   * the title. Only one dialog is tracked at a time, and the dismiss listener clears exitDialog
   * only if it still points at this dialog.
   */
  private void confirmExit() {
    if (exitDialog != null && exitDialog.isShowing()) return;
    Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.beltatra_exit);
    dialog.setTitle(R.string.beltatra_exit_title);
    TextView heading = dialog.findViewById(R.id.beltatra_exit_heading);
    String title = getString(R.string.beltatra_exit_title);
    String brand = getString(R.string.beltatra_brand_name);
    int start = title.indexOf(brand);
    if (start >= 0) {
      Drawable icon = getDrawable(R.drawable.beltatra_brand_pluma);
      // The icon's height is 84% of the heading text size, and its width keeps the aspect ratio.
      // Example: 50 px text gives a height of 42, and a 100×50 intrinsic icon then gets a width of
      // 84.
      int height = Math.round(heading.getTextSize() * .84f);
      int width = Math.round(height * icon.getIntrinsicWidth() / (float) icon.getIntrinsicHeight());
      icon.setBounds(0, 0, width, height);
      SpannableString spanned = new SpannableString(title);
      spanned.setSpan(new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BASELINE),
          start, start + brand.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      heading.setText(spanned);
      // Screen readers get the plain title, since the image span covers the brand text.
      heading.setContentDescription(title);
    }
    dialog.setCanceledOnTouchOutside(true);
    dialog.findViewById(R.id.beltatra_exit_stay).setOnClickListener(v -> dialog.dismiss());
    dialog.findViewById(R.id.beltatra_exit_leave).setOnClickListener(v -> {
      dialog.dismiss();
      finish();
    });
    dialog.setOnDismissListener(ignored -> {
      if (exitDialog == dialog) exitDialog = null;
    });
    exitDialog = dialog;

    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setDimAmount(.72f);
    }
    dialog.show();
    if (window != null) {
      DisplayMetrics display = getResources().getDisplayMetrics();
      // The width is the WebView width (or the screen width before layout) minus 36 dp, capped at
      // 420 dp and at least 1 px. Example: density 2 and 1080 px give min(1008, 840) = 840 px.
      int available = webView.getWidth() > 0 ? webView.getWidth() : display.widthPixels;
      int margin = Math.round(display.density * 36f);
      int maximum = Math.round(display.density * 420f);
      int width = Math.max(1, Math.min(available - margin, maximum));
      window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }
  }

  @Override
  protected void onDestroy() {
    // Answers any open chooser with null so the page is not left waiting, then detaches the bridge
    // before destroying the WebView.
    if (exitDialog != null) exitDialog.dismiss();
    if (fileCallback != null) {
      fileCallback.onReceiveValue(null);
      fileCallback = null;
    }
    if (webView != null) {
      webView.removeJavascriptInterface("BeltatraNative");
      webView.destroy();
    }
    super.onDestroy();
  }

  /**
   * Methods the page calls as BeltatraNative.*; they run on a WebView background thread, so UI and
   * activity work is posted to the main thread, while the value-returning methods answer directly
   * on the calling thread.
   */
  private final class LocalNativeBridge {
    @JavascriptInterface
    public void saveBackup(String json) {
      // A null payload, or one longer than 5,000,000 characters, is ignored without telling the
      // page.
      if (json == null || json.length() > 5_000_000) return;
      new Handler(Looper.getMainLooper()).post(() -> {
        pendingBackup = json;
        try {
          Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          intent.setType("application/json");
          intent.putExtra(Intent.EXTRA_TITLE, "BELTATRA_respaldo.json");
          startActivityForResult(intent, SAVE_JSON);
        } catch (Exception e) {
          pendingBackup = null;
          Toast.makeText(MainActivity.this, "No se pudo abrir el selector de archivos",
              Toast.LENGTH_LONG).show();
        }
      });
    }

    @JavascriptInterface
    public void updateEagleMood(String practicedDay, int lessonsToday, String expirationDay,
        int streakDays, String learnerName) {
      runOnUiThread(() -> EagleMoodWidget.saveFlight(getApplicationContext(), practicedDay,
          lessonsToday, expirationDay, streakDays, learnerName));
    }

    @JavascriptInterface
    public boolean gracieRemindersEnabled() {
      return GracieReminders.enabled(MainActivity.this);
    }

    @JavascriptInterface
    public void offerGracieReminders() {
      runOnUiThread(() -> {
        // No offer is made once the user has made a choice; with the permission held, the page
        // shows its own choice prompt, and otherwise the system permission dialog is requested.
        if (isFinishing() || isDestroyed() || webView == null
            || GracieReminders.hasChoice(MainActivity.this)) {
          return;
        }
        if (GracieReminders.hasPermission(MainActivity.this)) {
          webView.evaluateJavascript("gracieShowReminderChoice()", null);
        } else {
          requestGraciePermission();
        }
      });
    }

    @JavascriptInterface
    public void setGracieReminders(boolean enabled) {
      runOnUiThread(() -> {
        // Turning reminders on without the permission only requests it; onRequestPermissionsResult
        // then decides the setting.
        if (enabled && !GracieReminders.hasPermission(MainActivity.this)) {
          requestGraciePermission();
          return;
        }
        GracieReminders.setEnabled(MainActivity.this, enabled);
        updateGracieReminderSetting(enabled);
      });
    }

    @JavascriptInterface
    public void clearGracieFlight() {
      runOnUiThread(() -> EagleMoodWidget.clearFlight(MainActivity.this));
    }

    @JavascriptInterface
    public String readCloudRecord(String key) {
      return cloudRecords.read(key);
    }

    @JavascriptInterface
    public boolean writeCloudRecord(String key, String json) {
      return cloudRecords.write(key, json);
    }

    @JavascriptInterface
    public boolean hasCloudConnection() {
      ConnectivityManager manager = getSystemService(ConnectivityManager.class);
      // Without a ConnectivityManager the page is told it is connected; otherwise only an active
      // network with validated internet counts.
      if (manager == null) return true;
      Network network = manager.getActiveNetwork();
      if (network == null) return false;
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
      return capabilities != null
          && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    @JavascriptInterface
    public boolean cacheCloudSnapshot(String snapshot) {
      return cloudRecords.cacheSnapshot(snapshot);
    }

    @JavascriptInterface
    public boolean refreshCloudSession(String account, String refreshToken) {
      return cloudRecords.refresh(account, refreshToken);
    }

    @JavascriptInterface
    public boolean removeCloudAccount(String account) {
      return cloudRecords.removeAccount(account);
    }

    @JavascriptInterface
    public void openOfficialPage(String page) {
      // Only the fixed keys map to a path on the official site, and unknown keys or null do
      // nothing. The page opens in an external browser, with a toast if no browser is installed.
      if (page == null) return;
      String path;
      switch (page) {
        case "home": path = "/"; break;
        case "updates": path = "/descargar/"; break;
        case "help": path = "/ayuda/"; break;
        case "privacy": path = "/privacidad/"; break;
        case "progress": path = "/ayuda/recuperar-progreso/"; break;
        case "offline": path = "/ayuda/sin-internet/"; break;
        case "delete": path = "/eliminar-cuenta/"; break;
        default: path = null; break;
      }
      if (path == null) return;
      String resolved = path;
      runOnUiThread(() -> {
        try {
          MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://study-app.example" + resolved)));
        } catch (ActivityNotFoundException error) {
          Toast.makeText(MainActivity.this, "Instala un navegador para abrir la página oficial.",
              Toast.LENGTH_LONG).show();
        }
      });
    }

    @JavascriptInterface
    public boolean queueCloudOperation(String table, String id, String operation, String payload) {
      // The sync job is scheduled only when the operation was queued.
      if (!cloudRecords.enqueue(table, id, operation, payload)) return false;
      CloudSyncJob.enqueue(getApplicationContext());
      return true;
    }

    @JavascriptInterface
    public boolean acknowledgeCloudOperation(String id, String result) {
      return cloudRecords.acknowledge(id, result);
    }
  }
}
