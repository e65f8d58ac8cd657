/*
 * Drives three BLE axis devices from one screen and keeps a per-axis model of where they are.
 * Position replies arrive as broadcasts, one AxisReceiver per axis, and update CurrentPosition and
 * the jog targets. The rocker's timer sends G0 steps from those targets, and MoveTo sends one G1
 * per axis with speeds matched by LeadAxis and MatchedSpeeds. The lead axis's replies then set and
 * clear BUSY. The same two helpers size the run speeds handed to the time-lapse and stop-motion
 * screens and the duration shown here. Receivers have to be registered before SyncPosition asks
 * for positions, or the replies are lost.
 */
package com.zenlaro.Motion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.zenlaro.Founction.Stopmotion;
import com.zenlaro.Founction.Timelapse;
import com.zenlaro.Main.SearchActivity;
import com.zenlaro.Main.SliderLength;
import com.zenlaro.R;
import com.zenlaro.Tool.ActivManager;
import com.zenlaro.Tool.DeviceInfo;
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
 * Three-axis screen: a slider plus two rotators (pan and tilt). The rocker jogs the axis chosen in
 * the segment; long-pressing A or B stores all three current positions, clicking A or B moves all
 * three there with speeds matched so they arrive together; Time-lapse and Stop-motion hand the
 * three axes over to those screens. Arrays below are indexed by SLIDER, PAN and TILT.
 */
