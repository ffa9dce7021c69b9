/*
 * Converts event-linkage settings between EventHandler objects and two JSON layouts, in both
 * directions. deserializeEventHandler and serializeEventHandler use a layout where channel lists
 * are plain integer arrays and each PtzLink entry is a positional array. The F5 pair uses a layout
 * where every channel is an object with an "En" flag: reading keeps the indexes whose flag is 1,
 * and writing rebuilds one flag object per channel through checkChannel. The class holds no
 * fields, so every result goes into the JSONObject or EventHandler passed in. Both deserializers
 * write into eventHandler.stuTimeSect without allocating it, so it must already be allocated and
 * large enough.
 */
package com.mm.android.avnetsdk.protocolstack.entity.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

    /**
     * Fills every field this layout covers, with defaults for missing keys: the counts AlarmOut,
     * ExAlarmOut, Matrix, Record, Snapshot and Tour default to 1, latches and Dejitter to 0, and
     * plain booleans to false. Each channel array and ptzLink ends up non-null. The one exception
     * is stuTimeSect, which is left untouched when TimeSection is absent. A channel element that
     * is not convertible to int makes getInt throw JSONException partway through, leaving earlier
     * fields already assigned.
     */
    public void deserializeEventHandler(JSONObject eventHandlerObject, EventHandler eventHandler) throws JSONException {
        eventHandler.alarmOut = eventHandlerObject.optInt("AlarmOut",1);

        // A missing key and an empty JSON array both end as a zero-length int array, so later code
        // can read .length without a null check; for example [0,2] becomes {0,2}.
        JSONArray alarmOutChannels = eventHandlerObject.optJSONArray("AlarmOutChannels");
        if(alarmOutChannels != null) {
            int aocLen = alarmOutChannels.length();
            if (aocLen > 0) {
                eventHandler.alarmOutChannels = new int[aocLen];
                for (int j = 0 ; j < aocLen ; j++) {
                    eventHandler.alarmOutChannels[j] = alarmOutChannels.getInt(j);
                }
            } else {
                eventHandler.alarmOutChannels = new int[0];
            }
        } else {
            eventHandler.alarmOutChannels = new int[0];
        }

        // optBoolean with no default gives false when the key is missing or its value is not a
        // boolean.
        eventHandler.alarmOutEnable = eventHandlerObject.optBoolean("AlarmOutEnable");
        eventHandler.alarmOutLatch = eventHandlerObject.optInt("AlarmOutLatch", 0);
        eventHandler.beepEnable = eventHandlerObject.optBoolean("BeepEnable");
        eventHandler.dejitter = eventHandlerObject.optInt("Dejitter",0);
        eventHandler.exAlarmOut = eventHandlerObject.optInt("ExAlarmOut",1);

        JSONArray exAlarmOutChannels  = eventHandlerObject.optJSONArray("ExAlarmOutChannels");
        if(exAlarmOutChannels != null) {
            int eaocLen = exAlarmOutChannels.length();
            if (eaocLen > 0) {
                eventHandler.exAlarmOutChannels = new int[eaocLen];
                for (int j = 0; j < eaocLen; j++) {
                    eventHandler.exAlarmOutChannels[j] = exAlarmOutChannels.getInt(j);
                }
            } else {
                eventHandler.exAlarmOutChannels = new int[0];
            }
        } else {
            eventHandler.exAlarmOutChannels = new int[0];
        }

        eventHandler.exAlarmOutEnable = eventHandlerObject.optBoolean("ExAlarmOutEnable",false);
        // isNull is true both for an absent key and for an explicit JSON null, so flashEnable is
        // three-valued: null, true or false; this is the only field here that can be left null.
        if(eventHandlerObject.isNull("FlashEnable")) {
            eventHandler.flashEnable = null;
        } else {
            eventHandler.flashEnable = eventHandlerObject.optBoolean("FlashEnable",false);
        }
        eventHandler.flashLatch = eventHandlerObject.optInt("FlashLatch",0);
        eventHandler.logEnable = eventHandlerObject.optBoolean("LogEnable");
        eventHandler.mMSEnable = eventHandlerObject.optBoolean("MMSEnable");
        eventHandler.mailEnable = eventHandlerObject.optBoolean("MailEnable");
        eventHandler.matrix = eventHandlerObject.optInt("Matrix",1);

        JSONArray matrixChannels = eventHandlerObject.optJSONArray("MatrixChannels");
        if(matrixChannels != null) {
            int mcLen = matrixChannels.length();
            if (mcLen > 0) {
                eventHandler.matrixChannels = new int[mcLen];
                for (int j = 0; j < mcLen; j++) {
                    eventHandler.matrixChannels[j] = matrixChannels.getInt(j);
                }
            } else {
                eventHandler.matrixChannels = new int[0];
            }
        } else {
            eventHandler.matrixChannels = new int[0];
        }

        eventHandler.matrixEnable = eventHandlerObject.optBoolean("MatrixEnable");
        eventHandler.messageEnable = eventHandlerObject.optBoolean("MessageEnable");

        // Each PtzLink entry is itself an array whose shape depends on element 0. A "None" entry
        // is [type, channel], and its channel is read with getInt, so it must be present. Any
        // other entry is [type, p1, p2, p3, channel], with missing positions defaulting to 0; for
        // example ["X", 5, 0, 0, 2] gives param1 5 and channelNum 2. An empty JSON array yields a
        // zero-length ptzLink array.
        JSONArray ptzLinkArray = eventHandlerObject.optJSONArray("PtzLink");
        if(ptzLinkArray != null) {
            int ptzLen = ptzLinkArray.length();
            eventHandler.ptzLink = new PtzLink[ptzLen];
            for(int j = 0; j < ptzLen; j++) {
                JSONArray item = ptzLinkArray.getJSONArray(j);
                // getString(0) runs before either branch, so element 0 must exist in every entry,
                // even though the else branch reads it again with optString.
                if(item.getString(0).equals("None")) {
                    eventHandler.ptzLink[j] = new PtzLink();
                    eventHandler.ptzLink[j].type = item.getString(0);
                    eventHandler.ptzLink[j].channelNum = item.getInt(1);
                } else {
                    eventHandler.ptzLink[j] = new PtzLink();
                    eventHandler.ptzLink[j].type = item.optString(0, null);
                    eventHandler.ptzLink[j].param1 = item.optInt(1, 0);
                    eventHandler.ptzLink[j].param2 = item.optInt(2, 0);
                    eventHandler.ptzLink[j].param3 = item.optInt(3, 0);
                    eventHandler.ptzLink[j].channelNum = item.optInt(4, 0);
                }
            }
        } else {
            // With the key absent, ptzLink is still set to an empty array, which the serializer
            // writes back as an empty PtzLink array rather than omitting it.
            eventHandler.ptzLink = new PtzLink[0];
        }

        eventHandler.ptzLinkEnable = eventHandlerObject.optBoolean("PtzLinkEnable", false);
        eventHandler.record = eventHandlerObject.optInt("Record",1);

        JSONArray recordChannels = eventHandlerObject.optJSONArray("RecordChannels");
        if (recordChannels != null) {
            int rcLen = recordChannels.length();
            if (rcLen > 0) {
                eventHandler.recordChannels = new int[rcLen];
                for (int j = 0; j < rcLen; j++) {
                    eventHandler.recordChannels[j] = recordChannels.getInt(j);
                }
            } else {
                eventHandler.recordChannels = new int[0];
            }
        } else {
            eventHandler.recordChannels = new int[0];
        }

        eventHandler.recordEnable = eventHandlerObject.optBoolean("RecordEnable");
        eventHandler.recordLatch = eventHandlerObject.optInt("RecordLatch",0);
        eventHandler.snapshot = eventHandlerObject.optInt("Snapshot",1);

        JSONArray snapshotChannels = eventHandlerObject.optJSONArray("SnapshotChannels");
        if (snapshotChannels != null) {
            int scLen = snapshotChannels.length();
            if (scLen > 0) {
                eventHandler.snapshotChannels = new int[scLen];
                for (int j = 0; j < scLen; j++) {
                    eventHandler.snapshotChannels[j] = snapshotChannels.getInt(j);
                }
            } else {
                eventHandler.snapshotChannels = new int[0];
            }
        } else {
            eventHandler.snapshotChannels = new int[0];
        }

        eventHandler.snapshotEnable = eventHandlerObject.optBoolean("SnapshotEnable");

        // Reads at most 7 day rows and at most 6 segments per row; anything beyond that is
        // ignored. Each segment string is parsed as "E HH:MM:SS-HH:MM:SS": for example "1
        // 08:00:00-17:30:00" gives nEnable 1, a begin time of 8:00:00 and an end time of 17:30:00.
        // A row that is not a JSONArray, or a cell that is not a String, fails the cast with
        // ClassCastException. A string missing a space, dash or colon fails with
        // ArrayIndexOutOfBoundsException or NumberFormatException rather than JSONException.
        JSONArray timeSection = eventHandlerObject.optJSONArray("TimeSection");
        if (timeSection != null) {
            for (int j = 0; j < Math.min(7,timeSection.length()); j ++) {
                JSONArray item = (JSONArray) timeSection.get(j);
                for (int k = 0; k < Math.min(6,item.length()); k++) {
                    String timeStr = (String) item.get(k);
                    TimeSection time = new TimeSection();
                    String[] temps = timeStr.split(" ");
                    time.nEnable = Integer.valueOf(temps[0]);
                    String[] times = temps[1].split("-");
                    String[] startTime = times[0].split(":");
                    String[] endTime = times[1].split(":");
                    time.nBeginHour = Integer.valueOf(startTime[0]);
                    time.nBeginMinute = Integer.valueOf(startTime[1]);
                    time.nBeginSecond = Integer.valueOf(startTime[2]);
                    // An end hour above 23, such as "24:00:00", is clamped to 23:59:59, so the
                    // stored end always stays within one day; the minute and second parts of such
                    // an end are not parsed at all.
                    if (Integer.valueOf(endTime[0]) > 23) {
                        time.nEndHour = 23;
                        time.nEndMinute = 59;
                        time.nEndSecond = 59;
                    } else {
                        time.nEndHour = Integer.valueOf(endTime[0]);
                        time.nEndMinute = Integer.valueOf(endTime[1]);
                        time.nEndSecond = Integer.valueOf(endTime[2]);
                    }
                    // Overwrites the cell in place, so stuTimeSect must have at least 7 rows of 6
                    // cells, or the write throws.
                    eventHandler.stuTimeSect[j][k] = time;
                }
            }
        }

        eventHandler.tipEnable = eventHandlerObject.optBoolean("TipEnable");
        eventHandler.tour = eventHandlerObject.optInt("Tour",1);

        JSONArray tourChannels = eventHandlerObject.optJSONArray("TourChannels");
        if (tourChannels != null) {
            int tcLen = tourChannels.length();
            if (tcLen > 0) {
                eventHandler.tourChannels = new int[tcLen];
                for (int j = 0; j < tcLen; j++) {
                    eventHandler.tourChannels[j] = tourChannels.getInt(j);
                }
            } else {
                eventHandler.tourChannels = new int[0];
            }
        } else {
            eventHandler.tourChannels = new int[0];
        }

        eventHandler.tourEnable = eventHandlerObject.optBoolean("TourEnable");
        eventHandler.voiceEnable = eventHandlerObject.optBoolean("VoiceEnable");
    }

    /**
     * Writes back every key deserializeEventHandler reads, with the same names. A null channel
     * array is written as an empty JSON array, while PtzLink and TimeSection are left out entirely
     * when their fields are null. Existing keys in eventHandlerObject are overwritten, and any
     * others are kept.
     */
    public void serializeEventHandler(JSONObject eventHandlerObject, EventHandler eventHandler) throws JSONException {
        eventHandlerObject.put("AlarmOut", eventHandler.alarmOut);

        JSONArray alarmOutChannelsArray = new JSONArray();
        if (eventHandler.alarmOutChannels != null) {
            int [] alarmOutChannels = eventHandler.alarmOutChannels;
            for (int j = 0; j < alarmOutChannels.length; j++) {
                // put(j, value) on an array that currently has length j appends, so the JSON order
                // matches the int array order.
                alarmOutChannelsArray.put(j, alarmOutChannels[j]);
            }
        }
        eventHandlerObject.put("AlarmOutChannels", alarmOutChannelsArray);

        eventHandlerObject.put("AlarmOutEnable", eventHandler.alarmOutEnable);
        eventHandlerObject.put("AlarmOutLatch", eventHandler.alarmOutLatch);
        eventHandlerObject.put("BeepEnable", eventHandler.beepEnable);
        eventHandlerObject.put("Dejitter", eventHandler.dejitter);
        eventHandlerObject.put("ExAlarmOut", eventHandler.exAlarmOut);
        JSONArray exAlarmOutChannelsArray = new JSONArray();
        if (eventHandler.exAlarmOutChannels != null) {
            int[] exAlarmOutChannels = eventHandler.exAlarmOutChannels;
            for (int j = 0; j < exAlarmOutChannels.length; j++) {
                exAlarmOutChannelsArray.put(j, exAlarmOutChannels[j]);
            }
        }
        eventHandlerObject.put("ExAlarmOutChannels", exAlarmOutChannelsArray);
        eventHandlerObject.put("ExAlarmOutEnable", eventHandler.exAlarmOutEnable);
        // flashEnable is passed as an object, and org.json's put removes the key when the value is
        // null. A null flag therefore leaves FlashEnable absent, and the deserializer reads that
        // back as null.
        eventHandlerObject.put("FlashEnable", eventHandler.flashEnable);
        eventHandlerObject.put("FlashLatch", eventHandler.flashLatch);
        eventHandlerObject.put("LogEnable", eventHandler.logEnable);
        eventHandlerObject.put("MMSEnable", eventHandler.mMSEnable);
        eventHandlerObject.put("MailEnable", eventHandler.mailEnable);
        eventHandlerObject.put("Matrix", eventHandler.matrix);
        JSONArray matrixChannelsArray = new JSONArray();
        if (eventHandler.matrixChannels != null) {
            int[] matrixChannels = eventHandler.matrixChannels;
            for (int j = 0; j < matrixChannels.length; j++) {
                matrixChannelsArray.put(j, matrixChannels[j]);
            }
        }
        eventHandlerObject.put("MatrixChannels", matrixChannelsArray);
        eventHandlerObject.put("MatrixEnable", eventHandler.matrixEnable);
        eventHandlerObject.put("MessageEnable", eventHandler.messageEnable);

        if(eventHandler.ptzLink != null) {
            JSONArray ptzLinkArray = new JSONArray();
            int ptzLinkLen = eventHandler.ptzLink.length;
            for (int j = 0; j < ptzLinkLen; j++) {
                PtzLink ptzLink = eventHandler.ptzLink[j];
                JSONArray item = new JSONArray();
                // ptzLink.type must be non-null for equals to be called. A "None" link is written
                // in the two-element form, and any other link in the five-element form, mirroring
                // the deserializer's branches.
                if(ptzLink.type.equals("None")) {
                    item.put(0, "None");
                    item.put(1, ptzLink.channelNum);
                } else {
                    item.put(0, ptzLink.type);
                    item.put(1, ptzLink.param1);
                    item.put(2, ptzLink.param2);
                    item.put(3, ptzLink.param3);
                    item.put(4, ptzLink.channelNum);
                }
                ptzLinkArray.put(item);
            }
            eventHandlerObject.put("PtzLink", ptzLinkArray);
        }

        eventHandlerObject.put("PtzLinkEnable", eventHandler.ptzLinkEnable);
        eventHandlerObject.put("Record", eventHandler.record);
        JSONArray recordChannelsArray = new JSONArray();
        if (eventHandler.recordChannels != null) {
            int[] recordChannels = eventHandler.recordChannels;
            for (int j = 0; j < recordChannels.length; j++) {
                recordChannelsArray.put(j, recordChannels[j]);
            }
        }
        eventHandlerObject.put("RecordChannels", recordChannelsArray);
        eventHandlerObject.put("RecordEnable", eventHandler.recordEnable);
        eventHandlerObject.put("RecordLatch", eventHandler.recordLatch);
        eventHandlerObject.put("Snapshot", eventHandler.snapshot);
        JSONArray snapshotChannelsArray = new JSONArray();
        if (eventHandler.snapshotChannels != null) {
            int[] snapshotChannels = eventHandler.snapshotChannels;
            for (int j = 0; j < snapshotChannels.length; j++) {
                snapshotChannelsArray.put(j, snapshotChannels[j]);
            }
        }
        eventHandlerObject.put("SnapshotChannels", snapshotChannelsArray);
        eventHandlerObject.put("SnapshotEnable", eventHandler.snapshotEnable);

        // Always writes a full 7 by 6 grid, so every cell must be non-null. Each cell is stored as
        // its toString text, while the deserializer parses cells in the "E HH:MM:SS-HH:MM:SS"
        // form.
        if (eventHandler.stuTimeSect != null) {
            JSONArray timeSection = new JSONArray();
            for (int j = 0; j < 7; j ++) {
                JSONArray daySection = new JSONArray();
                for (int k = 0; k < 6; k ++) {
                    daySection.put(eventHandler.stuTimeSect[j][k].toString());
                }
                timeSection.put(daySection);
            }
            eventHandlerObject.put("TimeSection", timeSection);
        }

        eventHandlerObject.put("TipEnable", eventHandler.tipEnable);
        eventHandlerObject.put("Tour", eventHandler.tour);

        JSONArray tourChannelsArray = new JSONArray();
        if (eventHandler.tourChannels != null) {
            int[] tourChannels = eventHandler.tourChannels;
            for (int j = 0; j < tourChannels.length; j++) {
                tourChannelsArray.put(j, tourChannels[j]);
            }
        }
        eventHandlerObject.put("TourChannels", tourChannelsArray);
        eventHandlerObject.put("TourEnable", eventHandler.tourEnable);
        eventHandlerObject.put("VoiceEnable", eventHandler.voiceEnable);
    }

    /**
     * Reads the F5 layout, in which TimeSection and PtzLink are required: getJSONArray throws
     * JSONException when either is missing. Channel lists are objects holding an "En" flag, and
     * the result keeps the positions flagged 1; for example Record [{En:0},{En:1},{En:1}] gives
     * recordChannels {1,2}. Enable flags are integers, and only the value 1 counts as true. Unlike
     * the other reader, TimeSection is not capped at 7 by 6, so stuTimeSect must be at least as
     * large as the JSON grid.
     */
    public void deserializeF5EventHandler(JSONObject eventHandlerObject, EventHandler eventHandler) throws JSONException {
        JSONArray timeSection = eventHandlerObject.getJSONArray("TimeSection");
        for (int j = 0; j < timeSection.length(); j ++) {
            JSONArray item = (JSONArray) timeSection.get(j);
            for (int k = 0; k < item.length(); k++) {
                String timeStr = (String) item.get(k);
                TimeSection time = new TimeSection();
                String[] temps = timeStr.split(" ");
                time.nEnable = Integer.valueOf(temps[0]);
                String[] times = temps[1].split("-");
                String[] startTime = times[0].split(":");
                String[] endTime = times[1].split(":");
                time.nBeginHour = Integer.valueOf(startTime[0]);
                time.nBeginMinute = Integer.valueOf(startTime[1]);
                time.nBeginSecond = Integer.valueOf(startTime[2]);
                if (Integer.valueOf(endTime[0]) > 23) {
                    time.nEndHour = 23;
                    time.nEndMinute = 59;
                    time.nEndSecond = 59;
                } else {
                    time.nEndHour = Integer.valueOf(endTime[0]);
                    time.nEndMinute = Integer.valueOf(endTime[1]);
                    time.nEndSecond = Integer.valueOf(endTime[2]);
                }
                eventHandler.stuTimeSect[j][k] = time;
            }
        }

        JSONArray recordChannels  = eventHandlerObject.optJSONArray("Record");
        // This one list is reused for Record, AlarmOut, Tour, Snapshot and Matrix. Each list is
        // copied into its int array before the next clear(), so that order of steps must be kept.
        List<Integer> temp = new ArrayList<>();
        if(recordChannels != null) {
            int recordLength = recordChannels.length();
            for(int i=0;i<recordLength;i++) {
                JSONObject object = recordChannels.getJSONObject(i);
                // getInt("En") throws when an entry lacks the key or is not an object. Only the
                // AlarmOut loop below uses optJSONObject with a null check, so there alone a
                // non-object entry is skipped instead of failing.
                if(object.getInt("En") == 1) {
                    temp.add(i);
                }
            }
        }

        int rLen = temp.size();
        eventHandler.recordChannels = new int[rLen];
        for(int i=0;i<rLen;i++) {
            eventHandler.recordChannels[i] = temp.get(i);
        }
        // Any value other than 1, including a missing key, gives false. The latches default to 10
        // in this layout but to 0 in deserializeEventHandler.
        eventHandler.recordEnable = eventHandlerObject.optInt("RecordEn",0) == 1 ? true : false;
        eventHandler.recordLatch = eventHandlerObject.optInt("RecordLatch", 10);

        JSONArray alarmChannels = eventHandlerObject.optJSONArray("AlarmOut");
        temp.clear();
        if(alarmChannels != null) {
            int alarmOutLength = alarmChannels.length();
            for (int i = 0; i < alarmOutLength; i++) {
                JSONObject object = alarmChannels.optJSONObject(i);
                if(object != null && object.getInt("En") == 1) {
                    temp.add(i);
                }
            }
        }

        int aLen = temp.size();
        eventHandler.alarmOutChannels = new int[aLen];
        for(int i=0;i<aLen;i++) {
            eventHandler.alarmOutChannels[i] = temp.get(i);
        }
        eventHandler.alarmOutEnable = eventHandlerObject.optInt("AlarmOutEn",0) == 1 ? true : false;
        eventHandler.alarmOutLatch = eventHandlerObject.optInt("AlarmOutLatch",10);

        // F5 PtzLink entries are objects with Type and Value. Value is stored in param1, and
        // param2, param3 and channelNum keep whatever a new PtzLink starts with.
        JSONArray ptzLinkArray = eventHandlerObject.getJSONArray("PtzLink");
        int ptzLen = ptzLinkArray.length();
        eventHandler.ptzLink = new PtzLink[ptzLen];
        for(int j = 0; j < ptzLen; j++) {
            JSONObject object = ptzLinkArray.getJSONObject(j);
            eventHandler.ptzLink[j] = new PtzLink();
            eventHandler.ptzLink[j].type = object.getString("Type");
            eventHandler.ptzLink[j].param1 = object.getInt("Value");
        }
        eventHandler.ptzLinkEnable = eventHandlerObject.optInt("PtzLinkEn",0) == 1 ? true : false;

        JSONArray tourChannels = eventHandlerObject.optJSONArray("Tour");
        temp.clear();
        if (tourChannels != null) {
            int tourLength = tourChannels.length();
            for (int i = 0; i < tourLength; i++) {
                JSONObject object = tourChannels.getJSONObject(i);
                if(object.getInt("En") == 1) {
                    temp.add(i);
                }
            }
        }

        int tLen = temp.size();
        eventHandler.tourChannels = new int[tLen];
        for(int i=0;i<tLen;i++) {
            eventHandler.tourChannels[i] = temp.get(i);
        }
        eventHandler.tourEnable = eventHandlerObject.optInt("TourEn",0) == 1 ? true : false;

        JSONArray snapshortChannels = eventHandlerObject.optJSONArray("Snapshot");
        temp.clear();
        if (snapshortChannels != null) {
            int snapshotLength = snapshortChannels.length();
            for (int i = 0; i < snapshotLength; i++) {
                JSONObject object = snapshortChannels.getJSONObject(i);
                if(object.getInt("En") == 1) {
                    temp.add(i);
                }
            }
        }

        int sLen = temp.size();
        eventHandler.snapshotChannels = new int[sLen];
        for(int i=0;i<sLen;i++) {
            eventHandler.snapshotChannels[i] = temp.get(i);
        }
        eventHandler.snapshotEnable = eventHandlerObject.optInt("SnapshotEn",0) == 1 ? true : false;
        eventHandler.snapshotPeriod = eventHandlerObject.optInt("SnapshotPeriod",0);
        eventHandler.snapshotTimes = eventHandlerObject.optInt("SnapshotTimes",0);
        eventHandler.tipEnable = eventHandlerObject.optInt("TipEn",0) == 1 ? true : false;
        eventHandler.mailEnable = eventHandlerObject.optInt("MailEn",0) == 1 ? true : false;
        eventHandler.messageEnable = eventHandlerObject.optInt("MessageEn",0) == 1 ? true : false;
        eventHandler.beepEnable = eventHandlerObject.optInt("BeepEn",0) == 1 ? true : false;
        eventHandler.voiceEnable = eventHandlerObject.optInt("VoiceEn",0) == 1 ? true : false;

        JSONArray matrixChannels = eventHandlerObject.optJSONArray("Matrix");
        temp.clear();
        if(matrixChannels != null) {
            int mtLength  = matrixChannels.length();
            for (int i = 0; i < mtLength; i++) {
                JSONObject object = matrixChannels.getJSONObject(i);
                if(object.getInt("En") == 1) {
                    temp.add(i);
                }
            }
        }

        int mLen = temp.size();
        eventHandler.matrixChannels = new int[mLen];
        for(int i=0;i<mLen;i++) {
            eventHandler.matrixChannels[i] = temp.get(i);
        }

        // The matrix count is not read from a key; it is the number of Matrix entries, enabled or
        // not. serializeF5EventHandler uses this count to size the Matrix array, so a four-entry
        // array read here is written back with four entries.
        eventHandler.matrix = matrixChannels != null ? matrixChannels.length() : 0;
        eventHandler.matrixEnable = eventHandlerObject.optInt("MatrixEn",0) == 1 ? true : false;
        // EventLatch is stored in dejitter, the same field the other layout fills from Dejitter.
        eventHandler.dejitter = eventHandlerObject.optInt("EventLatch", 0);
        eventHandler.logEnable = eventHandlerObject.optInt("LogEn",0) == 1 ? true : false;
        eventHandler.mMSEnable = eventHandlerObject.optInt("MMSEn", 0) == 1 ? true : false;
        // These three values are kept as raw integers, not reduced to booleans, so values other
        // than 0 and 1 survive the round trip.
        eventHandler.messagetoNet = eventHandlerObject.optInt("MessageToNetEn",0);
        eventHandler.delay = eventHandlerObject.optInt("Delay",0);
        eventHandler.onVideoMessageEn = eventHandlerObject.optInt("OnVideoMessageEn",0);
    }

    /**
     * Writes the F5 layout. The caller chooses the array sizes: channelSize sets the number of
     * Record, Tour and Snapshot entries, alarmoutSize the number of AlarmOut entries, and the
     * matrix field the number of Matrix entries. A listed channel index at or above its size is
     * dropped from the output. The channel arrays must be non-null whenever their size is above 0,
     * and ptzLink must always be non-null.
     */
    public void serializeF5EventHandler(JSONObject eventHandlerObject, EventHandler eventHandler, int channelSize, int alarmoutSize) throws JSONException {
        JSONArray timesectionArray = new JSONArray();
        for (int i = 0; i < 7; i ++) {
            JSONArray dayArray = new JSONArray();
            for (int j = 0; j < 6; j ++) {
                // The TimeSection objects themselves go into the array, whereas
                // serializeEventHandler stores their toString text.
                dayArray.put(eventHandler.stuTimeSect[i][j]);
            }
            timesectionArray.put(dayArray);
        }
        eventHandlerObject.put("TimeSection", timesectionArray);

        // Builds one flag object per channel; for example, channelSize 4 with recordChannels {1,3}
        // produces [{En:0},{En:1},{En:0},{En:1}].
        JSONArray recordChannelArray = new JSONArray();
        for(int i=0;i<channelSize;i++) { //此处使用通道数量
            JSONObject recordObject = new JSONObject();
            if(checkChannel(eventHandler.recordChannels, i)) {
                recordObject.put("En", 1);
            } else {
                recordObject.put("En", 0);
            }
            recordChannelArray.put(recordObject);
        }
        eventHandlerObject.put("Record",recordChannelArray);
        // Booleans go back to the 1/0 integers that deserializeF5EventHandler compares against 1.
        eventHandlerObject.put("RecordEn",eventHandler.recordEnable ? 1:0);
        eventHandlerObject.put("RecordLatch",eventHandler.recordLatch);

        JSONArray alarmoutArray = new JSONArray();
        for(int i=0;i<alarmoutSize;i++) {
            JSONObject alarmOutObject = new JSONObject();
            if(checkChannel(eventHandler.alarmOutChannels, i)) {
                alarmOutObject.put("En", 1);
            } else {
                alarmOutObject.put("En", 0);
            }
            alarmoutArray.put(alarmOutObject);
        }
        eventHandlerObject.put("AlarmOut", alarmoutArray);
        eventHandlerObject.put("AlarmOutEn", eventHandler.alarmOutEnable ? 1:0);
        eventHandlerObject.put("AlarmOutLatch",eventHandler.alarmOutLatch);

        JSONArray ptzArray = new JSONArray();
        // Only Type and param1 (as Value) are written, which matches what the F5 reader fills; the
        // other PtzLink fields are not carried in this layout.
        for(int i=0;i<eventHandler.ptzLink.length;i++) {
            JSONObject ptzObject = new JSONObject();
            ptzObject.put("Type", eventHandler.ptzLink[i].type);
            ptzObject.put("Value", eventHandler.ptzLink[i].param1);
            ptzArray.put(ptzObject);
        }
        eventHandlerObject.put("PtzLink", ptzArray);
        eventHandlerObject.put("PtzLinkEn", eventHandler.ptzLinkEnable ? 1:0);

        JSONArray tourArray = new JSONArray();
        for(int i=0;i<channelSize;i++) {
            JSONObject tourObject = new JSONObject();
            if(checkChannel(eventHandler.tourChannels, i)) {
                tourObject.put("En", 1);
            } else {
                tourObject.put("En", 0);
            }
            tourArray.put(tourObject);
        }
        eventHandlerObject.put("Tour",tourArray);
        eventHandlerObject.put("TourEn",eventHandler.tourEnable ? 1 : 0);

        JSONArray snaptshortArray = new JSONArray();
        for(int i=0;i<channelSize;i++) {
            JSONObject snapshotObject = new JSONObject();
            if(checkChannel(eventHandler.snapshotChannels, i)) {
                snapshotObject.put("En", 1);
            } else {
                snapshotObject.put("En", 0);
            }
            snaptshortArray.put(snapshotObject);
        }
        eventHandlerObject.put("Snapshot",snaptshortArray);
        eventHandlerObject.put("SnapshotEn",eventHandler.snapshotEnable ? 1 : 0);
        eventHandlerObject.put("SnapshotPeriod",eventHandler.snapshotPeriod);
        eventHandlerObject.put("SnapshotTimes",eventHandler.snapshotTimes);

        eventHandlerObject.put("TipEn", eventHandler.tipEnable ? 1 : 0);
        eventHandlerObject.put("MailEn", eventHandler.mailEnable ? 1 : 0);
        eventHandlerObject.put("MessageEn", eventHandler.messageEnable ? 1 : 0);
        eventHandlerObject.put("BeepEn", eventHandler.beepEnable ? 1: 0);
        eventHandlerObject.put("VoiceEn", eventHandler.voiceEnable ? 1 : 0);

        // Uses the stored matrix count rather than matrixChannels.length, so trailing disabled
        // entries are kept; for example, matrix 4 with matrixChannels {0} writes
        // [{En:1},{En:0},{En:0},{En:0}].
        int mLen = eventHandler.matrix;
        JSONArray matrixArray = new JSONArray();
        for(int i=0;i<mLen;i++) {
            JSONObject matrixObject = new JSONObject();
            if(checkChannel(eventHandler.matrixChannels, i)) {
                matrixObject.put("En", 1);
            } else {
                matrixObject.put("En", 0);
            }
            matrixArray.put(matrixObject);
        }
        eventHandlerObject.put("Matrix", matrixArray);
        eventHandlerObject.put("MatrixEn", eventHandler.matrixEnable ? 1 : 0);
        eventHandlerObject.put("EventLatch", eventHandler.dejitter);
        eventHandlerObject.put("LogEn", eventHandler.logEnable ? 1 : 0);
        eventHandlerObject.put("Delay", eventHandler.delay);
        eventHandlerObject.put("OnVideoMessageEn", eventHandler.onVideoMessageEn);
        eventHandlerObject.put("MMSEn", eventHandler.mMSEnable ? 1 : 0);
        eventHandlerObject.put("MessageToNetEn", eventHandler.messagetoNet);
    }

    /**
     * Linear search reporting whether index occurs anywhere in checkedChannel. An empty array
     * gives false, and duplicates do not change the result. A null array throws
     * NullPointerException on .length. For example, {1,3} with index 3 matches at position 1 and
     * returns true.
     */
    private boolean checkChannel(int[] checkedChannel,int index) {
        boolean bFound = false;

        for(int i = 0;i < checkedChannel.length; i++) {
            if(checkedChannel[i] == index) {
                bFound = true;
                break;
            }
        }

        return bFound;
    }
}
