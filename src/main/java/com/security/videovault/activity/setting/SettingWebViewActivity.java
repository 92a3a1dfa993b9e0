/*
 * Shows one of four server-configured pages (terms, Q&A, help, privacy) in a WebView, or a URL
 * supplied by the caller, chosen by the "WebViewType" extra. onCreate sets the title and back
 * button, then initViews posts a message to handler11 after 100 ms. handler11 calls resolveUrl,
 * which picks the URL from app settings by language and retries every 2 s until both a session id
 * and a URL exist. loadPage then enables JavaScript and either loads the URL directly or, for Q&A,
 * POSTs session fields on a background task and renders the response. Back walks WebView history
 * before finishing.
 */
package com.security.videovault.activity.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.movie.encryption.RequestEncrypt;
import com.security.videovault.R;

import app.dialog.ColorFilterLayerDrawable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import compat.ColorCompat;

import app.base.BaseActivity;

import app.media2.AppUtils;

public class SettingWebViewActivity extends BaseActivity {
	private WebView webView = null;
	private LinearLayout loadingPanel = null;
	private int		  webViewType = 0;
	private String	  url = "";

	/**
	 * A link containing "target=_external" anywhere is handed to openExternalLink and the WebView
	 * stays on its page. All other links get the default handling.
	 */
	public class SettingWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("target=_external")) {
	            AppUtils.openExternalLink(context, url);
	            return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
	}
	
	private void initViews() {
		webView = (WebView) findViewById(R.id.wv_loading);
		loadingPanel = (LinearLayout) findViewById(R.id.llyt_loading_panel_waiting);
		
		// The first resolveUrl runs 100 ms later on the main looper, after onCreate has finished.
		// The message code -1 is never read.
		handler11.sendEmptyMessageDelayed(-1, 100);
		
		bindWebClients();
	}

	/**
	 * Returns 1 for Japanese, 2 for Chinese and 0 otherwise. resolveUrl only tests for 1, so a
	 * "zh" locale takes the same non-Japanese branch as index 0.
	 */
	public static int getLanguageIndex() {
		boolean isJapanese = Locale.getDefault().getLanguage().equals("ja");
		boolean isChina = Locale.getDefault().getLanguage().equals("zh");
		int languageIndex = 0;
		if (isJapanese) {
			languageIndex = 1;
		} else if (isChina) {
			languageIndex = 2;
		}

		return languageIndex;
	}

	private void onBackClicked(View v) {
		if (webView.canGoBack()) webView.goBack(); else forwardFinish(true);
	}
	
	protected void resolveUrl() {
		if (webView == null) {
			return;
		}
		
		loadingPanel.setVisibility(View.VISIBLE);

		int index = getLanguageIndex();
		// For each type, the Japanese key is preferred when index is 1 and the other key
		// otherwise, and each falls back to its partner when empty. For example, type 0 on a
		// Japanese device uses para72 if set, else para68. Type 4 and unknown values match no
		// case, so url keeps what onCreate set from the "WebViewURL" extra.
		switch (webViewType) {
		case 0: // terms of service
			if (index == 1) {
				if (!TextUtils.isEmpty(app.getStringSetting("para72", ""))) {
					url = app.getStringSetting("para72", "");
				} else {
					url = app.getStringSetting("para68", "");
				}
			} else {
				if (!TextUtils.isEmpty(app.getStringSetting("para68", ""))) {
					url = app.getStringSetting("para68", "");
				} else {
					url = app.getStringSetting("para72", "");
				}
			}
			break;
		case 1: // questions and answers
			if (index == 1) {
				if (!TextUtils.isEmpty(app.getStringSetting("para71", ""))) {
					url = app.getStringSetting("para71", "");
				} else {
					url = app.getStringSetting("para67", "");
				}
			} else {
				if (!TextUtils.isEmpty(app.getStringSetting("para67", ""))) {
					url = app.getStringSetting("para67", "");
				} else {
					url = app.getStringSetting("para71", "");
				}
			}
			break;
		case 2: // help
			if (index == 1) {
				if (!TextUtils.isEmpty(app.getStringSetting("para69", ""))) {
					url = app.getStringSetting("para69", "");
				} else {
					url = app.getStringSetting("para35", "");
				}
			} else {
				if (!TextUtils.isEmpty(app.getStringSetting("para35", ""))) {
					url = app.getStringSetting("para35", "");
				} else {
					url = app.getStringSetting("para69", "");
				}
			}
			break;
		case 3: // privacy
			if (index == 1) {
				if (!TextUtils.isEmpty(app.getStringSetting("para70", ""))) {
					url = app.getStringSetting("para70", "");
				} else {
					url = app.getStringSetting("para36", "");
				}
			} else {
				if (!TextUtils.isEmpty(app.getStringSetting("para36", ""))) {
					url = app.getStringSetting("para36", "");
				} else {
					url = app.getStringSetting("para70", "");
				}
			}
			break;
		}
		
		// Until both a session id and a URL are non-empty, this re-posts to handler11 every 2000
		// ms, which calls resolveUrl again. A type-4 launch with no URL extra keeps retrying until
		// onDestroy clears the queue.
		if (!TextUtils.isEmpty(app.getSessionId()) && !TextUtils.isEmpty(url)) {
			loadPage();
		} else {
			handler11.sendEmptyMessageDelayed(-1, 2000);
		}
	}

	protected void bindWebClients() {
		// The panel is hidden at 75% progress, before the page has fully loaded.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress >= 75) {
					loadingPanel.setVisibility(View.INVISIBLE);
				}
			}
		});

		// Hides the panel on a load error. loadPage later replaces this client with
		// SettingWebViewClient.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				loadingPanel.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Any message runs resolveUrl. The Handler is created with the activity on the main thread, so
	 * resolveUrl and the view calls it makes run there.
	 */
	private final Handler handler11 = new Handler() {
		public void handleMessage(Message msg) {
			resolveUrl();
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	protected void loadPage() {
		if (webView == null) {
			return;
		}

		// Replaces the client installed by bindWebClients with the external-link router.
		webView.setWebViewClient(new SettingWebViewClient());
		
		WebSettings settings = webView.getSettings();
		if (settings != null) {
			settings.setJavaScriptEnabled(true);
		}
		
		// resumeTimers resumes JavaScript timers for all WebViews in the process, not just this
		// one.
		webView.resumeTimers();

		// The questions and answers page is fetched with a POST carrying the session
		if (webViewType == 1) {
			AppUtils.executeAsync(new PostPageLoadTask(), new String[]{url});
		} else {
			webView.loadUrl(url);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_webview);

	    Intent intent = getIntent();
	    if (intent == null) {
	    	forwardFinish(false);
	    	return;
	    }
		
	    // When the extra is missing, type defaults to 0, the terms page.
	    webViewType = intent.getIntExtra("WebViewType", 0);
		switch (webViewType) {
		case 0:
			navBar.setTitle(getString(R.string.label_setting_terms_of_service));
			break;
		case 1:
			navBar.setTitle(getString(R.string.label_setting_question_answer));
			break;
		case 2:
			navBar.setTitle(getString(R.string.label_setting_help));
			break;
		case 3:
			navBar.setTitle(getString(R.string.label_setting_privacy));
			break;
		case 4: // caller supplies the URL and title
			url = intent.getStringExtra("WebViewURL");
			String title = intent.getStringExtra("WebViewTitle");
			navBar.setTitle(title);
			break;
		}

		navBar.leftButton.setVisibility(View.INVISIBLE);
		// Only the left button is used. It is set invisible above and made visible with the back
		// icon just below, so it ends up visible.
		navBar.rightButton.setVisibility(View.GONE);

		navBar.leftButton.setVisibility(View.VISIBLE);
		navBar.leftButton.setImageDrawable(new ColorFilterLayerDrawable(ColorCompat.getDrawable(getResources(), 
				R.drawable.magical_gate_tab_back, getTheme()), null, null));
		navBar.leftButton.setOnClickListener((v)-> {
			onBackClicked(v);
		});

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Drops pending retry messages, so handler11 cannot call resolveUrl after the activity is
		// destroyed.
		handler11.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Runs the POST off the main thread and keeps the body in result. onPostExecute renders it on
	 * the main thread with the request URL as base, so relative links in the HTML resolve against
	 * that URL.
	 */
	public class PostPageLoadTask extends AsyncTask<String, Integer, Boolean> {
        String result = "";
        String url = "";

        @Override
        protected Boolean doInBackground(String... params) {
            url = params[0];

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            BufferedReader reader = null;

            try {
            	// The shared RequestEncrypt instance is initialised, filled with the session id,
            	// key and version name, and then serialised by toJsonParam2 into the single form
            	// field "param".
            	RequestEncrypt.getInstance().init();

            	RequestEncrypt.getInstance().put("para1", app.getSessionId());
            	RequestEncrypt.getInstance().put("para2", app.getSessionKey());
            	RequestEncrypt.getInstance().put("version", app.getVersionName());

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
                // On any failure the task returns false and result stays "". onPostExecute ignores
                // the Boolean and loads that empty string.
                return false;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
                // Runs on both the success and the failure path, releasing the client's
                // connections.
                httpClient.getConnectionManager().shutdown();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	// this.result is the response body. The Boolean parameter of the same name shadows it
        	// and is only passed to super.
        	webView.loadDataWithBaseURL(url, this.result, "text/html", "UTF-8", null);
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
