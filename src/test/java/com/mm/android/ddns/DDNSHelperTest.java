/*
 * Exercises DDNSHelper against a local DDNSServer that is started on port 80 before each test and
 * stopped after it: registration, login through the device list, password change and reset, and
 * device lookups. Every call answers with an int code, and the tests pin which code each case
 * gives: 0 on success, 1 for a login without devices or a wrong old password, 2 for a taken name,
 * a wrong password or an unknown user, 5 for a too short password. DDNSHelper is a singleton and
 * the server field is new per test object, so each test starts from an empty server.
 */
package com.mm.android.ddns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mm.android.stubs.ddns.DDNSServer;

/** DDNSHelper against the DDNS web-service stand-in; the service's host names resolve to 127.0.0.1 (stubs/hosts). */
public class DDNSHelperTest {

	/**
	 * JUnit builds a new test object for each test method, so each test gets a server with no
	 * accounts or devices.
	 */
	private DDNSServer mServer = new DDNSServer();

	/**
	 * Process-wide instance, so it keeps any state between tests; only the server's accounts are
	 * fresh.
	 */
	private DDNSHelper mHelper = DDNSHelper.getInstance();

	@Before
	public void setUp() throws Exception {
		// The helper's addresses carry no port: the service answers on 80.
		mServer.start(80);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Fills the fields registration sends; the real name contains double quotes so such characters
	 * go through the request.
	 */
	private static DDNSUser user(String name, String password) {
		DDNSUser user = new DDNSUser();
		user.userName = name;
		user.password = password;
		user.realName = "Ann \"A\" Lee";
		user.country = 4;
		return user;
	}

	/**
	 * Builds a device record in the server's own form; the port and login name set here come back
	 * in the helper's list.
	 */
	private static DDNSServer.Device device(String name, String domain, String serial) {
		DDNSServer.Device d = new DDNSServer.Device();
		d.devName = name;
		d.domainName = domain;
		d.serial = serial;
		d.port = 37777;
		d.loginUser = "admin";
		d.loginPassword = "admin";
		return d;
	}

	@Test
	public void registersLogsInAndListsTheAccountsDevices() {
		assertEquals(0, mHelper.userRegister(user("ann@example.org", "secret1"), "en_US", 1, DDNSHelper.DEVICE_P2P));
		List<DDNSDevice> list = new ArrayList<DDNSDevice>();
		// A freshly registered account with no devices answers 1; the same list is reused below
		// and holds exactly one device afterwards.
		assertEquals(1, mHelper.getDDNSDeviceList("ann@example.org", "secret1", list, DDNSHelper.DEVICE_P2P));

		// Added on the server side only, so the next list call has to fetch it over the wire.
		mServer.addDevice("ann@example.org", device("Front door", "frontdoor", "PZ1234"));
		assertEquals(0, mHelper.getDDNSDeviceList("ann@example.org", "secret1", list, DDNSHelper.DEVICE_P2P));
		assertEquals(1, list.size());
		assertEquals("Front door", list.get(0).devname);
		assertEquals("PZ1234", list.get(0).devSequence);
		assertEquals(37777, list.get(0).port);
		assertEquals("admin", list.get(0).loginUserName);
	}

	@Test
	public void registrationLoginAndPasswordRules() {
		assertEquals(0, mHelper.userRegister(user("bob@example.org", "secret1"), "en_US", 1, DDNSHelper.DEVICE_QUICK));
		// Registering a taken name answers 2.
		assertEquals(2, mHelper.userRegister(user("bob@example.org", "other12"), "en_US", 1, DDNSHelper.DEVICE_QUICK));
		// A three-letter password is refused with 5 before any account is made.
		assertEquals(5, mHelper.userRegister(user("cy@example.org", "abc"), "en_US", 1, DDNSHelper.DEVICE_QUICK));
		List<DDNSDevice> list = new ArrayList<DDNSDevice>();
		// A wrong password on the device list call answers 2, the same code as a taken name.
		assertEquals(2, mHelper.getDDNSDeviceList("bob@example.org", "wrong", list, DDNSHelper.DEVICE_QUICK));

		// Changing the password needs the old one; a wrong old password answers 1.
		assertEquals(1, mHelper.updatePassword("wrong", "bob@example.org", "newpass1", DDNSHelper.DEVICE_QUICK));
		assertEquals(0, mHelper.updatePassword("secret1", "bob@example.org", "newpass1", DDNSHelper.DEVICE_QUICK));
		// After the change the old password no longer logs in.
		assertEquals(2, mHelper.getDDNSDeviceList("bob@example.org", "secret1", list, DDNSHelper.DEVICE_QUICK));
		assertEquals(0, mHelper.forgetPassword("bob@example.org", "en_US", DDNSHelper.DEVICE_QUICK));
		// Resetting the password of an unknown user answers 2.
		assertEquals(2, mHelper.forgetPassword("nobody@example.org", "en_US", DDNSHelper.DEVICE_QUICK));
	}

	@Test
	public void findsDevicesByDomainAndSerialAndReadsEmptyAnswersAsNone() {
		assertEquals(0, mHelper.userRegister(user("dan@example.org", "secret1"), "en_US", 1, DDNSHelper.DEVICE_QUICK));
		mServer.addDevice("dan@example.org", device("Yard", "yard", "PZ777"));
		// A device with no name; the list below shows how such an entry is filled in.
		mServer.addDevice("dan@example.org", device(null, "gate", "PZ778"));

		// An unnamed device (an empty element, "anyType{}") is listed under its address.
		List<DDNSDevice> list = new ArrayList<DDNSDevice>();
		assertEquals(0, mHelper.getDDNSDeviceList("dan@example.org", "secret1", list, DDNSHelper.DEVICE_QUICK));
		// Index 1 is the unnamed device, listed as its domain plus QUICKSTR.
		assertEquals("gate" + DDNSHelper.QUICKSTR, list.get(1).devname);

		// Asked with the capitalised name plus QUICKSTR, the helper returns the device whose url
		// is the lower-case domain plus QUICKSTR.
		DDNSDevice byDomain = mHelper.getDeviceByDomainName("Yard" + DDNSHelper.QUICKSTR);
		assertEquals("yard" + DDNSHelper.QUICKSTR, byDomain.url);
		assertEquals("PZ777", byDomain.devSequence);
		// The serial lookup finds the device even when asked with DEVICE_P2P on an account
		// registered as DEVICE_QUICK.
		assertEquals("Yard", mHelper.getDeviceBySequence(DDNSHelper.DEVICE_P2P, "PZ777").devname);
		// An unknown serial or domain gives null rather than an exception.
		assertNull(mHelper.getDeviceBySequence(DDNSHelper.DEVICE_P2P, "NOPE"));
		assertNull(mHelper.getDeviceByDomainName("nope" + DDNSHelper.QUICKSTR));
	}
}
