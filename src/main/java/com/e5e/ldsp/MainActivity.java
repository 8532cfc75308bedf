/*
 * Hosts a WebView that opens the shop's mobile site and steers navigation by matching substrings
 * of the current URL. onCreate wires the footer buttons, a JavaScript bridge named "e5eapi", a
 * back-key listener and a WebViewClient. The page callbacks update the shared flags ownPage,
 * islive, goState and loadstate, which the back key and the bridge methods then read. Pages on the
 * shop's own host can start or stop Wjservice or open the QR scanner; the scan returns through
 * onActivityResult and is routed by the qrcid the page passed. A broadcast carrying logout=1 loads
 * the logout URL.
 */
package com.e5e.ldsp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.e5e.service.Wjservice;
import com.e5e.socket.ConnectState;

@SuppressLint( { "SetJavaScriptEnabled", "HandlerLeak" })
public class MainActivity extends Activity {
	private static final String DNSSTR = "mobile.shop.example";

	private ImageButton btnGoback = null;

	private ImageButton btnHome = null;

	private ImageButton btnShare = null;

	private LinearLayout linearLay = null;

	private WebView wView = null;

	private FrameLayout frameLayout;

	// Stays 1 until the first page finishes. While it is 1, onPageStarted hides the WebView behind
	// frameLayout and onPageFinished swaps them back; after that it stays 0 and later loads show
	// no overlay.
	private int loadstate = 1;

	private WebSettings wSettings;

	// The back key clears this on a webid=492 URL without partid, so the history goBack below is
	// skipped and the exit toast path runs. onPageStarted sets it again for partid or
	// business/member-admin URLs.
	private boolean islive = true;

	// Two-press exit latch for the back key. At 1, a back press that cannot go back shows the
	// toast and drops it to 0; at 0 the key is returned unhandled to the system. It is reset to 1
	// after each goBack and on the URLs onPageStarted matches.
	private int goState = 1;

	// Set by onQRCode before the scanner opens. "1" sends the scan result into the page and "0"
	// opens it in NotifiUrlActivity; any other value discards it.
	private String qrcid = "0";

	private String url = "http://mobile.shop.example";

	private MsgReceiver msgReceiver;

	private boolean menuStatu = false;

	// True only while the loading page's host is shop.example or one of its subdomains. onConnect,
	// onClose and onQRCode do nothing when it is false.
	private boolean ownPage = false;

	private static final int SCANNING_REQUEST_CODE = 1;

	// Registered in regMsg for "com.e5e.weijia.RECEIVER". Only an int extra "logout" equal to 1
	// acts; a missing extra reads as 0 and is ignored.
	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int logoutStatu = intent.getIntExtra("logout", 0);
			if (logoutStatu == 1) {
				String logout = "http://shop.example/index.php?app=app-business&act=systemlogout";
				wView.loadUrl(logout);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		btnGoback = findViewById(R.id.main_footbar_back);
		btnHome = findViewById(R.id.main_footbar_home);
		btnShare = findViewById(R.id.main_footbar_fode);
		linearLay = findViewById(R.id.bottom_panel);

		btnGoback.setOnClickListener(new BtnGobackOnclick());
		btnHome.setOnClickListener(new BtnHomeOnclick());
		btnShare.setOnClickListener(new BtnShareOnclick());

		wView = findViewById(R.id.wView);
		frameLayout = findViewById(R.id.mypic);

		wSettings = wView.getSettings();
		// Network images stay blocked until onPageFinished lifts the block, so the first page's
		// text appears before its images load.
		wSettings.setBlockNetworkImage(true);
		// 启用js
		wSettings.setJavaScriptEnabled(true);
		// 启用允许访问文件
		wSettings.setAllowFileAccess(true);

		// 支持alert弹窗
		wView.setWebChromeClient(new WebChromeClient());
		// Page scripts call these methods as e5eapi.name(...). They run on a WebView background
		// thread, not the UI thread.
		wView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void onBddw() {
			}

			@JavascriptInterface
			public void onConnect(String uid, String user) {
				// bang ding
				if (ownPage && !ConnectState.socketState) {
					// uid and user go into the static ConnectState before the service starts. The
					// call is skipped when ConnectState.socketState is already true.
					ConnectState.uid = uid;
					ConnectState.user = user;
					// A failure to start the service is printed and swallowed, so the page's
					// script call still returns normally.
					try {
						MainActivity.this.startService(new Intent(MainActivity.this,
								Wjservice.class));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@JavascriptInterface
			public void onClose() {
				if (!ownPage) return;
				try {
					MainActivity.this.stopService(new Intent(MainActivity.this,
							Wjservice.class));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			@JavascriptInterface
			public void onQRCode(String cid) {
				if (!ownPage) return;
				// 记录cid
				qrcid = cid;
				// 打开二维码
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SCANNING_REQUEST_CODE);
			}

			@JavascriptInterface
			public void onMenushow(String statu) {
				// Only "1" and "0" change the flag; any other string leaves it as it was.
				if ("1".equals(statu)) {
					menuStatu = true;
				} else if ("0".equals(statu)) {
					menuStatu = false;
				}
			}

		}, "e5eapi");

		wView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {// 按下
					switch (keyCode) {
					// 回退键
					case KeyEvent.KEYCODE_BACK:
						// For business, member-admin or login URLs, back returns to the home URL
						// when there is no "act" parameter or the URL contains "login", instead of
						// stepping through history.
						String curUrl = wView.getUrl();

						if (curUrl.indexOf("app=app-business") > 0
								|| curUrl.indexOf("app-memberadmin") > 0
								|| curUrl.indexOf("app-login") > 0) {
							// 是否登陆界面
							if (curUrl.indexOf("act") < 0
									|| curUrl.indexOf("login") > 0) {
								wView.loadUrl(url);
								flag = true;
								break;
							}
						} else {
							// Outside those sections, a webid=492 URL without partid clears
							// islive. Any webid=492 URL also steps history back one entry here,
							// before the canGoBack check below.
							if (curUrl.indexOf("partid") < 0
									&& curUrl.indexOf("webid=492") > 0) {
								islive = false;
							}
							if (curUrl.indexOf("webid") > 0
									&& curUrl.indexOf("webid=492") > 0) {
								wView.goBackOrForward(-1);
							}
						}

						// Trace: with no history, the first press shows the toast and consumes the
						// key (goState becomes 0). The second press returns false, so the system
						// handles back.
						if (wView.canGoBack() && islive) {
							goState = 1;
							wView.goBack();
							flag = true;
						} else if (goState == 1) {
							goState = 0;
							Toast.makeText(getApplicationContext(),
									"再按一次，退出跑山牛", Toast.LENGTH_SHORT).show();
							flag = true;
							break;
						}
						break;

					default:
						break;
					}
				}
				return flag;
			}
		});

