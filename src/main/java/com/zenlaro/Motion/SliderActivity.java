/*
 * Drives a motorised slider over Bluetooth LE from one screen. A joystick, the A/B point buttons,
 * a loop button, speed and acceleration controls and a power picker each become G-code style text
 * lines, written with BleManager to one service and characteristic. Travel length and top speed
 * arrive in the launching Intent. Incoming "slider" broadcasts carry position, arrival and finish
 * reports; these move the camera icon and clear or advance the BUSY, SINGLE, LOOP and ABLOOP
 * flags. A and B are kept in track units and drawn by scaling them to the pixel width of the track
 * image, which is measured after layout.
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
import com.zenlaro.Main.SliderLength;
import com.zenlaro.R;
import com.zenlaro.Tool.ActivManager;
import com.zenlaro.Tool.DeviceInfo;
import com.zenlaro.Tool.ImageView;
import com.zenlaro.Tool.Rockerview;
import com.zenlaro.Tool.ScreenListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The UI thread, the jog Timer thread and short-lived worker threads all share state through these
 * fields, and the receivers and click handlers read the same flags to decide what to send next.
 */
public class SliderActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Joystick whose report callback starts, steers and stops the jog timer.
     */
    private Rockerview sliderrockerview;

    /**
     * Camera icon, slid along the track by a TranslateAnimation to each reported position.
     */
    private android.widget.ImageView SliderCamera;

    private Button timelapsebtn;
    private Button stopmotionbtn;
    private Button keyframebtn;
    private Button HomeBtn;
    private Button SetABtn;
    private Button LoopBtn;
    private Button SetBBtn;

    // A / B point markers
    private TextView Aflag;
    private TextView Bflag;

    private SeekBar AccSeekBar;
    private EditText speedEdit;
    private SeekBar SpeedSeekBar;
    /**
     * Track length, in the same unit as every position (shown with "mm"). Each position-to-pixel
     * conversion divides by it. It is static, so the class holds one value.
     */
    static float length;
    private float awidth;
    private float bwidth;
    /**
     * Pixel width of the track image, filled in by getWidth after the first layout pass. It is
     * static, so until that pass it holds whatever the class last stored, which is 0 on first
     * load.
     */
    static float width;

    private TextView acctimeview;

    private TextView durationtime;

    private ImageView SliderContent;
    /**
     * Highlighted span between A and B; its left and right margins are set from SliderMin and
     * SliderMax.
     */
    static ImageView SliderContentView;

    private TranslateAnimation animation;
    /**
     * Pixel offset where the last camera animation ended, used as the start of the next one.
     */
    private float FROMVALUE;

    private TextView Distance;

    /**
     * Every command on this screen is written to this characteristic of this service, on the
     * device returned by DeviceInfo.getSliderDevice().
     */
    final String UUID_SERVER = "0000fff0-0000-1000-8000-00805f9b34fb";
    final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

    // slider action
    private float SliderValue = 1f;
    /**
     * SliderValue, above, is the jog target. A (SliderMin) starts at 0 and B (SliderMax) at the
     * full LENGTH, so the first span covers the whole track.
     */
    private float SliderMin = 0f;
    private float SliderMax;
    /**
     * forward and unforward pick the jog direction. When both are false the timer keeps resending
     * the current target unchanged.
     */
    private Boolean forward = false;
    private Boolean unforward = false;
    /**
     * Last position parsed from a "q:" or "sliderposition" report.
     */
    private float CurrentSliderPosition = 0;
    /**
     * SPEED is the value written after F in move commands. The timer adds 0.05 * SPEED / 60 every
     * 50 ms, which is SPEED / 60 per second, so SPEED is a per-minute rate. ACC goes out in M204
     * lines and sets the ramp time SPEED / 60 / ACC.
     */
    private float SPEED;
    private float ACC;
    private float SPEEDMAX;

    // Screen Observer
    private  ScreenListener listener;

    // animation offset
    private float AFROMVALUE = 0;
    /**
     * Pixel offsets where the A and B flags currently rest. B's offset is negative because it is
     * measured back from the right end of the track.
     */
    private float BFROMVALUE = 0;


    // Rocker Enable
    private Boolean Control = false;
    /**
     * Control is true while the joystick jogs; reported positions then leave SliderValue alone, so
     * the timer's target is not pulled back. SINGLE marks a one-pass run from A to B.
     */
    private Boolean SINGLE = false;

    private Handler handler = new Handler();
    private Toolbar mToolbar;
    static String SLIDERMODEL;

    /**
     * BUSY is set by the first "q:" report. It is cleared by an "arv" report with no sequence
     * pending, or by a "Dn" report. While it is set, the speed controls are disabled and taps on
     * A, B and loop do not send moves.
     */
    private Boolean BUSY = false;
    /**
     * LOOP means the repeating G97 loop has been sent. ABLOOP means the slider is still travelling
     * to A before that loop starts.
     */
    private Boolean LOOP = false;
    private Boolean ABLOOP = false;
    private NumberPickerView PowerPicker;
    /**
     * Picker index 0 to 2, shown as the entries of powers and sent as 600 plus the index.
     */
    private Integer PowerLevel;
    private String[] powers = new String[]{
            "I","II","III"
    };
    private Vibrator vibrator;
    /**
     * Made once and shown when A or B is tapped while BUSY.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);
        // Registered here and handed back to ActivManager.finishActivity in onDestroy.
        ActivManager.getAppManager().addActivity(this);

        // FLAG_TRANSLUCENT_STATUS exists only from KitKat. The tint manager below then colours the
        // area behind the translucent status bar.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            setTranslucentStatus(true);
        }

        SystemBarTintManager mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setStatusBarTintResource(R.color.status);

        // Without extras, SliderMax and SPEEDMAX stay 0, while the static length and SLIDERMODEL
        // keep whatever they last held.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // SliderMax and length both start as the full length, so B sits at the far end of the
            // track.
            SliderMax = bundle.getFloat("LENGTH");
            length = bundle.getFloat("LENGTH");
            SPEEDMAX = bundle.getFloat("SPEEDMAX");
            SLIDERMODEL = bundle.getString("SLIDERMODEL");
        }

        vibrator = (Vibrator) this.getSystemService(this.VIBRATOR_SERVICE);

        CreateReceiver();

        initview();

        // initview ran first and showed a duration while ACC was still 0. initspeed sets ACC and
        // refreshes that text.
        initspeed();

    }

    /**
     * Registers each receiver that is not registered yet. This runs from onCreate, onStart,
     * onResume and onUserPresent, and a field that is already set is left alone, so each broadcast
     * is handled once.
     */
    private void CreateReceiver(){
        if (sliderRecever == null) {
            IntentFilter sliderfilter = new IntentFilter();
            sliderfilter.addAction("slider");
            sliderRecever = new SliderRecever();
            registerAppReceiver(sliderRecever,sliderfilter);
        }
        if (reconnectedreceiver == null) {
            IntentFilter reconnectedfilter = new IntentFilter();
            reconnectedreceiver = new ReConnectedReceiver();
            reconnectedfilter.addAction("reconnected");
            registerAppReceiver(reconnectedreceiver,reconnectedfilter);
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
        // From API 33 (TIRAMISU) the receivers are registered with RECEIVER_NOT_EXPORTED, so
        // broadcasts from other apps do not reach them. Earlier versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    //全透状态栏
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Sets or clears only the translucent-status bit and leaves the other window flags as
            // they were.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void initspeed(){
         // Half of top speed, with ACC = SPEED / 60, gives a one-second ramp in SyncTimeDuration's
         // SPEED / 60 / ACC term. For example, SPEEDMAX 600 gives SPEED 300 and ACC 5. This
         // matches the field's "50" and the bar's 50, which are set before their listeners exist,
         // so those values never pass through the listeners.
         SPEED = SPEEDMAX/2;
         ACC = SPEED / 60;
         SyncTimeDuration();
    }

    private void  initview(){
        // Only the unlock event is used. It re-registers any receiver dropped meanwhile, such as
        // the slider receiver after onPause.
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

        // initspeed later sets the same value again.
        SPEED = (float) (SPEEDMAX * 0.5);

        timelapsebtn = (Button) findViewById(R.id.timelapseBtn);
        timelapsebtn.setOnClickListener(this);
        stopmotionbtn = (Button) findViewById(R.id.stopmotionBtn);
        stopmotionbtn.setOnClickListener(this);
        keyframebtn = (Button) findViewById(R.id.keyframeBtn);
        keyframebtn.setOnClickListener(this);

        SliderContent = (ImageView) findViewById(R.id.SliderImage);
        SliderContentView = (ImageView) findViewById(R.id.SliderContent);
        SliderCamera = (android.widget.ImageView) findViewById(R.id.slidercamera);

        mToolbar = (Toolbar)findViewById(R.id.slidertoolbar);
        mToolbar.setTitle("轨道");
        mToolbar.setSubtitle("轨道");

        speedEdit = (EditText)findViewById(R.id.speedtextedit);
        // Set before the TextWatcher is attached, so SPEED is not touched here.
        speedEdit.setText("50");
        acctimeview = (TextView)findViewById(R.id.accdurationtextview);
        durationtime = (TextView) findViewById(R.id.durationtextview);

        toast = Toast.makeText(getApplicationContext(),"请稍后",Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);

        speedEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Acts only while the activity window has focus. Each focus change restarts the
                // three-second countdown to delayRun.
                if (hasWindowFocus()){
                    speedEdit.setCursorVisible(true);
                    System.out.println("获得焦点");
                    speedEdit.setSelectAllOnFocus(true);

                    if (delayRun != null){
                        handler.removeCallbacks(delayRun);
                        handler.postDelayed(delayRun,3000);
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
                // The text must not be empty before it is parsed; the length check keeps
                // Float.valueOf from seeing an empty string. The leading "0" makes a lone "."
                // parse as 0.
                if (speedEdit.getText().toString().length() >0){
                    // Keeps the cursor at the end after each change.
                    speedEdit.setSelection(speedEdit.getText().length());
                    float data = Float.valueOf("0" + speedEdit.getText().toString());
                    if (data > 0 && data <= 100){
                        SpeedSeekBar.setProgress((int) data);
                        SPEED = (data  / 100) * SPEEDMAX;
                    }
                }

                // Every edit pushes delayRun back to three seconds from now.
                if (delayRun != null){
                    handler.removeCallbacks(delayRun);
                    handler.postDelayed(delayRun,3000);
                }

            }
        });
        // My ToolBar
        setSupportActionBar(mToolbar);
        // Not null here, because setSupportActionBar has just been called.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        AccSeekBar = (SeekBar) findViewById(R.id.accSeekBar);
        // AccSeekBar is looked up again below; both lookups use the same id.
        sliderrockerview = (Rockerview) findViewById(R.id.FrameRockerView);

        // SET HOME BTN
        HomeBtn = (Button) findViewById(R.id.homebtn);
        HomeBtn.setOnClickListener(this);

        SetABtn = (Button) findViewById(R.id.setabtn);
        SetABtn.setOnClickListener(this);

        // A long press stores the last reported position as A and updates only the screen; nothing
        // is sent to the device. Example: length 800, width 400 px, A 200 and B 600 give left and
        // right margins of 100 px each, and the A flag slides to 100 px.
        SetABtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                SliderMin = CurrentSliderPosition;
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) SliderContentView.getLayoutParams();
                params.setMargins((int) ((SliderMin / length) * width), 0, (int) (((length - SliderMax) / length) * width), 0);
                SliderContentView.setLayoutParams(params);
                // The animation starts at AFROMVALUE, where the flag last stopped. AFROMVALUE is
                // updated afterwards, to 100 px in the example, so the next move starts there.
                TranslateAnimation animationa = new TranslateAnimation(AFROMVALUE, (CurrentSliderPosition / length) * width, 0, 0);
                animationa.setDuration(500);
                Aflag.startAnimation(animationa);
                animationa.setFillAfter(true);
                SyncTimeDuration();
                AFROMVALUE = (SliderMin / length) * width;
                vibrator.vibrate(200);
                // The span is shown as |B - A| to two decimals, so it stays positive even if A was
                // set beyond B.
                String DistanceView = String.format(Locale.getDefault(),"%.2fmm",Math.abs(SliderMax - SliderMin));
                Distance.setText(DistanceView);
                return true;
            }
        });

        SetBBtn = (Button) findViewById(R.id.setbbtn);
        SetBBtn.setOnClickListener(this);
        // Works like the A long press but for B. The B flag's offset is negative from the right
        // end: B 600 of 800 on a 400 px track gives -100 px.
        SetBBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                SliderMax = CurrentSliderPosition;
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) SliderContentView.getLayoutParams();
                params.setMargins((int) ((SliderMin / length) * width), 0, (int) (((length - SliderMax) / length) * width), 0);
                SliderContentView.setLayoutParams(params);
                TranslateAnimation animation = new TranslateAnimation(BFROMVALUE, -((length - CurrentSliderPosition) / length) * width, 0, 0);
                animation.setDuration(500);
                Bflag.startAnimation(animation);
                animation.setFillAfter(true);
                SyncTimeDuration();
                BFROMVALUE = -((length - SliderMax) / length) * width ;
                vibrator.vibrate(200);
                String DistanceView = String.format(Locale.getDefault(),"%.2fmm",Math.abs(SliderMax - SliderMin));
                Distance.setText(DistanceView);
                return true;
            }
        });

        // SET POSITION FLAG
        Aflag =(TextView) findViewById(R.id.atext);
        Bflag =(TextView) findViewById(R.id.btext);

        LoopBtn = (Button) findViewById(R.id.loopbtn);
        LoopBtn.setOnClickListener(this);
        // A long press starts a repeating A-B loop. M204 with ACC is sent first, and the worker
        // waits 300 ms before sending the move command.
        LoopBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Control = false;
                LoopBtn.setBackgroundResource(R.drawable.go);
                LOOP = true;
                SyncACCeasineasout();
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(300);
                            Control = false;
                             // With Control false, SliderValue holds the last reported position,
                             // and it is compared with A exactly: a report of "0.00" with A at 0
                             // counts as being at A. Otherwise the slider is driven to A, and
                             // ABLOOP makes the "arv" handler start the loop on arrival.
                             if (SliderValue != SliderMin){
                                 // Move To Point A
                                 byte[] data = String.format(Locale.US,"G1X%.2fF%.2f\r\n",SliderMin,SPEED).getBytes();
                                 BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, data, new BleWriteCallback() {
                                     @Override
                                     public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                     }

                                     @Override
                                     public void onWriteFailure(BleException exception) {

                                     }
                                 });
                                 ABLOOP = true;
                             }else {
                                 // At Point A
                                 LOOP = true;
                                 // The G97 line carries SPEED, ACC, A and B. LOOP stays true until
                                 // a "Dn" report or a stop tap.
                                 byte[] loopcommand = String.format(Locale.US,"G97P50F%.1fA%.2fS%.1fK%.1f\r\n",SPEED,ACC,SliderMin,SliderMax).getBytes();
                                 BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, loopcommand, new BleWriteCallback() {
                                     @Override
                                     public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                     }

                                     @Override
                                     public void onWriteFailure(BleException exception) {

                                     }
                                 });
                             }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }.start();
                vibrator.vibrate(100);
                return true;
            }
        });

        // Speed
        SpeedSeekBar = (SeekBar) findViewById(R.id.speedseekbar);
        // The bar runs from 1 to 100 as a percent of SPEEDMAX.
        SpeedSeekBar.setMax(100);
        SpeedSeekBar.setMin(1);
        SpeedSeekBar.setProgress(50);

        // Acc
        AccSeekBar = (SeekBar) findViewById(R.id.accSeekBar);
        AccSeekBar.setMin(1);
        AccSeekBar.setMax(100);
        // Set before the listener is attached, so ACC keeps initspeed's value until the bar is
        // moved.
        AccSeekBar.setProgress(1);
        AccSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress p maps to a ramp of 1 + 2p/100 seconds: 1.02 s at 1, up to 3 s at 100.
                // ACC is chosen so SPEED/60 is reached in that time; SPEED 300 with p 50 gives a
                // 2.0 s ramp and ACC 2.5. SyncTimeDuration's SPEED/60/ACC term then equals the
                // ramp time shown here.
                ACC = (SPEED / 60) / (1 + 2 * (float)progress/100);
                SyncTimeDuration();
                String Acctime = String.format(Locale.getDefault(),"%.1fs",1 + 2 * (float)progress/100);
                     acctimeview.setText(Acctime);
                      SyncTimeDuration();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                System.out.println("结束");
            }
        });

        SpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // SPEED is recomputed from the bar, and ACC is rescaled to keep the same ramp
                // time. Example: SPEEDMAX 600 and progress 80 give SPEED 480, and with
                // acceleration progress 50, ACC 4.0. Writing the field fires the TextWatcher,
                // which sets the same progress back, so the two do not loop.
                SPEED = (float) progress * SPEEDMAX / 100;
                ACC = (SPEED / 60) / (1 + 2 * (float) AccSeekBar.getProgress() / 100);
                String speed = String.valueOf(progress);
                speedEdit.setText(speed);
               SyncTimeDuration();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // 摇杆链接服务
        sliderrockerview.setRockerChangeListener(new Rockerview.RockerChangeListener() {

            // Code 3 begins a jog: it sends the fixed acceleration, sets Control so reports do not
            // reset the target, and starts the timer. Codes 1 and -1 choose the direction. Code 0
            // clears direction and Control and stops the timer.
            @Override
            public void report(float direction) {
                  if (direction == 0){
                      forward = false;
                      unforward = false;
                      Control = false;
                      stoptimer();
                  }
                  if (direction == 3){
                      SyncACC();
                      Control = true;
                      starttimer();
                  }
                if (direction == 1){
                    forward = true;
                    unforward = false;
                }
                if (direction == -1){
                    forward = false;
                    unforward = true;
                }
            }
        });

        PowerPicker = (NumberPickerView)findViewById(R.id.pan_powerlevelpicker);

        Distance = (TextView)findViewById(R.id.slider_Distance);
        // Shows the full length, which matches A at 0 and B at length.
        Distance.setText(length+"mm");

        // Width is measured on the first layout pass, which has not happened yet. SyncAnimation
        // below still works, because A is 0 and B is length, so every margin and offset comes out
        // 0 whatever width holds.
        getWidth();
        // Sends M114, the G-code position query.
        SyncPosition();
        SyncAnimation();
        SyncPowerData();
        SyncTimeDuration();
    }

    // 创建滑块移动动画
    private void CreateAnimation(){
        animation = new TranslateAnimation(FROMVALUE, (CurrentSliderPosition / length) * width, 0, 0);
        FROMVALUE = (CurrentSliderPosition / length) * width;
        animation.setDuration(100);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    //同步功率档位
    private void SyncPowerData(){
        // Starts at index 1, the middle entry, and sends it once when the screen opens: 1 + 600
        // gives M906X601.
        PowerLevel = 1;
        PowerPicker.setDisplayedValues(powers);
        PowerPicker.setMinValue(0);
        PowerPicker.setMaxValue(powers.length -1);
        PowerPicker.smoothScrollToValue(PowerLevel);
        // Without wrapping, the wheel stops at the first and last entries.
        PowerPicker.setWrapSelectorWheel(false);
        byte[] data = String.format(Locale.US,"M906X%d\r\n",PowerLevel + 600).getBytes();
        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, data, new BleWriteCallback() {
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
                // Index 0 to 2 goes out as 600 to 602.
                PowerLevel = newVal;
                byte[] data = String.format(Locale.US,"M906X%d\r\n",PowerLevel + 600).getBytes();
                BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, data, new BleWriteCallback() {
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
    /* Timer Action */
    private Timer timer;
    /**
     * The timer and its task are created together and discarded together by stoptimer, since a
     * cancelled Timer or TimerTask cannot be scheduled again.
     */
    private TimerTask timerTask;
    private void starttimer(){
        if (timer == null){
            timer = new Timer();
        }
        if (timerTask == null){
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Each 50 ms tick moves the target by 0.05 s of travel at SPEED/60 per second.
                    // With SPEED 300 that is 0.25 per tick, or 5 per second. The limits checked
                    // before each step are 0 and length, not A and B.
                    if (forward && SliderValue < length){
                        SliderValue += 0.05 * SPEED / 60 ;
                    }
                    if (unforward && SliderValue > 0){
                        SliderValue -= 0.05 * SPEED / 60 ;
                    }
                    // Sent on every tick, even with no direction set, so the device keeps
                    // receiving the current target. Jogs use G0, while the other moves here use
                    // G1.
                    byte[] data = String.format(Locale.US,"G0X%.2fF%.2f\r\n",SliderValue,SPEED).getBytes();
                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, data, new BleWriteCallback() {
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
        // First tick after 50 ms, then every 50 ms until stoptimer.
        if (timer != null && timerTask != null)
            timer.schedule(timerTask,50,50);
    }

    private void stoptimer(){
        // Cancelling the Timer ends its thread. Nulling both fields lets starttimer build new
        // ones.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public void getWidth(){
        // The listener removes itself on its first call, so the widths are read once, after the
        // track image and flags are laid out.
        SliderContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                SliderContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                width = SliderContent.getWidth();
                Aflag.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                awidth = Aflag.getWidth();
                Bflag.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                bwidth = Bflag.getWidth();
            }
        });
    }

    /**
     * Timelapse and stopmotion pass the current speed, A, B and position to the next screen. Taps
     * on A, B and loop send moves only when the slider is not BUSY.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.timelapseBtn:
                System.out.println("延时摄影");
                // Fixed M204T100 acceleration is sent before leaving this screen.
                SyncACC();
                Intent timelapse = new Intent(this, Timelapse.class);
                Bundle bundle = new Bundle();
                bundle.putFloat("SLIDERSPEED", SPEED);
                bundle.putFloat("SliderMIN", SliderMin);
                bundle.putFloat("SliderMAX", SliderMax);
                // SPORTMODEL is put only for "slider" or "SLIDER"; any other model leaves it out.
                // Keys here differ in case from the stopmotion bundle ("SliderMIN" vs
                // "SLIDERMIN"), so each receiving screen must read its own spelling.
                if (SLIDERMODEL.equals("slider")){
                    bundle.putString("SPORTMODEL", "slider");
                }
                if (SLIDERMODEL.equals("SLIDER")){
                    bundle.putString("SPORTMODEL", "SLIDER");
                }
                bundle.putFloat("CurrentSliderPosition", CurrentSliderPosition);
                bundle.putFloat("SliderSpeed", SPEED);
                timelapse.putExtras(bundle);
                startActivity(timelapse);
                this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case R.id.stopmotionBtn:
                SyncACC();
                Intent stopmotion = new Intent(this, Stopmotion.class);
                Bundle motionbundle = new Bundle();
                motionbundle.putFloat("SLIDERSPEED", SPEED);
                motionbundle.putFloat("SLIDERMIN", SliderMin);
                motionbundle.putFloat("SLIDERMAX", SliderMax);
                // The model is passed as is, without the check used for timelapse.
                motionbundle.putString("SPORTMODEL", SLIDERMODEL);
                motionbundle.putFloat("CurrentSliderPosition", CurrentSliderPosition);
                motionbundle.putFloat("SliderSpeed", SPEED);
                stopmotion.putExtras(motionbundle);
                startActivity(stopmotion);
                this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case R.id.keyframeBtn:
                Toast testToast = Toast.makeText(getApplicationContext(),"测试中...",Toast.LENGTH_SHORT);
                testToast.setGravity(Gravity.CENTER,0,0);
                testToast.show();
                break;

            case R.id.homebtn:
                    // Reset->Home
                    byte[] homecommand = "G28X\r\n".getBytes();
                    // G28 homing is sent whether or not the slider is BUSY.
                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, homecommand, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {

                        }
                    });
                break;

                    case R.id.setabtn:
                        // M204 with ACC is sent first, then a worker thread sends a G1 move to A
                        // at SPEED. Clearing Control lets reports update SliderValue again.
                        if (!BUSY) {
                            SyncACCeasineasout();
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Control = false;
                                    // Move To Point A
                                    byte[] ASIDE = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMin, SPEED).getBytes();
                                    BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, ASIDE, new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                }
                            }.start();
                        }else {
                           toast.show();
                            }
                            break;

                case R.id.setbbtn:
                       // Same as the A tap, but the move goes to B.
                       if (!BUSY) {
                           SyncACCeasineasout();
                           new Thread() {
                               @Override
                               public void run() {
                                   super.run();
                                   Control = false;
                                   // Move To Point B
                                   byte[] BSIDE = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMax, SPEED).getBytes();
                                   BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, BSIDE, new BleWriteCallback() {
                                       @Override
                                       public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                       }

                                       @Override
                                       public void onWriteFailure(BleException exception) {

                                       }
                                   });
                               }
                           }.start();
                       }else {
                               toast.show();
                               }
                               break;

                case R.id.loopbtn:
                    // When not busy, a tap runs one pass from A to B: it moves to A now, and the
                    // "arv" handler, seeing SINGLE, sends the move to B. When busy, the tap acts
                    // as a stop. It clears all three sequence flags so later arrivals start
                    // nothing, and sends M410 twice.
                    if (!BUSY) {
                        // Single Loop
                        byte[] jsonobject = String.format(Locale.US, "G1X%.2fF%.2f\r\n", SliderMin, SPEED).getBytes();
                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, jsonobject, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                            }

                            @Override
                            public void onWriteFailure(BleException exception) {

                            }
                        });
                        Control = false;
                        SINGLE = true;
                     }else {
                            if (LOOP){
                                LOOP = false;
                            }
                            if (SINGLE) {
                                SINGLE = false;
                            }
                            ABLOOP = false;
                        byte[] stop = "M410\r\n".getBytes();
                        for (int i = 0;i < 2;i++){
                            BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, stop, new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                }

                                @Override
                                public void onWriteFailure(BleException exception) {

                                }
                            });
                        }
                        // The button is disabled for two seconds after a stop.
                        view.setEnabled(false);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setEnabled(true);
                            }
                        }, 2000);
                    }
                        break;

            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            // Only the home arrow is handled, and true is returned for every item.
            switch(item.getItemId()){
                case android.R.id.home:
                    // "slider" ends the BLE session and returns to the device search. "SLIDER"
                    // goes back to the length screen. Any other model leaves the screen open.
                    if (SLIDERMODEL.equals("slider")){
                        BleManager.getInstance().cancelScan();
                        BleManager.getInstance().destroy();
                        Intent SearchIntent = new Intent(this,SearchActivity.class);
                        startActivity(SearchIntent);
                        this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        finish();
                    }

                    if (SLIDERMODEL.equals("SLIDER")) {
                         Intent LengthIntent = new Intent(this, SliderLength.class);
                         startActivity(LengthIntent);
                          this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                          finish();
                    }
                    break;
            }
            return true;
        }

        private void SyncTimeDuration(){
            // Run time in seconds is |B - A| / SPEED * 60 plus the ramp SPEED / 60 / ACC. Example:
            // A 0, B 800, SPEED 300 and ACC 5 give 160 + 1 = "161.0s". The default locale applies
            // only to this display; commands use Locale.US so their decimal mark is always '.'.
            String data = String.format(Locale.getDefault(),"%.1fs",Math.abs(SliderMax-SliderMin) / SPEED * 60 + (SPEED / 60 / ACC ));
             durationtime.setText(data);
    }

    /**
     * This runs three seconds after the last edit. It hides the keyboard and clamps the field: above
     * 100, or negative, becomes 100, and empty becomes 1. Zero is left as typed.
     */
    private Runnable delayRun = new Runnable() {
        @Override
        public void run() {
             InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
              mInputMethodManager.hideSoftInputFromWindow(speedEdit.getWindowToken(), 0);

              speedEdit.clearFocus();

            if (speedEdit.getText().toString().length() >0){
                float data = Float.valueOf("0" + speedEdit.getText().toString());
                if (data > 100 || data < 0){
                    SpeedSeekBar.setProgress(100);
                    speedEdit.setText("100");
                }

            }
            if (speedEdit.getText().toString().length() <= 0){
                speedEdit.setText("1");
                SpeedSeekBar.setProgress(1);
            }
            // Refreshes the estimate after any correction to the field.
            SyncTimeDuration();
        }
    };


    /**
     * Handles the "slider" broadcast by extra key. "q:" is a position that also locks the
     * controls, "arv" an arrival, "Dn" a finish and "sliderposition" a plain position. If one
     * Intent carries several keys, they are handled in that order.
     */
    public class SliderRecever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Objects.equals(intent.getAction(), "slider")) {

                if (intent.getStringExtra("q:") != null){

                    // The first such report locks the speed controls and shows the go icon; later
                    // ones only move the camera icon.
                    if (!BUSY){
                        LoopBtn.setBackgroundResource(R.drawable.go);
                        BUSY = true;
                        SpeedSeekBar.setEnabled(false);
                        AccSeekBar.setEnabled(false);
                        speedEdit.setEnabled(false);
                    }

                    String  position = intent.getStringExtra("q:");
                    // Float.parseFloat throws NumberFormatException if the extra is not a number.
                    CurrentSliderPosition = Float.parseFloat(position);
                    CreateAnimation();
                    FROMVALUE = (CurrentSliderPosition / length) * width;
                    SliderCamera.startAnimation(animation);
                    animation.setFillAfter(true);
                    // SliderValue follows this report even while Control is set, unlike the
                    // "sliderposition" path below.
                    SliderValue = CurrentSliderPosition;
                }

                if (intent.getStringExtra("arv") != null){
                    // Unlocks only when no sequence is pending. During a single pass or an A-B
                    // start, an arrival triggers the next command below instead.
                    if (BUSY && !SINGLE && !LOOP && !ABLOOP){
                        LoopBtn.setBackgroundResource(R.drawable.start);
                        BUSY = false;
                        SpeedSeekBar.setEnabled(true);
                        AccSeekBar.setEnabled(true);
                        speedEdit.setEnabled(true);
                    }
                    // Second leg of a single pass: the slider is at A, so it now goes to B.
                    // Clearing SINGLE lets the arrival at B unlock the controls.
                    if (SINGLE){
                        byte[] jsonobject = String.format(Locale.US,"G1X%.2fF%.2f\r\n",SliderMax,SPEED).getBytes();
                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, jsonobject, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                            }

                            @Override
                            public void onWriteFailure(BleException exception) {

                            }
                        });
                        SINGLE = false;
                    }
                    // A has been reached in the long-press loop, so the G97 loop starts here. This
                    // line puts a fixed 100 after A, where the direct path sends ACC. Setting LOOP
                    // keeps later arrivals from unlocking.
                    if (ABLOOP){
                        ABLOOP = false;
                        byte[] jsonobject = String.format(Locale.US,"G97P50F%.2fA100S%.2fK%.2f\r\n",SPEED,SliderMin,SliderMax).getBytes();
                        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, jsonobject, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                            }

                            @Override
                            public void onWriteFailure(BleException exception) {

                            }
                        });
                        LOOP = true;
                    }
                }

                // Clears LOOP and unlocks the controls; SINGLE and ABLOOP are left as they are.
                if (intent.getStringExtra("Dn") != null){
                    if (LOOP){
                        LOOP = false;
                    }
                    if (BUSY){
                        LoopBtn.setBackgroundResource(R.drawable.start);
                        BUSY = false;
                        SpeedSeekBar.setEnabled(true);
                        AccSeekBar.setEnabled(true);
                        speedEdit.setEnabled(true);
                    }
                }

                if (intent.getStringExtra("sliderposition") != null){
                    String  position = intent.getStringExtra("sliderposition");
                    CurrentSliderPosition = Float.parseFloat(position);
                    CreateAnimation();
                    SliderCamera.startAnimation(animation);
                    animation.setDuration(100);
                    animation.setFillAfter(true);
                    // While jogging, reports do not replace the timer's target, so the jog does
                    // not jump back to the last reported point.
                    if (!Control){
                        SliderValue = CurrentSliderPosition;
                    }
                  }
                }
            }
        }
    /**
     * A "reconnected" broadcast with that extra triggers a new position query.
     */
    public class ReConnectedReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Objects.equals(intent.getAction(), "reconnected")) {
                if (intent.getStringExtra("reconnected") != null){
                    SyncPosition();
                }
            }
            }
        }

    /**
     * Fixed acceleration, used for joystick jogs and before leaving for the timelapse and
     * stopmotion screens.
     */
    private void SyncACC(){
        byte[] start = "M204T100\r\n".getBytes();
        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, start, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {

            }

            @Override
            public void onWriteFailure(BleException exception) {

            }
        });
    }

    private void SyncACCeasineasout(){
        // ACC is sent with two decimals: SPEED 300 at the lowest ramp setting gives 5 / 1.02, sent
        // as "M204T4.90".
        byte[] start = String.format(Locale.US,"M204T%.2f\r\n",ACC).getBytes();
        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, start, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {

            }

            @Override
            public void onWriteFailure(BleException exception) {

            }
        });
    }

    private void SyncPosition(){
        byte[] position = "M114\r\n".getBytes();
        BleManager.getInstance().write(DeviceInfo.getSliderDevice(), UUID_SERVER, UUID_WRITE, position, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {

            }

            @Override
            public void onWriteFailure(BleException exception) {

            }
        });
    }
    /**
     * Redraws the span and both flags from the current A and B over 500 ms, and stores the flag
     * offsets as the start points for the next moves.
     */
    private void SyncAnimation(){
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) SliderContentView.getLayoutParams();
        params.setMargins((int) ((SliderMin / length) * width), 0, (int) (((length - SliderMax) / length) * width), 0);
        SliderContentView.setLayoutParams(params);
        TranslateAnimation Bposition = new TranslateAnimation(BFROMVALUE, -((length - SliderMax) / length) * width, 0, 0);
        Bposition.setDuration(500);
        Bflag.startAnimation(Bposition);
        Bposition.setFillAfter(true);
        BFROMVALUE = -((length - SliderMax) / length) * width;
        TranslateAnimation Aposition = new TranslateAnimation(AFROMVALUE,  (SliderMin / length) * width, 0, 0);
        Aposition.setDuration(500);
        Aflag.startAnimation(Aposition);
        Aposition.setFillAfter(true);
        AFROMVALUE = (SliderMin / length) * width;
        SyncTimeDuration();
    }

    /**
     * The slider receiver has already been dropped in onPause, so only the reconnect receiver is
     * unregistered here. stoptimer ends any jog still running.
     */
    @Override
    protected void onDestroy() {
        if (listener != null) {
            listener.unregister();
        }
        stoptimer();
        if (this.reconnectedreceiver != null){
            this.unregisterReceiver(reconnectedreceiver);
            reconnectedreceiver = null;
        }
        super.onDestroy();
        ActivManager.getAppManager().finishActivity(this);
    }

    // Receiver
    SliderRecever sliderRecever;
    /**
     * Null means not registered. CreateReceiver and the lifecycle methods check this so a receiver
     * is not registered or unregistered twice.
     */
    ReConnectedReceiver reconnectedreceiver;

    @Override
    protected void onStart() {
        // Re-registers any receiver dropped while the screen was stopped.
        CreateReceiver();
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Slider reports are ignored while the screen is paused. The receiver is rebuilt on the
        // next onStart, onResume or unlock.
        if (this.sliderRecever != null){
            this.unregisterReceiver(sliderRecever);
            sliderRecever = null;
        }
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // CreateReceiver skips any receiver that onStart has already registered.
        CreateReceiver();
        MobclickAgent.onResume(this);
    }
}
