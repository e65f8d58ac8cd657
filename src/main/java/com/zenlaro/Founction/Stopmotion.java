/*
 * Sets up a stop-motion shot: the user picks frames per second and a length in seconds, chooses
 * which end of the stored range to start from, then presses start to drive each axis of the rig to
 * that end over BLE. Axis limits, speeds and current positions come from the launching intent's
 * extras. On start, one G1 move per axis in SPORTMODEL is written, with faster axes slowed so all
 * arrive together, and ARVTYPE records the axis expected last. Three broadcast receivers update
 * live positions and, when that axis reports arrival, open StopmotionProgress once, guarded by
 * POP.
 */
package com.zenlaro.Founction;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.zenlaro.R;
import com.zenlaro.Tool.ActivManager;
import com.zenlaro.Tool.DeviceInfo;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;
import java.util.Objects;

/**
 * Its fields are shared by the start handler, the three receivers and the threads those receivers
 * start. A receiver always reads ARVTYPE, STARTFROMA, fps and t as the last start press and wheel
 * changes left them, and the live positions as the last broadcasts left them.
 */
public class Stopmotion extends AppCompatActivity {
    ///Receiver接收反馈
    private SliderStopReceiver sliderStopReceiver;
    /**
     * Together with sliderStopReceiver just above, these hold the registered receivers; null means
     * not registered, and both CreateReceiver and onPause rely on that to register or unregister
     * each one exactly once.
     */
    private PanStopReceiver panStopReceiver;
    private TiltStopReceiver tiltStopReceiver;

    //UI
    private NumberPickerView fpspicker;
    /**
     * Index wheel over sec; its listener keeps t equal to the shown number of seconds, just as
     * fpspicker above keeps fps equal to its shown rate.
     */
    private NumberPickerView secpicker;
    /**
     * Shows fps * t followed by 张, the frame count that is later sent on as TOTAL; both wheel
     * listeners and the end of initView write it.
     */
    private TextView totalpictures;
    /**
     * atob and btoa only show the chosen direction, one blue and one gray; the direction itself
     * lives in STARTFROMA.
     */
    private ImageView atob;
    private ImageView btoa;
    /**
     * Checked means the shot starts from the B end, so STARTFROMA becomes false and the MAX limits
     * are used as move targets.
     */
    private Switch starposition;
    /**
     * Start button whose click sends the approach moves for the current SPORTMODEL.
     */
    private Button stopstart;

    /**
     * Spinner shown on the start press; only a receiver's arrival path dismisses it, right before
     * the progress screen opens.
     */
    private KProgressHUD hud;

    /**
     * Every write in this class, to the slider, pan or tilt device alike, goes to this service and
     * the write characteristic below.
     */
    final String UUID_SERVER = "0000fff0-0000-1000-8000-00805f9b34fb";
    final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

    /**
     * Wheel labels; index i stands for i + 22 fps, so the + 22 in the fps listener and the fps =
     * 22 start value both rely on this list starting at 22 and rising by one.
     */
    private String[] FPS = {"22", "23", "24", "25", "26", "27", "28", "29"};
    /**
     * Filled in initView with "1" to "999" at indexes 0 to 998, so index i means i + 1 seconds.
     */
    private String[] sec = new String[999];
    /**
     * Frames per second shown on the wheel; always one of 22 to 29.
     */
    private int fps;
    /**
     * Shot length in seconds, 1 to 999; fps * t is the TOTAL frame count passed to the progress
     * screen.
     */
    private int t;
    /**
     * True means each axis first moves to its MIN limit, false to its MAX limit; the value is
     * forwarded as STARTPOSITION.
     */
    private Boolean STARTFROMA = true;

    //传递过来的数据
    private Float SLIDERSPEED, PANSPEED, TILTSPEED, SLIDERMIN, PANMIN, TILTMIN, SLIDERMAX, PANMAX, TILTMAX, CURRENTSLIDERPOSITION, CURRENTPANPOSITION, CURRENTTILTPOSITION;

    /**
     * sliderSPEED, panSPEED and tiltSPEED are feed rates worked out on each start press so the
     * axes reach the start end together. SliderSpeed, PanSpeed and TiltSpeed come straight from
     * the extras and are only forwarded to StopmotionProgress, never used for the approach move.
     */
    private Float SliderSpeed, PanSpeed, TiltSpeed, panSPEED, tiltSPEED, sliderSPEED;