public class ThreeAxisActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
    final String UUID_SERVER = "0000fff0-0000-1000-8000-00805f9b34fb";
    final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
    /**
     * Axis indices; every three-slot array here and the index passed to device() use them.
     */
    private static final int SLIDER = 0, PAN = 1, TILT = 2;
    /** Broadcast actions and their position extras, as SearchActivity sends them. */
    private static final String[] ACTIONS = {"slider", "pan", "tilt"};
    private static final String[] POSITION_KEYS = {"sliderposition", "panposition", "tiltposition"};
    /** Hand-over keys read by Timelapse and Stopmotion. */
    private static final String[] SPEED_KEYS = {"SLIDERSPEED", "PANSPEED", "TILTSPEED"};
    private static final String[] CURRENT_KEYS = {"CurrentSliderPosition", "CurrentPanPosition", "CurrentTiltPosition"};
    private static final String[] RUN_SPEED_KEYS = {"SliderSpeed", "PanSpeed", "TiltSpeed"};
    /**
     * A then B for each axis, so HandOver reads axis i's pair at 2 * i and 2 * i + 1; the two
     * screens spell these keys differently.
     */
    private static final String[] TIMELAPSE_LIMITS = {"SliderMIN", "SliderMAX", "PanMIN", "PanMAX", "TiltMIN", "TiltMAX"};
    private static final String[] STOPMOTION_LIMITS = {"SLIDERMIN", "SLIDERMAX", "PANMIN", "PANMAX", "TILTMIN", "TILTMAX"};

    /**
     * Rail length from the caller; it is B's initial slider value and the upper clamp for slider
     * jogging.
     */
    private float LENGTH;
    /**
     * When "SLIDER", Back returns to SliderLength and the hand-over sends the upper-case mode
     * name.
     */
    private String SLIDERMODEL;
    /** Max speeds (units per minute): SPEEDMAX for the slider, CIRCLESPEED for both rotators. */
    private final float[] SPEEDMAX = new float[3];
    /** Current speeds: the seekbar percent of each axis's max. */
    private final float[] SPEED = new float[3];
    /**
     * Last reported position of each axis: the start point for MoveTo and the hand-over, and what
     * a long press stores.
     */
    private final float[] CurrentPosition = new float[3];
    /** Jog targets advanced by the rocker timer; reset from position reports when not jogging. */
    private final float[] JogValue = new float[3];
    /** A and B; rotators in device units (400 a turn), the slider in mm. B starts at the rail end. */
    private final float[] PositionA = new float[3];
    private final float[] PositionB = new float[3];
    /**
     * Read on each timer tick, so changing the segment during a jog moves the newly selected axis.
     */
    private int AXIS = SLIDER;
    /** The axis that arrives last in the current A/B move (-1: none); only its reports set/clear BUSY. */
    private int ARVTYPE = -1;
    /**
     * Set by the rocker while it is held; with both false each tick resends the same target.
     */
    private Boolean forward = false, reverse = false;
    /**
     * True while the rocker is held; position reports then leave JogValue alone, so the target is
     * not pulled back to a lagging position.
     */
    private Boolean CONTROL = false;
    /**
     * Set while a matched A/B move runs; MoveTo refuses to start another and shows the wait toast.
     */
    private Boolean BUSY = false;
    private Timer timer;
    private TimerTask timerTask;

    private final TextView[] DistanceViews = new TextView[3];
    private TextView DurationTime;
    private SeekBar speedSeekbar;
    private Button homeButton;
    private Toast toast;
    private Vibrator vibrator;
    private ScreenListener listener;
    /**
     * One per axis, registered by CreateReceiver and removed in onPause; null means not
     * registered.
     */
    private final AxisReceiver[] axisReceivers = new AxisReceiver[3];
    /**
     * Stays registered across pauses and is removed only in onDestroy.
     */
    ReConnectedReceiver reconnectedreceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_three_axis);
        ActivManager.getAppManager().addActivity(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras, LENGTH and the max speeds stay 0.
            LENGTH = bundle.getFloat("LENGTH");
            SPEEDMAX[SLIDER] = bundle.getFloat("SPEEDMAX");
            SPEEDMAX[PAN] = bundle.getFloat("CIRCLESPEED");
            SPEEDMAX[TILT] = bundle.getFloat("CIRCLESPEED");
            SLIDERMODEL = bundle.getString("SLIDERMODEL");
        }
        // Set after reading LENGTH, so B spans the whole rail until the user stores another B.
        PositionB[SLIDER] = LENGTH;
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        initView();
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

            @Override
            public void onUserPresent() {
                // Registers again after unlock; CreateReceiver skips any receiver that is already
                // registered.
                CreateReceiver();
            }
        });
        Toolbar mToolbar = findViewById(R.id.three_axis_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        SegmentedGroup segmentedGroup = findViewById(R.id.three_axis_segment);
        segmentedGroup.check(R.id.three_axis_slider);
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than pan or tilt selects the slider.
                AXIS = checkedId == R.id.three_axis_pan ? PAN : checkedId == R.id.three_axis_tilt ? TILT : SLIDER;
                // Homing is only offered for the slider axis.
                homeButton.setVisibility(AXIS == SLIDER ? View.VISIBLE : View.GONE);
            }
        });

        Rockerview rockerview = findViewById(R.id.three_axis_rocker);
        // 3: grabbed, 0: released, 1 / -1: right / left of centre.
        rockerview.setRockerChangeListener(new Rockerview.RockerChangeListener() {
            @Override
            public void report(float direction) {
                // Release stops the jog and clears CONTROL, so position reports refresh JogValue
                // again.
                if (direction == 0) {
                    forward = false;
                    reverse = false;
                    stoptimer();
                    CONTROL = false;
                }
                if (direction == 3) {
                    // A grab sends M204T100 to every axis, then starts the 50 ms ticks; the later
                    // direction reports only choose which way each tick steps.
                    SyncACC();
                    CONTROL = true;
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

        Button SetA = findViewById(R.id.three_axis_seta);
        SetA.setOnClickListener(this);
        SetA.setOnLongClickListener(this);
        Button SetB = findViewById(R.id.three_axis_setb);
        SetB.setOnClickListener(this);
        SetB.setOnLongClickListener(this);
        homeButton = findViewById(R.id.three_axis_home);
        homeButton.setOnClickListener(this);
        findViewById(R.id.three_axis_timelapse).setOnClickListener(this);
        findViewById(R.id.three_axis_stopmotion).setOnClickListener(this);

        DistanceViews[SLIDER] = findViewById(R.id.three_axis_sliderdistance);
        DistanceViews[PAN] = findViewById(R.id.three_axis_pandistance);
        DistanceViews[TILT] = findViewById(R.id.three_axis_tiltdistance);
        DurationTime = findViewById(R.id.three_axis_duration);
        // One toast is reused for every refused move, so repeated presses do not stack new toasts.
        toast = Toast.makeText(getApplicationContext(), "请稍后", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        speedSeekbar = findViewById(R.id.three_axis_speedseekbar);
        speedSeekbar.setMax(100);
        // Range 1 to 100, so the percent given to SyncSpeed is at least 1.
        speedSeekbar.setMin(1);
        speedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SyncSpeed(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // This fires SyncSpeed, which updates the duration, so DurationTime has to be found before
        // this line.
        speedSeekbar.setProgress(50);
        SyncDistance();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.three_axis_seta:
                MoveTo(PositionA);
                break;
            case R.id.three_axis_setb:
                MoveTo(PositionB);
                break;
            case R.id.three_axis_home:
                // Homes only the slider device; the button is hidden while another axis is
                // selected.
                send(DeviceInfo.getSliderDevice(), "G28X\r\n");
                break;
            case R.id.three_axis_timelapse:
                HandOver(Timelapse.class, TIMELAPSE_LIMITS);
                break;
            case R.id.three_axis_stopmotion:
                HandOver(Stopmotion.class, STOPMOTION_LIMITS);
                break;
        }
    }

    /** A long press on A or B stores the three current positions there. */
    @Override
    public boolean onLongClick(View v) {
        float[] target = v.getId() == R.id.three_axis_seta ? PositionA : PositionB;
        // Copies all three axes, even if only one was jogged since the last store.
        System.arraycopy(CurrentPosition, 0, target, 0, 3);
        vibrator.vibrate(200);
        SyncDistance();
        return true;
    }

    /**
     * Moves all three axes to target with G1. The axis with the longest travel time at its own
     * speed keeps that speed; the others are slowed so all three arrive together.
     */
    private void MoveTo(float[] target) {
        if (BUSY) {
            toast.show();
            return;
        }
        // Clears CONTROL so the replies during this move reset the jog targets.
        CONTROL = false;
        // ARVTYPE decides which axis's q: and arv replies set and clear BUSY.
        ARVTYPE = LeadAxis(CurrentPosition, target, SPEED);
        float[] speeds = MatchedSpeeds(CurrentPosition, target, SPEED, ARVTYPE);
        for (int i = 0; i < 3; i++) {
            // E.g. slider 300 mm and pan 100 units, both at 3000: slider leads at 0.1 min, so pan
            // is sent at 100 / 0.1 = 1000.
            send(device(i), String.format(Locale.US, "G1X%.2fF%.2f\r\n", target[i], speeds[i]));
        }
    }

    /** The axis whose trip from -> to takes longest at speeds[]; ties go slider, then pan, then tilt. */
    private static int LeadAxis(float[] from, float[] to, float[] speeds) {
        int lead = SLIDER;
        for (int i = 1; i < 3; i++) {
            // An axis with no travel has time 0, so it never takes the lead from one that moves.
            if (Math.abs(to[i] - from[i]) / speeds[i] > Math.abs(to[lead] - from[lead]) / speeds[lead]) {
                lead = i;
            }
        }
        return lead;
    }

    /** The lead keeps its speed; every other axis gets its distance / the lead's travel time. */
    private static float[] MatchedSpeeds(float[] from, float[] to, float[] speeds, int lead) {
        // A zero lead time, when nothing moves, keeps the given speeds instead of dividing by
        // zero.
        float leadTime = Math.abs(to[lead] - from[lead]) / speeds[lead];
        float[] matched = new float[3];
        for (int i = 0; i < 3; i++) {
            matched[i] = (i == lead || leadTime <= 0) ? speeds[i] : Math.abs(to[i] - from[i]) / leadTime;
        }
        return matched;
    }

    /** Starts Timelapse or Stopmotion with the three axes; limitKeys are that screen's A/B spellings. */
    private void HandOver(Class<?> screen, String[] limitKeys) {
        // Sends M204T100 to all axes before the other screen takes over.
        SyncACC();
        // The hand-over uses half of each axis's max, not the seekbar speed; e.g. a max of 6000
        // gives 3000.
        float[] halfSpeed = {SPEEDMAX[SLIDER] / 2, SPEEDMAX[PAN] / 2, SPEEDMAX[TILT] / 2};
        // Run speeds are matched over A to B, so the three axes cover their ranges together during
        // the run.
        float[] runSpeed = MatchedSpeeds(PositionA, PositionB, halfSpeed, LeadAxis(PositionA, PositionB, halfSpeed));
        Bundle datas = new Bundle();
        for (int i = 0; i < 3; i++) {
            datas.putFloat(SPEED_KEYS[i], halfSpeed[i]);
            // Stored A goes under the MIN key and B under the MAX key, whichever value is larger.
            datas.putFloat(limitKeys[2 * i], PositionA[i]);
            datas.putFloat(limitKeys[2 * i + 1], PositionB[i]);
            // Lets the next screen work out its approach from where the axes are now.
            datas.putFloat(CURRENT_KEYS[i], CurrentPosition[i]);
            datas.putFloat(RUN_SPEED_KEYS[i], runSpeed[i]);
        }
        // Timelapse accepts either spelling for the three-axis mode.
        datas.putString("SPORTMODEL", "SLIDER".equals(SLIDERMODEL) ? "THREEAXIS" : "threeaxis");
        Intent intent = new Intent(this, screen);
        intent.putExtras(datas);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    private void SyncSpeed(int percent) {
        for (int i = 0; i < 3; i++) {
            // Each axis gets the same percent of its own max; e.g. 50 percent of 6000 is 3000 per
            // minute.
            SPEED[i] = SPEEDMAX[i] * percent / 100;
        }
        SyncTimeDuration();
    }

    private void SyncDistance() {
        // The slider distance is shown in mm; rotator units become degrees at 400 a turn, e.g. 100
        // units show as 90°.
        DistanceViews[SLIDER].setText(String.format(Locale.getDefault(), "%.2fmm", Math.abs(PositionB[SLIDER] - PositionA[SLIDER])));
        for (int i = PAN; i <= TILT; i++) {
            DistanceViews[i].setText(String.format(Locale.getDefault(), "%.2f°", Math.abs(PositionB[i] - PositionA[i]) / 400f * 360));
        }
        SyncTimeDuration();
    }

    /** Duration of an A-B run: the lead axis's travel time in seconds (speeds are per minute). */
    private void SyncTimeDuration() {
        int lead = LeadAxis(PositionA, PositionB, SPEED);
        // E.g. a lead slider with 300 mm at 3000 per minute takes 0.1 min, shown as 6.0s.
        float seconds = Math.abs(PositionB[lead] - PositionA[lead]) / SPEED[lead] * 60;
        DurationTime.setText(String.format(Locale.getDefault(), "%.1fs", seconds));
    }

    private void SyncACC() {
        for (int i = 0; i < 3; i++) {
            // Sent to all three devices, whichever axis is selected.
            send(device(i), "M204T100\r\n");
        }
    }

    private void SyncPosition() {
        for (int i = 0; i < 3; i++) {
            // Replies arrive as the per-axis broadcasts, so the receivers have to be registered
            // first.
            send(device(i), "M114\r\n");
        }
    }

    private void setBusy(boolean busy) {
        BUSY = busy;
        // The speed cannot be changed while a matched move runs.
        speedSeekbar.setEnabled(!busy);
        if (!busy) {
            // Clearing the lead means later q: replies cannot set BUSY until the next MoveTo.
            ARVTYPE = -1;
        }
    }

    private static BleDevice device(int axis) {
        // Any index other than SLIDER or PAN maps to the tilt device.
        return axis == SLIDER ? DeviceInfo.getSliderDevice() : axis == PAN ? DeviceInfo.getPanDevice() : DeviceInfo.getTitleDevice();
    }

    private void send(BleDevice device, String command) {
        BleManager.getInstance().write(
                device,
                UUID_SERVER,
                UUID_WRITE,
                command.getBytes(),
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                    }
                });
    }

    /** Every 50 ms while the rocker is held, steps the selected axis's target and sends G0. */
    private void starttimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    int axis = AXIS;
                    // Distance covered in one 50 ms tick at a per-minute speed, e.g. 3000 * 0.05 /
                    // 60 = 2.5.
                    float step = SPEED[axis] * 0.05f / 60;
                    if (forward) {
                        JogValue[axis] += step;
                    }
                    if (reverse) {
                        JogValue[axis] -= step;
                    }
                    if (axis == SLIDER) {
                        // Only the slider is clamped, to 0..LENGTH; the rotators have no limit
                        // here.
                        JogValue[axis] = Math.max(0, Math.min(LENGTH, JogValue[axis]));
                    }
                    // Runs on the timer thread and sends even when neither direction is set.
                    send(device(axis), String.format(Locale.US, "G0X%.2fF%.2f\r\n", JogValue[axis], SPEED[axis]));
                }
            };
        }
        if (timer != null && timerTask != null) {
            // First tick after 50 ms, then one every 50 ms until stoptimer.
            timer.schedule(timerTask, 50, 50);
        }
    }

    private void stoptimer() {
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so both are nulled and starttimer
            // builds new ones.
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void CreateReceiver() {
        for (int i = 0; i < 3; i++) {
            // Skips receivers already registered, so the several callers never register one twice.
            if (axisReceivers[i] == null) {
                axisReceivers[i] = new AxisReceiver(i);
                registerAppReceiver(axisReceivers[i], new IntentFilter(ACTIONS[i]));
            }
        }
        if (reconnectedreceiver == null) {
            reconnectedreceiver = new ReConnectedReceiver();
            registerAppReceiver(reconnectedreceiver, new IntentFilter("reconnected"));
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, only this app's broadcasts reach these receivers.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Slider mode returns to the length screen; otherwise the BLE manager is shut down and
            // the search screen opens again.
            if ("SLIDER".equals(SLIDERMODEL)) {
                startActivity(new Intent(this, SliderLength.class));
            } else {
                BleManager.getInstance().cancelScan();
                BleManager.getInstance().destroy();
                startActivity(new Intent(this, SearchActivity.class));
            }
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
        }
        return true;
    }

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
    protected void onStart() {
        // Registered before SyncPosition, so the M114 replies are caught.
        CreateReceiver();
        super.onStart();
        SyncPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause removed the axis receivers; register them again even when onStart is skipped.
        CreateReceiver();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the axis receivers are removed; the reconnect receiver stays until onDestroy.
        for (int i = 0; i < 3; i++) {
            if (axisReceivers[i] != null) {
                unregisterReceiver(axisReceivers[i]);
                axisReceivers[i] = null;
            }
        }
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Stops any jog still ticking, so no G0 is sent after the screen closes.
        stoptimer();
        if (listener != null) {
            listener.unregister();
        }
        if (reconnectedreceiver != null) {
            unregisterReceiver(reconnectedreceiver);
            reconnectedreceiver = null;
        }
        super.onDestroy();
        ActivManager.getAppManager().finishActivity(this);
    }

    /**
     * Text that cannot be parsed keeps the fallback, here the axis's last known position.
     */
    private static float parse(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Replies of one axis: position, "q:" (moving), "arv" (arrived) and "Dn" (done). */
    public class AxisReceiver extends BroadcastReceiver {
        /**
         * Index into the shared arrays and ACTIONS, fixed for each instance.
         */
        private final int axis;

        AxisReceiver(int axis) {
            this.axis = axis;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each receiver's filter has one action; this check drops anything else.
            if (!Objects.equals(intent.getAction(), ACTIONS[axis])) {
                return;
            }
            String position = intent.getStringExtra(POSITION_KEYS[axis]);
            if (position != null) {
                CurrentPosition[axis] = parse(position, CurrentPosition[axis]);
                // While the rocker is held, the jog target is left alone.
                if (!CONTROL) {
                    JogValue[axis] = CurrentPosition[axis];
                }
            }
            String moving = intent.getStringExtra("q:");
            if (moving != null) {
                // Only the lead axis's first moving reply marks the move as running.
                if (!BUSY && axis == ARVTYPE) {
                    setBusy(true);
                }
                CurrentPosition[axis] = parse(moving, CurrentPosition[axis]);
                // Unlike a plain position report, a moving reply always resets the jog target.
                JogValue[axis] = CurrentPosition[axis];
            }
            // Dn from any axis clears BUSY; arv clears it only from the lead axis.
            if (intent.getStringExtra("Dn") != null || (intent.getStringExtra("arv") != null && axis == ARVTYPE)) {
                setBusy(false);
            }
        }
    }

    public class ReConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A reconnect reads all three positions again, so the model matches the devices.
            if (Objects.equals(intent.getAction(), "reconnected") && intent.getStringExtra("reconnected") != null) {
                SyncPosition();
            }
        }
    }
}
