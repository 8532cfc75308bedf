package com.e5e.ldsp;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Robolectric launches MainActivity; this prints what it loaded and shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		WebView web = activity.findViewById(R.id.wView);
		String url = shadowOf(web).getLastLoadedUrl();
		// Robolectric's WebView fetches nothing: tell its client the page came, as a WebView would
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		System.out.println("loaded: " + url + "\nfooter shown: "
				+ (activity.findViewById(R.id.bottom_panel).getVisibility() == View.VISIBLE));
	}
}
