/*
 * Opens the URL passed in the "url" intent extra in a WebView with JavaScript on and file access
 * off. Every link the page follows is loaded in that same WebView. The frameLayout overlay is
 * hidden as soon as any page starts loading.
 */
package com.e5e.ldsp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

@SuppressLint("SetJavaScriptEnabled")
public class NotifiUrlActivity extends Activity {

	private WebView wView = null;
	private WebSettings wSettings;
	private FrameLayout frameLayout;
	private String url = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifi_url);
		
		Intent recIntent= getIntent();
	    // The WebView is set up and loaded only when an intent is present. A missing "url" extra
	    // leaves url as the empty string, which is still passed to loadUrl.
	    if (recIntent != null) {
	    	String par = recIntent.getStringExtra( "url" );
	        if (par != null) {
	            url = par;
	        }
	        
	        wView = findViewById(R.id.nuWebview);
	        frameLayout = findViewById(R.id.mypic);

    		wSettings = wView.getSettings();
    		//启用JavaScript
    		wSettings.setJavaScriptEnabled(true);
    		// 不允许访问本地文件
    		wSettings.setAllowFileAccess(false);
    		wSettings.setPluginState(WebSettings.PluginState.ON);
    		wView.setWebChromeClient(new WebChromeClient());
    		wView.setWebViewClient(new WebViewClient(){
    			@Override
    			public boolean shouldOverrideUrlLoading(WebView view, String url) {
    				// Returning true after loadUrl keeps each navigation, whatever its scheme,
    				// inside this WebView.
    				view.loadUrl(url);
    				return true;
    			}
    			
    			@Override
    			public void onPageStarted(WebView view, String url, Bitmap favicon) {
    				super.onPageStarted(view, url, favicon);
    				
    				// Unlike MainActivity, the overlay goes away when the first page starts rather
    				// than when it finishes, and nothing shows it again.
    				frameLayout.setVisibility(View.GONE);
    			}
    			
    			@Override
    			public void onPageFinished(WebView view, String url) {
    				super.onPageFinished(view, url);
    			}
    		});
    		wView.loadUrl(url);
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notifi_url, menu);
		return true;
	}
}
