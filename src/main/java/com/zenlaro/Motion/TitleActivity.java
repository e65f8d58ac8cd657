/*
 * Drives one motorised axis from an Android screen over Bluetooth LE. A joystick jogs the axis,
 * long presses store end points A and B, taps move to them, and a loop button runs one A-then-B
 * pass, a repeating A–B cycle or a stop. Device commands are short G-code-style text lines written
 * to DeviceInfo.getPanDevice() through BleManager. Reports come back as "pan" broadcasts handled
 * by TiltReceiver, which turns the camera icon and sets the BUSY, SINGLE, LOOP and ABLOOP flags
 * that decide what the handlers and the next "arv" report do. Positions use 400 units per full
 * turn, so every angle shown is value/400*360.
 */
package com.zenlaro.Motion;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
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

/**
 * Expects to be started with an extras Bundle holding TILTSPEEDMAX. Screen state lives in the
 * fields below and is read by the UI thread, the jog Timer thread and short worker threads.
 */
public class TitleActivity extends AppCompatActivity {

    /**
     * Text views for the A and B flags, the ramp time, the estimated run time and the A–B angle.
     * The flags start at alpha 0 and stay hidden until their point is first stored.
     */
    private TextView TILTAFLAG, TILTBFLAG, accTimeview,DurationTime,Distance;
    private ImageView TiltCamera;
    private RotateAnimation AnimationP;
    /**
     * Draws the arc between A and B once both points are stored.
     */
    private Circle CIRCLE;
    private Rockerview tiltrockerview;//摇杆
    private Button SetA,SetB,TimeLapse,StopMotion,KeyFrame,LoopBtn;
    private SeekBar accSeekbar,speedSeekbar;
    private ButtonListenner buttonListenner;
    private EditText speedEdit;
    private Toolbar mToolbar;
    private NumberPickerView PowerPicker;

    /**
     * One shared "please wait" toast, shown again for each tap on A or B while BUSY.
     */
    private Toast toast;

    private ScreenListener listener;
    ReConnectedReceiver reconnectedreceiver;
    TiltReceiver tiltReceiver;
    /**
     * Service and characteristic UUIDs used by every write in this class.
     */
    final String UUID_SERVER = "0000fff0-0000-1000-8000-00805f9b34fb";
    final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

    private Vibrator vibrator;
    /**
     * Jog direction, set by the rocker and read by the timer task every 50 ms. When both are
     * false, the task resends the same target.
     */
    private Boolean forward=false;
    private Boolean reverse=false;
    /**
     * True while the rocker is in use. While it is true, incoming positions stop overwriting
     * TiltValue, so the jog target grows from its own last value.
     */
    private Boolean CONTROL=false;
    private Timer timer;//用于摇杆控制的timer
    private TimerTask timerTask;
    private Handler handler=new Handler();

    /**
     * TiltMin is point A and TiltMax is point B, set by long presses. They are static, so they
     * keep their values across instances of this activity in the same process.
     */
    static float TiltMax;
    static float TiltMin;
    /**
     * TiltValue is the jog target sent with G0. TILTSPEED is a percentage of TILTSPEEDMAX, and
     * TILTACC is the value SyncACCeasineasout sends.
     */
    private float TiltValue;
    private float TILTSPEED;
    private float TILTSPEEDMAX;//这个是传递进的值，永久不变
    private float TILTACC;
    /**
     * Picker index 0..2, sent to the device as 600 plus the index.
     */
    private Integer PowerLevel;

    private float RFromValue=0f;//动画变量
    private float RToValue=0f;
    /**
     * Start and end positions, in device units, for the A and B flag animations. After each
     * animation From is set to To, so the next one starts where the last one ended.
     */
    private float TiltAFromValue=0f;
    private float TiltAToValue=0f;
    private float TiltBFromValue=0f;
    private float TiltBToValue=0f;
    /**
     * Last position the device reported. A long press stores it as A or B, and it is passed to the
     * timelapse and stop-motion screens.
     */
    private float CurrentTiltPosition;

