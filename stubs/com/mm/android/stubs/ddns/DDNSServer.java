// Stand-in for the DDNS / P2P account web service (SOAP 1.1 over HTTP): accounts and their devices in memory.
package com.mm.android.stubs.ddns;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DDNSServer implements HttpHandler {

	/** One device known to the service, found by account, domain name or serial. */
	public static class Device {
		public String devName;
		public String domainName;
		public String serial;
		public int port;
		public String loginUser;
		public String loginPassword;
	}

	private static class Account {
		String password;
		final List<Device> devices = new ArrayList<Device>();
	}

	private final Map<String, Account> mAccounts = new HashMap<String, Account>();

	private HttpServer mServer;

	public static void main(String[] args) throws IOException {
		new DDNSServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}

	/** Listens on 127.0.0.1:port (0 = any free port) and returns the port. */
	public synchronized int start(int port) throws IOException {
		// Binds to the loopback address only, so, unlike the public account service, it can be
		// reached just from this machine.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/webservice/", this);
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** Binds a device to an account, as a device's own DDNS registration does. */
	public synchronized void addDevice(String email, Device device) {
		Account account = mAccounts.get(email);
		if (account == null) {
			account = new Account();
			mAccounts.put(email, account);
		}
		account.devices.add(device);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		SoapSerializationEnvelope request = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		Object result;
		int status = 200;
		InputStream in = ex.getRequestBody();
		try {
			request.parse(in);
			SoapObject call = (SoapObject) request.bodyIn;
			synchronized (this) {
				result = answer(call);
			}
		} catch (Exception e) {
			result = e;
			status = 500;
		} finally {
			in.close();
		}
		String xml;
		if (result instanceof Exception) {
			xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><S:Envelope xmlns:S=\"" + SoapEnvelope.ENV
					+ "\"><S:Body><S:Fault><faultcode>S:Server</faultcode><faultstring>"
					+ String.valueOf(result).replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></S:Fault></S:Body></S:Envelope>";
		} else {
			SoapObject call = (SoapObject) request.bodyIn;
			SoapSerializationEnvelope response = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			response.bodyOut = new SoapObject(call.getNamespace(), call.getName() + "Response")
					.addProperty("return", result);
			xml = response.write();
		}
		byte[] bytes = xml.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private Object answer(SoapObject call) {
		String method = call.getName();
		if (method.equals("userRegister")) {
			return String.valueOf(register(call.getPropertySafelyAsString("gsonStr")));
		} else if (method.equals("updatePassword")) {
			return String.valueOf(updatePassword(call.getPropertySafelyAsString("userName"),
					call.getPropertySafelyAsString("oldPassword"), call.getPropertySafelyAsString("newPassword")));
		} else if (method.equals("forgetPassword")) {
			// The password would be mailed to the account; there is no mail here.
			return mAccounts.get(call.getPropertySafelyAsString("userName")) == null ? "2" : "0";
		} else if (method.equals("getDeviceList")) {
			return deviceList(call.getPropertySafelyAsString("email"), call.getPropertySafelyAsString("password"));
		} else if (method.equals("getDeviceByDomainName")) {
			return find(call.getPropertySafelyAsString("domainName"), true);
		} else if (method.equals("getDeviceByDevSequence")) {
			return find(call.getPropertySafelyAsString("devSequence"), false);
		}
		throw new IllegalArgumentException("unknown method " + method);
	}

	/** 0 registered, 1 no password, 2 name taken, 3 name too long, 5 password shorter than 6. */
	private int register(String user) {
		String name = field(user, "userName");
		String password = field(user, "password");
		if (password == null || password.length() == 0) {
			return 1;
		}
		if (name == null || name.length() == 0 || mAccounts.get(name) != null
				&& mAccounts.get(name).password != null) {
			return 2;
		}
		if (name.length() > 64) {
			return 3;
		}
		if (password.length() < 6) {
			return 5;
		}
		Account account = mAccounts.get(name);
		if (account == null) {
			account = new Account();
			mAccounts.put(name, account);
		}
		account.password = password;
		return 0;
	}

	/** 0 changed, 1 unknown user or wrong old password, 8 new password too long. */
	private int updatePassword(String name, String oldPassword, String newPassword) {
		Account account = mAccounts.get(name);
		if (account == null || account.password == null || !account.password.equals(oldPassword)) {
			return 1;
		}
		if (newPassword.length() > 32) {
			return 8;
		}
		account.password = newPassword;
		return 0;
	}

	/** errorCode 0 followed by the devices, 1 when there are none, 2 for a failed login. */
	private SoapObject deviceList(String email, String password) {
		SoapObject ret = new SoapObject(null, "return");
		Account account = mAccounts.get(email);
		if (account == null || account.password == null || !account.password.equals(password)) {
			return ret.addProperty("errorCode", "2");
		}
		if (account.devices.isEmpty()) {
			return ret.addProperty("errorCode", "1");
		}
		ret.addProperty("errorCode", "0");
		for (Device d : account.devices) {
			ret.addProperty("devices", new SoapObject(null, "devices").addProperty("devname", d.devName)
					.addProperty("domainName", d.domainName).addProperty("port", String.valueOf(d.port))
					.addProperty("devSequence", d.serial).addProperty("loginUserName", d.loginUser)
					.addProperty("loginUserPassword", d.loginPassword));
		}
		return ret;
	}

	/** The device as JSON, or null (an empty element) when no account holds it. */
	private String find(String key, boolean byDomain) {
		for (Account account : mAccounts.values()) {
			for (Device d : account.devices) {
				String value = byDomain ? d.domainName : d.serial;
				if (value != null && value.equalsIgnoreCase(key)) {
					// The address, HTTP port, RTSP port and validity days are fixed here, whatever
					// the device registered; a real DDNS lookup answers with the device's own
					// registered address.
					return "{\"devname\":" + quote(d.devName) + ",\"ipAddress\":\"127.0.0.1\",\"domainName\":"
							+ quote(d.domainName) + ",\"port\":" + d.port + ",\"httpport\":80,\"rtspport\":554"
							+ ",\"validdays\":365,\"devSequence\":" + quote(d.serial) + ",\"p2ptype\":\"DHP2P\"}";
				}
			}
		}
		return null;
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
	}

	private static String quote(String s) {
		return s == null ? "\"\"" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
