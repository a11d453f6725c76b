/*
 * Robolectric tests drive the guide2husum activity through its lifecycle and through the clients
 * it installs on its two web views, the portal view and the external view, and check which links
 * stay in the portal, which open in the external view and which go to other apps as ACTION_VIEW
 * intents. The helpers reach views and clients by id, and openExternal and assertClosed capture
 * the open and close steps that the back, menu and offline tests rely on. Connectivity is faked
 * through the shadow ConnectivityManager, so goOffline must run before start() when a test checks
 * start-up behavior. Started intents and dialogs are read back from the shadows, newest dialog
 * first, next intent in turn.
 */
package info.guide2.guide2husum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class guide2husumTest {

    /**
     * setup() runs create, start and resume, so the network check and the first portal load have
     * already happened when the activity is returned.
     */
    private guide2husum start() {
        return Robolectric.buildActivity(guide2husum.class).setup().get();
    }

    private static void goOffline() {
        // A null active network is what the activity reacts to as offline in these tests: it shows
        // the connection alert and loads nothing.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static WebView view(guide2husum a, int id) {
        return a.findViewById(id);
    }

    /**
     * The tests call the installed client's callbacks directly, since the shadow web view does not
     * load pages or fire them on its own.
     */
    private static WebViewClient client(guide2husum a, int id) {
        return shadowOf(view(a, id)).getWebViewClient();
    }

    /**
     * True means the activity took the URL itself (external view, another app or the offline
     * alert). False means the web view loads it in place.
     */
    private static boolean navigate(guide2husum a, int id, String url) {
        return client(a, id).shouldOverrideUrlLoading(view(a, id), url);
    }

    private static void assertHandedOn(guide2husum a, String url) {
        // This consumes the next started intent. If none was started, the null intent makes the
        // following line fail.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    // Opens an other-site link from the portal and lets its page finish.
    private static WebView openExternal(guide2husum a, String url) {
        // The history entry and onPageFinished are supplied by hand, so the external view holds a
        // page to go back from and the activity runs its page-finished step.
        assertTrue(navigate(a, R.id.webview, url));
        WebView ext = view(a, R.id.externalView);
        shadowOf(ext).pushEntryToHistory(url);
        client(a, R.id.externalView).onPageFinished(ext, url);
        return ext;
    }

    private static void assertClosed(guide2husum a) {
        WebView ext = view(a, R.id.externalView);
        assertEquals(View.GONE, ext.getVisibility());
        assertFalse(a.getSupportActionBar().isShowing());
        ViewGroup parent = (ViewGroup) ext.getParent();
        // The last child is drawn on top, so this index shows that the portal is back in front of
        // the hidden external view.
        assertEquals(parent.getChildCount() - 1, parent.indexOfChild(view(a, R.id.webview)));
        // The external view is emptied with a blank page, which the reopen case in the back test
        // depends on.
        assertEquals("about:blank", shadowOf(ext).getLastLoadedUrl());
    }

    @Test
    public void startOnlineLoadsThePortalWithTheBarHidden() {
        guide2husum a = start();
        WebView portal = view(a, R.id.webview);
        String url = shadowOf(portal).getLastLoadedUrl();
        // The cache-busting value is a four-digit group followed by five groups of one or two
        // digits, so an unpadded value such as 0000_1_22_3_44_5 matches.
        assertTrue(url, url.matches("https://portal\\.example/husum\\?setapp=ANDROID&page=spot&setlang=en&nocache=\\d{4}(_\\d{1,2}){5}"));
        RoboWebSettings settings = (RoboWebSettings) portal.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getGeolocationEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" guide2/1.3"));
        assertFalse(a.getSupportActionBar().isShowing());

        // The loading dialog is the one shown during setup. Finishing the portal page dismisses it
        // and clears the web view cache.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client(a, R.id.webview).onPageFinished(portal, url);
        assertFalse(loading.isShowing());
        assertTrue(shadowOf(portal).wasClearCacheCalled());
    }

    @Test
    public void startOfflineShowsTheAlertThatFinishesTheActivity() {
        goOffline();
        guide2husum a = start();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.err_connection_summary), shadowOf(alert).getMessage().toString());
        // While offline, the portal URL is never loaded.
        assertNull(shadowOf(view(a, R.id.webview)).getLastLoadedUrl());
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Dialog button clicks are dispatched through the main looper, so it must be idled before
        // the finish becomes visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        // A second activity checks that cancelling the alert without the button also finishes.
        guide2husum b = start();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());
    }

    @Test
    public void portalLinksStayInThePortalView() {
        guide2husum a = start();
        // Scheme (http or https), port, path and host case do not matter. A subdomain or a non-web
        // scheme on the portal host is taken over instead of loading in place.
        assertFalse(navigate(a, R.id.webview, "http://portal.example:8080/any/path"));
        assertFalse(navigate(a, R.id.webview, "https://PORTAL.example/husum?page=2"));
        assertTrue(navigate(a, R.id.webview, "https://sub.portal.example/husum"));
        assertTrue(navigate(a, R.id.webview, "ftp://portal.example/husum"));
    }

    @Test
    public void fileLinksPhoneAndMailAreHandedToOtherApps() {
        guide2husum a = start();
        // Document links are recognized by extension regardless of case and query string. tel and
        // mailto links also go to other apps.
        for (String url : new String[] {"https://other.example/Guide.PDF?x=1", "tel:04841", "mailto:info@portal.example"}) {
            assertTrue(navigate(a, R.id.webview, url));
            assertHandedOn(a, url);
        }
        // The name ends in .html rather than .pdf, so this is an ordinary page and opens in the
        // external view with no intent started.
        assertTrue(navigate(a, R.id.webview, "https://other.example/guide.pdf.html"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("https://other.example/guide.pdf.html", shadowOf(view(a, R.id.externalView)).getLastLoadedUrl());

        // The external view's client applies the same hand-off rules as the portal's.
        assertTrue(navigate(a, R.id.externalView, "https://other.example/map.pdf"));
        assertHandedOn(a, "https://other.example/map.pdf");
        assertTrue(navigate(a, R.id.externalView, "tel:04841"));
        assertHandedOn(a, "tel:04841");

        // With no app for the link, the tap does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, starting an unresolvable intent throws. The navigation still
        // returns true, so the activity handles that case itself.
        assertTrue(navigate(a, R.id.webview, "mailto:info@portal.example"));
        assertTrue(navigate(a, R.id.externalView, "tel:04841"));
    }

    @Test
    public void otherSitesOpenInTheExternalView() {
        guide2husum a = start();
        WebView ext = openExternal(a, "https://other.example/");
        assertEquals("https://other.example/", shadowOf(ext).getLastLoadedUrl());
        assertEquals(View.VISIBLE, ext.getVisibility());
        ViewGroup parent = (ViewGroup) ext.getParent();
        // Opening raises the external view to the top child, shows the action bar and copies the
        // page title to the activity.
        assertEquals(parent.getChildCount() - 1, parent.indexOfChild(ext));
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals(ext.getTitle(), a.getTitle());

        // Inside the external view, links to further sites load in place.
        assertFalse(navigate(a, R.id.externalView, "https://third.example/"));
        WebViewClient first = client(a, R.id.externalView);
        // A second external link from the portal reuses the open external view and its existing
        // client instead of building new ones.
        assertTrue(navigate(a, R.id.webview, "https://fourth.example/"));
        assertSame(first, client(a, R.id.externalView));
        assertEquals("https://fourth.example/", shadowOf(ext).getLastLoadedUrl());
    }

    @Test
    public void navigationWhileOfflineShowsTheAlertAndLoadsNothing() {
        guide2husum a = start();
        goOffline();
        // Connectivity is checked on each navigation, not only at start: the URL is swallowed and
        // the alert is shown instead.
        assertTrue(navigate(a, R.id.webview, "https://other.example/"));
        assertEquals(a.getString(R.string.err_connection_summary), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(view(a, R.id.externalView)).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void backGoesBackOrHomeInThePortal() {
        guide2husum a = start();
        // With no portal history, back sends the user to the home screen rather than finishing the
        // activity.
        a.onBackPressed();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(a.isFinishing());

        ShadowWebView portal = shadowOf(view(a, R.id.webview));
        portal.pushEntryToHistory("https://portal.example/husum");
        portal.pushEntryToHistory("https://portal.example/husum/2");
        // With two entries, one back press goes back exactly one step.
        a.onBackPressed();
        assertEquals(1, portal.getGoBackInvocations());
        assertEquals("https://portal.example/husum", view(a, R.id.webview).getUrl());
    }

    @Test
    public void backInTheExternalViewGoesBackThenCloses() {
        guide2husum a = start();
        WebView ext = openExternal(a, "https://other.example/");
        shadowOf(ext).pushEntryToHistory("https://other.example/2");
        // The first back press steps back inside the external view, which stays open.
        a.onBackPressed();
        assertEquals("https://other.example/", ext.getUrl());
        assertTrue(a.getSupportActionBar().isShowing());
        // At its first entry, back closes the external view instead.
        a.onBackPressed();
        assertClosed(a);

        // Reopened after a close, the blank page stands before the new one: back closes.
        shadowOf(ext).pushEntryToHistory("about:blank");
        // The blank page from the earlier close is counted as no history, so a single back press
        // closes.
        openExternal(a, "https://other.example/3");
        a.onBackPressed();
        assertClosed(a);
    }

    @Test
    public void theMenuHandsThePageOnOrReturnsToTheApp() {
        guide2husum a = start();
        openExternal(a, "https://other.example/page");
        // Open-in-browser hands the current external URL on and also closes the view.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.action_openinbrowser)));
        assertHandedOn(a, "https://other.example/page");
        assertClosed(a);

        // The return item and the up button close the view the same way.
        for (int id : new int[] {R.id.action_returnapp, android.R.id.home}) {
            openExternal(a, "https://other.example/page");
            assertTrue(a.getSupportActionBar().isShowing());
            assertTrue(a.onOptionsItemSelected(new RoboMenuItem(id)));
            assertClosed(a);
        }
    }

    @Test
    public void geolocationIsGrantedToThePortalOnly() {
        guide2husum a = start();
        // The array records the origin, allow and retain arguments the chrome client passes to the
        // callback.
        final Object[] answer = new Object[3];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
            answer[0] = origin;
            answer[1] = allow;
            answer[2] = retain;
        };
        shadowOf(view(a, R.id.webview)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://portal.example/", callback);
        // The portal origin is allowed without being retained. Any other origin is refused.
        assertArrayEquals(new Object[] {"https://portal.example/", true, false}, answer);
        shadowOf(view(a, R.id.webview)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example/", callback);
        assertArrayEquals(new Object[] {"https://other.example/", false, false}, answer);
    }

    @Test
    public void recreationRestoresTheSavedHistoryAndTheClients() {
        // recreate() saves and restores instance state through a new activity, so the pushed
        // history entry must come back in the new portal view.
        ActivityController<guide2husum> controller = Robolectric.buildActivity(guide2husum.class).setup();
        shadowOf(view(controller.get(), R.id.webview)).pushEntryToHistory("https://portal.example/husum/saved");
        guide2husum b = controller.recreate().get();
        assertEquals("https://portal.example/husum/saved", shadowOf(view(b, R.id.webview)).getLastLoadedUrl());
        // The new activity reinstalls its settings and clients, shown here by JavaScript and by
        // the tel hand-off.
        assertTrue(view(b, R.id.webview).getSettings().getJavaScriptEnabled());
        assertTrue(navigate(b, R.id.webview, "tel:04841"));
        assertHandedOn(b, "tel:04841");
    }

    @Test
    public void stateSavedAfterAnOfflineStartLoadsThePortalOnceOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default online network info is kept so it can be put back after the offline start.
        NetworkInfo online = cm.getActiveNetworkInfo();
        goOffline();
        Bundle saved = new Bundle();
        Robolectric.buildActivity(guide2husum.class).setup().pause().stop().saveInstanceState(saved);
        // Even after an offline start with nothing loaded, the saved bundle holds the view
        // hierarchy state.
        assertTrue(saved.containsKey("android:viewHierarchyState"));

        shadowOf(cm).setActiveNetworkInfo(online);
        guide2husum b = Robolectric.buildActivity(guide2husum.class).setup(saved).get();
        // Restoring that state while online falls back to loading the full portal start URL.
        assertTrue(shadowOf(view(b, R.id.webview)).getLastLoadedUrl().startsWith("https://portal.example/husum?setapp=ANDROID"));
    }
}