    /**
     * Record whether each point has been stored; the arc is drawn only once both are.
     */
    private Boolean SetTiltA=false;
    private Boolean SetTiltB=false;
    /**
     * SINGLE makes the next "arv" send a move to B. ABLOOP makes it start the G97 A–B loop, after
     * which LOOP is set. BUSY is set by "q:" and cleared by "Dn", or by an "arv" with nothing
     * pending.
     */
    private Boolean SINGLE=false;
    private Boolean LOOP=false;
    private Boolean ABLOOP=false;
    private Boolean BUSY=false;
    /**
     * Picker labels; index i is sent as M906X(600+i).
     */
    private String[] powers={"I", "II", "III"};

    /**
     * initspeed runs after initView because SyncTimeDuration writes into DurationTime, which
     * initView looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);
        ActivManager.getAppManager().addActivity(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new  SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status);
        // The launching intent must carry an extras Bundle. A missing TILTSPEEDMAX key reads as 0,
        // which makes every derived speed 0.
        Bundle bundletick = this.getIntent().getExtras();
        TILTSPEEDMAX=bundletick.getFloat("TILTSPEEDMAX") ;
        CreateReceiver();
        vibrator =(Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        buttonListenner = new ButtonListenner();
        //初始化控件
        initView();
        //初始化一些数据
        initspeed();
    }
    /**
     * Registers TiltReceiver for action "pan" and ReConnectedReceiver for "reconnected". It is
     * called from onCreate, onStart, onResume and the unlock callback.
     */
    private void CreateReceiver() {
        // The null checks prevent a second registration. onPause unregisters the tilt receiver and
        // sets it to null, so onStart, onResume or an unlock registers it again.
        if (tiltReceiver==null){
            IntentFilter Tiltfilter = new IntentFilter();
            Tiltfilter.addAction("pan");
            tiltReceiver = new TiltReceiver();
            registerReceiver(tiltReceiver, Tiltfilter);
        }
        if (reconnectedreceiver==null){
            IntentFilter reconnectFilter = new IntentFilter();
            reconnectedreceiver = new ReConnectedReceiver();
            reconnectFilter.addAction("reconnected");
            registerReceiver(reconnectedreceiver, reconnectFilter);
        }
    }

