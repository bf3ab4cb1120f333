/*
 * Holds the last known state of a BLE audio device and updates it from raw characteristic bytes.
 * handleAttrData is the single entry point: it switches on the GATT attribute, checks the payload
 * length, and writes into the fields that the getters expose. A 0xFF byte usually means "leave
 * this field unchanged". Nested classes group the light, EQ, date-time and alarm settings, and the
 * date-time and alarm classes can also pack themselves back into six bytes. For non-mesh models, a
 * volume or light report that is not a write is accepted only when more than two seconds have
 * passed since the last write of that attribute, so the order and timing of writes and
 * notifications matter.
 */
package com.ti.ble.protocol;

import android.os.SystemClock;

import com.ti.ble.model.MonsterBleDeviceModel;

import lib.util.common.AppUtil;
import lib.util.common.Logger;

import java.util.ArrayList;
import java.util.List;

public class MonsterStoredDataStatus {

	public int getLoudness() {
		return balanceLevel;
	}

	public int getSurroundLevel() {
		return surroundLevel;
	}

	public void setBand7(byte band) {
		eqSettings.band7 = band;
	}

	public boolean isCharging() {
		return charging;
	}

	/**
	 * sourceIndex starts at -1 and becomes 0 to 127 after the first system_state read or
	 * notification, so this turns true once such a report has arrived.
	 */
	public boolean hasSourceIndex() {
		return (sourceIndex >= 0);
	}

	public boolean isSourceConfirmed() {
		return sourceConfirmed;
	}

	public boolean isWriteAck() {
		return writeAck;
	}

	public boolean isPowerFlag() {
		return powerFlag;
	}

	public void setPowerFlag(boolean powerFlag) {
		this.powerFlag = powerFlag;
	}
    public enum MSDSRadioMode
	{
		MSDSRadioModeUnkown, 
		MSDSRadioModeFM, 
		MSDSRadioModeAM, 
		MSDSRadioModeNOAA
	};

	
	public enum MSDSSourceMode
	{
		MSDSSouceModeUnkown, 
		MSDSSouceModeBT, 
		MSDSSouceModeAuxin, 
		MSDSSouceModeWIFI, 
		MSDSSouceModeFM, 
		MSDSSouceModeAM, 
		MSDSSouceModeNOAA, 
		MSDSSouceModeHD, 
		MSDSSouceModeUSBPlayer, 
		MSDSSouceModeSDPlayer
	};
	

	public boolean isNotified() {
		return notified;
	}

	public void setNotified(boolean notified) {
		this.notified = notified;
	}

	public boolean isMuted() {
		return muted;
	}

	public AlarmList getAlarmSetFirst() {
		return alarmSetFirst;
	}

	public AlarmList getAlarmSetSecond() {
		return alarmSetSecond;
	}

	
	public void setVolumeLevel(int level) {
		this.volumeLevel = level;
	}

	public void setDeviceModel(MonsterBleDeviceModel model) {
		deviceModel = model;
	}

	private boolean notified = false;
	private boolean muted;
	/**
	 * elapsedRealtime stamps of the last volume and light writes; for non-mesh models, reports
	 * that are not writes are measured against them.
	 */
	private long lastVolumeTime = 0;
	private long lastLightTime;


	/**
	 * All four system_state bytes packed big-endian, with byte 0 in the top eight bits.
	 */
	private int systemFlags;

	/**
	 * The constructor body runs after the field initializers, so its values, such as the firmware
	 * string, replace theirs. Seeding both timestamps with the current time means non-mesh volume
	 * and light reports in the first two seconds after construction are discarded.
	 */
	public MonsterStoredDataStatus() {
		this.firmwareVersion = "1.0.9";
		this.lastVolumeTime = SystemClock.elapsedRealtime();
		this.lastLightTime = SystemClock.elapsedRealtime();
		this.fmFrequency = 875;
		this.amFrequency = 520;
		this.volume = 0xFF;
		this.systemStatus = 0xFF;
		this.lightLevel = 0xFF;
		this.systemFlags = 0x00;
		this.powerOn = false;
	}

	private MSDSSourceMode sourceMode = MSDSSourceMode.MSDSSouceModeUnkown;
	private MSDSRadioMode radioMode = MSDSRadioMode.MSDSRadioModeUnkown;
	
	/**
	 * These hold raw 16-bit values from system_state; the defaults come back whenever a band that
	 * is not current reads 0 or 0xFFFF.
	 */
	private int fmFrequency = 875;
	private int amFrequency = 520;
	private int noaaChannel = 1;


