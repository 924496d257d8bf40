/*
 * Hosts a bundled web app in a full-screen WebView served from the asset loader's https origin,
 * but only after checking that the installed package's signing certificate hashes to CERT;
 * otherwise it shows a blank dark page and sets up nothing else. Navigations to the asset host
 * stay inside the WebView, while phone, mail, WhatsApp and web links go to external apps. Camera
 * permission requests and file-chooser requests from the page are parked in fields and resolved
 * later in onRequestPermissionsResult and onActivityResult. Page scripts reach native code through
 * Bridge, which exposes a platform tag, a cached device id and receipt printing through a second,
 * script-free WebView.
 */
package com.nordatia.dallyshop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.security.MessageDigest;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

  /**
   * SHA-256 of the release signing certificate (raw cert bytes, NOT the APK
   * file). The app refuses to load on any other signature, so a
   * repackaged/resigned APK won't match.
   */
  private static final String CERT = "ada6998005e751a0e778d52041371723214649c16d503c687e04bb6ff672489e";

  /**
   * Request codes that route results back: REQ_CAMERA to onRequestPermissionsResult and REQ_FILE
   * to onActivityResult.
   */
  private static final int REQ_CAMERA = 31;
  private static final int REQ_FILE = 32;
  /**
   * web shows the app; printWeb holds the off-screen view for the latest print job until the next
   * doPrint call replaces it.
   */
  private WebView web, printWeb;
  private WebViewAssetLoader assetLoader;
  /**
   * Pending state between a WebView request and the later activity callback; each field is cleared
   * once the page has been answered.
   */
  private ValueCallback<Uri[]> filePathCallback;
  private Uri cameraUri;
  private PermissionRequest pendingWebPermission;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Harden: disable WebView remote/USB debugging so the renderer can't be
    // attached to from another machine.
    WebView.setWebContentsDebuggingEnabled(false);

    web = new WebView(this);
    setContentView(web);

    // Anti-tamper: if the APK was re-signed (not our release key), render a
    // blank screen instead of the app.
    if (!sigOK()) {
      // Returning here leaves assetLoader null and adds no bridge or clients, so the page gets no
      // native access.
      web.setBackgroundColor(0xFF0A0A0A);
      web.loadData("<html><body style='background:#0A0A0A'></body></html>",
          "text/html", "utf-8");
      return;
    }

    // Serve the bundled app at a secure https origin.
    assetLoader = new WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
        .build();

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    // No file:// access from the page.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    s.setSafeBrowsingEnabled(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

    // Any page loaded in this view can call the Bridge methods under the name dallyNative.
    web.addJavascriptInterface(new Bridge(), "dallyNative");
    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        // Only paths under /assets/ on the loader's host are served from the APK's assets; other
        // requests get null and load normally.
        return assetLoader.shouldInterceptRequest(req.getUrl());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri u = req.getUrl();
        String scheme = u.getScheme() == null ? "" : u.getScheme();
        // Pages on the app's own origin keep loading inside the WebView.
        if ("https".equals(scheme) && "appassets.androidplatform.net".equals(u.getHost())) {
          return false;
        }
        // These schemes are handed to whatever app handles ACTION_VIEW; if none exists the
        // exception is swallowed, and the WebView never loads them itself.
        if ("tel".equals(scheme) || "mailto".equals(scheme) || "https".equals(scheme)
            || "http".equals(scheme) || "whatsapp".equals(scheme)) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, u));
          } catch (Exception ignored) {
          }
          return true;
        }
        // Any other scheme is dropped without opening anything.
        return true;
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(final PermissionRequest request) {
        // Once the app holds CAMERA, every resource the page asked for is granted; otherwise the
        // request waits for the runtime permission result.
        runOnUiThread(() -> {
          if (ContextCompat.checkSelfPermission(MainActivity.this,
              Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            request.grant(request.getResources());
          } else {
            pendingWebPermission = request;
            ActivityCompat.requestPermissions(MainActivity.this,
                new String[] { Manifest.permission.CAMERA }, REQ_CAMERA);
          }
        });
      }

      @Override
      public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // WebView expects each callback to be answered once, so an unanswered earlier chooser is
        // cancelled with null before the new one is kept.
        if (filePathCallback != null) {
          filePathCallback.onReceiveValue(null);
        }
        filePathCallback = cb;
        Intent content = p.createIntent();
        Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
          // The camera writes its photo into this cache file through a FileProvider URI whose
          // authority is the package name plus ".files"; if creating it fails, the chooser offers
          // only the page's content picker.
          File img = File.createTempFile("dally-photo-", ".jpg", getCacheDir());
          cameraUri = FileProvider.getUriForFile(MainActivity.this,
              getPackageName() + ".files", img);
          camIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
          camIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
          cameraUri = null;
        }
        Intent chooser = Intent.createChooser(content, getString(android.R.string.ok));
        if (cameraUri != null) {
          chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camIntent });
        }
        try {
          // If no activity can show the chooser, the page is answered with null and false is
          // returned.
          startActivityForResult(chooser, REQ_FILE);
        } catch (Exception e) {
          filePathCallback = null;
          cb.onReceiveValue(null);
          return false;
        }
        return true;
      }
    });

    web.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");
  }

  @Override
  public void onBackPressed() {
    // Back walks the WebView history first and leaves the activity only from the first page.
    if (web != null && web.canGoBack()) {
      web.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onActivityResult(int reqCode, int resCode, Intent data) {
    super.onActivityResult(reqCode, resCode, data);
    if (reqCode == REQ_FILE && filePathCallback != null) {
      Uri[] res = null;
      if (resCode == RESULT_OK) {
        // A picked document comes back in data; a capture written to EXTRA_OUTPUT may return no
        // data, so the prepared cameraUri is used instead. A cancelled chooser gives null, which
        // tells the page nothing was chosen.
        if (data != null && data.getData() != null) {
          res = new Uri[] { data.getData() };
        } else if (cameraUri != null) {
          res = new Uri[] { cameraUri };
        }
      }
      filePathCallback.onReceiveValue(res);
      filePathCallback = null;
      cameraUri = null;
    }
  }

  @Override
  public void onRequestPermissionsResult(int reqCode, @NonNull String[] perms, @NonNull int[] grants) {
    super.onRequestPermissionsResult(reqCode, perms, grants);
    if (reqCode == REQ_CAMERA) {
      // An empty grants array, as when the dialog is interrupted, counts as denied.
      boolean ok = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
      if (pendingWebPermission != null) {
        if (ok) {
          pendingWebPermission.grant(pendingWebPermission.getResources());
        } else {
          pendingWebPermission.deny();
        }
        pendingWebPermission = null;
      }
      if (!ok) {
        Toast.makeText(this, "Camera permission is needed to scan barcodes", Toast.LENGTH_LONG).show();
      }
    }
  }

  // width = the thermal paper width in mm, so the output page is sized to the
  // roll. 0 leaves the media size to the printer's own default.
  private void doPrint(final String html, final String jobTitle, final int width) {
    try {
      // A null or empty title falls back to a fixed job name.
      final String job = (jobTitle == null || jobTitle.isEmpty()) ? "RAMDANE POS" : jobTitle;
      printWeb = new WebView(this);
      // Receipt HTML renders with scripts turned off.
      printWeb.getSettings().setJavaScriptEnabled(false);
      printWeb.setWebViewClient(new WebViewClient() {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
          // Serve bundled assets (e.g. receipt images) from the app origin.
          return assetLoader == null ? null : assetLoader.shouldInterceptRequest(req.getUrl());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          try {
            // Printing starts only after the page has finished loading, so the adapter captures
            // the rendered receipt; any error shows a toast.
            PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
            PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(job);
            PrintAttributes.Builder pb = new PrintAttributes.Builder()
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS);
            if (width > 0) {
              // Converts millimetres to thousandths of an inch: 80 mm gives 80 / 25.4 * 1000 =
              // 3149.6, rounded to 3150, and 58 mm gives 2283. The height is fixed, and the media
              // id embeds the width, for example RP_ROLL_80.
              int widthMils = (int) Math.round(width / 25.4 * 1000);
              pb.setMediaSize(new PrintAttributes.MediaSize(
                  "RP_ROLL_" + width, width + " mm", widthMils, 11690));
            }
            pm.print(job, adapter, pb.build());
          } catch (Exception e) {
            Toast.makeText(MainActivity.this, "تعذّرت الطباعة", Toast.LENGTH_LONG).show();
          }
        }
      });
      // Using the asset origin as the base URL lets relative image paths in the receipt resolve to
      // bundled assets through the interceptor above.
      printWeb.loadDataWithBaseURL("https://appassets.androidplatform.net/assets/",
          html, "text/html", "utf-8", null);
    } catch (Exception e) {
      Toast.makeText(this, "تعذّرت الطباعة", Toast.LENGTH_LONG).show();
    }
  }

  /** Stable device id: Android_ID + app salt → Crockford base32 → XXXX-XXXX-XXXX-XXXX. */
  private String stableDeviceId() {
    SharedPreferences sp = getSharedPreferences("dally", MODE_PRIVATE);
    String d = sp.getString("deviceId", null);
    // A cached value of 19 characters (16 symbols plus three dashes) is returned as is; anything
    // else is regenerated.
    if (d != null && d.length() == 19) return d;
    String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    // Without an ANDROID_ID a random UUID is used; because the result is stored, it stays fixed
    // until app data is cleared.
    if (android_id == null || android_id.length() == 0) android_id = UUID.randomUUID().toString();
    String material = "DALLY-SHOP-DEVICE|" + "android:" + android_id;
    d = formatDeviceId(sha256(material));
    sp.edit().putString("deviceId", d).apply();
    return d;
  }

  private static byte[] sha256(String t) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(t.getBytes("UTF-8"));
    } catch (Exception e) { return new byte[32]; }
  }

  private static String formatDeviceId(byte[] b) {
    // A 32-symbol alphabet without I, L, O and U, so each 5-bit group maps to one character.
    final String alpha = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    StringBuilder bits = new StringBuilder();
    int acc = 0, accBits = 0;
    // Reads the first 10 digest bytes (80 bits) and emits one symbol per 5 bits, giving exactly 16
    // symbols. For example, a first byte of 0xFF gives acc 255 with 8 bits, emits (255 >>> 3) & 31
    // = 31, which is Z, and keeps 3 bits for the next byte.
    for (int i = 0; i < 10; i++) {
      acc = (acc << 8) | (b[i] & 0xff); accBits += 8;
      while (accBits >= 5) { bits.append(alpha.charAt((acc >>> (accBits - 5)) & 31)); accBits -= 5; }
    }
    String g = bits.toString();
    if (g.length() < 16) g = (g + "0000000000000000").substring(0, 16);
    else g = g.substring(0, 16);
    // Splits the 16 symbols into four blocks of four joined by dashes.
    return g.substring(0, 4) + "-" + g.substring(4, 8) + "-" + g.substring(8, 12) + "-" + g.substring(12, 16);
  }

  /** True iff the installed APK is signed with the release key (CERT). */
  private boolean sigOK() {
    try {
      Signature[] sigs;
      // From API 28 on, SigningInfo is read: with several signers the current APK signers are
      // checked, and with one signer its certificate history, so a certificate from an earlier
      // rotation also matches.
      if (Build.VERSION.SDK_INT >= 28) {
        PackageInfo pi = getPackageManager().getPackageInfo(
            getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        SigningInfo si = pi.signingInfo;
        // Match if ANY signer in the APK (covers signer-rotation) is ours.
        sigs = si.hasMultipleSigners() ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
      } else {
        sigs = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
      }
      if (sigs == null || sigs.length == 0) return false;
      for (Signature sg : sigs) {
        // Each certificate's encoded bytes are hashed and compared as lowercase hex against CERT;
        // one match is enough, and any exception counts as a mismatch.
        byte[] h = MessageDigest.getInstance("SHA-256").digest(sg.toByteArray());
        StringBuilder hex = new StringBuilder();
        for (byte x : h) hex.append(String.format("%02x", x));
        if (CERT.equals(hex.toString())) return true;
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Methods annotated for JavaScript run on a WebView background thread, not the UI thread.
   */
  public class Bridge {
    @JavascriptInterface
    public String platform() { return "android"; }

    @JavascriptInterface
    public String deviceId() { return stableDeviceId(); }

    @JavascriptInterface
    public boolean printHtml(final String html, final String title, final int width) {
      // Printing needs a WebView, which must be created on the UI thread, so the work is posted
      // there, and true is returned before printing starts or fails.
      runOnUiThread(() -> doPrint(html, title, width));
      return true;
    }
  }
}
