/*
 * Robolectric tests drive MainActivity and its inner Bridge directly and read the results back
 * through shadows of the WebView, Toast and PrintManager. Each test starts from a fresh activity
 * built in launch(), which also clears the static print record, so no print result leaks between
 * tests. Print tests go through the printHtml helper, which loads markup into the activity's
 * private print WebView and then fires its page-finished callback by hand, because only the
 * recorded job and attributes show what would have printed.
 */
package com.nordatia.dallyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shadow is registered for the whole class, so every PrintManager lookup in these tests
 * resolves to RecordingPrintManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingPrintManager.class)
public class MainActivityTest {

  /** Robolectric has no print service: records the job that the app hands to the PrintManager. */
  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    /**
     * Static so that tests can read what the activity handed over without holding the shadow
     * instance; launch() resets all three before each test.
     */
    static String job;
    static PrintAttributes attributes;
    /**
     * When set, print throws it instead of recording, which lets a test exercise the activity's
     * failure path.
     */
    static RuntimeException failure;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
      if (failure != null) throw failure;
      job = name;
      attributes = attrs;
      // No real PrintJob exists here, so the activity must not rely on the return value for these
      // tests to pass.
      return null;
    }
  }

  private MainActivity activity;
  private MainActivity.Bridge bridge;

  @Before
  public void launch() {
    // The reset has to happen before the activity is built, or a job left by an earlier test would
    // still be visible.
    RecordingPrintManager.job = null;
    RecordingPrintManager.attributes = null;
    RecordingPrintManager.failure = null;
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Bridge is an inner class, so it is bound to this activity and reads and writes the same
    // shared preferences.
    bridge = activity.new Bridge();
  }

  /**
   * Assumes the WebView is the first child of the content frame; a layout change there breaks
   * every test that calls this.
   */
  private WebView web() {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void startShowsBlankPageWithoutBridge() {
    // Checks that the first load is only the dark placeholder page, with no bridge registered and
    // no URL navigated.
    ShadowWebView w = shadowOf(web());
    assertEquals(0xFF0A0A0A, w.getBackgroundColor());
    assertEquals("<html><body style='background:#0A0A0A'></body></html>", w.getLastLoadData().data);
    assertNull(w.getJavascriptInterface("dallyNative"));
    assertNull(w.getLastLoadedUrl());
  }

  @Test
  public void bundledPageShipsInTheAssets() throws Exception {
    // Reads the packaged asset to confirm the page references window.dallyNative, the name the
    // bridge is exposed under.
    try (InputStream in = activity.getAssets().open("www/index.html")) {
      assertTrue(new String(in.readAllBytes(), "UTF-8").contains("window.dallyNative"));
    }
  }

  @Test
  public void cameraPhotoInCacheDirIsSharedThroughFileProvider() throws Exception {
    // The expected URI shows the authority is the package name plus ".files" and that the cache
    // directory maps to the "cache" path.
    File img = File.createTempFile("dally-photo-", ".jpg", activity.getCacheDir());
    Uri u = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", img);
    assertEquals("content://com.nordatia.dallyshop.files/cache/" + img.getName(), u.toString());
  }

  @Test
  public void platformIsAndroid() {
    assertEquals("android", bridge.platform());
  }

  @Test
  public void deviceIdIsStableAndStored() {
    String id = bridge.deviceId();
    // Four groups of four characters give 16 base32 digits, 16 × 5 = 80 bits, so 10 bytes; the
    // class leaves out I, L, O and U.
    assertTrue(id, id.matches("[0-9A-HJKMNP-TV-Z]{4}(-[0-9A-HJKMNP-TV-Z]{4}){3}"));
    assertEquals(id, bridge.deviceId());
    assertEquals(id, activity.getSharedPreferences("dally", Context.MODE_PRIVATE).getString("deviceId", null));
  }

  @Test
  public void deviceIdHashesAndroidIdAndRebuildsOtherLengths() {
    // A six-character stored value is not returned; the expected ID is derived from the ANDROID_ID
    // set below.
    activity.getSharedPreferences("dally", Context.MODE_PRIVATE).edit().putString("deviceId", "OLD-ID").commit();
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    // SHA-256 of "DALLY-SHOP-DEVICE|android:0123456789abcdef", first 10 bytes in Crockford base32.
    assertEquals("TKCE-08CY-01V0-5AD0", bridge.deviceId());
  }

  private ShadowWebView printHtml(String title, int width) throws Exception {
    assertTrue(bridge.printHtml("<p>Receipt</p>", title, width));
    // printWeb is private, so reflection is the only way to reach the WebView that holds the
    // receipt.
    Field f = MainActivity.class.getDeclaredField("printWeb");
    f.setAccessible(true);
    WebView printWeb = (WebView) f.get(activity);
    ShadowWebView w = shadowOf(printWeb);
    // Robolectric never finishes loading a page, so the callback is invoked with the same base URL
    // to trigger printing.
    w.getWebViewClient().onPageFinished(printWeb, w.getLastLoadDataWithBaseURL().baseUrl);
    return w;
  }

  @Test
  public void printHtmlSizesThePageToTheRoll() throws Exception {
    ShadowWebView w = printHtml("Order 7", 80);
    assertEquals("https://appassets.androidplatform.net/assets/", w.getLastLoadDataWithBaseURL().baseUrl);
    assertEquals("<p>Receipt</p>", w.getLastLoadDataWithBaseURL().data);
    assertEquals("Order 7", RecordingPrintManager.job);
    PrintAttributes a = RecordingPrintManager.attributes;
    assertEquals(PrintAttributes.Margins.NO_MARGINS, a.getMinMargins());
    assertEquals("RP_ROLL_80", a.getMediaSize().getId());
    // 80 mm is 80 / 25.4 ≈ 3.150 inches, which is 3150 mils.
    assertEquals(3150, a.getMediaSize().getWidthMils());
    assertEquals(11690, a.getMediaSize().getHeightMils());
  }

  @Test
  public void printHtmlDefaultsTitleAndMediaSize() throws Exception {
    // Width 0 leaves the media size null, and an empty title falls back to the default job name.
    printHtml("", 0);
    assertEquals("RAMDANE POS", RecordingPrintManager.job);
    assertNull(RecordingPrintManager.attributes.getMediaSize());
    // A null title must give the same default as an empty one.
    printHtml(null, 0);
    assertEquals("RAMDANE POS", RecordingPrintManager.job);
  }

  @Test
  public void printFailureShowsToast() throws Exception {
    // The toast text is checked exactly, so it must stay as written.
    RecordingPrintManager.failure = new IllegalStateException("no printer");
    printHtml("Order 7", 80);
    assertEquals("تعذّرت الطباعة", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void backGoesThroughHistoryThenCloses() {
    // With two history entries, the first back press should go back rather than close.
    shadowOf(web()).pushEntryToHistory("https://appassets.androidplatform.net/assets/www/a.html");
    shadowOf(web()).pushEntryToHistory("https://appassets.androidplatform.net/assets/www/b.html");
    activity.onBackPressed();
    assertEquals(1, shadowOf(web()).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void cameraRefusalShowsToastAndGrantDoesNot() {
    String[] camera = { Manifest.permission.CAMERA };
    // Request code 31 with a grant must stay silent; only the denial shows a toast.
    activity.onRequestPermissionsResult(31, camera, new int[] { PackageManager.PERMISSION_GRANTED });
    assertEquals(0, ShadowToast.shownToastCount());
    activity.onRequestPermissionsResult(31, camera, new int[] { PackageManager.PERMISSION_DENIED });
    assertEquals("Camera permission is needed to scan barcodes", ShadowToast.getTextOfLatestToast());
  }
}
