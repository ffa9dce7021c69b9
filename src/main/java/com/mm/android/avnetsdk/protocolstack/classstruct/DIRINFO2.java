/*
 * Holds one recorded-file entry: drive and card numbers, start and end date-time parts, record
 * type, alarm flag, starting cluster and file size. toString prints only the record type and the
 * two timestamps, with years padded to four digits and other parts to two.
 */
package com.mm.android.avnetsdk.protocolstack.classstruct;

import java.util.Locale;

public class DIRINFO2
{
     public byte nDriveNo;
     public byte nCardNo;
     public byte nAudioOrVideo;
     public byte HInt;
     public int nSYear;
     public int nSMonth;
     public int nSDay;
     public int nSHour;
     public int nSMin;
     public int nSSec;
     public int nEYear;
     public int nEMonth;
     public int nEDay;
     public int nEHour;
     public int nEMin;
     public int nESec;
     public byte alarm;
     public byte RecType;
     public byte ImportantRecID;
     public int nStartCluster;
     public int nFileSize;

    @Override
    public String toString()
    {
        // RecType is a signed byte, so values above 127 print as negative numbers.
        String temp = String.format(Locale.US,"Type:%d STime=%04d-%02d-%02d %02d:%02d:%02d, " +
                "ETime=%04d-%02d-%02d %02d:%02d:%02d", RecType, nSYear, nSMonth, nSDay, nSHour, nSMin, nSSec, nEYear, nEMonth, nEDay, nEHour, nEMin, nESec);
        return temp;
    }
}
