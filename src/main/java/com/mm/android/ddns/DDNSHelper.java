/*
 * Talks to DDNS web services over SOAP 1.1 through ksoap2. It handles user account calls
 * (register, change password, forgotten password) and device lookups (a user's device list, or one
 * device by domain name or by sequence). The device-type constants choose which server host is
 * called, with getUserURL or getDeviceURL building the endpoint. They also decide which domain
 * suffix is appended to returned device domains. Every call builds a SoapObject in NAMESPACE,
 * sends it with a 5-second timeout, reads the reply from envelope.bodyIn, and maps failures to -1
 * or null instead of throwing. Device replies become DDNSDevice objects either from SOAP
 * properties or, through jsonToDDNSDevice, from a JSON string.
 */
package com.mm.android.ddns;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DDNSHelper {
	private static DDNSHelper mInstance;

	private static final String NAMESPACE = "http://webservice.ddns.vendor.example/";

	private static final String SUPERUSER = "admin@vendor.example";

	/**
	 * Domain suffixes; devices from the DEVICE_DAHUA and DEVICE_QUICK servers get the matching one
	 * appended when it is missing.
	 */
	public static final String DAHUASTR = ".vendorddns.example";

	public static final String QUICKSTR = ".rapidddns.example";

	/**
	 * Device-type codes that select the server host and how replies are post-processed.
	 * DEVICE_P2P_IP is private but is still handled in getDDNSDeviceList.
	 */
	public static final int DEVICE_P2P_OVERSEAS = 0;
	
	public static final int DEVICE_QUICK = 1;

	public static final int DEVICE_DAHUA = 2;
	
	private static final int DEVICE_P2P_IP = 3;
	
	public static final int DEVICE_P2P = 4;

	private static final String QUICKURL = "www.rapidddns.example";

	private static final String DAHUAURL = "www.vendorddns.example";

	private static final String P2PURL = "www.vendorp2p.example";

	private static final String P2PURL_OVERSEAS = "www.overseasp2p.example";

	/**
	 * Connection timeout in milliseconds (5000) handed to every HttpTransportSE.
	 */
	private static final int TIME_OUT = 5 * 1000;

	private static final String[] COUNTRYS = { "China", "US", "Spain", "UK",
			"Russia", "Canada",
			
			"Afghanistan", "Bangladesh", "Bhutan", "Burma", "Cambodia",
			"India", "Indonesia", "Japan", "Laos", "Malaysia", "Maldives",
			"Mongolia", "Nepal", "NorthKorea", "Pakistan", "Philippines",
			"Singapore", "SouthKorea", "SriLanka", "Thailand", "Turkey",
			"Vietnam", "Brunei", "Palestine", "Sikkim",
			
			"Albania", "Austria", "Belgium", "Bulgaria", "Croatia", "Cyprus",
			"Denmark", "Finland", "France", "Germany", "Greece", "Hungary",
			"Iceland", "Ireland", "Italy", "Liechtenstein", "Luxembourg",
			"Macedonia", "Malta", "Monaco", "Netherlands", "Norway", "Poland",
			"Portugal", "Romania", "SanMarino", "Slovenia", "Sweden",
			"Switzerland", "Yugoslavia",
			
			"Australien", "Fidschi", "Kiribati", "Nauru", "Neuseeland",
			"PapuaNeuguinea", "Salomonen", "Tonga", "Vanuatu", "Westsamoa",
			
			"Anguilla", "Argentina", "TheBahamas", "Barbados", "Belize",
			"Bermuda", "Bolivia", "Brazil", "BritishVirginIslands", "Canada",
			"Chile", "Colombia", "CostaRica", "Cuba", "DominicanRepublic",
			"Ecuador", "ElSalvador", "GreenlandNuuk", "Grenada", "Guadeloupe",
			"Guatemala", "Guyana", "Haiti", "Honduras", "Jamaica", "Martinique",
			"Mexico", "Montserrat", "Nicaragua", "Panama", "Paraguay", "Peru",
			"PuertoRico", "StLucia", "StVincentandtheGrenadines", "Suriname",
			"TrinidadandTobago", "Uruguay", "Venezuela", "VirginIslands",
			
			"Algeria", "Angola", "Benin", "Botswana", "Burundi", "Cameroon",
			"CentralAfricanRepublic", "Chad", "CongoRep", "Djibouti", "Egypt",
			"EquatorialGuinea", "Eritrea", "Ethiopia", "Gabon", "TheGambia",
			"Ghana", "Guinea", "GuineaBissau", "Kenya", "Lesotho", "Liberia",
			"Libya", "Madagasca", "Malawi", "Mali", "Mauritius", "Mauritania",
			"Morocco", "Mozambique", "Namibia", "Niger", "Nigeria", "Reunion",
			"RepublicoftheCongo", "Rwanda", "SaoTomeandPrincipe", "Senegal",
			"Seychelles", "SierraLeone", "Somalia", "SouthAfrica", "Sudan",
			"Swaziland", "Tanzania", "Togo", "Tunisia", "Uganda",
			"WesternSahara", "Zambia", "Zimbabwe" };

	public static DDNSHelper getInstance() {
		if (mInstance == null) {
			mInstance = new DDNSHelper();
		}
		return mInstance;
	}

	protected DDNSHelper() {

	}

	/**
	 * Returns the shared array itself, so a caller that changes an entry changes it for every
	 * later caller.
	 */
	public String[] getCountrys() {
		return COUNTRYS;
	}

	/**
	 * Registers a user, sending the user's toString() text as gsonStr alongside the fixed
	 * superName, language and flag. Returns the integer from the reply's return property, 0 when
	 * the reply body is null, and -1 on any exception, including a non-numeric return.
	 */
	public int userRegister(DDNSUser user, String lang, int flag, int p2pType) {
		int result = 0;
		String methodName = "userRegister";
		String key1 = "gsonStr";
		String key2 = "superName";
		String key3 = "language";
		String key4 = "flag";
		SoapObject rpc = new SoapObject(NAMESPACE, methodName);
		rpc.addProperty(key1, user.toString());
		rpc.addProperty(key2, SUPERUSER);
		rpc.addProperty(key3, lang);
		rpc.addProperty(key4, flag);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = rpc;
		// The account endpoint depends on the device type; for example, DEVICE_P2P selects the
		// P2PURL host.
		String url = getUserURL(p2pType);
		HttpTransportSE transport = new HttpTransportSE(url, TIME_OUT);
		try {
			// This is a blocking network call, and Android refuses network I/O on the main thread,
			// so call it from a worker thread.
			transport.call(null, envelope);
			SoapObject result_obj = (SoapObject) envelope.bodyIn;
			if (result_obj != null) {
				String obj = result_obj.getPropertyAsString("return");
				result = Integer.parseInt(obj);
			}
		} catch (Exception e) {
			result = -1;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same request and result pattern as userRegister: the reply integer, 0 on a null body, and -1
	 * on any failure.
	 */
	public int updatePassword(String oldPassword, String name,
			String newPassword, int p2pType) {
		int result = 0;
		String methodName = "updatePassword";
		String key1 = "oldPassword";
		String key2 = "userName";
		String key3 = "newPassword";
		SoapObject rpc = new SoapObject(NAMESPACE, methodName);
		rpc.addProperty(key1, oldPassword);
		rpc.addProperty(key2, name);
		rpc.addProperty(key3, newPassword);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = rpc;
		String url = getUserURL(p2pType);
		HttpTransportSE transport = new HttpTransportSE(url, TIME_OUT);
		try {
			transport.call(null, envelope);
			SoapObject result_obj = (SoapObject) envelope.bodyIn;
			if (result_obj != null) {
				String obj = result_obj.getPropertyAsString("return");
				result = Integer.parseInt(obj);
			}
		} catch (Exception e) {
			result = -1;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same result pattern; only the user name and language are sent.
	 */
	public int forgetPassword(String name, String lang, int p2pType) {
		int result = 0;
		String methodName = "forgetPassword";
		String key1 = "userName";
		String key2 = "language";
		SoapObject rpc = new SoapObject(NAMESPACE, methodName);
		rpc.addProperty(key1, name);
		rpc.addProperty(key2, lang);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = rpc;
		String url = getUserURL(p2pType);
		HttpTransportSE transport = new HttpTransportSE(url, TIME_OUT);
		try {
			transport.call(null, envelope);
			SoapObject result_obj = (SoapObject) envelope.bodyIn;
			if (result_obj != null) {

				String obj = result_obj.getPropertyAsString("return");
				result = Integer.parseInt(obj);
			}
		} catch (Exception e) {
			result = -1;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fills list with the user's devices and returns the server's code: 0 for success, 1 or 2
	 * passed through. It returns -1 when list is null, when the reply body is null, or when
	 * anything throws. Any other code returns 0 with nothing added. Devices appended before an
	 * exception stay in list.
	 */
	public int getDDNSDeviceList(String name, String password,
			List<DDNSDevice> list, int p2pType) {
		int result = -1;
		if (list == null) {
			return result;
		}
		result = 0;
		String methodName = "getDeviceList";
		String key1 = "email";
		String key2 = "password";
		SoapObject rpc = new SoapObject(NAMESPACE, methodName);
		rpc.addProperty(key1, name);
		rpc.addProperty(key2, password);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = rpc;
		String url = getDeviceURL(p2pType);
		HttpTransportSE transport = new HttpTransportSE(url, TIME_OUT);
		try {
			transport.call(null, envelope);
			SoapObject result_obj = (SoapObject) envelope.bodyIn;
			if (result_obj != null) {
				// Property 0 of the reply holds errorCode, and its own properties from index 1 on
				// are the devices, so five properties yield four devices.
				SoapObject errorInfo = (SoapObject) result_obj.getProperty(0);
				if (errorInfo != null) {
					int errorCode = Integer.parseInt(errorInfo
							.getPropertyAsString("errorCode"));
					switch (errorCode) {
					case 0:
						result = 0;
						int len = errorInfo.getPropertyCount();
						for (int i = 1; i < len; i++) {
							SoapObject obj = (SoapObject) errorInfo
									.getProperty(i);
							String devName = obj
									.getPropertyAsString("devname");
							String domainname = obj
									.getPropertyAsString("domainName");
							int port = Integer.parseInt(obj
									.getPropertyAsString("port"));
							String userName = "";
							String userPwd = "";
							// The safe getter does not throw when devSequence is absent, unlike
							// the other getters here.
							String devSequence = obj
									.getPropertySafelyAsString("devSequence");
							DDNSDevice device = new DDNSDevice();
							device.url = domainname;
							// The suffix is added only when missing: for DEVICE_QUICK, a domain of
							// cam1 becomes cam1 plus QUICKSTR, while one already ending in
							// QUICKSTR is kept. Only the P2P types read login credentials; the
							// others keep empty strings.
							switch (p2pType) {
							case DDNSHelper.DEVICE_QUICK:
								if (!domainname.endsWith(QUICKSTR)) {
									device.url += QUICKSTR;
								}
								break;
							case DDNSHelper.DEVICE_DAHUA:
								if (!domainname.endsWith(DAHUASTR)) {
									device.url += DAHUASTR;
								}
								break;
							case DEVICE_P2P_OVERSEAS:
							case DEVICE_P2P:
								userName = obj
										.getPropertyAsString("loginUserName");
								userPwd = obj
										.getPropertyAsString("loginUserPassword");
								break;
							case DEVICE_P2P_IP:
								userName = obj
										.getPropertyAsString("loginUserName");
								userPwd = obj
										.getPropertyAsString("loginUserPassword");
								break;
							default:
								break;
							}
							// A devname reading anyType{} is replaced by device.url.
							if (devName.equals("anyType{}")) {
								devName = device.url;
							}
							device.devSequence = devSequence;
							device.devname = devName;
							device.port = port;
							device.loginUserName = userName;
							device.loginUserPassword = userPwd;
							list.add(device);
						}
						break;
					case 1:
						result = 1;
						break;
					case 2:
						result = 2;
						break;
					}
				}
			} else {
				result = -1;
			}
		} catch (Exception e) {
			result = -1;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Looks up one device by domain name, choosing the server from the suffix and sending the bare
	 * name. Returns null when nothing is found or on any failure.
	 */
	public DDNSDevice getDeviceByDomainName(String domain) {
		DDNSDevice ddnsDevice = null;
		String methodName = "getDeviceByDomainName";
		String key1 = "domainName";
		String key2 = "userName";
		// Lowercasing with Locale.US keeps the suffix match independent of the device's locale.
		// For example, CAM1 with the DAHUASTR suffix in capitals becomes cam1 and selects
		// DEVICE_DAHUA. Without a known suffix, the name is sent unchanged to the DEVICE_QUICK
		// server.
		String domainName = domain.toLowerCase(Locale.US);
		int p2pType = DEVICE_QUICK;
		if (domainName.contains(DAHUASTR)) {
			domainName = domainName.replace(DAHUASTR, "");
			p2pType = DEVICE_DAHUA;
		} else if (domainName.contains(QUICKSTR)) {
			domainName = domainName.replace(QUICKSTR, "");
			p2pType = DEVICE_QUICK;
		}
		SoapObject rpc = new SoapObject(NAMESPACE, methodName);
		rpc.addProperty(key1, domainName);
		rpc.addProperty(key2, null);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = rpc;
		String url = getDeviceURL(p2pType);
		HttpTransportSE transport = new HttpTransportSE(url, TIME_OUT);
		try {
			transport.call(null, envelope);
			SoapObject result_obj = (SoapObject) envelope.bodyIn;
			if (result_obj != null) {
				String result = result_obj.getPropertyAsString("return");
				// A return of anyType{} yields null without any JSON parse.
				if (result.equals("anyType{}")) {
					ddnsDevice = null;
				} else {
					JSONObject jsonObject = new JSONObject(result);
					ddnsDevice = jsonToDDNSDevice(jsonObject, p2pType);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			ddnsDevice = null;
		}
		return ddnsDevice;
	}

	/**
	 * Looks up a device by sequence, trying the server for type first and then the other P2P
	 * server. The server order is set up only for DEVICE_P2P and DEVICE_P2P_OVERSEAS.
	 */
	public DDNSDevice getDeviceBySequence(int type, String sequence) {
		DDNSDevice ddnsDevice = null;
		String methodName = "getDeviceByDevSequence";
		String key1 = "devSequence";
		String key2 = "userName";

		int[] p2pTypes = new int[2];
		String[] urls = new String[2];
		switch (type) {
		case DDNSHelper.DEVICE_P2P:
			urls[0] = getDeviceURL(DEVICE_P2P);
			p2pTypes[0] = DEVICE_P2P;
			urls[1] = getDeviceURL(DEVICE_P2P_OVERSEAS);
			p2pTypes[1] = DEVICE_P2P_OVERSEAS;
			break;
		case DEVICE_P2P_OVERSEAS:
			urls[0] = getDeviceURL(DEVICE_P2P_OVERSEAS);
			p2pTypes[0] = DEVICE_P2P_OVERSEAS;
			urls[1] = getDeviceURL(DEVICE_P2P);
			p2pTypes[1] = DEVICE_P2P;
			break;
		default:
			break;
		}
		SoapObject rpc = new SoapObject(NAMESPACE, methodName);
		rpc.addProperty(key1, sequence);
		rpc.addProperty(key2, null);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// The same request envelope goes to both servers; each call parses its reply into bodyIn
		// before it is read.
		envelope.bodyOut = rpc;
		// Try each server in order until one knows the device
		for (int i = 0; i < urls.length; i++) {
			ddnsDevice = getDeviceBySequence(p2pTypes[i], envelope, urls[i]);
			if (ddnsDevice != null) {
				break;
			}
		}
		return ddnsDevice;
	}

	/**
	 * Sends the prepared envelope to one server and converts a JSON return into a device tagged
	 * with that server's type. Returns null on an anyType{} return or any failure.
	 */
	private DDNSDevice getDeviceBySequence(int p2pType,
			SoapSerializationEnvelope envelope, String url) {
		DDNSDevice ddnsDevice = null;

		try {
			HttpTransportSE transport = new HttpTransportSE(url, TIME_OUT);
			transport.call(null, envelope);
			SoapObject result_obj = (SoapObject) envelope.bodyIn;
			if (result_obj != null) {
				String result = result_obj.getPropertyAsString("return");
				if (result.equals("anyType{}")) {
					ddnsDevice = null;
				} else {
					JSONObject jsonObject = new JSONObject(result);
					ddnsDevice = jsonToDDNSDevice(jsonObject, p2pType);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			ddnsDevice = null;
		}
		return ddnsDevice;
	}

	/**
	 * Builds a device from the JSON reply. devname, ipAddress, domainName and validdays are
	 * required and throw JSONException when missing; the ports default to 0 and devSequence to an
	 * empty string.
	 */
	private DDNSDevice jsonToDDNSDevice(JSONObject jsonObject, int p2pType)
			throws JSONException {
		DDNSDevice device = new DDNSDevice();
		device.devname = jsonObject.getString("devname");
		device.httpport = jsonObject.optInt("httpport");
		device.ip = jsonObject.getString("ipAddress");
		device.port = jsonObject.optInt("port");
		device.rtspport = jsonObject.optInt("rtspport");
		device.url = jsonObject.getString("domainName");
		device.validdays = jsonObject.getLong("validdays");
		device.devSequence = jsonObject.optString("devSequence");
		String devType = jsonObject.optString("p2ptype");
		// The p2ptype text overrides the field default of DEVICE_QUICK. VVP2P gives
		// DEVICE_P2P_OVERSEAS. DHP2P gives DEVICE_QUICK from the overseas server and DEVICE_DAHUA
		// from the DEVICE_P2P server. Any other combination keeps the default.
		if ("VVP2P".compareToIgnoreCase(devType) == 0) {
			device.p2pType = DEVICE_P2P_OVERSEAS;
		} else if ("DHP2P".compareToIgnoreCase(devType) == 0) {
			if (p2pType == DEVICE_P2P_OVERSEAS) {
				device.p2pType = DEVICE_QUICK;
			} else if (p2pType == DEVICE_P2P) {
				device.p2pType = DEVICE_DAHUA;
			}
		}

		// The suffix follows the server queried, not device.p2pType, so a domain cam1 from the
		// DEVICE_DAHUA server becomes cam1 with DAHUASTR appended.
		switch (p2pType) {
		case DEVICE_QUICK:
			if (!device.url.endsWith(QUICKSTR)) {
				device.url += QUICKSTR;
			}
			break;
		case DEVICE_DAHUA:
			if (!device.url.endsWith(DAHUASTR)) {
				device.url += DAHUASTR;
			}
			break;
		default:
			break;
		}
		return device;
	}

	/**
	 * Fills the host chosen by type into the device-service WSDL address; for example,
	 * DEVICE_QUICK yields the address on QUICKURL.
	 */
	private String getDeviceURL(int p2pType) {
		String url = "http://%s/webservice/GetDeviceInterface?wsdl";
		switch (p2pType) {
		case DEVICE_P2P_OVERSEAS:
			url = String.format(Locale.US, url, P2PURL_OVERSEAS);
			break;
		case DEVICE_QUICK:
			url = String.format(Locale.US, url, QUICKURL);
			break;
		case DEVICE_DAHUA:
			url = String.format(Locale.US, url, DAHUAURL);
			break;
		case DEVICE_P2P:
			url = String.format(Locale.US, url, P2PURL);
			break;
		}
		return url;

	}

	/**
	 * Same host choice as getDeviceURL, but for the registration-service address used by the
	 * account calls.
	 */
	private String getUserURL(int p2pType) {
		String url = "http://%s/webservice/RegisterInterface?wsdl";
		switch (p2pType) {
		case DEVICE_P2P_OVERSEAS:
			url = String.format(Locale.US, url, P2PURL_OVERSEAS);
			break;
		case DEVICE_QUICK:
			url = String.format(Locale.US, url, QUICKURL);
			break;
		case DEVICE_DAHUA:
			url = String.format(Locale.US, url, DAHUAURL);
			break;
		case DEVICE_P2P:
			url = String.format(Locale.US, url, P2PURL);
			break;
		}
		return url;

	}

}
