package com.security.videovault.advertisement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.movie.encryption.RequestEncrypt;
import com.security.videovault.R;
import com.security.videovault.application.VideoVaultApplication;

import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

import app.media2.PrefsHelper;
import app.media2.AppUtils;

public class AdvertisingWebviewActivity extends Activity {
	private Context context = null;
	
	private WebView webView = null;
	private LinearLayout loadingPanel = null;
	private String adUrl = "";
	private String query = "";
	/**
	 * Starts false on every launch, and each dontshow link flips it: the first tap stores true,
	 * the second stores false.
	 */
	private boolean dontShow = false;
	
	public class AdWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("close://about")) {
				finish();
			} else if (url.contains("dontshow://about")) {
				dontShow = !dontShow;
				// The preference key is the ad URL's query. For example, ".../ad?id=5" stores
				// under "id=5". With no query, nothing is stored.
				if (!TextUtils.isEmpty(query)) {
					PrefsHelper.putBoolean(context, "MagicalGate", query, dontShow);
				}
				// Each dontshow link also sets the application's logged-in state to true,
				// whichever way the flag flips.
				VideoVaultApplication.getInstance().setLoggedIn(true);
				
	        } else if (url.endsWith("target=_external")) {
	            AppUtils.openExternalLink(context, url);
	            return true;
	        }
			
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
	
	private void loadAdvertisement() {
		adUrl = VideoVaultApplication.getInstance().getStringSetting("para39", "");
		// With no ad URL the method returns before the views are found, so webView stays null and
		// no load is scheduled.
		if (TextUtils.isEmpty(adUrl)) {
			return;
		}
		
		// query is the text after the last '?', but only when something follows it. For example,
		// "a?b" gives "b" and "a?" gives "".
		if (adUrl.contains("?") && adUrl.lastIndexOf("?") < (adUrl.length() - 1)) {
			query = adUrl.substring(adUrl.lastIndexOf("?") + 1);
		} else {
			query = "";
		}

		webView = (WebView) findViewById(R.id.wv_loading);
		loadingPanel = (LinearLayout) findViewById(R.id.llyt_loading_panel_waiting);
		loadingPanel.setVisibility(View.VISIBLE);
		
		handler.sendEmptyMessageDelayed(-1, 100);
		
		bindWebClients();
	}
	
	private void loadIfReady() {
		if (webView == null) {
			return;
		}

		postAdRequest();
	}
	
	private void bindWebClients() {
	    webView.setWebChromeClient(new WebChromeClient() {
	        @Override
	        public void onProgressChanged(WebView view, int newProgress) {
	            if (newProgress >= 75) {
	                loadingPanel.setVisibility(View.INVISIBLE);
	            }
	        }
	    });
	 
	    webView.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            loadingPanel.setVisibility(View.INVISIBLE);
	        }
	    });
	}
	
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			loadIfReady();
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	private void postAdRequest() {
		if (webView == null) {
			return;
		}

		webView.setWebViewClient(new AdWebViewClient());
		
		WebSettings settings = webView.getSettings();
		if (settings != null) {
			settings.setJavaScriptEnabled(true);
		}
		
		webView.resumeTimers();
		
		// The shared RequestEncrypt instance is filled on the main thread with the session id, key
		// and version name.
		RequestEncrypt.getInstance().init();

		RequestEncrypt.getInstance().put("para1", VideoVaultApplication.getInstance().getSessionId());
		RequestEncrypt.getInstance().put("para2", VideoVaultApplication.getInstance().getSessionKey());
		RequestEncrypt.getInstance().put("version", VideoVaultApplication.getInstance().getVersionName());

		try {
			// The body is the single form field param=<URL-encoded JSON>, sent through postUrl so
			// the WebView itself performs the POST.
			String postData = "param" 
					+ "=" + URLEncoder.encode(RequestEncrypt.getInstance().toJsonParam2(), "UTF-8");
			
			// Any exception while encoding or posting is caught and dropped, and the WebView is
			// left without a page.
			webView.postUrl(adUrl, EncodingUtils.getBytes(postData, "BASE64"));
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advertising_webview);
		  
		context = this;

	    loadAdvertisement();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back finishes the activity at once, without stepping through WebView history.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	        return false;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
}
