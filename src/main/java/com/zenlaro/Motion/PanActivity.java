/*
 * Drives one pan axis of a Bluetooth LE motion device from a single screen and shows its state.
 * Every command is a text line ending in CR LF, written through BleManager to
 * DeviceInfo.getPanDevice(). Positions come back only as "pan" broadcasts, which PanReceiver turns
 * into CurrentPanPosition, the camera icon's rotation and the BUSY/SINGLE/LOOP/ABLOOP run flags. A
 * joystick drives a 50 ms Timer that moves PanValue and streams move targets, while the A/B
 * buttons record PanMin/PanMax and move to them. The speed and acceleration sliders set PANSPEED
 * and PANACC, which later move commands and the duration readout read; positions use 400 units per
 * turn, so a value v is drawn as v / 400 * 360 degrees.
 */
package com.zenlaro.Motion;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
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
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.zenlaro.Tool.Rockerview;
import com.zenlaro.Tool.ScreenListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class PanActivity extends AppCompatActivity {
    /**
     * Every write in this activity goes to this service and the write characteristic below. All
     * write callbacks here are empty, so a mismatch produces no error on screen.
     */
    final String UUID_SERVER = "0000fff0-0000-1000-8000-00805f9b34fb";
    final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

    /**
     * A and B end points in device units. They are static, so they outlive this activity instance
     * and start at 0, which gives a zero range and distance until both are captured. Timelapse and
     * stop-motion receive them through intent extras.
     */
    static float PanMin, PanMax;

    private TextView PANAFLAG, PANBFLAG, acctimeview;
    private Circle CIRCLE;
    private EditText speedEdit;
    private Button SetA, SetB, Timelapse, KeyFrame, StopMotion, LoopBtn;
    private RotateAnimation AnimationP;
    private TranslateAnimation animation;
    /**
     * Last value each A/B flag was rotated to, so the next long press animates from there instead
     * of from zero.
     */
    private float panAFromValue = 0, panAToValue = 0, panBFromValue = 0, panBToValue = 0;
    /**
     * CurrentPanPosition is the last reported position. PANSPEED is in position units per minute,
     * as the per-tick step in starttimer shows. PANSPEEDMAX comes from the launching intent, and
     * PANACC is sent as the M204 value before A, B and loop moves.
     */
    private float CurrentPanPosition, PANSPEED, PANSPEEDMAX, PANACC;
    private SeekBar accSeekbar, speedSeekbar;
    /**
     * Whether A or B has been captured at least once; the arc on CIRCLE is drawn only after the
     * other point has also been set.
     */
    private Boolean SetPanA = false, SetPanB = false;
    private Rockerview panrockerview;
    /**
     * forward/reverse tell the timer task which way to step. CONTROL is true while the joystick is
     * held and stops PanReceiver from overwriting PanValue with reported positions.
     */
    private Boolean forward = false, reverse = false, CONTROL = false;
    /**
     * PanValue is the joystick target streamed by the timer; RFromValue/RToValue are the previous
     * and new positions used to rotate the camera icon.
     */
    private float PanValue, RFromValue, RToValue;
    private TextView DurationTime;
    private TextView Distance;
    private Vibrator vibrator;
    private Toolbar mToolbar;
    private ButtonListener buttonListener;
    private Timer timer;
    private TimerTask timerTask;
    private ScreenListener listener;
    private Toast toast;
    private Handler handler = new Handler(); //删除回调要用此对象
    /**
     * Run-state flags. BUSY follows the device's "q:", "Dn" and "arv" reports. SINGLE marks a
     * pending one-shot A-to-B run, ABLOOP marks a pending looped run, and LOOP is set once the
     * loop command has been sent.
     */
    private Boolean SINGLE = false, LOOP = false, ABLOOP = false, BUSY = false;
    private NumberPickerView PowerPicker;
    /**
     * Labels shown for PowerLevel indexes 0, 1 and 2.
     */
    private String[] powers = new String[]{"I", "II", "III"};
    private Integer PowerLevel;
    private ImageView PanCamera;

    PanReceiver panReceiver;//监听返回
    ReConnectedReceiver reconnectedreceiver;//断开连接又重新连接了




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pan);
        ActivManager.getAppManager().addActivity(this);
        // The translucent status bit is set only on API 19 and later; the tint manager then
        // colours the status bar area with R.color.status.
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status);
        // The launching intent must carry a PANSPEEDMAX float extra; the call assumes getExtras()
        // returns a bundle.
        PANSPEEDMAX = getIntent().getExtras().getFloat("PANSPEEDMAX");

        CreateReceiver();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        buttonListener = new PanActivity.ButtonListener();
        // initView must run before initspeed, because SyncTimeDuration writes into DurationTime,
        // which initView looks up.
        initView();
        initspeed();
    }


    /**
     * Starts at half the maximum speed, matching the slider's initial 50. PANACC is set so that
     * the acceleration term in SyncTimeDuration comes to exactly 1 second. With PANSPEEDMAX 200,
     * PANSPEED is 100 and PANACC is 100/60, about 1.67.
     */
    private void initspeed() {
        PANSPEED = PANSPEEDMAX / 2;
        PANACC = PANSPEED / 60;
        SyncTimeDuration();
    }


    /**
     * Shows the estimated time of one A-to-B move: travel time plus an acceleration term. PanTime
     * is the range divided by units per minute, times 60. Example: range 100, PANSPEED 100 and an
     * acceleration term of 1 gives 60 + 1 = 61.0s. When PanMin equals PanMax, only the
     * acceleration term remains.
     */
    private void SyncTimeDuration() {
        float PanTime = (Math.abs(PanMax - PanMin) / PANSPEED) * 60;
        // Equals the acceleration slider's ACCRATE whenever PANACC was last set from the slider
        // formula, since PANSPEED/60 divided by (PANSPEED/60/ACCRATE) is ACCRATE.
        float AFTEACC = PANSPEED / 60 / PANACC;
        float duration = PanTime + AFTEACC;
        @SuppressLint("DefaultLocale") String Duration = String.format(Locale.getDefault(), "%.1fs", duration);
        DurationTime.setText(Duration);
    }


    /**
     * Looks up views and wires every listener, then sends the position query, the duration text
     * and the initial power level. The speed text watcher refers to speedSeekbar, which is
     * assigned further down; the watcher only fires on later edits, after this method has
     * returned.
     */
    private void initView() {
        listener = new ScreenListener(this);
        // Registers the broadcast receivers again when the user unlocks the screen; CreateReceiver
        // skips any receiver that is already registered.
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
        mToolbar = findViewById(R.id.pantoolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);//是否显示标题


        CIRCLE = findViewById(R.id.pancircleview);
        PanCamera = findViewById(R.id.pan_CameraView);
        PANAFLAG = findViewById(R.id.pan_Aflag);
        // The A/B flags stay invisible until their point is first captured by a long press.
        PANAFLAG.setAlpha(0);
        PANBFLAG = findViewById(R.id.pan_Bflag);
        PANBFLAG.setAlpha(0);

        panrockerview = findViewById(R.id.pan_rockerview);
        // The rocker reports discrete codes rather than an angle. Pressing (3) sends the fixed
        // acceleration and starts the streaming timer. Tilting only flips the direction flags the
        // timer reads. Releasing (0) stops the timer and lets position reports set PanValue again.
        panrockerview.setRockerChangeListener(new Rockerview.RockerChangeListener() {
            @Override
            public void report(float angle) {
                //0自然回中 1正转 -1反转  3上升
                if (angle == 0) {
                    forward = false;
                    reverse = false;
                    // The timer is cancelled on release, so no further joystick targets are
                    // scheduled after the rocker returns to centre.
                    stoptimer();
                    CONTROL = false;
                }
                if (angle == 3) {
                    SyncACC();
                    // CONTROL goes true before the timer starts, so reported positions stop
                    // resetting PanValue while the joystick is held.
                    CONTROL = true;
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
        SetA = findViewById(R.id.pan_seta);
        // A short press moves to a point and a long press captures the current position as that
        // point; the loop button uses the same split between starting a run and starting a loop.
        SetA.setOnLongClickListener(buttonListener);
        SetA.setOnClickListener(buttonListener);
        SetB = findViewById(R.id.pan_setb);
        SetB.setOnLongClickListener(buttonListener);
        SetB.setOnClickListener(buttonListener);

        LoopBtn = findViewById(R.id.pan_loopBtn);
        LoopBtn.setOnLongClickListener(buttonListener);
        LoopBtn.setOnClickListener(buttonListener);

        Timelapse = findViewById(R.id.pan_timelapseBtn);
        Timelapse.setOnClickListener(buttonListener);

        KeyFrame = findViewById(R.id.pan_keyframeBtn);
        KeyFrame.setOnClickListener(buttonListener);

        StopMotion = findViewById(R.id.pan_stopmotionBtn);
        StopMotion.setOnClickListener(buttonListener);

        speedEdit = findViewById(R.id.pan_speedEdit);
        speedEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // delayRun is restarted on every focus change and every edit. The keyboard
                // therefore closes, and the value is checked, only after 3 seconds with no input.
                if (hasWindowFocus()) {
                    speedEdit.setCursorVisible(true);// 再次点击显示光标
                    speedEdit.setSelectAllOnFocus(true);//选中内容 延时三秒取消监听
                    if (delayRun != null) {
                        handler.removeCallbacks(delayRun);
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
                if (speedEdit.getText().toString().length() > 0) {
                    // Keeps the cursor at the end after setText from the slider moves it.
                    speedEdit.setSelection(speedEdit.getText().length());
                    // Values in (0, 100] are applied at once as a percentage of PANSPEEDMAX; for
                    // example, 60 with PANSPEEDMAX 200 gives PANSPEED 120. Other values wait for
                    // delayRun to correct them.
                    float size = Float.valueOf("0" + speedEdit.getText().toString()); // "0" lets a lone "." parse
                    if (size <= 100 && size > 0) {
                        // This runs the slider listener, which writes the number back into this
                        // field and calls this watcher again. The nested setProgress finds the
                        // value unchanged, so the exchange stops there.
                        speedSeekbar.setProgress((int) size);
                        PANSPEED = (size / 100) * PANSPEEDMAX;
                        SyncTimeDuration();
                    }
                }
                if (delayRun != null) {
                    handler.removeCallbacks(delayRun);
                    handler.postDelayed(delayRun, 3000);
                }
            }
        });
        DurationTime = findViewById(R.id.pan_durationtextview);
        acctimeview = findViewById(R.id.pan_accdurationtextview);

        // Created once and reused by the A and B tap handlers when the device is BUSY.
        toast = Toast.makeText(getApplicationContext(), "请稍后", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0); // x y轴偏移量

        speedSeekbar = findViewById(R.id.pan_speedseekbar);
        speedSeekbar.setMax(100);
        // Progress 1..100 is a percentage of PANSPEEDMAX. The listener is attached after
        // setProgress(50), so that initial value does not run it.
        speedSeekbar.setMin(1);
        speedSeekbar.setProgress(50);
        speedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Speed and acceleration are recomputed together, so the acceleration term stays
                // at the slider's ACCRATE. Example: progress 50, PANSPEEDMAX 200 and acceleration
                // progress 50 give PANSPEED 100, ACCRATE 2 and PANACC 100/60/2, about 0.83.
                PANSPEED = progress * PANSPEEDMAX / 100;
                PANACC = (PANSPEED / 60) / (1 + ((float) accSeekbar.getProgress() / 100) * 2);
                @SuppressLint({"DefaultLocale", "LocalSuppress"}) String speedprogress = String.valueOf(progress);
                // Mirrors the slider into the text box, which runs the text watcher once more.
                speedEdit.setText(speedprogress);
                SyncTimeDuration();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        accSeekbar = findViewById(R.id.pan_accSeekBar);
        accSeekbar.setMax(100);
        accSeekbar.setMin(1);
        // Starts at 1, which gives ACCRATE 1.02. The listener is attached afterwards, so
        // acctimeview is first written when the slider moves.
        accSeekbar.setProgress(1);
        accSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Maps progress 1..100 to 1.02..3.0. The result is shown as seconds because
                // SyncTimeDuration's acceleration term equals ACCRATE. Higher progress gives a
                // smaller PANACC; for example, progress 100 divides PANSPEED/60 by 3.
                float ACCRATE = 1 + ((float) progress / 100) * 2;
                PANACC = (PANSPEED / 60) / ACCRATE;
                System.out.println("panacc" + PANACC);
                SyncTimeDuration();
                @SuppressLint("DefaultLocale") String Durationacc = String.format(Locale.getDefault(), "%.1fs", ACCRATE);
                acctimeview.setText(Durationacc);
                SyncTimeDuration();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        PowerPicker = findViewById(R.id.pan_powerlevelpicker);
        Distance = findViewById(R.id.pan_Distance);
        // Range in degrees at 400 units per turn: PanMin 0 and PanMax 100 give 90.00°, and while
        // both are still 0 it shows 0.00°.
        @SuppressLint("DefaultLocale") String Distancerange = String.format(Locale.getDefault(), "%.2f°", Math.abs(PanMax - PanMin) / 400 * 360);
        Distance.setText(Distancerange);
        SyncPosition();
        SyncTimeDuration();
        SyncPowerData();
    }

    /**
     * Sets up the three-step power picker, sends the default level at once, and sends again on
     * each change. The command carries the index plus 600, so indexes 0..2 become
     * M906X600..M906X602. The default index 1 sends M906X601 and shows "II".
     */
    private void SyncPowerData() {
        PowerLevel = 1;
        PowerPicker.setDisplayedValues(powers);
        PowerPicker.setMinValue(0);
        PowerPicker.setMaxValue(powers.length - 1);
        PowerPicker.smoothScrollToValue(PowerLevel);
        PowerPicker.setWrapSelectorWheel(false);

        // Locale.US keeps the number in ASCII digits whatever the device language is.
        String SetPower = String.format(Locale.US, "M906X%d\r\n", PowerLevel + 600);
        byte[] SETPOWER = SetPower.getBytes();
        BleManager.getInstance().write(
                DeviceInfo.getPanDevice(),
                UUID_SERVER,
                UUID_WRITE,
                SETPOWER,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送状态）
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // 发送数据到设备失败
                    }
                });

        PowerPicker.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                // newVal is the picker index 0..2, so it goes through the same +600 offset as the
                // initial write.
                PowerLevel = newVal;
                String SetPower = String.format(Locale.US, "M906X%d\r\n", PowerLevel + 600);
                byte[] SETPOWER = SetPower.getBytes();
                BleManager.getInstance().write(
                        DeviceInfo.getPanDevice(),
                        UUID_SERVER,
                        UUID_WRITE,
                        SETPOWER,
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送状态）
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                // 发送数据到设备失败
                            }
                        });
            }
        });
    }


    /**
     * Sends a fixed acceleration value of 100. It is used for joystick control and before opening
     * the time-lapse and stop-motion screens, where the A/B moves send the slider-based PANACC
     * instead.
     */
    private void SyncACC() {
        String ACC = String.format("M204T100\r\n");
        byte[] SETACC = ACC.getBytes();
        BleManager.getInstance().write(
                DeviceInfo.getPanDevice(),
                UUID_SERVER,
                UUID_WRITE,
                SETACC,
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
     * Runs 3 seconds after the last focus change or edit. It closes the keyboard, leaves the
     * field, and repairs the text: a parsed value outside 0..100 becomes 100, and an empty field
     * becomes 1, both pushed to the slider, whose listener then sets PANSPEED. A "0" is prefixed
     * before parsing so that "." reads as 0.0. A value of 0 passes this check and is left as
     * typed, although the text watcher ignored it.
     */
    private Runnable delayRun = new Runnable() {
        @Override
        public void run() {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(speedEdit.getWindowToken(), 0); //强制隐藏键盘
            speedEdit.clearFocus();
            if (speedEdit.getText().toString().length() > 0) {
                float size = Float.valueOf("0" + speedEdit.getText().toString());
                if (size > 100 || size < 0) {
                    speedSeekbar.setProgress(100);
                    speedEdit.setText("100");
                }
            }
            if (speedEdit.getText().toString().length() <= 0) {
                speedEdit.setText("1");
                speedSeekbar.setProgress(1);
            }
            SyncTimeDuration();
        }

    };


    /**
     * Cancels and drops both objects. A cancelled Timer or TimerTask cannot be scheduled again, so
     * setting them to null lets starttimer build new ones on the next press. Does nothing when no
     * timer exists.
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
     * On the Timer's own thread, starting after 50 ms and every 50 ms after that, moves PanValue
     * by the distance PANSPEED covers in 0.05 s, in the direction the flags give, and sends it as
     * a G0 target with PANSPEED as F. Example: PANSPEED 120 steps 0.1 unit per tick, or 2 units
     * per second. With neither flag set, the same target is sent again each tick.
     */
    private void starttimer() {
        if (timer == null) {
            timer = new Timer();
        }

        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (forward) {
                        // PANSPEED is per minute, so speed * 0.05 / 60 is the travel in one 50 ms
                        // tick.
                        PanValue = (float) (PanValue + ((PANSPEED * 0.05) / 60));
                    }
                    if (reverse) {
                        PanValue = (float) (PanValue - ((PANSPEED * 0.05) / 60));
                    }
                    // Locale.US forces '.' as the decimal separator; a comma from another locale
                    // would change the command text.
                    String GPan = String.format(Locale.US, "G0X%.2fF%.2f\r\n", PanValue, PANSPEED);
                    byte[] PAN = GPan.getBytes();
                    BleManager.getInstance().write(
                            DeviceInfo.getPanDevice(),
                            UUID_SERVER,
                            UUID_WRITE,
                            PAN,
                            new BleWriteCallback() {

                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                }

                                @Override
                                public void onWriteFailure(BleException exception) {

                                }
                            });
                }
            };
        }
        if (timer != null && timerTask != null) {
            timer.schedule(timerTask, 50, 50);
        }
    }


    /**
     * Sends the M114 query and ignores the write result. ReConnectedReceiver calls this again
     * after a reconnect.
     */
    private void SyncPosition() {
        String state = String.format("M114\r\n");
        byte[] STATE = state.getBytes();
        BleManager.getInstance().write(
                DeviceInfo.getPanDevice(),
                UUID_SERVER,
                UUID_WRITE,
                STATE,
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
     * The home arrow stops scanning, tears down BleManager, and returns to SearchActivity. True is
     * returned for every item, so each selection counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {

        //判断是否是我们应该处理的MenuItem
        if (mi.getItemId() == android.R.id.home) {
            BleManager.getInstance().cancelScan();
            BleManager.getInstance().destroy();
            Intent setintent = new Intent(PanActivity.this, SearchActivity.class);
            startActivity(setintent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
        }
        return true;
    }


    private void CreateAnimation() {
    }

    /**
     * Rotates the camera icon from the previous to the newly reported position in 100 ms around
     * its centre. fillAfter keeps the icon at the end angle, which the next call starts from
     * through RFromValue.
     */
    private void CreateRotatorAnimation() {
        // 设置动画
        AnimationP = new RotateAnimation(RFromValue / 400 * 360, RToValue / 400 * 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AnimationP.setDuration(100);// 设置动画持续时间
        AnimationP.setFillAfter(true);
    }

    /**
     * One listener for all buttons, dispatching on view id: taps move to a point or start and stop
     * runs, long presses capture points or start a loop. onTouch returns false, so it would not
     * consume touch events.
     */
    class ButtonListener implements View.OnLongClickListener, View.OnTouchListener, View.OnClickListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }

        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.pan_seta:
                    // Captures A at the last reported position. The flag animation pivots on the
                    // view's bottom centre (0.5, 1) and runs for 500 ms.
                    PanMin = CurrentPanPosition;
                    if (!SetPanA) {
                        SetPanA = true;
                        PANAFLAG.setAlpha(1);
                    }
                    panAToValue = CurrentPanPosition;
                    RotateAnimation rotateAnimatiobn = new RotateAnimation(panAFromValue / 400 * 360, panAToValue / 400 * 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
                    rotateAnimatiobn.setDuration(500);
                    rotateAnimatiobn.setFillAfter(true);
                    PANAFLAG.startAnimation(rotateAnimatiobn);
                    panAFromValue = panAToValue;
                    // In either branch, the arc starts at B's angle less 90 and sweeps by -(PanMax
                    // - PanMin) in degrees. Example: PanMin 0 and PanMax 100 give start 0 and arc
                    // -90. That covers the same span the B handler draws as start -90 and arc 90.
                    if (SetPanB) {
                        if (PanMin < PanMax) {
                            CIRCLE.setStartposition(PanMax / 400 * 360 - 90);
                            CIRCLE.setArc(-((PanMax - PanMin) / 400 * 360));
                        } else {
                            CIRCLE.setStartposition(PanMax / 400 * 360 - 90);
                            CIRCLE.setArc(-((PanMax - PanMin) / 400 * 360));
                        }
                    }
                    SyncTimeDuration();
                    vibrator.vibrate(200);
                    @SuppressLint("DefaultLocale") String Distancerange = String.format(Locale.getDefault(), "%.2f°", Math.abs(PanMax - PanMin) / 400 * 360);
                    Distance.setText(Distancerange);
                    break;
                case R.id.pan_setb:
                    // Captures B the same way; PanMax may end up smaller than PanMin, and the
                    // range and distance use the absolute difference.
                    PanMax = CurrentPanPosition;
                    if (!SetPanB) {
                        SetPanB = true;
                        PANBFLAG.setAlpha(1);
                    }
                    panBToValue = CurrentPanPosition;
                    RotateAnimation rotateAnimatiobn2 = new RotateAnimation(panBFromValue / 400 * 360, panBToValue / 400 * 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
                    rotateAnimatiobn2.setDuration(500);
                    rotateAnimatiobn2.setFillAfter(true);
                    PANBFLAG.startAnimation(rotateAnimatiobn2);
                    panBFromValue = panBToValue;
                    // Draws the arc from A's angle less 90, sweeping by +(PanMax - PanMin) in
                    // degrees, whichever point is larger.
                    if (SetPanA) {
                        if (PanMin < PanMax) {
                            CIRCLE.setStartposition(PanMin / 400 * 360 - 90);
                            CIRCLE.setArc((PanMax - PanMin) / 400 * 360);
                        } else {
                            CIRCLE.setStartposition(PanMin / 400 * 360 - 90);
                            CIRCLE.setArc((PanMax - PanMin) / 400 * 360);
                        }
                    }
                    SyncTimeDuration();
                    vibrator.vibrate(200);
                    @SuppressLint("DefaultLocale") String Distancerange2 = String.format(Locale.getDefault(), "%.2f°", Math.abs(PanMax - PanMin) / 400 * 360);
                    Distance.setText(Distancerange2);
                    break;
                case R.id.pan_loopBtn:
                    // Prepares an A-B loop. ABLOOP is set, the slider acceleration is sent, and
                    // the head is sent to A. The loop command itself is sent by PanReceiver on the
                    // next "arv" report.
                    CONTROL = false;
                    ABLOOP = true;
                    SyncACCeasineasout();
                    String PanMode2 = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, PANSPEED);
                    System.out.println("loop" + PanMode2);
                    byte[] PanMOder2 = PanMode2.getBytes();
                    BleManager.getInstance().write(
                            DeviceInfo.getPanDevice(),
                            UUID_SERVER,
                            UUID_WRITE,
                            PanMOder2,
                            new BleWriteCallback() {

                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                }

                                @Override
                                public void onWriteFailure(BleException exception) {
                                }
                            });
                    vibrator.vibrate(300);
            }
            return true;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pan_loopBtn:
                    // While running, a tap stops the run. All run flags are cleared so the next
                    // "arv" starts nothing, M410 is sent, and the button is disabled for 2
                    // seconds. BUSY itself is cleared only by a later broadcast.
                    if (BUSY) {
                        if (LOOP) {
                            LOOP = false;
                        }
                        if (SINGLE) {
                            SINGLE = false;
                        }
                        ABLOOP = false;
                        String STOP = String.format("M410\r\n");
                        byte[] STOPMotion = STOP.getBytes();
                        BleManager.getInstance().write(
                                DeviceInfo.getPanDevice(),
                                UUID_SERVER,
                                UUID_WRITE,
                                STOPMotion,
                                new BleWriteCallback() {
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
                        // While idle, a tap starts a one-shot run: the move to A is sent now, and
                        // SINGLE makes PanReceiver send the move to B on the next "arv".
                        String GPan = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, PANSPEED);
                        byte[] PAN = GPan.getBytes();
                        BleManager.getInstance().write(
                                DeviceInfo.getPanDevice(),
                                UUID_SERVER,
                                UUID_WRITE,
                                PAN,
                                new BleWriteCallback() {

                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                });
                        CONTROL = false;
                        SINGLE = true;
                        break;
                    }
                    break;
                case R.id.pan_seta:
                    // Moving to A is refused while BUSY. Otherwise the slider acceleration is
                    // sent, and then a separate thread clears CONTROL and sends the G1 move to
                    // PanMin at PANSPEED.
                    if (BUSY) {
                        toast.show();
                    } else {
                        SyncACCeasineasout();
                        Thread ACCEASEINEASEOUTA = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                CONTROL = false;
                                String PanMode = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMin, PANSPEED);
                                System.out.println(PanMode);
                                byte[] PanMOder = PanMode.getBytes();
                                BleManager.getInstance().write(
                                        DeviceInfo.getPanDevice(),
                                        UUID_SERVER,
                                        UUID_WRITE,
                                        PanMOder,
                                        new BleWriteCallback() {

                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {
                                            }
                                        });
                            }
                        };
                        ACCEASEINEASEOUTA.start();
                    }
                    break;
                case R.id.pan_setb:
                    // Same as the A handler, but the move targets PanMax.
                    if (BUSY) {
                        toast.show();
                    } else {
                        SyncACCeasineasout();
                        Thread ACCEASEINEASEOUTB = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                CONTROL = false;
                                String PanMode2 = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMax, PANSPEED);
                                System.out.println(PanMode2);
                                byte[] PanMOder2 = PanMode2.getBytes();
                                BleManager.getInstance().write(
                                        DeviceInfo.getPanDevice(),
                                        UUID_SERVER,
                                        UUID_WRITE,
                                        PanMOder2,
                                        new BleWriteCallback() {

                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        });
                            }
                        };
                        ACCEASEINEASEOUTB.start();
                    }
                    break;
                case R.id.pan_timelapseBtn:
                    // Sends the fixed acceleration before leaving. The extras carry A, B, the
                    // current position, and half of PANSPEEDMAX rather than the slider speed,
                    // under both PANSPEED and PanSpeed. The key names must match what Timelapse
                    // reads.
                    SyncACC();
                    Intent Timelapsesintent = new Intent(PanActivity.this, Timelapse.class);
                    Bundle Timebundle = new Bundle();
                    Timebundle.putFloat("PANSPEED", PANSPEEDMAX / 2);
                    Timebundle.putFloat("PanMIN", PanMin);
                    Timebundle.putFloat("PanMAX", PanMax);
                    Timebundle.putString("SPORTMODEL", "PAN");
                    Timebundle.putFloat("CurrentPanPosition", CurrentPanPosition);
                    Timebundle.putFloat("PanSpeed", PANSPEEDMAX / 2);
                    Timelapsesintent.putExtras(Timebundle);
                    startActivity(Timelapsesintent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                case R.id.pan_keyframeBtn:
                    // Shows only a centred notice; no command is sent.
                    Toast toast = Toast.makeText(getApplicationContext(), "测试中...", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0); // x y轴偏移量
                    toast.show();
                    break;
                case R.id.pan_stopmotionBtn:
                    // Same hand-off as time-lapse, using the PANMIN/PANMAX spelling for the
                    // end-point keys, which must match what Stopmotion reads.
                    SyncACC();
                    Intent StopMotionintent = new Intent(PanActivity.this, Stopmotion.class);
                    Bundle StopMotionundle = new Bundle();
                    StopMotionundle.putFloat("PANSPEED", PANSPEEDMAX / 2);
                    StopMotionundle.putFloat("PANMIN", PanMin);
                    StopMotionundle.putFloat("PANMAX", PanMax);
                    StopMotionundle.putString("SPORTMODEL", "PAN");
                    StopMotionundle.putFloat("CurrentPanPosition", CurrentPanPosition);
                    StopMotionundle.putFloat("PanSpeed", PANSPEEDMAX / 2);
                    StopMotionintent.putExtras(StopMotionundle);
                    startActivity(StopMotionintent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                default:
                    break;
            }

        }

        /**
         * Sends the slider-derived PANACC with two decimals; for example, PANACC 0.8333 becomes
         * M204T0.83. It is called before every A, B and loop move, so those moves use this
         * acceleration instead of the fixed 100 sent by SyncACC.
         */
        private void SyncACCeasineasout() {

            String SetACCE = String.format(Locale.US, "M204T%.2f\r\n", PANACC);
            byte[] SetACCEASEINEASEOUT = SetACCE.getBytes();
            BleManager.getInstance().write(
                    DeviceInfo.getPanDevice(),
                    UUID_SERVER,
                    UUID_WRITE,
                    SetACCEASEINEASEOUT,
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

    /**
     * Registered only for the "pan" action, so every extra below arrives on "pan" intents, and
     * onReceive runs on the main thread. One intent can carry several extras; each block is
     * checked on its own, in order: position, "Dn", "arv", then "q:".
     */
    public class PanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "pan")) {
                if (intent.getStringExtra("panposition") != null) {
                    String stringpan = intent.getStringExtra("panposition");
                    System.out.println("pan返回" + stringpan);
                    // A non-numeric report throws NumberFormatException here.
                    CurrentPanPosition = Float.parseFloat(stringpan);
                    RToValue = CurrentPanPosition;
                    CreateRotatorAnimation();
                    PanCamera.startAnimation(AnimationP);
                    RFromValue = RToValue;
                    // While the joystick is held, the timer owns PanValue, so reports do not pull
                    // the target back; otherwise PanValue follows the device.
                    if (!CONTROL) {
                        PanValue = CurrentPanPosition;
                    }
                }
                if (intent.getStringExtra("panposition2") != null) {
                    System.out.println("收到广播");
                }
            }
            // "Dn" ends a run with no conditions: LOOP is cleared, and if BUSY, the loop button
            // gets its start image back and the speed controls are enabled again.
            if (intent.getStringExtra("Dn") != null) {
                if (LOOP) {
                    LOOP = false;
                }
                if(BUSY) {
                    LoopBtn.setBackgroundResource(R.drawable.start);
                    BUSY = false;
                    speedSeekbar.setEnabled(true);
                    accSeekbar.setEnabled(true);
                    speedEdit.setEnabled(true);
                }
            }

            if (intent.getStringExtra("arv") != null) {                 //复位则停止
                // "arv" ends a run only when no follow-up is pending. With SINGLE set it sends the
                // move to B instead. With ABLOOP set it sends the G97 loop command built from
                // PANSPEED, PanMin and PanMax and then sets LOOP. LOOP keeps later "arv" reports
                // from ending the run until "Dn" or a stop tap clears it.
                if (BUSY && !SINGLE && !LOOP && !ABLOOP) {
                    LoopBtn.setBackgroundResource(R.drawable.start);
                    BUSY = false;
                    speedSeekbar.setEnabled(true);
                    accSeekbar.setEnabled(true);
                    speedEdit.setEnabled(true);
                }
                if (SINGLE) {
                    Thread SINGLELOOP = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            CONTROL = false;
                            String GPan = String.format(Locale.US, "G1X%.2fF%.2f\r\n", PanMax, PANSPEED);
                            byte[] PAN = GPan.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    PAN,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                        }
                    };
                    SINGLELOOP.start();
                    // SINGLE is cleared at once, so only the first "arv" after a tap sends the
                    // move to B.
                    SINGLE = false;
                }
                if (ABLOOP) {
                    // Cleared on the main thread before the worker starts, so a second "arv" that
                    // arrives soon after does not send the loop command again.
                    ABLOOP = false;
                    Thread ABLOOPThread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            CONTROL = false;
                            ABLOOP = false;
                            String GPan = String.format(Locale.US, "G97P50F%.2fA100S%.2fK%.2f\r\n", PANSPEED, PanMin, PanMax);
                            byte[] PAN = GPan.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    PAN,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                            LOOP = true;
                        }
                    };
                    ABLOOPThread.start();
                }
            }
            // "q:" carries a position. Its first arrival while idle marks the run as BUSY: the go
            // image is shown and the speed controls are locked. Every arrival updates the icon and
            // PanValue, even while the joystick is held.
            if (intent.getStringExtra("q:") != null) {
                if (!BUSY) {
                    LoopBtn.setBackgroundResource(R.drawable.go);
                    BUSY = true;
                    speedSeekbar.setEnabled(false);
                    accSeekbar.setEnabled(false);
                    speedEdit.setEnabled(false);
                }
                String stringpan = intent.getStringExtra("q:");
                CurrentPanPosition = Float.parseFloat(stringpan);
                RToValue = CurrentPanPosition;
                CreateRotatorAnimation();
                PanCamera.startAnimation(AnimationP);
                RFromValue = RToValue;
                PanValue = CurrentPanPosition;
            }
        }
    }

    public class ReConnectedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // After a reconnect report, sends the position query again.
            if (Objects.equals(intent.getAction(), "reconnected")) {
                if (intent.getStringExtra("reconnected") != null) {
                    SyncPosition();
                }
            }
        }
    }


    /**
     * Registers each receiver at most once. The null checks make repeated calls from onCreate,
     * onStart and the unlock callback do nothing while a receiver is registered. onDestroy
     * unregisters both and sets them to null, which lets a later call register them again.
     */
    private void CreateReceiver() {
        // 初始化广播监听
        if (panReceiver == null) {
            IntentFilter panfilter = new IntentFilter();
            panfilter.addAction("pan");
            panReceiver = new PanActivity.PanReceiver();
            registerReceiver(panReceiver, panfilter);
        }
        if (reconnectedreceiver == null) {
            // 初始化广播监听
            reconnectedreceiver = new ReConnectedReceiver();
            IntentFilter reconntectedfilter = new IntentFilter();
            reconntectedfilter.addAction("reconnected");
            registerReceiver(reconnectedreceiver, reconntectedfilter);
        }
    }

    /**
     * Sets or clears only the translucent-status bit and leaves all other window flags as they
     * were.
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


    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause to the Umeng analytics agent; it pairs with the MobclickAgent.onResume
        // call below.
        MobclickAgent.onPause(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onDestroy() {
        // Unregisters the screen listener, stops the joystick timer, and unregisters both
        // receivers, setting each to null. All of this happens before super.onDestroy and before
        // the activity is removed from ActivManager.
        if (listener != null) {
            listener.unregister();
        }
        stoptimer();
        if (panReceiver != null) {
            unregisterReceiver(panReceiver);
            panReceiver = null;
        }
        if (reconnectedreceiver != null) {
            unregisterReceiver(reconnectedreceiver);
            reconnectedreceiver = null;
        }
        super.onDestroy();
        ActivManager.getAppManager().finishActivity(this);
    }


    @Override
    protected void onStart() {
        //Activity从后台重新回到前台时被调用
        CreateReceiver();
        super.onStart();
    }

}