	/**
	 * The whole first volume byte, mute bit included, so 0 to 255; it starts at 0xFF.
	 */
	private int volume;

	private int bassLevel;
	private int trebleLevel;
	private int midLevel;
	private int balanceLevel;
	private int surroundLevel;
	private int contourLevel;
	private int gainLevel;
	private int loudness;
	private int fader;

	private int systemStatus;

	private int lightLevel;


	public int getLightLevel() {
		return lightLevel;
	}

	private boolean powerOn;

	private String firmwareVersion = "1.0.8";

	

	private boolean powerFlag;

	public int getSystemStatus() {
		return systemStatus;
	}

	public int getVolume() {
		return volume;
	}
	
	public int getLoudnessLevel() {
		return loudness;
	}
	
	public int getFader() {
		return fader;
	}
	
	public int getGainLevel() {
		return gainLevel;
	}
	
	/**
	 * Picks the value stored for the current radio mode: the AM or FM frequency or the NOAA
	 * channel as last reported, and 0 for an unknown mode. Only system_state statuses 132 to 134
	 * set a radio mode; every other status resets it to unknown.
	 */
	public int getRadioFrequency(){
		int ret;
		switch (radioMode)
		{
		case MSDSRadioModeAM:
			ret = amFrequency;
			break;
		case MSDSRadioModeFM:
			ret = fmFrequency;
			break;
        case MSDSRadioModeNOAA:
        	ret = noaaChannel;
        	break;
		case MSDSRadioModeUnkown:
		default:
			ret = 0;
			break;
		}
		
		return ret;
	}

	private EqSettings eqSettings = new EqSettings();
	private boolean sourceConfirmed;

	private boolean writeAck;
	private boolean charging;


	public EqSettings getEqSettings() {
		return eqSettings;
	}

	/**
	 * Seven signed band bytes, written by eq_set reports and by setBand7.
	 */
	public final class EqSettings {
		public byte band1;
		public byte band2;
		public byte band3;
		public byte band4;
		public byte band5;
		public byte band6;
		public byte band7;
	}

	public LightSettings getLightSettings() {
		return lightSettings;
	}

	public LightSettings getPreviousLightSettings() {
		return previousLightSettings;
	}

	public final class LightSettings {
		public byte white;
		public byte red;
		public byte green;
		public byte blue;
		public byte tint;
		public byte mode = 1;
		public boolean enabled = false;
		public byte level = 50;
		/**
		 * Copies every value except enabled, which stays as it was on this instance.
		 */
		public void copyFrom(LightSettings other) {
			this.white = other.white;
			this.red = other.red;
			this.green = other.green;
			this.blue = other.blue;
			this.tint = other.tint;
			this.mode = other.mode;
			this.level = other.level;
		}
		/**
		 * Only the four colour channels decide this; tint, mode and level are ignored.
		 */
		public boolean isOff() {
			boolean noRed = (red == 0);
			boolean noWhite = (white == 0);
			boolean noGreen = (green == 0);
			boolean noBlue = (blue == 0);
			return noRed && noWhite && noGreen && noBlue;
		}
		@Override
		public String toString() {
			return "w = " + white + ", r = " + red + ", g = " + green + ", b = " + blue + ", m = " + mode + ", t = " + tint + ", l = " + level;
		}
	}
	
	public static final class DateTimeSettings {
		public byte year;
		public byte lowDigit;
		public byte highDigit;
		public byte day;
		public byte hour;
		public byte minute;
		public byte second;
		public boolean pm;
		
		/**
		 * Needs exactly six bytes; any other length is logged and leaves all fields unchanged.
		 * Each 0xFF byte keeps its field's previous value.
		 */
		public void updateFromBytes(byte[] bytes) {
			if (bytes.length != 6) {
				Logger.debug("setDateTimeInfo wrong length = " + bytes.length + ", it should be 6");
				return;
			}
			
			// year
			if (bytes[0] != (byte) 0xFF)
				year = (byte)bytes[0];
			
			// low, high digit
			if (bytes[1] != (byte) 0xFF) {
				// Byte 1 holds two 4-bit digits: 0x25 gives lowDigit 5 and highDigit 2.
				lowDigit = (byte)(bytes[1] & 0x0F);
				highDigit = (byte)((bytes[1] >> 4) & 0x0F);
			}
				
			// day 
			if (bytes[2] != (byte) 0xFF)
				day = bytes[2];
			
			// hour, pm
			if (bytes[3] != (byte) 0xFF) {
				// The top bit is the PM flag and the low seven bits are the hour, so 0x87 gives
				// hour 7 with pm true.
				hour =  (byte)(bytes[3] & 0x7F);
				pm =  (bytes[3] & 0x80) != 0;
			}
			
			// minute
			if (bytes[4] != (byte) 0xFF)
				minute = bytes[4];
			
			// second
			if (bytes[5] != (byte) 0xFF)
				second = bytes[5];
		}

