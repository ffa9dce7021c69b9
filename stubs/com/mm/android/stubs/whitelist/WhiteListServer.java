// Stand-in for the vendor's white-list download server: serves the white-list file over HTTP.
package com.mm.android.stubs.whitelist;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Answers /file/fileDownload.action with the white list, one entry a line. */
public class WhiteListServer implements HttpHandler {

	private final byte[] mList;

	private HttpServer mServer;

	public WhiteListServer(String list) throws IOException {
		mList = list.getBytes("UTF-8");
	}

	/** args: [port (default 8080)] [white-list file] */
	public static void main(String[] args) throws IOException {
		String list = args.length > 1 ? new String(Files.readAllBytes(new File(args[1]).toPath()), "UTF-8") : "";
		new WhiteListServer(list).start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}

	public int start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/file/fileDownload.action", this);
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		ex.getRequestBody().close();
		ex.getResponseHeaders().set("Content-Type", "text/plain;charset=utf-8");
		ex.sendResponseHeaders(200, mList.length);
		OutputStream out = ex.getResponseBody();
		out.write(mList);
		out.close();
	}
}
