/*
 * Calls AVNewNetSDK, whose handles are longs with 0 meaning failure, against a device started
 * before each test and stopped after. setUp also runs AV_Init with a listener that queues each
 * disconnect callback into mDisconnects. The helpers log in, read a channel title, read a
 * channel's config and write a config by command. The tests read and change one channel's encode
 * config and title, check the wrong-password code, and check that a dropped connection reaches the
 * listener.
 */
package com.mm.android.avnewnetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.company.NetSDK.AV_CFG_ChannelName;
import com.company.NetSDK.CFG_ENCODE_INFO;
import com.company.NetSDK.FinalVar;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnewnetsdk.entity.encodeconfig.EncodeCapabilities;
import com.mm.android.avnewnetsdk.entity.encodeconfig.VideoStandar;
import com.mm.android.avnewnetsdk.param.AV_IN_GetChannelConfig;
import com.mm.android.avnewnetsdk.param.AV_IN_GetNewDevConfig;
import com.mm.android.avnewnetsdk.param.AV_IN_SetNewDevConfig;
import com.mm.android.avnewnetsdk.param.AV_OUT_GetChannelConfig;
import com.mm.android.avnewnetsdk.param.AV_OUT_GetNewDevConfig;
import com.mm.android.avnewnetsdk.param.AV_OUT_SetNewDevConfig;
import com.mm.android.stubs.device.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The channel encode and title screen's calls (ChannelConfigActivity) through AVNewNetSDK against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class AVNewNetSDKTest {
    private StandInDevice mDevice;
    /**
     * Each entry holds the login id, IP and port as boxed values, in that order.
     */
    private final LinkedBlockingQueue<Object[]> mDisconnects = new LinkedBlockingQueue<Object[]>();

    @Before
    public void setUp() throws Exception {
        // The port in use is read back later with getPort instead of being assumed.
        mDevice = StandInDevice.start(0);
        // AV_Init runs in every setUp with a new listener, and only onDisConnect records anything.
        AVNewNetSDK.AV_Init(new NetEventListener() {
            @Override
            public void onDisConnect(long lLoginID, String pchDVRIP, int nDVRPort) {
                mDisconnects.add(new Object[] {lLoginID, pchDVRIP, nDVRPort});
            }

            @Override
            public void onReConnect(long lLoginID, String pchDVRIP, int nDVRPort) {
            }

            @Override
            public void onSubDisConnect(int emInterfaceType, boolean bOnline, long lOperateHandle, long lLoginID) {
            }
        });
    }

    @After
    public void tearDown() {
        mDevice.stop();
    }

    /**
     * Returns the login handle, 0 on failure, with the reason in out.emErrorCode.
     */
    private long login(String password, AV_OUT_Login out) {
        AV_IN_Login in = new AV_IN_Login();
        in.deviceType = 3;
        in.strDevIP = "127.0.0.1";
        in.nDevPort = mDevice.getPort();
        in.strUsername = "admin";
        in.strPassword = password;
        return AVNewNetSDK.AV_Login(in, out);
    }

    private String getTitle(long handle, int channel) throws Exception {
        AV_IN_GetNewDevConfig in = new AV_IN_GetNewDevConfig();
        in.nChannelID = channel;
        in.nStrCommand = FinalVar.CFG_CMD_CHANNELTITLE;
        AV_OUT_GetNewDevConfig out = new AV_OUT_GetNewDevConfig();
        // out.outData is set to an AV_CFG_ChannelName before the call, and the SDK fills the title
        // into that object.
        out.outData = new AV_CFG_ChannelName();
        assertTrue(AVNewNetSDK.AV_GetNewDevConfig(handle, in, out));
        // The name bytes are decoded as UTF-8, and trim also strips the NUL padding, since
        // String.trim removes characters up to and including the space.
        return new String(((AV_CFG_ChannelName) out.outData).szName, "utf-8").trim();
    }

    private AV_OUT_GetChannelConfig getChannelConfig(long handle, int channel) {
        AV_IN_GetChannelConfig in = new AV_IN_GetChannelConfig();
        in.nChannelID = channel;
        AV_OUT_GetChannelConfig out = new AV_OUT_GetChannelConfig();
        assertTrue(AVNewNetSDK.AV_GetChannelConfig(handle, in, out));
        return out;
    }

    /**
     * Returns the result instead of asserting, so each caller states its own expectation.
     */
    private boolean set(long handle, String command, int channel, Object value) {
        AV_IN_SetNewDevConfig in = new AV_IN_SetNewDevConfig();
        in.nChannelID = channel;
        in.nCommand = command;
        in.nCommandObject = value;
        return AVNewNetSDK.AV_SetNewDevConfig(handle, in, new AV_OUT_SetNewDevConfig());
    }

    @Test
    public void readsAndChangesAChannelsEncodeConfigAndTitle() throws Exception {
        long handle = login("admin", new AV_OUT_Login());
        assertNotEquals(0, handle);

        // Channel indexes start at 0, so channel 1 is titled "Channel 2".
        assertEquals("Channel 2", getTitle(handle, 1));
        AV_OUT_GetChannelConfig config = getChannelConfig(handle, 1);
        assertEquals(VideoStandar.PAL, config.nVideoStandard);
        CFG_ENCODE_INFO encode = config.nEncode;
        assertEquals(704, encode.stuMainStream[0].stuVideoFormat.nWidth);
        assertEquals(1024, encode.stuMainStream[0].stuVideoFormat.nBitRate);
        // The ranges come from the channel's encode config, its encode caps and its video standard
        // together.
        EncodeCapabilities caps = AVNewNetSDK.AV_GetEncodeCapabilities(encode, config.nEncodeCaps, new VideoStandar(config.nVideoStandard));
        assertEquals(Arrays.asList("H.264"), caps.mainFormat[0].VideoCompressionTypes);
        assertEquals(Arrays.asList("D1", "CIF", "720P", "1080P"), caps.mainFormat[0].VideoResolutionTypes);
        assertEquals(Arrays.asList("D1", "CIF", "720P", "1080P"), caps.extraFormat[0].VideoResolutionTypes);
        assertEquals(25, caps.mainFormat[0].FPSMax);
        // 2048 lies strictly inside the main stream's bitrate range, which is the value written
        // below.
        assertTrue(caps.mainFormat[0].BitRateMin < 2048 && 2048 < caps.mainFormat[0].BitRateMax);

        // As the screen saves: the edited encode config and a NUL-padded 64-byte title.
        encode.stuMainStream[0].stuVideoFormat.nBitRate = 2048;
        AV_CFG_ChannelName title = new AV_CFG_ChannelName();
        byte[] name = "Garage".getBytes("utf-8");
        // Only the name's bytes are copied, and the rest of szName stays zero.
        System.arraycopy(name, 0, title.szName, 0, name.length);
        assertTrue(set(handle, FinalVar.CFG_CMD_CHANNELTITLE, 1, title));
        // The title is written first, then the edited encode config under the same channel.
        assertTrue(set(handle, FinalVar.CFG_CMD_ENCODE, 1, encode));

        assertEquals("Garage", getTitle(handle, 1));
        CFG_ENCODE_INFO readBack = getChannelConfig(handle, 1).nEncode;
        assertEquals(2048, readBack.stuMainStream[0].stuVideoFormat.nBitRate);
        // The extra stream keeps 256, and the main stream keeps compression 7 and 25 fps. Only the
        // main bitrate changed.
        assertEquals(256, readBack.stuExtraStream[0].stuVideoFormat.nBitRate);
        assertEquals(7, readBack.stuMainStream[0].stuVideoFormat.emCompression);
        // nFrameRate is cast so that the comparison is between ints.
        assertEquals(25, (int) readBack.stuMainStream[0].stuVideoFormat.nFrameRate);
        // Channel 0 still reads 1024.
        assertEquals(1024, getChannelConfig(handle, 0).nEncode.stuMainStream[0].stuVideoFormat.nBitRate);
        assertTrue(AVNewNetSDK.AV_Logout(handle));
    }

    @Test
    public void aWrongPasswordGivesItsErrorCode() {
        AV_OUT_Login out = new AV_OUT_Login();
        // A wrong password gives handle 0, with the password code in out.
        assertEquals(0, login("wrong", out));
        assertEquals(AV_Login_ErrorCode.AV_Login_Error_Password, out.emErrorCode);
    }

    @Test
    public void aDroppedConnectionReachesTheListener() throws Exception {
        long handle = login("admin", new AV_OUT_Login());
        assertNotEquals(0, handle);
        // The callback comes on another thread, so poll waits up to 10 s.
        mDevice.dropConnections();
        Object[] disconnect = mDisconnects.poll(10, TimeUnit.SECONDS);
        // handle autoboxes to Long and the port to Integer, the same types onDisConnect put in the
        // array, so the two lists compare equal.
        assertEquals(Arrays.asList(handle, "127.0.0.1", mDevice.getPort()), Arrays.asList(disconnect));
        AVNewNetSDK.AV_Logout(handle);
    }
}