        /**
         * Packs the same layout that updateFromBytes reads, so parsed values pack back to the same
         * bytes. The digits are masked to four bits each before they are joined.
         */
        public byte[] toBytes() {
            byte[] bytes = new byte[6];
            
            bytes[0] = year;

            bytes[1] = (byte) ((lowDigit & 0x0F) | ((highDigit & 0x0F) << 4));

            bytes[2] = day;

            bytes[3] = hour;
            if (pm)
            	bytes[3] |= 0x80;

            bytes[4] = minute;

            bytes[5] = second;
            
            return bytes;
		}
	}

	/**
	 * One alarm slot. snooze and sleepMode have no accessors here and are set only by AlarmList's
	 * byte methods.
	 */
	public static final class AlarmEntry {
		private boolean enabled = false;
		private AlarmControlSource source = AlarmControlSource.AlarmControlSourceBuzzer1;
		private AlarmControlRepeatType repeatType = AlarmControlRepeatType.AlarmControlRepeatTypeOnce;
		private AlarmControlSleepMode sleepMode = AlarmControlSleepMode.AlarmControlSleepModeOff;
		private byte hour = 0x00;
		private byte minute =0x00  ;
		
		private boolean snooze = false;
		
		public AlarmControlSource getSource(){
			return source;
		}

		public void setHour(byte hour) {
			this.hour = hour;
		}

		public void setRepeatType(AlarmControlRepeatType repeatType) {
			this.repeatType = repeatType;
		}

		public void setSource(AlarmControlSource value) {
			this.source = value;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		} 

		public byte getHour() {
			return hour;
		}

		public void setMinute(byte minute) {
			this.minute = minute;
		}

		public byte getMinute() {
			return minute;
		}
		
		/**
		 * Zero-pads both values to two digits: hour 7 and minute 5 give 07:05.
		 */
		public String formatTime() {
			return String.format("%02d:%02d", hour, minute);
		}
		
		public AlarmControlRepeatType getRepeatType(){
			return repeatType;
		}
		
		public boolean isEnabled(){
			return enabled;
		}
	}

	/**
	 * Holds six alarm slots, although the six-byte packet format reads and writes only slots 0 and
	 * 1.
	 */
	public final class AlarmList {
		public List<AlarmEntry> alarms = new ArrayList<AlarmEntry>();
		
		public AlarmList() {
			for (int i = 0; i < 6; ++i)
				alarms.add(new AlarmEntry());
		}
		
		/**
		 * An out-of-range index returns slot 0 instead of throwing.
		 */
		public AlarmEntry getAlarm(int index) {
			if (index < 0 || index >= 6) {
				return alarms.get(0);
			}
			
			return alarms.get(index);
		}
		
		/**
		 * Needs exactly six bytes, otherwise it logs and changes nothing; a 0xFF byte leaves its
		 * fields alone. Byte 0 carries both enable flags and sources, bytes 1 and 2 hold alarm 1's
		 * time, bytes 3 and 4 hold alarm 0's time, and byte 5 holds both repeat types and one
		 * shared sleep mode.
		 */
		public void updateFromBytes(byte[] bytes) {
			if (bytes.length != 6) {
				Logger.debug("setAlarmControlInfo wrong length = " + bytes.length + ", it should be 6");
				return;
			}
			
			AlarmEntry alarm0 = alarms.get(0);
			AlarmEntry alarm1 = alarms.get(1);
			
			// on off -> source
			if (bytes[0] != (byte) 0xFF) {
				// The high nibble is alarm 0 and the low nibble is alarm 1, each an enable bit
				// above a 3-bit source: 0xA3 gives alarm 0 enabled with source 2, and alarm 1
				// disabled with source 3.
				alarm0.enabled = (((Byte)bytes[0] & 0x80) != 0);
				alarm0.source = AlarmControlSource.getAlarmControlSourceByValue((byte) (((Byte)bytes[0] & 0x70) >> 4));
				alarm1.enabled = (((Byte)bytes[0] & 0x08) != 0);
				alarm1.source = AlarmControlSource.getAlarmControlSourceByValue((byte) ((Byte)bytes[0] & 0x07));
			}
			
			// hour
			if (bytes[1] != (byte) 0xFF) {
				// The top bit is the snooze flag and the low seven bits are the hour.
				alarm1.hour = (byte)(bytes[1] & 0x7F);
				alarm1.snooze = ((bytes[1] & 0x80) != 0);
			}
			
			// minute
			if (bytes[2] != (byte) 0xFF)
				alarm1.minute = bytes[2];
			
			// hour
			if (bytes[3] != (byte) 0xFF) {
				alarm0.hour = (byte)(bytes[3] & 0x7F);
				alarm0.snooze = ((bytes[3] & 0x80) != 0);
			}
			
			// minute
			if (bytes[4] != (byte) 0xFF)
				alarm0.minute = bytes[4];
			
			// repeat
			if (bytes[5] != (byte) 0xFF) {
				// Bits 7-6 are alarm 0's repeat type, bits 5-4 are alarm 1's, and the low nibble
				// is one sleep mode copied to both alarms. For 0x9A this gives repeat types 2 and
				// 1 and sleep value 10, which matches no constant and so becomes Off.
				alarm0.repeatType = AlarmControlRepeatType.getAlarmControlRepeatTypeByValue((byte) ((bytes[5] >> 6) & 0x03));
				alarm1.repeatType = AlarmControlRepeatType.getAlarmControlRepeatTypeByValue((byte) ((bytes[5] >> 4) & 0x03));
				alarm1.sleepMode = AlarmControlSleepMode.getAlarmControlSleepModeByValue((byte) ((bytes[5] & 0x0F)));
                alarm0.sleepMode = alarm1.sleepMode;
			}
		}

