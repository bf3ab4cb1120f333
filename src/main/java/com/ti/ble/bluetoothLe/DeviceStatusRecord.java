/*
 * Decodes the 10-byte status record from advertisements into on, group and wifi flags, a device
 * type and three 24-bit ids (cid, pid and gid), and builds a 7-byte payload from pid and gid. Each
 * id is kept both as an int and as its 3-byte big-endian form. The setters update both forms
 * together, so the getters and buildPayload agree after any set. The third byte of cid selects the
 * model code and config type. Static helpers decode big-endian integers, dump bytes as hex and
 * encode a name.
 */
package com.ti.ble.bluetoothLe;

import com.ti.ble.model.BleDeviceState;
import com.ti.ble.model.MonsterBleDeviceConfigType;

public class DeviceStatusRecord implements BleDeviceState {

    /**
     * Reads len bytes from pos as a big-endian unsigned value, so 01 02 03 gives 0x010203. It
     * returns 0 when pos+len runs past the array or len is negative. The range check uses the
     * original len, and only then is a len above 4 cut to 4, so a 4-byte value with its top bit
     * set comes back negative.
     */
    private static int readUnsignedInt(byte[] data, int pos, int len) {

        int totalLength = data.length;

        int wantEndPos = pos + len;

        if (totalLength < wantEndPos) {
            return 0;
        }

        if (len < 0) {
            return 0;
        }

        if (len >= 4) {
            len = 4;
        }

        int result=0;
        for (int i=0; i<len; i++) {
            int b = data[i+pos] & 0x000000FF;
            result |= b << (8*(len-i-1));
        }
        return result;
    }

    /**
     * Renders the bytes from pos as two-digit uppercase hex separated by commas, so {0x0A, 0xFF}
     * gives "[0A, FF]". A newline follows each index that is a non-zero multiple of 64, and an
     * empty array or a pos past the end gives "[]".
     */
    public static String toHexDump(final byte[] data, int pos) {
        if(data == null)
            return "null";

        if(data.length == 0 || pos >= data.length)
            return "[]";

        final StringBuilder out = new StringBuilder();
        out.append('[');

        for (int i=pos; i<data.length; i++) {
            int d = data[i];
            String hex = Integer.toHexString(d & 0xff);
            if (hex.length() == 1)
                hex = "0" + hex;
            out.append(hex.toUpperCase());
            if (i < data.length-1) out.append(", ");

            if (i!=0 && i % 64 == 0) {
                out.append("\n");
            }
        }

        out.append(']');

        return out.toString();
    }

    // Gets the friendly name encoded
    public static byte[] encodeName(String name) {
        // Get Name bytes
        byte[] nameBytes = name.getBytes();
        // The length counts bytes in the platform default charset, not characters, so the 12-byte
        // cap can cut a multi-byte character.
        int nameLength = nameBytes.length;

        // limit to 12 bytes max
        if (nameLength > 12) {
            // A 20-byte name yields a 13-byte result: the marker plus the first 12 bytes. "Lamp"
            // yields 02 4C 61 6D 70.
            nameLength = 12;
        }

        // Encoded name begins with 0x02
        byte[] encodedName = new byte[nameLength + 1];
        encodedName[0] = (byte) 0x02;

        // Copy the name bytes
        System.arraycopy(nameBytes, 0, encodedName, 1, nameLength);

        return encodedName;
    }

    // Returns the lowest numBytes bytes of i in big-endian order.
    private static byte[] toBigEndianBytes(int i, int numBytes) {
        if (numBytes > 4)
            numBytes = 4;
        byte[] result = new byte[numBytes];
        // shift starts at numBytes*8 and drops by 8 before each byte, so 0x123456 with 3 bytes
        // gives 12 34 56, and any higher bytes are dropped.
        for (int idx=0, shift=numBytes*8; idx<numBytes; idx++) {
            shift -= 8;
            result[idx] = (byte)(i >>> shift);
        }
        return result;
    }

