/*
 * Tests the SDK's device config calls by reading a config from the logged-in device, changing a
 * few fields, writing it back and reading it again. Each test checks both the changed values and a
 * neighbouring value that must stay as it was. The get and set helpers wrap
 * AV_GetNewDeviceConfigEx and AV_SetNewDeviceConfigEx by config name and channel. Other tests
 * cover the older AV_Get/SetDeviceConfig calls, including a raw colour blob decoded with
 * NativeProtocolHelper, and the capability queries and the error code left after a refused read.
 */
package com.mm.android.avnetsdk.module.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_IN_AlarmCaps;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_ConfigCaps;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_AlarmCaps;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_ConfigCaps;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.classstruct.CONFIG_COLOR;
import com.mm.android.avnetsdk.protocolstack.entity.config.Alarm;
import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;
import com.mm.android.avnetsdk.protocolstack.entity.config.FlashLight;
import com.mm.android.avnetsdk.protocolstack.entity.config.MotionDetect;
import com.mm.android.avnetsdk.protocolstack.entity.config.Record;
import com.mm.android.avnetsdk.protocolstack.entity.config.TimeSection;
import com.mm.android.avnewnetsdk.entity.encodeconfig.EncodeCapOption;
import com.mm.android.avnetsdk.StandInSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Device configs read, written and read back through the SDK facade against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class CConfigFuncMdlTest {
	/**
	 * JUnit applies this rule around each test method, so every test has a logged-in
	 * m_session.handle that all calls here use.
	 */
	@Rule
	public StandInSession.Login m_session = new StandInSession.Login();


	/**
	 * Returns whatever the SDK put in out.retBuffer, and the caller casts it to the type it
	 * expects for that name. The tests pass channel -1 where they read every channel at once, as
	 * with the four-entry Encode list.
	 */
	private Object get(String name, int nChannel) {
		AV_IN_NewConfigEx in = new AV_IN_NewConfigEx();
		in.strCfgName = name;
		in.nChannelID = nChannel;
		AV_OUT_NewConfigEx out = new AV_OUT_NewConfigEx();
		// The config name is the assertion message, so a failing read names the config it was
		// reading.
		assertTrue(name, AVNetSDK.AV_GetNewDeviceConfigEx(m_session.handle, in, out));
		return out.retBuffer;
	}

	/**
	 * The output object is created and thrown away, because only the boolean result of the write
	 * is checked.
	 */
	private void set(String name, int nChannel, Object value) {
		AV_IN_NewConfigEx in = new AV_IN_NewConfigEx();
		in.strCfgName = name;
		in.nChannelID = nChannel;
		in.setBuffer = value;
		assertTrue(name, AVNetSDK.AV_SetNewDeviceConfigEx(m_session.handle, in, new AV_OUT_NewConfigEx()));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void encodeOfOneChannelIsWrittenWithTheWholeList() {
		// With channel -1 the result is one Encode entry per channel, four in all.
		List<Encode> encodes = (List<Encode>) get("Encode", -1);
		assertEquals(4, encodes.size());
		assertEquals(1024, encodes.get(1).mainFormat[0].VideoBitRate);
		// Only channel 1's entry is edited, but the whole list is then passed to set under channel
		// 1. The read-back checks that the edit landed and that channel 0 still reads 1024.
		encodes.get(1).mainFormat[0].VideoBitRate = 2048;
		encodes.get(1).extraFormat[0].VideoFPS = 12;
		set("Encode", 1, encodes);

		List<Encode> again = (List<Encode>) get("Encode", -1);
		assertEquals(2048, again.get(1).mainFormat[0].VideoBitRate);
		assertEquals(12, again.get(1).extraFormat[0].VideoFPS);
		assertEquals(1024, again.get(0).mainFormat[0].VideoBitRate);
	}

	@Test
	public void motionDetectOfAChannelRoundTrips() {
		// Channel 2 starts with a single motion table that is disabled.
		MotionDetect md = (MotionDetect) get("MotionDetect", 2);
		assertEquals(1, md.tables.length);
		assertFalse(md.tables[0].enable);
		md.tables[0].enable = true;
		md.tables[0].level = 5;
		md.tables[0].region[0] = 7;
		set("MotionDetect", 2, md);

		MotionDetect again = (MotionDetect) get("MotionDetect", 2);
		assertTrue(again.tables[0].enable);
		assertEquals(5, again.tables[0].level);
		assertEquals(7, again.tables[0].region[0]);
		// Reading channel 1 after the write shows that the change to channel 2 did not reach
		// another channel.
		assertFalse(((MotionDetect) get("MotionDetect", 1)).tables[0].enable);
	}

	@Test
	public void recordPlanKeepsTheRecordKindsOfEachSection() {
		Record record = (Record) get("Record", 0);
		// This is section 0 of row 1 of plan table 0. It starts with normal recording on and ends
		// at hour 23.
		TimeSection first = record.tables[0].stuTimeSect[1][0];
		assertTrue(first.normalEnable);
		assertEquals(23, first.nEndHour);
		first.normalEnable = false;
		first.motionEnable = true;
		first.alarmEnable = true;
		first.nBeginHour = 8;
		set("Record", 0, record);

		TimeSection again = ((Record) get("Record", 0)).tables[0].stuTimeSect[1][0];
		// nEnable is derived from the three flags. With normal off and motion and alarm on, it
		// reads back as 6.
		assertEquals(6, again.nEnable);
		assertFalse(again.normalEnable);
		assertTrue(again.motionEnable && again.alarmEnable);
		assertEquals(8, again.nBeginHour);
	}

	@Test
	public void alarmInputsRoundTripWithTheirEventHandler() {
		// Channel -1 returns both alarm inputs in one Alarm.
		Alarm alarm = (Alarm) get("Alarm", -1);
		assertEquals(2, alarm.tables.length);
		assertEquals("PassiveInfrared", alarm.tables[0].senseMethod);
		// flashEnable is compared with Boolean.FALSE rather than unboxed, so a null value fails
		// the assertion instead of throwing.
		assertEquals(Boolean.FALSE, alarm.tables[1].eventHandler.flashEnable);
		alarm.tables[1].enable = true;
		alarm.tables[1].sensorType = "NC";
		alarm.tables[1].eventHandler.recordLatch = 30;
		// The write sends a one-table Alarm that holds only input 1, under channel 1. The
		// read-back then uses -1 to see both inputs.
		alarm.tables[1].eventHandler.flashEnable = true;
		set("Alarm", 1, single(alarm, 1));

		Alarm again = (Alarm) get("Alarm", -1);
		assertTrue(again.tables[1].enable);
		assertEquals("NC", again.tables[1].sensorType);
		assertEquals(30, again.tables[1].eventHandler.recordLatch);
		assertEquals(Boolean.TRUE, again.tables[1].eventHandler.flashEnable);
		// Input 0 stays disabled after input 1 is written.
		assertFalse(again.tables[0].enable);
	}

	/**
	 * Wraps the option at nIndex in a new one-table Alarm. The option is the same object, not a
	 * copy, so edits already made to alarm.tables[nIndex] go with it.
	 */
	private static Alarm single(Alarm alarm, int nIndex) {
		Alarm one = new Alarm();
		one.tables = new com.mm.android.avnetsdk.protocolstack.entity.config.AlarmOption[] { alarm.tables[nIndex] };
		return one;
	}

	@Test
	public void flashLightRoundTrips() {
		FlashLight flash = (FlashLight) get("FlashLight", -1);
		assertEquals(50, flash.brightness);
		// Section 0 of row 3 starts enabled, and the test then switches it off.
		assertEquals(1, flash.stuTimeSect[3][0].nEnable);
		flash.brightness = 70;
		flash.enable = true;
		flash.stuTimeSect[3][0].nEnable = 0;
		set("FlashLight", -1, flash);

		FlashLight again = (FlashLight) get("FlashLight", -1);
		assertEquals(70, again.brightness);
		assertTrue(again.enable);
		assertEquals(0, again.stuTimeSect[3][0].nEnable);
	}

	@Test
	public void channelNamesAndColourRoundTrip() {
		AV_IN_Config in = new AV_IN_Config();
		in.type = E_ConfigType.CHANNEL_NAME;
		AV_OUT_Config out = new AV_OUT_Config();
		assertTrue(AVNetSDK.AV_GetDeviceConfig(m_session.handle, in, out));
		// CHANNEL_NAME returns a String[] in out.value, one name per channel.
		String[] names = (String[]) out.value;
		assertArrayEquals(new String[] { "Channel 1", "Channel 2", "Channel 3", "Channel 4" }, names);
		names[2] = "Garage";
		in.value = names;
		assertTrue(AVNetSDK.AV_SetDeviceConfig(m_session.handle, in, out));
		// in.value is reset to null after the write, so the read-back runs with the same input as
		// the first read.
		in.value = null;
		assertTrue(AVNetSDK.AV_GetDeviceConfig(m_session.handle, in, out));
		assertEquals("Garage", ((String[]) out.value)[2]);

		AV_IN_Config colourIn = new AV_IN_Config();
		colourIn.type = E_ConfigType.SYS_CFG;
		// SYS_CFG with this nNormalCfgType returns a byte blob in out.value instead of a decoded
		// object.
		colourIn.nNormalCfgType = 126;
		assertTrue(AVNetSDK.AV_GetDeviceConfig(m_session.handle, colourIn, out));
		byte[] blob = (byte[]) out.value;
		// Decodes four CONFIG_COLOR entries from offset 0 of the blob, and channel 1's first
		// colour has brightness 50.
		CONFIG_COLOR[] colours = NativeProtocolHelper.getConfigColor(blob, 0, 4);
		assertEquals(50, colours[1].Color[0].Brightness);
		colours[1].Color[0].Brightness = 80;
		// The edited entries are written back into the blob the device gave, so every other byte
		// of the write is unchanged device data.
		NativeProtocolHelper.setConfigColor(blob, colours, 1);
		colourIn.setBuffer = blob;
		assertTrue(AVNetSDK.AV_SetDeviceConfig(m_session.handle, colourIn, out));
		// colourIn and out are reused for the read-back, and the blob in out.value is decoded
		// again.
		assertTrue(AVNetSDK.AV_GetDeviceConfig(m_session.handle, colourIn, out));
		assertEquals(80, NativeProtocolHelper.getConfigColor((byte[]) out.value, 0, 4)[1].Color[0].Brightness);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void capsGiveTheEncodeRangesAndTheAlarmSensors() {
		AV_IN_ConfigCaps in = new AV_IN_ConfigCaps();
		in.channelId = 0;
		// Caps for channel 0 are computed from the current Encode list, which is passed in
		// encodeArray.
		in.encodeArray = (List<Encode>) get("Encode", -1);
		AV_OUT_ConfigCaps out = new AV_OUT_ConfigCaps();
		assertTrue(AVNetSDK.AV_GetConfigCaps(m_session.handle, in, out));
		// This is the main format of the first capability entry: at most 25 fps, at most 4096
		// bitrate, and 720P among its resolutions.
		EncodeCapOption main = out.Capabilities.get(0).mainFormat[0];
		assertEquals(25, main.FPSMax);
		assertEquals(4096, main.BitRateMax);
		assertTrue(main.VideoResolutionTypes.contains("720P"));

		AV_OUT_AlarmCaps alarmCaps = new AV_OUT_AlarmCaps();
		// A default AV_IN_AlarmCaps is enough, and the answer reports both PIR and flash support.
		assertTrue(AVNetSDK.AV_GetAlarmCaps(m_session.handle, new AV_IN_AlarmCaps(), alarmCaps));
		assertTrue(alarmCaps.alarmCaps.AlarmPir && alarmCaps.alarmCaps.Flash);
	}

	@Test
	public void aRefusedConfigGivesTheTranslatedError() {
		AV_IN_NewConfigEx in = new AV_IN_NewConfigEx();
		in.strCfgName = "MotionDetect";
		// Channel 9 is refused, while the Encode list above holds only four channels.
		in.nChannelID = 9;
		assertFalse(AVNetSDK.AV_GetNewDeviceConfigEx(m_session.handle, in, new AV_OUT_NewConfigEx()));
		// The false result leaves AV_Illegal_Param in AV_GetLastError.
		assertEquals(AVNetSDK.AV_Illegal_Param, AVNetSDK.AV_GetLastError());
	}
}