        /**
         * Inverse of updateFromBytes for slots 0 and 1. Only alarm 0's sleep mode is written,
         * which loses nothing after a parse because both copies are then equal.
         */
        public byte[] toBytes() {
            AlarmEntry alarm0 = alarms.get(0);
            AlarmEntry alarm1 = alarms.get(1);
            byte[] bytes = new byte[6];

            byte source = (byte) (alarm1.source.getValue() & 0x07);
            source |= (alarm1.enabled ? 0x08 : 0x00);
            source &= 0x0F;

            byte temp = (byte) (alarm0.source.getValue() & 0x07);
            temp |= (alarm0.enabled ? 0x08 : 0x00);
            temp &= 0x0F;

            // Alarm 0's nibble goes high and alarm 1's goes low. Alarm 0 enabled on source 2 and
            // alarm 1 disabled on source 3 pack to 0xA3.
            source = (byte) (source | (temp << 4));
            bytes[0] = source;

            bytes[1] = alarm1.hour;
            if (alarm1.snooze)
            	bytes[1] |= 0x80;

            bytes[2] = alarm1.minute;

            bytes[3] = alarm0.hour;
            if (alarm0.snooze)
            	bytes[3] |= 0x80;

            bytes[4] = alarm0.minute;

            // Puts alarm 0's repeat type in bits 3-2 and alarm 1's in bits 1-0, then shifts both
            // up four to leave the low nibble for the sleep mode.
            byte repeat = (byte) (alarm0.repeatType.getValue() & 0x03);
            repeat = (byte) (repeat << 2);

            temp = (byte) (alarm1.repeatType.getValue() & 0x03);
            repeat |= temp;
            repeat &= 0x0F;
            repeat <<= 4;

            temp = (byte) (alarm0.sleepMode.getValue() & 0x0F);
            repeat |= temp;

            bytes[5] = repeat;

            return bytes;
		}
	}

	private DateTimeSettings dateTime = new DateTimeSettings();
	private AlarmList alarmSetFirst = new AlarmList();
	private AlarmList alarmSetSecond = new AlarmList();
	
	/**
	 * Each constant pairs its 3-bit wire value with a display name.
	 */
	public enum AlarmControlSource {
		AlarmControlSourceBuzzer1((byte) 0, "Sound 1"), 
		AlarmControlSourceFM((byte) 1, "FM"), 
		AlarmControlSourceUSB((byte) 2, "USB"), 
		AlarmControlSourceSD((byte) 3, "SD"), 
		AlarmControlSourceAM((byte) 4, "AM"), 
		AlarmControlSourceBluetooth((byte) 5, "Bluetooth"), 
		AlarmControlSourceBuzzer2((byte) 6, "Sound 2"), 
		AlarmControlSourceCalming((byte) 7, "Calming");

		private final byte value;
		private final String name;

		public String getName() {
			return name;
		}

		public byte getValue() {
			return value;
		}

		private AlarmControlSource(byte value, String name) {
			this.value = value;
			this.name = name;
		}
		
