package com.mm.android.direct.lupuscamLite;

import static com.mm.android.direct.lupuscamLite.DeviceJobsTest.choose;
import static com.mm.android.direct.lupuscamLite.DeviceJobsTest.listed;
import static com.mm.android.direct.lupuscamLite.DeviceJobsTest.next;
import static com.mm.android.direct.lupuscamLite.DeviceJobsTest.refused;
import static com.mm.android.direct.lupuscamLite.DeviceJobsTest.text;
import static com.mm.android.direct.lupuscamLite.DeviceJobsTest.type;
import static com.mm.android.direct.lupuscamLite.DeviceJobsTest.waitForToast;
import static com.mm.android.direct.lupuscamLite.Screens.back;
import static com.mm.android.direct.lupuscamLite.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.mm.android.ddns.DDNSDevice;
import com.mm.android.ddns.DDNSHelper;
import com.mm.android.ddns.DDNSUser;
import com.mm.android.direct.db.Device;
import com.mm.android.direct.db.DeviceManager;
import com.mm.android.stubs.ddns.DDNSServer;
import com.mm.android.stubs.device.ModuleState;
import com.mm.android.stubs.device.StandInDevice;

/**
 * DDNS / P2P account jobs from the app's start (menu ▸ Device manager ▸ account bar): log in and
 * import, refresh, register, forgotten password, change password and log
 * out, bind the account to stored devices of its domain, against the DDNS web-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DDNSJobsTest {

	private static final String ANN = "ann@example.org";

	private MainActivity m_main;
	private DDNSServer m_ddns;

	@Before
	public void setUp() throws Exception {
		m_main = AppStart.launch();
		m_ddns = StandIns.ddns;
	}

	@After
	public void tearDown() {
		StandIns.stopAll();
	}

	/** An account that exists on the service (registering one is tested on its own). */
	private static void account(String name, String password) {
		DDNSUser user = new DDNSUser();
		user.userName = name;
		user.password = password;
		// Setup fails at once unless the service answers 0, the value this code takes as a
		// successful registration.
		assertEquals(0, DDNSHelper.getInstance().userRegister(user, "en_US", 1, DDNSHelper.DEVICE_QUICK));
	}

	/** A device bound to the account under its DDNS domain name. */
	private DDNSServer.Device device(String account, String name, String domain) {
		DDNSServer.Device d = new DDNSServer.Device();
		d.devName = name;
		d.domainName = domain;
		d.port = StandInDevice.DEFAULT_PORT;
		// An empty account name, as the upload test uses, leaves the device known to the service
		// but bound to no account.
		m_ddns.addDevice(account, d);
		return d;
	}

	/** A device stored on the device screen under its quick-DDNS domain. */
	private static void stored(String name, String domain, String password) {
		// The address is the domain plus the quick-DDNS suffix, the same form the first test
		// expects on the imported Yard device.
		Device d = new Device(name, domain + DDNSHelper.QUICKSTR, "37777", "admin", password, 1, "", 1, 1);
		d.setDeviceType(Device.DEV_TYPE_QUICK_DDNS);
		DeviceManager.instance().addDevice(d);
	}

	private static String ddnsUser(StandInDevice d) throws Exception {
		return ModuleState.of(d).config("DDNS").getJSONObject(0).getString("UserName");
	}

	private SharedPreferences config() {
		return m_main.getSharedPreferences("dss_config", Activity.MODE_PRIVATE);
	}

	/** The account saved with auto-login, as a login with the box ticked leaves it. */
	private void savedAccount(String password) {
		// commit writes synchronously, so screens opened next already see the account as logged in
		// with auto-login; type 1 is what a DDNS login saves, as the first test asserts.
		config().edit().putString("ddnsName", ANN).putString("ddnsPassword", password).putInt("ddnsType", 1)
				.putBoolean("ddnsAutoLogin", true).putBoolean("ddnsLoginSuccess", true).commit();
	}

	private DDNSManagerActivity openLogin(DeviceManagerFragment dm) {
		// The login button on the device manager's own view opens the account screen.
		dm.getView().findViewById(R.id.login).performClick();
		return next(m_main, DDNSManagerActivity.class);
	}

	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void logsInImportsTheAccountsDevicesAndKeepsAutoLogin() throws Exception {
		account(ANN, "secret1");
		device(ANN, "Yard", "www");
		DeviceManagerFragment dm = DeviceJobsTest.openDeviceManager(m_main);
		DDNSManagerActivity login = openLogin(dm);
		type(login, R.id.ddns_username, ANN);
		type(login, R.id.ddns_password, "secret1");
		((CheckBox) login.findViewById(R.id.auto_login)).setChecked(true);
		login.findViewById(R.id.ddns_login).performClick();
		final Activity l = login;
		// The login screen finishes only after the service has answered, so the test polls until
		// it is finishing instead of checking at once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return l.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(config().getBoolean("ddnsAutoLogin", false));
		assertEquals(1, config().getInt("ddnsType", -1));
		// Back on the main screen, the device manager's bar now shows the logged-in account.
		back(m_main, login);

		View bar = dm.getView();
		assertEquals(View.VISIBLE, bar.findViewById(R.id.account_layout).getVisibility());
		assertEquals(View.GONE, bar.findViewById(R.id.login_layout).getVisibility());
		assertEquals(ANN, text(m_main, R.id.account_text));
		assertTrue(listed(dm).contains("Yard"));
		// Keeps the last device named Yard; if none was imported it stays null and the next
		// assertion fails.
		Device yard = null;
		for (Device d : DeviceManager.instance().getAllDevice()) {
			yard = "Yard".equals(d.getDeviceName()) ? d : yard;
		}
		assertEquals("www" + DDNSHelper.QUICKSTR, yard.getIp());
		assertEquals(DDNSHelper.DEVICE_QUICK, yard.getDeviceType());

		// a DDNS entry carries no device login: the row shows it missing until the device is edited
		assertEquals("", yard.getUserName());
	}

	@Test
	public void anEmptyNameAWrongPasswordOrAnUnknownUserIsRefusedAndTheServiceIsChosen() throws Exception {
		account(ANN, "secret1");
		DDNSManagerActivity login = openLogin(DeviceJobsTest.openDeviceManager(m_main));
		// With the name empty, the tap is refused with the empty-name message on the name field.
		refused(login, R.id.ddns_login, R.id.ddns_username, R.string.dev_msg_username_null);

		type(login, R.id.ddns_username, ANN);
		type(login, R.id.ddns_password, "wrong");
		((CheckBox) login.findViewById(R.id.auto_login)).setChecked(true);
		login.findViewById(R.id.ddns_login).performClick();
		waitForToast(login, R.string.common_msg_pwd_modify_login_error);
		assertFalse(login.isFinishing());
		// The ticked auto-login box is not saved when the login fails.
		assertFalse(config().getBoolean("ddnsAutoLogin", true));

		// Lets the shown toast run out and forgets it, so the next wait sees only a new toast.
		ShadowLooper.idleMainLooper();
		ShadowToast.reset();
		type(login, R.id.ddns_username, "nobody@example.org");
		type(login, R.id.ddns_password, "secret1");
		login.findViewById(R.id.ddns_login).performClick();
		waitForToast(login, R.string.common_msg_pwd_modify_login_error);
		assertFalse(login.isFinishing());

		// the service row chooses P2P: no registration there, and an e-mail name is a P2P account (type 4)
		choose(login.findViewById(R.id.ddns_server_row), login.getString(R.string.ddns_p2p));
		assertEquals(login.getString(R.string.ddns_p2p), text(login, R.id.ddns_service_text));
		assertEquals(View.GONE, shown(login, R.id.ddns_register));
		type(login, R.id.ddns_username, ANN);
		login.findViewById(R.id.ddns_login).performClick();
		// The chosen service type is saved on the tap, before the service answers: an e-mail name
		// under P2P gives 4.
		assertEquals(4, config().getInt("ddnsType", -1));
		// The account exists but has no devices bound, so the login ends with the empty-list
		// message.
		waitForToast(login, R.string.ddns_empty_dev);
		// opened again, the screen shows the saved account's service
		back(m_main, login);
		// The main content is still the device manager, so the account screen opens again from
		// that fragment.
		DDNSManagerActivity again = openLogin((DeviceManagerFragment) m_main.getSupportFragmentManager()
				.findFragmentById(R.id.main_content_fragment));
		assertEquals(login.getString(R.string.ddns_p2p), text(again, R.id.ddns_service_text));
		assertEquals(ANN, text(again, R.id.ddns_username));
	}

	@Test
	public void refreshesTheSavedAccountsDevicesFromTheAccountBar() throws Exception {
		account(ANN, "secret1");
		// Only the saved preferences make the bar show the account; no login screen is passed.
		savedAccount("secret1");
		DeviceManagerFragment dm = DeviceJobsTest.openDeviceManager(m_main);
		assertEquals(View.VISIBLE, dm.getView().findViewById(R.id.account_layout).getVisibility());

		dm.getView().findViewById(R.id.refrash).performClick();
		// Refreshing an account that has no devices gives the empty-list message.
		waitForToast(m_main, R.string.ddns_empty_dev);

		// Once a device is bound on the service, the same refresh lists it.
		device(ANN, "Garden", "www");
		dm.getView().findViewById(R.id.refrash).performClick();
		waitForToast(m_main, R.string.ddns_dev_refresh);
		assertTrue(listed(dm).contains("Garden"));
	}

	@Test
	public void registersAnAccountWithItsCountryAfterTheAgreement() throws Exception {
		DDNSManagerActivity login = openLogin(DeviceJobsTest.openDeviceManager(m_main));
		login.findViewById(R.id.ddns_register).performClick();
		DDNSRegisterActivity reg = next(login, DDNSRegisterActivity.class);
		// the declaration comes first; agreeing to it keeps the screen
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((CheckBox) reg.findViewById(R.id.ddns_agree)).setChecked(true);
		assertTrue(reg.findViewById(R.id.ddns_register).isEnabled());

		type(reg, R.id.ddns_username, "bob@example.org");
		type(reg, R.id.ddns_password, "secret1");
		type(reg, R.id.ddns_password_confirm, "secret1");
		type(reg, R.id.ddns_realname, "Bob");
		// The third country in the app's list, picked through the country row.
		String country = reg.getResources().getStringArray(R.array.ddns_country)[2];
		choose(reg.findViewById(R.id.ddns_country_row), country);
		assertEquals(country, text(reg, R.id.ddns_country_text));
		reg.findViewById(R.id.ddns_register).performClick();
		waitForToast(reg, R.string.ddns_register_success_check_email);
		// A successful registration saves the new name into the account preferences.
		assertEquals("bob@example.org", config().getString("ddnsName", null));
		// A return of 1 is what valid credentials get in the password test below, so the account
		// now exists with that password.
		assertEquals(1, DDNSHelper.getInstance().getDDNSDeviceList("bob@example.org", "secret1",
				new ArrayList<DDNSDevice>(), DDNSHelper.DEVICE_QUICK));
	}

	@Test
	public void nameAndPasswordRulesAndATakenNameAreRefused() throws Exception {
		account(ANN, "secret1");
		DDNSManagerActivity login = openLogin(DeviceJobsTest.openDeviceManager(m_main));
		login.findViewById(R.id.ddns_register).performClick();
		DDNSRegisterActivity reg = next(login, DDNSRegisterActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((CheckBox) reg.findViewById(R.id.ddns_agree)).setChecked(true);
		int register = R.id.ddns_register;

		refused(reg, register, R.id.ddns_username, R.string.dev_msg_username_null);
		// A name without a domain part is refused as invalid.
		type(reg, R.id.ddns_username, "ann");
		refused(reg, register, R.id.ddns_username, R.string.common_name_invalid);
		type(reg, R.id.ddns_username, ANN);
		type(reg, R.id.ddns_password, "secret1");
		type(reg, R.id.ddns_password_confirm, "secret2");
		refused(reg, register, R.id.ddns_password_confirm, R.string.common_msg_pwd_modify_dif_pwd);
		type(reg, R.id.ddns_password, "abc");
		type(reg, R.id.ddns_password_confirm, "abc");
		// A matching pair like abc still fails the password rule that secret1 passes.
		refused(reg, register, R.id.ddns_password, R.string.ddns_register_psw_invalid);

		type(reg, R.id.ddns_password, "secret2");
		type(reg, R.id.ddns_password_confirm, "secret2");
		reg.findViewById(register).performClick();
		// Every check on the screen now passes, so the request reaches the service, which refuses
		// ANN as already taken.
		waitForToast(reg, R.string.ddns_register_username_exist);
	}

	@Test
	public void aForgottenPasswordShowsTheServicesAnswer() throws Exception {
		account(ANN, "secret1");
		DDNSManagerActivity login = openLogin(DeviceJobsTest.openDeviceManager(m_main));
		// Empties the name so the first tap meets the empty-name check.
		type(login, R.id.ddns_username, "");
		refused(login, R.id.find_password, R.id.ddns_username, R.string.dev_msg_username_null);
		type(login, R.id.ddns_username, ANN);
		login.findViewById(R.id.find_password).performClick();
		waitForToast(login, R.string.ddns_find_pwd_success);
		ShadowLooper.idleMainLooper();
		ShadowToast.reset();
		type(login, R.id.ddns_username, "nobody@example.org");
		login.findViewById(R.id.find_password).performClick();
		// An unknown name gets the service's no-such-user answer.
		waitForToast(login, R.string.common_msg_user_not_exist);
	}

	@Test
	public void changesTheAccountPasswordAndLogsOut() throws Exception {
		account(ANN, "secret1");
		savedAccount("secret1");
		DeviceManagerFragment dm = DeviceJobsTest.openDeviceManager(m_main);
		// With an account saved, the bar's account view opens the account screen in its change
		// mode, not the login form.
		dm.getView().findViewById(R.id.account).performClick();
		DDNSManagerActivity manager = next(m_main, DDNSManagerActivity.class);
		assertEquals(View.VISIBLE, shown(manager, R.id.modify_layout));
		assertEquals(View.GONE, shown(manager, R.id.login_layout));

		manager.findViewById(R.id.edit_password).performClick();
		assertEquals(View.VISIBLE, shown(manager, R.id.modify_password_layout));
		type(manager, R.id.old_password, "wrong");
		// Each tap is refused on the first field that breaks a rule: first the old password, then
		// a new password the rule rejects, then a confirmation that differs.
		refused(manager, R.id.edit, R.id.old_password, R.string.common_msg_pwd_modify_pwd_error);
		type(manager, R.id.old_password, "secret1");
		type(manager, R.id.new_password, "abc");
		refused(manager, R.id.edit, R.id.new_password, R.string.ddns_register_psw_invalid);
		type(manager, R.id.new_password, "newpass1");
		type(manager, R.id.confirm_password, "newpass2");
		refused(manager, R.id.edit, R.id.confirm_password, R.string.common_msg_pwd_modify_dif_pwd);
		type(manager, R.id.confirm_password, "newpass1");
		manager.findViewById(R.id.edit).performClick();
		waitForToast(manager, R.string.common_msg_pwd_modify_success);
		// A successful change logs out: the login form returns and auto-login is cleared.
		assertEquals(View.VISIBLE, shown(manager, R.id.login_layout));
		assertFalse(config().getBoolean("ddnsAutoLogin", true));
		ArrayList<DDNSDevice> none = new ArrayList<DDNSDevice>();
		// The device-list call now gives 2 for the old password and 1 for the new one, showing the
		// service took the change.
		assertEquals(2, DDNSHelper.getInstance().getDDNSDeviceList(ANN, "secret1", none, DDNSHelper.DEVICE_QUICK));
		assertEquals(1, DDNSHelper.getInstance().getDDNSDeviceList(ANN, "newpass1", none, DDNSHelper.DEVICE_QUICK));

		// log out from the account screen
		savedAccount("newpass1");
		dm.getView().findViewById(R.id.account_text).performClick();
		DDNSManagerActivity again = next(m_main, DDNSManagerActivity.class);
		// Logging out clears both the auto-login and the login-success flags.
		again.findViewById(R.id.login_out).performClick();
		assertFalse(config().getBoolean("ddnsAutoLogin", true));
		assertFalse(config().getBoolean("ddnsLoginSuccess", true));
		assertEquals(View.VISIBLE, shown(again, R.id.login_layout));
	}

	@Test
	public void uploadsTheAccountIntoTheCheckedStoredDevicesOfItsDomain() throws Exception {
		account(ANN, "secret1");
		// Home is on the account already (imported by a login), so it is not offered
		device(ANN, "Home", "home");
		stored("Home", "home", "admin");
		// two more devices of the domain, known to the service but on no account yet
		StandInDevice gate = StandInDevice.start(0);
		device("", "Yard", "www");
		device("", "Gate", "gate").port = gate.getPort();
		stored("Yard", "www", "admin");
		// Gate's stored password is wrong, so its first upload fails.
		stored("Gate", "gate", "wrong");
		savedAccount("secret1");
		DeviceJobsTest.openDeviceManager(m_main).getView().findViewById(R.id.account).performClick();
		DDNSManagerActivity manager = next(m_main, DDNSManagerActivity.class);
		manager.findViewById(R.id.ddns_upload).performClick();
		DDNSUpLoadActivity up = Robolectric.buildActivity(DDNSUpLoadActivity.class, Screens.next(manager)).setup().get();
		ListView list = (ListView) up.findViewById(R.id.ddns_upload_list);
		// Only Yard and Gate are offered, and Home is left out.
		assertEquals(2, list.getCount());

		View upload = up.findViewById(R.id.title_right_image);
		// Checks that the upload button has been laid out with a width before it is tapped.
		assertTrue(upload.getWidth() > 0);
		// nothing checked: the upload does nothing
		upload.performClick();
		Screens.idle(300);
		assertEquals("", ddnsUser(StandIns.device));
		// Taps both rows to check them.
		for (int i = 0; i < 2; i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		upload.performClick();
		// The failure toast is the device name, two spaces and the login error text.
		String refused = "Gate  " + up.getString(R.string.login_psw_error);
		waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		// Yard took the account even though Gate failed.
		assertEquals(ANN, ddnsUser(StandIns.device));
		// with the device's password as stored, a tap on the failed row (once marked) tries it again
		gate.setPassword("admin", "wrong");
		Screens.idle(200);
		// Tapping the failed Gate row, index 1, tries its upload again.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		waitFor(() -> ANN.equals(ddnsUser(gate)));
		// Stops the extra device started at the top of this test.
		gate.stop();
	}
}
