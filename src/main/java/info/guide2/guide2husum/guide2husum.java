/*
 * Wraps a single portal site in a full-screen web view and keeps the user inside it. buildView
 * checks connectivity, configures the main view and loads the portal URL with a per-second
 * cache-busting parameter, or restores the saved history. Taps on portal links stay in the main
 * view; PDF, phone and mail links go to other apps through ACTION_VIEW; any other site opens in a
 * second web view. mExternalView being null is the shared signal that the second view is closed,
 * and onBackPressed, the menu and closeExternalView all branch on it. Cookie syncing is started in
 * onCreate and onResume and stopped in onPause.
 */
package info.guide2.guide2husum;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Calendar;
import java.util.Date;

public class guide2husum extends AppCompatActivity {


    /**
     * Its host is the only host isPortalUrl accepts, so changing this address also changes which
     * links stay in the main view.
     */
    private final String mViewUrl = "https://portal.example/husum";
    private final String mViewQs = "?setapp=ANDROID&page=spot", mNochaceQs = "&nocache=";

    /**
     * mExternalView is non-null only between buildExternalView and closeExternalView; back
     * handling and the menu use this to tell which view is active.
     */
    protected WebView mWebView, mExternalView;
    protected ActionBar mActionBar;
    private static String PROVIDER = LocationManager.GPS_PROVIDER;
    private LocationManager myLocationManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: CookieSyncManager is created before any getInstance call, and the layout
        // is set before buildView looks up its views.
        super.onCreate(savedInstanceState);
        mActionBar = getSupportActionBar();
        mActionBar.hide();

        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setBackgroundDrawable(new ColorDrawable(0xFF2d5b8e));

        mActionBar.setIcon(R.mipmap.ic_launcher);

        setContentView(R.layout.activity_spot_eiderstedt);

        myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        buildView(savedInstanceState);

    } //end oncreate


    private boolean isPortalUrl(String url) {
        if (url == null)
            return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null)
            return false;
        if (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http"))
            return false;
        return host.equalsIgnoreCase(Uri.parse(mViewUrl).getHost());
    }


    private boolean isFileUrl(String fileUrl, String fileType) {
        fileUrl = fileUrl.toLowerCase();
        fileType = fileType.toLowerCase();
        if (fileUrl.contains(fileType)) {
            if (fileUrl.contains("?"))
                fileUrl = fileUrl.substring(0, fileUrl.indexOf("?"));
            if (fileUrl.lastIndexOf(fileType) == fileUrl.length() - fileType.length())
                return true;
        }
        return false;
    }


    protected boolean hasInternetConnection(Context ctx) {

        //Look if Wifi/GPRS is offline /  if device in flugmodus or there is no connection.
        ConnectivityManager mConnectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or one that is unavailable or not connected, counts as offline.
        if ((mConnectivity.getActiveNetworkInfo() == null) || (!(mConnectivity.getActiveNetworkInfo().isAvailable())) || (!(mConnectivity.getActiveNetworkInfo().isConnected()))) {
            return false;
        }; //end if

        return true;
    }


    /**
     * Both the OK button and cancelling the dialog finish the activity, so there is no retry while
     * it is open.
     */
    protected void noInternetMessage() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(R.string.err_connection_summary);
        alertBuilder.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Finish the activity
                // The user can try again when the activity launches again
                finish();
            }
        });
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {	@Override
            public void onCancel(DialogInterface dialog) {finish();}});


        // Show the alert
        alertBuilder.show();
    }


    protected void buildView(Bundle savedInstanceState) {
        if (hasInternetConnection(this)) {
            mWebView = findViewById(R.id.webview);

            // Settings and clients are set on every start. A fresh start loads the portal; on
            // recreation the saved history is restored, and the portal is loaded if none was saved.
            mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + " guide2/1.3");

            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setGeolocationEnabled(true);

            // The dialog stays up until the first onPageFinished of the main view.
            final ProgressDialog pd = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);

            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the main view load portal pages itself; every other
                    // path returns true, so the main view never navigates away from the portal.
                    if (hasInternetConnection(view.getContext())) {
                        if (isPortalUrl(url)) {
                            CookieSyncManager.getInstance().sync();
                            return false;
                        } else {
                            // Files, phone and mail links are handed to other apps; other sites open in the external view.
                            if (isFileUrl(url, ".pdf"))
                                handleExternalDeviceActivity(url);

                            else if (url.indexOf("tel:") == 0)
                                handleExternalDeviceActivity(url);

                            else if (url.indexOf("mailto:") == 0)
                                handleExternalDeviceActivity(url);

                            else
                                buildExternalView(url);
                        }
                    } else {
                        noInternetMessage();
                    }

                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // This runs only while the dialog is still showing, so the cache is cleared
                    // once, after the first page, and not on later pages.
                    if ((pd.isShowing()) && (pd != null)) {
                        pd.dismiss();
                        super.onPageFinished(view, url);
                        view.clearCache(true);
                    }
                }
                
            });

            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Grants location access to the portal without asking the user.
                    callback.invoke(origin, isPortalUrl(origin), false);
                }
            });

            mWebView.getSettings().setGeolocationDatabasePath("/data/data/<my-app>");

            Calendar calendar = Calendar.getInstance();
            String lang = getResources().getConfiguration().locale.getLanguage();
            calendar.setTime(new Date());
            // Produces year_month_day_hour_minute_second, so the URL changes every second.
            // Calendar months start at zero, so January shows as 0.
            String nocache = calendar.get(Calendar.YEAR) + "_" + calendar.get(Calendar.MONTH) + "_" + calendar.get(Calendar.DATE) + "_" +
            		calendar.get(Calendar.HOUR_OF_DAY) + "_" +  calendar.get(Calendar.MINUTE) + "_" + calendar.get(Calendar.SECOND);

            String mUrl = mViewUrl+mViewQs+"&setlang="+ lang + mNochaceQs+nocache;
            // Saved history from onSaveInstanceState wins; the fresh URL is loaded only when
            // nothing was saved or nothing could be restored.
            if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null)
                mWebView.loadUrl(mUrl);
        } 
        
        else
            noInternetMessage();
    }

    /**
     * Hands the link to whatever app handles ACTION_VIEW for its scheme.
     */
    protected void handleExternalDeviceActivity(String url) {
        // For .pdf, tel: and mailto: links.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // No app on the device handles this link, so the tap does nothing.
        }
    }

    /**
     * The view is set up, with its own progress dialog, only when it is closed; while it stays
     * open, later calls just load the new URL into it.
     */
    protected void buildExternalView(String url) {

        if (mExternalView == null) {
            mExternalView = findViewById(R.id.externalView);
            mExternalView.getSettings().setJavaScriptEnabled(true);
            final ProgressDialog pd = ProgressDialog.show(this, "", getResources().getString(R.string.loadingmore), true);

            mExternalView.setWebViewClient(new WebViewClient() {
                                               // Returning false keeps ordinary links inside the
                                               // external view, so the user can browse other sites
                                               // there.
                                               @Override
                                               public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                                   // Files, phone and mail links are handed to other apps.
                                                   if (isFileUrl(url, ".pdf")) 
                                                       handleExternalDeviceActivity(url);

                                                   else if (url.indexOf("tel:") == 0)
                                                		   handleExternalDeviceActivity(url);

                                                   else if (url.indexOf("mailto:") == 0)
                                                	   handleExternalDeviceActivity(url);
                                                   else
                                                       return false;

                                                   return true;
                                               }

                                               @Override
                                               public void onPageFinished(WebView view, String url) {
                                                   if ((pd.isShowing()) && (pd != null)) {
                                                	   pd.dismiss();
                                                       super.onPageFinished(view, url);
                                                       view.clearCache(true);

                                                       // The view is shown and the action bar with its menu
                                                       // appears only on the first finished page; the title
                                                       // is updated on every page.
                                                       view.setVisibility(View.VISIBLE);
                                                       view.bringToFront();
                                                       mActionBar.show();
                                                   } //end if -pd-

                                                   setTitle(view.getTitle());
                                               }                                            
                                           }
                    );
        } 
        
        mExternalView.loadUrl(url);
    }
    
    
    /**
     * Loads a blank page and clears history so back cannot return to the closed site. Setting the
     * field to null makes the next buildExternalView set up the view again.
     */
    private void closeExternalView() {
 	   mWebView.bringToFront();
 	   //The following removes the current History >> prevent back thru the external site.
 	   mExternalView.loadUrl ("about:blank");
 	   mExternalView.clearHistory();
 	   mExternalView.clearCache(true);
 	   mExternalView.setVisibility(View.GONE);
 	   mExternalView = null;
 	   mActionBar.hide();
 	
    }


    @Override
    public void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onBackPressed() 
    {
    	// At the root of the main view's history, back sends the user to the home screen instead
    	// of finishing the activity.
    	if (mExternalView == null) { //inner webview
	 	   if (mWebView.canGoBack()) {
	 		  mWebView.goBack();
	 	   } else 
	 		   {
	 		   // Go to the home screen
	 		   Intent intent= new Intent(Intent.ACTION_MAIN);
	 		   intent.addCategory(Intent.CATEGORY_HOME);
	 		   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	 		   startActivity(intent);
			   } //end else
    	} else { //external webview
	 	   if (mExternalView.canGoBack()) {
	 		  // Close the external view once the previous entry is the blank page.
	 		   WebBackForwardList history = mExternalView.copyBackForwardList();
	 		  // The blank page loaded by closeExternalView can stay behind the next site opened in
	 		  // the same view. Stepping back onto it would show an empty page, so the view is
	 		  // closed instead. For example, with history [about:blank, site] and index 1, the
	 		  // entry at 0 is blank and the view closes.
	 		  int stackdist=history.getCurrentIndex();
	 		  if (!(history.getItemAtIndex(stackdist-1).getUrl().equals("about:blank"))) {
	 			  mExternalView.goBack();
	 		  } else
	 		  {
	 			  closeExternalView();
	 		  }
	 	   } else 
	 		   closeExternalView();
    	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After an offline start the web view was never looked up.
        if (mWebView != null)
            mWebView.saveState(outState);
    }

    public String getViewUrl() {
       return mViewUrl;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_spot_eiderstedt, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Making the menu function.
		switch (item.getItemId()) {
		// These items are only reachable while the action bar is visible, which happens after the
		// external view shows a page; closeExternalView hides the bar again.
		case R.id.action_openinbrowser:
			// Opens the current external page in another app, then closes the in-app copy.
			handleExternalDeviceActivity(mExternalView.getUrl());
			closeExternalView();
			return true;
		case R.id.action_returnapp:
			 closeExternalView();
			 return true;
		case android.R.id.home:
	        // Closing the external view.
			 closeExternalView();
	        return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
}
