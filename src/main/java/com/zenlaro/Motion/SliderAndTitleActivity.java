/*
 * Controls a slider axis and a tilt axis over BLE: the user jogs either axis with a joystick,
 * stores A and B points, and runs moves between them. Holding the joystick starts a 50 ms timer
 * that steps a target value and writes a G0 target on every tick. The A, B and loop buttons plan
 * G1 moves on worker threads. In each plan the axis with the longer travel time keeps the user
 * speed and the other is scaled to arrive at the same moment. "slider" and "pan" broadcasts report
 * positions and state; their handlers animate the icons, set BUSY from the governing axis's "q:"
 * reports, and on "arv" chain the next step of a single A-to-B run or an A-B loop. Receivers are
 * registered on start, resume and screen unlock, and removed on pause and destroy.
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
import android.view.animation.Animation;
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

/**
 * These fields are read and written from the main thread, the jog timer thread and the short
 * worker threads that plan moves. Most of them are flags and numbers that one handler sets and
 * another reads later.
 */
public class SliderAndTitleActivity extends AppCompatActivity {
    /**
     * Last positions reported by the slider and pan devices. They feed the icon animations, the
     * A/B long presses and every move plan, which measures distances from them.
     */
    private float CurrentSliderPosition, CurrentTiltPosition;
    /**
     * Static, so the tilt A and B outlive this activity instance within the process and are read
     * again by initView's distance label. TiltMin holds A and TiltMax holds B, in either numeric
     * order.
     */
    static float TiltMin, TiltMax;
    /**
     * SliderMin holds A and SliderMax holds B for the slider. onCreate resets only SliderMax, to
     * LENGTH, so a stored SliderMin carries over from an earlier instance. LENGTH is the rail
     * length from the intent and is the divisor in every position-to-pixel mapping.
     */
    static float SliderMax, SliderMin, LENGTH;
    /**
     * Joystick direction currently held. At most one is true, and the jog timer reads both on
     * every tick.
     */
    private Boolean forward = false, reverse = false;
    /**
     * Single toast built once in initView and shown when A or B is tapped while BUSY.
     */
    private Toast toast;
    private TextView acctimeview;
    /**
     * Jog timer and its task. Both are null whenever the joystick is released, and starttimer
     * creates new ones.
     */
    private TimerTask timerTask;
    private Timer timer;
    private ImageView SliderView;
    /**
     * Icon animations, rebuilt on every position report; each starts where the previous one ended.
     */
    private RotateAnimation AnimationP;
    private TranslateAnimation AnimationS;
    /**
     * Jog targets written on each timer tick. Position reports copy the real positions into them
     * whenever CONTROL is false, so a new jog starts from where the axis actually is.
     */
    private float TiltValue = 0, SliderValue = 0;
    /**
     * True while the tilt tab is selected. It routes the joystick, the A/B long presses and the
     * visible widgets to the tilt axis.
     */
    private Boolean ISTILT = false;
    /**
     * True while the joystick is held. It stops position reports from overwriting the jog targets,
     * and every move plan clears it.
     */
    private Boolean CONTROL = false;
    /**
     * True from the governing axis's first "q:" report until its plain "arv" or any "Dn" report.
     * While it is set the speed and acceleration controls are disabled and A/B taps only show the
     * wait toast.
     */
    private Boolean BUSY = false;
    /**
     * Per-move speeds written by the planners: the governing axis keeps the user speed and the
     * other is scaled so both arrive at the same moment.
     */
    private float sliderspeed, tiltspeed;
    /**
     * Accelerations sent with M204T. They are chosen so that speed divided by 60 and then by the
     * acceleration equals the ramp time picked on the acceleration bar.
     */
    private float SLIDERACC, TILTACC;
    /**
     * Whether tilt A and B have been stored in this instance. The tilt arc on CIRCLE is drawn only
     * once both are set, and each flag is shown only after its point is stored.
     */
    private Boolean SetTiltA = false, SetTiltB = false;
    /**
     * Chaining flags read by the arrival handlers. SINGLE means go to A, then run to B. ABLOOP
     * means go to A, then send the loop command. LOOP means that loop command is running.
     */
    private Boolean SINGLE = false, LOOP = false, ABLOOP = false;
    /**
     * "SLIDER" or "PAN": the axis with the longer travel time for the last planned move. Only that
     * axis's "q:" and "arv" broadcasts change BUSY or chain the next step. Empty until the first
     * planned move, so reports from a jog before it change neither.
     */
    private String ARVTYPE = "";

    //Bluetooth
    final String UUID_SERVER = "0000fff0-0000-1000-8000-00805f9b34fb";
    /**
     * Service and write characteristic used for every write in this screen, for the slider, pan
     * and title devices alike.
     */
    final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

    /**
     * Picker for the power level. Indices 0 to 2 show the labels I, II and III.
     */
    private NumberPickerView PowerPicker;
    private String[] powers = new String[]{"I", "II", "III"};
    /**
     * Selected power index. It is added to 600 to build the M906X value, so index 1 sends
     * M906X601.
     */
    private Integer PowerLevel;

    /**
     * Static view that highlights the A-B range on the slider track. Its left and right margins
     * are set from SliderMin and SliderMax.
     */
    static ImageView SliderContentView;
    /**
     * Receivers for reconnect, tilt and slider broadcasts. Each field is null while its receiver
     * is unregistered, which CreateReceiver uses to avoid registering it twice.
     */
    ReConnectedReceiver reconnectedreceiver;
    private Rockerview rockerview;
    private Button tiltButton, sliderButton, KeyFrame, LoopBtn, StopMotion, Timelapse, SetA, SetB, homeBtn;
    /**
     * Arc drawn between the tilt A and B angles; hidden on the slider tab.
     */
    private Circle CIRCLE;
    TiltReceiver tiltReceiver;
    SliderReceiver sliderReiver;
    /**
     * User speeds are the max speeds scaled by the percent on the speed bar, and the max values
     * come from the intent. All four are treated as per-minute rates: the duration label divides a
     * distance by them and multiplies by 60 to get seconds.
     */
    private float TILTSPEED, SLIDERSPEED, SLIDERSPEEDMAX, TILTSPEEDMAX;
    private EditText speedEdit;
    private SeekBar speedSeekbar, accSeekbar;
    private android.widget.ImageView SliderCamera, TiltCamera;
    private TextView DurationTime;
    private Vibrator vibrator;
    private ScreenListener listener;
    private Toolbar mToolbar;
    private TextView SLIDERAFLAG, SLIDERBFLAG, TILTAFLAG, TILTBFLAG;

    private ButtonListenner slider_tilt_buttonListenner;
    /**
     * Pixel x where the slider camera icon ended its last animation; the next animation starts
     * from here.
     */
    private float FROMVALUE = 0;
    /**
     * End x offsets of the A and B flag animations, so the next flag move starts where the flag
     * now sits. The B offset is negative because it is measured from the right end of the track.
     */
    private float AFROMVALUE = 0, BFROMVALUE = 0;
    /**
     * Track width in pixels, read once after layout. Until then it is 0, and every mapped x offset
     * is 0.
     */
    static float width;
    /**
     * Rotation end points for the tilt camera icon and for the A and B flags, in device position
     * units. They are turned into degrees as value / 400 * 360, so 100 becomes 90 degrees.
     */
    private float RToValue, RFromValue = 0, tiltAFromValue = 0, tiltAToValue = 0, tiltBFromValue = 0, tiltBToValue = 0;
    private TextView SliderDistance, TiltDistance;
    /**
     * Model string from the intent. Only "slider" or "SLIDER" selects a SPORTMODEL for the
     * timelapse and stop-motion screens.
     */
    private String SLIDERMODEL;
    /**
     * Main-thread handler that runs delayRun after typing stops.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider_and_title);
        // Registers with the app's activity manager; onDestroy removes it again.
        ActivManager.getAppManager().addActivity(this);
        // On KitKat and later the status bar is made translucent, and the tint manager then colors
        // it with R.color.status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status);

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry these extras. A missing float reads as 0, which would
        // make LENGTH or a max speed 0 in every later division. B starts at the rail end because
        // SliderMax takes LENGTH.
        LENGTH = bundle.getFloat("LENGTH");
        SliderMax = LENGTH;
        SLIDERSPEEDMAX = bundle.getFloat("SLIDERSPEEDMAX");
        TILTSPEEDMAX = bundle.getFloat("TILTSPEEDMAX");
        SLIDERMODEL = bundle.getString("SLIDERMODEL");
        //震动
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // One listener instance serves every button and switches on the view id.
        slider_tilt_buttonListenner = new ButtonListenner();
        // initView runs first because initspeed's SyncTimeDuration writes to DurationTime, which
        // initView looks up. initspeed then replaces the duration text that initView computed
        // before any speed was set.
        initView();
        initspeed();
    }


    @Override
    protected void onStart() {
        // CreateReceiver skips any receiver whose field is already set, so the later call from
        // onResume adds nothing while these stay registered.
        CreateReceiver();
        super.onStart();
    }

    /**
     * 创建接收器
     */
    private void CreateReceiver() {
        // Each receiver is created and registered only when its field is null. Calls from onStart,
        // onResume and screen unlock therefore never stack duplicate registrations.
        if (sliderReiver == null) {
            IntentFilter intentfilter1 = new IntentFilter();
            intentfilter1.addAction("slider");
            sliderReiver = new SliderReceiver();
            registerAppReceiver(sliderReiver, intentfilter1);
        }

        if (tiltReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter();
            intentfilter2.addAction("pan");
            tiltReceiver = new TiltReceiver();
            registerAppReceiver(tiltReceiver, intentfilter2);
        }
        if (reconnectedreceiver == null) {
            IntentFilter intentfilter3 = new IntentFilter();
            reconnectedreceiver = new ReConnectedReceiver();
            intentfilter3.addAction("reconnected");
            registerAppReceiver(reconnectedreceiver, intentfilter3);
        }
    }

