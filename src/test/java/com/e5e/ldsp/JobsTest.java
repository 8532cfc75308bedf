/*
 * Robolectric tests of MainActivity's WebView shell, the QR scanner, the URL page and the push
 * service. Field initializers give each test a fresh activity, and the instance block reports the
 * start of HOME as a WebView would after launch. The helpers call page-facing API methods by name,
 * send the back key, run a QR request and result round trip, and start a local PushServer with a
 * Wjservice connected to it. The @After method destroys that service and waits for
 * ConnectState.socketState to drop, so the static state does not carry into the next test.
 */
package com.e5e.ldsp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import com.e5e.service.Wjservice;
import com.e5e.socket.ConnectState;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * HOME is the URL the activity loads at launch, checked in the first test; PAGE lies on
	 * another host.
	 */
	static final String HOME = "http://mobile.shop.example", PAGE = "http://shop.example/list";
	MainActivity activity = Robolectric.setupActivity(MainActivity.class);
	ShadowActivity shadow = shadowOf(activity);
	WebView web = activity.findViewById(R.id.wView);
	ShadowWebView shadowWeb = shadowOf(web);
	WebViewClient client = shadowWeb.getWebViewClient();
	{
		// Robolectric's WebView fetches nothing, so the page start is reported by hand.
		client.onPageStarted(web, HOME, null);
	}
	ServiceController<Wjservice> service;

	/**
	 * Invokes every public method with the given name on the object registered as "e5eapi",
	 * passing the strings as arguments; the count must match each such method or invoke throws.
	 */
	void call(String method, String... args) throws Exception {
		Object api = shadowWeb.getJavascriptInterface("e5eapi");
		for (java.lang.reflect.Method m : api.getClass().getMethods()) {
			if (m.getName().equals(method)) m.invoke(api, (Object[]) args);
		}
	}

	boolean back() {
		// View offers no getter for its OnKeyListener, so it is read from the private listener
		// info; the result says whether the listener consumed the key.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		return keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void launchShowsPictureUntilFirstPageFinishes() {
		assertEquals(HOME, shadowWeb.getLastLoadedUrl());
		client.onPageStarted(web, HOME, null);
		assertTrue(shown(R.id.mypic) && !shown(R.id.wView));
		client.onPageFinished(web, HOME);
		assertTrue(!shown(R.id.mypic) && shown(R.id.wView));
		assertFalse(web.getSettings().getBlockNetworkImage());
	}

	@Test
	public void footerShownByPage() {
		// Only i < 2 expects the footer: HOME/?webid=7 and PAGE show it, while webid=492, bare
		// HOME, webid=7 on the other host and the login URL hide it.
		String[] urls = { HOME + "/?webid=7", PAGE, HOME + "/?webid=492", HOME,
				"http://shop.example/?webid=7", "http://shop.example/?app-login" };
		for (int i = 0; i < urls.length; i++) {
			client.onPageStarted(web, urls[i], null);
			assertEquals(urls[i], i < 2, shown(R.id.bottom_panel));
		}
	}

	@Test
	public void footerBackGoesBackOrHome() {
		// With history, a click on PAGE goes back, but on HOME/?webid=7 it loads HOME instead.
		shadowWeb.setCanGoBack(true);
		web.loadUrl(PAGE);
		activity.findViewById(R.id.main_footbar_back).performClick();
		assertEquals(1, shadowWeb.getGoBackInvocations());
		web.loadUrl(HOME + "/?webid=7");
		activity.findViewById(R.id.main_footbar_back).performClick();
		assertEquals(HOME, shadowWeb.getLastLoadedUrl());
	}

	@Test
	public void footerHomeLoadsHome() {
		web.loadUrl(PAGE);
		activity.findViewById(R.id.main_footbar_home).performClick();
		assertEquals(HOME, shadowWeb.getLastLoadedUrl());
	}

	@Test
	public void footerShareOpensInputDialog() {
		activity.findViewById(R.id.main_footbar_fode).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void backKeyGoesBackOrHomeThenAsksThenLetsActivityClose() {
		shadowWeb.setCanGoBack(true);
		// Back from the login page loads HOME without goBack. From PAGE it goes back. With no
		// history the first press shows a toast and is consumed, and the second returns false so
		// the activity closes.
		web.loadUrl("http://shop.example/index.php?app=app-login");
		assertTrue(back());
		assertEquals(HOME, shadowWeb.getLastLoadedUrl());
		assertEquals(0, shadowWeb.getGoBackInvocations());
		web.loadUrl(PAGE);
		assertTrue(back());
		assertEquals(1, shadowWeb.getGoBackInvocations());
		shadowWeb.setCanGoBack(false);
		assertTrue(back());
		assertEquals("再按一次，退出跑山牛", ShadowToast.getTextOfLatestToast());
		assertFalse(back());
	}

	@Test
	public void telLinksDialOthersLoad() {
		// tel: links are consumed and dialled by an ACTION_VIEW intent, while other URLs load into
		// the same WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
		Intent dial = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " tel:10086", dial.getAction() + " " + dial.getData());
		client.shouldOverrideUrlLoading(web, PAGE);
		assertEquals(PAGE, shadowWeb.getLastLoadedUrl());
	}

	@Test
	public void connectStartsPushServiceUnlessConnected() throws Exception {
		ConnectState.socketState = true;
		call("onConnect", "7", "bob");
		assertNull(shadow.getNextStartedService());
		ConnectState.socketState = false;
		call("onConnect", "7", "bob");
		assertEquals(Wjservice.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
		assertEquals("7,bob", ConnectState.uid + "," + ConnectState.user);
		call("onClose");
		assertEquals(Wjservice.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
		// After a page start on another host, onConnect and onClose neither start nor stop the
		// service.
		client.onPageStarted(web, "http://other.example/", null);
		call("onConnect", "7", "bob");
		call("onClose");
		assertNull(shadow.getNextStartedService());
		assertNull(shadow.getNextStoppedService());
	}

	/**
	 * Runs onQRCode, checks it started the scanner, feeds back RESULT_OK with the given text and
	 * returns the next started activity, or null.
	 */
	Intent scan(String cid, String result) throws Exception {
		call("onQRCode", cid);
		Intent request = shadow.getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), request.getComponent().getClassName());
		shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("result", result));
		return shadow.getNextStartedActivity();
	}

	@Test
	public void qrCodeGoesToPageOrOpensIt() throws Exception {
		// With cid "1" the text goes to the page as javascript:onUrl: the apostrophe gets a
		// backslash and % becomes %25. Cid "0" opens NotifiUrlActivity, and cid "2" does neither.
		assertNull(scan("1", "it's %27"));
		assertEquals("javascript:onUrl('it\\'s %2527')", shadowWeb.getLastLoadedUrl());
		Intent open = scan("0", PAGE);
		assertEquals(NotifiUrlActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(PAGE, open.getStringExtra("url"));
		assertNull(scan("2", PAGE));
		assertEquals("javascript:onUrl('it\\'s %2527')", shadowWeb.getLastLoadedUrl());
	}

	@Test
	public void notifiUrlShowsGivenUrl() {
		Intent open = new Intent().putExtra("url", PAGE);
		NotifiUrlActivity page = Robolectric.buildActivity(NotifiUrlActivity.class, open).setup().get();
		WebView nuWeb = page.findViewById(R.id.nuWebview);
		assertEquals(PAGE, shadowOf(nuWeb).getLastLoadedUrl());
		shadowOf(nuWeb).getWebViewClient().onPageStarted(nuWeb, PAGE, null);
		assertEquals(View.GONE, page.findViewById(R.id.mypic).getVisibility());
	}

	@Test
	public void scannerReturnsQrCodeOfFrameAndReleasesCamera() throws Exception {
		ActivityController<MipcaActivityCapture> scanner = Robolectric.buildActivity(MipcaActivityCapture.class).setup();
		Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame is a width*height luminance plane plus half as many chroma bytes, so a 4x2
		// preview needs 12 bytes; all zeros hold no code, so the activity keeps running.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(scanner.get().isFinishing());
		// Encoded at preview size so byte i is pixel (i % width, i / width), with a dark module 0
		// and a light one 255.
		BitMatrix code = new QRCodeWriter().encode(PAGE, BarcodeFormat.QR_CODE, size.width, size.height);
		for (int i = 0; i < size.width * size.height; i++) {
			frame[i] = (byte) (code.get(i % size.width, i / size.width) ? 0 : 255);
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(scanner.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
		assertEquals(PAGE, shadowOf(scanner.get()).getResultIntent().getStringExtra("result"));
		scanner.pause();
		assertTrue(shadowOf(camera).isReleased());
	}

	/**
	 * Polls up to 250 times every 20 ms, about 5 s, and idles the main looper each time so work
	 * posted from the service thread runs before the final check.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	PushServer connect() throws Exception {
		// Port 0 lets the system pick a free port, which is copied into ConnectState.port before
		// the service connects.
		PushServer server = new PushServer(0);
		ConnectState.port = server.server.getLocalPort();
		call("onConnect", "7", "bob");
		// Builds the service from the intent onConnect started; startCommand spawns the connect
		// thread, and poll waits up to 5 s for its "uid,user" line.
		service = Robolectric.buildService(Wjservice.class, shadow.getNextStartedService()).create().startCommand(0, 1);
		assertEquals("7,bob", server.firstLines.poll(5, TimeUnit.SECONDS));
		return server;
	}

	@After
	public void disconnect() throws Exception {
		if (service != null) {
			service.destroy();
			await(() -> !ConnectState.socketState);
		}
	}

	@Test
	public void pushLineBecomesNotificationThatOpensShowProfit() throws Exception {
		ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
		// The line reaches the service's reader thread, so the notification appears only after
		// waiting.
		connect().send("profit 5");
		await(() -> notifications.size() == 1);
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("profit 5", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Builds ShowProfit from the intent saved in the notification's PendingIntent, as a tap
		// would.
		ShowProfit show = Robolectric.buildActivity(ShowProfit.class,
				shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		assertEquals("profit 5", ((TextView) show.findViewById(R.id.tvProfit)).getText().toString());
	}

	@Test
	public void pushLogoutLoadsLogoutPage() throws Exception {
		connect().send("logout");
		// The logout line becomes a broadcast, and the activity should answer it by loading a URL
		// ending act=systemlogout.
		await(() -> shadowWeb.getLastLoadedUrl().endsWith("act=systemlogout"));
	}
}
