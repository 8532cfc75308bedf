package com.e5e.socket;

public class ConnectState {

	public static volatile boolean socketState = false;

	public static String uid = "";

	public static String user = "";

	// push server, a setting: a test or run points it at this machine
	public static String host = "localhost";

	public static int port = 9000;
}