    /**
     * SPORTMODEL picks the axes; several modes match either all-lower or all-upper spelling, while
     * PAN, TILT and PANANDTILT match only upper case. ARVTYPE is SLIDER, PAN or TILT, naming the
     * receiver whose arrival opens the progress screen in two- and three-axis modes; it stays null
     * until such a mode is started.
     */
    private String SPORTMODEL, ARVTYPE;
    /**
     * Set true just before the progress screen opens and back to false in onStart; receivers only
     * start their arrival thread while it is false, so one start press opens the screen once.
     */
    private Boolean POP = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stopmotion);
        // Adds this activity to ActivManager; onDestroy passes it to finishActivity as the
        // matching step.
        ActivManager.getAppManager().addActivity(this);
        ///初始化状态栏
        if (Build.VERSION.SDK_INT >= 19) {
            // FLAG_TRANSLUCENT_STATUS needs API 19, hence the version check before the call.
            setTranslucentStatus(true);
        }
        // Tints the area behind the now translucent status bar with R.color.status.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status);
        ///传递数据
        Intent intent = getIntent();
        // Bundle.getFloat returns 0 for an absent key, so any limit, speed or position not
        // supplied becomes 0, and a zero speed then appears as a divisor in the start handler.
        Bundle bundle = intent.getExtras();
        SLIDERSPEED = bundle.getFloat("SLIDERSPEED");
        PANSPEED = bundle.getFloat("PANSPEED");
        TILTSPEED = bundle.getFloat("TILTSPEED");
        SLIDERMIN = bundle.getFloat("SLIDERMIN");
        PANMIN = bundle.getFloat("PANMIN");
        TILTMIN = bundle.getFloat("TILTMIN");
        SLIDERMAX = bundle.getFloat("SLIDERMAX");
        PANMAX = bundle.getFloat("PANMAX");
        TILTMAX = bundle.getFloat("TILTMAX");
        // Mode string compared with equals throughout; it must be one of the spellings tested in
        // the start handler and the receivers for anything to happen.
        SPORTMODEL = bundle.getString("SPORTMODEL");
        // Starting positions only; each receiver overwrites its axis position when a stop
        // broadcast carries one. These keys use mixed case, unlike the limits above.
        CURRENTSLIDERPOSITION = bundle.getFloat("CurrentSliderPosition");
        CURRENTPANPOSITION = bundle.getFloat("CurrentPanPosition");
        CURRENTTILTPOSITION = bundle.getFloat("CurrentTiltPosition");
        // Kept apart from the approach speeds above; they go unchanged into the progress bundle.
        SliderSpeed = bundle.getFloat("SliderSpeed");
        PanSpeed = bundle.getFloat("PanSpeed");
        TiltSpeed = bundle.getFloat("TiltSpeed");

        // Receivers are registered before the views exist; onStart calls CreateReceiver again
        // right after, and the null checks there keep that second call from registering a
        // duplicate.
        CreateReceiver();
        initView();
    }


    /**
     * Registers each receiver for its single action if its field is null. Calling it repeatedly
     * without onPause in between does nothing after the first time.
     */
    private void CreateReceiver() {
        //添加广播
        if (sliderStopReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // These action strings must match the ones each receiver tests in onReceive, or the
            // broadcast is ignored.
            filter.addAction("sliderstop");
            sliderStopReceiver = new SliderStopReceiver();
            registerReceiver(sliderStopReceiver, filter);
        }
        //添加广播
        if (panStopReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("panstop");
            panStopReceiver = new PanStopReceiver();
            registerReceiver(panStopReceiver, filter);
        }
        //添加广播
        if (tiltStopReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("tiltstop");
            tiltStopReceiver = new TiltStopReceiver();
            registerReceiver(tiltStopReceiver, filter);
        }
    }


    //////StatusBar Part
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        // Sets or clears only the translucent status bit, leaving the window's other flags as they
        // were.
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // OR adds the bit; the else branch ANDs with its complement to remove it.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        // Writing the params back through setAttributes is what makes the changed flags take
        // effect on the window.
        win.setAttributes(winParams);
    }


    private void initView() {
        // Runs i from 1 to 999 and stores at i - 1, so all 999 slots are filled: sec[0] is "1" and
        // sec[998] is "999".
        for (int i = 1; i < 1000; i++) {
            sec[i - 1] = Integer.toString(i);
        }
        totalpictures = (TextView) findViewById(R.id.totalpictures);

        atob = (ImageView) findViewById(R.id.stopatob);

        btoa = (ImageView) findViewById(R.id.stopbtoa);

        starposition = (Switch) findViewById(R.id.stopmotionstartposition);
        // Only STARTFROMA affects behaviour; the image swap just mirrors it. Flipping the switch
        // after a start press does change STARTPOSITION sent later.
        starposition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // b true, meaning checked, selects the B end and grays the A-to-B image.
                if (b) {
                    STARTFROMA = false;
                    atob.setImageResource(R.drawable.abgray);
                    btoa.setImageResource(R.drawable.bablue);
                } else {
                    STARTFROMA = true;
                    atob.setImageResource(R.drawable.abblue);
                    btoa.setImageResource(R.drawable.bagray);
                }
            }
        });

        stopstart = (Button) findViewById(R.id.stopstart);
        // Start handler: for the current mode, works out the target end and per-axis feed rates,
        // writes one G1 line per axis, and sets ARVTYPE in multi-axis modes.
        stopstart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown before any write; the write callbacks never touch it, so it stays up until
                // a receiver handles an arrival.
                hud.show();
                // Each mode has its own independent if; a given SPORTMODEL value matches at most
                // one of them.
                if (SPORTMODEL.equals("PAN")) {
                    byte[] panmin, panmax;
                    if (STARTFROMA) {
                        // Command is G1, X target, F feed, two decimals each, ending in CR LF.
                        // With PANMIN 30 and PANSPEED 5 it reads G1X30.00F5.00 followed by CR LF;
                        // the decimal separator is always a point (Locale.US).
                        String panmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMIN, PANSPEED);
                        panmin = panmincommand.getBytes();
                        // Single pan mode needs no speed matching, so the configured PANSPEED is
                        // sent as is.
                        BleManager.getInstance().write(
                                DeviceInfo.getPanDevice(),
                                UUID_SERVER,
                                UUID_WRITE,
                                panmin,
                                new BleWriteCallback() {
                                    // All write callbacks in this class are empty; completion of a
                                    // move is learned only from the stop broadcasts.
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        // 发送数据到设备成功
                                    }

                                    @Override
                                    public void onWriteFailure(final BleException exception) {
                                        // 发送数据到设备失败
                                    }
                                });

                    } else {
                        // B end: same command with PANMAX as the target.
                        String panmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMAX, PANSPEED);
                        panmax = panmaxcommand.getBytes();
                        BleManager.getInstance().write(
                                DeviceInfo.getPanDevice(),
                                UUID_SERVER,
                                UUID_WRITE,
                                panmax,
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        // 发送数据到设备成功
                                    }

                                    @Override
                                    public void onWriteFailure(final BleException exception) {
                                        // 发送数据到设备失败
                                    }
                                });
                    }
                }

                ///SLIDER
                if (SPORTMODEL.equals("slider") || SPORTMODEL.equals("SLIDER")) {
                    // Single slider mode: SLIDERMIN or SLIDERMAX at SLIDERSPEED, written to the
                    // slider device only.
                    byte[] slidermin, slidermax;
                    if (STARTFROMA) {
                        String sliderMINcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMIN, SLIDERSPEED);
                        slidermin = sliderMINcommand.getBytes();
                        BleManager.getInstance().write(
                                DeviceInfo.getSliderDevice(),
                                UUID_SERVER,
                                UUID_WRITE,
                                slidermin,
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        // 发送数据到设备成功
                                    }

                                    @Override
                                    public void onWriteFailure(final BleException exception) {
                                        // 发送数据到设备失败
                                    }
                                });

                    } else {
                        String sliderMAXcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMAX, SLIDERSPEED);
                        slidermax = sliderMAXcommand.getBytes();
                        BleManager.getInstance().write(
                                DeviceInfo.getSliderDevice(),
                                UUID_SERVER,
                                UUID_WRITE,
                                slidermax,
                                new BleWriteCallback() {

                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        // 发送数据到设备成功
                                    }

                                    @Override
                                    public void onWriteFailure(final BleException exception) {
                                        // 发送数据到设备失败
                                    }
                                });
                    }
                }

                ///SliderandPan
                if (SPORTMODEL.equals("sliderandpan") || SPORTMODEL.equals("SLIDERANDPAN")) {
                    // Slider and pan: the axis with the longer travel time keeps its speed and the
                    // other is slowed so both finish together.
                    byte[] slidermin, panmin, slidermax, panmax;
                    if (STARTFROMA) {
                        // Travel time is distance divided by speed for each axis; the slider
                        // branch runs only when its time is strictly greater.
                        if ((Math.abs(CURRENTSLIDERPOSITION - SLIDERMIN) / SLIDERSPEED) > (Math.abs(CURRENTPANPOSITION - PANMIN) / PANSPEED)) {
                            sliderSPEED = SLIDERSPEED;
                            // Pan speed is pan distance over slider time. Example: slider 0 to 100
                            // at 10 takes 10 s, pan 0 to 30 at 5 takes 6 s, so panSPEED = 30 /
                            // (100 / 10) = 3 and both take 10 s.
                            panSPEED = Math.abs(CURRENTPANPOSITION - PANMIN) / (Math.abs(CURRENTSLIDERPOSITION - SLIDERMIN) / sliderSPEED);
                            String sliderMINcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMIN, sliderSPEED);
                            String panmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMIN, panSPEED);
                            slidermin = sliderMINcommand.getBytes();
                            panmin = panmincommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    slidermin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    panmin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            // Slider finishes last, so SliderStopReceiver is the one that opens
                            // the progress screen in this mode.
                            ARVTYPE = "SLIDER";
                        } else {
                            // Also taken when both times are equal, so pan leads on a tie.
                            panSPEED = PANSPEED;
                            // Mirror of the slider-led formula. Example: slider 20 at 10 takes 2
                            // s, pan 30 at 5 takes 6 s, so sliderSPEED = 20 / 6, about 3.33, which
                            // the %.2f format writes as 3.33.
                            sliderSPEED = Math.abs(CURRENTSLIDERPOSITION - SLIDERMIN) / (Math.abs(CURRENTPANPOSITION - PANMIN) / panSPEED);
                            String sliderMINcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMIN, sliderSPEED);
                            String panmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMIN, panSPEED);
                            slidermin = sliderMINcommand.getBytes();
                            panmin = panmincommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    slidermin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    panmin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            // Pan finishes last, so PanStopReceiver handles the arrival.
                            ARVTYPE = "PAN";
                        }

                    } else {
                        // B end: identical timing comparison against the MAX limits.
                        if ((Math.abs(CURRENTSLIDERPOSITION - SLIDERMAX) / SLIDERSPEED) > (Math.abs(CURRENTPANPOSITION - PANMAX) / PANSPEED)) {
                            sliderSPEED = SLIDERSPEED;
                            // Pan distance to PANMAX divided by the slider's travel time to
                            // SLIDERMAX.
                            panSPEED = Math.abs(CURRENTPANPOSITION - PANMAX) / (Math.abs(CURRENTSLIDERPOSITION - SLIDERMAX) / sliderSPEED);
                            String sliderMAXcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMAX, sliderSPEED);
                            String panmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMAX, panSPEED);
                            slidermax = sliderMAXcommand.getBytes();
                            panmax = panmaxcommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    slidermax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    panmax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });

                            ARVTYPE = "SLIDER";
                        } else {
                            // Pan leads, tie included; the slider is slowed to match the pan time.
                            panSPEED = PANSPEED;
                            sliderSPEED = Math.abs(CURRENTSLIDERPOSITION - SLIDERMAX) / (Math.abs(CURRENTPANPOSITION - PANMAX) / panSPEED);
                            String sliderMAXcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMAX, sliderSPEED);
                            String panmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMAX, panSPEED);
                            slidermax = sliderMAXcommand.getBytes();
                            panmax = panmaxcommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    slidermax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    panmax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            ARVTYPE = "PAN";

                        }
                    }

                }


                ///SLIDERANDTILT
                if (SPORTMODEL.equals("sliderandtilt") || SPORTMODEL.equals("SLIDERANDTILT")) {
                    // Slider and tilt: same timing rule, with the tilt axis in place of pan.
                    // ARVTYPE is PAN rather than TILT when tilt leads, because PanStopReceiver is
                    // the receiver that checks this mode.
                    byte[] slidermin, tiltmin, slidermax, titlemax;
                    if (STARTFROMA) {
                        // Compares slider travel time with tilt travel time toward the MIN limits.
                        if ((Math.abs(CURRENTSLIDERPOSITION - SLIDERMIN) / SLIDERSPEED) > (Math.abs(CURRENTTILTPOSITION - TILTMIN) / TILTSPEED)) {
                            sliderSPEED = SLIDERSPEED;
                            // Tilt speed is tilt distance over slider time, e.g. tilt 0 to 20 with
                            // the slider taking 10 s gives 2.
                            tiltSPEED = Math.abs(CURRENTTILTPOSITION - TILTMIN) / (Math.abs(CURRENTSLIDERPOSITION - SLIDERMIN) / sliderSPEED);
                            String sliderMINcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMIN, sliderSPEED);
                            String tiltmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TILTMIN, tiltSPEED);
                            slidermin = sliderMINcommand.getBytes();
                            tiltmin = tiltmincommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    slidermin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            // At both ends the tilt command is written through getPanDevice;
                            // PanStopReceiver copies the position it reports into
                            // CURRENTTILTPOSITION in this mode.
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    tiltmin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            // Slider leads, so SliderStopReceiver handles arrival for this mode.
                            ARVTYPE = "SLIDER";
                        } else {
                            // Tilt leads, tie included.
                            tiltSPEED = TILTSPEED;
                            sliderSPEED = Math.abs(CURRENTSLIDERPOSITION - SLIDERMIN) / (Math.abs(CURRENTTILTPOSITION - TILTMIN) / tiltSPEED);
                            String sliderMINcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMIN, sliderSPEED);
                            String tiltmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TILTMIN, tiltSPEED);
                            slidermin = sliderMINcommand.getBytes();
                            tiltmin = tiltmincommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    slidermin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    tiltmin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            // Marked PAN so that PanStopReceiver's slider-and-tilt branch, which
                            // tests for PAN, opens the progress screen.
                            ARVTYPE = "PAN";
                        }

                    } else {
                        // B end: timing comparison against SLIDERMAX and TILTMAX.
                        if ((Math.abs(CURRENTSLIDERPOSITION - SLIDERMAX) / SLIDERSPEED) > (Math.abs(CURRENTTILTPOSITION - TILTMAX) / TILTSPEED)) {
                            sliderSPEED = SLIDERSPEED;
                            tiltSPEED = Math.abs(CURRENTTILTPOSITION - TILTMAX) / (Math.abs(CURRENTSLIDERPOSITION - SLIDERMAX) / sliderSPEED);
                            String sliderMAXcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMAX, sliderSPEED);
                            String tiltmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TILTMAX, tiltSPEED);
                            slidermax = sliderMAXcommand.getBytes();
                            titlemax = tiltmaxcommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    slidermax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    titlemax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            ARVTYPE = "SLIDER";
                        } else {
                            // Tilt leads at the B end; the slider feed becomes slider distance
                            // over tilt time.
                            tiltSPEED = TILTSPEED;
                            sliderSPEED = Math.abs(CURRENTSLIDERPOSITION - SLIDERMAX) / (Math.abs(CURRENTTILTPOSITION - TILTMAX) / tiltSPEED);
                            String sliderMAXcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMAX, sliderSPEED);
                            String tiltmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TILTMAX, tiltSPEED);
                            slidermax = sliderMAXcommand.getBytes();
                            titlemax = tiltmaxcommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    slidermax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    titlemax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            ARVTYPE = "PAN";
                        }
                    }

                }



                ///PANANDTILT
                if (SPORTMODEL.equals("PANANDTILT")) {
                    // Pan and tilt: matched only in upper case. Pan or tilt keeps its configured
                    // speed depending on which takes longer.
                    byte[] panmin, tiltmin, panmax, titlemax;
                    if (STARTFROMA) {
                        // Pan branch only when pan time is strictly greater; equal times go to the
                        // tilt branch.
                        if ((Math.abs(CURRENTPANPOSITION - PANMIN) / PANSPEED) > (Math.abs(CURRENTTILTPOSITION - TILTMIN) / TILTSPEED)) {
                            panSPEED = PANSPEED;
                            // Example: pan 0 to 30 at 5 takes 6 s, tilt 0 to 12 at 4 takes 3 s, so
                            // tiltSPEED = 12 / 6 = 2.
                            tiltSPEED = Math.abs(CURRENTTILTPOSITION - TILTMIN) / (Math.abs(CURRENTPANPOSITION - PANMIN) / panSPEED);
                            String panmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMIN, panSPEED);
                            String tiltmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TILTMIN, tiltSPEED);
                            panmin = panmincommand.getBytes();
                            tiltmin = tiltmincommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    panmin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getTitleDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    tiltmin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            // Pan last, so PanStopReceiver's PANANDTILT branch opens the progress
                            // screen.
                            ARVTYPE = "PAN";
                        } else {
                            tiltSPEED = TILTSPEED;
                            // Tilt leads; pan feed is pan distance over tilt time.
                            panSPEED = Math.abs(CURRENTPANPOSITION - PANMIN) / (Math.abs(CURRENTTILTPOSITION - TILTMIN) / tiltSPEED);
                            String panmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMIN, panSPEED);
                            String tiltmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TILTMIN, tiltSPEED);
                            panmin = panmincommand.getBytes();
                            tiltmin = tiltmincommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    panmin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getTitleDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    tiltmin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            // Tilt last, so TiltStopReceiver handles arrival in this mode.
                            ARVTYPE = "TILT";
                        }

                    } else {
                        // B end: same comparison using PANMAX and TILTMAX.
                        if ((Math.abs(CURRENTPANPOSITION - PANMAX) / PANSPEED) > (Math.abs(CURRENTTILTPOSITION - TILTMAX) / TILTSPEED)) {
                            panSPEED = PANSPEED;
                            tiltSPEED = Math.abs(CURRENTTILTPOSITION - TILTMAX) / (Math.abs(CURRENTPANPOSITION - PANMAX) / panSPEED);
                            String panmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMAX, panSPEED);
                            String tiltmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TILTMAX, tiltSPEED);
                            panmax = panmaxcommand.getBytes();
                            titlemax = tiltmaxcommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    panmax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getTitleDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    titlemax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            ARVTYPE = "PAN";
                        } else {
                            // Tilt leads at the B end, tie included.
                            tiltSPEED = TILTSPEED;
                            panSPEED = Math.abs(CURRENTPANPOSITION - PANMAX) / (Math.abs(CURRENTTILTPOSITION - TILTMAX) / tiltSPEED);
                            String panmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMAX, panSPEED);
                            String tiltmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TILTMAX, tiltSPEED);
                            panmax = panmaxcommand.getBytes();
                            titlemax = tiltmaxcommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    panmax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getTitleDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    titlemax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            ARVTYPE = "TILT";
                        }
                    }

                }

                ///THREEAXIS
                if (SPORTMODEL.equals("threeaxis") || SPORTMODEL.equals("THREEAXIS")) {
                    // Three axes: the axis with the longest travel time keeps its speed and the
                    // other two are scaled to that same time.
                    byte[] slidermin, panmin, tiltmin, slidermax, panmax, titlemax;
                    if (STARTFROMA) {
                        // Travel times to the MIN limits, in the same units as distance divided by
                        // speed.
                        float sliderarvtime = (Math.abs(SLIDERMIN - CURRENTSLIDERPOSITION)) / SLIDERSPEED;
                        float panarvtime = (Math.abs(PANMIN - CURRENTPANPOSITION)) / PANSPEED;
                        float tiltarvtime = (Math.abs(TILTMIN - CURRENTTILTPOSITION)) / TILTSPEED;

                        // MAXMODEL returns one of its three inputs exactly, so comparing with ==
                        // finds the longest. Ties resolve slider first, then pan. Example: slider
                        // 10 s, pan 6 s, tilt 4 s picks the slider; panSPEED = 30 / 10 = 3 and
                        // tiltSPEED = 20 / 10 = 2 for distances 30 and 20.
                        if (MAXMODEL(sliderarvtime, panarvtime, tiltarvtime) == sliderarvtime) {
                            sliderSPEED = SLIDERSPEED;
                            panSPEED = Math.abs(PANMIN - CURRENTPANPOSITION) / (Math.abs(SLIDERMIN - CURRENTSLIDERPOSITION) / sliderSPEED);
                            tiltSPEED = Math.abs(TILTMIN - CURRENTTILTPOSITION) / (Math.abs(SLIDERMIN - CURRENTSLIDERPOSITION) / sliderSPEED);
                            String sliderMINcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMIN, sliderSPEED);
                            String panmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMIN, panSPEED);
                            String tiltmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TILTMIN, tiltSPEED);
                            slidermin = sliderMINcommand.getBytes();
                            panmin = panmincommand.getBytes();
                            tiltmin = tiltmincommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    slidermin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    panmin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getTitleDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    tiltmin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            ARVTYPE = "SLIDER";
                        } else if (MAXMODEL(sliderarvtime, panarvtime, tiltarvtime) == panarvtime) {
                            // Divides by the pan time written out again as distance over PANSPEED,
                            // the same value as panarvtime.
                            sliderSPEED = Math.abs(SLIDERMIN - CURRENTSLIDERPOSITION) / (Math.abs(PANMIN - CURRENTPANPOSITION) / PANSPEED);
                            panSPEED = PANSPEED;
                            tiltSPEED = Math.abs(TILTMIN - CURRENTTILTPOSITION) / (Math.abs(PANMIN - CURRENTPANPOSITION) / PANSPEED);
                            String sliderMINcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMIN, sliderSPEED);
                            String panmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMIN, panSPEED);
                            String tiltmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TILTMIN, tiltSPEED);
                            slidermin = sliderMINcommand.getBytes();
                            panmin = panmincommand.getBytes();
                            tiltmin = tiltmincommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    slidermin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    panmin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getTitleDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    tiltmin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            ARVTYPE = "PAN";
                        } else {
                            // Tilt has the longest time; the slider and pan feeds are scaled to
                            // it.
                            sliderSPEED = Math.abs(SLIDERMIN - CURRENTSLIDERPOSITION) / (Math.abs(TILTMIN - CURRENTTILTPOSITION) / TILTSPEED);
                            panSPEED = Math.abs(PANMIN - CURRENTPANPOSITION) / (Math.abs(TILTMIN - CURRENTTILTPOSITION) / TILTSPEED);
                            tiltSPEED = TILTSPEED;
                            String sliderMINcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMIN, sliderSPEED);
                            String panmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMIN, panSPEED);
                            String tiltmincommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TILTMIN, tiltSPEED);
                            slidermin = sliderMINcommand.getBytes();
                            panmin = panmincommand.getBytes();
                            tiltmin = tiltmincommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    slidermin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    panmin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getTitleDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    tiltmin,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            // Tilt last, so TiltStopReceiver handles the three-axis arrival here.
                            ARVTYPE = "TILT";
                        }

                    } else {
                        // B end: travel times toward the MAX limits, then the same three-way
                        // choice.
                        float sliderarvtime = (Math.abs(SLIDERMAX - CURRENTSLIDERPOSITION)) / SLIDERSPEED;
                        float panarvtime = (Math.abs(PANMAX - CURRENTPANPOSITION)) / PANSPEED;
                        float tiltarvtime = (Math.abs(TILTMAX - CURRENTTILTPOSITION)) / TILTSPEED;
                        // Same tie order as the A end: slider, then pan, then tilt.
                        if (MAXMODEL(sliderarvtime, panarvtime, tiltarvtime) == sliderarvtime) {
                            sliderSPEED = SLIDERSPEED;
                            panSPEED = Math.abs(PANMAX - CURRENTPANPOSITION) / (Math.abs(SLIDERMAX - CURRENTSLIDERPOSITION) / sliderSPEED);
                            tiltSPEED = Math.abs(TILTMAX - CURRENTTILTPOSITION) / (Math.abs(SLIDERMAX - CURRENTSLIDERPOSITION) / sliderSPEED);
                            String sliderMAXcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMAX, sliderSPEED);
                            String panmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMAX, panSPEED);
                            String tiltmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TILTMAX, tiltSPEED);
                            slidermax = sliderMAXcommand.getBytes();
                            panmax = panmaxcommand.getBytes();
                            titlemax = tiltmaxcommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    slidermax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    panmax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getTitleDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    titlemax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            ARVTYPE = "SLIDER";
                        } else if (MAXMODEL(sliderarvtime, panarvtime, tiltarvtime) == panarvtime) {
                            sliderSPEED = Math.abs(SLIDERMAX - CURRENTSLIDERPOSITION) / (Math.abs(PANMAX - CURRENTPANPOSITION) / PANSPEED);
                            panSPEED = PANSPEED;
                            tiltSPEED = Math.abs(TILTMAX - CURRENTTILTPOSITION) / (Math.abs(PANMAX - CURRENTPANPOSITION) / PANSPEED);
                            String sliderMAXcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMAX, sliderSPEED);
                            String panmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMAX, panSPEED);
                            String tiltmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TILTMAX, tiltSPEED);
                            slidermax = sliderMAXcommand.getBytes();
                            panmax = panmaxcommand.getBytes();
                            titlemax = tiltmaxcommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    slidermax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    panmax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getTitleDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    titlemax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            ARVTYPE = "PAN";
                        } else {
                            // Tilt leads at the B end; the other two feeds are divided by the tilt
                            // time.
                            sliderSPEED = Math.abs(SLIDERMAX - CURRENTSLIDERPOSITION) / (Math.abs(TILTMAX - CURRENTTILTPOSITION) / TILTSPEED);
                            panSPEED = Math.abs(PANMAX - CURRENTPANPOSITION) / (Math.abs(TILTMAX - CURRENTTILTPOSITION) / TILTSPEED);
                            tiltSPEED = TILTSPEED;
                            String sliderMAXcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SLIDERMAX, sliderSPEED);
                            String panmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PANMAX, panSPEED);
                            String tiltmaxcommand = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TILTMAX, tiltSPEED);
                            slidermax = sliderMAXcommand.getBytes();
                            panmax = panmaxcommand.getBytes();
                            titlemax = tiltmaxcommand.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    slidermax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    panmax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getTitleDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    titlemax,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            // 发送数据到设备成功
                                        }

                                        @Override
                                        public void onWriteFailure(final BleException exception) {
                                            // 发送数据到设备失败
                                        }
                                    });
                            ARVTYPE = "TILT";

                        }
                    }
                }
            }
        });

        // Index 0 shows "22", so fps starts at 22 to match. With wrap off, the wheel stops at 22
        // and 29.
        fpspicker = (NumberPickerView) findViewById(R.id.stopmotionfps);
        fpspicker.setDisplayedValues(FPS);
        fpspicker.setMinValue(0);
        fpspicker.setMaxValue(FPS.length - 1);
        fpspicker.setValue(0);
        fps = 22;
        fpspicker.setWrapSelectorWheel(false);
        fpspicker.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView numberPickerView, int oldval, int newval) {
                // Index to rate, e.g. index 2 gives 24 fps.
                fps = newval + 22;
                // Text update is queued through the view's post; it reads fps and t when it runs,
                // so it shows both wheels' latest values.
                totalpictures.post(new Runnable() {
                    @Override
                    public void run() {
                        totalpictures.setText(String.valueOf(fps * t) + "张");
                    }
                });
            }
        });


        // 999 entries, so the highest index is 998, meaning 999 seconds.
        secpicker = (NumberPickerView) findViewById(R.id.stopmotiontotal);
        secpicker.setDisplayedValues(sec);
        secpicker.setMinValue(0);
        secpicker.setMaxValue(sec.length - 1);
        secpicker.setValue(0);
        t = 1;
        secpicker.setWrapSelectorWheel(false);
        secpicker.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView numberPickerView, int oldval, int newval) {
                // Index to seconds, e.g. index 9 gives 10 s; at 24 fps that shows 240.
                t = newval + 1;
                totalpictures.post(new Runnable() {
                    @Override
                    public void run() {
                        totalpictures.setText(String.valueOf(fps * t) + "张");
                    }
                });
            }
        });

        // Initial label matches both wheels at index 0: 22 times 1 is 22.
        totalpictures.setText(String.valueOf(fps * t) + "张");

        Toolbar toolbar = (Toolbar) findViewById(R.id.stopmotiontoolbar);
        // Toolbar becomes the action bar with an up arrow; onOptionsItemSelected turns its home
        // item into finish.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Created at the end of initView, before any click can reach hud.show.
        CreateHUD();
    }


    //将滑轨、PAN轴和TILT电机同步位置
    private void SyncPosition() {
        // Writes the same M114 line to each axis device that DeviceInfo currently returns as
        // non-null, so rigs with fewer axes skip the absent ones.
        byte[] syncposition;
        // Command line ends in CR LF like the G1 moves.
        String command = "M114\r\n";
        syncposition = command.getBytes();

        //Check Device状态
        if (DeviceInfo.getSliderDevice() != null) {
            BleManager.getInstance().write(
                    DeviceInfo.getSliderDevice(),
                    UUID_SERVER,
                    UUID_WRITE,
                    syncposition,
                    new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // 发送数据到设备成功
                        }

                        @Override
                        public void onWriteFailure(final BleException exception) {
                            // 发送数据到设备失败
                        }
                    });
        }

        if (DeviceInfo.getPanDevice() != null) {
            BleManager.getInstance().write(
                    DeviceInfo.getPanDevice(),
                    UUID_SERVER,
                    UUID_WRITE,
                    syncposition,
                    new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // 发送数据到设备成功
                        }

                        @Override
                        public void onWriteFailure(final BleException exception) {
                            // 发送数据到设备失败
                        }
                    });
        }

        if (DeviceInfo.getTitleDevice() != null) {
            BleManager.getInstance().write(
                    DeviceInfo.getTitleDevice(),
                    UUID_SERVER,
                    UUID_WRITE,
                    syncposition,
                    new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // 发送数据到设备成功
                        }

                        @Override
                        public void onWriteFailure(final BleException exception) {
                            // 发送数据到设备失败
                        }
                    });
        }

    }


    ///返回按钮动作
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item finishes, with a slide-out animation; every item still returns true
        // as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return true;
    }

    //加载框
    private void CreateHUD() {
        // Indeterminate spinner, created but not shown until the start press.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
    }

    @Override
    protected void onStart() {
        // Receivers are registered before the M114 writes, so any stop broadcast that follows
        // those writes finds a receiver.
        CreateReceiver();
        SyncPosition();
        // Cleared so that, after coming back from the progress screen, the next arrival can open
        // it again.
        POP = false;
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Each receiver is unregistered only if its field is set, then nulled; unregisterReceiver
        // throws for a receiver that is not registered, and the null lets CreateReceiver register
        // it again later.
        if (sliderStopReceiver != null) {

            unregisterReceiver(sliderStopReceiver);
            sliderStopReceiver = null;
        }
        if (panStopReceiver != null) {

            unregisterReceiver(panStopReceiver);
            panStopReceiver = null;
        }
        if (tiltStopReceiver != null) {

            unregisterReceiver(tiltStopReceiver);
            tiltStopReceiver = null;
        }

        super.onPause();

        // Analytics pause comes after super.onPause; onResume reports resume after super.onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause dropped the receivers; register them again when onStart is skipped.
        CreateReceiver();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Counterpart to the addActivity call in onCreate.
        ActivManager.getAppManager().finishActivity(this);
    }

    //返回最大时间
    float MAXMODEL(float a, float b, float c) {
        // Picks the larger of a and b, then compares it with c; the result is always one of the
        // inputs, e.g. 10, 6, 4 gives 10.
        float k;
        k = a > b ? a : b;
        k = k > c ? k : c;
        return k;
    }

    /**
     * Handles sliderstop broadcasts: stores the reported slider position and, on arrival, opens
     * the progress screen for slider-led modes.
     */
    public class SliderStopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the sliderstop action is acted on; anything else delivered here is ignored.
            if (Objects.equals(intent.getAction(), "sliderstop")) {
                //获取当前电机位置
                if (intent.getStringExtra("sliderposition") != null) {
                    String position = intent.getStringExtra("sliderposition");
                    // Position comes as a string; Float.parseFloat throws NumberFormatException
                    // for text that is not a number.
                    CURRENTSLIDERPOSITION = Float.parseFloat(position);
                }

                // Any non-null arv extra marks arrival; its value is not read.
                if (intent.getStringExtra("arv") != null) {
                    // POP is read here but set inside the new thread, and only when a branch below
                    // matches mode and ARVTYPE.
                    if (!POP) {
                        // Building the bundle, dismissing the spinner and starting the activity
                        // all happen on this new thread.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // Single slider mode opens the progress screen on any slider
                                // arrival without looking at ARVTYPE.
                                if (SPORTMODEL.equals("slider") || SPORTMODEL.equals("SLIDER")) {
                                    POP = true;
                                    hud.dismiss();
                                    Intent intent = new Intent(Stopmotion.this, StopmotionProgress.class);
                                    Bundle bundle = new Bundle();
                                    // Frame count from the wheels at arrival time, e.g. 24 fps for
                                    // 10 s gives 240.
                                    bundle.putInt("TOTAL", fps * t);
                                    bundle.putFloat("SLIDERMIN", SLIDERMIN);
                                    bundle.putFloat("SLIDERMAX", SLIDERMAX);
                                    bundle.putBoolean("STARTPOSITION", STARTFROMA);
                                    // Forwards the speed from the extras, not the matched approach
                                    // speed used for the move to the start end.
                                    bundle.putFloat("SLIDERSPEED", SliderSpeed);
                                    bundle.putInt("FPS", fps);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                }

                                if (SPORTMODEL.equals("sliderandpan") || SPORTMODEL.equals("SLIDERANDPAN")) {
                                    // In slider and pan, SLIDER means the slider was set to finish
                                    // last; the PAN case opens the screen from PanStopReceiver.
                                    if (ARVTYPE.equals("SLIDER")) {
                                        POP = true;
                                        hud.dismiss();
                                        Intent intent = new Intent(Stopmotion.this, StopmotionProgress.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("TOTAL", fps * t);
                                        bundle.putFloat("SLIDERMIN", SLIDERMIN);
                                        bundle.putFloat("SLIDERMAX", SLIDERMAX);
                                        bundle.putFloat("PANMIN", PANMIN);
                                        bundle.putFloat("PANMAX", PANMAX);
                                        bundle.putBoolean("STARTPOSITION", STARTFROMA);
                                        bundle.putFloat("SLIDERSPEED", SliderSpeed);
                                        bundle.putFloat("PANSPEED", PanSpeed);
                                        bundle.putInt("FPS", fps);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                    }
                                }

                                if (SPORTMODEL.equals("sliderandtilt") || SPORTMODEL.equals("SLIDERANDTILT")) {
                                    // Slider-led case of slider and tilt; the tilt-led case is
                                    // marked PAN and handled in PanStopReceiver.
                                    if (ARVTYPE.equals("SLIDER")) {
                                        System.out.println("直线到达");
                                        POP = true;
                                        hud.dismiss();
                                        Intent intent = new Intent(Stopmotion.this, StopmotionProgress.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("TOTAL", fps * t);
                                        bundle.putFloat("SLIDERMIN", SLIDERMIN);
                                        bundle.putFloat("SLIDERMAX", SLIDERMAX);
                                        bundle.putFloat("PANMIN", TILTMIN);
                                        bundle.putFloat("PANMAX", TILTMAX);
                                        bundle.putBoolean("STARTPOSITION", STARTFROMA);
                                        bundle.putFloat("SLIDERSPEED", SliderSpeed);
                                        bundle.putFloat("PANSPEED", TiltSpeed);
                                        bundle.putInt("FPS", fps);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                    }
                                }


                                if (SPORTMODEL.equals("threeaxis") || SPORTMODEL.equals("THREEAXIS")) {
                                    // Three-axis slider-led case; sends all three ranges and all
                                    // three forwarded speeds.
                                    if (ARVTYPE.equals("SLIDER")) {
                                        POP = true;
                                        POP = true;
                                        hud.dismiss();
                                        Intent intent = new Intent(Stopmotion.this, StopmotionProgress.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("TOTAL", fps * t);
                                        bundle.putFloat("SLIDERMIN", SLIDERMIN);
                                        bundle.putFloat("SLIDERMAX", SLIDERMAX);
                                        bundle.putFloat("PANMIN", PANMIN);
                                        bundle.putFloat("PANMAX", PANMAX);
                                        bundle.putFloat("TILTMIN", TILTMIN);
                                        bundle.putFloat("TILTMAX", TILTMAX);
                                        bundle.putBoolean("STARTPOSITION", STARTFROMA);
                                        bundle.putFloat("SLIDERSPEED", SliderSpeed);
                                        bundle.putFloat("PANSPEED", PanSpeed);
                                        bundle.putFloat("TILTSPEED", TiltSpeed);
                                        bundle.putInt("FPS", fps);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                    }
                                }

                            }
                        }.start();

                    }
                }
            }
        }
    }

    /**
     * Handles panstop broadcasts: stores the pan position, mirrors it to tilt in some modes, and
     * opens the progress screen for pan-led and single pan or tilt modes.
     */
    public class PanStopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the panstop action is acted on.
            if (Objects.equals(intent.getAction(), "panstop")) {
                //获取当前电机位置
                if (intent.getStringExtra("panposition") != null) {
                    String position = intent.getStringExtra("panposition");
                    CURRENTPANPOSITION = Float.parseFloat(position);
                    // In TILT and slider-and-tilt modes the position arriving on panstop is also
                    // taken as the tilt position.
                    if (SPORTMODEL.equals("TILT") || SPORTMODEL.equals("sliderandtilt") || SPORTMODEL.equals("SLIDERANDTILT")) {
                        CURRENTTILTPOSITION = CURRENTPANPOSITION;
                    }
                }

                // Arrival is marked by any non-null arv extra, as in the slider receiver.
                if (intent.getStringExtra("arv") != null) {
                    if (!POP) {
                        System.out.println("旋转到达");
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // Single pan mode opens the screen on any pan arrival, without
                                // checking ARVTYPE.
                                if (SPORTMODEL.equals("PAN")) {
                                    POP = true;
                                    hud.dismiss();
                                    Intent intent = new Intent(Stopmotion.this, StopmotionProgress.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("TOTAL", fps * t);
                                    bundle.putFloat("PANMIN", PANMIN);
                                    bundle.putFloat("PANMAX", PANMAX);
                                    bundle.putBoolean("STARTPOSITION", STARTFROMA);
                                    bundle.putFloat("PANSPEED", PanSpeed);
                                    bundle.putInt("FPS", fps);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                }

                                // TILT mode is handled through this receiver and sends the pan
                                // limits and PanSpeed under the PAN keys.
                                if (SPORTMODEL.equals("TILT")) {
                                    POP = true;
                                    hud.dismiss();
                                    Intent intent = new Intent(Stopmotion.this, StopmotionProgress.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("TOTAL", fps * t);
                                    bundle.putFloat("PANMIN", PANMIN);
                                    bundle.putFloat("PANMAX", PANMAX);
                                    bundle.putBoolean("STARTPOSITION", STARTFROMA);
                                    bundle.putFloat("PANSPEED", PanSpeed);
                                    bundle.putInt("FPS", fps);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                }

                                if (SPORTMODEL.equals("sliderandpan") || SPORTMODEL.equals("SLIDERANDPAN")) {
                                    // Pan-led slider-and-pan case; the slider-led case is in
                                    // SliderStopReceiver.
                                    if (ARVTYPE.equals("PAN")) {
                                        POP = true;
                                        hud.dismiss();
                                        Intent intent = new Intent(Stopmotion.this, StopmotionProgress.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("TOTAL", fps * t);
                                        bundle.putFloat("SLIDERMIN", SLIDERMIN);
                                        bundle.putFloat("SLIDERMAX", SLIDERMAX);
                                        bundle.putFloat("PANMIN", PANMIN);
                                        bundle.putFloat("PANMAX", PANMAX);
                                        bundle.putBoolean("STARTPOSITION", STARTFROMA);
                                        bundle.putFloat("SLIDERSPEED", SliderSpeed);
                                        bundle.putFloat("PANSPEED", PanSpeed);
                                        bundle.putInt("FPS", fps);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                    }
                                }

                                if (SPORTMODEL.equals("sliderandtilt") || SPORTMODEL.equals("SLIDERANDTILT")) {
                                    // Matches the tilt-led slider-and-tilt case, which the start
                                    // handler marks as PAN.
                                    if (ARVTYPE.equals("PAN")) {
                                        POP = true;
                                        hud.dismiss();
                                        Intent intent = new Intent(Stopmotion.this, StopmotionProgress.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("TOTAL", fps * t);
                                        bundle.putFloat("SLIDERMIN", SLIDERMIN);
                                        bundle.putFloat("SLIDERMAX", SLIDERMAX);
                                        // Tilt limits and TiltSpeed go out under the PANMIN,
                                        // PANMAX and PANSPEED keys in this mode.
                                        bundle.putFloat("PANMIN", TILTMIN);
                                        bundle.putFloat("PANMAX", TILTMAX);
                                        bundle.putBoolean("STARTPOSITION", STARTFROMA);
                                        bundle.putFloat("SLIDERSPEED", SliderSpeed);
                                        bundle.putFloat("PANSPEED", TiltSpeed);
                                        bundle.putInt("FPS", fps);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                    }
                                }

                                if (SPORTMODEL.equals("PANANDTILT")) {
                                    // Pan-led pan-and-tilt case; the tilt-led one is in
                                    // TiltStopReceiver.
                                    if (ARVTYPE.equals("PAN")) {
                                        POP = true;
                                        hud.dismiss();
                                        Intent intent = new Intent(Stopmotion.this, StopmotionProgress.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("TOTAL", fps * t);
                                        bundle.putFloat("PANMIN", PANMIN);
                                        bundle.putFloat("PANMAX", PANMAX);
                                        bundle.putFloat("TILTMIN", TILTMIN);
                                        bundle.putFloat("TILTMAX", TILTMAX);
                                        bundle.putBoolean("STARTPOSITION", STARTFROMA);
                                        bundle.putFloat("PANSPEED", PanSpeed);
                                        bundle.putFloat("TILTSPEED", TiltSpeed);
                                        bundle.putInt("FPS", fps);
                                        System.out.println("速度" + String.valueOf(PanSpeed) + String.valueOf(TiltSpeed));
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                    }
                                }

                                if (SPORTMODEL.equals("threeaxis") || SPORTMODEL.equals("THREEAXIS")) {
                                    // Three-axis pan-led case with the full set of limits and
                                    // speeds.
                                    if (ARVTYPE.equals("PAN")) {
                                        POP = true;
                                        POP = true;
                                        hud.dismiss();
                                        Intent intent = new Intent(Stopmotion.this, StopmotionProgress.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("TOTAL", fps * t);
                                        bundle.putFloat("SLIDERMIN", SLIDERMIN);
                                        bundle.putFloat("SLIDERMAX", SLIDERMAX);
                                        bundle.putFloat("PANMIN", PANMIN);
                                        bundle.putFloat("PANMAX", PANMAX);
                                        bundle.putFloat("TILTMIN", TILTMIN);
                                        bundle.putFloat("TILTMAX", TILTMAX);
                                        bundle.putBoolean("STARTPOSITION", STARTFROMA);
                                        bundle.putFloat("SLIDERSPEED", SliderSpeed);
                                        bundle.putFloat("PANSPEED", PanSpeed);
                                        bundle.putFloat("TILTSPEED", TiltSpeed);
                                        bundle.putInt("FPS", fps);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                    }
                                }

                            }
                        }.start();

                    }
                }
            }
        }
    }

    /**
     * Handles tiltstop broadcasts; its arrival path only covers three-axis and pan-and-tilt modes
     * with ARVTYPE TILT.
     */
    public class TiltStopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the tiltstop action is acted on.
            if (Objects.equals(intent.getAction(), "tiltstop")) {
                //获取当前电机位置
                if (intent.getStringExtra("tiltposition") != null) {
                    String position = intent.getStringExtra("tiltposition");
                    // Position extra parsed the same way as in the other receivers.
                    CURRENTTILTPOSITION = Float.parseFloat(position);
                }

                // Any non-null arv extra counts as arrival; POP keeps a second arrival from
                // opening the screen again.
                if (intent.getStringExtra("arv") != null) {
                    if (!POP) {
                        System.out.println("俯仰到达");
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();

                                // Three-axis case where the tilt axis was given the longest travel
                                // time.
                                if (SPORTMODEL.equals("threeaxis") || SPORTMODEL.equals("THREEAXIS")) {
                                    if (ARVTYPE.equals("TILT")) {
                                        POP = true;
                                        POP = true;
                                        hud.dismiss();
                                        Intent intent = new Intent(Stopmotion.this, StopmotionProgress.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("TOTAL", fps * t);
                                        bundle.putFloat("SLIDERMIN", SLIDERMIN);
                                        bundle.putFloat("SLIDERMAX", SLIDERMAX);
                                        bundle.putFloat("PANMIN", PANMIN);
                                        bundle.putFloat("PANMAX", PANMAX);
                                        bundle.putFloat("TILTMIN", TILTMIN);
                                        bundle.putFloat("TILTMAX", TILTMAX);
                                        bundle.putBoolean("STARTPOSITION", STARTFROMA);
                                        bundle.putFloat("SLIDERSPEED", SliderSpeed);
                                        bundle.putFloat("PANSPEED", PanSpeed);
                                        bundle.putFloat("TILTSPEED", TiltSpeed);
                                        bundle.putInt("FPS", fps);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                    }
                                }

                                // Pan-and-tilt case where tilt leads, tie included.
                                if (SPORTMODEL.equals("PANANDTILT")) {
                                    if (ARVTYPE.equals("TILT")) {
                                        POP = true;
                                        hud.dismiss();
                                        Intent intent = new Intent(Stopmotion.this, StopmotionProgress.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("TOTAL", fps * t);
                                        bundle.putFloat("PANMIN", PANMIN);
                                        bundle.putFloat("PANMAX", PANMAX);
                                        bundle.putFloat("TILTMIN", TILTMIN);
                                        bundle.putFloat("TILTMAX", TILTMAX);
                                        bundle.putBoolean("STARTPOSITION", STARTFROMA);
                                        bundle.putFloat("PANSPEED", PanSpeed);
                                        bundle.putFloat("TILTSPEED", TiltSpeed);
                                        bundle.putInt("FPS", fps);
                                        System.out.println("速度" + String.valueOf(PanSpeed) + String.valueOf(TiltSpeed));
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                    }
                                }

                            }
                        }.start();

                    }
                }
            }
        }
    }
}
