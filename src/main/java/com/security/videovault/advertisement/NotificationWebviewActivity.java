package com.security.videovault.advertisement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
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
import android.widget.RelativeLayout;

import com.movie.encryption.RequestEncrypt;
import com.security.videovault.R;
import com.security.videovault.application.VideoVaultApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import app.media2.AppUtils;

public class NotificationWebviewActivity extends Activity {
	private Context context = null;
	
	private WebView webView = null;
	private RelativeLayout loadingPanel;
	private String url = "";
	
	public class NotificationWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("close://about")) {
				finish();
	        } else if (url.endsWith("target=_external")) {
	            AppUtils.openExternalLink(context, url);
	            return true;
	        }
			
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
	
	private void initViews() {
	    // A missing extra yields null, which TextUtils.isEmpty treats as empty, so the activity
	    // finishes without touching any view.
	    url = getIntent().getStringExtra("WebViewUrl");
	    if (TextUtils.isEmpty(url)) {
	    	finish();
		    return;	    	
	    }
	    
		loadingPanel = (RelativeLayout) findViewById(R.id.r_layout_loading_panel_waiting);
		loadingPanel.setVisibility(View.VISIBLE);

		// The message is posted before webView is assigned below. That is fine because the handler
		// runs on the main thread only after onCreate returns, when webView is already set.
		handler.sendEmptyMessageDelayed(-1, 100);
		
		webView = (WebView) findViewById(R.id.wv_loading);
	    webView.setWebChromeClient(new WebChromeClient() {
	        @Override
	        public void onProgressChanged(WebView view, int newProgress) {
	            // The panel is hidden at 75% progress, before the page has fully loaded.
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
	
	/**
	 * Loads the URL kept in the field. It is reached only through handler, and the null check
	 * covers a screen that finished before the views were found.
	 */
	public void loadPendingUrl() {
		if (webView == null) {
			return;
		}

		loadUrl(url);
	}
	
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			loadPendingUrl();
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	public void loadUrl(String url) {
		if (webView == null) {
			return;
		}

		// Replaces the progress/error client pair's WebViewClient with the link router, so the
		// error callback set in initViews no longer applies.
		webView.setWebViewClient(new NotificationWebViewClient());
		
		WebSettings settings = webView.getSettings();
		if (settings != null) {
			settings.setJavaScriptEnabled(true);
		}
		
		webView.resumeTimers();
		
		// The task gets the URL as its only parameter and keeps it for use as the base URL when
		// rendering.
		AppUtils.executeAsync(new NotificationPageLoadTask(), new String[]{url});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_webview);
		  
		context = this;
		
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	        return false;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Runs the POST off the main thread and stores the body in result. onPostExecute then loads it
	 * on the main thread with the request URL as base, so relative links resolve against it.
	 */
	public class NotificationPageLoadTask extends AsyncTask<String, Integer, Boolean> {
        String result = "";
        String url = "";

        @Override
        protected Boolean doInBackground(String... params) {
            url = params[0];

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            BufferedReader reader = null;

            try {
            	// The shared RequestEncrypt instance is initialised, filled with session id, key
            	// and version name, and then serialised into the single form field "param".
            	RequestEncrypt.getInstance().init();

            	RequestEncrypt.getInstance().put("para1", VideoVaultApplication.getInstance().getSessionId());
            	RequestEncrypt.getInstance().put("para2", VideoVaultApplication.getInstance().getSessionKey());
            	RequestEncrypt.getInstance().put("version", VideoVaultApplication.getInstance().getVersionName());

                List<NameValuePair> param = new ArrayList<NameValuePair>(1);
                param.add(new BasicNameValuePair("param", RequestEncrypt.getInstance().toJsonParam2()));
                httpPost.setEntity(new UrlEncodedFormEntity(param));
                
                HttpResponse response = httpClient.execute(httpPost);
                StringBuilder builder = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line gets "\n" back. Bytes are decoded
                    // with the platform default charset.
                    builder.append(line).append("\n");
                }
                result = builder.toString();
            } catch (Exception e) {
            	e.printStackTrace();
                // On any failure the stack trace is printed, false is returned and result stays
                // "". onPostExecute does not check the Boolean, so an empty page is loaded.
                return false;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
                // Runs on both paths and releases the client's connections.
                httpClient.getConnectionManager().shutdown();
            }
            
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	// this.result is the body. The Boolean parameter of the same name shadows it and is
        	// only passed to super.
        	webView.loadDataWithBaseURL(url, this.result, "text/html", "UTF-8", null);
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
