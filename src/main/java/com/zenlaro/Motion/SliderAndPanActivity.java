/*
 * Drives a two-axis camera rig over BLE: a linear slider and a rotary pan head, each a separate
 * device. Every command is a CRLF-terminated text line written through the same service and write
 * characteristic, and no write result is acted on because every callback is empty. The user jogs
 * either axis with a joystick, long-presses to mark A and B points per axis, and sends moves to A,
 * to B, A-then-B, or into a continuous A-B loop; the axis whose move takes longer keeps the chosen
 * speed and the other is slowed so both arrive together. Reports come back as broadcasts handled
 * by the inner receivers, which animate the camera icons, toggle a BUSY state that locks the speed
 * controls, and start the second leg of multi-step moves. Ranges, speeds and ramp times also feed
 * an on-screen duration estimate and are handed to the timelapse and stop-motion screens.
 */
package com.zenlaro.Motion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.zenlaro.Founction.Stopmotion;
import com.zenlaro.Founction.Timelapse;
import com.zenlaro.Main.SearchActivity;
import com.zenlaro.R;
import com.zenlaro.Tool.ActivManager;
import com.zenlaro.Tool.Circle;
import com.zenlaro.Tool.DeviceInfo;
import com.zenlaro.Tool.ImageView;
import com.zenlaro.Tool.Rockerview;
import com.zenlaro.Tool.ScreenListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class SliderAndPanActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Service and write characteristic used for every write in this class, to the slider device
     * and the pan device alike.
     */
    final String UUID_SERVER = "0000fff0-0000-1000-8000-00805f9b34fb";
    final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
    private ImageView SliderView;
    /**
     * Band drawn between the A and B flags; its margins are recomputed from SliderMin, SliderMax,
     * LENGTH and width whenever a slider point is marked. The field is static, so it keeps
     * pointing at the last created view until the next initView replaces it.
     */
    static ImageView SliderContentView;
    private android.widget.ImageView PanCamera;
    private android.widget.ImageView SliderCamera;
    private Button homeButton;
    /**
     * Jog target for the slider, stepped by the timer while the joystick is active and reset to
     * the reported position by slider broadcasts whenever Control is false, so a new jog always
     * starts from where the carriage really is.
     */
    private float SliderValue = 0;
    /**
     * Jog target for the pan head, stepped like SliderValue but without bounds; pan position
     * reports reset it when Control is false, and q: reports reset it unconditionally.
     */
    private float PanValue = 0;
    private Rockerview rockerview;
    /**
     * Direction flags set by the rocker codes 1 and -1 and read by the timer task; when both are
     * false the timer still resends the unchanged target every tick.
     */
    private Boolean forward = false;
    private Boolean reverse = false;
    private Button sliderButton;
    private Button panButton;
    private Vibrator vibrator;
    private Timer timer;
    private TimerTask timerTask;
    private Handler handler = new Handler();
    /**
     * Selects the axis that the joystick, the A/B long-presses and the visible flags act on; false
     * is slider mode, set by the two segment buttons.
     */
    private Boolean ISPAN = false;
    /**
     * Last slider position taken from a sliderposition or q: broadcast; every synchronised move to
     * A or B measures its distance from this value, and the long-press on A or B stores it as a
     * point.
     */
    private float CurrentSliderPosition;
    private float CurrentPanPosition;
    /**
     * Pan icon rotation is animated from RFromValue to RToValue, both in pan units, converted to
     * degrees as value / 400 * 360 so 400 units make one full turn on screen.
     */
    private RotateAnimation AnimationP;
    private float RToValue;
    ReConnectedReceiver reconnectedreceiver;
    SliderReceiver sliderreceiver;
    PanReceiver panReceiver;
    private EditText speedEdit;
    private SeekBar speedSeekbar;
    private SeekBar accSeekbar;
    private TextView SliderDistance;
    private TextView PanDistance;
    /**
     * Working speeds in units per minute: the timer steps speed * 0.05 / 60 per 50 ms tick and
     * SyncTimeDuration turns distance / speed into seconds by multiplying by 60. Both are a 1-100
     * percentage of the MAX values taken from the launching intent.
     */
    private float SLIDERSPEED;
    private float SLIDERSPEEDMAX;
    private float PANSPEED;
    private float PANSPEEDMAX;
    private TextView acctimeview;
    /**
     * True while the joystick is active; position broadcasts then still move the icons but no
     * longer overwrite the jog targets, so the timer keeps stepping from its own target instead of
     * being pulled back by lagging reports.
     */
    private Boolean Control = false;
    private Toast toast;
    /**
     * Set by a q: report for the axis named in ARVTYPE and cleared by a Dn report or by the final
     * arv of a plain move. While set, the speed controls are disabled, SetA and SetB taps only
     * show the wait toast, and a loop-button tap sends a stop instead of a move.
     */
    private Boolean BUSY = false;
    /**
     * Speeds actually sent for the current synchronised move, one of them equal to the working
     * speed and the other scaled; they are written from the worker threads that build the move
     * commands.
     */
    private float sliderspeed;
    private float panspeed;
    private TextView PANAFLAG;
    private TextView PANBFLAG;
    private Button SetA;
    private Button SetB;
    private Button LoopBtn;
    private Button Timelapse;
    private Button KeyFrame;
    private Button StopMotion;
    private NumberPickerView PowerPicker;
    private TextView DurationTime;
    private String SLIDERMODEL;
    private TextView SLIDERAFLAG;
    private TextView SLIDERBFLAG;
    private Circle CIRCLE;
    /**
     * Pixel offsets the A and B flags currently sit at, used as the start of their next slide so
     * each animation continues from where the previous one left the flag.
     */
    private float AFROMVALUE = 0;
    private float BFROMVALUE = 0;
    /**
     * Bounds of the slider camera icon in its parent, read once after the first layout pass by
     * getWidth.
     */
    static float down;
    static float left;
    static float right;
    static float up;
    private TranslateAnimation AnimationS;
    /**
     * Slider travel length from the intent; every pixel position on the rail drawing is value /
     * LENGTH * width.
     */
    static float LENGTH;
    /**
     * Pixel width of the rail view, 0 until the first layout pass completes in getWidth.
     */
    static float width;
    /**
     * Pixel offset the slider camera icon was last animated to, the start of its next slide.
     */
    private float FROMVALUE;
    private float RFromValue = 0;
    /**
     * Previous and new pan angles in units for the A and B flag rotations; each FromValue is
     * advanced to its ToValue after the animation starts.
     */
    private float panAFromValue = 0;
    private float panAToValue = 0;
    private float panBFromValue = 0;
    private float panBToValue = 0;
    /**
     * Whether a pan A or B point has been marked in this instance; the arc is redrawn only once
     * both exist, and switching back to pan mode shows only the flags that are set.
     */
    private Boolean SetPanA = false;
    private Boolean SetPanB = false;
    /**
     * True after a loop-button tap has sent both axes to A; the next arv from the axis in ARVTYPE
     * sends them on to B and the worker thread then clears it.
     */
    private Boolean SINGLE = false;
    /**
     * Set after the continuous loop command has been sent; while set, arv reports neither clear
     * BUSY nor start a leg, and only a Dn report or a stop tap clears it.
     */
    private Boolean LOOP = false;
    /**
     * True after a loop-button long-press has sent both axes to A; the matching arv clears it at
     * once and sends the loop command.
     */
    private Boolean ABLOOP = false;
    /**
     * Names the axis, SLIDER or PAN, whose current move takes longer and therefore runs at full
     * speed; only that axis's arv and q: reports advance sequences or change BUSY. It stays empty
     * until the first synchronised move, so no report matches before then.
     */
    private String ARVTYPE = "";
    /**
     * Acceleration sent with M204T: speed per second divided by the ramp time in seconds. Example:
     * 1200 per minute is 20 per second, and a 1.5 s ramp gives 20 / 1.5 ≈ 13.33.
     */
    private float SLIDERACC;
    private float PANACC;
    /**
     * A and B points per axis: Min holds A and Max holds B, so Min may exceed Max. They are
     * static, so they outlast this screen while the process lives; onCreate resets only SliderMax,
     * to the full rail.
     */
    static float SliderMin;
    static float SliderMax;
    static float PanMax;
    static float PanMin;
    private ScreenListener listener;
    /**
     * Index into powers, 0 to 2; the value sent to the devices is this index plus 600.
     */
    private Integer PowerLevel;
    private String[] powers = {"I", "II", "III"};
    private Toolbar mToolbar;

    /**
     * Runs 3 s after the last edit or focus change to finish editing the speed: it closes the
     * keyboard, resets a value above 100 to 100, fills an empty field with 1 and refreshes the
     * duration estimate.
     */
    private Runnable delayRun = new Runnable() {

        @Override
        public void run() {
            //关闭软键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(speedEdit.getWindowToken(), 0);
            // Clearing focus removes the cursor, so the next tap into the field changes focus
            // again and re-arms this runnable through the focus listener.
            speedEdit.clearFocus();
            // Parsing with a leading "0" turns "5" into 05 = 5 and ".5" into 0.5; an entry of 150
            // resets both the bar and the field to 100, and that setProgress call also runs the
            // seekbar listener, which recomputes the speeds and ramps.
            if (speedEdit.getText().toString().length() > 0) {
                float editValue = Float.valueOf("0" + speedEdit.getText().toString());
                if (editValue > 100 || editValue < 0) {
                    speedSeekbar.setProgress(100);
                    speedEdit.setText("100");
                }
            }
            // An empty field becomes 1, the seekbar minimum; both the new text and the new
            // progress run their listeners, so the speeds end up at 1 % of their maxima.
            if (speedEdit.getText().toString().length() <= 0) {
                speedEdit.setText("1");
                speedSeekbar.setProgress(1);
            }
            SyncTimeDuration();
        }
    };

    /**
     * Reads the rig limits from the launching intent before the views are built, because initView
     * writes LENGTH into the distance label and initspeed halves the two MAX speeds; without
     * extras the MAX speeds stay 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider_and_pan);
        // Registers this screen with the app's activity stack; onDestroy removes it again.
        ActivManager.getAppManager().addActivity(this);
        // The translucent status bar flag exists from API level 19, so older devices keep an
        // opaque bar and get only the tint.
        if (Build.VERSION.SDK_INT >= 19)
            setTranslucentStatus(true);
        /** 产生一个系统状态颜色管理器对象*/
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        //激活状态栏
        tintManager.setStatusBarTintEnabled(true);
        //设置一个颜色给系统栏
        tintManager.setStatusBarTintResource(R.color.status);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            LENGTH = bundle.getFloat("LENGTH");
            // B starts at the far end of the rail; SliderMin is static and keeps its earlier
            // value, 0 on first launch.
            SliderMax = LENGTH;
            SLIDERSPEEDMAX = bundle.getFloat("SLIDERSPEEDMAX");
            PANSPEEDMAX = bundle.getFloat("PANSPEEDMAX");
            SLIDERMODEL = bundle.getString("SLIDERMODEL");
            System.out.println("轨道长度" + SliderMax);
        }
        // The vibrator gives the 200 ms and 300 ms confirmations of the long-press actions.
        vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        // initView must run first: initspeed ends with SyncTimeDuration, which writes to the
        // duration view that initView looks up.
        initView();
        initspeed();
    }

    /**
     * Only the two position receivers are dropped while paused; the reconnect receiver stays
     * registered until onDestroy. Nulling the fields lets CreateReceiver register fresh instances
     * when the screen comes back.
     */
    protected void onPause() {
        super.onPause();
        System.out.println("pause");
        if (sliderreceiver != null) {
            unregisterReceiver(sliderreceiver);
            sliderreceiver = null;
        }
        if (panReceiver != null) {
            unregisterReceiver(panReceiver);
            panReceiver = null;
        }

        MobclickAgent.onPause(this);
    }

    /**
     * Re-registers the receivers dropped in onPause and, through CreateReceiver, asks both devices
     * for their positions again.
     */
    public void onResume() {
        super.onResume();
        CreateReceiver();
        MobclickAgent.onResume(this);    }

    /**
     * Starts both axes at half their maximum speed with a one-second ramp: ACC = speed / 60
     * reaches the speed per second in exactly 1 s. Example: SLIDERSPEEDMAX 2000 gives SLIDERSPEED
     * 1000 and SLIDERACC ≈ 16.67, so the ramp term in SyncTimeDuration is 1 s. The speed bar
     * starts at 50 before its listener exists, so these values are set here and not by the
     * listener.
     */
    private void initspeed() {
        SLIDERSPEED = SLIDERSPEEDMAX / 2;
        PANSPEED = PANSPEEDMAX / 2;
        SLIDERACC = SLIDERSPEED / 60;
        PANACC = PANSPEED / 60;
        SyncTimeDuration();
    }

    /**
     * Handles plain taps on the mode buttons; SetA, SetB and the loop button also have long-press
     * handlers in initView that mark points or start the continuous loop.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Key-frame mode only shows a centred notice; no command is sent.
            case R.id.slider_pan_keyframe:
                Toast toasttry = Toast.makeText(getApplicationContext(), "测试中...", Toast.LENGTH_SHORT);
                toasttry.setGravity(Gravity.CENTER, 0, 0);
                toasttry.show();
                break;
            case R.id.slider_pan_loopbtn:
                // While a move runs, a tap stops it. The sequence flags are cleared first, so
                // later arrival reports start no further leg, and then M410 goes to both devices.
                if (BUSY == true) {
                    LOOP = false;
                    SINGLE = false;
                    ABLOOP = false;
                    String stop = "M410\r\n";
                    byte[] stopmotor = stop.getBytes();
                    BleManager.getInstance().write(
                            DeviceInfo.getSliderDevice(),
                            UUID_SERVER,
                            UUID_WRITE,
                            stopmotor,
                            new BleWriteCallback() {

                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                }

                                @Override
                                public void onWriteFailure(BleException exception) {

                                }
                            });
                    BleManager.getInstance().write(
                            DeviceInfo.getPanDevice(),
                            UUID_SERVER,
                            UUID_WRITE,
                            stopmotor,
                            new BleWriteCallback() {

                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                }

                                @Override
                                public void onWriteFailure(BleException exception) {

                                }
                            });
                    // The button ignores taps for 2 s; BUSY itself is cleared only later, by a Dn
                    // or arv report.
                    v.setEnabled(false);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    }, 2000);
                    // Returns so that a stop tap never also starts the A-then-B pass below.
                    return;
                }
                // Not busy: first leg of an A-then-B pass. Both axes are sent to A, and SINGLE,
                // set at the end of this thread, makes the arrival handler send them on to B.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // Compares the travel times to A, distance / speed in minutes. The slower
                        // axis keeps its working speed and the other is scaled to need the same
                        // time. Example: slider 600 units away at 1200/min needs 0.5 min and pan
                        // 100 units at 400/min needs 0.25 min, so the slider stays at 1200 and pan
                        // gets 100 / 0.5 = 200.
                        if (Math.abs(SliderMin - CurrentSliderPosition) / SLIDERSPEED > Math.abs(PanMin - CurrentPanPosition) / PANSPEED) {
                            sliderspeed = SLIDERSPEED;
                            panspeed = (Math.abs(PanMin - CurrentPanPosition)) / (Math.abs(SliderMin - CurrentSliderPosition) / SLIDERSPEED);
                            String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                            // The follower's acceleration is divided by the same speed ratio, so
                            // both ramps last equally long: with 1200 / 200 = 6 the pan gets
                            // SLIDERACC / 6.
                            String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / panspeed));
                            byte[] data1 = SLIDERACCSTR.getBytes();
                            byte[] data11 = PANACCSTR.getBytes();
                            // For each device the acceleration line is written before its move
                            // line. Write results are never checked, as both callbacks are empty.
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data1,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            // The pan device receives the acceleration scaled by the speed ratio,
                            // not its own PANACC.
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data11,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            // G1 moves each axis to its A point at the synchronised speed,
                            // formatted with two decimals under Locale.US so the decimal separator
                            // is a dot on any device locale.
                            String SLIDERSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMin, sliderspeed);
                            String PANSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, panspeed);
                            byte[] data2 = SLIDERSPEEDSTR.getBytes();
                            byte[] data3 = PANSPEEDSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data2,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            // Pan move to PanMin at the scaled speed; with the numbers above this
                            // sends a target speed of 200.00.
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data3,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            // The slider has the longer move, so its arrival report decides when
                            // the next step runs.
                            ARVTYPE = "SLIDER";
                        } else {
                            // Pan takes at least as long, which includes equal times: pan keeps
                            // PANSPEED and the slider speed is scaled to fit the pan's travel
                            // time.
                            panspeed = PANSPEED;
                            // Example: pan 200 units away at 800/min needs 0.25 min and slider 100
                            // units at 1200/min needs 1/12 min, so the slider gets 100 / 0.25 =
                            // 400.
                            sliderspeed = Math.abs(SliderMin - CurrentSliderPosition) / (Math.abs(PanMin - CurrentPanPosition) / panspeed);
                            String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                            // The slider ramp is reduced by the speed ratio, here 800 / 400 = 2,
                            // giving PANACC / 2 so both ramps end together.
                            String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC / (panspeed / sliderspeed));
                            byte[] data1 = SLIDERACCSTR.getBytes();
                            byte[] data11 = PANACCSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data1,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data11,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            String SLIDERSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMin, sliderspeed);
                            String PANSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, panspeed);
                            byte[] data2 = SLIDERSPEEDSTR.getBytes();
                            byte[] data3 = PANSPEEDSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data2,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data3,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            ARVTYPE = "PAN";
                        }
                        // SINGLE is set only after every write of this leg has been issued;
                        // Control is cleared so that position reports refresh the jog targets
                        // again.
                        Control = false;
                        SINGLE = true;
                    }
                }.start();
                break;
            // A tap on A sends both axes to their A points with the same synchronised speeds as
            // the loop button; while busy it only shows the wait toast and sends nothing.
            case R.id.slider_pan_seta:
                if (BUSY == true) {
                    toast.show();
                    return;
                }
                // Sends the unscaled ramps first; the thread below then sends scaled ramps again,
                // so the device ends with the scaled values.
                SyncACCeasineasout();
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // Control is cleared before the writes, so position reports during this
                        // move reset the jog targets.
                        Control = false;
                        // Same comparison as the loop button's first leg: the axis needing more
                        // time at its working speed keeps that speed.
                        if (Math.abs(SliderMin - CurrentSliderPosition) / SLIDERSPEED > Math.abs(PanMin - CurrentPanPosition) / PANSPEED) {
                            sliderspeed = SLIDERSPEED;
                            panspeed = (Math.abs(PanMin - CurrentPanPosition)) / (Math.abs(SliderMin - CurrentSliderPosition) / SLIDERSPEED);
                            String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                            String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / panspeed));
                            byte[] data1 = SLIDERACCSTR.getBytes();
                            byte[] data11 = PANACCSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data1,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data11,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            // Move lines toward the A points; the follower's speed makes both axes
                            // need the same time.
                            String SLIDERSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMin, sliderspeed);
                            String PANSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, panspeed);
                            byte[] data2 = SLIDERSPEEDSTR.getBytes();
                            byte[] data3 = PANSPEEDSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data2,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data3,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            // ARVTYPE names the pacing axis so that its arrival ends BUSY once the
                            // move completes.
                            ARVTYPE = "SLIDER";
                        } else {
                            // Pan is the pacing axis, including when both times are equal.
                            panspeed = PANSPEED;
                            sliderspeed = Math.abs(SliderMin - CurrentSliderPosition) / (Math.abs(PanMin - CurrentPanPosition) / panspeed);
                            String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                            String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC / (panspeed / sliderspeed));
                            byte[] data1 = SLIDERACCSTR.getBytes();
                            byte[] data11 = PANACCSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data1,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data11,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            // Same move lines as in the slider-paced branch; only the speeds
                            // differ.
                            String SLIDERSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMin, sliderspeed);
                            String PANSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, panspeed);
                            byte[] data2 = SLIDERSPEEDSTR.getBytes();
                            byte[] data3 = PANSPEEDSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data2,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data3,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            // Pan paces this move; only the pan receiver's arv clears BUSY.
                            ARVTYPE = "PAN";
                        }
                    }
                }.start();
                break;
            // A tap on B mirrors the A case, targeting SliderMax and PanMax instead of the Min
            // values.
            case R.id.slider_pan_setb:
                if (BUSY == true) {
                    toast.show();
                    return;
                }
                // The unscaled ramps go out first and are overwritten by the scaled ones from the
                // thread.
                SyncACCeasineasout();
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Control = false;
                        // Example: slider at 100 with B at 700 and speed 600/min needs 1 min; pan
                        // at 0 with B at 200 and 800/min needs 0.25 min; the slider keeps 600 and
                        // pan gets 200 / 1 = 200.
                        if (Math.abs(SliderMax - CurrentSliderPosition) / SLIDERSPEED > Math.abs(PanMax - CurrentPanPosition) / PANSPEED) {
                            sliderspeed = SLIDERSPEED;
                            // If the pan is already at B its distance is 0 and its scaled speed is
                            // 0.
                            panspeed = (Math.abs(PanMax - CurrentPanPosition)) / (Math.abs(SliderMax - CurrentSliderPosition) / SLIDERSPEED);
                            String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                            String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / panspeed));
                            byte[] data1 = SLIDERACCSTR.getBytes();
                            byte[] data11 = PANACCSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data1,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data11,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            // Move lines toward the B points with the synchronised speeds.
                            String SLIDERSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMax, sliderspeed);
                            String PANSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMax, panspeed);
                            byte[] data2 = SLIDERSPEEDSTR.getBytes();
                            byte[] data3 = PANSPEEDSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data2,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data3,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            // The slider paces this move toward B.
                            ARVTYPE = "SLIDER";
                        } else {
                            // Pan paces the move toward B and the slider speed is scaled down to
                            // match it.
                            panspeed = PANSPEED;
                            sliderspeed = Math.abs(SliderMax - CurrentSliderPosition) / (Math.abs(PanMax - CurrentPanPosition) / panspeed);
                            String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                            String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC / (panspeed / sliderspeed));
                            byte[] data1 = SLIDERACCSTR.getBytes();
                            byte[] data11 = PANACCSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data1,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data11,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            // Same move lines toward B, with the pan at full working speed.
                            String SLIDERSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMax, sliderspeed);
                            String PANSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMax, panspeed);
                            byte[] data2 = SLIDERSPEEDSTR.getBytes();
                            byte[] data3 = PANSPEEDSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data2,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data3,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            // Pan paces this move; its arv ends BUSY.
                            ARVTYPE = "PAN";
                        }
                    }}.start();
                break;
            // Resets both devices to the fixed jog acceleration, then opens the stop-motion screen
            // with the ranges, current positions and a pair of synchronised speeds.
            case R.id.slider_pan_stopmotion:
                SyncACC();
                // The half-maximum speeds go under the SLIDERSPEED and PANSPEED keys, regardless
                // of the current bar setting.
                Intent stopmotion = new Intent(this, Stopmotion.class);
                Bundle stopmo = new Bundle();
                stopmo.putFloat("SLIDERSPEED", SLIDERSPEEDMAX / 2);
                stopmo.putFloat("SLIDERMIN", SliderMin);
                stopmo.putFloat("SLIDERMAX", SliderMax);
                stopmo.putFloat("PANSPEED", PANSPEEDMAX / 2);
                stopmo.putFloat("PANMIN", PanMin);
                stopmo.putFloat("PANMAX", PanMax);
                // The model maps case-sensitively: "slider" gives "sliderandpan" and "SLIDER"
                // gives "SLIDERANDPAN"; any other value puts no SPORTMODEL key in the bundle.
                if (SLIDERMODEL.equals("slider")) {
                    stopmo.putString("SPORTMODEL", "sliderandpan");
                }
                if (SLIDERMODEL.equals("SLIDER")) {
                    stopmo.putString("SPORTMODEL", "SLIDERANDPAN");
                }
                stopmo.putFloat("CurrentSliderPosition", CurrentSliderPosition);
                stopmo.putFloat("CurrentPanPosition", CurrentPanPosition);
                // The comparison uses the current working speeds, and the factor 2 appears on both
                // sides; the speeds written use the maximum speeds.
                if ((Math.abs(SliderMax - SliderMin) / SLIDERSPEED) * 2 > (Math.abs(PanMax - PanMin) / PANSPEED) * 2) {
                    stopmo.putFloat("SliderSpeed", SLIDERSPEEDMAX / 2);
                    // Range / (other range / MAX * 2) divides by the other axis's time at half its
                    // maximum speed. Example: slider range 600 at SLIDERSPEEDMAX 1200 takes 1 min
                    // at half speed, so a pan range of 200 gets 200 per minute.
                    stopmo.putFloat("PanSpeed", (Math.abs(PanMax - PanMin)) / ((Math.abs(SliderMax - SliderMin) / SLIDERSPEEDMAX) * 2));
                } else {
                    // Pan paces: the slider range is spread over the pan's time at half its
                    // maximum. Example: pan range 400 at PANSPEEDMAX 400 takes 2 min, so a slider
                    // range of 600 gets 300.
                    stopmo.putFloat("SliderSpeed", (Math.abs(SliderMax - SliderMin)) / ((Math.abs(PanMax - PanMin) / PANSPEEDMAX) * 2));
                    stopmo.putFloat("PanSpeed", PANSPEEDMAX / 2);
                }
                // The current positions travel with the ranges, so the next screen knows where
                // each axis stands.
                stopmotion.putExtras(stopmo);
                startActivity(stopmotion);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            // Same hand-off as stop-motion, but the range keys are spelled SliderMIN, SliderMAX,
            // PanMIN and PanMAX, and the pacing axis is chosen with the maximum speeds as well.
            case R.id.slider_pan_timelapse:
                SyncACC();
                Intent timelapse = new Intent(this, Timelapse.class);
                Bundle timelapsedate = new Bundle();
                // Half of each maximum speed, matching the speed the pacing axis receives below.
                timelapsedate.putFloat("SLIDERSPEED", SLIDERSPEEDMAX / 2);
                timelapsedate.putFloat("PANSPEED", PANSPEEDMAX / 2);
                timelapsedate.putFloat("SliderMIN", SliderMin);
                timelapsedate.putFloat("SliderMAX", SliderMax);
                timelapsedate.putFloat("PanMIN", PanMin);
                timelapsedate.putFloat("PanMAX", PanMax);
                // The same case-sensitive model mapping as for stop-motion; other values put no
                // key in the bundle.
                if (SLIDERMODEL.equals("slider")) {
                    timelapsedate.putString("SPORTMODEL", "sliderandpan");
                }
                if (SLIDERMODEL.equals("SLIDER")) {
                    timelapsedate.putString("SPORTMODEL", "SLIDERANDPAN");
                }
                timelapsedate.putFloat("CurrentSliderPosition", CurrentSliderPosition);
                timelapsedate.putFloat("CurrentPanPosition", CurrentPanPosition);
                // Each side is the axis's time over its whole range at half its maximum speed, in
                // minutes; the axis with the larger time keeps half speed.
                if ((Math.abs(SliderMax - SliderMin) / SLIDERSPEEDMAX) * 2 > (Math.abs(PanMax - PanMin) / PANSPEEDMAX) * 2) {
                    timelapsedate.putFloat("SliderSpeed", SLIDERSPEEDMAX / 2);
                    // Example: slider 600 at 1200 max gives 1.0 min and pan 200 at 800 max gives
                    // 0.5 min, so PanSpeed is 200 / 1.0 = 200.
                    timelapsedate.putFloat("PanSpeed", (Math.abs(PanMax - PanMin)) / ((Math.abs(SliderMax - SliderMin) / SLIDERSPEEDMAX) * 2));
                } else {
                    // Pan paces: the slider covers its range in the pan's time at half its maximum
                    // speed.
                    timelapsedate.putFloat("SliderSpeed", (Math.abs(SliderMax - SliderMin)) / ((Math.abs(PanMax - PanMin) / PANSPEEDMAX) * 2));
                    timelapsedate.putFloat("PanSpeed", PANSPEEDMAX / 2);
                }
                timelapse.putExtras(timelapsedate);
                startActivity(timelapse);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
        }
    }

    /**
     * Registers each of the three receivers only if its field is null, so repeated calls from
     * onStart, onResume and the unlock callback do not register twice; every call still sends a
     * position request.
     */
    private void CreateReceiver() {
        if (sliderreceiver == null) {
            // 实例化过滤器并设置要过滤的广播
            IntentFilter intentFilter = new IntentFilter();
            // Action string shared with the broadcasts the SliderReceiver handles.
            intentFilter.addAction("slider");
            sliderreceiver = new SliderReceiver();
            registerReceiver(sliderreceiver, intentFilter);
        }

        if (panReceiver == null) {
            // 实例化过滤器并设置要过滤的广播
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("pan");
            panReceiver = new PanReceiver();
            registerReceiver(panReceiver, intentFilter);
        }

        // The reconnect receiver is registered once and removed only in onDestroy, unlike the two
        // position receivers.
        if (reconnectedreceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            reconnectedreceiver = new ReConnectedReceiver();
            intentFilter.addAction("reconnected");
            registerReceiver(reconnectedreceiver, intentFilter);
        }
        // Positions are requested only after the receivers exist.
        SyncPosition();
    }

    /**
     * Wires all views and listeners. Default texts and progress values are set before their
     * listeners are attached, so they change no speeds; SLIDERAFLAG, PanDistance and others are
     * looked up further down but are only read from callbacks that run later.
     */
    private void initView() {
        //注册屏幕锁屏状态广播接收器
        listener = new ScreenListener(this);
        listener.register(new ScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {

            }

            @Override
            public void onScreenOff() {

            }

            @Override
            public void onUserPresent() {
                CreateReceiver();
            }
        });
        // SliderView is the rail drawing whose width scales all slider pixel offsets.
        SliderView = findViewById(R.id.slider_pan_sliderimage);
        SliderCamera = findViewById(R.id.sldier_pan_slidercamera);
        PanCamera = findViewById(R.id.slider_pan_PanCamera);
        SliderContentView = findViewById(R.id.slider_pan_slidercontent);
        mToolbar = findViewById(R.id.SliderAndPanToolBar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        PANAFLAG = findViewById(R.id.Slider_Pan_PanAFLAG);
        PANBFLAG = findViewById(R.id.Slider_Pan_PanBFLAG);
        CIRCLE = findViewById(R.id.sliderandpancircle);
        // Starts in slider mode: the pan arc, pan camera and pan flags are hidden.
        CIRCLE.setVisibility(View.GONE);
        PanCamera.setAlpha(0);
        PANAFLAG.setAlpha(0);
        PANBFLAG.setAlpha(0);
        // Slider mode is pre-selected to match the hidden pan views above.
        SegmentedGroup SegmentedGroup = findViewById(R.id.SliderAndPanSegment);
        sliderButton = findViewById(R.id.slider_pan_sliderButton);
        SegmentedGroup.check(R.id.slider_pan_sliderButton);
        sliderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slider mode: the rail, slider camera and slider flags are shown and the pan
                // views hidden. The int alpha on the camera images runs 0-255, the float alpha on
                // the flags 0-1.
                ISPAN = false;
                CIRCLE.setVisibility(View.GONE);
                PanCamera.setAlpha(0);
                SliderView.setVisibility(View.VISIBLE);
                SliderCamera.setAlpha(255);
                SLIDERAFLAG.setAlpha((float) 1.0);
                SLIDERBFLAG.setAlpha((float) 1.0);
                PANAFLAG.setAlpha((float) 0.0);
                PANBFLAG.setAlpha((float) 0.0);
                PanDistance.setVisibility(View.GONE);
                SliderDistance.setVisibility(View.VISIBLE);
                homeButton.setVisibility(View.VISIBLE);
                System.out.println("直线");
            }
        });
        panButton = findViewById(R.id.slider_pan_panBtn);
        panButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pan mode shows only the pan flags already marked; the home button is hidden
                // because its G28X command goes to the slider only.
                ISPAN = true;
                CIRCLE.setVisibility(View.VISIBLE);
                PanCamera.setAlpha(255);
                SliderView.setVisibility(View.GONE);
                SliderCamera.setAlpha(0);
                SLIDERAFLAG.setAlpha((float) 0);
                SLIDERBFLAG.setAlpha((float) 0);
                SliderDistance.setVisibility(View.GONE);
                PanDistance.setVisibility(View.VISIBLE);
                homeButton.setVisibility(View.GONE);
                if (SetPanA) {
                    PANAFLAG.setAlpha((float) 1.0);
                }
                if (SetPanB) {
                    PANBFLAG.setAlpha((float) 1.0);
                }
                System.out.println("旋转");
            }
        });

        rockerview = findViewById(R.id.slider_pan_rocker);

        // The reported value is compared with four codes: 3 starts jogging, 1 and -1 choose the
        // direction, 0 stops. Start applies the fixed jog acceleration and the 50 ms timer; stop
        // cancels the timer and clears Control so the next position report resets the jog target.
        rockerview.setRockerChangeListener(new Rockerview.RockerChangeListener() {
            public void report(float angle) {
                if (angle == 0) {
                    forward = false;
                    reverse = false;
                    stoptimer();
                    Control = false;
                }
                // Control is set before the timer starts, so position reports stop overwriting the
                // target it steps.
                if (angle == 3) {
                    SyncACC();
                    Control = true;
                    starttimer();
                }
                if (angle == 1) {
                    forward = true;
                    reverse = false;
                }
                if (angle == -1) {
                    forward = false;
                    reverse = true;
                }
            }
        });
        // Both A and B buttons send a move on a tap and mark a point on a long-press.
        SetA = findViewById(R.id.slider_pan_seta);
        SetA.setOnClickListener(this);
        // A long-press stores the current position of the active axis as A and moves that axis's A
        // flag there.
        SetA.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (ISPAN) {
                    // PanMin takes the last reported pan position; the device is not asked again
                    // first.
                    PanMin = CurrentPanPosition;
                    if (!SetPanA) {
                        SetPanA = true;
                        PANAFLAG.setAlpha((float) 1.0);
                    }
                    panAToValue = CurrentPanPosition;

                    // The flag rotates from its previous angle to the new one, degrees = units /
                    // 400 * 360, around its bottom centre (0.5, 1.0 of its own size); fillAfter
                    // keeps the final angle.
                    RotateAnimation pana = new RotateAnimation(panAFromValue / 400f * 360f, panAToValue / 400f * 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 1.0f);
                    pana.setDuration(500);
                    pana.setFillAfter(true);
                    PANAFLAG.startAnimation(pana);
                    panAFromValue = panAToValue;
                    // With both pan points set, start is B's angle minus 90 and the arc is the
                    // negative A-B span in degrees, both branches alike. Example: A = 100 and B =
                    // 300 give start 180 and arc -180.
                    if (SetPanB) {
                        if (PanMin < PanMax) {
                            CIRCLE.setStartposition(PanMax / 400 * 360 - 90);
                            CIRCLE.setArc(-((PanMax - PanMin) / 400 * 360));
                        } else {
                            CIRCLE.setStartposition(PanMax / 400 * 360 - 90);
                            CIRCLE.setArc(-((PanMax - PanMin) / 400 * 360));
                        }
                    }
                } else {
                    // SliderMin takes the current slider position and the band's margins are
                    // recomputed from both ends. Example: LENGTH 800, width 400 px, A 200 and B
                    // 600 give a left margin of 100 px and a right margin of 100 px.
                    SliderMin = CurrentSliderPosition;
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) SliderContentView.getLayoutParams();
                    layoutParams.setMargins((int) (SliderMin / LENGTH * width), 0, (int) ((LENGTH - SliderMax) / LENGTH * width), 0);
                    SliderContentView.setLayoutParams(layoutParams);
                    // The A flag slides from its previous offset to position / LENGTH * width;
                    // before the first layout width is 0 and the flag stays at the left edge.
                    TranslateAnimation Atranslate = new TranslateAnimation(AFROMVALUE, CurrentSliderPosition / LENGTH * width, 0, 0);
                    Atranslate.setDuration(500);
                    SLIDERAFLAG.startAnimation(Atranslate);
                    // Setting fillAfter just after starting still applies, since the animation
                    // only runs on a later frame.
                    Atranslate.setFillAfter(true);
                    // Stores the offset the flag now rests at, the start of its next slide.
                    AFROMVALUE = (SliderMin / LENGTH) * width;
                }
                // Both distance labels and the duration estimate are refreshed whichever axis
                // changed. The string named for the slider holds the pan span in degrees and goes
                // to PanDistance, and the other way round; a pan span of 200 units shows as
                // 180.00°.
                SyncTimeDuration();
                vibrator.vibrate(200);
                String SliderDistanceStr = String.format(Locale.getDefault(), "%.2f°", (Math.abs(PanMax - PanMin) / 400f * 360));
                PanDistance.setText(SliderDistanceStr);
                String PanDistanceStr = String.format(Locale.getDefault(), "%.2fmm", Math.abs(SliderMax - SliderMin));
                SliderDistance.setText(PanDistanceStr);
                return true;
            }
        });
        // SetB mirrors SetA: a tap moves to B, a long-press marks B.
        SetB = findViewById(R.id.slider_pan_setb);
        SetB.setOnClickListener(this);
        // A long-press stores the current position of the active axis as B and moves the B flag
        // there.
        SetB.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (ISPAN) {
                    // PanMax takes the last reported pan position.
                    PanMax = CurrentPanPosition;
                    System.out.println("最大值" + PanMax);
                    if (!SetPanB) {
                        SetPanB = true;
                        PANBFLAG.setAlpha((float) 1.0);
                    }
                    panBToValue = CurrentPanPosition;
                    // Same bottom-centre rotation as the A flag, from its previous angle to the
                    // new one.
                    RotateAnimation panb = new RotateAnimation(panBFromValue / 400f * 360f, panBToValue / 400f * 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 1.0f);
                    panb.setDuration(500);
                    panb.setFillAfter(true);
                    PANBFLAG.startAnimation(panb);
                    panBFromValue = panBToValue;
                    // With both pan points set, start is A's angle minus 90 and the arc is the
                    // positive A-to-B span. Example: A 100 and B 300 give start 0 and arc +180; if
                    // B lies below A the arc is negative.
                    if (SetPanA) {
                        if (PanMin < PanMax) {
                            System.out.println("min" + PanMin + "max" + PanMax);
                            CIRCLE.setStartposition(PanMin / 400 * 360 - 90);
                            CIRCLE.setArc((PanMax - PanMin) / 400 * 360);
                        } else {
                            CIRCLE.setStartposition(PanMin / 400 * 360 - 90);
                            CIRCLE.setArc((PanMax - PanMin) / 400 * 360);
                        }
                    }
                } else {
                    // SliderMax takes the current slider position and both band margins are
                    // recomputed.
                    SliderMax = CurrentSliderPosition;
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) SliderContentView.getLayoutParams();
                    layoutParams.setMargins((int) (SliderMin / LENGTH * width), 0, (int) ((LENGTH - SliderMax) / LENGTH * width), 0);
                    SliderContentView.setLayoutParams(layoutParams);
                    // The B flag is offset from the right end, so its target is negative: B 600
                    // with LENGTH 800 and width 400 gives -(800 - 600) / 800 * 400 = -100 px.
                    TranslateAnimation Btranslate = new TranslateAnimation(BFROMVALUE, -(LENGTH - CurrentSliderPosition) / LENGTH * width, 0, 0);
                    Btranslate.setDuration(500);
                    SLIDERBFLAG.startAnimation(Btranslate);
                    Btranslate.setFillAfter(true);
                    // Stores the B flag's resting offset, computed from SliderMax, for its next
                    // slide.
                    BFROMVALUE = (-(LENGTH - SliderMax) / LENGTH) * width;
                }
                SyncTimeDuration();
                vibrator.vibrate(200);
                // The same swapped-name label update as the A long-press.
                String SliderDistanceStr = String.format(Locale.getDefault(), "%.2f°", (Math.abs(PanMax - PanMin) / 400f * 360));
                PanDistance.setText(SliderDistanceStr);
                String PanDistanceStr = String.format(Locale.getDefault(), "%.2fmm", Math.abs(SliderMax - SliderMin));
                SliderDistance.setText(PanDistanceStr);
                return true;
            }
        });
        // The loop button starts an A-then-B pass on a tap, starts the continuous loop on a
        // long-press, and stops on a tap while busy.
        LoopBtn = findViewById(R.id.slider_pan_loopbtn);
        LoopBtn.setOnClickListener(this);
        // ABLOOP is set before the move to A, so the arrival of the axis in ARVTYPE sends the loop
        // command. The long-press does not check BUSY.
        LoopBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Control = false;
                // The receivers read ABLOOP only on arv, so the flag must be up before that
                // arrival can come.
                ABLOOP = true;
                // Unscaled ramps go out first; the thread sends the scaled ramps afterwards.
                SyncACCeasineasout();
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // Same synchronised move to A as a tap on A.
                        if (Math.abs(SliderMin - CurrentSliderPosition) / SLIDERSPEED > Math.abs(PanMin - CurrentPanPosition) / PANSPEED) {
                            sliderspeed = SLIDERSPEED;
                            panspeed = (Math.abs(PanMin - CurrentPanPosition)) / (Math.abs(SliderMin - CurrentSliderPosition) / SLIDERSPEED);
                            String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                            String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / panspeed));
                            byte[] data1 = SLIDERACCSTR.getBytes();
                            byte[] data11 = PANACCSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data1,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data11,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            // Move lines to A; the loop itself starts only when the pacing axis
                            // reports arrival.
                            String SLIDERSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMin, sliderspeed);
                            String PANSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, panspeed);
                            byte[] data2 = SLIDERSPEEDSTR.getBytes();
                            byte[] data3 = PANSPEEDSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data2,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data3,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            // The slider paces the move to A, so the slider receiver starts the
                            // loop.
                            ARVTYPE = "SLIDER";
                        } else {
                            // Pan paces, including equal times, so the pan receiver starts the
                            // loop.
                            panspeed = PANSPEED;
                            sliderspeed = Math.abs(SliderMin - CurrentSliderPosition) / (Math.abs(PanMin - CurrentPanPosition) / panspeed);
                            String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                            String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC / (panspeed / sliderspeed));
                            byte[] data1 = SLIDERACCSTR.getBytes();
                            byte[] data11 = PANACCSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data1,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data11,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            String SLIDERSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMin, sliderspeed);
                            String PANSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, panspeed);
                            byte[] data2 = SLIDERSPEEDSTR.getBytes();
                            byte[] data3 = PANSPEEDSTR.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data2,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    data3,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                            ARVTYPE = "PAN";
                        }
                    }}.start();
                // A longer vibration than the 200 ms of marking a point confirms that the loop was
                // started.
                vibrator.vibrate(300);
                return true;
            }
        });
        Timelapse = findViewById(R.id.slider_pan_timelapse);
        Timelapse.setOnClickListener(this);
        KeyFrame = findViewById(R.id.slider_pan_keyframe);
        KeyFrame.setOnClickListener(this);
        StopMotion = findViewById(R.id.slider_pan_stopmotion);
        StopMotion.setOnClickListener(this);
        SLIDERAFLAG = findViewById(R.id.slideraflag);
        SLIDERBFLAG = findViewById(R.id.sliderbflag);
        // The default text is set before the watcher is attached, so it runs no speed update; the
        // speeds come from initspeed.
        speedEdit = findViewById(R.id.sldier_pan_speed);
        speedEdit.setText("50");
        // Focus changes reschedule the closing runnable only while the window has focus, and the
        // field selects its text when it gains focus.
        speedEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasWindowFocus()) {
                    speedEdit.setCursorVisible(true);
                    speedEdit.setSelectAllOnFocus(true);
                    if (delayRun != null) {
                        //每次editText有变化的时候，则移除上次发出的延迟线程
                        handler.removeCallbacks(delayRun);
                        //延迟3000ms，如果不再输入字符，则执行该线程的run方法
                        handler.postDelayed(delayRun, 3000);
                    }
                }
            }
        });
        // Keeps the speed bar and both working speeds in step with typed input.
        speedEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Moves the cursor to the end and, for values in (0, 100], sets the bar and both
                // speeds as that percentage of their maxima, e.g. 25 with SLIDERSPEEDMAX 2000
                // gives 500. Values outside that range change nothing until delayRun corrects
                // them.
                if (speedEdit.getText().toString().length() > 0) {
                    speedEdit.setSelection(speedEdit.getText().length());
                    float editValue = Float.valueOf("0" + speedEdit.getText().toString()); // "0" lets a lone "." parse
                    if (editValue > 0 && editValue <= 100) {

                        // If this changes the progress, the seekbar listener rewrites the field
                        // with the integer progress and recomputes the ramps; the two lines after
                        // it still set the speeds from the value parsed here.
                        speedSeekbar.setProgress((int) editValue);
                        SLIDERSPEED = SLIDERSPEEDMAX * (editValue / 100.0f);
                        PANSPEED = PANSPEEDMAX * (editValue / 100.0f);
                    }
                }
                if (delayRun != null) {
                    //每次editText有变化的时候，则移除上次发出的延迟线程
                    handler.removeCallbacks(delayRun);
                    //延迟3000ms，如果不再输入字符，则执行该线程的run方法
                    handler.postDelayed(delayRun, 3000);
                }
            }
        });
        // Label for the ramp time chosen on the acceleration bar.
        acctimeview = findViewById(R.id.slider_pan_acc);
        DurationTime = findViewById(R.id.slider_pan_duration);
        // One wait toast is created once and reused by the busy SetA and SetB taps.
        toast = Toast.makeText(getApplicationContext(), "请稍后", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // Speed bar as a percentage of the maximum speeds; 1 to 100 keeps a zero speed from being
        // selectable.
        speedSeekbar = findViewById(R.id.slider_pan_speedseek);
        speedSeekbar.setMax(100);
        speedSeekbar.setMin(1);
        // Set before the listener below is attached, so it does not fire and does not reach
        // accSeekbar, which is still unassigned here.
        speedSeekbar.setProgress(50);
        speedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean arg2) {
                // Progress is a percentage: 50 with SLIDERSPEEDMAX 1200 gives 600 per minute. The
                // ramps are recomputed with the acceleration bar's ramp time of 1 + 2 * acc / 100
                // seconds.
                SLIDERSPEED = SLIDERSPEEDMAX * progress / 100;
                PANSPEED = PANSPEEDMAX * progress / 100;
                SLIDERACC = SLIDERSPEED / 60 / (1 + 2 * ((float) accSeekbar.getProgress() / 100));
                PANACC = PANSPEED / 60 / (1 + 2 * ((float) accSeekbar.getProgress() / 100));
                String progressonly = String.valueOf(progress);
                // Writing the text runs the watcher, which sets the same progress again; an
                // unchanged progress does not fire this listener a second time.
                speedEdit.setText(progressonly);
                SyncTimeDuration();
            }
        });
        // Acceleration bar: its progress selects the ramp time, not the acceleration directly.
        accSeekbar = findViewById(R.id.slider_pan_accseek);
        accSeekbar.setMax(100);
        accSeekbar.setMin(1);
        // Set before its listener, so the ramp label is not updated at start.
        accSeekbar.setProgress(1);
        accSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ramp time runs from 1.02 s at progress 1 to 3 s at 100. Example: slider speed
                // 600 per minute is 10 per second; progress 50 gives a 2 s ramp and SLIDERACC = 5.
                SLIDERACC = SLIDERSPEED / 60 / (1 + 2 * ((float) progress / 100));
                PANACC = PANSPEED / 60 / (1 + 2 * ((float) progress / 100));
                SyncTimeDuration();
                // Shows the ramp time with one decimal in the device locale, e.g. progress 25
                // shows 1.5s.
                String acctimeStr = String.format(Locale.getDefault(), "%.1fs", (1 + 2 * ((float) progress / 100)));
                acctimeview.setText(acctimeStr);
                SyncTimeDuration();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Only one distance label is visible at a time, matching the selected axis.
        SliderDistance = findViewById(R.id.slider_pan_sliderdistance);
        PanDistance = findViewById(R.id.slider_pan_pandistance);
        PanDistance.setVisibility(View.GONE);
        // The pan span comes from the static points, 0.00° on first launch; the slider label
        // starts with the full rail length, not the A-B distance.
        String PanDistanceStr = String.format(Locale.getDefault(), "%.2f°", Math.abs(PanMax - PanMin) / 400f * 360);
        PanDistance.setText(PanDistanceStr);
        SliderDistance.setText(LENGTH + "mm");
        // Homing goes to the slider only and is hidden in pan mode.
        homeButton = findViewById(R.id.slider_pan_homebtn);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String homecommand = "G28X\r\n";
                byte[] datah = homecommand.getBytes();
                BleManager.getInstance().write(
                        DeviceInfo.getSliderDevice(),
                        UUID_SERVER,
                        UUID_WRITE,
                        datah,
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                            }

                            @Override
                            public void onWriteFailure(BleException exception) {

                            }
                        });
            }
        });
        // The power picker selects the level sent to both devices.
        PowerPicker = findViewById(R.id.slider_pan_powerlevel);
        // View sizes are known only after layout, so getWidth defers reading them; until then
        // width is 0 and every pixel offset computed from it is 0.
        getWidth();
        // Asks both devices for their positions, then shows the first duration estimate and pushes
        // the default power level.
        SyncPosition();
        SyncTimeDuration();
        SyncPowerData();
    }

    /**
     * Shows the three power labels on a non-wrapping picker, starts at index 1, shown as II, and
     * sends it to both devices; each later pick is sent the same way.
     */
    private void SyncPowerData() {
        // The start level is fixed here and not read back from the devices.
        PowerLevel = 1;
        PowerPicker.setDisplayedValues(powers);
        PowerPicker.setMinValue(0);
        PowerPicker.setMaxValue(powers.length - 1);
        PowerPicker.smoothScrollToValue(PowerLevel);
        PowerPicker.setWrapSelectorWheel(false);
        // The value sent is index + 600: index 0 gives M906X600 and index 2 gives M906X602. The
        // same byte array goes to both devices.
        String PowerLevelStr = String.format(Locale.US, "M906X%d\r\n", PowerLevel + 600);
        byte[] datap = PowerLevelStr.getBytes();
        BleManager.getInstance().write(
                DeviceInfo.getSliderDevice(),
                UUID_SERVER,
                UUID_WRITE,
                datap,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
        BleManager.getInstance().write(
                DeviceInfo.getPanDevice(),
                UUID_SERVER,
                UUID_WRITE,
                datap,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
        // Each change of the picker is sent to both devices at once; no confirmation is awaited.
        PowerPicker.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                PowerLevel = newVal;
                String PowerLevelStr = String.format(Locale.US, "M906X%d\r\n", PowerLevel + 600);
                byte[] datap = PowerLevelStr.getBytes();
                BleManager.getInstance().write(
                        DeviceInfo.getSliderDevice(),
                        UUID_SERVER,
                        UUID_WRITE,
                        datap,
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                            }

                            @Override
                            public void onWriteFailure(BleException exception) {

                            }
                        });
                BleManager.getInstance().write(
                        DeviceInfo.getPanDevice(),
                        UUID_SERVER,
                        UUID_WRITE,
                        datap,
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                            }

                            @Override
                            public void onWriteFailure(BleException exception) {

                            }
                        });
            }
        });
    }

    /**
     * Estimates one A-B pass per axis as cruise time plus one ramp, and shows the longer of the
     * two. Example: a slider range of 600 at 1200 per minute is 30 s, plus (1200 / 60) / 20 = 1 s
     * with SLIDERACC 20, giving 31.0s.
     */
    private void SyncTimeDuration() {
        // The ramp term (speed / 60) / ACC equals the ramp seconds chosen on the acceleration bar,
        // since ACC was derived from that time.
        float sliderTime = ((Math.abs(SliderMax - SliderMin) / SLIDERSPEED) * 60) + (SLIDERSPEED / 60) / SLIDERACC;
        float panTime = ((Math.abs(PanMax - PanMin) / PANSPEED) * 60) + (PANSPEED / 60) / PANACC;
        // The longer estimate is shown because the shorter axis is slowed to finish together with
        // the longer one.
        if (sliderTime > panTime) {
            String DurationStr = String.format(Locale.getDefault(), "%.1fs", sliderTime);
            DurationTime.setText(DurationStr);
        } else {
            String DurationStr = String.format(Locale.getDefault(), "%.1fs", panTime);
            DurationTime.setText(DurationStr);
        }
    }

    /**
     * Sets both devices to a fixed acceleration of 100; it is used for jogging and before opening
     * the timelapse and stop-motion screens, and replaces the user's ramp until the next A or B
     * move sends it again.
     */
    private void SyncACC() {
        String SLIDERACCSTR = "M204T100\r\n";
        String PANACCSTR = "M204T100\r\n";
        byte[] data1 = SLIDERACCSTR.getBytes();
        byte[] data11 = PANACCSTR.getBytes();
        BleManager.getInstance().write(
                DeviceInfo.getSliderDevice(),
                UUID_SERVER,
                UUID_WRITE,
                data1,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
        BleManager.getInstance().write(
                DeviceInfo.getPanDevice(),
                UUID_SERVER,
                UUID_WRITE,
                data11,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
    }

    /**
     * Sends the user's unscaled ramp accelerations, SLIDERACC to the slider and PANACC to the pan.
     */
    private void SyncACCeasineasout() {
        String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
        String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
        byte[] data1 = SLIDERACCSTR.getBytes();
        byte[] data11 = PANACCSTR.getBytes();
        BleManager.getInstance().write(
                DeviceInfo.getSliderDevice(),
                UUID_SERVER,
                UUID_WRITE,
                data1,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
        BleManager.getInstance().write(
                DeviceInfo.getPanDevice(),
                UUID_SERVER,
                UUID_WRITE,
                data11,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
    }

    /**
     * Sends M114 to both devices with the same byte array; it is called on receiver registration,
     * after a reconnect broadcast and from initView.
     */
    private void SyncPosition() {
        String position = "M114\r\n";
        byte[] data1 = position.getBytes();
        BleManager.getInstance().write(
                DeviceInfo.getSliderDevice(),
                UUID_SERVER,
                UUID_WRITE,
                data1,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
        BleManager.getInstance().write(
                DeviceInfo.getPanDevice(),
                UUID_SERVER,
                UUID_WRITE,
                data1,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
    }

    /**
     * Cancels and drops both objects so that starttimer builds fresh ones; a cancelled Timer
     * cannot schedule again.
     */
    private void stoptimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Every 50 ms moves the active axis's jog target by speed * 0.05 / 60 and sends it as G0 at
     * the current speed. Example: 1200 per minute steps 1 unit per tick, 20 units per second,
     * which matches 1200 / 60.
     */
    private void starttimer() {
        if (timer == null) {
            // Each call after stoptimer builds a new Timer, as the cancelled one was dropped.
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // ISPAN is read on every tick, so switching axis mid-jog redirects the steps
                    // to the other device.
                    if (ISPAN) {
                        if (forward) {
                            // The pan target has no bounds and may run past the A and B points or
                            // beyond one turn.
                            PanValue += PANSPEED * 0.05 / 60;
                        }
                        if (reverse) {
                            PanValue -= PANSPEED * 0.05 / 60;
                        }

                        // The target is resent every tick even when neither direction is held.
                        String path = String.format(Locale.US, "G0X%.2fF%.2f\r\n", PanValue, PANSPEED);
                        byte[] data = path.getBytes();
                        BleManager.getInstance().write(
                                DeviceInfo.getPanDevice(),
                                UUID_SERVER,
                                UUID_WRITE,
                                data,
                                new BleWriteCallback() {

                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                });
                    } else {
                        // The rail bound is checked before the step, so the last step may pass
                        // LENGTH or 0 by less than one step.
                        if (forward) {
                            if (SliderValue < LENGTH) {
                                SliderValue += SLIDERSPEED * 0.05 / 60;
                            }
                        }
                        if (reverse) {
                            if (SliderValue > 0) {
                                SliderValue -= SLIDERSPEED * 0.05 / 60;
                            }
                        }

                        // Same G0 format for the slider, at the current working speed.
                        String path = String.format(Locale.US, "G0X%.2fF%.2f\r\n", SliderValue, SLIDERSPEED);
                        byte[] data = path.getBytes();
                        BleManager.getInstance().write(
                                DeviceInfo.getSliderDevice(),
                                UUID_SERVER,
                                UUID_WRITE,
                                data,
                                new BleWriteCallback() {

                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                });
                    }
                }

            };
        }
        // First run after 50 ms, then every 50 ms on the Timer's background thread.
        if (timer != null && timerTask != null)
            timer.schedule(timerTask, 50, 50);
    }

    /**
     * The up arrow leaves the rig: scanning stops, the BleManager is torn down, the device search
     * screen opens and this screen finishes. Every item is reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Both BLE calls run before the search screen starts, so the next screen begins
                // without this session's connection state.
                BleManager.getInstance().cancelScan();
                BleManager.getInstance().destroy();
                //跳转至SearchActivity
                Intent search = new Intent(this, SearchActivity.class);
                startActivity(search);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                this.finish();
                break;
        }
        return true;
    }

    /**
     * Builds the pan icon rotation about the view centre, units to degrees by / 400 * 360, lasting
     * 100 ms so frequent reports keep up.
     */
    private void CreateRotatorAnimation() {
        AnimationP = new RotateAnimation(RFromValue / 400f * 360f, RToValue / 400f * 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        AnimationP.setDuration(100);
        AnimationP.setFillAfter(true);
    }

    /**
     * Builds the slider icon slide and moves FROMVALUE to the new end right away, so the next
     * slide starts where this one stops. Example: position 400 on LENGTH 800 and width 400 px ends
     * at 200 px.
     */
    private void CreateAnimation() {
        AnimationS = new TranslateAnimation(FROMVALUE, CurrentSliderPosition / LENGTH * width, 0, 0);
        FROMVALUE = (CurrentSliderPosition / LENGTH) * width;
        AnimationS.setDuration(100);
        AnimationS.setFillAfter(true);
    }

    /**
     * Reads sizes after the first global layout, when views have real dimensions.
     */
    private void getWidth() {
        ViewTreeObserver.OnGlobalLayoutListener l = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this run only once.
                SliderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // width is static and scales every slider pixel offset, including the flags and
                // the band margins.
                width = SliderView.getWidth();
                // 1.在这里就能获取到控件的宽高了
                SliderCamera.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // 2.在这里也能获取到控件的坐标位置哟 以view左上角为原点
                left = SliderCamera.getLeft();
                // view.getRight() 控件右侧的X坐标
                right = SliderCamera.getRight();
                // view.getTop() 控件顶部Y坐标
                up = SliderCamera.getTop();
                // view.getBottom() 控件底部Y坐标
                down = SliderCamera.getBottom();
            }
        };
        SliderView.getViewTreeObserver().addOnGlobalLayoutListener(l);
    }

    /**
     * 设置状态栏透明
     *
     * @param on
     */
    private void setTranslucentStatus(boolean on) {
        // Sets or clears only the translucent status flag, leaving the other window flags
        // untouched.
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onStart() {
        // Receivers are registered and positions requested on every start; onResume repeats the
        // position request.
        CreateReceiver();
        super.onStart();
    }

    /**
     * Unregisters the screen listener, stops any jog timer and removes the reconnect receiver,
     * which is the only receiver still registered after onPause.
     */
    @Override
    protected void onDestroy() {
        if (listener != null) {
            listener.unregister();
        }
        // Stops the jog timer so its background thread sends no more G0 commands after this screen
        // ends.
        stoptimer();
        if (reconnectedreceiver != null) {
            unregisterReceiver(reconnectedreceiver);
            reconnectedreceiver = null;
        }
        super.onDestroy();
        ActivManager.getAppManager().finishActivity(this);
    }

    /**
     * Handles pan-device broadcasts on the main thread: panposition moves the icon, Dn ends BUSY
     * and LOOP, arv advances a pending A-B pass or loop when the pan paces it, and q: marks a
     * pan-paced move as running. One intent can carry several extras and each is handled in that
     * order.
     */
    public class PanReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // Only this extra checks the action; the receiver is registered only for "pan" anyway.
            // parseFloat throws on text that is not a number.
            if (Objects.equals(intent.getAction(), "pan") && intent.getStringExtra("panposition") != null) {
                String str = intent.getStringExtra("panposition");
                CurrentPanPosition = Float.parseFloat(str);
                RToValue = CurrentPanPosition;
                CreateRotatorAnimation();
                PanCamera.startAnimation(AnimationP
                );
                RFromValue = RToValue;
                // During a jog the timer's own target is kept; otherwise the next jog starts from
                // here.
                if (!Control) {
                    PanValue = CurrentPanPosition;
                }
            }
            // Dn ends any loop and, if a move was running, restores the start image and unlocks
            // the speed controls.
            if (intent.getStringExtra("Dn") != null) {
                if (LOOP == true) {
                    LOOP = false;
                }
                if (BUSY == true) {
                    LoopBtn.setBackgroundResource(R.drawable.start);
                    BUSY = false;
                    speedSeekbar.setEnabled(true);
                    accSeekbar.setEnabled(true);
                    speedEdit.setEnabled(true);
                }
            }
            // The arrival of the pan is acted on only when the pan is the pacing axis named in
            // ARVTYPE.
            if (intent.getStringExtra("arv") != null) {
                // A plain A or B move, or the last leg of a pass, ends here when the pan paced it.
                if (BUSY == true && SINGLE == false && LOOP == false && ABLOOP == false && ARVTYPE.equals("PAN")) {
                    System.out.println("旋转到达1");
                    LoopBtn.setBackgroundResource(R.drawable.start);
                    BUSY = false;
                    speedSeekbar.setEnabled(true);
                    accSeekbar.setEnabled(true);
                    speedEdit.setEnabled(true);
                }
                // Second leg of a loop-button pass: both axes go from A to B, synchronised over
                // the whole A-B ranges rather than from the current positions.
                if (SINGLE == true) {
                    if (ARVTYPE.equals("PAN")) {
                        System.out.println("旋转到达2");
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                Control = false;
                                // Example: slider range 600 at 1200 per minute needs 0.5 min and
                                // pan range 200 at 800 needs 0.25 min, so the pan gets 200 / 0.5 =
                                // 400.
                                if (Math.abs(SliderMax - SliderMin) / SLIDERSPEED > Math.abs(PanMax - PanMin) / PANSPEED) {
                                    sliderspeed = SLIDERSPEED;
                                    panspeed = (Math.abs(PanMax - PanMin)) / (Math.abs(SliderMax - SliderMin) / SLIDERSPEED);
                                    String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                                    String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / panspeed));
                                    byte[] data1 = SLIDERACCSTR.getBytes();
                                    byte[] data11 = PANACCSTR.getBytes();
                                    BleManager.getInstance().write(
                                            DeviceInfo.getSliderDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data1,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    BleManager.getInstance().write(
                                            DeviceInfo.getPanDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data11,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    // Both axes now move to their B points.
                                    String SLIDERSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMax, sliderspeed);
                                    String PANSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMax, panspeed);
                                    byte[] data2 = SLIDERSPEEDSTR.getBytes();
                                    byte[] data3 = PANSPEEDSTR.getBytes();
                                    BleManager.getInstance().write(
                                            DeviceInfo.getSliderDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data2,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    BleManager.getInstance().write(
                                            DeviceInfo.getPanDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data3,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    // The slider paces the second leg, so its arv will end BUSY.
                                    ARVTYPE = "SLIDER";
                                } else {
                                    // Pan paces the second leg, including equal times.
                                    panspeed = PANSPEED;
                                    sliderspeed = Math.abs(SliderMax - SliderMin) / (Math.abs(PanMax - PanMin) / panspeed);
                                    String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                                    String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC / (panspeed / sliderspeed));
                                    byte[] data1 = SLIDERACCSTR.getBytes();
                                    byte[] data11 = PANACCSTR.getBytes();
                                    BleManager.getInstance().write(
                                            DeviceInfo.getSliderDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data1,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    BleManager.getInstance().write(
                                            DeviceInfo.getPanDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data11,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    String SLIDERSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMax, sliderspeed);
                                    String PANSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMax, panspeed);
                                    byte[] data2 = SLIDERSPEEDSTR.getBytes();
                                    byte[] data3 = PANSPEEDSTR.getBytes();
                                    BleManager.getInstance().write(
                                            DeviceInfo.getSliderDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data2,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    BleManager.getInstance().write(
                                            DeviceInfo.getPanDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data3,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    ARVTYPE = "PAN";
                                }
                                // Cleared after the writes, so the next pacing arv falls into the
                                // plain-move case above and clears BUSY.
                                SINGLE = false;
                            }
                        }.start();
                    }
                }
                // Arrival at A after a loop long-press: ABLOOP is cleared at once on the main
                // thread so a repeated arv cannot start a second loop.
                if (ABLOOP == true) {
                    if (ARVTYPE.equals("PAN")) {
                        // Cleared before the thread starts, unlike SINGLE, which the thread
                        // clears.
                        ABLOOP = false;
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                Control = false;
                                if (Math.abs(SliderMax - SliderMin) / SLIDERSPEED > Math.abs(PanMax - PanMin) / PANSPEED) {
                                    sliderspeed = SLIDERSPEED;
                                    panspeed = (Math.abs(PanMax - PanMin)) / (Math.abs(SliderMax - SliderMin) / SLIDERSPEED);
                                    String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                                    String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / panspeed));
                                    byte[] data1 = SLIDERACCSTR.getBytes();
                                    byte[] data11 = PANACCSTR.getBytes();
                                    BleManager.getInstance().write(
                                            DeviceInfo.getSliderDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data1,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    BleManager.getInstance().write(
                                            DeviceInfo.getPanDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data11,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    // G97 carries the synchronised speed as F, A as S and B as K
                                    // for each axis; P50 is sent unchanged on every loop command.
                                    String SLIDERSPEEDSTR = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", sliderspeed, SliderMin, SliderMax);
                                    String PANSPEEDSTR = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", panspeed, PanMin, PanMax);
                                    byte[] data2 = SLIDERSPEEDSTR.getBytes();
                                    byte[] data3 = PANSPEEDSTR.getBytes();
                                    BleManager.getInstance().write(
                                            DeviceInfo.getSliderDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data2,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    BleManager.getInstance().write(
                                            DeviceInfo.getPanDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data3,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    // The slider paces the loop.
                                    ARVTYPE = "SLIDER";
                                } else {
                                    // Pan paces the loop; ARVTYPE keeps its current value in this
                                    // branch.
                                    panspeed = PANSPEED;
                                    sliderspeed = Math.abs(SliderMax - SliderMin) / (Math.abs(PanMax - PanMin) / panspeed);
                                    String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                                    String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC / (panspeed / sliderspeed));
                                    byte[] data1 = SLIDERACCSTR.getBytes();
                                    byte[] data11 = PANACCSTR.getBytes();
                                    BleManager.getInstance().write(
                                            DeviceInfo.getSliderDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data1,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    BleManager.getInstance().write(
                                            DeviceInfo.getPanDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data11,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    String SLIDERSPEEDSTR = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", sliderspeed, SliderMin, SliderMax);
                                    String PANSPEEDSTR = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", panspeed, PanMin, PanMax);
                                    byte[] data2 = SLIDERSPEEDSTR.getBytes();
                                    byte[] data3 = PANSPEEDSTR.getBytes();
                                    BleManager.getInstance().write(
                                            DeviceInfo.getSliderDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data2,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                    BleManager.getInstance().write(
                                            DeviceInfo.getPanDevice(),
                                            UUID_SERVER,
                                            UUID_WRITE,
                                            data3,
                                            new BleWriteCallback() {

                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                }
                                // LOOP set here means later arv reports neither clear BUSY nor
                                // start a leg; only a Dn report or a stop tap ends the loop.
                                LOOP = true;
                            }
                        }.start();
                    }
                }
            }
            // A q: report from the pacing axis marks the move as running: the loop button shows
            // the go image and the speed controls lock.
            if (intent.getStringExtra("q:") != null) {
                if (BUSY == false) {
                    if (ARVTYPE.equals("PAN")) {
                        System.out.println("旋转");
                        LoopBtn.setBackgroundResource(R.drawable.go);
                        BUSY = true;
                        speedSeekbar.setEnabled(false);
                        accSeekbar.setEnabled(false);
                        speedEdit.setEnabled(false);
                    }
                }
                // The q: value is also a position and moves the pan icon like panposition.
                String str = intent.getStringExtra("q:");
                CurrentPanPosition = Float.parseFloat(str);
                RToValue = CurrentPanPosition;
                CreateRotatorAnimation();
                PanCamera.startAnimation(AnimationP
                );
                RFromValue = RToValue;
                // Unlike panposition, q: overwrites the jog target even while the joystick is
                // active.
                PanValue = CurrentPanPosition;
            }
        }
    }

    /**
     * Same protocol as PanReceiver for the slider, except that every extra sits inside the
     * "slider" action check and q: is handled before arv.
     */
    public class SliderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "slider")) {
                if (intent.getStringExtra("sliderposition") != null) {
                    //获取数据
                    String str = intent.getStringExtra("sliderposition");
                    // parseFloat throws on text that is not a number.
                    CurrentSliderPosition = Float.parseFloat(str);
                    CreateAnimation();
                    SliderCamera.startAnimation(AnimationS);
                    // During a jog the timer keeps its own slider target.
                    if (!Control) {
                        SliderValue = CurrentSliderPosition;
                    }
                }
                // Dn ends any loop and unlocks the controls if a move was running.
                if (intent.getStringExtra("Dn") != null) {
                    if (LOOP == true) {
                        LOOP = false;
                    }
                    if (BUSY == true) {
                        LoopBtn.setBackgroundResource(R.drawable.start);
                        BUSY = false;
                        speedSeekbar.setEnabled(true);
                        accSeekbar.setEnabled(true);
                        speedEdit.setEnabled(true);
                    }
                }
                // A q: report from the slider while it paces marks the move as running.
                if (intent.getStringExtra("q:") != null) {
                    if (BUSY == false) {
                        if (ARVTYPE.equals("SLIDER")) {
                            System.out.println("直线");
                            LoopBtn.setBackgroundResource(R.drawable.go);
                            BUSY = true;
                            speedSeekbar.setEnabled(false);
                            accSeekbar.setEnabled(false);
                            speedEdit.setEnabled(false);
                        }
                    }
                    String str = intent.getStringExtra("q:");
                    CurrentSliderPosition = Float.parseFloat(str);
                    CreateAnimation();
                    // CreateAnimation has already moved FROMVALUE to this same pixel offset.
                    FROMVALUE = CurrentSliderPosition / LENGTH * width;
                    SliderCamera.startAnimation(AnimationS);
                    AnimationS.setFillAfter(true);
                    // The q: value becomes the jog target even while the joystick is active.
                    SliderValue = CurrentSliderPosition;
                }
                // The arrival of the slider is acted on only when the slider is the pacing axis.
                if (intent.getStringExtra("arv") != null) {
                    // A plain A or B move, or the last leg of a pass, ends here when the slider
                    // paced it.
                    if (BUSY == true && SINGLE == false && LOOP == false && ABLOOP == false && ARVTYPE.equals("SLIDER")) {
                        System.out.println("轨道到达");
                        System.out.println(SINGLE);
                        LoopBtn.setBackgroundResource(R.drawable.start);
                        BUSY = false;
                        speedSeekbar.setEnabled(true);
                        accSeekbar.setEnabled(true);
                        speedEdit.setEnabled(true);
                    }
                    // Second leg of a loop-button pass, sent when the slider paced the move to A.
                    if (SINGLE == true) {
                        if (ARVTYPE.equals("SLIDER")) {
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Control = false;
                                    // The same whole-range comparison as the pan-paced second leg,
                                    // from A to B.
                                    if (Math.abs(SliderMax - SliderMin) / SLIDERSPEED > Math.abs(PanMax - PanMin) / PANSPEED) {
                                        sliderspeed = SLIDERSPEED;
                                        panspeed = (Math.abs(PanMax - PanMin)) / (Math.abs(SliderMax - SliderMin) / SLIDERSPEED);
                                        String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                                        String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / panspeed));
                                        byte[] data1 = SLIDERACCSTR.getBytes();
                                        byte[] data11 = PANACCSTR.getBytes();
                                        BleManager.getInstance().write(
                                                DeviceInfo.getSliderDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data1,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        BleManager.getInstance().write(
                                                DeviceInfo.getPanDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data11,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        // Both axes move to their B points at the synchronised
                                        // speeds.
                                        String SLIDERSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMax, sliderspeed);
                                        String PANSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMax, panspeed);
                                        byte[] data2 = SLIDERSPEEDSTR.getBytes();
                                        byte[] data3 = PANSPEEDSTR.getBytes();
                                        BleManager.getInstance().write(
                                                DeviceInfo.getSliderDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data2,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        BleManager.getInstance().write(
                                                DeviceInfo.getPanDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data3,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        ARVTYPE = "SLIDER";
                                    } else {
                                        panspeed = PANSPEED;
                                        sliderspeed = Math.abs(SliderMax - SliderMin) / (Math.abs(PanMax - PanMin) / panspeed);
                                        String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                                        String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC / (panspeed / sliderspeed));
                                        byte[] data1 = SLIDERACCSTR.getBytes();
                                        byte[] data11 = PANACCSTR.getBytes();
                                        BleManager.getInstance().write(
                                                DeviceInfo.getSliderDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data1,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        BleManager.getInstance().write(
                                                DeviceInfo.getPanDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data11,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        String SLIDERSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMax, sliderspeed);
                                        String PANSPEEDSTR = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMax, panspeed);
                                        byte[] data2 = SLIDERSPEEDSTR.getBytes();
                                        byte[] data3 = PANSPEEDSTR.getBytes();
                                        BleManager.getInstance().write(
                                                DeviceInfo.getSliderDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data2,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        BleManager.getInstance().write(
                                                DeviceInfo.getPanDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data3,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        ARVTYPE = "PAN";
                                    }
                                    // Cleared after the writes, so the next pacing arv clears
                                    // BUSY.
                                    SINGLE = false;
                                }
                            }.start();

                        }
                    }
                    // Arrival at A after a loop long-press, with the slider pacing.
                    if (ABLOOP == true) {
                        if (ARVTYPE.equals("SLIDER")) {
                            // Cleared before the thread starts, so a repeated arv cannot start a
                            // second loop.
                            ABLOOP = false;
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Control = false;
                                    if (Math.abs(SliderMax - SliderMin) / SLIDERSPEED > Math.abs(PanMax - PanMin) / PANSPEED) {
                                        sliderspeed = SLIDERSPEED;
                                        panspeed = (Math.abs(PanMax - PanMin)) / (Math.abs(SliderMax - SliderMin) / SLIDERSPEED);
                                        String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                                        String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / panspeed));
                                        byte[] data1 = SLIDERACCSTR.getBytes();
                                        byte[] data11 = PANACCSTR.getBytes();
                                        BleManager.getInstance().write(
                                                DeviceInfo.getSliderDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data1,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        BleManager.getInstance().write(
                                                DeviceInfo.getPanDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data11,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        // Loop command with speed, A and B for each axis, in the
                                        // same format as the pan-paced case.
                                        String SLIDERSPEEDSTR = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", sliderspeed, SliderMin, SliderMax);
                                        String PANSPEEDSTR = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", panspeed, PanMin, PanMax);
                                        byte[] data2 = SLIDERSPEEDSTR.getBytes();
                                        byte[] data3 = PANSPEEDSTR.getBytes();
                                        BleManager.getInstance().write(
                                                DeviceInfo.getSliderDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data2,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        BleManager.getInstance().write(
                                                DeviceInfo.getPanDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data3,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        // The slider paces the loop.
                                        ARVTYPE = "SLIDER";
                                    } else {
                                        panspeed = PANSPEED;
                                        // Pan paces: the slider speed is scaled to cover its range
                                        // in the pan's time.
                                        sliderspeed = Math.abs(SliderMax - SliderMin) / (Math.abs(PanMax - PanMin) / panspeed);

                                        String PANACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                                        String SLIDERACCSTR = String.format(Locale.US, "M204T%.2f\r\n", PANACC / (panspeed / sliderspeed));
                                        byte[] data1 = SLIDERACCSTR.getBytes();
                                        byte[] data11 = PANACCSTR.getBytes();
                                        BleManager.getInstance().write(
                                                DeviceInfo.getSliderDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data1,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        BleManager.getInstance().write(
                                                DeviceInfo.getPanDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data11,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        String SLIDERSPEEDSTR = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", sliderspeed, SliderMin, SliderMax);
                                        String PANSPEEDSTR = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", panspeed, PanMin, PanMax);
                                        byte[] data2 = SLIDERSPEEDSTR.getBytes();
                                        byte[] data3 = PANSPEEDSTR.getBytes();
                                        BleManager.getInstance().write(
                                                DeviceInfo.getSliderDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data2,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                        BleManager.getInstance().write(
                                                DeviceInfo.getPanDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                data3,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                    }
                                    // From here on only Dn or a stop tap ends the loop.
                                    LOOP = true;
                                }
                            }.start();
                        }
                    }
                }
            }
        }

    }

    /**
     * After a reconnected broadcast carrying its extra, positions are requested again so the icons
     * and jog targets match the devices.
     */
    public class ReConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the action and the extra must be present before anything is sent.
            if (Objects.equals(intent.getAction(), "reconnected")) {
                if (intent.getStringExtra("reconnected") != null) {
                    SyncPosition();
                }
            }
        }
    }
}
