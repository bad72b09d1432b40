package com.seldalor.linksquareapi;

import java.util.List;

/**
 * LinkSquare SDK 제어 객체
 *
 */

public class LinkSquareAPI {

    static {
        System.loadLibrary("linksquareapi");
    }

    private static LinkSquareAPI mInstance = null;
    /**
     * Callback reads this on each event; while it is null, events are discarded.
     */
    private LinkSquareAPIListener mListener = null;

    /**
     * Callback maps native codes to these constants explicitly, not by ordinal, so reordering them
     * does not change which event is reported.
     */
    public enum EventType {

        Button,             /* 소프트웨어 트리거를 사용할 때, LinkSquare의 버튼이 눌린 것을 의미           */
                            /* Set / ChangePassword 명령어를 사용할 때 유용하게 사용할 수 있음             */

        Timeout,            /* LinkSquare에 설정된 Auto-disconnect 시간 타임아웃이 발생한 경우를 의미      */
                            /* 예) 10초로 설정한 경우, 10초간 Scan / Set 명령 같은 Command Operation      */
                            /* 없이 대기하면 Event 발생                                                 */

        Disconnected,       /* TCP Connection이 끊어진 경우를 의미                                       */

        Progress,           /* Calibration 진행시 진행 단계(100% Scale)를 확인할 때 사용                  */

        CalibrationScore,   /* Calibrate 명령 수행시, Callback 이벤트를 등록한 경우라면 아래 Score값을     */
                            /* ID 변화로 받음. 예) = -1 인 경우는 Score 정보 확인이 불가능                 */
                            /*                                   = 0 ~ 6 까지는 실패, 7 ~ 10 성공(Best)   */

        CalibrationProgress /* Calibration 진행시 진행 단계(4단계)를 확인할 때 사용                       */
    }

    /**
     * Scan and DarkScan return a frame count on success, so a result of 1 equals RET_OK; test
     * those results against RET_ERR rather than RET_OK.
     */
    public static int RET_OK = 0x0001;
    public static int RET_ERR = 0x0000;

    /**
     * LinkSquare Event Listener Interface
     *
     */
    public interface LinkSquareAPIListener {
        void LinkSquareEventCallback(EventType type, int value);
    }

    /**
     * LinkSquare SDK 객체 포인터 획득
     *
     * @return  LinkSquare SDK에 대한 포인터 획득
     */
    public synchronized static LinkSquareAPI getInstance() {

        // The method is synchronized, so concurrent first calls still create a single instance;
        // the private constructor leaves this as the only way to obtain one.
        if ( mInstance == null)
            mInstance = new LinkSquareAPI();

        return mInstance;
    }

    /**
     * LinkSquare SDK 기반 객체 생성
     *
     */
    private LinkSquareAPI() {
    }

    public void SetEventListener(LinkSquareAPIListener listener) {
        this.mListener = listener;
        // The listener is stored before the native hook is registered, so a callback arriving
        // right after registration already sees it. Registration runs on every call, even when
        // listener is null.
        RegisterCallback();
    }

    /**
     * LinkSquare SDK 초기화
     * @return  성공 : RET_OK
     *          실패 : RET_ERR(GetLSError() 호출해서 에러 사유 확인)
     */
    public native int Initialize();

    /**
     * 장비 이름으로 접속 요청
     * @param   deviceID    26 characters 길이의 String
     * @param   autodisconnect_time (10 ~ 3600 초 중 선택)
     * @return  성공 : RET_OK
     *          실패 : RET_ERR(GetLSError() 호출해서 에러 사유 확인)
     */
    public native int Connect(String deviceID, int autodisconnect_time);

    /**
     * 장비 비밀번호 변경
     * @param   oldpw old password
     * @param   newpw new password
     * @return  성공 : RET_OK
     *          실패 : RET_ERR(GetLSError() 호출해서 에러 사유 확인)
     */
    public native int ChangePassword(String oldpw, String newpw);

    /**
     * 장비의 비밀번호와 ADC Offset 값 공장 출하 모드로 복구
     * @return  성공 : RET_OK
     *          실패 : RET_ERR(GetLSError() 호출해서 에러 사유 확인)
     */
    public native int FactoryReset();

    /**
     * Reflectance, 16Channel Scan, 25회 반복 Scan 수행
     * @param   lightsource     1(External, 단색), 2(Internal Ambient), 3(Mixed LED)
     * @param   lightsource_tmscale_offset_begin    Lightsource 사용시위한 on time scale offset begin 정보(Lightsource 1, 3번을 사용할 경우)
     * @return  성공 : 유효한 Scan 데이터 개수 > 0
     *          실패 : RET_ERR(GetLSError() 호출해서 에러 사유 확인)
     */
    public native int Scan(int lightsource, int lightsource_tmscale_offset_begin, List<LSFrame> scanData);

    /**
     * Reflectance(광원 OFF상태, Dark Scan 기능), 16Channel Scan, 25회 반복 Scan 수행
     * @return  성공 : 유효한 Scan 데이터 개수 > 0
     *          실패 : RET_ERR(GetLSError() 호출해서 에러 사유 확인)
     */
    public native int DarkScan(int lightsource_tmscale_offset_begin, List<LSFrame> scanData);

    /**
     * 현재 접속한 LinkSquare 연결 해제
     * @return  성공 : RET_OK
     *          실패 : RET_ERR(GetLSError() 호출해서 에러 사유 확인)
     */
    public native int Close();

    /**
     * 현재 LinkSquare 접속 상태인지 질의
     * @return true : 접속 상태임, false : 미접속 상태
     */
    public native boolean IsConnected();

    /**
     * LinkSquare SDK가 오류 발생한 경우, 사유를 String 으로 전달
     * @return   String 형태의 오류 사유 전달됨
     */
    public native String GetLSError();

    /**
     * LinkSquare LAN 설정(SSID / ID / Security Passphrase)
     * @param   SSID String
     * @param   pw Security Passphrase String
     * @param   security Security 타입, 1 = None, 2 = WEP, 3 = WPA/WPA2
     * @return  성공 : RET_OK
     *          실패 : RET_ERR(GetLSError() 호출해서 에러 사유 확인)
     */
    public native int SetWLanInfo(String SSID, String pw, byte security);

    /**
     * LinkSquare 장비의 Alias 이름 설정, Alias 이름 변경가능
     * @param   alias 새로 설정할 Alias 이름(2 ~ 16 Bytes 사이)
     * @return  성공 : RET_OK
     *          실패 : RET_ERR(GetLSError() 호출해서 에러 사유 확인)
     */
    public native int SetAlias(String alias);

    // api 전용
    public class LSDeviceInfo {
        public int DeviceType;
        public String SWVersion;
        public String HWVersion;
        public String DeviceID;
        public String Alias;
        public String OPMode;
    }
    // api 전용
    public native LSDeviceInfo GetDeviceInfo();

    // JNI callback register
    private native void RegisterCallback();

    // JNI callback function
    private void Callback(int eventtype, int value) {
        // Only event codes 0, 1 and 2 reach the listener. Any other code is dropped here,
        // including any meant for Progress or the calibration events, and so is every event while
        // no listener is set.
        if (eventtype == 0) {   // Button Event
            if (mListener != null)
                mListener.LinkSquareEventCallback(EventType.Button, value);

        } else if (eventtype == 1) { // Autodisconnect
            if (mListener != null)
                mListener.LinkSquareEventCallback(EventType.Timeout, value);

        } else if (eventtype == 2) { // WiFi link down
            if (mListener != null)
                mListener.LinkSquareEventCallback(EventType.Disconnected, value);
        }
    }
}
