/*
 * Tests alarm output switching, PTZ commands and the disk list on a logged-in session. Each effect
 * is checked both through the SDK and in the device's own state, through
 * ModuleState.of(m_session.device). That state holds the alarm outputs, the PTZ commands received
 * and a set of I/O types the device refuses. The query helper turns a false result into null, so a
 * test can read AV_GetLastError after a refusal.
 */
package com.mm.android.avnetsdk.module.iocontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevDiskState;
import com.mm.android.stubs.device.ModuleState;
import com.mm.android.avnetsdk.StandInSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Alarm outputs, PTZ commands and disk state against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class CIOControlFuncMdlTest {
	@Rule
	public StandInSession.Login m_session = new StandInSession.Login();


	private AV_OUT_QueryIOControlState query(int nType) {
		AV_IN_QueryIOControlState in = new AV_IN_QueryIOControlState();
		in.emType = nType;
		AV_OUT_QueryIOControlState out = new AV_OUT_QueryIOControlState();
		return AVNetSDK.AV_QueryIOControlState(m_session.handle, in, out) ? out : null;
	}

	@Test
	public void ioControlSwitchesAnAlarmOutput() {
		// Type 7 reports one alarm channel, and its mode is 2 before any control call.
		AV_OUT_QueryIOControlState out = query(7);
		assertEquals(1, out.maxAlarmChannelCout);
		assertEquals(Integer.valueOf(2), out.modes.get(0));

		AV_IN_IOControl ctrl = new AV_IN_IOControl();
		ctrl.emType = 7;
		ctrl.states = new HashMap<Integer, Integer>();
		// The states map goes from output channel to the wanted value, here channel 0 to 1.
		ctrl.states.put(0, 1);
		assertTrue(AVNetSDK.AV_IOControl(m_session.handle, ctrl));
		assertTrue(ModuleState.of(m_session.device).isAlarmOutOn(0));
		// A fresh query now reports mode 1, so the query reflects the switch made just before.
		assertEquals(Integer.valueOf(1), query(7).modes.get(0));
	}

	@Test
	public void anUnsupportedIOTypeAsksForTheOldType() {
		// Adding 7 to unsupportedIOTypes makes the device refuse that type. Then query returns
		// null, and AV_ALARM_NOT_SUPPORT is left as the last error.
		ModuleState.of(m_session.device).unsupportedIOTypes.add(7);
		assertEquals(null, query(7));
		assertEquals(AVNetSDK.AV_ALARM_NOT_SUPPORT, AVNetSDK.AV_GetLastError());
		// Type 2 is still answered, with mode 0 for channel 0.
		assertEquals(Integer.valueOf(0), query(2).modes.get(0));
	}

	@Test
	public void aPTZCommandReachesTheDevice() throws Exception {
		AV_IN_PTZ ptz = new AV_IN_PTZ();
		ptz.nChannelID = 2;
		ptz.nType = 4;
		ptz.nParam2 = 5;
		assertTrue(AVNetSDK.AV_ControlPTZ(m_session.handle, ptz, new AV_OUT_PTZ()));
		ptz.bStop = true;
		assertTrue(AVNetSDK.AV_ControlPTZ(m_session.handle, ptz, new AV_OUT_PTZ()));
		// PTZ commands reach the device on another thread, so the loop waits up to about one
		// second (100 × 10 ms) for both commands before asserting.
		for (int i = 0; i < 100 && ModuleState.of(m_session.device).ptzCommands.size() < 2; i++) {
			Thread.sleep(10);
		}
		// The first command holds channel 2, type 4 and nParam2 5 at indexes 0, 1 and 3. Index 5
		// is 0 for the start and 1 for the stop sent after bStop.
		assertArrayEquals(new int[] { 2, 4, 0, 5, 0, 0 }, ModuleState.of(m_session.device).ptzCommands.get(0));
		assertEquals(1, ModuleState.of(m_session.device).ptzCommands.get(1)[5]);
	}

	@Test
	public void diskInfoListsTheDeviceDisks() {
		AV_IN_SysInfo in = new AV_IN_SysInfo();
		in.nType = 2;
		AV_OUT_SysInfo out = new AV_OUT_SysInfo();
		assertTrue(AVNetSDK.AV_QuerrySystemInfo(m_session.handle, in, out));
		// nType 2 returns the disks as a ClassDevDiskState[] in out.val.
		ClassDevDiskState[] disks = (ClassDevDiskState[]) out.val;
		assertEquals(2, disks.length);
		assertEquals(1, disks[1].bDiskNum);
		assertEquals(1, disks[1].dwStatus);
		// Disk 0 reports 512 * 1024 free and a non-zero volume, while disk 1 is numbered 1 with
		// status 1.
		assertEquals(512 * 1024, disks[0].dwFreeSpace);
		assertFalse(disks[0].dwVolume == 0);
	}
}
