/*
 * Controls two BLE motion heads, the devices DeviceInfo returns for pan and for tilt, by writing
 * G-code style text lines to each one through BleManager. Four hold buttons and an on-screen stick
 * jog the heads: they set direction flags, and a 50 ms timer turns those flags into stepped G0
 * targets. Long presses on SetA and SetB record the A and B end points. Moves to A or B give each
 * head a matched acceleration and G1 speed so both heads arrive together. Broadcast receivers for
 * the pan and tilt actions bring back positions and arrival events, and these drive the BUSY,
 * SINGLE, ABLOOP and LOOP state behind the loop button. Around that core sit speed, acceleration
 * and power controls, a move-duration estimate, and launches of the Timelapse, Stopmotion, Matrix
 * and GeneralView screens.
 */
package com.zenlaro.Motion;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.kongqw.rockerlibrary.view.RockerView;
import com.zenlaro.Founction.Matrix;
import com.zenlaro.Founction.Stopmotion;
import com.zenlaro.Founction.Timelapse;
import com.zenlaro.Main.SearchActivity;
import com.zenlaro.R;
import com.zenlaro.Tool.ActivManager;
import com.zenlaro.Tool.DeviceInfo;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields here are shared by three kinds of thread. The main thread runs the UI callbacks and the
 * broadcast receivers. The jog Timer runs on its own thread. The short-lived worker threads
 * started for A and B moves run separately, and each of them reads the positions and speeds and
 * writes panspeed, tiltspeed and ARVTYPE.
 */
public class PanAndTitleActivity extends AppCompatActivity {

    /**
     * Service and characteristic UUIDs passed to every BleManager.write in this class. Both heads
     * are addressed through the same pair, and only the BleDevice argument tells them apart.
     */
    final String UUID_SERVER = "0000fff0-0000-1000-8000-00805f9b34fb";
    final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

    /**
     * PANSPEED and TILTSPEED are the speeds chosen with the slider or text box, as a percentage of
     * PANSPEEDMAX. Every assignment in this class sets them to the same value. PANACC and TILTACC
     * are also always assigned together from those equal speeds, so they match as well. panspeed
     * and tiltspeed are the per-move results that the worker threads compute.
     */
    private float PANSPEED, TILTSPEED, PANSPEEDMAX, panspeed, tiltspeed, PANACC, TILTACC;
    /**
     * Last positions reported by the heads through the receivers' position and q: extras. The
     * change button resets both to 0.
     */
    private float CurrentPanPosition, CurrentTiltPosition;
    /**
     * Jog targets that the timer task advances on each tick. They are reloaded from the current
     * positions whenever a jog starts. Between jogs they follow the incoming position reports
     * while CONTROL is false.
     */
    private float PanValue = 0, TiltValue = 0;

    /**
     * A single instance serves clicks, long clicks and touches for every button. It must exist
     * before initView attaches it.
     */
    private ButtonListener buttonListener;

    /**
     * These stay null while unregistered. CreateReceiver, onPause and onDestroy test for null, so
     * one instance is never registered or unregistered twice.
     */
    PANReceiver panReceiver;
    TILTReceiver tiltReceiver;

    private ImageButton downBTN;
    private ImageButton upBTN;
    private ImageButton leftBTN;
    private ImageButton rightBTN;

    private Button SetA, SetB, LoopBtn, Timelapse, StopMotion, KeyFrame, ChangeBtn, GeneralBtn;

    private Toolbar mToolbar;

    /**
     * FORWARD and REVERSE raise and lower the pan target, and UP and DOWN raise and lower the tilt
     * target. The hold buttons and the stick set them, and the timer task reads them on every
     * tick. They are boxed Booleans, and the comparisons with true unbox them; every one starts as
     * false.
     */
    private Boolean FORWARD = false;
    private Boolean REVERSE = false;
    private Boolean UP = false;
    private Boolean DOWN = false;
    /**
     * CONTROL is true while a manual jog runs, and it stops position reports from overwriting the
     * jog targets. BUSY is set by a q: extra and cleared by the governing head's Dn or arv. SINGLE
     * marks a pending one-shot A-to-B run. ABLOOP marks a loop waiting to start at A. LOOP marks a
     * loop in progress.
     */
    private Boolean CONTROL = false;
    private Boolean BUSY = false;
    private Boolean SINGLE = false;
    private Boolean LOOP = false;
    private Boolean ABLOOP = false;

    /**
     * Toast shown when SetA or SetB is tapped while BUSY. It is built once in initView with the
     * application context and centred on screen.
     */
    private Toast toast;
    private AlertDialog dialog;

    /**
     * Registered once and kept through pauses. Only onDestroy unregisters it.
     */
    ReConnectedReceiver reconnectedreceiver;

    /**
     * Timer and task behind the jog. A cancelled Timer cannot schedule again, so starttimer
     * replaces both fields each time.
     */
    private Timer timer;
    private TimerTask timerTask;
    private Vibrator vibrator;

    private TextView acctimeview, pandistance, tiltdistance, DurationTime;
    private SeekBar speedSeekbar, accSeekbar;
    private EditText speedEdit;
    private RockerView rockerView;
    private NumberPickerView PowerPicker;
    /**
     * These are static, so the A point (PanMin, TiltMin) and the B point (PanMax, TiltMax) outlive
     * this activity instance. onCreate resets only PanMax to 0.
     */
    static float PanMax, PanMin, TiltMin, TiltMax;
    /**
     * Created on the main thread when the activity is constructed. The delayRun posted to it
     * therefore runs on the main thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Index of the selected picker slot, from 0 to 2. It is added to 600 to form the number in the
     * M906X line.
     */
    private Integer PowerLever;
    private String[] powers = {"I", "II", "III"};
    /**
     * Names the head, PAN or TILT, that governed the last move to A or B, meaning the head given
     * the full selected speed. Receivers act on Dn and arv events only from that head. It starts
     * empty, so neither receiver acts on arrivals until a move has set it.
     */
    private String ARVTYPE = "";