    private byte statusByte;
    private boolean connectedToGroup;
    private boolean wifiTx;
    private boolean on;
    /**
     * Holds the value read from bytes 1-3 of the record; setStatus writes it and getStatus returns
     * it.
     */
    private int cid;
    private int pid;
    private int gid;
    /**
     * Each byte form is 3 long, and the setters size each replacement by the current length, so it
     * stays 3.
     */
    private byte[] pidBytes = new byte[3];
    private byte[] gidBytes = new byte[3];
    private byte[] cidBytes = new byte[3];

    /**
     * Byte 1 of the last accepted record, or 0 until one is parsed.
     */
    private int deviceType=0;

    // Record: status byte followed by big-endian 3-byte cid, pid and gid.
    public void parseStatus(byte[] data) {
        // Any array other than 10 bytes is ignored, and every field keeps its earlier value. For
        // example, 81 01 00 05 00 00 2A 12 34 56 sets on and connectedToGroup, clears wifiTx, and
        // gives type 0x01, cid 0x010005, pid 0x2A and gid 0x123456.
        if (data == null || data.length != 10)
            return;

        statusByte = data[0];

        // The flags are cleared first so that a bit which is now 0 turns its flag off.
        connectedToGroup = false;
        wifiTx = false;
        on = false;

        if ((statusByte & 0x01) != 0) {
            connectedToGroup = true;
        }

        if ((statusByte & 0x08) != 0) {
            wifiTx = true;
        }

        if ((statusByte & 0x80) != 0) {
            on = true;
        }

        // Byte 1 is both the device type and the top byte of the cid read next, so getModelCode
        // equals deviceType shifted left by 16.
        deviceType = data[1]&0xFF;

        setStatus(readUnsignedInt(data, 1, 3));

        setPid(readUnsignedInt(data, 4, 3));

        int gid = readUnsignedInt(data, 7, 3);
        // For type 0x1d, which getConfigType maps to PAX600, the advertised gid is replaced by
        // this fixed value.
        if (deviceType == 0x1d)
            gid = 0x739274;
        setGroupId(gid);

    }

    /**
     * Sets both ids, which refreshes their byte forms, then returns the 7 bytes from buildPayload.
     */
    public byte[] setIdsAndBuild(int pid, int gid) {
        setGroupId(gid);
        setPid(pid);

        return buildPayload();
    }

    @Override
    public int getGroupId() {
        return gid;
    }

    @Override
    public void setGroupId(int gid) {
        this.gid = gid;
        gidBytes = toBigEndianBytes(gid, gidBytes.length);
    }

    @Override
    public int getStatus() {
        return this.cid;
    }

    @Override
    public void setStatus(int cid) {
        this.cid = cid;
        cidBytes = toBigEndianBytes(cid, cidBytes.length);
    }

    @Override
    public void setPid(int pid) {
        this.pid = pid;
        pidBytes = toBigEndianBytes(pid, pidBytes.length);
    }

    @Override
    public String getMeshGroupId() {
        return Integer.toHexString(getGroupId());
    }

    @Override
    public int getType() {
        return deviceType;
    }

    @Override
    public boolean isWifiTx() {
        return this.wifiTx;
    }

    @Override
    public boolean isOn() {
        return this.on;
    }

    @Override
    public byte getNodeId() {
        // Always returns 0.
        return 0;
    }

    @Override
    public int getPid() {
        return this.pid;
    }

    @Override
    public void setConnectedByOthersFromManualSet(boolean connectedByOthers) {
        //do nothing in bluetooth LE
    }

    @Override
    public int getModelCode() {
        // Keeps only bits 16-23 of cid, so cid 0x0B1234 gives 0x0B0000.
        return (cid & 0x00FF0000);
    }

    @Override
    public boolean isConnectedByOthersFromScanResult() {
        return false;
    }

    private int maskType()
    {
        return (cid & 0x00FF0000);
    }