		/**
		 * A linear search over the constants that falls back to Buzzer1 when nothing matches. A
		 * 3-bit source field, 0 to 7, always finds a match.
		 */
		public static AlarmControlSource getAlarmControlSourceByValue(byte value)
		{
			AlarmControlSource ret = AlarmControlSource.AlarmControlSourceBuzzer1;
			for (AlarmControlSource range : AlarmControlSource.values())
			{
				if (value == range.getValue())
				{
					ret = range;
					break;
				}
			}
	        
	        return ret;
		}
	}
	
	public void setSourceMode(MSDSSourceMode mode){
		sourceMode = mode;
	}
	
	public MSDSSourceMode getSourceMode(){
		return sourceMode;
	}
	
	public void setPowerOn(boolean power){
		powerOn = power;
	}
	
	private int sourceIndex = -1;
	public int getSourceIndex() {
		return sourceIndex;
	}

	public enum AlarmControlRepeatType {
		AlarmControlRepeatTypeOnce((byte) 0, "Once"), 
		AlarmControlRepeatTypeWorkDay((byte) 1, "Monday-Friday"), 
		AlarmControlRepeatTypeWeekendDay((byte) 2, "Sunday-Saturday"), 
		AlarmControlRepeatTypeEveryDay((byte) 3, "Every Day");

		private final byte value;
		private final String name;

		public String getName() {
			return name;
		}

		public byte getValue() {
			return value;
		}

		private AlarmControlRepeatType(byte value, String name) {
			this.value = value;
			this.name = name;
		}
		
		/**
		 * An unmatched value gives Once; the 2-bit field that AlarmList reads always matches one
		 * of the four.
		 */
		public static AlarmControlRepeatType getAlarmControlRepeatTypeByValue(byte value)
		{
			AlarmControlRepeatType ret = AlarmControlRepeatType.AlarmControlRepeatTypeOnce;
			for (AlarmControlRepeatType range : AlarmControlRepeatType.values())
			{
				if (value == range.getValue())
				{
					ret = range;
					break;
				}
			}
	        
	        return ret;
		}
	}
	
	public enum AlarmControlSleepMode {
		AlarmControlSleepModeOff((byte)0), 
		AlarmControlSleepModeMinute15((byte)1), 
		AlarmControlSleepModeMinute30((byte)2), 
		AlarmControlSleepModeMinute45((byte)3), 
		AlarmControlSleepModeMinute60((byte)4), 
		AlarmControlSleepModeMinute90((byte)5), 
		AlarmControlSleepModeMinute120((byte)6);

		private final byte value;
		
		/**
		 * Sleep values run from 0 to 6, so a 4-bit field of 7 to 15 falls back to Off.
		 */
		public static AlarmControlSleepMode getAlarmControlSleepModeByValue(byte value)
		{
			AlarmControlSleepMode ret = AlarmControlSleepMode.AlarmControlSleepModeOff;
			for (AlarmControlSleepMode range : AlarmControlSleepMode.values())
			{
				if (value == range.getValue())
				{
					ret = range;
					break;
				}
			}
	        
	        return ret;
		}
		
		public byte getValue() {
			return value;
		}

		private AlarmControlSleepMode(byte value) {
			this.value = value;
		}
	}

	/**
	 * The low seven bits of an accepted volume byte, so 0 to 127; it stays at 2 until a volume
	 * report is accepted.
	 */
	private int volumeLevel = 2;

