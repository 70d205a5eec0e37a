package kd.bos;

import java.io.IOException;

import com.sun.net.httpserver.HttpServer;

import openplatform.OpenPlatformServer;

/** Starts the open platforms' stand-in server once and points the three host settings at it. */
public class OpenPlatforms {

	private static HttpServer server;

	/**
	 * Synchronized with the null check so all test classes share one server.
	 */
	public static synchronized void serve() throws IOException {
		if (server == null) {
			server = OpenPlatformServer.start(0, "stubs/sample-data.json");
		}
		// The properties are set on every call because one test clears qywxh_host when it ends.
		String host = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("dd_host", host);
		System.setProperty("login_welinkhost", host);
		System.setProperty("qywxh_host", host + "/");
	}
}