    @Override
    public MonsterBleDeviceConfigType getConfigType() {
        // Compares the masked cid with known codes, so 0x0B0000 gives RR4. Any unmatched code,
        // including 0 before a record is parsed, falls back to Glo.
        MonsterBleDeviceConfigType configType=MonsterBleDeviceConfigType.Glo;

        int ctype=maskType();
        if(ctype==0x00010000)
            configType=MonsterBleDeviceConfigType.Glo;
        else if(ctype==0x00020000)
            configType=MonsterBleDeviceConfigType.Solara;
        else if(ctype==0x000B0000)
            configType=MonsterBleDeviceConfigType.RR4;
        else if(ctype==0x00180000)
            configType=MonsterBleDeviceConfigType.RRx;
        else if(ctype==0x00130000)
            configType=MonsterBleDeviceConfigType.PA;
        else if(ctype==0x00140000)
            configType=MonsterBleDeviceConfigType.Decora;
        else if(ctype==0x00140000)
            configType=MonsterBleDeviceConfigType.Retro;
        else if(ctype==0x00150000)
            configType=MonsterBleDeviceConfigType.LiuRetro;
        else if(ctype==0x00190000)
            configType=MonsterBleDeviceConfigType.RR4ANZ;
        else if(ctype==0x000C0000)
            configType=MonsterBleDeviceConfigType.RRxChange;
        else if(ctype==0x001A0000)
            configType=MonsterBleDeviceConfigType.RR270;
        else if(ctype==0x001d0000)
            configType=MonsterBleDeviceConfigType.PAX600;
        else if(ctype==0x001e0000)
            configType=MonsterBleDeviceConfigType.RR360;
        else if(ctype==0x000E0000||ctype==0x001c0000)
            configType=MonsterBleDeviceConfigType.GloAndSolaraFlame;
        return configType;
    }

    @Override
    public boolean isConnectedByOthersFromManualSet() {
        return false;
    }

    /**
     * Always 7 bytes: 0x01, then the 3 pid bytes, then the 3 gid bytes. For example, pid 0x2A and
     * gid 0x123456 give 01 00 00 2A 12 34 56.
     */
    public byte[] buildPayload() {
        byte[] pidBytes = getPidBytes();
        byte[] gidBytes = getGidBytes();

        final int length = pidBytes.length + 1 + gidBytes.length;
        byte[] data = new byte[length];
        // Payload: 0x01, then pid bytes, then gid bytes
        data[0] = 1;
        System.arraycopy(pidBytes,0,data,1,pidBytes.length);
        System.arraycopy(gidBytes,0,data,pidBytes.length+1,gidBytes.length);

        return data;

    }

    /**
     * These getters return the stored arrays themselves, so writing into them changes the bytes
     * buildPayload sends without changing the int values.
     */
    public byte[] getCidBytes() {
        return cidBytes;
    }

    public byte[] getGidBytes() {
        return gidBytes;
    }

    public byte[] getPidBytes() {
        return pidBytes;
    }

    public boolean isConnectedToGroup() {
        return connectedToGroup;
    }

    @Override
    public String toString() {

        StringBuilder inforBuilder = new StringBuilder();
        inforBuilder.append("status = 0x")
                .append(Integer.toHexString(statusByte&0xff))
                .append("\n")
                .append(", isConnectToGroup = ").append(isConnectedToGroup())
                .append(", ")
                .append(", isWifiTx = ").append(isWifiTx())
                .append(", isOn = ").append(isOn())
                .append("\n")
                .append("cid = 0x").append(Integer.toHexString(getStatus()))
                .append(", cidByte = ").append(toHexDump(getCidBytes(), 0))
                .append("\n")
                .append("pid = 0x").append(Integer.toHexString(getPid()))
                .append(", pidByte = ").append(toHexDump(getPidBytes(),0))
                .append("\n")
                .append("gid = 0x").append(Integer.toHexString(getGroupId()))
                .append(", gidByte = ").append(toHexDump(getGidBytes(),0));

        return inforBuilder.toString();
    }
}