	/**
	 * Returns without any change when an argument is null, and ignores attributes not listed
	 * below. Length checks happen per attribute; clock and alarm payloads are checked inside the
	 * nested classes.
	 */
	public void handleAttrData(MonsterGattServiceAttr attr, byte[] bytes,
			MonsterDataActionType actionType) {
		if (attr == null || bytes == null || actionType == null)
			return;

		switch (attr) {
		case volume:			
			// One-, three- and nine-byte reports are all accepted, but only nine-byte ones carry
			// the tone fields; bytes 1 and 2 of a three-byte report are not read.
			if (bytes.length == 9 || bytes.length == 3 || bytes.length == 1) {
				boolean rightDataInterval = true;
				if (this.getDeviceModel() == MonsterBleDeviceModel.mesh) {
					rightDataInterval = true;
				} else {
					// For non-mesh models a write stamps the time, and any other report is taken
					// only if more than 2000 ms have passed. For a write at 10000 ms and a
					// notification at 11500 ms, 1500 is not above 2000, so the old volume is kept.
					if (actionType != MonsterDataActionType.DATA_WRITE) {
						long temp = SystemClock.elapsedRealtime() - lastVolumeTime;
						Logger.debug("MonsterDataActionType.DATA_NOTIFY volume delatTime= " + temp);
						Logger.debug("MonsterDataActionType.DATA_NOTIFY volume id = " + Thread.currentThread().getId());
						rightDataInterval = (temp > 2000);
					} else {
						lastVolumeTime = SystemClock.elapsedRealtime();
					}
				}

				// The interval gates volume and volumeLevel only; the mute bit below is applied
				// for every accepted length.
				if (rightDataInterval) {
					// This is stored even when the byte is 0xFF, while volumeLevel keeps its old
					// value in that case. 0x85 gives volume 133, level 5 and muted true.
					this.volume = (int) (bytes[0] & 0xff);
					// the low 7 bits indicate the volume level

					if (bytes[0] != (byte) 0xFF)
					{
						this.volumeLevel = (int)(bytes[0] & 0x7F) & 0xFF;
					}
				}

				// the top bit indicates the muted flag
				if (bytes[0] != (byte) 0xFF)
					muted = ((bytes[0] & 0x80) != 0);

				// Byte 5 feeds gainLevel unconditionally and surroundLevel unless it is 0xFF;
				// bytes 7 and 8 are stored even when they are 0xFF.
				if (bytes.length == 9) {

					// bass treble
					if (bytes[1] != (byte) 0xFF)
						bassLevel = (int) (bytes[1] & 0xff);
					if (bytes[2] != (byte) 0xFF)
						trebleLevel = (int) (bytes[2] & 0xff);
					// mid
					if (bytes[3] != (byte) 0xFF)
						midLevel = (int) (bytes[3] & 0xff);
					// balance
					if (bytes[4] != (byte) 0xFF)
						balanceLevel = (int) (bytes[4] & 0xff);
					// gain
					gainLevel = (int) (bytes[5] & 0xff);
					// surround
					if (bytes[5] != (byte) 0xFF)
						surroundLevel = bytes[5] & 0xff;
					// contour
					byte nCount1 = bytes[6];
					if (bytes[6] != (byte) 0xFF)
						contourLevel = (int) (bytes[6] & 0xff);
					// loudness
					loudness = (int) (bytes[7] & 0xff);
					// fader
					this.fader = (int) (bytes[8] & 0xff);
				}
			} else {
				Logger.debug("volume wrong length = " + bytes.length);
			}

			break;
		case light_set:
			if (bytes.length == 7) {
				boolean rightDataInterval = true;
				if (this.getDeviceModel() == MonsterBleDeviceModel.mesh) {
					rightDataInterval = true;
				} else {
					// A non-mesh light report that is not a write is dropped outright when byte 5
					// is 0x09; otherwise it is accepted only more than 2000 ms after the last
					// light write.
					if (actionType == MonsterDataActionType.DATA_WRITE) {
						lastLightTime = SystemClock.elapsedRealtime();
				} else {
					if (bytes[5] == 0x09) {
						rightDataInterval = false;
					} else {
						long temp = SystemClock.elapsedRealtime() - lastLightTime;
						Logger.debug("MonsterDataActionType.DATA_NOTIFY light delatTime = " + temp);
						 rightDataInterval = (temp > 2000);
					}
				}}

				// Any read marks the light enabled, even when the interval check then drops its
				// values.
				if (actionType == MonsterDataActionType.DATA_READ) {
					lightSettings.enabled = true;
				}

				if (rightDataInterval) {
					// Taking the snapshot before overwriting leaves previousLightSettings holding
					// the state from before this report, except for enabled, which copyFrom skips.
					previousLightSettings.copyFrom(lightSettings);

					// white
					if (bytes[0] != (byte) 0xFF)
						lightSettings.white = bytes[0];
					// red
					if (bytes[1] != (byte) 0xFF)
						lightSettings.red = bytes[1];
					// green
					if (bytes[2] != (byte) 0xFF)
						lightSettings.green = bytes[2];
					// blue
					if (bytes[3] != (byte) 0xFF)
						lightSettings.blue = bytes[3];
					// tint
					if (bytes[4] != (byte) 0xFF)
						lightSettings.tint = bytes[4];
					// lightLevel takes byte 5 without the 0xFF check, and the same byte also sets
					// the mode.
					lightLevel = (int) (bytes[5] & 0xff);
					// mode
					if (bytes[5] != (byte) 0xFF)
						lightSettings.mode = bytes[5];
					// level
					if (bytes[6] != (byte) 0xFF) {
						// When the manager singleton reports mesh mode, reads never change the
						// level; only writes and notifications do.
						if(MonsterBleManager.getInstance().isMeshMode()) {
							if(actionType != MonsterDataActionType.DATA_READ) {
								lightSettings.level = bytes[6];
							}
						}else {
							lightSettings.level = bytes[6];
						}
					}
				}
			} else
				Logger.debug("light_set wrong length = " + bytes.length);
			break;
		case eq_set:
			// The seven bytes map to bands 1 to 7 in order, and 0xFF keeps a band's value.
			if (bytes.length == 7) {
				if (bytes[0] != (byte) 0xFF)
					eqSettings.band1 = bytes[0];
				if (bytes[1] != (byte) 0xFF)
					eqSettings.band2 = bytes[1];
				if (bytes[2] != (byte) 0xFF)
					eqSettings.band3 = bytes[2];
				if (bytes[3] != (byte) 0xFF)
					eqSettings.band4 = bytes[3];
				if (bytes[4] != (byte) 0xFF)
					eqSettings.band5 = bytes[4];
				if (bytes[5] != (byte) 0xFF)
					eqSettings.band6 = bytes[5];
				if (bytes[6] != (byte) 0xFF)
					eqSettings.band7 = bytes[6];
			} else
				Logger.debug("eq_set wrong length = " + bytes.length);
			break;
		case clock_set:
			// Length and 0xFF handling are done inside DateTimeSettings.updateFromBytes.
			dateTime.updateFromBytes(bytes);
			break;
		case alarmclock_set:
			// Both alarm sets get the same payload, so their slots 0 and 1 receive the same
			// update.
			alarmSetFirst.updateFromBytes(bytes);
			alarmSetSecond.updateFromBytes(bytes);
			break;
		case system_state:
			// Needs four bytes: byte 0 is the status code, bytes 1 and 2 are a 16-bit value read
			// by AppUtil.readShort, and byte 3 is the charging bit above a 7-bit source index.
			if (bytes.length == 4) {

				// Writes do not change sourceIndex or charging; only reads and notifications set
				// them.
				if (actionType == MonsterDataActionType.DATA_READ
						|| actionType == MonsterDataActionType.DATA_NOTIFY) {
					// get the source specific data index
					sourceIndex = (byte) (bytes[3] & 0x7F);

					// get the charging state
					charging = ((byte) (bytes[3] & 0x80) != 0);
				}

				// get system status
				this.systemStatus = (int) (bytes[0] & 0xFF);

				int statusVal = (int) (bytes[0] & 0xFF);
				int sourceVal = (int) (AppUtil.readShort(bytes, 1) & 0xFFFF);

				// get system flags
				int flags = (int) (((bytes[0] & 0xFF) << 24) & 0xFF000000);
				// Packs all four bytes big-endian, so 80 12 34 05 gives 0x80123405.
				flags |= (int) (((bytes[1] & 0xFF) << 16) & 0x00FF0000);
				flags |= (int) (((bytes[2] & 0xFF) << 8) & 0x0000FF00);
				flags |= (int) (bytes[3] & 0xFF);
				this.systemFlags = flags;

				// get power state
				if (128 == statusVal) {
					// Status 128 resets both modes and sets powerFlag only for one fixed 16-bit
					// value, and writeAck changes only on writes. Any other status clears
					// powerFlag.
					this.radioMode = MSDSRadioMode.MSDSRadioModeUnkown;
					this.sourceMode = MSDSSourceMode.MSDSSouceModeUnkown;
					this.powerFlag = (sourceVal == 44735);

					// write acknowledge
					if (actionType == MonsterDataActionType.DATA_WRITE)
						writeAck = this.powerFlag;
				} else
					this.powerFlag = false;

				// get source state
				if (129 == statusVal) {
					// Statuses 129, 130 and 144 set sourceConfirmed but switch to Bluetooth or
					// Aux-in only for matching values; otherwise sourceMode keeps its earlier
					// value. A high byte of 0xF2 matches any low byte, for example 0xF205.
					this.sourceConfirmed = true;
					this.radioMode = MSDSRadioMode.MSDSRadioModeUnkown;

					if (sourceVal == 64491
						|| sourceVal == 64446
						|| (sourceVal & 0xFF00) == 0xF200)
						this.sourceMode = MSDSSourceMode.MSDSSouceModeBT;
				} else if (130 == statusVal) {
					this.sourceConfirmed = true;
					this.radioMode = MSDSRadioMode.MSDSRadioModeUnkown;

					if (sourceVal == 64748)
						this.sourceMode = MSDSSourceMode.MSDSSouceModeAuxin;
				} else if (131 == statusVal) {
					// Only status 131 can clear sourceConfirmed; no other branch resets it.
					this.sourceConfirmed = (sourceVal == 65005);
					this.sourceMode = MSDSSourceMode.MSDSSouceModeWIFI;
					this.radioMode = MSDSRadioMode.MSDSRadioModeUnkown;
				} else if (132 == statusVal) {
					this.sourceMode = MSDSSourceMode.MSDSSouceModeFM;
					this.radioMode = MSDSRadioMode.MSDSRadioModeFM;
					// For statuses 132 to 134 the raw 16-bit value becomes the frequency or
					// channel, and getRadioFrequency reads it back through radioMode.
					this.fmFrequency = sourceVal;
					Logger.debug("h~~radioFMFreq~~~~ value = " + sourceVal);
				}
				else if (133 == statusVal) {
					this.sourceMode = MSDSSourceMode.MSDSSouceModeAM;
					this.radioMode = MSDSRadioMode.MSDSRadioModeAM;
					this.amFrequency = sourceVal;
				}
				else if (134 == statusVal) {
					this.sourceMode = MSDSSourceMode.MSDSSouceModeNOAA;
					this.radioMode = MSDSRadioMode.MSDSRadioModeNOAA;
					this.noaaChannel = sourceVal;
				}
				else if (135 == statusVal) {
					this.sourceMode = MSDSSourceMode.MSDSSouceModeHD;
					this.radioMode = MSDSRadioMode.MSDSRadioModeUnkown;
				} else if (136 == statusVal) {
					this.sourceMode = MSDSSourceMode.MSDSSouceModeUSBPlayer;
					this.radioMode = MSDSRadioMode.MSDSRadioModeUnkown;
				} else if (137 == statusVal) {
					this.sourceMode = MSDSSourceMode.MSDSSouceModeSDPlayer;
					this.radioMode = MSDSRadioMode.MSDSRadioModeUnkown;
				} else if (144 == statusVal) {
					this.sourceConfirmed = true;
					this.radioMode = MSDSRadioMode.MSDSRadioModeUnkown;

					if ((sourceVal & 0xFF00) == 0xF200)
						this.sourceMode = MSDSSourceMode.MSDSSouceModeBT;
				} else {
					// Unlisted statuses, 128 among them, reset both modes to unknown.
					this.sourceMode = MSDSSourceMode.MSDSSouceModeUnkown;
					this.radioMode = MSDSRadioMode.MSDSRadioModeUnkown;
				}

				// Outside AM, a stored AM frequency of 0 or 0xFFFF reverts to 520, and FM below
				// does the same with 875. The current band keeps whatever the device sent.
				if (this.sourceMode != MSDSSourceMode.MSDSSouceModeAM) {
					if (this.amFrequency == 0xffff
							|| this.amFrequency == 0)
						this.amFrequency = 520;
				}

				if (this.sourceMode != MSDSSourceMode.MSDSSouceModeFM) {
					if (this.fmFrequency == 0xffff
							|| this.fmFrequency == 0)
						this.fmFrequency = 875;//fmFrequency 87.5
				}
			} else
				Logger.debug("system_state wrong length = " + bytes.length);

			break;
		case device_info:
			// Decodes with the platform default charset and keeps the first five characters; a
			// payload that decodes to fewer than five characters throws
			// StringIndexOutOfBoundsException.
			firmwareVersion = new String(bytes);
			// only get the first 5 bytes
			firmwareVersion = firmwareVersion.substring(0, 5);
			break;
		default:
			break;
		}
	}

	public MonsterBleDeviceModel getDeviceModel() {
		return deviceModel;
	}

	/**
	 * Set through setDeviceModel; while it is null or not mesh, the two-second volume and light
	 * filters apply.
	 */
	private MonsterBleDeviceModel deviceModel;
	private LightSettings lightSettings = new LightSettings();
	/**
	 * This is refreshed only when a light_set report passes the interval check.
	 */
	private LightSettings previousLightSettings = new LightSettings();

	public boolean isPowerOn() {
		return powerOn;
	}

	public int getAmFrequency() {
		return amFrequency;
	}

	public int getFmFrequency() {
		return fmFrequency;
	}

	public MSDSRadioMode getRadioMode() {
		return radioMode;
	}

	public int getNoaaChannel() {
		return noaaChannel;
	}

	public int getSystemFlags() {
		return systemFlags;
	}

	public int getVolumeLevel() {
		return volumeLevel;
	}

	public int getMidLevel() {
		return midLevel;
	}

	public int getContourLevel() {
		return contourLevel;
	}

	public int getBassLevel() {
		return bassLevel;
	}

	public int getTrebleLevel() {
		return trebleLevel;
	}



}