    /**
     * Order matters here. buttonListener must exist before initView attaches it to the views.
     * initspeed runs last, so the speeds and accelerations derived from PANSPEEDMAX replace the
     * zero defaults that initView's SyncTimeDuration call saw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pan_and_title);
        // Registers this activity with ActivManager. onDestroy passes the same instance back to
        // ActivManager.finishActivity.
        ActivManager.getAppManager().addActivity(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        // Tints the status bar with R.color.status. On API 19 and later, the call just above has
        // already made the status bar translucent.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status);
        // getExtras() is dereferenced directly, so the launching intent must carry extras. A
        // missing PANSPEEDMAX key reads as 0f, while the speed and duration arithmetic below
        // expects a positive value.
        Bundle bundle = getIntent().getExtras();
        PANSPEEDMAX = bundle.getFloat("PANSPEEDMAX");
        // Resets only the static B pan coordinate. PanMin, TiltMin and TiltMax keep any values
        // left by an earlier instance.
        PanMax = 0;
        buttonListener = new ButtonListener();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        initView();
        initspeed();
    }

    /**
     * Starts the picker at index 1, labelled II, and sends the matching line M906X601 to both
     * heads. After that, every picker change is forwarded to both heads.
     */
    private void SyncPowerData() {
        PowerLever = 1;
        PowerPicker.setDisplayedValues(powers);
        PowerPicker.setMinValue(0);
        PowerPicker.setMaxValue(powers.length - 1);
        PowerPicker.smoothScrollToValue(PowerLever);
        PowerPicker.setWrapSelectorWheel(false);
        // Locale.US keeps the number in ASCII digits whatever the device locale. The number sent
        // is PowerLever + 600, so the three slots map to 600, 601 and 602.
        byte[] powerdata = (String.format(Locale.US, "M906X%d\r\n", PowerLever + 600)).getBytes();
        // Each head gets its own write. The callbacks are empty, as in every BleManager.write in
        // this class, so nothing on screen reflects whether a write succeeded.
        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, powerdata, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {
            }
        });
        BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, powerdata, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {
            }
        });
        PowerPicker.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView view, int oldVal, int newVal) {
                // newVal is a picker index from 0 to 2, because the minimum is 0 and the maximum
                // is powers.length - 1. For example, choosing III gives newVal 2, so HEX_DATA is
                // 602 and both heads receive M906X602.
                PowerLever = newVal;
                int HEX_DATA = 600 + PowerLever;
                byte[] data = String.format(Locale.US, "M906X%d\r\n", HEX_DATA).getBytes();
                BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, data, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                    }
                });
                BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, data, new BleWriteCallback() {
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
     * The pan and tilt receivers are unregistered and nulled so that CreateReceiver registers
     * fresh ones on resume. Position and arrival broadcasts sent while the activity is paused are
     * therefore missed. The reconnected receiver stays registered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (panReceiver != null) {
            unregisterReceiver(panReceiver);
            panReceiver = null;
        }
        if (tiltReceiver != null) {
            unregisterReceiver(tiltReceiver);
            tiltReceiver = null;
        }
        MobclickAgent.onPause(this);
    }

    /**
     * CreateReceiver already ran from onStart. On this second call the null checks skip
     * registration, but SyncPosition sends the position query again.
     */
    @Override
    public void onResume() {
        super.onResume();
        CreateReceiver();
        MobclickAgent.onResume(this);
    }

    /**
     * Registers each receiver only when its field is null, then asks both heads for their
     * position. The reconnected receiver is created once and survives onPause.
     */
    private void CreateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        IntentFilter tiltfilter = new IntentFilter();
        intentFilter.addAction("pan");
        tiltfilter.addAction("tilt");
        if (panReceiver == null) {
            panReceiver = new PANReceiver();
            registerReceiver(panReceiver, intentFilter);
        }
        if (tiltReceiver == null) {
            tiltReceiver = new TILTReceiver();
            registerReceiver(tiltReceiver, tiltfilter);
        }
        if (reconnectedreceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter();
            reconnectedreceiver = new ReConnectedReceiver();
            intentFilter2.addAction("reconnected");
            registerReceiver(reconnectedreceiver, intentFilter2);
        }
        SyncPosition();
    }

    /**
     * Sets both speeds to half of PANSPEEDMAX and both accelerations to PANSPEED/60. Example:
     * PANSPEEDMAX 1200 gives speeds of 600 and accelerations of 10. The ramp time
     * (PANSPEED/60)/PANACC is then 1 s. Half speed also matches the speed slider's starting
     * progress of 50.
     */
    private void initspeed() {
        PANSPEED = PANSPEEDMAX / 2;
        TILTSPEED = (PANSPEEDMAX / 2);
        PANACC = PANSPEED / 60;
        // TILTACC is derived from PANSPEED. That gives the same result as TILTSPEED because both
        // speeds were just set equal.
        TILTACC = PANSPEED / 60;
        SyncTimeDuration();
    }

    /**
     * Binds every control and listener. It then shows the A-B spans in degrees and sends the first
     * position, duration and power sync. It runs before initspeed, so the duration computed here
     * uses the zero default speeds and is replaced right afterwards.
     */
    private void initView() {
        mToolbar = (Toolbar) findViewById(R.id.PanAndTitleToolBar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        rightBTN = (ImageButton) findViewById(R.id.pan_tilt_right);
        // The direction buttons use touch listeners instead of clicks, so a jog lasts exactly as
        // long as the finger stays down.
        rightBTN.setOnTouchListener(buttonListener);
        leftBTN = (ImageButton) findViewById(R.id.pan_tilt_left);
        leftBTN.setOnTouchListener(buttonListener);
        upBTN = (ImageButton) findViewById(R.id.pan_tilt_up);
        upBTN.setOnTouchListener(buttonListener);
        downBTN = (ImageButton) findViewById(R.id.pan_tilt_down);
        downBTN.setOnTouchListener(buttonListener);

        // SetA, SetB and LoopBtn take both click and long-click listeners. onLongClick returns
        // true, so a long press on any of them does not also fire onClick.
        SetA = (Button) findViewById(R.id.pan_tilt_seta);
        SetA.setOnClickListener(buttonListener);
        SetA.setOnLongClickListener(buttonListener);
        SetB = (Button) findViewById(R.id.pan_tilt_setb);
        SetB.setOnClickListener(buttonListener);
        SetB.setOnLongClickListener(buttonListener);
        LoopBtn = (Button) findViewById(R.id.pan_tilt_loopbtn);
        LoopBtn.setOnClickListener(buttonListener);
        LoopBtn.setOnLongClickListener(buttonListener);
        // The message is fixed here. The toast is only shown from the SetA and SetB click paths.
        toast = Toast.makeText(getApplicationContext(), "请稍后", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        Timelapse = (Button) findViewById(R.id.pan_tilt_timelapsebtn);
        Timelapse.setOnClickListener(buttonListener);
        StopMotion = (Button) findViewById(R.id.pan_tilt_stopmotionbtn);
        StopMotion.setOnClickListener(buttonListener);
        KeyFrame = (Button) findViewById(R.id.pan_tilt_martrixbtn);
        KeyFrame.setOnClickListener(buttonListener);
        DurationTime = (TextView) findViewById(R.id.pan_tilt_durationtime);
        ChangeBtn = (Button) findViewById(R.id.pan_tilt_changebtn);
        ChangeBtn.setOnClickListener(buttonListener);
        GeneralBtn = (Button) findViewById(R.id.Genneral_Button);
        GeneralBtn.setOnClickListener(buttonListener);

        speedEdit = (EditText) findViewById(R.id.pan_tilt_speededittext);
        speedEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The test uses the window's focus rather than hasFocus. The cursor and select-all
                // are therefore switched on whenever the window is focused, even when the box is
                // losing focus.
                if (hasWindowFocus()) {
                    speedEdit.setCursorVisible(true);// 显示光标
                    speedEdit.setSelectAllOnFocus(true);
                }
            }
        });
        speedEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only non-empty text is parsed, and Float.valueOf expects a plain number. Values
                // in (0, 100] move the seekbar and set both speeds to that percentage of
                // PANSPEEDMAX; for example, 25 with PANSPEEDMAX 1200 gives 300. Values outside
                // that range change nothing here and are left for delayRun.
                if (speedEdit.getText().toString().length() > 0) {
                    // Moves the cursor to the end of the text, so further typing appends after the
                    // existing digits.
                    speedEdit.setSelection(speedEdit.getText().length());
                    float speed = Float.valueOf(speedEdit.getText().toString());
                    if (speed > 0 && speed <= 100) {
                        // setProgress with the value the bar already holds does not call
                        // onProgressChanged. The round trip from bar to text to bar therefore
                        // stops after one pass.
                        speedSeekbar.setProgress((int) speed);
                        PANSPEED = (speed / 100) * PANSPEEDMAX;
                        TILTSPEED = (speed / 100) * PANSPEEDMAX;
                    }
                }
                // delayRun is set by its field initialiser before onCreate, so this test passes.
                // Every edit restarts the countdown, and delayRun runs only once typing pauses.
                if (delayRun != null) {
                    //每次editText有变化的时候，则移除上次发出的延迟线程
                    handler.removeCallbacks(delayRun);
                    //延迟3000ms，如果不再输入字符，则执行该线程的run方法
                    handler.postDelayed(delayRun, 3000);
                }
            }
        });
        // setMin requires API 26. Progress 50 matches the half-maximum speed set in initspeed. The
        // listener is attached after setProgress, so this starting value fires no callback.
        speedSeekbar = (SeekBar) findViewById(R.id.pan_tilt_speedseekbar);
        speedSeekbar.setMax(100);
        speedSeekbar.setMin(1);
        speedSeekbar.setProgress(50);
        speedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress runs from 1 to 100, so PANSPEED ranges from 1% to 100% of PANSPEEDMAX.
                // The int progress is widened to float before the division. Example: progress 75
                // with PANSPEEDMAX 1200 gives 900.
                PANSPEED = (progress * PANSPEEDMAX) / 100;
                TILTSPEED = (progress * PANSPEEDMAX) / 100;
                String text = String.valueOf(progress);
                // Writing the number into the box runs afterTextChanged, which re-arms delayRun.
                // The duration estimate is then refreshed with the new speed.
                speedEdit.setText(text);
                SyncTimeDuration();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        acctimeview = (TextView) findViewById(R.id.pan_tilt_acctime);
        accSeekbar = (SeekBar) findViewById(R.id.pan_tilt_accseekbar);
        accSeekbar.setMax(100);
        accSeekbar.setMin(1);
        // Starting at progress 1 leaves the accelerations from initspeed in place, because the
        // listener is not attached yet.
        accSeekbar.setProgress(1);
        accSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The ramp time is 1 + 2·progress/100 seconds, from 1.02 s at progress 1 up to 3.0
                // s at progress 100. Each acceleration is its speed divided by 60, then by that
                // time. Example: PANSPEED 600 gives 10, and progress 50 gives a 2.0 s ramp, so
                // PANACC is 5.
                float speed = PANSPEED / 60;
                PANACC = speed / (1f + 2 * (progress / 100f));
                TILTACC = (TILTSPEED / 60) / (1f + 2 * (progress / 100f));
                // Accelerations are recomputed only here and in initspeed. A later speed change
                // alone therefore changes the ramp term that SyncTimeDuration adds.
                SyncTimeDuration();
                // The label shows the same ramp time used as the divisor, formatted with the
                // device locale.
                String time = String.format(Locale.getDefault(), "%.1fs", 1f + 2 * (progress / 100f));
                acctimeview.setText(time);
                SyncTimeDuration();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        rockerView = (RockerView) findViewById(R.id.pan_tilt_rocker);
        rockerView.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_CHANGE);
        // Eight-direction mode. The flags set in direction stay in force between callbacks, and
        // the timer task keeps stepping along them until onFinish clears them.
        rockerView.setOnShakeListener(RockerView.DirectionMode.DIRECTION_8, new RockerView.OnShakeListener() {
            @Override
            public void onStart() {
                // Reloading the targets from the last reported positions makes each jog start
                // where the heads are, not where an earlier jog left its targets. SyncACC sends
                // the fixed M204T100 line before the timer starts stepping.
                CONTROL = true;
                PanValue = CurrentPanPosition;//开始前重新读取数据
                TiltValue = CurrentTiltPosition;//开始前重新读取数据
                SyncACC();
                starttimer();
            }

            @Override
            public void direction(RockerView.Direction direction) {
                //当前方向
                if (direction == RockerView.Direction.DIRECTION_UP) {
                    DOWN = true;
                    UP = false;
                    FORWARD = false;
                    REVERSE = false;
                }
                if (direction == RockerView.Direction.DIRECTION_DOWN) {
                    DOWN = false;
                    UP = true;
                    FORWARD = false;
                    REVERSE = false;
                }
                if (direction == RockerView.Direction.DIRECTION_LEFT) {
                    DOWN = false;
                    UP = false;
                    FORWARD = false;
                    REVERSE = true;
                }
                if (direction == RockerView.Direction.DIRECTION_RIGHT) {
                    DOWN = false;
                    UP = false;
                    FORWARD = true;
                    REVERSE = false;
                }

                // Each diagonal sets one tilt flag and one pan flag. The timer task tests all four
                // flags independently, so both heads step in the same tick.
                if (direction == RockerView.Direction.DIRECTION_UP_LEFT) {
                    DOWN = true;
                    UP = false;
                    FORWARD = false;
                    REVERSE = true;
                }
                if (direction == RockerView.Direction.DIRECTION_UP_RIGHT) {
                    DOWN = true;
                    UP = false;
                    FORWARD = true;
                    REVERSE = false;
                }
                if (direction == RockerView.Direction.DIRECTION_DOWN_LEFT) {
                    DOWN = false;
                    UP = true;
                    FORWARD = false;
                    REVERSE = true;
                }
                if (direction == RockerView.Direction.DIRECTION_DOWN_RIGHT) {
                    DOWN = false;
                    UP = true;
                    FORWARD = true;
                    REVERSE = false;
                }
            }

            @Override
            public void onFinish() {
                // The timer is cancelled before the flags are cleared. CONTROL is cleared too, so
                // position reports again copy into the jog targets between jogs.
                stoptimer();
                REVERSE = false;
                FORWARD = false;
                UP = false;
                DOWN = false;
                CONTROL = false;
            }
        });

        // Its labels, range and listener are set in SyncPowerData, which runs at the end of
        // initView.
        PowerPicker = (NumberPickerView) findViewById(R.id.pan_tilt_powerlevel);

        pandistance = (TextView) findViewById(R.id.pan_tilt_pandistance);
        tiltdistance = (TextView) findViewById(R.id.pan_tilt_tiltdistance);
        // The degree text is span / 400 * 360, shown to two decimals; for example, a span of 100
        // shows 90.00 and 400 shows 360.00. It is formatted with Locale.getDefault, so the decimal
        // separator follows the device, unlike the Locale.US command strings.
        String Pan = String.format(Locale.getDefault(), "%.2f°", ((Math.abs(PanMax - PanMin) / 400) * 360));
        pandistance.setText(Pan);
        String Tilt = String.format(Locale.getDefault(), "%.2f°", ((Math.abs(TiltMax - TiltMin) / 400) * 360));
        tiltdistance.setText(Tilt);
        SyncPosition();
        SyncTimeDuration();
        // SyncPowerData needs PowerPicker, which was bound above, and it sends the starting power
        // line to both heads.
        SyncPowerData();
    }

    /**
     * Writes the same M114 line to the tilt head and then the pan head, and returns without
     * waiting. CurrentPanPosition and CurrentTiltPosition change only when PANReceiver and
     * TILTReceiver handle later broadcasts.
     */
    private void SyncPosition() {
        byte[] data = "M114\r\n".getBytes();
        BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, data, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {
            }
        });
        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, data, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {
            }
        });
    }

    /**
     * Estimates the A-B move time as the larger of the two heads' times. Each head's time is span
     * / PANSPEED * 60 plus the ramp (PANSPEED/60)/PANACC. The tilt time also uses PANSPEED, which
     * always equals TILTSPEED. Example: pan span 300, tilt span 150, PANSPEED 600 and PANACC 5
     * give 32 for pan and 17 for tilt, so the text reads 32.0s. With PANSPEED at 0, the float
     * division gives Infinity or NaN, and that is formatted as it stands.
     */
    private void SyncTimeDuration() {
        float panTime = (Math.abs(PanMax - PanMin) / PANSPEED) * 60;
        float tiltPanTime = (Math.abs(TiltMax - TiltMin) / PANSPEED) * 60;
        panTime = panTime + (PANSPEED / 60) / PANACC;
        tiltPanTime = tiltPanTime + (PANSPEED / 60) / PANACC;
        if (panTime > tiltPanTime) {
            String time = String.format(Locale.getDefault(), "%.1fs", panTime);
            DurationTime.setText(time);
        } else {
            String time = String.format(Locale.getDefault(), "%.1fs", tiltPanTime);
            DurationTime.setText(time);
        }
    }

    /**
     * 返回按钮
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow is handled. It cancels any scan, destroys the BleManager state and
        // starts SearchActivity with a left-to-right transition, then finishes this activity. True
        // is returned for every item, so no other handler sees a menu selection.
        switch (item.getItemId()) {
            case android.R.id.home:
                BleManager.getInstance().cancelScan();
                BleManager.getInstance().destroy();
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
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

    /**
     * 开始循环
     */
    private void starttimer() {
        // A TimerTask can be scheduled only once: a jog already running (another button or the
        // joystick held) is stopped and started afresh.
        stoptimer();
        // stoptimer has just nulled both fields, so these checks always build a fresh Timer and
        // task.
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread. Each tick moves a target by PANSPEED * 0.05
                    // / 60, the distance PANSPEED/60 per second covers in one 50 ms period.
                    // Example: PANSPEED 600 gives 0.5 per tick, or 10 per second. The G0 line
                    // carries the new target with PANSPEED as its F value.
                    if (UP) {
                        TiltValue = (float) (TiltValue + (PANSPEED * (0.05) / 60));
                        String pandata = String.format(Locale.US, "G0X%.2fF%.2f\r\n", TiltValue, PANSPEED);
                        // UP and DOWN write to getTitleDevice, and FORWARD and REVERSE write to
                        // getPanDevice. A new write is issued every tick without waiting for the
                        // previous one's callback.
                        BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, pandata.getBytes(), new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                            }
                        });
                    }
                    if (DOWN) {
                        TiltValue = (float) (TiltValue - (PANSPEED * (0.05) / 60));
                        String pandata = String.format(Locale.US, "G0X%.2fF%.2f\r\n", TiltValue, PANSPEED);
                        BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, pandata.getBytes(), new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                            }
                        });
                    }
                    if (FORWARD) {
                        // Both pan flags can never be set at once from the stick. The buttons set
                        // each flag separately, so a tick applies whichever flags are currently
                        // true.
                        PanValue = (float) (PanValue + (PANSPEED * (0.05) / 60));
                        String pandata = String.format(Locale.US, "G0X%.2fF%.2f\r\n", PanValue, PANSPEED);
                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pandata.getBytes(), new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                            }
                        });
                    }
                    if (REVERSE) {
                        PanValue = (float) (PanValue - (PANSPEED * (0.05) / 60));
                        String pandata = String.format(Locale.US, "G0X%.2fF%.2f\r\n", PanValue, PANSPEED);
                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pandata.getBytes(), new BleWriteCallback() {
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
        if (timer != null && timerTask != null) {
            // The first tick comes after 50 ms, then one every 50 ms until stoptimer cancels the
            // Timer.
            timer.schedule(timerTask, 50, 50);
        }
    }

    /**
     * 停止循环
     */
    private void stoptimer() {
        // Cancelling the Timer ends its thread and discards its scheduled task. Both fields are
        // nulled so starttimer rebuilds them. With nothing running, the null checks make the call
        // do nothing.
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
     * 向俯仰和滑轨设备发送俯仰加速度
     */
    private void SyncACCeasineasout() {
        String tiltmax = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
        byte[] tilt = tiltmax.getBytes();
        String panmax = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
        byte[] pan = tiltmax.getBytes();

        BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tilt, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {
            }
        });
        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, tilt, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {
            }
        });
    }

    /**
     * 向旋转和俯仰设备发送固定加速度 M204T100
     */
    private void SyncACC() {
        // Called before every jog and before opening Timelapse, Stopmotion and GeneralView. Those
        // paths therefore start from this fixed line instead of the PANACC-based values the A and
        // B moves send.
        byte[] data = "M204T100\r\n".getBytes();
        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, data, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {
            }
        });
        BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, data, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {
            }
        });
    }

    /**
     * Registers the receivers before super.onStart. onResume calls CreateReceiver again right
     * afterwards, which only repeats the position query.
     */
    @Override
    protected void onStart() {
        CreateReceiver();
        super.onStart();
    }


    @Override
    public void onDestroy() {
        // Unregisters whatever is still registered, including the reconnected receiver kept across
        // pauses. Nulling each field afterwards means a receiver is never unregistered twice.
        if (panReceiver != null) {
            unregisterReceiver(panReceiver);
            panReceiver = null;
        }
        if (tiltReceiver != null) {
            unregisterReceiver(tiltReceiver);
            tiltReceiver = null;
        }
        if (reconnectedreceiver != null) {
            unregisterReceiver(reconnectedreceiver);
            reconnectedreceiver = null;
        }
        super.onDestroy();
        ActivManager.getAppManager().finishActivity(this);
    }

    /**
     * One listener handles clicks, touches and long clicks for every button, and each method
     * dispatches on the view id.
     */
    class ButtonListener implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Swaps which BLE device DeviceInfo treats as pan and which as tilt. Both local
                // positions are then zeroed and G92 X0 is written to both heads, so the screen and
                // the heads start from the same zero.
                case R.id.pan_tilt_changebtn:
                    BleDevice tmp = DeviceInfo.getTitleDevice();
                    DeviceInfo.setTitleDevice(DeviceInfo.getPanDevice());
                    DeviceInfo.setPanDevice(tmp);
                    CurrentPanPosition = 0;
                    CurrentTiltPosition = 0;
                    byte[] data = "G92 X0\r\n".getBytes();
                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, data, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                        }
                    });
                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, data, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                        }
                    });
                    break;
                // While BUSY, the loop button acts as a stop. It clears LOOP and SINGLE, writes
                // M410 to tilt and pan, and disables itself for 2 s. When idle, it starts a
                // one-shot run: the move to A goes out now, and the governing head's arv later
                // triggers the leg to B.
                case R.id.pan_tilt_loopbtn:
                    if (BUSY) {
                        if (LOOP == true) {
                            LOOP = false;
                        }
                        if (SINGLE == true) {
                            SINGLE = false;
                        }
                        byte[] stop = "M410\r\n".getBytes();
                        BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, stop, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                            }
                        });
                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, stop, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                            }
                        });
                        v.setEnabled(false);
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setEnabled(true);
                            }
                        }, 2000);
                    } else {
                        // The speed matching runs on a worker thread. It compares the time each
                        // head needs to reach A at its selected speed, gives the slower head its
                        // full speed, and scales the other head so both arrive together. The
                        // accelerations are scaled by the same ratio, which makes both ramps
                        // equally long.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // Example: PANSPEED = TILTSPEED = 600, with pan 200 and tilt 100
                                // away from A. Pan needs 1/3 and tilt 1/6, so pan governs.
                                // tiltspeed is 100 / (200/600) = 300, and with PANACC 5 the tilt
                                // line is M204T2.50.
                                if (((Math.abs(PanMin - CurrentPanPosition) / PANSPEED) > (Math.abs(TiltMin - CurrentTiltPosition) / TILTSPEED))) {
                                    panspeed = PANSPEED;
                                    // The pan distance is positive whenever this branch runs, so
                                    // this division is defined. A tilt head already at A gets
                                    // tiltspeed 0, which makes its acceleration and F values 0.00.
                                    tiltspeed = (Math.abs(TiltMin - CurrentTiltPosition)) / ((Math.abs(PanMin - CurrentPanPosition) / PANSPEED));
                                    String panacc = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                                    String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", (PANACC) / (panspeed / tiltspeed));
                                    byte[] pansend = panacc.getBytes();
                                    byte[] tiltsend = tiltacc.getBytes();
                                    // For each head, the M204T acceleration line is written before
                                    // the G1 move line.
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    String pandata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, panspeed);
                                    String tiltdata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMin, tiltspeed);
                                    byte[] Pan = pandata.getBytes();
                                    byte[] Tilt = tiltdata.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    // Marks pan as the governing head, so only the pan receiver's
                                    // Dn and arv events end this move or start its next leg.
                                    ARVTYPE = "PAN";
                                } else {
                                    tiltspeed = TILTSPEED;
                                    // The tilt head governs here, or both heads need equal time.
                                    // The pan head's speed is its distance over the tilt head's
                                    // travel time.
                                    panspeed = TiltMin == CurrentTiltPosition ? PANSPEED : Math.abs(PanMin - CurrentPanPosition) / (Math.abs(TiltMin - CurrentTiltPosition) / tiltspeed);
                                    String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
                                    String panacc = String.format(Locale.US, "M204T%.2f\r\n", (TILTACC) / (tiltspeed / panspeed));
                                    byte[] pansend = panacc.getBytes();
                                    byte[] tiltsend = tiltacc.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    // In this branch the string named pandata holds the tilt
                                    // head's G1 line to TiltMin and is written to getTitleDevice.
                                    // tiltdata carries PanMin to getPanDevice.
                                    String pandata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMin, tiltspeed);
                                    String tiltdata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, panspeed);
                                    byte[] Pan = pandata.getBytes();
                                    byte[] Tilt = tiltdata.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    ARVTYPE = "TILT";
                                }
                            }
                        }.start();
                        // Set on the main thread right after the worker starts. SINGLE makes the
                        // governing head's arv at A send the follow-up leg to B. Clearing CONTROL
                        // lets position reports update the jog targets again.
                        CONTROL = false;
                        SINGLE = true;
                    }
                    break;
                case R.id.pan_tilt_martrixbtn:
                    // Passes the A and B points and the current positions to Matrix. No
                    // acceleration line is sent before the switch.
                    Intent intent2 = new Intent(PanAndTitleActivity.this, Matrix.class);
                    Bundle bundle2 = new Bundle();
                    bundle2.putFloat("PANMAX", PanMax);
                    bundle2.putFloat("PANMIN", PanMin);
                    bundle2.putFloat("TILTMAX", TiltMax);
                    bundle2.putFloat("TILTMIN", TiltMin);
                    bundle2.putFloat("PANPOSITION", CurrentPanPosition);
                    bundle2.putFloat("TILTPOSITION", CurrentTiltPosition);
                    intent2.putExtras(bundle2);
                    startActivity(intent2);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                case R.id.pan_tilt_seta:
                    // A tap while BUSY only shows the toast. Otherwise it runs the same matched
                    // move to A as the loop button but sets no SINGLE or ABLOOP. When nothing else
                    // is pending, the governing head's arv then returns the screen to idle.
                    if (BUSY) {
                        toast.show();
                    } else {
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // Clearing CONTROL on the worker thread lets position reports flow
                                // back into the jog targets after a button jog.
                                CONTROL = false;
                                // Distances are measured from the current positions to A. Each
                                // side of the comparison is the time that head needs at its own
                                // selected speed.
                                if (((Math.abs(PanMin - CurrentPanPosition) / PANSPEED) > (Math.abs(TiltMin - CurrentTiltPosition) / TILTSPEED))) {
                                    panspeed = PANSPEED;
                                    tiltspeed = (Math.abs(TiltMin - CurrentTiltPosition)) / ((Math.abs(PanMin - CurrentPanPosition) / PANSPEED));
                                    String panacc = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                                    String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", (PANACC) / (panspeed / tiltspeed));
                                    byte[] pansend = panacc.getBytes();
                                    byte[] tiltsend = tiltacc.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    String pandata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, panspeed);
                                    String tiltdata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMin, tiltspeed);
                                    byte[] Pan = pandata.getBytes();
                                    byte[] Tilt = tiltdata.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    // With pan governing, the pan receiver's arv or Dn ends the
                                    // move, provided the rig has become BUSY from a q: report.
                                    ARVTYPE = "PAN";
                                } else {
                                    tiltspeed = TILTSPEED;
                                    // With both heads already at A the ratio would be 0/0 (NaN), so
                                    // the pan head keeps its own speed.
                                    panspeed = TiltMin == CurrentTiltPosition ? PANSPEED : Math.abs(PanMin - CurrentPanPosition) / (Math.abs(TiltMin - CurrentTiltPosition) / tiltspeed);
                                    String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
                                    String panacc = String.format(Locale.US, "M204T%.2f\r\n", (TILTACC) / (tiltspeed / panspeed));
                                    byte[] pansend = panacc.getBytes();
                                    byte[] tiltsend = tiltacc.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    String pandata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMin, tiltspeed);
                                    String tiltdata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, panspeed);
                                    byte[] Pan = pandata.getBytes();
                                    byte[] Tilt = tiltdata.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    ARVTYPE = "TILT";
                                }
                            }
                        }.start();
                    }
                    break;
                case R.id.pan_tilt_setb:
                    // Mirror of SetA for the B point (PanMax, TiltMax). It uses the same time
                    // comparison, speed scaling and acceleration scaling, measured from the
                    // current positions to B.
                    if (BUSY) {
                        toast.show();
                    } else {
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                CONTROL = false;
                                if (((Math.abs(PanMax - CurrentPanPosition) / PANSPEED) > (Math.abs(TiltMax - CurrentTiltPosition) / TILTSPEED))) {
                                    panspeed = PANSPEED;
                                    // Example: pan 300 and tilt 60 away from B at speed 600 gives
                                    // pan time 0.5 and tilt time 0.1, so tiltspeed is 60 / 0.5 =
                                    // 120 and the tilt acceleration is PANACC / 5.
                                    tiltspeed = (Math.abs(TiltMax - CurrentTiltPosition)) / ((Math.abs(PanMax - CurrentPanPosition) / PANSPEED));
                                    String panacc = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                                    String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", (PANACC) / (panspeed / tiltspeed));
                                    byte[] pansend = panacc.getBytes();
                                    byte[] tiltsend = tiltacc.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    String pandata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMax, panspeed);
                                    String tiltdata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMax, tiltspeed);
                                    byte[] Pan = pandata.getBytes();
                                    byte[] Tilt = tiltdata.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    ARVTYPE = "PAN";
                                } else {
                                    tiltspeed = TILTSPEED;
                                    // The ternary covers both heads already sitting at B, where
                                    // the ratio would otherwise be 0/0. In that case the pan head
                                    // keeps PANSPEED.
                                    panspeed = TiltMax == CurrentTiltPosition ? PANSPEED : Math.abs(PanMax - CurrentPanPosition) / (Math.abs(TiltMax - CurrentTiltPosition) / tiltspeed);
                                    String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
                                    String panacc = String.format(Locale.US, "M204T%.2f\r\n", (TILTACC) / (tiltspeed / panspeed));
                                    byte[] pansend = panacc.getBytes();
                                    byte[] tiltsend = tiltacc.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    // Here pandata is the tilt head's G1 line to TiltMax, sent to
                                    // getTitleDevice. tiltdata carries PanMax to getPanDevice.
                                    String pandata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMax, tiltspeed);
                                    String tiltdata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMax, panspeed);
                                    byte[] Pan = pandata.getBytes();
                                    byte[] Tilt = tiltdata.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    ARVTYPE = "TILT";
                                }
                            }
                        }.start();
                    }
                    break;
                case R.id.pan_tilt_timelapsebtn:
                    // Sends SyncACC, then opens Timelapse with the A and B points, the positions
                    // and the PANANDTILT mode. The speeds ignore the slider: the longer span gets
                    // PANSPEEDMAX/2, and the shorter span gets the speed that finishes it in the
                    // same time.
                    SyncACC();
                    Intent intent = new Intent(PanAndTitleActivity.this, Timelapse.class);
                    Bundle bundle = new Bundle();
                    bundle.putFloat("PANSPEED", PANSPEEDMAX / 2);
                    bundle.putFloat("TILTSPEED", PANSPEEDMAX / 2);
                    // These keys (PanMIN, TiltMAX) are spelled differently from the Stopmotion
                    // bundle (PANMIN, TILTMAX). Bundle keys are case-sensitive, so each screen
                    // must read its own spelling.
                    bundle.putFloat("PanMIN", PanMin);
                    bundle.putFloat("PanMAX", PanMax);
                    bundle.putFloat("TiltMAX", TiltMax);
                    bundle.putFloat("TiltMIN", TiltMin);
                    bundle.putFloat("CurrentPanPosition", CurrentPanPosition);
                    bundle.putFloat("CurrentTiltPosition", CurrentTiltPosition);
                    bundle.putString("SPORTMODEL", "PANANDTILT");
                    // Each side is the time to cross that span at PANSPEEDMAX/2. Example:
                    // PANSPEEDMAX 1200, pan span 300 and tilt span 150 give 0.5 against 0.25, so
                    // PanSpeed is 600 and TiltSpeed is 150 / 0.5 = 300.
                    if (((Math.abs(PanMin - PanMax) / PANSPEEDMAX) * 2) > ((Math.abs(TiltMax - TiltMin) / PANSPEEDMAX) * 2)) {
                        bundle.putFloat("PanSpeed", PANSPEEDMAX / 2);
                        bundle.putFloat("TiltSpeed", Math.abs(TiltMax - TiltMin) / ((Math.abs(PanMax - PanMin) / PANSPEEDMAX) * 2));
                    } else {
                        bundle.putFloat("TiltSpeed", PANSPEEDMAX / 2);
                        bundle.putFloat("PanSpeed", Math.abs(PanMax - PanMin) / ((Math.abs(TiltMax - TiltMin) / PANSPEEDMAX) * 2));
                    }
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                case R.id.pan_tilt_stopmotionbtn:
                    // Prepares Stopmotion the same way as Timelapse, with its own key names. Equal
                    // non-zero spans take the else branch, and both heads receive PANSPEEDMAX/2.
                    SyncACC();
                    Intent intent1 = new Intent(PanAndTitleActivity.this, Stopmotion.class);
                    Bundle bundle1 = new Bundle();
                    bundle1.putFloat("PANSPEED", PANSPEEDMAX / 2);
                    bundle1.putFloat("PANMIN", PanMin);
                    bundle1.putFloat("PANMAX", PanMax);
                    bundle1.putFloat("TILTSPEED", PANSPEEDMAX / 2);
                    bundle1.putFloat("TILTMIN", TiltMin);
                    bundle1.putFloat("TILTMAX", TiltMax);
                    bundle1.putFloat("CurrentPanPosition", CurrentPanPosition);
                    bundle1.putFloat("CurrentTiltPosition", CurrentTiltPosition);
                    bundle1.putString("SPORTMODEL", "PANANDTILT");
                    if (((Math.abs(PanMax - PanMin) / PANSPEEDMAX) * 2) > ((Math.abs(TiltMax - TiltMin) / PANSPEEDMAX) * 2)) {
                        bundle1.putFloat("PanSpeed", PANSPEEDMAX / 2);
                        bundle1.putFloat("TiltSpeed", Math.abs(TiltMax - TiltMin) / ((Math.abs(PanMax - PanMin) / PANSPEEDMAX) * 2));
                    } else {
                        bundle1.putFloat("TiltSpeed", PANSPEEDMAX / 2);
                        bundle1.putFloat("PanSpeed", Math.abs(PanMax - PanMin) / ((Math.abs(TiltMax - TiltMin) / PANSPEEDMAX) * 2));
                    }
                    intent1.putExtras(bundle1);
                    startActivity(intent1);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                case R.id.Genneral_Button:
                    // Asks for confirmation first. Only the positive button sends SyncACC and
                    // opens GeneralView, with both speeds at 80% of PANSPEEDMAX (960 for 1200) and
                    // the current positions. The negative button has no listener and just closes
                    // the dialog.
                    new AlertDialog.Builder(PanAndTitleActivity.this, R.style.Theme_AppCompat_Light_Dialog).setTitle("提示").setMessage("全景模式，请把设备调至水平位置").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SyncACC();
                            Intent intent = new Intent(PanAndTitleActivity.this, GeneralView.class);
                            Bundle bundle = new Bundle();
                            bundle.putFloat("PANSPEED", (PANSPEEDMAX / 10) * 8);
                            bundle.putFloat("TILTSPEED", (PANSPEEDMAX / 10) * 8);
                            bundle.putFloat("PANPOSITION", CurrentPanPosition);
                            bundle.putFloat("TILTPOSITION", CurrentTiltPosition);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        }
                    }).setNegativeButton("取消", null).create().show();
                    break;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each direction button sets one flag on ACTION_DOWN and clears it on ACTION_UP or
            // ACTION_CANCEL. Handling CANCEL stops the jog even when the gesture is taken from the
            // button. Returning false leaves the ImageButton's own pressed-state handling in
            // place.
            if (v.getId() == R.id.pan_tilt_left) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PanValue = CurrentPanPosition;//开始前重新读取数据
                    TiltValue = CurrentTiltPosition;//开始前重新读取数据
                    // CONTROL stays true after release, because only the stick's onFinish and the
                    // A and B move paths clear it.
                    CONTROL = true;
                    REVERSE = true;
                    SyncACC();
                    starttimer();
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Release clears only this button's flag but stops the shared timer, which
                    // also serves the other buttons and the stick.
                    REVERSE = false;
                    stoptimer();
                }
            }
            if (v.getId() == R.id.pan_tilt_right) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PanValue = CurrentPanPosition;//开始前重新读取数据
                    TiltValue = CurrentTiltPosition;//开始前重新读取数据
                    CONTROL = true;
                    FORWARD = true;
                    SyncACC();
                    starttimer();
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    FORWARD = false;
                    stoptimer();
                }
            }
            if (v.getId() == R.id.pan_tilt_up) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PanValue = CurrentPanPosition;//开始前重新读取数据
                    TiltValue = CurrentTiltPosition;//开始前重新读取数据
                    CONTROL = true;
                    // The up button sets DOWN, so the timer lowers the tilt target, matching
                    // stick-up.
                    DOWN = true;
                    SyncACC();
                    starttimer();
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    DOWN = false;
                    stoptimer();
                }
            }
            if (v.getId() == R.id.pan_tilt_down) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PanValue = CurrentPanPosition;//开始前重新读取数据
                    TiltValue = CurrentTiltPosition;//开始前重新读取数据
                    CONTROL = true;
                    // The down button sets UP, so the timer raises the tilt target, matching
                    // stick-down.
                    UP = true;
                    SyncACC();
                    starttimer();
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    UP = false;
                    stoptimer();
                }
            }
            return false;
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press on the loop button starts an A-B loop. On SetA or SetB it records the
            // current positions as that point. True is returned for every id, so the matching
            // onClick does not run as well.
            switch (v.getId()) {
                case R.id.pan_tilt_loopbtn:
                    CONTROL = false;
                    // ABLOOP makes the governing head's arv at A send the loop lines. The move to
                    // A below uses the same time comparison and scaling as a click.
                    ABLOOP = true;
                    SyncTimeDuration();
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            if (((Math.abs(PanMin - CurrentPanPosition) / PANSPEED) > (Math.abs(TiltMin - CurrentTiltPosition) / TILTSPEED))) {
                                panspeed = PANSPEED;
                                tiltspeed = (Math.abs(TiltMin - CurrentTiltPosition)) / ((Math.abs(PanMin - CurrentPanPosition) / PANSPEED));
                                String panacc = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                                String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", (PANACC) / (panspeed / tiltspeed));
                                byte[] pansend = panacc.getBytes();
                                byte[] tiltsend = tiltacc.getBytes();
                                BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                    }
                                });
                                BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                    }
                                });
                                String pandata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, panspeed);
                                String tiltdata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMin, tiltspeed);
                                byte[] Pan = pandata.getBytes();
                                byte[] Tilt = tiltdata.getBytes();
                                BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                    }
                                });
                                BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                    }
                                });
                                ARVTYPE = "PAN";
                            } else {
                                tiltspeed = TILTSPEED;
                                panspeed = TiltMin == CurrentTiltPosition ? PANSPEED : Math.abs(PanMin - CurrentPanPosition) / (Math.abs(TiltMin - CurrentTiltPosition) / tiltspeed);
                                String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
                                String panacc = String.format(Locale.US, "M204T%.2f\r\n", (TILTACC) / (tiltspeed / panspeed));
                                byte[] pansend = panacc.getBytes();
                                byte[] tiltsend = tiltacc.getBytes();
                                BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                    }
                                });
                                BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                    }
                                });
                                String pandata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMin, tiltspeed);
                                String tiltdata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, panspeed);
                                byte[] Pan = pandata.getBytes();
                                byte[] Tilt = tiltdata.getBytes();
                                BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                    }
                                });
                                BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                    }
                                });
                                ARVTYPE = "TILT";
                            }
                        }
                    }.start();
                    // A 300 ms vibration confirms that a loop is starting. SetA and SetB use 200
                    // ms to confirm a recorded point.
                    vibrator.vibrate(300);
                    break;
                case R.id.pan_tilt_seta:
                    // A becomes whatever positions were last reported. The duration and the degree
                    // spans are recomputed at once with the same span / 400 * 360 formula as
                    // initView.
                    PanMin = CurrentPanPosition;
                    TiltMin = CurrentTiltPosition;
                    SyncTimeDuration();
                    vibrator.vibrate(200);
                    String Pan = String.format(Locale.getDefault(), "%.2f°", ((Math.abs(PanMax - PanMin) / 400) * 360));
                    pandistance.setText(Pan);
                    String Tilt = String.format(Locale.getDefault(), "%.2f°", ((Math.abs(TiltMax - TiltMin) / 400) * 360));
                    tiltdistance.setText(Tilt);
                    break;
                case R.id.pan_tilt_setb:
                    // B is recorded the same way as A, from the last reported positions. The
                    // degree texts are refreshed against the current A.
                    PanMax = CurrentPanPosition;
                    TiltMax = CurrentTiltPosition;
                    SyncTimeDuration();
                    vibrator.vibrate(200);
                    String pan = String.format(Locale.getDefault(), "%.2f°", ((Math.abs(PanMax - PanMin) / 400) * 360));
                    pandistance.setText(pan);
                    String tilt = String.format(Locale.getDefault(), "%.2f°", ((Math.abs(TiltMax - TiltMin) / 400) * 360));
                    tiltdistance.setText(tilt);
                    break;
            }
            return true;
        }
    }

    /**
     * Runs 3 s after the last edit, on the main thread. Text above 100 or below 0 becomes 100, and
     * empty text becomes 1. A value of exactly 0 passes both checks and stays. Each setText runs
     * afterTextChanged, which reposts this runnable, so it runs once more and then finds nothing
     * to change.
     */
    private Runnable delayRun = new Runnable() {

        @Override
        public void run() {
            // 从输入框中获取用户输入的字符串
            // 隐藏输入法
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(speedEdit.getWindowToken(), 0);
            speedEdit.clearFocus();
            if (speedEdit.getText().toString().length() > 0) {
                float speed = Float.valueOf(speedEdit.getText().toString());
                if (speed > 100 || speed < 0) {
                    // If the bar was not already at 100, its listener also sets both speeds to the
                    // full PANSPEEDMAX.
                    speedSeekbar.setProgress(100);
                    speedEdit.setText("100");
                }
            }
            if (speedEdit.getText().toString().length() <= 0) {
                speedEdit.setText("1");
                speedSeekbar.setProgress(1);
            }
            // Refreshes the duration estimate after any correction, using whatever speeds the
            // listeners have applied.
            SyncTimeDuration();
        }
    };

    /**
     * Runs on the main thread for each pan broadcast while registered, from onStart or onResume
     * until onPause. One intent may carry several extras, and they are handled in this order:
     * position, Dn, arv, then q:.
     */
    public class PANReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "pan")) {
                // Float.parseFloat expects a plain number string. During a jog, CONTROL leaves
                // PanValue to the timer; otherwise the target follows the report.
                if (intent.getStringExtra("panposition") != null) {
                    String position = intent.getStringExtra("panposition");
                    CurrentPanPosition = Float.parseFloat(position);
                    System.out.println("旋转位置" + CurrentPanPosition);
                    if (CONTROL == false) {
                        PanValue = CurrentPanPosition;
                    }
                }
                // A Dn from either head clears LOOP. Only the governing head's Dn while BUSY
                // restores the start icon and re-enables the speed and acceleration inputs.
                if (intent.getStringExtra("Dn") != null) {
                    if (LOOP == true) {
                        LOOP = false;
                    }
                    if (BUSY == true && ARVTYPE.equals("PAN")) {
                        LoopBtn.setBackgroundResource(R.drawable.start);
                        BUSY = false;
                        speedSeekbar.setEnabled(true);
                        accSeekbar.setEnabled(true);
                        speedEdit.setEnabled(true);
                    }
                }

                // arv is handled in three ways. With no run flag set it ends the move. With SINGLE
                // it sends the leg to B. With ABLOOP it sends the loop lines. Every case requires
                // ARVTYPE to be PAN, leaving the tilt head's arrivals to TILTReceiver.
                if (intent.getStringExtra("arv") != null) {
                    System.out.println("panarv");
                    if (BUSY == true && SINGLE == false && LOOP == false && ABLOOP == false && ARVTYPE.equals("PAN")) {
                        LoopBtn.setBackgroundResource(R.drawable.start);
                        BUSY = false;
                        speedSeekbar.setEnabled(true);
                        accSeekbar.setEnabled(true);
                        speedEdit.setEnabled(true);
                    }

                    // Both heads are at A here, so this leg compares full span times instead of
                    // distances from the current positions. SINGLE is cleared right after the
                    // worker starts, so the next governing arv ends the run.
                    if (SINGLE == true && ARVTYPE.equals("PAN")) {
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                CONTROL = false;
                                if (((Math.abs(PanMax - PanMin) / PANSPEED) > (Math.abs(TiltMax - TiltMin) / TILTSPEED))) {
                                    panspeed = PANSPEED;
                                    // Example: pan span 300 and tilt span 150 at speed 600. Pan
                                    // governs, tiltspeed is 150 / (300/600) = 300, and the tilt
                                    // acceleration is PANACC / 2.
                                    tiltspeed = (Math.abs(TiltMax - TiltMin)) / ((Math.abs(PanMax - PanMin) / PANSPEED));
                                    String panacc = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                                    String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", (PANACC) / (panspeed / tiltspeed));
                                    byte[] pansend = panacc.getBytes();
                                    byte[] tiltsend = tiltacc.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    String pandata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMax, panspeed);
                                    String tiltdata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMax, tiltspeed);
                                    byte[] Pan = pandata.getBytes();
                                    byte[] Tilt = tiltdata.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    ARVTYPE = "PAN";
                                } else {
                                    // This branch uses PANSPEED and PANACC for the tilt head. They
                                    // equal TILTSPEED and TILTACC, because every assignment keeps
                                    // each pair equal.
                                    tiltspeed = PANSPEED;
                                    panspeed = Math.abs(PanMax - PanMin) / (Math.abs(TiltMax - TiltMin) / tiltspeed);
                                    String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                                    String panacc = String.format(Locale.US, "M204T%.2f\r\n", (PANACC) / (tiltspeed / panspeed));
                                    byte[] pansend = panacc.getBytes();
                                    byte[] tiltsend = tiltacc.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    // As in the click paths, pandata here is the tilt head's G1
                                    // line to TiltMax. tiltdata carries PanMax to the pan head.
                                    String pandata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMax, tiltspeed);
                                    String tiltdata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMax, panspeed);
                                    byte[] Pan = pandata.getBytes();
                                    byte[] Tilt = tiltdata.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    // ARVTYPE is reassigned on the worker thread. Depending on
                                    // which head governs the leg to B, its arrival can therefore
                                    // be handled by TILTReceiver instead.
                                    ARVTYPE = "TILT";
                                }
                            }
                        }.start();
                        SINGLE = false;
                    }
                    // ABLOOP is cleared before the worker starts, so a repeated arv cannot launch
                    // the loop twice. LOOP is set next. It keeps later arv events from ending the
                    // run until a Dn or a stop tap clears it.
                    if (ABLOOP == true && ARVTYPE.equals("PAN")) {
                        ABLOOP = false;
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                CONTROL = false;
                                if (((Math.abs(PanMax - PanMin) / PANSPEED) > (Math.abs(TiltMax - TiltMin) / TILTSPEED))) {
                                    panspeed = PANSPEED;
                                    // Same matching as the leg to B, with the full A-B spans. The
                                    // pan head runs at PANSPEED and the tilt speed is scaled to
                                    // the pan crossing time.
                                    tiltspeed = (Math.abs(TiltMax - TiltMin)) / ((Math.abs(PanMax - PanMin) / panspeed));
                                    String panacc = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                                    String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", (PANACC) / (panspeed / tiltspeed));
                                    byte[] pansend = panacc.getBytes();
                                    byte[] tiltsend = tiltacc.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    // Each head gets one G97 line: its matched speed after F and
                                    // its A and B coordinates after S and K, with P50 sent
                                    // unchanged. ARVTYPE is not reassigned, so the head that
                                    // governed the move to A still decides when a Dn ends BUSY.
                                    String pandata = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", panspeed, PanMin, PanMax);
                                    String tiltdata = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", tiltspeed, TiltMin, TiltMax);
                                    byte[] Pan = pandata.getBytes();
                                    byte[] Tilt = tiltdata.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                } else {
                                    tiltspeed = TILTSPEED;
                                    // The tilt head governs here, and the pan speed is the pan
                                    // span over the tilt crossing time, e.g. 150 / (300/600) = 300
                                    // when the spans are swapped from the example above.
                                    panspeed = Math.abs(PanMax - PanMin) / (Math.abs(TiltMax - TiltMin) / tiltspeed);
                                    String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
                                    String panacc = String.format(Locale.US, "M204T%.2f\r\n", (TILTACC) / (tiltspeed / panspeed));
                                    byte[] pansend = panacc.getBytes();
                                    byte[] tiltsend = tiltacc.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    String pandata = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", panspeed, PanMin, PanMax);
                                    String tiltdata = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", tiltspeed, TiltMin, TiltMax);
                                    byte[] Pan = pandata.getBytes();
                                    byte[] Tilt = tiltdata.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                }
                            }
                        }.start();
                        LOOP = true;
                    }

                }
                // q: carries a position and marks the rig BUSY. The first q: after idle shows the
                // go icon and disables the speed, acceleration and text inputs until BUSY clears.
                // The position always overwrites PanValue, even during a jog.
                if (intent.getStringExtra("q:") != null) {
                    if (BUSY == false) {
                        System.out.println("qpan");
                        LoopBtn.setBackgroundResource(R.drawable.go);
                        BUSY = true;
                        speedSeekbar.setEnabled(false);
                        accSeekbar.setEnabled(false);
                        speedEdit.setEnabled(false);
                    }
                    String position = intent.getStringExtra("q:");
                    CurrentPanPosition = Float.parseFloat(position);
                    PanValue = CurrentPanPosition;
                }
            }
        }
    }

    /**
     * Handles tilt broadcasts the same way PANReceiver handles pan ones. It keys on ARVTYPE TILT
     * and updates CurrentTiltPosition and TiltValue. The leg-to-B and loop commands it sends are
     * identical, so whichever head governed the move triggers the next step.
     */
    public class TILTReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "tilt")) {
                if (intent.getStringExtra("tiltposition") != null) {
                    String position = intent.getStringExtra("tiltposition");
                    // While CONTROL is false the tilt target follows the report, so a later jog
                    // tick never starts from a stale target.
                    CurrentTiltPosition = Float.parseFloat(position);
                    System.out.println("俯仰位置" + CurrentTiltPosition);
                    if (CONTROL == false) {
                        TiltValue = CurrentTiltPosition;
                    }
                }
                // A Dn from the tilt head clears LOOP in every case. It restores the idle controls
                // only when tilt governed the move.
                if (intent.getStringExtra("Dn") != null) {
                    if (LOOP == true) {
                        LOOP = false;
                    }
                    if (BUSY == true && ARVTYPE.equals("TILT")) {
                        LoopBtn.setBackgroundResource(R.drawable.start);
                        BUSY = false;
                        speedSeekbar.setEnabled(true);
                        accSeekbar.setEnabled(true);
                        speedEdit.setEnabled(true);
                    }
                }

                if (intent.getStringExtra("arv") != null) {
                    System.out.println("tiltarv");
                    // Ends the run only when no SINGLE, LOOP or ABLOOP step is pending and tilt
                    // governed the move.
                    if (BUSY == true && SINGLE == false && LOOP == false && ABLOOP == false && ARVTYPE.equals("TILT")) {
                        LoopBtn.setBackgroundResource(R.drawable.start);
                        BUSY = false;
                        speedSeekbar.setEnabled(true);
                        accSeekbar.setEnabled(true);
                        speedEdit.setEnabled(true);
                    }
                    if (SINGLE == true && ARVTYPE.equals("TILT")) {
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                CONTROL = false;
                                // Recomputes the split from the full spans, with the same result
                                // as the pan receiver's version. Example: pan span 100, tilt span
                                // 200, speed 600 take the else branch, with panspeed 100 /
                                // (200/600) = 300.
                                if (((Math.abs(PanMax - PanMin) / PANSPEED) > (Math.abs(TiltMax - TiltMin) / TILTSPEED))) {
                                    panspeed = PANSPEED;
                                    tiltspeed = (Math.abs(TiltMax - TiltMin)) / ((Math.abs(PanMax - PanMin) / PANSPEED));
                                    String panacc = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                                    String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", (PANACC) / (panspeed / tiltspeed));
                                    byte[] pansend = panacc.getBytes();
                                    byte[] tiltsend = tiltacc.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    String pandata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMax, panspeed);
                                    String tiltdata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMax, tiltspeed);
                                    byte[] Pan = pandata.getBytes();
                                    byte[] Tilt = tiltdata.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    ARVTYPE = "PAN";

                                } else {
                                    // Again PANSPEED and PANACC stand in for the tilt values they
                                    // always equal.
                                    tiltspeed = PANSPEED;
                                    panspeed = Math.abs(PanMax - PanMin) / (Math.abs(TiltMax - TiltMin) / tiltspeed);
                                    String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                                    String panacc = String.format(Locale.US, "M204T%.2f\r\n", (PANACC) / (tiltspeed / panspeed));
                                    byte[] pansend = panacc.getBytes();
                                    byte[] tiltsend = tiltacc.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    // pandata holds the tilt head's line to TiltMax for
                                    // getTitleDevice, and tiltdata holds the pan head's line to
                                    // PanMax.
                                    String pandata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMax, tiltspeed);
                                    String tiltdata = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMax, panspeed);
                                    byte[] Pan = pandata.getBytes();
                                    byte[] Tilt = tiltdata.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    ARVTYPE = "TILT";
                                }
                            }
                        }.start();
                        SINGLE = false;
                    }

                    // Starts the loop lines when tilt governed the move to A. ABLOOP is cleared
                    // first and LOOP is set after the worker starts, as in PANReceiver.
                    if (ABLOOP == true && ARVTYPE.equals("TILT")) {
                        ABLOOP = false;
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                CONTROL = false;
                                if (((Math.abs(PanMax - PanMin) / PANSPEED) > (Math.abs(TiltMax - TiltMin) / TILTSPEED))) {
                                    panspeed = PANSPEED;
                                    tiltspeed = (Math.abs(TiltMax - TiltMin)) / ((Math.abs(PanMax - PanMin) / panspeed));
                                    String panacc = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
                                    String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", (PANACC) / (panspeed / tiltspeed));
                                    byte[] pansend = panacc.getBytes();
                                    byte[] tiltsend = tiltacc.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    // The same G97 lines as in PANReceiver: each head's matched
                                    // speed, then its A and B coordinates.
                                    String pandata = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", panspeed, PanMin, PanMax);
                                    String tiltdata = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", tiltspeed, TiltMin, TiltMax);
                                    byte[] Pan = pandata.getBytes();
                                    byte[] Tilt = tiltdata.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                } else {
                                    tiltspeed = TILTSPEED;
                                    // Tilt governs, so the pan speed is scaled to the tilt
                                    // crossing time. Both heads therefore cover their spans in the
                                    // same time.
                                    panspeed = Math.abs(PanMax - PanMin) / (Math.abs(TiltMax - TiltMin) / tiltspeed);
                                    String tiltacc = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
                                    String panacc = String.format(Locale.US, "M204T%.2f\r\n", (TILTACC) / (tiltspeed / panspeed));
                                    byte[] pansend = panacc.getBytes();
                                    byte[] tiltsend = tiltacc.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, pansend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, tiltsend, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    String pandata = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", panspeed, PanMin, PanMax);
                                    String tiltdata = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", tiltspeed, TiltMin, TiltMax);
                                    byte[] Pan = pandata.getBytes();
                                    byte[] Tilt = tiltdata.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, Pan, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, Tilt, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                                }
                            }
                        }.start();
                        LOOP = true;
                    }
                }
                // The first tilt q: after idle switches the screen to BUSY, and every q: replaces
                // both CurrentTiltPosition and TiltValue.
                if (intent.getStringExtra("q:") != null) {
                    if (BUSY == false) {
                        System.out.println("qtilt");
                        LoopBtn.setBackgroundResource(R.drawable.go);
                        BUSY = true;
                        speedSeekbar.setEnabled(false);
                        accSeekbar.setEnabled(false);
                        speedEdit.setEnabled(false);
                    }
                    String position = intent.getStringExtra("q:");
                    CurrentTiltPosition = Float.parseFloat(position);
                    TiltValue = CurrentTiltPosition;
                }
            }
        }
    }

    //蓝牙连接成功后同步位置参数
    public class ReConnectedReceiver extends BroadcastReceiver {
        /**
         * Registered once in CreateReceiver and kept until onDestroy. It re-queries both heads'
         * positions only when the intent carries a reconnected extra, not for the action alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "reconnected")) {
                if (intent.getStringExtra("reconnected") != null) {
                    SyncPosition();
                }
            }
        }
    }
}