    /**
     * 注册仅接收本应用广播的接收器
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Releases before API 33 use the plain overload, with no export flag.
        if (Build.VERSION.SDK_INT >= 33) {
            // 4 == Context.RECEIVER_NOT_EXPORTED
            registerReceiver(receiver, filter, 4);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void initView() {
        listener = new ScreenListener(this);
        listener.register(new ScreenListener.ScreenStateListener() {
            @Override
            public void onScreenOn() {

            }

            @Override
            public void onScreenOff() {

            }

            // Only the unlock event is used. It re-registers any receiver that onPause removed and
            // that has not been registered again yet.
            @Override
            public void onUserPresent() {
                CreateReceiver();
            }
        });
        SliderView = (ImageView) findViewById(R.id.slider_tilt_sliderimage);
        SliderCamera = (android.widget.ImageView) findViewById(R.id.slider_tilt_sliderCamera);
        TiltCamera = (android.widget.ImageView) findViewById(R.id.slider_tilt_tiltcamera);
        SliderContentView = (ImageView) findViewById(R.id.slider_tilt_slidercontent);
        mToolbar = (Toolbar) findViewById(R.id.slider_tilt_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TILTAFLAG = (TextView) findViewById(R.id.slider_tilt_tiltAFLAG);
        TILTBFLAG = (TextView) findViewById(R.id.slider_tilt_tiltBFLAG);
        CIRCLE = (Circle) findViewById(R.id.slider_tilt_tiltcircle);
        // The screen opens on the slider tab, so the tilt arc, tilt icon and tilt flags start
        // hidden or transparent.
        CIRCLE.setVisibility(View.GONE);
        TiltCamera.setAlpha(0);
        TILTAFLAG.setAlpha(0);
        TILTBFLAG.setAlpha(0);
        SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.threeaxis_segment);
        sliderButton = (Button) findViewById(R.id.slider_tilt_slider);
        // The segmented group only marks the slider button. The tab state itself lives in ISTILT
        // and in the two click listeners.
        segmentedGroup.check(R.id.slider_tilt_slider);//默认选中
        sliderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to the slider tab shows the slider track, camera icon, A/B flags,
                // distance label and home button, and hides the tilt ones.
                ISTILT = false;
                CIRCLE.setVisibility(View.GONE);
                TiltCamera.setAlpha(0);
                SliderView.setVisibility(View.VISIBLE);
                // android.widget.ImageView.setAlpha(int) takes 0 to 255, while
                // View.setAlpha(float) on the TextView flags takes 0 to 1, so the icons and flags
                // use different maxima.
                SliderCamera.setAlpha(255);
                SLIDERAFLAG.setAlpha(1);
                SLIDERBFLAG.setAlpha(1);
                TILTAFLAG.setAlpha(0);
                TILTBFLAG.setAlpha(0);
                SliderDistance.setVisibility(View.VISIBLE);
                TiltDistance.setVisibility(View.GONE);

                homeBtn.setVisibility(View.VISIBLE);

            }
        });
        tiltButton = (Button) findViewById(R.id.slider_tilt_tilt);
        tiltButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tilt flags are made visible only if their point has been stored, so an unset A
                // or B stays hidden.
                ISTILT = true;
                CIRCLE.setVisibility(View.VISIBLE);
                TiltCamera.setAlpha(255);
                SliderView.setVisibility(View.GONE);
                SliderCamera.setAlpha(0);
                SLIDERAFLAG.setAlpha(0);
                SLIDERBFLAG.setAlpha(0);
                if (SetTiltA) {
                    TILTAFLAG.setAlpha(1);
                }
                if (SetTiltB) {
                    TILTBFLAG.setAlpha(1);
                }
                SliderDistance.setVisibility(View.GONE);
                TiltDistance.setVisibility(View.VISIBLE);

                // Homing is sent only to the slider device, so the home button is hidden on the
                // tilt tab.
                homeBtn.setVisibility(View.GONE);

            }
        });
        rockerview = (Rockerview) findViewById(R.id.slider_tilt_rockerview);
        rockerview.setRockerChangeListener(new Rockerview.RockerChangeListener() {
            @Override
            public void report(float direction) {

                // The rocker reports one of the values 0, 3, 1 and -1. On 0 the jog stops and the
                // timer is cancelled. On 3 the fixed acceleration is sent and the timer starts. On
                // 1 or -1 only the direction that the running timer steps in changes.
                if (direction == 0) {
                    forward = false;
                    reverse = false;
                    stoptimer();
                    // Clearing CONTROL lets the next position report reset SliderValue and
                    // TiltValue to the real positions.
                    CONTROL = false;

                }
                if (direction == 3) {
                    // SyncACC is sent before the first tick, so jog moves use the fixed M204T100
                    // acceleration rather than the eased values left by a planned move.
                    SyncACC();
                    CONTROL = true;
                    // After a release both the timer and the task were nulled, so this builds a
                    // new Timer and task for each hold.
                    starttimer();
                }
                if (direction == 1) {
                    forward = true;
                    reverse = false;
                }
                if (direction == -1) {
                    forward = false;
                    reverse = true;

                }
            }
        });
        // A and B each take a tap, which moves both axes to the stored point, and a long press,
        // which stores the current point for the active axis.
        SetA = (Button) findViewById(R.id.slider_tilt_setabtn);
        SetA.setOnClickListener(slider_tilt_buttonListenner);
        SetA.setOnLongClickListener(slider_tilt_buttonListenner);
        SetB = (Button) findViewById(R.id.slider_tilt_setbbtn);
        SetB.setOnClickListener(slider_tilt_buttonListenner);
        SetB.setOnLongClickListener(slider_tilt_buttonListenner);
        // A tap on the loop button starts or stops a single A-to-B run. A long press starts the
        // A-B loop.
        LoopBtn = (Button) findViewById(R.id.slider_tilt_loopbtn);
        LoopBtn.setOnClickListener(slider_tilt_buttonListenner);
        LoopBtn.setOnLongClickListener(slider_tilt_buttonListenner);
        // Timelapse, key frame and stop motion take taps only.
        Timelapse = (Button) findViewById(R.id.slider_tilt_timelapsebtn);
        Timelapse.setOnClickListener(slider_tilt_buttonListenner);
        KeyFrame = (Button) findViewById(R.id.slider_tilt_keyframebtn);
        KeyFrame.setOnClickListener(slider_tilt_buttonListenner);
        StopMotion = (Button) findViewById(R.id.slider_tilt_stopmotionbtn);
        StopMotion.setOnClickListener(slider_tilt_buttonListenner);

        speedEdit = (EditText) findViewById(R.id.slider_tilt_speedEdit);
        speedEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocused) {
                // The countdown restarts when the field gains or loses focus, but only while the
                // window itself has focus.
                if (hasWindowFocus()) {
                    speedEdit.setCursorVisible(true);
                    speedEdit.setSelectAllOnFocus(true);
                    if (delayRun != null) {
                        //移除上次发出的延迟任务并重新计时
                        handler.removeCallbacks(delayRun);
                        // Three seconds after the last focus change, delayRun hides the keyboard
                        // and clamps the field.
                        handler.postDelayed(delayRun, 3000);
                    }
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
                // Empty text is left alone here; delayRun later writes 1 into it.
                if (speedEdit.getText().toString().length() > 0) {
                    // Keeps the cursor at the end of the text.
                    speedEdit.setSelection(speedEdit.getText().length());
                    float speed_percent = Float.valueOf(speedEdit.getText().toString());
                    // Only values with 0 < value <= 100 update the bar and the speeds. For example
                    // 50 with SLIDERSPEEDMAX 1000 gives SLIDERSPEED 500. Other values stay in the
                    // field until delayRun clamps them.
                    if (speed_percent > 0 && speed_percent <= 100) {
                        speedSeekbar.setProgress((int) speed_percent);
                        SLIDERSPEED = SLIDERSPEEDMAX * speed_percent / 100;
                        TILTSPEED = TILTSPEEDMAX * speed_percent / 100;

                    }
                }
                // Every edit pushes delayRun back by three seconds, so the keyboard closes only
                // after typing pauses.
                if (delayRun != null) {
                    //每次editText有变化的时候，则移除上次发出的延迟线程
                    handler.removeCallbacks(delayRun);
                    handler.postDelayed(delayRun, 3000);
                }
            }
        });
        DurationTime = (TextView) findViewById(R.id.slider_tilt_durationtime);
        // The toast is centered and reused for every busy tap instead of being built again.
        toast = Toast.makeText(getApplicationContext(), "请稍后", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        SLIDERAFLAG = (TextView) findViewById(R.id.slider_tilt_SLIDERAFLAG);
        SLIDERBFLAG = (TextView) findViewById(R.id.slider_tilt_SLIDERBFLAG);

//Seekbar
        speedSeekbar = (SeekBar) findViewById(R.id.slider_tilt_speedseekbar);
        // Range 1 to 100 percent. The start value 50 is set before the listener is attached, so it
        // fires no callback, and initspeed sets the matching half speeds itself.
        speedSeekbar.setMax(100);
        speedSeekbar.setMin(1);
        speedSeekbar.setProgress(50);
        speedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                // For example progress 25 with SLIDERSPEEDMAX 1200 gives SLIDERSPEED 300.
                // SLIDERACC and TILTACC are not recomputed here, so the ramp time they encode
                // changes with the speed until the acceleration bar moves again.
                SLIDERSPEED = SLIDERSPEEDMAX * progress / 100;
                TILTSPEED = TILTSPEEDMAX * progress / 100;
                String value = String.valueOf(progress);
                // Writing the text runs afterTextChanged, which sets the same progress back on the
                // bar and restarts the delayRun countdown.
                speedEdit.setText(value);
                SyncTimeDuration();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        accSeekbar = (SeekBar) findViewById(R.id.slider_tilt_accseekbar);
        // Progress 1 to 100 maps to a ramp time of 1.02 to 3.0 seconds. The start value 1 is set
        // before the listener is attached, so acctimeview gets no text from this code until the
        // bar moves.
        accSeekbar.setMax(100);
        accSeekbar.setMin(1);
        accSeekbar.setProgress(1);
        acctimeview = (TextView) findViewById(R.id.slider_tilt_acctime);
        accSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Ramp time in seconds: progress 50 gives 1 + 2 * 0.5 = 2.0 s, and progress 100
                // gives 3.0 s.
                float time = (float) (1 + 2 * progress / 100.0);

                // The acceleration lets each axis reach its set speed within that time:
                // SLIDERSPEED 600 and 2.0 s give 600 / 60 / 2 = 5. It uses the speed as it stands
                // at this moment.
                SLIDERACC = SLIDERSPEED / 60 / time;
                TILTACC = TILTSPEED / 60 / time;
                SyncTimeDuration();
                // The label uses the default locale, so its decimal separator may be a comma. The
                // device commands all use Locale.US, which keeps a dot.
                String value = String.format(Locale.getDefault(), "%.1fs", time);
                acctimeview.setText(value);
                SyncTimeDuration();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        SliderDistance = (TextView) findViewById(R.id.slider_tilt_sliderdistance);
        TiltDistance = (TextView) findViewById(R.id.slider_tilt_tiltdistance);
        TiltDistance.setVisibility(View.GONE);
        // Tilt range in degrees from the static A and B. For example A 50 and B 150 give 100 / 400
        // * 360 = 90.00°.
        String value = String.format(Locale.getDefault(), "%.2f°", Math.abs(TiltMax - TiltMin) / 400 * 360);
        TiltDistance.setText(value);
        // The slider label starts at the full LENGTH, even when a SliderMin carried over, until A
        // or B is stored again.
        SliderDistance.setText(LENGTH + "mm");

        homeBtn = (Button) findViewById(R.id.slider_tilt_homeBtn);
        homeBtn.setOnClickListener(slider_tilt_buttonListenner);
        PowerPicker = (NumberPickerView) findViewById(R.id.slider_tilt_powerpicker);

        // getWidth only registers a layout callback, so width is still 0 when it returns.
        // SyncPosition asks both motion devices for their positions. SyncTimeDuration runs here
        // before initspeed has set any speed. SyncPowerData sends the default power level.
        getWidth();
        SyncPosition();
        SyncTimeDuration();
        SyncPowerData();
    }

    /**
     * 电源等级调整
     */