    /**
     * Finds and wires every view, then asks the device for its position, shows the estimated
     * duration and sends the starting power level. Each seekbar gets its initial progress before
     * its listener is attached, so those calls do not run the listener.
     */
    private void initView() {
        // Only unlocking does anything here: it registers any receiver that onPause dropped.
        // Screen on and off are ignored.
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
        mToolbar = findViewById(R.id.tilt_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CIRCLE=findViewById(R.id.tilt_circle);
        TiltCamera=findViewById(R.id.tilt_camera);

        TILTAFLAG=findViewById(R.id.tilt_Aflag);
        TILTAFLAG.setAlpha(0);
        TILTBFLAG=findViewById(R.id.tilt_Bflag);
        TILTBFLAG.setAlpha(0);

        tiltrockerview=findViewById(R.id.tilt_rockerview);
        // Value 3 sends the fixed M204T100 acceleration, sets CONTROL and starts the 50 ms jog
        // timer. 1 and -1 pick the direction. 0 cancels the timer and clears CONTROL, so position
        // reports reset TiltValue again.
        tiltrockerview.setRockerChangeListener(new Rockerview.RockerChangeListener() {
            @Override
            public void report(float value) {
                if (value==0){
                    forward=false;
                    reverse=false;
                    stoptimer();
                    CONTROL=false;
                }
                if (value==3){
                    SyncACC();
                    CONTROL=true;
                    starttimer();
                }
                if (value==1){//前
                    forward=true;
                    reverse=false;
                }
                if (value==-1){//后
                    forward=false;
                    reverse=true;
                }

            }
        });
        SetA=findViewById(R.id.tilt_setabtn);
        SetA.setOnLongClickListener(buttonListenner);//长按事件
        SetA.setOnClickListener(buttonListenner);//短按事件

        SetB=findViewById(R.id.tilt_setbbtn);
        SetB.setOnLongClickListener(buttonListenner);//长按事件
        SetB.setOnClickListener(buttonListenner);//短按事件

        LoopBtn=findViewById(R.id.tilt_LoopBtn);
        LoopBtn.setOnLongClickListener(buttonListenner);
        LoopBtn.setOnClickListener(buttonListenner);

        TimeLapse=findViewById(R.id.tilt_timelapse);
        TimeLapse.setOnClickListener(buttonListenner);

        KeyFrame=findViewById(R.id.tilt_keyframebtn);
        KeyFrame.setOnClickListener(buttonListenner);

        StopMotion=findViewById(R.id.tilt_stopmotionbtn);
        StopMotion.setOnClickListener(buttonListenner);

        speedEdit=findViewById(R.id.tilt_speedEdit);
        // Runs on every focus change, gained or lost, while the window has focus. It restarts the
        // 3 s countdown that hides the keyboard and checks the entry.
        speedEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasWindowFocus()){
                    speedEdit.setCursorVisible(true);
                    speedEdit.setSelectAllOnFocus(true);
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
                if (speedEdit.getText().toString().length()>0){
                    speedEdit.setSelection(speedEdit.getText().length());
                    float SpeedValue = Float.valueOf("0"+speedEdit.getText().toString());//"0" lets a lone "." parse
                    // Only values with 0 < value <= 100 are applied; anything else is left for
                    // delayRun to correct. The seekbar takes the integer part, and TILTSPEED =
                    // value/100*TILTSPEEDMAX, so 50 with a max of 200 gives 100.
                    if (SpeedValue > 0&& SpeedValue<=100){
                        speedSeekbar.setProgress((int) SpeedValue);
                        TILTSPEED = SpeedValue/100*TILTSPEEDMAX;
                    }
                }
                // Every edit restarts the 3 s countdown, so delayRun runs only after typing
                // pauses.
                if (delayRun != null) {

                   handler.removeCallbacks(delayRun);
                   handler.postDelayed(delayRun, 3000);
                }

            }
        });
        DurationTime=findViewById(R.id.tilt_timeduration);

        toast=Toast.makeText(getApplicationContext(),"请稍后",Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);

        speedSeekbar=findViewById(R.id.tilt_speedseekbar);
        // Speed is a 1..100 percentage of TILTSPEEDMAX. The starting 50 matches initspeed's half
        // speed.
        speedSeekbar.setMax(100);
        speedSeekbar.setMin(1);
        speedSeekbar.setProgress(50);
        speedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Example: progress 50 with TILTSPEEDMAX 200 gives TILTSPEED 100. With ramp
                // progress 1 the ramp factor is 1.02, so TILTACC = 100/60/1.02 ≈ 1.63. Setting the
                // text then runs the edit watcher, which restarts the keyboard-hide countdown.
                TILTSPEED = (float) progress*TILTSPEEDMAX/100;
                TILTACC=TILTSPEED/60/((accSeekbar.getProgress()/100f)*2+1);
                String string=String.valueOf(progress);
                speedEdit.setText(string);
                SyncTimeDuration();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        accTimeview=findViewById(R.id.tilt_acctimeview);
        accSeekbar=findViewById(R.id.tilt_accseekbar);
        // Ramp progress 1..100 maps to a ramp time of 1.02 to 3.0 s through progress/100*2+1.
        accSeekbar.setMax(100);
        accSeekbar.setMin(1);
        accSeekbar.setProgress(1);
        accSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                float TimeTmax=2;
                // TILTACC is TILTSPEED/60 divided by the ramp time, so speeding up to TILTSPEED
                // takes acctime seconds. Example: speed 120 and progress 50 give a ramp of 2.0 s
                // and TILTACC = 120/60/2 = 1.0.
                TILTACC=TILTSPEED/60/((progress/100f)*TimeTmax+1);
                SyncTimeDuration();
                float acctime=(progress/100f)*TimeTmax+1;
                String accData=String.format(Locale.getDefault(),"%.1fs",acctime);
                accTimeview.setText(accData);
                SyncTimeDuration();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        PowerPicker=findViewById(R.id.tilt_powerlevelpicker);
        Distance = findViewById(R.id.tilt_Distance);
        // Angle between the stored points. Example: |B−A| = 100 units shows 90.00°. Because the
        // points are static, this can show points stored on an earlier visit to the screen.
        @SuppressLint("DefaultLocale")String distance=String.format(Locale.getDefault(),"%.2f°",Math.abs(TiltMax-TiltMin)/400*360);
        Distance.setText(distance);

        // SyncTimeDuration runs here before initspeed sets TILTSPEED. Its text is replaced when
        // initspeed runs right after initView.
        SyncPosition();
        SyncTimeDuration();
        SyncPowerData();
    }

    /**
     * Sets up the three-value picker at index 1 ("II") and sends M906X601 at once, so the device
     * matches what the picker shows. Each later pick sends M906X600, M906X601 or M906X602. Write
     * callbacks here, as elsewhere in the class, are empty, so a failed write changes nothing on
     * screen.
     */
    private void SyncPowerData() {
        PowerLevel=1;
        PowerPicker.setDisplayedValues(powers);
        PowerPicker.setMinValue(0);
        PowerPicker.setMaxValue(powers.length-1);
        PowerPicker.smoothScrollToValue(PowerLevel);
        PowerPicker.setWrapSelectorWheel(false);
        // Locale.US keeps the digits ASCII whatever the device locale is.
        String data =String.format(Locale.US,"M906X%d\r\n",PowerLevel+600);
        final byte[] datasend = data.getBytes();
        BleManager.getInstance().write(
                DeviceInfo.getPanDevice(),
                UUID_SERVER,
                UUID_WRITE,
                datasend,
                new BleWriteCallback() {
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
                PowerLevel=newVal;
                String data =String.format(Locale.US,"M906X%d\r\n",PowerLevel+600);
                final byte[] datasend = data.getBytes();
                BleManager.getInstance().write(
                        DeviceInfo.getPanDevice(),
                        UUID_SERVER,
                        UUID_WRITE,
                        datasend,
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
     * Sends M114. It is used at start-up and again when ReConnectedReceiver sees a reconnect.
     */
    private void SyncPosition() {
        String data = "M114\r\n";
        final byte[] datasend = data.getBytes();

        BleManager.getInstance().write(
                DeviceInfo.getPanDevice(),
                UUID_SERVER,
                UUID_WRITE,
                datasend,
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
     * Sends a fixed M204T100 instead of the ramp-based value. It is used before jogging and before
     * opening the timelapse or stop-motion screens.
     */
    private void SyncACC() {
        String data = "M204T100\r\n";
        final byte[] datasend = data.getBytes();
        BleManager.getInstance().write(
                DeviceInfo.getPanDevice(),
                UUID_SERVER,
                UUID_WRITE,
                datasend,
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
     * Cancels both objects and drops them. A cancelled Timer cannot schedule again, so nulling
     * them lets starttimer build fresh ones.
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
     * Needs stoptimer between uses, because scheduling the same TimerTask twice throws
     * IllegalStateException. The task runs on the Timer's own thread, not on the UI thread.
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
                        // Each 50 ms tick moves the target by TILTSPEED*0.05/60, which is
                        // TILTSPEED units per minute. Example: TILTSPEED 120 gives 0.1 units per
                        // tick, or 2 units per second.
                        TiltValue = (float)(TiltValue +TILTSPEED*0.05/60);
                    }
                    if (reverse) {
                        TiltValue = (float)(TiltValue- TILTSPEED*0.05/60);
                    }
                    // Sends the absolute target with TILTSPEED as the feed, both with two
                    // decimals.
                    String data = String.format(Locale.US,"G0X%.2fF%.2f\r\n",TiltValue,TILTSPEED);//修改坐标
                    final byte[] datasend = data.getBytes();
                    BleManager.getInstance().write(
                            DeviceInfo.getPanDevice(),
                            UUID_SERVER,
                            UUID_WRITE,
                            datasend,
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
        // First run after 50 ms, then every 50 ms until stoptimer.
        if (timer != null && timerTask != null )
            timer.schedule(timerTask, 50, 50);
    }

    /**
     * Half of TILTSPEEDMAX matches the seekbar's 50. TILTACC here uses a ramp factor of 1, so the
     * shown duration adds 1.0 s for the ramp.
     */
    private void initspeed() {
        TILTSPEED =TILTSPEEDMAX/2;
        TILTACC=TILTSPEED/60;
        SyncTimeDuration();
    }

    @SuppressLint("DefaultLocale")
    private void SyncTimeDuration() {
        float distance = Math.abs(TiltMax-TiltMin);
        float  Etime=distance/TILTSPEED*60+TILTSPEED/60/TILTACC;
        String TimeDuration=String.format(Locale.getDefault(),"%.1fs",Etime);
        DurationTime.setText(TimeDuration);
    }

    /**
     * Runs on the main thread, because the Handler was created with the activity. It hides the
     * keyboard and clears focus, resets out-of-range entries to 100 and an empty field to 1, then
     * refreshes the duration.
     */
    private Runnable delayRun=new Runnable() {
        @Override
        public void run() {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(speedEdit.getWindowToken(), 0);
            speedEdit.clearFocus();
            if (speedEdit.getText().toString().length()>0){
                float SpeedValue = Float.valueOf("0"+speedEdit.getText().toString());
                // Example: "150" becomes "100". Setting the seekbar and the text runs both
                // listeners, which set TILTSPEED to TILTSPEEDMAX.
                if (SpeedValue>100||SpeedValue<0){
                    speedSeekbar.setProgress(100);
                    speedEdit.setText("100");
                }
            }
            if (speedEdit.getText().toString().length()<=0){
                speedEdit.setText("1");
                speedSeekbar.setProgress(1);
            }
            SyncTimeDuration();
        }
    };

    /**
     * Turns the camera icon about its centre from the last shown angle to the new one in 100 ms,
     * and fillAfter keeps it at the end angle. Example: a move from 100 to 200 units turns it from
     * 90° to 180°.
     */
    private void CreateRotatorAnimation(){
        AnimationP =new RotateAnimation(RFromValue/400*360,RToValue/400*360, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        AnimationP.setDuration(100);
        AnimationP.setFillAfter(true);
    }

    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS. onCreate calls it only with true, and only on KitKat
     * or later.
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

    /**
     * One listener for every button. A long press stores A or B, or prepares the A–B loop. A tap
     * moves to A or B, runs a single pass or stops, or opens another screen.
     */
    class ButtonListenner implements View.OnClickListener,View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()){
                case R.id.tilt_setabtn:
                    // Stores the current position as A and swings the A flag to it in 500 ms,
                    // pivoting on its bottom centre (pivot y 1.0).
                    TiltMin = CurrentTiltPosition;
                    if (!SetTiltA){
                        SetTiltA=true;
                        TILTAFLAG.setAlpha(1);
                    }
                    TiltAToValue=CurrentTiltPosition;
                    RotateAnimation rotateAnimation =new RotateAnimation(TiltAFromValue/400*360,TiltAToValue/400*360, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,1f);
                    rotateAnimation.setDuration(500);
                    rotateAnimation.setFillAfter(true);
                    TILTAFLAG.startAnimation(rotateAnimation);
                    TiltAFromValue=TiltAToValue;
                    // With B also set, the arc starts at B and spans −(B−A) in degrees. Example: A
                    // 50, B 150 gives a start of 135° and an arc of −90°.
                    if (SetTiltB){
                        if (TiltMin < TiltMax){
                            CIRCLE.setStartposition(TiltMax/400*360);
                            CIRCLE.setArc(-(TiltMax-TiltMin)/400*360);
                        }else {
                            CIRCLE.setStartposition(TiltMax/400*360);
                            CIRCLE.setArc(-(TiltMax-TiltMin)/400*360);
                        }
                    }
                    SyncTimeDuration();
                    vibrator.vibrate(200);
                    @SuppressLint("DefaultLocale")String distance=String.format(Locale.getDefault(),"%.2f°",Math.abs(TiltMax-TiltMin)/400*360);
                    Distance.setText(distance);
                    break;
                case R.id.tilt_setbbtn:
                    // Works like A: stores TiltMax and swings the B flag. If A is set, the arc
                    // starts at A and spans B−A; for A 50 and B 150 that is a start of 45° and an
                    // arc of 90°.
                    TiltMax = CurrentTiltPosition;
                    if (!SetTiltB){
                        SetTiltB=true;
                        TILTBFLAG.setAlpha(1);
                    }
                    TiltBToValue = CurrentTiltPosition;
                    RotateAnimation rotateAnimation1 =new RotateAnimation(TiltBFromValue/400*360,TiltBToValue/400*360, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,1f);
                    rotateAnimation1.setDuration(500);
                    rotateAnimation1.setFillAfter(true);
                    TILTBFLAG.startAnimation(rotateAnimation1);
                    TiltBFromValue =TiltBToValue;

                    if (SetTiltA){
                        if (TiltMin < TiltMax){
                            CIRCLE.setStartposition(TiltMin/400*360);
                            CIRCLE.setArc((TiltMax-TiltMin)/400*360);
                        }else {
                            CIRCLE.setStartposition(TiltMin/400*360);
                            CIRCLE.setArc((TiltMax-TiltMin)/400*360);
                        }
                    }
                    SyncTimeDuration();
                    vibrator.vibrate(200);
                    @SuppressLint("DefaultLocale")String distances=String.format(Locale.getDefault(),"%.2f°",Math.abs(TiltMax-TiltMin)/400*360);
                    Distance.setText(distances);
                    break;
                case R.id.tilt_LoopBtn:
                    // Sets ABLOOP, sends the ramp acceleration and moves to A. The next "arv"
                    // report then sends the G97 loop command.
                    CONTROL=false;
                    ABLOOP=true;
                    SyncACCeasineasout();
                    String data = String.format(Locale.US,"G1X%.2fF%.2f\r\n",TiltMin,TILTSPEED);//修改坐标
                    final byte[] datasend = data.getBytes();
                    BleManager.getInstance().write(
                            DeviceInfo.getPanDevice(),
                            UUID_SERVER,
                            UUID_WRITE,
                            datasend,
                            new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                }
                                @Override
                                public void onWriteFailure(BleException exception) {
                                }
                            });
                    vibrator.vibrate(300);
                    break;
                default:
                    break;
            }
            // Returning true consumes the long press, so the same gesture does not also fire
            // onClick.
            return true;
        }
        @Override
        public void onClick(View v){
            switch (v.getId()){
                // While BUSY the tap only shows the toast. Otherwise the ramp acceleration is
                // written first, then a new thread writes the move to A.
                case R.id.tilt_setabtn:
                    System.out.println("点击");
                    if (BUSY){
                        toast.show();
                        break;
                    }
                    SyncACCeasineasout();
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            // Clearing CONTROL lets position reports update TiltValue again after
                            // a jog.
                            CONTROL=false;
                            String data =String.format(Locale.US,"G1X%.2fF%.2f\r\n", TiltMin,TILTSPEED);//修改坐标
                            final byte[] datasend = data.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    datasend,
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }
                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                        }
                    }.start();
                    break;
                // Same as A, with TiltMax as the target.
                case R.id.tilt_setbbtn:
                    if (BUSY){
                        toast.show();
                        break;
                    }
                    SyncACCeasineasout();
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            CONTROL=false;
                            String data =
                                    String.format(Locale.US,"G1X%.2fF%.2f\r\n", TiltMax,TILTSPEED);//修改坐标
                            final byte[] datasend = data.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    datasend,
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }
                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                        }
                    }.start();
                    break;
                // Restores the fixed acceleration, then opens the timelapse screen with A, B, the
                // current position and half of TILTSPEEDMAX.
                case R.id.tilt_timelapse:
                    SyncACC();
                    Intent intentTimelapse = new Intent(TitleActivity.this,Timelapse.class);
                    Bundle bundleTimelapse = new Bundle();
                    bundleTimelapse.putFloat("TILTSPEED",TILTSPEEDMAX/2);
                    bundleTimelapse.putFloat("TiltMIN",TiltMin);
                    bundleTimelapse.putFloat("TiltMAX",TiltMax);
                    bundleTimelapse.putString("SPORTMODEL","TILT");
                    bundleTimelapse.putFloat("CurrentTiltPosition",CurrentTiltPosition);
                    bundleTimelapse.putFloat("TiltSpeed",TILTSPEEDMAX/2);
                    intentTimelapse.putExtras(bundleTimelapse);
                    startActivity(intentTimelapse);
                    overridePendingTransition(R.anim.in_from_right,
                            R.anim.out_to_left);
                    break;
                // Restores the fixed acceleration and opens the stop-motion screen, passing the
                // same values under the keys and model string shown.
                case R.id.tilt_stopmotionbtn:
                    SyncACC();
                    Intent intentStop = new Intent(TitleActivity.this,Stopmotion.class);
                    Bundle bundleStop = new Bundle();
                    bundleStop.putFloat("PANSPEED",TILTSPEEDMAX/2);
                    bundleStop.putFloat("PANMIN",TiltMin);
                    bundleStop.putFloat("PANMAX",TiltMax);
                    bundleStop.putString("SPORTMODEL","PAN");
                    bundleStop.putFloat("CurrentPanPosition",CurrentTiltPosition);
                    bundleStop.putFloat("PanSpeed",TILTSPEEDMAX/2);
                    intentStop.putExtras(bundleStop);
                    startActivity(intentStop);
                    overridePendingTransition(R.anim.in_from_right,
                            R.anim.out_to_left);
                    break;
                case R.id.tilt_keyframebtn:
                    // Local toast, separate from the busy toast field.
                    Toast toast=Toast.makeText(getApplicationContext(),"测试中...",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    break;
                case R.id.tilt_LoopBtn:
                    // While busy, Loop acts as stop. It clears the pending single, loop and A/B-loop
                    // flags so that the next "arv" starts nothing, then sends M410.
                    if (BUSY){
                        if (LOOP){
                            LOOP=false;
                        }if (SINGLE){
                            SINGLE=false;
                        }
                        ABLOOP=false;
                        String data ="M410\r\n";
                        final byte[] datasendStop = data.getBytes();
                        BleManager.getInstance().write(
                                DeviceInfo.getPanDevice(),
                                UUID_SERVER,
                                UUID_WRITE,
                                datasendStop,
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    }
                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                });
                        // The button is disabled for 2 s after the stop command.
                        v.setEnabled(false);
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setEnabled(true);
                            }
                        }, 2000);
                        break;
                    }
                        // When idle, a tap starts one pass. It moves to A now, and SINGLE makes
                        // the next "arv" send the move to B.
                        String data1 = String.format(Locale.US,"G1X%.2fF%.2f\r\n",TiltMin,TILTSPEED);//修改坐标
                        final byte[] datasend1 = data1.getBytes();
                        BleManager.getInstance().write(
                                DeviceInfo.getPanDevice(),
                                UUID_SERVER,
                                UUID_WRITE,
                                datasend1,
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }
                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                });
                        CONTROL=false;
                        SINGLE=true;
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Sends TILTACC with two decimals, for example M204T1.63. It is called before moves started by
     * A or B taps and by the Loop long press.
     */
    private void SyncACCeasineasout(){
        String data = String.format(Locale.US,"M204T%.2f\r\n",TILTACC);
        final byte[] datasend = data.getBytes();
        BleManager.getInstance().write(
                DeviceInfo.getPanDevice(),
                UUID_SERVER,
                UUID_WRITE,
                datasend,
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
     * Asks for the position again when a "reconnected" broadcast carries a non-null "reconnected"
     * extra.
     */
    public class ReConnectedReceiver extends  BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "reconnected")) {
                String readconnect = intent.getStringExtra("reconnected");
                if (readconnect!=null){
                    SyncPosition();
                }
            }
        }
    }

    /**
     * Handles every device report. It is registered only for action "pan" and runs on the main
     * thread, which is why it can change views directly.
     */
    public class  TiltReceiver extends BroadcastReceiver {

        @SuppressLint("DefaultLocale")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "pan")) {
                // A "panposition" string turns the camera icon and, while the rocker is not in
                // use, resyncs the jog target. A non-numeric string makes parseFloat throw
                // NumberFormatException.
                String readtilt = intent.getStringExtra("panposition");
                if (readtilt != null) {
                    CurrentTiltPosition=Float.parseFloat(readtilt);
                    RToValue= CurrentTiltPosition;
                    CreateRotatorAnimation();
                    TiltCamera.startAnimation(AnimationP);
                    RFromValue=RToValue;
                    if (!CONTROL){
                        TiltValue= CurrentTiltPosition;
                    }
                }
            }
            if(intent.getStringExtra("Dn")!=null){//Dn为回到起点结束信号
                // Clears LOOP. If the device was BUSY, it also unlocks the speed and ramp controls
                // and shows the start icon.
                if (LOOP){
                    LOOP=false;
                }
                if (BUSY){
                    LoopBtn.setBackgroundResource(R.drawable.start);
                    BUSY=false;
                    speedSeekbar.setEnabled(true);
                    accSeekbar.setEnabled(true);
                    speedEdit.setEnabled(true);
                }
            }
            if(intent.getStringExtra("arv")!=null ){//系统完成匀速度
                // Goes idle only when no follow-up is pending. When one is pending, BUSY stays set
                // while the follow-up command runs.
                if (BUSY&&!SINGLE&&!LOOP&&!ABLOOP){
                    LoopBtn.setBackgroundResource(R.drawable.start);
                    BUSY=false;
                    speedSeekbar.setEnabled(true);
                    accSeekbar.setEnabled(true);
                    speedEdit.setEnabled(true);
                }
                // Turns SINGLE into one move to B, completing the A-then-B pass, then clears the
                // flag.
                if (SINGLE){
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            CONTROL=false;
                            String data=String.format(Locale.US,"G1X%.2fF%.2f\r\n",
                                    TiltMax,TILTSPEED);
                            final byte[] datasend = data.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    datasend,
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }
                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                        }
                    }.start();
                    SINGLE=false;
                }
                // ABLOOP is cleared before the thread starts, so a second "arv" cannot send G97
                // again. The thread sends G97 with the speed, A and B, then sets LOOP.
                if (ABLOOP){
                    ABLOOP=false;
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            CONTROL=false;
                            ABLOOP=false;
                            String data =  String.format(Locale.US,
                                    "G97P50F%.2fA100S%.2fK%.2f\r\n",
                                    TILTSPEED, TiltMin,TiltMax);
                            final byte[] datasend = data.getBytes();
                            BleManager.getInstance().write(
                                    DeviceInfo.getPanDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    datasend,
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }
                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                            LOOP=true;
                        }
                    }.start();
                }
            }
            // Each "q:" carries a position during motion. The first one sets BUSY, swaps the icon
            // and locks the speed and ramp controls. Every one turns the camera icon but leaves
            // TiltValue alone.
            if (intent.getStringExtra("q:")!=null){
                if (!BUSY){
                    LoopBtn.setBackgroundResource(R.drawable.go);
                    BUSY=true;
                    speedSeekbar.setEnabled(false);
                    accSeekbar.setEnabled(false);
                    speedEdit.setEnabled(false);
                }
                String s=intent.getStringExtra("q:");
                CurrentTiltPosition=Float.parseFloat(s);
                RToValue= CurrentTiltPosition;
                CreateRotatorAnimation();
                TiltCamera.startAnimation(AnimationP);
                RFromValue=RToValue;
            }
        }
    }

    /**
     * Home leaves the device screen: it stops scanning, tears down BleManager, opens
     * SearchActivity and finishes. Every menu item returns true.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        if ( item.getItemId() == android.R.id.home ) {

            BleManager.getInstance().cancelScan();
            BleManager.getInstance().destroy();
            Intent intentTitle = new Intent(this, SearchActivity.class);
            startActivity(intentTitle);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
        }
        return true;
    }
    @Override
    protected void onPause() {
        // Only the tilt receiver is dropped on pause. The reconnect receiver stays registered
        // until onDestroy.
        if (tiltReceiver!=null){
            unregisterReceiver(tiltReceiver);
            tiltReceiver = null;
        }
        if (listener!=null){
            listener.unregister();
        }
        super.onPause();
        MobclickAgent.onPause(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        CreateReceiver();
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onStart() {
        // Registers before super.onStart. The null checks make the onResume call that follows do
        // nothing unless onPause has dropped the receiver.
        CreateReceiver();
        super.onStart();
    }
    @Override
    public void onDestroy() {
        // Stops the jog timer and releases the reconnect receiver, which onPause leaves
        // registered.
        stoptimer();
        if (reconnectedreceiver!=null){
            unregisterReceiver(reconnectedreceiver);
            reconnectedreceiver = null;
        }
        super.onDestroy();
        ActivManager.getAppManager().finishActivity(this);
    }
}