		wView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// A URL containing "tel:" anywhere goes to an ACTION_VIEW intent. Every other URL
				// is loaded in this WebView, and returning true stops it from going to another
				// app.
				if (url.indexOf("tel:") < 0) {
					view.loadUrl(url);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(url)));
				}

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				super.onPageStarted(view, url, favicon);
				// The leading dot lets the bare host "shop.example" match as well as its
				// subdomains, while "othershop.example" does not. A null host becomes ".null" and
				// gives false.
				ownPage = ("." + Uri.parse(url).getHost()).endsWith(".shop.example");

				if (loadstate == 1) {
					wView.setVisibility(View.GONE);
					frameLayout.setVisibility(View.VISIBLE);
				}

				// Entering these pages re-arms normal back navigation and the two-press exit.
				if (url.indexOf("partid") > 0
						|| url.indexOf("app=app-business") > 0
						|| url.indexOf("app-memberadmin") > 0) {
					islive = true;
					goState = 1;
				}

				onFooterstate(url);
			}

			// On DNSSTR URLs the footer shows only for webid pages other than webid=492. On other
			// URLs it is hidden on webid pages and on business, member-admin or login pages, and
			// shown otherwise.
			private void onFooterstate(String curUrl) {
				if (curUrl.indexOf(DNSSTR) > 0) {
					if (curUrl.indexOf("webid") > 0) {
						// 是否在首页
						if (curUrl.indexOf("webid=492") > 0) {
							// 首页
							linearLay.setVisibility(View.GONE);
						} else {
							linearLay.setVisibility(View.VISIBLE);
						}
					} else {
						linearLay.setVisibility(View.GONE);
					}
				} else {
					if (curUrl.indexOf("webid") > 0) {
						linearLay.setVisibility(View.GONE);
					} else {
						if (curUrl.indexOf("app=app-business") > 0
								|| curUrl.indexOf("app-memberadmin") > 0
								|| curUrl.indexOf("app-login") > 0) {
							linearLay.setVisibility(View.GONE);
						} else {
							linearLay.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);

				if (loadstate == 1) {
					frameLayout.setVisibility(View.GONE);
					wView.setVisibility(View.VISIBLE);
				}

				loadstate = 0;
				wSettings.setBlockNetworkImage(false);
			}
		});

		wView.loadUrl(url);

		regMsg();
	}

	// Paired with unregisterReceiver in onDestroy.
	private void regMsg() {
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.e5e.weijia.RECEIVER");
		registerReceiver(msgReceiver, intentFilter);
	}

	// Footer back: a webid page other than webid=492 jumps to the home URL, other pages go back in
	// history, and with no history it loads home.
	public class BtnGobackOnclick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (wView.canGoBack()) {
				String curUrl = wView.getUrl();
				if (curUrl.indexOf("webid") > 0) {
					if (curUrl.indexOf("webid=492") < 0) {
						wView.loadUrl(url);
					} else {
						wView.goBack();
					}
				} else {
					wView.goBack();
				}
			} else {
				wView.loadUrl(url);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the menu key, so it opens nothing.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;

		return super.onKeyDown(keyCode, event);
	}

	public class BtnShareOnclick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Both buttons have null listeners, so either one only closes the dialog and the typed
			// text is not read.
			new AlertDialog.Builder(MainActivity.this)
					.setTitle("请输入")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(new EditText(MainActivity.this))
					.setPositiveButton("分享", null)
					.setNegativeButton("取消", null).show();
		}
	}

	public class BtnHomeOnclick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			wView.loadUrl(url);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 程序退出时注销广播接收器
		unregisterReceiver(msgReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// This local url shadows the home-URL field for the rest of the method.
				String url = bundle.getString("result");

				if (qrcid.equals("1")) {
					// escape the scanned text so it stays inside the JS string literal
					String jsArg = url == null ? null : url.replace("\\", "\\\\")
							.replace("'", "\\'").replace("\n", "\\n")
							.replace("\r", "\\r").replace("%", "%25");
					wView.loadUrl("javascript:onUrl('" + jsArg + "')");
				} else if (qrcid.equals("0")) {
					Intent notifiIntent = new Intent(MainActivity.this,
							NotifiUrlActivity.class);
					notifiIntent.putExtra("url", url);
					startActivity(notifiIntent);

				}
			}
			break;
		}
	}
}
