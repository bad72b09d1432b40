package com.seldalor.linksquareapi;

/**
 * LinkSquare의 Scan / DarkScan 명령에 의해 수신된 Frame정보를 포함하는 자료구조
 *
 */
public class LSFrame {

    /**
     * data and raw_data hold one value per channel at the same index; length gives their count.
     */
    public float data[];            // 16 channel 주파수에 따른 Reflectance 값
    public float raw_data[];        // 16 channel 주파수에 따른 Intensity 값
    public int frameNo;             // Scan 패킷의 개별 Frame에 해당되는 번호
    public int length;              // 16
    public int deviceType;          // 0x6501 or 0x6001 or 0x6D01
    public byte lightSource;        // 0x01 = External, 0x02 = Internal Ambient, 0x03 = Mixed LED, 0x04 = UV
}
