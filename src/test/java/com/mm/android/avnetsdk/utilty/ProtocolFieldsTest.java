/*
 * Tests ExtByte's little-endian int write and read at an offset, and ParseVersionSix's parsing of
 * "Key:value" text replies into a map kept per socket id.
 */
package com.mm.android.avnetsdk.utilty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;

/** The header fields and the text replies that every device request rests on. */
public class ProtocolFieldsTest {

	@Test
	public void headerFieldsAreLittleEndianBothWays() {
		byte[] data = new byte[8];
		// 0x12345678 written at offset 2 puts the low byte 0x78 at data[2] and the high byte 0x12
		// at data[5].
		ExtByte.DWORD(data, 2, 0x12345678);
		assertEquals(0x78, data[2] & 0xff);
		assertEquals(0x12, data[5] & 0xff);
		assertEquals(0x12345678, ExtByte.DINT(data, 2));
		assertEquals(0x12345678, ExtByte.FourBytesToInt(data, 2));
		// -2 reads back as -2, so the sign survives the round trip.
		ExtByte.DWORD(data, 0, -2);
		assertEquals(-2, ExtByte.DINT(data, 0));
	}

	@Test
	public void textReplyIsSplitIntoKeysPerSocket() {
		ParseVersionSix parser = ParseVersionSix.getInstance();
		// Socket 901 has no map until a reply for it is parsed.
		assertNull(parser.getKeyVaule(901));
		// Lines split on CRLF, and text after a second colon is dropped, so "ChannelCount:4:extra"
		// gives "4".
		parser.Parse(901, "TransactionID:7\r\nChannelCount:4:extra");
		HashMap<String, String> map = parser.getKeyVaule(901);
		assertEquals("7", map.get("TransactionID"));
		assertEquals("4", map.get("ChannelCount"));
		// A null reply keeps the previous map.
		parser.Parse(901, null);
		assertEquals("7", parser.getKeyVaule(901).get("TransactionID"));
		// A new reply replaces the whole map, so TransactionID is gone.
		parser.Parse(901, "A:1");
		assertNull(parser.getKeyVaule(901).get("TransactionID"));
	}
}
