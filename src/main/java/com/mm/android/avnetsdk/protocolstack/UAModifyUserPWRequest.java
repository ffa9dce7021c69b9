/*
 * Builds a password-change packet: the account name and three password fields, joined by colons,
 * sent as UTF-8 text after a 32-byte header. Byte 0 of the header is set, byte 8 carries the
 * constructor's type, and the text length sits at offset 4.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class UAModifyUserPWRequest implements IPDU
{
    public int mType;

    public UAModifyUserPWRequest(int type) {
        mType = type;
    }

    public String accountName;
    public String oldPassword;
    public String newPassword;
    public String checkPassword;

    @Override
    public byte[] Serialize()
    {
        // Null fields are formatted as the text "null".
        String s = String.format(Locale.US,"%s:%s:%s:%s", accountName, oldPassword, newPassword, checkPassword);
        byte[] byRet = null;
        byte[] byteExtends = null;
        try {
            byteExtends = s.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int nExtLen = byteExtends.length;
        byRet = new byte[32 + nExtLen];

        byRet[0] = (byte) (0xa6);
        // Only the low 8 bits of mType are kept, so 257 is sent as 1.
        byRet[8] = (byte) mType;
        ExtByte.DWORD(byRet, 4, nExtLen);
        System.arraycopy(byteExtends, 0, byRet, 32, nExtLen);

        return byRet;
    }

    @Override
    public boolean Deserialize(byte[] serialize)
    {
        return false;
    }
}
