/*
 * Sets up a time-lapse: the user picks frames per second and a clip length in seconds (pictures =
 * fps * seconds), the interval between pictures and which end of the stored range to start from,
 * then presses Auto or Control. Each axis of SPORTMODEL is first driven to that end with one G1
 * move, the faster axes slowed so all arrive together, and ARVTYPE records the axis expected last.
 * When that axis reports arrival, every axis gets its stepped run (G95 for the auto run, G98 for
 * the camera-controlled run) and TimelapseProgress opens.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.zenlaro.R;
import com.zenlaro.Tool.ActivManager;
import com.zenlaro.Tool.DeviceInfo;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Timelapse extends AppCompatActivity {
    ///Receiver接收反馈; null means not registered
    private TimelapseReceiver timelapseReceiver;

    //UI
    private TextView totalpictures;
    private EditText interval;
    private ImageView atob;
    private ImageView btoa;
    // Spinner shown while the axes move to the start end; the lead axis's arrival dismisses it.
    private KProgressHUD hud;

    final String UUID_SERVER = "0000fff0-0000-1000-8000-00805f9b34fb";
    final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

    // Wheel labels as in Stopmotion: index i stands for i + 22 fps; sec index i for i + 1 seconds.
    private String[] FPS = {"22", "23", "24", "25", "26", "27", "28", "29"};
    private String[] sec = new String[999];
    private int fps = 22;
    private int t = 1;
    // True: each axis starts at its A (MIN) end and runs to B; false: from B to A.
    private Boolean STARTFROMA = true;
    // Seconds between pictures, read from the interval field on each start press.
    private float INTERVAL;
    // Which run the last start press asked for: false for Auto (G95), true for Control (G98).
    private Boolean CONTROL = false;

    //传递过来的数据
    private Float SLIDERSPEED, PANSPEED, TILTSPEED, SLIDERMIN, PANMIN, TILTMIN, SLIDERMAX, PANMAX, TILTMAX, CURRENTSLIDERPOSITION, CURRENTPANPOSITION, CURRENTTILTPOSITION;
    // Run speeds, matched by the caller so the axes cover A-B together.
    private Float SliderSpeed, PanSpeed, TiltSpeed;

    /**
     * ARVTYPE is SLIDER, PAN or TILT: the axis whose arrival starts the run. It is null while no
     * start press is waiting, so a stray or repeated arrival starts nothing.
     */
    private String SPORTMODEL, ARVTYPE;

    /**
     * One axis of the mode: the device it is written to, the type (and so the broadcast) it
     * reports on, its A and B ends, current position, approach speed and run speed.
     */
    private class Axis {
        final String type;
        final BleDevice device;
        final float a, b, current, approach, run;

        Axis(String type, BleDevice device, float a, float b, float current, float approach, float run) {
            this.type = type;
            this.device = device;
            this.a = a;
            this.b = b;
            this.current = current;
            this.approach = approach;
            this.run = run;
        }

        float start() {
            return STARTFROMA ? a : b;
        }

        float far() {
            return STARTFROMA ? b : a;
        }

        // Travel time to the start end at the approach speed.
        float time() {
            return Math.abs(start() - current) / approach;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timelapse);
        ActivManager.getAppManager().addActivity(this);
        ///初始化状态栏
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status);
        ///传递数据; each caller puts only the keys of its axes, the others read as 0
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        SLIDERSPEED = bundle.getFloat("SLIDERSPEED");
        PANSPEED = bundle.getFloat("PANSPEED");
        TILTSPEED = bundle.getFloat("TILTSPEED");
        SLIDERMIN = bundle.getFloat("SliderMIN");
        SLIDERMAX = bundle.getFloat("SliderMAX");
        PANMIN = bundle.getFloat("PanMIN");
        PANMAX = bundle.getFloat("PanMAX");
        TILTMIN = bundle.getFloat("TiltMIN");
        TILTMAX = bundle.getFloat("TiltMAX");
        CURRENTSLIDERPOSITION = bundle.getFloat("CurrentSliderPosition");
        CURRENTPANPOSITION = bundle.getFloat("CurrentPanPosition");
        CURRENTTILTPOSITION = bundle.getFloat("CurrentTiltPosition");
        SliderSpeed = bundle.getFloat("SliderSpeed");
        PanSpeed = bundle.getFloat("PanSpeed");
        TiltSpeed = bundle.getFloat("TiltSpeed");
        SPORTMODEL = bundle.getString("SPORTMODEL");

        initView();
    }

    private void CreateReceiver() {
        //添加广播
        if (timelapseReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("slidertimelapse");
            filter.addAction("pantimelapse");
            filter.addAction("tilttimelapse");
            timelapseReceiver = new TimelapseReceiver();
            // From API 33 only this app's broadcasts are taken, as TimelapseProgress does.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(timelapseReceiver, filter, 0x4);//Context.RECEIVER_NOT_EXPORTED
            } else {
                registerReceiver(timelapseReceiver, filter);
            }
        }
    }

    //////StatusBar Part
    @TargetApi(Build.VERSION_CODES.KITKAT)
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

    private void initView() {
        for (int i = 1; i < 1000; i++) {
            sec[i - 1] = Integer.toString(i);
        }
        totalpictures = (TextView) findViewById(R.id.timelapsepictures);
        interval = (EditText) findViewById(R.id.timelapseinterval);
        atob = (ImageView) findViewById(R.id.timelapseatob);
        btoa = (ImageView) findViewById(R.id.timelapsebtoa);

        Switch starposition = (Switch) findViewById(R.id.timelapsestartposition);
        starposition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked selects the B end.
                STARTFROMA = !b;
                atob.setImageResource(b ? R.drawable.abgray : R.drawable.abblue);
                btoa.setImageResource(b ? R.drawable.bablue : R.drawable.bagray);
            }
        });

        findViewById(R.id.timelapseauto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Start(false);
            }
        });
        findViewById(R.id.timelapsecontrol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Start(true);
            }
        });

        NumberPickerView fpspicker = (NumberPickerView) findViewById(R.id.timelapsefps);
        fpspicker.setDisplayedValues(FPS);
        fpspicker.setMinValue(0);
        fpspicker.setMaxValue(FPS.length - 1);
        fpspicker.setValue(0);
        fpspicker.setWrapSelectorWheel(false);
        fpspicker.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView numberPickerView, int oldval, int newval) {
                fps = newval + 22;
                ShowPictures();
            }
        });

        NumberPickerView secpicker = (NumberPickerView) findViewById(R.id.timelapsetotal);
        secpicker.setDisplayedValues(sec);
        secpicker.setMinValue(0);
        secpicker.setMaxValue(sec.length - 1);
        secpicker.setValue(0);
        secpicker.setWrapSelectorWheel(false);
        secpicker.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView numberPickerView, int oldval, int newval) {
                t = newval + 1;
                ShowPictures();
            }
        });
        ShowPictures();

        Toolbar toolbar = (Toolbar) findViewById(R.id.timelapsetoolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
    }

    private void ShowPictures() {
        totalpictures.post(new Runnable() {
            @Override
            public void run() {
                totalpictures.setText(String.valueOf(fps * t) + "张");
            }
        });
    }

    /**
     * The axes SPORTMODEL drives, in the spellings the callers send. In TILT and slider-and-tilt
     * the single rotator is the pan device and reports as pan; in PANANDTILT and three-axis the
     * tilt is the tilt device.
     */
    private List<Axis> Axes() {
        Axis slider = new Axis("SLIDER", DeviceInfo.getSliderDevice(), SLIDERMIN, SLIDERMAX, CURRENTSLIDERPOSITION, SLIDERSPEED, SliderSpeed);
        Axis pan = new Axis("PAN", DeviceInfo.getPanDevice(), PANMIN, PANMAX, CURRENTPANPOSITION, PANSPEED, PanSpeed);
        Axis tiltonpan = new Axis("PAN", DeviceInfo.getPanDevice(), TILTMIN, TILTMAX, CURRENTTILTPOSITION, TILTSPEED, TiltSpeed);
        Axis tilt = new Axis("TILT", DeviceInfo.getTitleDevice(), TILTMIN, TILTMAX, CURRENTTILTPOSITION, TILTSPEED, TiltSpeed);
        switch (SPORTMODEL == null ? "" : SPORTMODEL) {
            case "slider":
            case "SLIDER":
                return Collections.singletonList(slider);
            case "PAN":
                return Collections.singletonList(pan);
            case "TILT":
                return Collections.singletonList(tiltonpan);
            case "sliderandpan":
            case "SLIDERANDPAN":
                return Arrays.asList(slider, pan);
            case "sliderandtilt":
            case "SLIDERANDTILT":
                return Arrays.asList(slider, tiltonpan);
            case "PANANDTILT":
                return Arrays.asList(pan, tilt);
            case "threeaxis":
            case "THREEAXIS":
                return Arrays.asList(slider, pan, tilt);
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Start handler: the lead axis (longest travel time to the start end, the later one on a tie)
     * keeps its approach speed and each other axis gets its distance over the lead's time, so all
     * arrive together; e.g. slider 100 at 10 (10 s) and pan 30 give pan speed 3.
     */
    private void Start(boolean controlled) {
        List<Axis> axes = Axes();
        try {
            INTERVAL = Float.parseFloat(interval.getText().toString().trim());
        } catch (NumberFormatException e) {
            INTERVAL = 0;
        }
        if (!(INTERVAL > 0)) {
            Toast.makeText(getApplicationContext(), "Enter the interval in seconds", Toast.LENGTH_SHORT).show();
            return;
        }
        if (axes.isEmpty()) {
            return;
        }
        CONTROL = controlled;
        Axis lead = axes.get(0);
        for (Axis axis : axes) {
            if (axis.time() >= lead.time()) {
                lead = axis;
            }
        }
        hud.show();
        for (Axis axis : axes) {
            // Nothing to move at all (lead time 0) would give 0 / 0, so the approach speed is kept.
            float speed = axis == lead || lead.time() == 0 ? axis.approach : Math.abs(axis.start() - axis.current) / lead.time();
            send(axis.device, String.format(Locale.US, "G1X%.2fF%.2f\r\n", axis.start(), speed));
        }
        ARVTYPE = lead.type;
    }

    /**
     * On the lead axis's arrival: sends every axis its stepped run, step = (far end - start end) /
     * pictures, then opens TimelapseProgress.
     */
    private void Run() {
        ARVTYPE = null;
        hud.dismiss();
        int pictures = fps * t;
        for (Axis axis : Axes()) {
            float step = (axis.far() - axis.start()) / pictures;
            send(axis.device, CONTROL
                    ? String.format(Locale.US, "G98F%.2fS%.2fP%d\r\n", axis.run, step, pictures)
                    : String.format(Locale.US, "G95Q%.1fF%.2fS%.2fP%dC300T1000\r\n", INTERVAL * 1000, axis.run, step, pictures));
        }
        Intent intent = new Intent(Timelapse.this, TimelapseProgress.class);
        Bundle bundle = new Bundle();
        bundle.putInt("TOTOL", pictures);
        bundle.putInt("FPS", fps);
        bundle.putInt("TOTOLTIME", Math.round(pictures * INTERVAL));
        bundle.putString("SPORTMODEL", SPORTMODEL);
        bundle.putBoolean("CONTROL", CONTROL);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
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
                        // 发送数据到设备成功
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        // 发送数据到设备失败
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return true;
    }

    /**
     * Asks every connected device for its position (M114), as Stopmotion does, so the approach
     * speeds are worked out from where the axes really are, e.g. after a run has moved them.
     */
    private void SyncPosition() {
        for (BleDevice device : new BleDevice[]{DeviceInfo.getSliderDevice(), DeviceInfo.getPanDevice(), DeviceInfo.getTitleDevice()}) {
            if (device != null) {
                send(device, "M114\r\n");
            }
        }
    }

    @Override
    protected void onStart() {
        SyncPosition();
        super.onStart();
    }

    @Override
    protected void onPause() {
        if (timelapseReceiver != null) {
            unregisterReceiver(timelapseReceiver);
            timelapseReceiver = null;
        }
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume and unregistered on pause, so the pair always matches.
        CreateReceiver();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivManager.getAppManager().finishActivity(this);
    }

    /**
     * Reads a position extra; an absent or unreadable one leaves the old value.
     */
    private static Float Position(Intent intent, String key, Float old) {
        String position = intent.getStringExtra(key);
        try {
            return position == null ? old : Float.valueOf(position.trim());
        } catch (NumberFormatException e) {
            return old;
        }
    }

    /**
     * Handles slidertimelapse, pantimelapse and tilttimelapse: stores the reported position and,
     * when the awaited lead axis reports arv, starts the run.
     */
    public class TimelapseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("slidertimelapse".equals(action)) {
                CURRENTSLIDERPOSITION = Position(intent, "sliderposition", CURRENTSLIDERPOSITION);
            } else if ("pantimelapse".equals(action)) {
                CURRENTPANPOSITION = Position(intent, "panposition", CURRENTPANPOSITION);
                // In these modes the tilt axis is the rotator on the pan device.
                if ("TILT".equals(SPORTMODEL) || "sliderandtilt".equals(SPORTMODEL) || "SLIDERANDTILT".equals(SPORTMODEL)) {
                    CURRENTTILTPOSITION = Position(intent, "panposition", CURRENTTILTPOSITION);
                }
            } else if ("tilttimelapse".equals(action)) {
                CURRENTTILTPOSITION = Position(intent, "tiltposition", CURRENTTILTPOSITION);
            }
            if (intent.getStringExtra("arv") != null && ARVTYPE != null
                    && (ARVTYPE.toLowerCase(Locale.ROOT) + "timelapse").equals(action)) {
                Run();
            }
        }
    }
}