    private void SyncPowerData() {
        // Default index 1, shown as II.
        PowerLevel = 1;
        PowerPicker.setDisplayedValues(powers);
        PowerPicker.setMinValue(0);
        PowerPicker.setMaxValue(powers.length - 1);
        // smoothScrollToValue only moves the picker. The command below is written explicitly
        // because the change listener is attached only afterward.
        PowerPicker.smoothScrollToValue(PowerLevel);
        PowerPicker.setWrapSelectorWheel(false);
        // Locale.US keeps the number in ASCII digits; index 1 gives "M906X601\r\n".
        String cmd = String.format(Locale.US, "M906X%d\r\n", PowerLevel + 600);
        byte[] command = cmd.getBytes();
        // The power command goes to the slider, pan and title devices; the write callbacks ignore
        // the outcome.
        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, command, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {

            }

        });
        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, command, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {

            }

        });
        BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, command, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {

            }

        });
        PowerPicker.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                // newVal is the picker index 0 to 2, so the command becomes M906X600, M906X601 or
                // M906X602 and goes to all three devices again.
                PowerLevel = newVal;
                String cmd = String.format(Locale.US, "M906X%d\r\n", PowerLevel + 600);
                byte[] command = cmd.getBytes();
                BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, command, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }

                });
                BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, command, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }

                });
                BleManager.getInstance().write(DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, command, new BleWriteCallback() {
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
     * 获取滑轨宽度
     */
    private void getWidth() {
        // The global layout callback fires after the track has been measured, and that is the
        // earliest point where getWidth returns its real size.
        SliderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first call, so the width is read only once.
                SliderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // width is static and read by CreateAnimation and by the A/B margin code. Slider
                // reports that arrive before this point map to x = 0.
                width = SliderView.getWidth();
                SliderCamera.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * 同步轴位
     */
    private void SyncPosition() {
        // M114 is written to the slider and pan devices only. This runs at start-up and after
        // every reconnect broadcast.
        String cmd = "M114\r\n";
        byte[] command = cmd.getBytes();
        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, command, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {

            }
        });
        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, command, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {

            }
        });

    }

    /**
     * 同步加速度
     */
    private void SyncACC() {
        // Fixed M204T100 for both motion devices. It is sent before jogging and before opening the
        // timelapse or stop-motion screens.
        String cmd = "M204T100\r\n";
        byte[] command = cmd.getBytes();
        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, command, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {

            }

        });
        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, command, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {

            }


        });
    }


    /**
     * 根据旋钮角度实时滑动
     */
    private void starttimer() {
        // An existing timer or task is kept and only a missing one is created, so after stoptimer
        // this path builds both again.
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // ISTILT is read on every tick, so switching tabs while the joystick is held
                    // moves the other axis from the next tick on.
                    if (ISTILT) {
                        System.out.println("俯仰");
                        if (forward) {
                            // Each 50 ms tick adds the distance covered in 0.05 s at a per-minute
                            // speed: TILTSPEED 240 gives 240 * 0.05 / 60 = 0.2 per tick. The tilt
                            // target has no range check, unlike the slider target below.
                            TiltValue = (float) (TiltValue + TILTSPEED * 0.05 / 60);
                        }
                        if (reverse) {
                            TiltValue = (float) (TiltValue - TILTSPEED * 0.05 / 60);
                        }
                        // The target is written on every tick, even when neither direction is
                        // held, with the full user speed as the F value. Locale.US keeps a dot as
                        // the decimal separator.
                        String cmd_tilt = String.format(Locale.US, "G0X%.2fF%.2f\r\n", TiltValue, TILTSPEED);
                        byte[] command = cmd_tilt.getBytes();
                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, command, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                            }

                            @Override
                            public void onWriteFailure(BleException exception) {

                            }

                        });

                    } else {
                        if (forward) {
                            // The slider target only steps up while it is below LENGTH and down
                            // while it is above 0, so it can pass a bound by at most one step:
                            // 499.8 plus a 0.5 step gives 500.3.
                            if (SliderValue < LENGTH) {
                                SliderValue = (float) (SliderValue + SLIDERSPEED * 0.05 / 60);
                            }
                        }
                        if (reverse) {
                            if (SliderValue > 0) {
                                SliderValue = (float) (SliderValue - SLIDERSPEED * 0.05 / 60);
                            }
                        }
                        // Slider targets go to the slider device and tilt targets to the pan
                        // device, in the same G0 format.
                        String cmd_pan = String.format(Locale.US, "G0X%.2fF%.2f\r\n", SliderValue, SLIDERSPEED);
                        byte[] command = cmd_pan.getBytes();
                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, command, new BleWriteCallback() {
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
        // The first run comes 50 ms after scheduling and then every 50 ms while the joystick is
        // held.
        if (timer != null && timerTask != null) {
            timer.schedule(timerTask, 50, 50);
        }
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so both references are dropped and
     * starttimer builds fresh ones on the next hold.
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
     * 初始化运动相关参数
     */
    private void initspeed() {
        // Both axes start at half their max speed, which matches the speed bar's initial 50.
        SLIDERSPEED = SLIDERSPEEDMAX / 2;
        TILTSPEED = TILTSPEEDMAX / 2;
        // An acceleration equal to speed / 60 gives a ramp time of 1 s in SyncTimeDuration's
        // formula.
        SLIDERACC = SLIDERSPEED / 60;
        TILTACC = TILTSPEED / 60;
        // Refreshes the duration label now that real speeds exist.
        SyncTimeDuration();
    }

    /**
     * 整体预计运行时间
     */


    private void SyncTimeDuration() {
        // Travel time in seconds is range / speed * 60 plus the ramp time speed / 60 / acc. With
        // range 500, SLIDERSPEED 600 and SLIDERACC 10 this is 500 / 600 * 60 = 50, plus 600 / 60 /
        // 10 = 1, giving 51.0s.
        float SLIDERTIME = Math.abs(SliderMax - SliderMin) / SLIDERSPEED * 60 + (SLIDERSPEED / 60 / SLIDERACC);
        float TILTTIME = Math.abs(TiltMax - TiltMin) / TILTSPEED * 60 + (TILTSPEED / 60 / TILTACC);
        // The label shows the longer of the two times, because the planned moves scale the other
        // axis to finish with it. On a tie the tilt time is shown.
        if (SLIDERTIME > TILTTIME) {
            String duration = String.format(Locale.getDefault(), "%.1fs", SLIDERTIME);
            DurationTime.setText(duration);
        } else {
            String duration = String.format(Locale.getDefault(), "%.1fs", TILTTIME);
            DurationTime.setText(duration);
        }
    }

    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS on the window's layout params and applies them. Only
     * onCreate calls it, with true.
     */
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

    //动画
    private void CreateRotatorAnimation() {
        // Rotates the tilt icon around its center from the last angle to the new one in 100 ms and
        // keeps the end pose; position 100 becomes 90 degrees. Callers move RFromValue up
        // afterward.
        AnimationP = new RotateAnimation((RFromValue / 400) * 360, (RToValue / 400) * 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AnimationP.setDuration(100);
        AnimationP.setFillAfter(true);
    }

    private void CreateAnimation() {
        // Moves the slider icon from the last x to position / LENGTH * width. For example position
        // 250 on a 1000 rail with width 800 ends at x 200.
        AnimationS = new TranslateAnimation(
                FROMVALUE, (CurrentSliderPosition / LENGTH) * width, 0, 0);
        // FROMVALUE is advanced at once, so the next report animates from this end point.
        FROMVALUE = (CurrentSliderPosition / LENGTH) * width;
        AnimationS.setDuration(100);
        AnimationS.setFillAfter(true);
    }

    //同步加速度
    private void SyncACCeasineasout() {
        // Sends each axis its user-set acceleration with two decimals: SLIDERACC to the slider and
        // TILTACC to the pan device. The planner threads started right after it send scaled values
        // of their own.
        String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
        byte[] cmdA = accvalueA.getBytes();
        String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
        byte[] cmdB = accvalueB.getBytes();
        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {

            }

            @Override
            public void onWriteFailure(BleException exception) {

            }
        });
        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {

            }

            @Override
            public void onWriteFailure(BleException exception) {

            }
        });
    }


    /**
     * Runs on the main thread through handler, three seconds after the last edit or focus change
     * of the speed field.
     */
    private Runnable delayRun = new Runnable() {
        @Override
        public void run() {
            //hideKeyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(speedEdit.getWindowToken(), 0);
            speedEdit.clearFocus();
            if (speedEdit.getText().toString().length() > 0) {
                float speed_percent = Float.valueOf(speedEdit.getText().toString());
                // Values above 100 or below 0 become 100. A value of exactly 0 passes both checks
                // and stays in the field, while the speeds keep the values they had, because
                // afterTextChanged skipped it.
                if (speed_percent > 100 || speed_percent < 0) {
                    speedSeekbar.setProgress(100);
                    speedEdit.setText("100");

                }
            }
            // An empty field becomes 1. The text watcher then sets the bar and both speeds to 1
            // percent of their max.
            if (speedEdit.getText().toString().length() <= 0) {
                speedEdit.setText("1");
                speedSeekbar.setProgress(1);
            }
            // Recomputes the duration with whatever speeds the clamping left in place.
            SyncTimeDuration();
        }
    };

    /**
     * Handles taps and long presses of every button by view id. Long presses return true, so a
     * long press does not also fire the tap.
     */
    class ButtonListenner implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            switch (view.getId()) {
                case R.id.slider_tilt_setabtn:
                    if (ISTILT) {
                        // A long press on A stores the current tilt position as TiltMin, whatever
                        // its value relative to TiltMax.
                        TiltMin = CurrentTiltPosition;
                        if (!SetTiltA) {
                            SetTiltA = true;
                            TILTAFLAG.setAlpha(1);
                        }
                        tiltAToValue = CurrentTiltPosition;
                        // The flag rotates about its bottom center, pivot (0.5, 1.0), from its
                        // last stored angle to the new one; moving from 0 to position 50 turns it
                        // from 0 to 45 degrees over 500 ms.
                        RotateAnimation TiltFlagRotate = new RotateAnimation((tiltAFromValue / 400) * 360, (tiltAToValue / 400) * 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
                        TiltFlagRotate.setDuration(500);
                        TiltFlagRotate.setFillAfter(true);
                        TILTAFLAG.startAnimation(TiltFlagRotate);
                        // Keeps the end value, so the next store animates the flag from here.
                        tiltAFromValue = tiltAToValue;
                        // The arc is drawn only once B exists. It starts at B's angle and sweeps
                        // back by the range, so A 50 and B 150 give a start of 135 degrees and an
                        // arc of -90.
                        if (SetTiltB) {
                            if (TiltMin < TiltMax) {
                                CIRCLE.setStartposition((TiltMax / 400) * 360);
                                CIRCLE.setArc(-((TiltMax - TiltMin) / 400) * 360);
                            } else {
                                CIRCLE.setStartposition((TiltMax / 400) * 360);
                                CIRCLE.setArc(-((TiltMax - TiltMin) / 400) * 360);
                            }
                        }


                    } else {
                        // A long press on A on the slider tab stores the current slider position
                        // as SliderMin.
                        SliderMin = CurrentSliderPosition;
                        ConstraintLayout.LayoutParams linearParams = (ConstraintLayout.LayoutParams) SliderContentView.getLayoutParams();
                        // The range highlight is inset by the track fractions outside A and B:
                        // LENGTH 1000, width 800, SliderMin 250 and SliderMax 1000 give a left
                        // margin of 200 px and a right margin of 0.
                        linearParams.setMargins((int) ((SliderMin / LENGTH) * width), 0, (int) (((LENGTH - SliderMax) / LENGTH) * width), 0);
                        SliderContentView.setLayoutParams(linearParams);
                        TranslateAnimation animation = new TranslateAnimation(
                                AFROMVALUE, (CurrentSliderPosition / LENGTH) * width, 0, 0);
                        animation.setDuration(500);
                        SLIDERAFLAG.startAnimation(animation);
                        animation.setFillAfter(true);
                        // Stored from SliderMin, which equals CurrentSliderPosition here, so the
                        // next A move starts where this one ends.
                        AFROMVALUE = (SliderMin / LENGTH) * width;
                    }
                    // The stored point changes the range, so the duration is recomputed.
                    SyncTimeDuration();

                    vibrator.vibrate(200);
                    // Both distance labels are refreshed whichever axis changed; the slider range
                    // shows two decimals in mm.
                    String vauleA = String.format(Locale.getDefault(), "%.2f°", Math.abs(TiltMax - TiltMin) / 400 * 360);
                    TiltDistance.setText(vauleA);
                    vauleA = String.format(Locale.getDefault(), "%.2fmm", Math.abs(SliderMax - SliderMin));
                    SliderDistance.setText(vauleA);
                    break;
                case R.id.slider_tilt_setbbtn:
                    if (ISTILT) {
                        // A long press on B stores the current tilt position as TiltMax.
                        TiltMax = CurrentTiltPosition;
                        if (!SetTiltB) {
                            SetTiltB = true;
                            TILTBFLAG.setAlpha(1);
                        }
                        tiltBToValue = CurrentTiltPosition;
                        // Same bottom-center rotation as the A flag, using the B flag's own from
                        // and to pair.
                        RotateAnimation TiltFlagRotate = new RotateAnimation((tiltBFromValue / 400) * 360, (tiltBToValue / 400) * 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
                        TiltFlagRotate.setDuration(500);
                        TiltFlagRotate.setFillAfter(true);
                        TILTBFLAG.startAnimation(TiltFlagRotate);
                        tiltBFromValue = tiltBToValue;
                        // Once A exists the arc starts at A's angle and sweeps by B minus A: A 50
                        // and B 150 give 45 degrees and an arc of 90, while A 150 and B 50 give
                        // 135 and -90.
                        if (SetTiltA) {
                            if (TiltMin < TiltMax) {
                                CIRCLE.setStartposition((TiltMin / 400) * 360);
                                CIRCLE.setArc(((TiltMax - TiltMin) / 400) * 360);
                            } else {
                                CIRCLE.setStartposition((TiltMin / 400) * 360);
                                CIRCLE.setArc(((TiltMax - TiltMin) / 400) * 360);
                            }
                        }
                    } else {
                        // A long press on B on the slider tab stores the current slider position
                        // as SliderMax.
                        SliderMax = CurrentSliderPosition;
                        ConstraintLayout.LayoutParams linearParams1 = (ConstraintLayout.LayoutParams) SliderContentView.getLayoutParams();
                        linearParams1.setMargins((int) ((SliderMin / LENGTH) * width), 0, (int) (((LENGTH - SliderMax) / LENGTH) * width), 0);
                        SliderContentView.setLayoutParams(linearParams1);
                        TranslateAnimation animation = new TranslateAnimation(
                                BFROMVALUE, -((LENGTH - CurrentSliderPosition) / LENGTH) * width, 0, 0);
                        animation.setDuration(500);
                        SLIDERBFLAG.startAnimation(animation);
                        animation.setFillAfter(true);
                        // Stored from SliderMax, the same position, as the start for the next B
                        // move.
                        BFROMVALUE = -((LENGTH - SliderMax) / LENGTH) * width;
                    }

                    SyncTimeDuration();
                    vibrator.vibrate(200);
                    String valueB = String.format(Locale.getDefault(), "%.2f°", Math.abs(TiltMax - TiltMin) / 400 * 360);
                    TiltDistance.setText(valueB);
                    valueB = String.format(Locale.getDefault(), "%.2fmm", Math.abs(SliderMax - SliderMin));
                    SliderDistance.setText(valueB);

                    break;
                case R.id.slider_tilt_loopbtn:
                    // A long press on the loop button starts the A-B loop. It first makes a
                    // coordinated move to A; the governing axis's arrival then sends the loop
                    // command and sets LOOP. Unlike the taps, it runs even while BUSY.
                    CONTROL = false;
                    ABLOOP = true;
                    // The eased per-axis accelerations are sent before the planner thread sends
                    // its ratio-adjusted values.
                    SyncACCeasineasout();
                    // Planning and the BLE writes run on a new worker thread for each press.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            // Compares each axis's travel time to A at user speed. The axis with
                            // the strictly longer time keeps its speed. A tie, including both axes
                            // already at A, takes the tilt branch.
                            if ((Math.abs(SliderMin - CurrentSliderPosition)) / SLIDERSPEED > (Math.abs(TiltMin - CurrentTiltPosition) / TILTSPEED)) {
                                sliderspeed = SLIDERSPEED;
                                // The tilt speed is scaled so both axes arrive together: a slider
                                // 300 away at 600 takes 0.5, so a tilt 50 away gets 50 / 0.5 =
                                // 100.
                                tiltspeed = Math.abs(TiltMin - CurrentTiltPosition) / (Math.abs(SliderMin - CurrentSliderPosition) / SLIDERSPEED);
                                String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                                // The tilt acceleration is divided by the same speed ratio, so
                                // both ramps take the same time: 600 / 100 = 6, so the tilt gets
                                // SLIDERACC / 6. If the tilt is already at A, its speed and
                                // acceleration both come out as 0.
                                String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / tiltspeed));
                                byte[] cmdA = accvalueA.getBytes();
                                byte[] cmdB = accvalueB.getBytes();
                                BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                });
                                BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                });
                                // Each device gets a G1 to A with its planned speed as the F
                                // value.
                                String CMDSA = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMin, sliderspeed);
                                String CMDSB = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMin, tiltspeed);
                                byte[] CMDA = CMDSA.getBytes();
                                byte[] CMDB = CMDSB.getBytes();
                                BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }

                                });
                                BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }

                                });
                                // Marks the slider as the axis whose "q:" and "arv" reports drive
                                // BUSY and the next step.
                                ARVTYPE = "SLIDER";
                            } else {
                                tiltspeed = TILTSPEED;
                                sliderspeed = TiltMin == CurrentTiltPosition ? SLIDERSPEED : Math.abs(SliderMin - CurrentSliderPosition) / (Math.abs(TiltMin - CurrentTiltPosition) / tiltspeed);
                                String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
                                // The slider acceleration scales the other way round: TILTSPEED
                                // 200 and sliderspeed 400 give TILTACC / 0.5, twice the tilt
                                // value, so the faster axis ramps in the same time.
                                String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", TILTACC / (tiltspeed / sliderspeed));
                                byte[] cmdA = accvalueA.getBytes();
                                byte[] cmdB = accvalueB.getBytes();
                                BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                });
                                BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                });
                                String CMDSA = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMin, sliderspeed);
                                String CMDSB = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMin, tiltspeed);
                                byte[] CMDA = CMDSA.getBytes();
                                byte[] CMDB = CMDSB.getBytes();
                                BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                });
                                BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                });
                                // The tilt governs, so the pan device's reports drive BUSY and the
                                // loop start.
                                ARVTYPE = "PAN";
                            }
                        }
                    }.start();
                    // The loop long press ends with a 300 ms buzz, longer than the 200 ms of the
                    // store presses.
                    vibrator.vibrate(300);
                    break;
                default:
                    break;
            }
            // Returns true for every view, including ids that have no case.
            return true;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.slider_tilt_setabtn:
                    // A tap on A while a move is running only shows the wait toast.
                    if (BUSY) {
                        toast.show();
                    } else {
                        //同步参数
                        SyncACCeasineasout();
                        // The move is planned on a worker thread, which reads the speeds and the
                        // stored A at the moment it runs.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // CONTROL is cleared so that position reports update the jog
                                // targets again.
                                CONTROL = false;
                                // Same time comparison as the loop long press: a slider 100 from A
                                // at 500 takes 0.2 and a tilt 80 from A at 200 takes 0.4, so the
                                // tilt governs and the slider runs at 100 / 0.4 = 250.
                                if (Math.abs(SliderMin - CurrentSliderPosition) / SLIDERSPEED > Math.abs(TiltMin - CurrentTiltPosition) / TILTSPEED) {
                                    sliderspeed = SLIDERSPEED;
                                    tiltspeed = Math.abs(TiltMin - CurrentTiltPosition) / (Math.abs(SliderMin - CurrentSliderPosition) / SLIDERSPEED);
                                    String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                                    String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / tiltspeed));
                                    byte[] cmdA = accvalueA.getBytes();
                                    byte[] cmdB = accvalueB.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    // A tap on A sets no chaining flag, so the governing axis's
                                    // arrival just clears BUSY.
                                    String CMDSA = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMin, sliderspeed);
                                    String CMDSB = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMin, tiltspeed);
                                    byte[] CMDA = CMDSA.getBytes();
                                    byte[] CMDB = CMDSB.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    ARVTYPE = "SLIDER";
                                } else {
                                    tiltspeed = TILTSPEED;
                                    // With both axes already at A the ratio would be 0/0 (NaN), so
                                    // the slider keeps its own speed.
                                    sliderspeed = TiltMin == CurrentTiltPosition ? SLIDERSPEED : Math.abs(SliderMin - CurrentSliderPosition) / (Math.abs(TiltMin - CurrentTiltPosition) / tiltspeed);
                                    String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
                                    String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", TILTACC / (tiltspeed / sliderspeed));
                                    byte[] cmdA = accvalueA.getBytes();
                                    byte[] cmdB = accvalueB.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    String CMDSA = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMin, sliderspeed);
                                    String CMDSB = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMin, tiltspeed);
                                    byte[] CMDA = CMDSA.getBytes();
                                    byte[] CMDB = CMDSB.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    ARVTYPE = "PAN";
                                }
                            }
                        }.start();
                    }
                    break;
                // A tap on B mirrors a tap on A, with SliderMax and TiltMax as the targets.
                case R.id.slider_tilt_setbbtn:
                    if (BUSY) {
                        toast.show();
                    } else {
                        SyncACCeasineasout();
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                CONTROL = false;
                                // For example a slider 400 from B at 800 takes 0.5 and a tilt 30
                                // from B at 240 takes 0.125, so the slider governs and the tilt
                                // runs at 30 / 0.5 = 60.
                                if (Math.abs(SliderMax - CurrentSliderPosition) / SLIDERSPEED > Math.abs(TiltMax - CurrentTiltPosition) / TILTSPEED) {
                                    sliderspeed = SLIDERSPEED;
                                    tiltspeed = Math.abs(TiltMax - CurrentTiltPosition) / (Math.abs(SliderMax - CurrentSliderPosition) / SLIDERSPEED);
                                    String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                                    // With the figures above the tilt acceleration becomes
                                    // SLIDERACC * 60 / 800.
                                    String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / tiltspeed));
                                    byte[] cmdA = accvalueA.getBytes();
                                    byte[] cmdB = accvalueB.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    String CMDSA = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMax, sliderspeed);
                                    String CMDSB = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMax, tiltspeed);
                                    byte[] CMDA = CMDSA.getBytes();
                                    byte[] CMDB = CMDSB.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    ARVTYPE = "SLIDER";
                                } else {
                                    tiltspeed = TILTSPEED;
                                    // The guard fires only when both axes are already at B: a zero
                                    // tilt time reaches this branch only if the slider time is
                                    // zero as well.
                                    sliderspeed = TiltMax == CurrentTiltPosition ? SLIDERSPEED : Math.abs(SliderMax - CurrentSliderPosition) / (Math.abs(TiltMax - CurrentTiltPosition) / tiltspeed);
                                    String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
                                    String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", TILTACC / (tiltspeed / sliderspeed));
                                    byte[] cmdA = accvalueA.getBytes();
                                    byte[] cmdB = accvalueB.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    String CMDSA = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMax, sliderspeed);
                                    String CMDSB = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMax, tiltspeed);
                                    byte[] CMDA = CMDSA.getBytes();
                                    byte[] CMDB = CMDSB.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    ARVTYPE = "PAN";
                                }
                            }
                        }.start();
                    }
                    break;
                case R.id.slider_tilt_timelapsebtn:
                    // Sends the fixed M204T100 to both motion devices before opening the timelapse
                    // screen.
                    SyncACC();
                    //跳转
                    Intent intent4 = new Intent(SliderAndTitleActivity.this, Timelapse.class);
                    Bundle timelapsdatas = new Bundle();
                    // Half the max speeds, the same as this screen's starting speed, whatever the
                    // speed bar now shows.
                    timelapsdatas.putFloat("SLIDERSPEED", SLIDERSPEEDMAX / 2);
                    timelapsdatas.putFloat("TILTSPEED", TILTSPEEDMAX / 2);

                    timelapsdatas.putFloat("SliderMIN", SliderMin);
                    timelapsdatas.putFloat("SliderMAX", SliderMax);
                    timelapsdatas.putFloat("TiltMIN", TiltMin);
                    timelapsdatas.putFloat("TiltMAX", TiltMax);
                    // Only the exact strings "slider" and "SLIDER" map to a SPORTMODEL; any other
                    // model leaves the key out.
                    if (SLIDERMODEL.equals("slider")) {
                        timelapsdatas.putString("SPORTMODEL", "sliderandtilt");
                    }
                    if (SLIDERMODEL.equals("SLIDER")) {
                        timelapsdatas.putString("SPORTMODEL", "SLIDERANDTILT");
                    }

                    timelapsdatas.putFloat("CurrentSliderPosition", CurrentSliderPosition);
                    timelapsdatas.putFloat("CurrentTiltPosition", CurrentTiltPosition);

                    // Compares travel times at half max speed, computed as range / max * 2. The
                    // longer axis keeps half its max and the other is scaled to finish with it:
                    // slider range 500 with max 1000 gives 1.0 and tilt range 100 with max 400
                    // gives 0.5, so SliderSpeed is 500 and TiltSpeed is 100 / 1.0 = 100.
                    if ((Math.abs(SliderMax - SliderMin) / SLIDERSPEEDMAX) * 2 > (Math.abs(TiltMax - TiltMin) / TILTSPEEDMAX) * 2) {
                        timelapsdatas.putFloat("SliderSpeed", SLIDERSPEEDMAX / 2);
                        timelapsdatas.putFloat("TiltSpeed", Math.abs(TiltMax - TiltMin) / ((Math.abs(SliderMax - SliderMin) / SLIDERSPEEDMAX) * 2));
                    } else {
                        timelapsdatas.putFloat("SliderSpeed", Math.abs(SliderMax - SliderMin) / ((Math.abs(TiltMax - TiltMin) / TILTSPEEDMAX) * 2));
                        timelapsdatas.putFloat("TiltSpeed", TILTSPEEDMAX / 2);
                    }
                    intent4.putExtras(timelapsdatas);
                    startActivity(intent4);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;

                case R.id.slider_tilt_stopmotionbtn:
                    SyncACC();
                    Intent intent3 = new Intent(SliderAndTitleActivity.this, Stopmotion.class);
                    Bundle stopmotiondatas = new Bundle();
                    // The key names differ from the timelapse bundle: SLIDERMIN, SLIDERMAX,
                    // TILTMIN and TILTMAX here, against SliderMIN, SliderMAX, TiltMIN and TiltMAX
                    // there.
                    stopmotiondatas.putFloat("SLIDERSPEED", SLIDERSPEEDMAX / 2);
                    stopmotiondatas.putFloat("SLIDERMIN", SliderMin);
                    stopmotiondatas.putFloat("SLIDERMAX", SliderMax);

                    stopmotiondatas.putFloat("TILTSPEED", TILTSPEEDMAX / 2);
                    stopmotiondatas.putFloat("TILTMIN", TiltMin);
                    stopmotiondatas.putFloat("TILTMAX", TiltMax);

                    if (SLIDERMODEL.equals("slider")) {
                        stopmotiondatas.putString("SPORTMODEL", "sliderandtilt");
                    }
                    if (SLIDERMODEL.equals("SLIDER")) {
                        stopmotiondatas.putString("SPORTMODEL", "SLIDERANDTILT");
                    }
                    stopmotiondatas.putFloat("CurrentSliderPosition", CurrentSliderPosition);
                    stopmotiondatas.putFloat("CurrentTiltPosition", CurrentTiltPosition);
                    // Same speed split as for the timelapse screen; the tilt governs on a tie.
                    if ((Math.abs(SliderMax - SliderMin) / SLIDERSPEEDMAX) * 2 > (Math.abs(TiltMax - TiltMin) / TILTSPEEDMAX) * 2) {
                        stopmotiondatas.putFloat("SliderSpeed", SLIDERSPEEDMAX / 2);
                        stopmotiondatas.putFloat("TiltSpeed", Math.abs(TiltMax - TiltMin) / ((Math.abs(SliderMax - SliderMin) / SLIDERSPEEDMAX) * 2));
                    } else {
                        stopmotiondatas.putFloat("SliderSpeed", Math.abs(SliderMax - SliderMin) / ((Math.abs(TiltMax - TiltMin) / TILTSPEEDMAX) * 2));
                        stopmotiondatas.putFloat("TiltSpeed", TILTSPEEDMAX / 2);
                    }
                    intent3.putExtras(stopmotiondatas);

                    startActivity(intent3);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;

                case R.id.slider_tilt_keyframebtn:
                    // Key frame only shows a testing toast. This local toast shadows the shared
                    // busy toast within this case.
                    Toast toast = Toast.makeText(getApplicationContext(), "测试中...", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                case R.id.slider_tilt_loopbtn:
                    // While BUSY the loop tap stops the run. SINGLE and LOOP are cleared first so
                    // a later arrival does not chain another leg, then M410 goes to both motion
                    // devices.
                    if (BUSY) {
                        if (LOOP) {
                            LOOP = false;
                        }
                        if (SINGLE) {
                            SINGLE = false;
                        }
                        String cmd = "M410\r\n";
                        byte[] command = cmd.getBytes();
                        //发送消息
                        BleManager.getInstance().write(
                                DeviceInfo.getSliderDevice(),
                                UUID_SERVER,
                                UUID_WRITE,
                                command,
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
                                command,
                                new BleWriteCallback() {

                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }


                                });
                        // The button stays disabled for 2 s after a stop, without blocking the
                        // main thread.
                        view.setEnabled(false);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setEnabled(true);
                            }
                        }, 2000);

                    } else {
                        // An idle tap starts a single run: a coordinated move to A, followed by
                        // the A-to-B leg that the arrival handler starts because SINGLE is set.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // For example a slider at 0 with A at 200 and speed 400 takes 0.5,
                                // and a tilt 20 from A at speed 200 takes 0.1, so the slider
                                // governs and the tilt runs at 20 / 0.5 = 40.
                                if ((Math.abs(SliderMin - CurrentSliderPosition)) / SLIDERSPEED > (Math.abs(TiltMin - CurrentTiltPosition) / TILTSPEED)) {
                                    sliderspeed = SLIDERSPEED;
                                    tiltspeed = Math.abs(TiltMin - CurrentTiltPosition) / (Math.abs(SliderMin - CurrentSliderPosition) / SLIDERSPEED);
                                    String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                                    String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / tiltspeed));
                                    byte[] cmdA = accvalueA.getBytes();
                                    byte[] cmdB = accvalueB.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    String CMDSA = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMin, sliderspeed);
                                    String CMDSB = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMin, tiltspeed);
                                    byte[] CMDA = CMDSA.getBytes();
                                    byte[] CMDB = CMDSB.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }

                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }

                                    });
                                    ARVTYPE = "SLIDER";
                                } else {
                                    tiltspeed = TILTSPEED;
                                    sliderspeed = TiltMin == CurrentTiltPosition ? SLIDERSPEED : Math.abs(SliderMin - CurrentSliderPosition) / (Math.abs(TiltMin - CurrentTiltPosition) / tiltspeed);
                                    String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
                                    String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", TILTACC / (tiltspeed / sliderspeed));
                                    byte[] cmdA = accvalueA.getBytes();
                                    byte[] cmdB = accvalueB.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    String CMDSA = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMin, sliderspeed);
                                    String CMDSB = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMin, tiltspeed);
                                    byte[] CMDA = CMDSA.getBytes();
                                    byte[] CMDB = CMDSB.getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }

                                    });
                                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                    ARVTYPE = "PAN";
                                }
                            }
                        }.start();
                        // SINGLE is set on the main thread after the worker starts. The next
                        // arrival report of the governing axis is taken as reaching A.
                        CONTROL = false;
                        SINGLE = true;
                    }
                    break;

                case R.id.slider_tilt_homeBtn:
                    // G28X goes to the slider device only.
                    String cmd = "G28X\r\n";
                    byte[] command = cmd.getBytes();
                    //发送消息
                    BleManager.getInstance().write(
                            DeviceInfo.getSliderDevice(),
                            UUID_SERVER,
                            UUID_WRITE,
                            command,
                            new BleWriteCallback() {

                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                }

                                @Override
                                public void onWriteFailure(BleException exception) {

                                }


                            });
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item returns true, and only the up button acts. It stops scanning, destroys
        // the BLE manager, returns to the search screen with the reverse slide and finishes this
        // activity.
        switch (item.getItemId()) {
            //Back to Main
            case android.R.id.home:
                BleManager.getInstance().cancelScan();
                BleManager.getInstance().destroy();
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                break;
        }
        return true;
    }


    /**
     * 俯仰轴状态接收器
     */
    public class TiltReceiver extends BroadcastReceiver {
        /**
         * Handles "pan" broadcasts. Each extra is checked on its own, so one intent can carry a
         * position, a done, an arrival and a "q:" report together.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "pan")) {
                // A position report moves the tilt icon and, unless the joystick is held, the jog
                // target.
                if (intent.getStringExtra("panposition") != null) {
                    String position = intent.getStringExtra("panposition");
                    CurrentTiltPosition = Float.parseFloat(position);
                    RToValue = CurrentTiltPosition;
                    // The rotation runs from RFromValue to the new position, and RFromValue is
                    // then moved up so the next report starts from here.
                    CreateRotatorAnimation();
                    TiltCamera.startAnimation(AnimationP);
                    RFromValue = RToValue;
                    if (!CONTROL) {
                        TiltValue = CurrentTiltPosition;
                    }

                }
                // A done report ends any loop and, if a move was running, resets the run icon and
                // re-enables the speed controls. It does not check ARVTYPE.
                if (intent.getStringExtra("Dn") != null) {
                    if (LOOP) {
                        LOOP = false;
                    }
                    if (BUSY) {
                        LoopBtn.setBackgroundResource(R.drawable.start);
                        BUSY = false;
                        speedSeekbar.setEnabled(true);
                        accSeekbar.setEnabled(true);
                        speedEdit.setEnabled(true);
                    }
                }


                if (intent.getStringExtra("arv") != null) {
                    // An arrival clears BUSY only for a plain move that the pan device governs.
                    // When a chaining flag is set, BUSY stays true through the next step.
                    if (BUSY && !SINGLE && !LOOP && !ABLOOP) {
                        if (ARVTYPE.equals("PAN")) {
                            LoopBtn.setBackgroundResource(R.drawable.start);
                            BUSY = false;
                            speedSeekbar.setEnabled(true);
                            accSeekbar.setEnabled(true);
                            speedEdit.setEnabled(true);


                        }
                    }
                    // Reaching A in a single run: the worker starts the A-to-B leg with speeds
                    // split over the stored range, and SINGLE is cleared so the arrival at B
                    // clears BUSY.
                    if (SINGLE) {
                        if (ARVTYPE.equals("PAN")) {
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    CONTROL = false;
                                    // The ratio uses the full A-B range, not the distance from the
                                    // current position: a slider range 600 at 300 takes 2.0 and a
                                    // tilt range 90 at 60 takes 1.5, so the tilt runs at 90 / 2.0
                                    // = 45.
                                    if (Math.abs(SliderMax - SliderMin) / SLIDERSPEED > Math.abs(TiltMax - TiltMin) / TILTSPEED) {
                                        sliderspeed = SLIDERSPEED;
                                        tiltspeed = Math.abs(TiltMax - TiltMin) / (Math.abs(SliderMax - SliderMin) / SLIDERSPEED);
                                        String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                                        String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / tiltspeed));
                                        byte[] cmdA = accvalueA.getBytes();
                                        byte[] cmdB = accvalueB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        String CMDSA = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMax, sliderspeed);
                                        String CMDSB = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMax, tiltspeed);
                                        byte[] CMDA = CMDSA.getBytes();
                                        byte[] CMDB = CMDSB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        ARVTYPE = "SLIDER";
                                    } else {
                                        tiltspeed = TILTSPEED;
                                        // Tilt governs: a slider range 200 at 400 takes 0.5 and a
                                        // tilt range 120 at 120 takes 1.0, so the slider runs at
                                        // 200.
                                        sliderspeed = Math.abs(SliderMax - SliderMin) / (Math.abs(TiltMax - TiltMin) / tiltspeed);
                                        String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
                                        String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", TILTACC / (tiltspeed / sliderspeed));
                                        byte[] cmdA = accvalueA.getBytes();
                                        byte[] cmdB = accvalueB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        String CMDSA = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMax, sliderspeed);
                                        String CMDSB = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMax, tiltspeed);
                                        byte[] CMDA = CMDSA.getBytes();
                                        byte[] CMDB = CMDSB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        ARVTYPE = "PAN";
                                    }
                                }
                            }.start();
                            // SINGLE is cleared on the main thread right after the worker starts,
                            // before its writes go out.
                            SINGLE = false;
                        }
                    }
                    //ABLOOP
                    if (ABLOOP) {
                        // Reaching A before a loop. ABLOOP is cleared at once so a repeated
                        // arrival cannot start a second loop, and LOOP is set so later arrivals
                        // leave BUSY alone.
                        if (ARVTYPE.equals("PAN")) {
                            ABLOOP = false;
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    CONTROL = false;
                                    if (Math.abs(SliderMax - SliderMin) / SLIDERSPEED > Math.abs(TiltMax - TiltMin) / TILTSPEED) {
                                        sliderspeed = SLIDERSPEED;
                                        tiltspeed = Math.abs(TiltMax - TiltMin) / (Math.abs(SliderMax - SliderMin) / SLIDERSPEED);
                                        String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                                        String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / tiltspeed));
                                        byte[] cmdA = accvalueA.getBytes();
                                        byte[] cmdB = accvalueB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        // The loop command carries each axis's planned speed as F
                                        // and its two ends as S (A) and K (B), with P50 sent as
                                        // is. sliderspeed 300, A 100 and B 700 give
                                        // "G97P50F300.00S100.00K700.00".
                                        String CMDSA = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", sliderspeed, SliderMin, SliderMax);
                                        String CMDSB = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", tiltspeed, TiltMin, TiltMax);
                                        byte[] CMDA = CMDSA.getBytes();
                                        byte[] CMDB = CMDSB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }

                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }

                                        });
                                        ARVTYPE = "SLIDER";
                                    } else {
                                        tiltspeed = TILTSPEED;
                                        sliderspeed = Math.abs(SliderMax - SliderMin) / (Math.abs(TiltMax - TiltMin) / tiltspeed);
                                        String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
                                        String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", TILTACC / (tiltspeed / sliderspeed));
                                        byte[] cmdA = accvalueA.getBytes();
                                        byte[] cmdB = accvalueB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        String CMDSA = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", sliderspeed, SliderMin, SliderMax);
                                        String CMDSB = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", tiltspeed, TiltMin, TiltMax);
                                        byte[] CMDA = CMDSA.getBytes();
                                        byte[] CMDB = CMDSB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }

                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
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
                            // LOOP stays true until a done report or a stop tap clears it.
                            LOOP = true;
                        }
                    }
                }
                // A "q:" report carries a tilt position. When it comes from the governing axis
                // while idle, it marks the move as running, switches the icon to go and locks the
                // speed controls.
                if (intent.getStringExtra("q:") != null) {
                    System.out.println("qqqqqqqq");
                    if (!BUSY) {
                        if (ARVTYPE.equals("PAN")) {
                            LoopBtn.setBackgroundResource(R.drawable.go);
                            BUSY = true;
                            speedSeekbar.setEnabled(false);
                            accSeekbar.setEnabled(false);
                            speedEdit.setEnabled(false);
                        }
                    }

                    String position = intent.getStringExtra("q:");
                    // Parsed the same way as panposition, so the icon and the jog target follow
                    // these reports as well.
                    CurrentTiltPosition = Float.parseFloat(position);
                    RToValue = CurrentTiltPosition;
                    CreateRotatorAnimation();
                    TiltCamera.startAnimation(AnimationP);
                    RFromValue = RToValue;
                    // As with position reports, the jog target keeps its value while the joystick is held.
                    if (!CONTROL) {
                        TiltValue = CurrentTiltPosition;
                    }
                }

            }
        }
    }

    /**
     * 滑轨状态
     */
    public class SliderReceiver extends BroadcastReceiver {
        /**
         * Handles "slider" broadcasts the same way the tilt receiver handles "pan", with ARVTYPE
         * "SLIDER" deciding which reports drive BUSY and the chaining.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "slider")) {

                if (intent.getStringExtra("sliderposition") != null) {
                    String position = intent.getStringExtra("sliderposition");
                    // CreateAnimation maps the new position to pixels and advances FROMVALUE
                    // before the animation starts.
                    CurrentSliderPosition = Float.parseFloat(position);
                    CreateAnimation();
                    SliderCamera.startAnimation(AnimationS);
                    if (!CONTROL) {
                        SliderValue = CurrentSliderPosition;
                    }
                }
                // A done report from either device clears BUSY and LOOP, whichever axis governs.
                if (intent.getStringExtra("Dn") != null) {
                    if (LOOP) {
                        LOOP = false;
                    }
                    if (BUSY) {
                        LoopBtn.setBackgroundResource(R.drawable.start);
                        BUSY = false;
                        speedSeekbar.setEnabled(true);
                        accSeekbar.setEnabled(true);
                        speedEdit.setEnabled(true);
                    }
                }

                if (intent.getStringExtra("q:") != null) {
                    if (!BUSY) {
                        if (ARVTYPE.equals("SLIDER")) {
                            LoopBtn.setBackgroundResource(R.drawable.go);
                            BUSY = true;
                            speedSeekbar.setEnabled(false);
                            accSeekbar.setEnabled(false);
                            speedEdit.setEnabled(false);
                        }
                    }

                    String position = intent.getStringExtra("q:");
                    CurrentSliderPosition = Float.parseFloat(position);
                    CreateAnimation();
                    FROMVALUE = (CurrentSliderPosition / LENGTH) * width;
                    SliderCamera.startAnimation(AnimationS);
                    AnimationS.setFillAfter(true);
                    if (!CONTROL) {
                        SliderValue = CurrentSliderPosition;
                    }
                }
                if (intent.getStringExtra("arv") != null) {
                    System.out.println("轨道到达");
                    // A plain move governed by the slider: its arrival frees the controls and
                    // restores the start icon.
                    if (BUSY && !SINGLE && !LOOP && !ABLOOP) {
                        if (ARVTYPE.equals("SLIDER")) {
                            LoopBtn.setBackgroundResource(R.drawable.start);
                            BUSY = false;
                            speedSeekbar.setEnabled(true);
                            accSeekbar.setEnabled(true);
                            speedEdit.setEnabled(true);
                        }
                    }

                    // A single run at A with the slider governing: the second leg, to B, is
                    // planned here.
                    if (SINGLE) {
                        if (ARVTYPE.equals("SLIDER")) {
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    CONTROL = false;
                                    // For example a slider range 800 at 400 takes 2.0 and a tilt
                                    // range 40 at 100 takes 0.4, so the slider governs and the
                                    // tilt runs at 40 / 2.0 = 20.
                                    if (Math.abs(SliderMax - SliderMin) / SLIDERSPEED > Math.abs(TiltMax - TiltMin) / TILTSPEED) {
                                        sliderspeed = SLIDERSPEED;
                                        tiltspeed = Math.abs(TiltMax - TiltMin) / (Math.abs(SliderMax - SliderMin) / SLIDERSPEED);
                                        String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                                        String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / tiltspeed));
                                        byte[] cmdA = accvalueA.getBytes();
                                        byte[] cmdB = accvalueB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        String CMDSA = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMax, sliderspeed);
                                        String CMDSB = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMax, tiltspeed);
                                        byte[] CMDA = CMDSA.getBytes();
                                        byte[] CMDB = CMDSB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }

                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }

                                        });
                                        ARVTYPE = "SLIDER";
                                    } else {
                                        tiltspeed = TILTSPEED;
                                        sliderspeed = Math.abs(SliderMax - SliderMin) / (Math.abs(TiltMax - TiltMin) / tiltspeed);
                                        String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
                                        String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", TILTACC / (tiltspeed / sliderspeed));
                                        byte[] cmdA = accvalueA.getBytes();
                                        byte[] cmdB = accvalueB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        String CMDSA = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMax, sliderspeed);
                                        String CMDSB = String.format(Locale.US, "G1X%.2fF%.2f\r\n", TiltMax, tiltspeed);
                                        byte[] CMDA = CMDSA.getBytes();
                                        byte[] CMDB = CMDSB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        ARVTYPE = "PAN";
                                    }
                                }
                            }.start();
                            // Cleared so the arrival at B takes the plain-move path above.
                            SINGLE = false;
                        }
                    }
                    //ABLOOP
                    if (ABLOOP) {
                        // The loop starts here when the slider governed the move to A.
                        if (ARVTYPE.equals("SLIDER")) {
                            ABLOOP = false;
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    CONTROL = false;
                                    if (Math.abs(SliderMax - SliderMin) / SLIDERSPEED > Math.abs(TiltMax - TiltMin) / TILTSPEED) {
                                        sliderspeed = SLIDERSPEED;
                                        tiltspeed = Math.abs(TiltMax - TiltMin) / (Math.abs(SliderMax - SliderMin) / SLIDERSPEED);
                                        String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC);
                                        String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", SLIDERACC / (sliderspeed / tiltspeed));
                                        byte[] cmdA = accvalueA.getBytes();
                                        byte[] cmdB = accvalueB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        // The slider gets its loop command between SliderMin and
                                        // SliderMax and the pan device between TiltMin and
                                        // TiltMax, each with its own speed, so both reach their
                                        // ends together.
                                        String CMDSA = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", sliderspeed, SliderMin, SliderMax);
                                        String CMDSB = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", tiltspeed, TiltMin, TiltMax);
                                        byte[] CMDA = CMDSA.getBytes();
                                        byte[] CMDB = CMDSB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }

                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }

                                        });
                                        ARVTYPE = "SLIDER";
                                    } else {
                                        tiltspeed = TILTSPEED;
                                        sliderspeed = Math.abs(SliderMax - SliderMin) / (Math.abs(TiltMax - TiltMin) / tiltspeed);
                                        String accvalueB = String.format(Locale.US, "M204T%.2f\r\n", TILTACC);
                                        String accvalueA = String.format(Locale.US, "M204T%.2f\r\n", TILTACC / (tiltspeed / sliderspeed));
                                        byte[] cmdA = accvalueA.getBytes();
                                        byte[] cmdB = accvalueB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, cmdA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, cmdB, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                                        String CMDSA = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", sliderspeed, SliderMin, SliderMax);
                                        String CMDSB = String.format(Locale.US, "G97P50F%.2fS%.2fK%.2f\r\n", tiltspeed, TiltMin, TiltMax);
                                        byte[] CMDA = CMDSA.getBytes();
                                        byte[] CMDB = CMDSB.getBytes();
                                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, CMDA, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }

                                        });
                                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, CMDB, new BleWriteCallback() {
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
                            // Set after the worker starts, so the following arrivals leave BUSY
                            // unchanged while the loop runs.
                            LOOP = true;
                        }
                    }
                }

            }
        }
    }

    /**
     * Asks both motion devices for their positions again when a "reconnected" broadcast arrives
     * that carries a non-null "reconnected" extra.
     */
    public class ReConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "reconnected")) {
                if (intent.getStringExtra("reconnected") != null) {
                    // The replies update the icons and the jog targets through the slider and tilt
                    // receivers' position handling.
                    SyncPosition();
                }
            }
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // The slider and tilt receivers are removed on pause and nulled so onResume registers them
        // again. The reconnect receiver stays registered.
        if (sliderReiver != null) {
            unregisterReceiver(sliderReiver);
            sliderReiver = null;
        }

        if (tiltReceiver != null) {
            unregisterReceiver(tiltReceiver);
            tiltReceiver = null;
        }
        // Analytics session pause, paired with the resume call in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again the receivers removed in onPause; the null checks skip any that are
        // still registered.
        CreateReceiver();
        MobclickAgent.onResume(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The slider and tilt receivers were already removed in onPause, so only the reconnect
        // receiver and the screen listener are released here before the activity leaves the app
        // manager.
        if (reconnectedreceiver != null) {
            unregisterReceiver(reconnectedreceiver);
            reconnectedreceiver = null;
        }
        if (listener != null) {
            listener.unregister();
        }
        ActivManager.getAppManager().finishActivity(this);
    }

}
