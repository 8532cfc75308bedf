/*
 * Holds a socket connection to the server named by ConnectState host and port, opened on a new
 * thread for each start command. After connecting it sends one line "uid,user", then reads lines
 * until the stream ends or fails. A "logout" line becomes a broadcast, and any other line becomes
 * a notification that opens ShowProfit with that text. ConnectState.socketState is true while
 * connected and is cleared by close, which runs when reading ends and in onDestroy.
 */
package com.e5e.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.e5e.ldsp.R;
import com.e5e.ldsp.ShowProfit;
import com.e5e.socket.ConnectState;

public class Wjservice extends Service {

	/**
	 * Volatile because the reader thread assigns it and onDestroy on the main thread closes it.
	 */
	private volatile Socket socket = null;

	/**
	 * Used both as notification id and PendingIntent request code, so each message gets its own
	 * notification and its own "mes" extra instead of FLAG_UPDATE_CURRENT overwriting an earlier
	 * one.
	 */
	private int mesId = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The socket work runs off the main thread, where Android does not allow network calls.
		new Thread(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		}).start();
		// Once the system kills the service it is not restarted.
		return START_NOT_STICKY;
	}

	private void connect() {
		try {
			socket = new Socket(ConnectState.host, ConnectState.port);
			ConnectState.socketState = true;
			// Autoflush makes println send the login line at once.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(
					socket.getOutputStream(), "UTF-8"), true);
			out.println(ConnectState.uid + "," + ConnectState.user);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					socket.getInputStream(), "UTF-8"));
			String line;
			// Ends with null when the server closes the stream; closing the socket from onDestroy
			// makes readLine throw instead, which also leads to close.
			while ((line = in.readLine()) != null) {
				if ("logout".equals(line)) {
					Intent intent = new Intent("com.e5e.weijia.RECEIVER");
					intent.putExtra("logout", 1);
					sendBroadcast(intent);
				} else {
					showMes(line);
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			close();
		}
	}

	private void showMes(String mes) {
		Intent intent = new Intent(this, ShowProfit.class);
		intent.putExtra("mes", mes);
		PendingIntent pi = PendingIntent.getActivity(this, mesId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(mes).setContentIntent(pi).setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Post-increment: the first message gets id 0, the next 1, and so on.
		nm.notify(mesId++, notification);
	}

	private void close() {
		// Cleared first so the flag drops even when the connect itself failed and socket is still
		// null.
		ConnectState.socketState = false;
		try {
			if (socket != null) {
				socket.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		close();
	}
}
