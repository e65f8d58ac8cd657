/*
 * Screen where the user sets up a panorama grid (shots per horizontal turn, elevation and
 * depression angles and row counts, exposure time), sees the total shot count and an estimated
 * duration, and then drives a pan device and a tilt device over Bluetooth LE through that grid.
 * Pressing Start writes the first pan and tilt positions and starts a background thread that fills
 * two parallel lists of position command strings. The "pan" and "tilt" broadcast receivers then
 * share the acknowledgment counter ARV and the position index INDEX: every second acknowledgment
 * starts a worker thread that fires the camera, writes the next pan/tilt pair and advances the
 * progress bar. A one-second countdown timer runs alongside. Stop sets the stop flag, sends the
 * halt string to both devices and cancels the timer, and a "Dn" extra from both receivers closes
 * the screen.
 */
package com.zenlaro.Motion;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.zenlaro.R;
import com.zenlaro.Tool.ActivManager;
import com.zenlaro.Tool.DeviceInfo;
import com.zenlaro.Tool.ScreenListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GeneralView extends AppCompatActivity {
    /**
     * Created together in starttimer and both set back to null by stoptimer, so a null timerTask
     * means no countdown is scheduled and starttimer may build a new one.
     */
    private Timer timer;
    private TimerTask timerTask;
    private Toolbar generalToolbar;
    private EditText HorizantalPictureEdit;//水平方向照片
    private TextView Horizantaldegree_per;//水平方向每张
    private EditText Elevation_degree_edit;//仰角度数
    private EditText Elevation_pictures_edit;//仰角照片张数
    private EditText Depression_degree_edit;//俯角
    private EditText Depression_pictures_edit;//俯角照片张数
    private EditText Shutter_time_edit;
    private ProgressBar progressBar;
    private ProgressBar progress_bar;

    /**
     * Service and characteristic UUID strings passed to every Bluetooth write in this class, for
     * both the pan and the tilt device.
     */
    final String UUID_SERVER = "0000fff0-0000-1000-8000-00805f9b34fb";//server
    final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";//schar

    private Button StartBtn,TestBtn;
    /**
     * Kept as Float so that 360/HorizantalPictures and 400/HorizantalPictures are float divisions;
     * for example, 8 pictures shows 45.0 per picture and gives a pan step of 50.0. It only changes
     * when the horizontal field holds a value from 1 to 20.
     */
    private Float HorizantalPictures = 0f;
    private int Elevation_pictures;
    private int Depression_pictures;
    private Float Elevation_degree = 0f;
    private Float Depression_degree = 0f;
    /**
     * Null until the shutter field first holds text; the exposure value actually sent and used in
     * estimates is S.
     */
    private Float Shutter_time;
    private Switch exposure_switch;
    private Boolean exposure = false;
    private TextView Total_pictures;
    private int total_pictures;
    private KProgressHUD hud;
    /**
     * Read from the launching intent in onCreate and used as the F value of every move command and
     * in the duration estimate.
     */
    private Float PANSPEED,TILTSPEED;
    private Float PANPOSITION;
    private Float TILTPOSITION;
    private TextView Duration_time;
    /**
     * Created lazily by CreateReceiver and set back to null in onDestroy after unregistering, so
     * null means not registered.
     */
    PANReceiver panReceiver;
    TILTReceiver tiltReceiver;
    private ScreenListener listener;
    /**
     * Each flag is set when its device's receiver sees a "Dn" extra; QuickStop closes the screen
     * only once both are true.
     */
    private boolean PAN,TILT;
    /**
     * Set to true by the Stop branch of the start button; while it is true, both receivers ignore
     * "arv" acknowledgments, so no further shots or moves are issued.
     */
    private boolean stop;
    /**
     * Exposure seconds, 0.3 by default and overwritten by the shutter field; passed to sendM6 for
     * the test button and for each shot, and added to every shot's time in Synctimeduration.
     */
    private Double S;
    /**
     * Estimated run time in whole seconds, computed by Synctimeduration and decremented once per
     * second by the countdown task.
     */
    private int duration_time;
    private int current_progress;
    /**
     * Parallel lists of command strings: entry k of Horizantal is the pan target and entry k of
     * Vertical is the tilt target of the same shot. The start thread appends to them and the
     * receivers read them at INDEX.
     */
    ArrayList Horizantal  = new ArrayList();
    ArrayList Vertical = new ArrayList();
    /**
     * Shared by both receivers: every acknowledgment from either device adds one, and a step is
     * issued only when the count reaches 2, after which it is reset to 0.
     */
    private int ARV=0;//收到应答次数计数
    /**
     * Position of the next pan/tilt pair to write; incremented by the worker threads after each
     * write.
     */
    private int INDEX=0;//水平方向和竖直方向索引

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the speeds and current positions from the intent extras before initView, because
        // the start listener captures PANPOSITION and TILTPOSITION when it is created.
        // Bundle.getFloat returns 0f for a missing key.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_view);
        ActivManager.getAppManager().addActivity(this);

        // The status bar is made translucent on KitKat and later so that the tint manager below
        // can paint the status color behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTransitionManager(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status);//通知栏所需颜色

        Bundle bundle = this.getIntent().getExtras();
        PANSPEED = bundle.getFloat("PANSPEED");//传速度回参数
        TILTSPEED = bundle.getFloat("TILTSPEED");
        PANPOSITION = bundle.getFloat("PANPOSITION");//当前位置
        System.out.println("旋转位置"+PANPOSITION);
        TILTPOSITION = bundle.getFloat("TILTPOSITION");
        System.out.println("俯仰位置"+TILTPOSITION);
        initView();
    }

    private void initView() {
        // The unlock callback calls CreateReceiver again. Because CreateReceiver registers only
        // receivers that are still null, this never registers a second copy of either receiver.
        listener = new ScreenListener(this);//开启屏幕监控
        listener.register(new ScreenListener.ScreenStateListener() {

            @Override
            public void onUserPresent() {
                CreateReceiver();
            }

            @Override
            public void onScreenOff() {
            }

            @Override
            public void onScreenOn() {
            }
        });

        // The HUD has to exist before the start button can show it.
        CreateHUD();
        stop = false;
        PAN=false;
        TILT=false;
        S=0.3;//曝光时间

        // The view with this id is looked up again later into progress_bar; only progressBar has
        // its progress updated.
        progressBar = (ProgressBar) findViewById(R.id.Current_progress_general);//进度条
        progressBar.setMax(100);//最大值
        progressBar.setProgress(0);//初始值

        generalToolbar = (Toolbar) findViewById(R.id.general_toolbar);
        setSupportActionBar(generalToolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);//设置有返回的箭头
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);//设置toolbar不自带标题

        //水平方向拍摄进度
        HorizantalPictureEdit = (EditText) findViewById(R.id.HorizantalPicturesEdit);
        // Horizantaldegree_per is assigned only after this watcher is added. This works because
        // the watcher runs on later text changes, when the field is already set.
        HorizantalPictureEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (HorizantalPictureEdit.getText().toString().length()>0){
                // Values 1 to 20 are accepted; 0 shows "00" and keeps the previous count; anything
                // above 20 is rewritten to "20".
                if (Integer.valueOf(HorizantalPictureEdit.getText().toString())<=20&&Integer.valueOf(HorizantalPictureEdit.getText().toString())>0){
                    HorizantalPictures = Float.valueOf(HorizantalPictureEdit.getText().toString());
                    // For example, 12 pictures gives 360/12 = 30.0, shown as "30.0".
                    Float HorizantalPerDegree = 360/HorizantalPictures;
                    Horizantaldegree_per.setText(HorizantalPerDegree.toString());
                    SyncPictures();//同步更新值
                } else if (Integer.valueOf(HorizantalPictureEdit.getText().toString())==0){
                    // A zero leaves HorizantalPictures, the total and the duration at their
                    // previous values.
                    Horizantaldegree_per.setText("00");
                }
                else {
                    // setText re-enters afterTextChanged with "20", which takes the accepted
                    // branch and sets HorizantalPictures to 20. The lines below then repeat 360/20
                    // = 18.0 and the sync with that value. For example, typing 25 ends with 20
                    // pictures and 18.0 per picture.
                    HorizantalPictureEdit.setText("20");
                    Float HorizantalPerDegree = 360/HorizantalPictures;
                    Horizantaldegree_per.setText(HorizantalPerDegree.toString());
                    SyncPictures();
                }
            }
            }
        });

        //水平方向每张拍摄角度
        Horizantaldegree_per = (TextView) findViewById(R.id.Horizantaldegree_per);


        //仰角角度
        Elevation_degree_edit = (EditText) findViewById(R.id.Elevation_degree_edit);
        // Elevation angle: only positive values are stored, capped at 89. It is not part of the
        // totals, so no sync is needed here.
        Elevation_degree_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Elevation_degree_edit.getText().toString().length()>0){
                    if (Float.valueOf(Elevation_degree_edit.getText().toString())>0){
                        // At 90 or above, the field is rewritten to "89"; that re-enters this
                        // watcher, which stores 89, and the next line stores 89 again.
                        if (Float.valueOf(Elevation_degree_edit.getText().toString())>=90){
                            Elevation_degree_edit.setText("89");
                            Elevation_degree = Float.valueOf(89);
                        } else {
                            Elevation_degree = Float.valueOf(Elevation_degree_edit.getText().toString());
                        }

                    }
                }
            }
        });


        //仰角照片
        Elevation_pictures_edit = (EditText) findViewById(R.id.Elevation_pictures_edit);
        // Elevation row count: capped at 20 by rewriting the field. Zero is accepted and means no
        // elevation rows are built.
        Elevation_pictures_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Elevation_pictures_edit.getText().toString().length()>0){
                    if (Integer.valueOf(Elevation_pictures_edit.getText().toString())>20){
                        Elevation_pictures_edit.setText("20");
                        Elevation_pictures = 20;
                        SyncPictures();
                    } else {
                        Elevation_pictures = Integer.valueOf(Elevation_pictures_edit.getText().toString());
                        SyncPictures();
                    }
                }
            }
        });

        //俯角
        Depression_degree_edit = (EditText) findViewById(R.id.Depression_degree_edit);
        // Depression angle: only positive values are stored, capped at 50 by rewriting the field,
        // which re-enters this watcher with "50".
        Depression_degree_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Depression_degree_edit.getText().toString().length()>0){
                    if (Float.valueOf(Depression_degree_edit.getText().toString())>0){
                        if (Float.valueOf(Depression_degree_edit.getText().toString())>50){
                            Depression_degree_edit.setText("50");
                            Depression_degree = Float.valueOf(50);
                        } else {
                            Depression_degree = Float.valueOf(Depression_degree_edit.getText().toString());
                        }
                    }
                }
            }
        });

        //俯角照片
        Depression_pictures_edit = (EditText) findViewById(R.id.Depression_pictures_edit);
        // Depression row count: capped at 20 like the elevation rows. Each accepted value
        // refreshes the total and the duration.
        Depression_pictures_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Depression_pictures_edit.getText().toString().length()>0){
                    if (Integer.valueOf(Depression_pictures_edit.getText().toString())>20){
                        Depression_pictures_edit.setText("20");
                        Depression_pictures = 20;
                        SyncPictures();
                    } else {
                        Depression_pictures = Integer.valueOf(Depression_pictures_edit.getText().toString());
                        SyncPictures();
                    }
                }
            }
        });

        //手动曝光
        Shutter_time_edit = (EditText) findViewById(R.id.shutter_time);
        // The shutter field cannot be edited by touch until the exposure switch turns it on.
        Shutter_time_edit.setFocusableInTouchMode(false);
        Shutter_time_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Each non-empty value updates both Shutter_time and S. The shown duration is not
            // recomputed here; the new S is used the next time SyncPictures runs.
            @Override
            public void afterTextChanged(Editable s) {
                if (Shutter_time_edit.getText().length()>0){
                Shutter_time = Float.valueOf(Shutter_time_edit.getText().toString());
                S = (double) Shutter_time;
                }
            }
        });

        //exposure switch
        exposure_switch = (Switch) findViewById(R.id.exposure_switch);
        // The switch only controls whether the shutter field can be edited. Turning it off keeps
        // the last value in S.
        exposure_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    Shutter_time_edit.setFocusableInTouchMode(true);
                } else {
                    Shutter_time_edit.setFocusable(false);
                    Shutter_time_edit.setFocusableInTouchMode(false);
                }
            }
        });


        //拍摄总数
        Total_pictures = (TextView) findViewById(R.id.general_total_pictures);
        //耗时
        Duration_time = (TextView) findViewById(R.id.duration_time);
        
        //当期进度
        progress_bar = (ProgressBar) findViewById(R.id.Current_progress_general);

        //相机测试
        TestBtn = (Button) findViewById(R.id.Camera_testBtn);
        // Fires the camera once on both devices with the current exposure S, without moving either
        // device.
        TestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendM6(S);
            }
        });//测试结束


        //开始按钮
        Total_pictures = (TextView) findViewById(R.id.general_total_pictures);
        StartBtn = (Button) findViewById(R.id.General_Start_Btn);
        StartBtn.setOnClickListener(new View.OnClickListener() {
            // Captured when the listener is created in initView. Panposition2 is advanced by +=
            // while the lists are built and keeps its advanced value across clicks.
            Float Panposition2 = PANPOSITION;
            Float Tiltposition2 = TILTPOSITION;
            @Override
            public void onClick(View view) {
                // The button label decides the branch: any label other than the stop text starts a
                // run, and the stop text stops it.
                if (!StartBtn.getText().equals("停      止")){
                    StartBtn.setText("停      止");//点击后开始拍摄，按钮切换为停止。
                    hud.show();
                    // Builds the position lists off the UI thread while the HUD spins. The first
                    // moves are written below without waiting for this thread.
                    new Thread() {
                        @Override
                        public void run() {
                            // Rows run from i = 0 to Elevation_pictures+1, with HorizantalPictures
                            // columns each, and every entry advances the pan by
                            // 400/HorizantalPictures. For example, with 4 columns, 2 elevation
                            // rows at 30°, 1 depression row at 20°, and start positions 0: row 0
                            // adds 3 entries at tilt -100 (pan 100, 200, 300); row 1 adds tilt -30
                            // (pan 400..700); row 2 adds tilt -15; row 3 adds tilt 0; and the
                            // depression row adds tilt +20 (pan 1600..1900). That makes 19
                            // entries.
                            for (int i = 0;i <= Elevation_pictures+1;i++)
                                for (int j=0;j<HorizantalPictures;j++){
                                    // Row 0 skips j = 0 because the click handler writes that
                                    // first position directly, so row 0 contributes
                                    // HorizantalPictures-1 entries.
                                    if (i==0){
                                        if (j>0){
                                            // The tilt target for row 0 matches the initial tilt
                                            // written by the click handler, TILTPOSITION-100.
                                            String tilt_degree = String.format(Locale.US,"G1 X%.2f F%.2f\r\n", TILTPOSITION-100,TILTSPEED);
                                            Vertical.add(tilt_degree);
                                            // The += runs inside the format argument, so each
                                            // entry carries the already advanced pan position.
                                            String pan_degree = String.format(Locale.US,"G1 X%.2f F%.2f\r\n",Panposition2+=400/HorizantalPictures, PANSPEED);
                                            Horizantal.add(pan_degree);
                                        }
                                    } else if (i==Elevation_pictures+1) {
                                        String tilt_degree = String.format(Locale.US,"G1 X%.2f F%.2f\r\n", TILTPOSITION, TILTSPEED);
                                        String pan_degree = String.format(Locale.US,"G1 X%.2f F%.2f\r\n",Panposition2+=400/HorizantalPictures, PANSPEED);
                                        Vertical.add(tilt_degree);
                                        Horizantal.add(pan_degree);
                                    } else {
                                        String tilt_degree = String.format(Locale.US,"G1 X%.2f F%.2f\r\n",Tiltposition2-(Elevation_degree/Elevation_pictures)*1*(Elevation_pictures+1-(i)), TILTSPEED);
                                        String pan_degree = String.format(Locale.US,"G1 X%.2f F%.2f\r\n",Panposition2+=400/HorizantalPictures, PANSPEED);
                                        Vertical.add(tilt_degree);
                                        Horizantal.add(pan_degree);
                                    }
                                }
                                // Depression rows move the tilt the other way, by
                                // (Depression_degree/Depression_pictures)*(i+1). The last row
                                // reaches the full depression angle, and with zero rows this loop
                                // is skipped.
                                for (int i = 0;i < Depression_pictures ;i++){
                                    for (int j = 0 ;j<HorizantalPictures;j++){
                                        String tilt_degree = String.format(Locale.US,"G1 X%.2f F%.2f\r\n",Tiltposition2+(Depression_degree/Depression_pictures)*(i+1)*1, TILTSPEED);
                                        String pan_degree = String.format(Locale.US,"G1 X%.2f F%.2f\r\n",Panposition2+=400/HorizantalPictures, PANSPEED);


                                        Vertical.add(tilt_degree);
                                        Horizantal.add(pan_degree);
                                    }
                                }
                                // Closes the spinner once both lists are complete.
                                hud.dismiss();
                        }
                    }.start();


                    // The first position is sent straight away; every later position waits for the
                    // acknowledgments counted by the receivers.
                    String command = String.format(Locale.US,"G1 X%.2f F%.2f\r\n",PANPOSITION,PANSPEED);//pan
                    String tiltcommand = String.format(Locale.US,"G1 X%.2f F%.2f\r\n",TILTPOSITION-100,TILTSPEED);//tilt
                    byte[] bytes =command.getBytes();
                    byte[] tiltbyte = tiltcommand.getBytes();
                    // The write callbacks are empty, so a failed write leaves the screen
                    // unchanged.
                    BleManager.getInstance().write(
                            DeviceInfo.getPanDevice(),
                            UUID_SERVER,
                            UUID_WRITE,
                            bytes,
                            new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                }
                                @Override
                                public void onWriteFailure(BleException exception) {
                                }
                            });//写入蓝牙初始位置
                    BleManager.getInstance().write(
                            DeviceInfo.getTitleDevice(),
                            UUID_SERVER,
                            UUID_WRITE,
                            tiltbyte,
                            new BleWriteCallback() {

                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                }
                                @Override
                                public void onWriteFailure(BleException exception) {
                                }
                            });//写入蓝牙初始位置

                    // The countdown starts from the current estimate in duration_time.
                    starttimer();
                } else {
                    // Setting stop first makes the receivers ignore acknowledgments that arrive
                    // after the halt string is sent.
                    stop = true;//停止
                    sendM410();
                    stoptimer();
                }
            }
        });

    }

    /**
     * Sends the same halt string to each device that DeviceInfo currently returns as non-null.
     */
    private void sendM410() {
        String M410 = "M410\r\n";
        byte[] bytes = M410.getBytes();
        // Each device is checked on its own, so a missing pan device does not keep the halt from
        // reaching the tilt device.
        if (DeviceInfo.getPanDevice()!=null){
            BleManager.getInstance().write(
                    DeviceInfo.getPanDevice(),
                    UUID_SERVER,
                    UUID_WRITE,
                    bytes,
                    new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        }
                        @Override
                        public void onWriteFailure(BleException exception) {
                        }
                    });//写入停止指令
        }
        if (DeviceInfo.getTitleDevice()!=null){
            BleManager.getInstance().write(
                    DeviceInfo.getTitleDevice(),
                    UUID_SERVER,
                    UUID_WRITE,
                    bytes,
                    new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        }
                        @Override
                        public void onWriteFailure(BleException exception) {

                        }
                    });//写入停止指令
        }

    }
    
    private void SyncPercent(int i) {//同步进度
    }

    /**
     * Sets or clears only the translucent-status bit in the window flags, with |= or &= ~, leaving
     * the other flags as they are; setAttributes applies the change.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTransitionManager(boolean on){
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        window.setAttributes(winParams);
    }

    /**
     * The toolbar's back arrow closes the screen with a slide-out animation. The method returns
     * true for every item, so no item falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {//toolbar返回后退方式
        if(item.getItemId()== android.R.id.home){
            finish();
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
            finish();
        }
        return true;
    }

    /**
     * A single indeterminate spinner, created once and shown on each Start.
     */
    private void CreateHUD() {
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE
                );
    }

    /**
     * Listens for the "pan" and "tilt" actions. Each receiver is registered only while its field
     * is null, so repeated calls from onStart and the unlock callback do not register duplicates.
     */
    private void CreateReceiver(){
        if (panReceiver==null){
            IntentFilter Pfilter = new IntentFilter();
            Pfilter.addAction("pan");//添加 过滤器动作
            panReceiver = new PANReceiver();
            registerReceiver(panReceiver,Pfilter);
        }
        if (tiltReceiver==null){
            IntentFilter Tfilter = new IntentFilter();
            Tfilter.addAction("tilt");//添加 过滤器动作
            tiltReceiver = new TILTReceiver();
            registerReceiver(tiltReceiver,Tfilter);
        }
    }

    /**
     * Closes the screen only after both devices have reported "Dn"; a single report just sets its
     * flag.
     */
    private void QuickStop() {//快速停止
        if (PAN && TILT){
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
            finish();
        }
    }
    
    /**
     * Advances the shot sequence on acknowledgments from the pan side. ARV and INDEX are shared
     * with TILTReceiver, so either receiver can issue the next step.
     */
    public class PANReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents carrying an "arv" extra count toward ARV; a "Dn" extra is handled
            // separately below.
            if (intent.getStringExtra("arv")!=null) {
                if (!stop){
                    ARV++;
                    if (ARV >= 2) {
                        // The <= allows one more pass when INDEX equals the list size; that pass
                        // fires the camera for the final shot without moving.
                        if (INDEX <= Horizantal.size() && INDEX <= Vertical.size()) {
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                        // Waits one second so the devices settle, fires the camera
                                        // with S, and waits another second for the exposure before
                                        // writing the next move. Each step therefore takes at
                                        // least two seconds.
                                        try {
                                        Thread.sleep(1000);
                                        sendM6(S);//曝光时间
                                        // For example, with 19 list entries, passes with INDEX 0
                                        // to 18 shoot and then move to that entry, and the pass
                                        // with INDEX 19 takes the last of the 20 shots and stops
                                        // here.
                                        if (INDEX == Horizantal.size()) return;//最后一张：拍完不再移动
                                        Thread.sleep(1000);
                                        // The pan string goes to the pan device and the tilt
                                        // string with the same index goes to the tilt device, so
                                        // both axes head for the same shot.
                                        byte[] bytes = Horizantal.get(INDEX).toString().getBytes();
                                        byte[] bytes2 = Vertical.get(INDEX).toString().getBytes();
                                        BleManager.getInstance().write(
                                                DeviceInfo.getPanDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                bytes,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送进度）
                                                    }
                                                    @Override
                                                    public void onWriteFailure(BleException exception) {
                                                        // 发送数据到设备失败
                                                    }
                                                });//写入下一个位置
                                        BleManager.getInstance().write(
                                                DeviceInfo.getTitleDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                bytes2,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送进度）

                                                    }
                                                    @Override
                                                    public void onWriteFailure(BleException exception) {
                                                        // 发送数据到设备失败
                                                    }
                                                });//写入下一个位置
                                            // The progress value is the share of entries written,
                                            // scaled to 0..100 and cast down. For example, INDEX 9
                                            // of 19 gives (9/19)*100 = 47.
                                            progressBar.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setProgress((int)(((float)INDEX/(float )Horizantal.size())*100));

                                                }
                                            });



                                        // Incremented only after both writes are issued, so the
                                        // next pass reads the following pair.
                                        INDEX++;
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                }
                            }.start();
                        }
                        // Reset whenever the count reaches 2, whether or not a worker thread was
                        // started, so the next step again needs two acknowledgments.
                        ARV = 0;
                    }
                }

            }
            // A "Dn" extra marks the pan side as done; the screen closes only when the tilt side
            // has reported too.
            if (intent.getStringExtra("Dn")!=null){
                PAN = true;
                QuickStop();
            }

        }
    }

    /**
     * Same acknowledgment handling as PANReceiver, with the same shared ARV and INDEX, for intents
     * sent with the "tilt" action.
     */
    public class TILTReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("arv")!=null) {
                if (!stop){
                    ARV++;
                    if (ARV >= 2) {
                        // The same bound as in PANReceiver, allowing a final shot-only pass when
                        // INDEX equals the list size.
                        if (INDEX <= Horizantal.size() && INDEX <= Vertical.size()) {
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        Thread.sleep(1000);
                                        sendM6(S);//曝光时间
                                        if (INDEX == Horizantal.size()) return;//最后一张：拍完不再移动
                                        Thread.sleep(1000);
                                        byte[] bytes = Horizantal.get(INDEX).toString().getBytes();
                                        byte[] bytes2 = Vertical.get(INDEX).toString().getBytes();
                                        BleManager.getInstance().write(
                                                DeviceInfo.getPanDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                bytes,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送进度）
                                                    }
                                                    @Override
                                                    public void onWriteFailure(BleException exception) {
                                                        // 发送数据到设备失败
                                                    }
                                                });//写入下一个位置
                                        BleManager.getInstance().write(
                                                DeviceInfo.getTitleDevice(),
                                                UUID_SERVER,
                                                UUID_WRITE,
                                                bytes2,
                                                new BleWriteCallback() {

                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送进度）

                                                    }
                                                    @Override
                                                    public void onWriteFailure(BleException exception) {
                                                        // 发送数据到设备失败
                                                    }
                                                });//写入下一个位置
                                        progressBar.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Scaled by Vertical.size(). The start thread
                                                // appends one entry to both lists for every shot, so
                                                // this matches the pan side's value.
                                                progressBar.setProgress((int)(((float)INDEX/(float )Vertical.size())*100));

                                            }
                                        });
                                        INDEX++;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                        ARV = 0;
                    }
                }

            }
            if (intent.getStringExtra("Dn")!=null){
                TILT = true;
                QuickStop();
            }
        }

    }

    /**
     * Receivers are registered each time the screen starts; CreateReceiver skips any that are
     * already registered.
     */
    @Override
    protected void onStart() {
        CreateReceiver();
        super.onStart();
    }

    /**
     * Recomputes the total shot count and then the duration estimate, so every change to a picture
     * count refreshes both views.
     */
    private void SyncPictures() {
        // The total is columns × (elevation rows + depression rows) plus two more full rows: row 0
        // (including the first position) and the return row. For example, 8 columns, 2 elevation
        // rows and 1 depression row give 8*3 + 16 = 40.
        total_pictures = (int) (HorizantalPictures * (Elevation_pictures + Depression_pictures) + 2*HorizantalPictures);
        String total = String.format(Locale.getDefault(), "%d", total_pictures);
        Total_pictures.setText(total);
        Synctimeduration();
    }

    /**
     * Estimates the run time per row and multiplies it by the 2 + elevation + depression rows.
     */
    private void Synctimeduration() {
        // Derived only from PANSPEED. For example, PANSPEED 100 gives (400/100)*60 + (100/60)/100
        // ≈ 240.017.
        Float _HRduration = (400/PANSPEED)*60+(PANSPEED/60)/100;//每个角度加速耗时

        double _SHduration = ((S+2)*HorizantalPictures);
        // The (int) cast applies to the sum before the multiplication. For example, PANSPEED 100,
        // S 0.3, 8 columns and 2+2+1 = 5 rows give (int)(240.017 + 2.3*8) = 258, and 258*5 = 1290
        // seconds.
        duration_time = (int) (_HRduration+(float)_SHduration)*(2+Elevation_pictures+Depression_pictures);

        // Splits the seconds into hours, minutes and seconds; for example, 1290 shows "00 : 21 :
        // 30".
        String timeduration = String.format(Locale.getDefault(),"%02d : %02d : %02d  ",duration_time/3600,duration_time%3600/60,duration_time%60);
        Duration_time.setText(timeduration);
    }


    /**
     * Sends the camera string with the exposure time to both devices; the test button and each
     * step of a run use it.
     */
    private void sendM6(double v) {
        // Locale.US keeps a dot as the decimal separator, and %f writes six decimals, so 0.3
        // becomes "M6 0.300000" followed by CR LF.
        String M6 = String.format(Locale.US,"M6 %f\r\n",v);
        final byte[] bytes = M6.getBytes();
        BleManager.getInstance().write(
                DeviceInfo.getPanDevice(),
                UUID_SERVER,
                UUID_WRITE,
                bytes,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送进度）
                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        // 发送数据到设备失败

                    }
                });//写入相机指令
        BleManager.getInstance().write(
                DeviceInfo.getTitleDevice(),
                UUID_SERVER,
                UUID_WRITE,
                bytes,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送进度）

                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        // 发送数据到设备失败
                    }
                });//写入相机指令
    }

    /**
     * Schedules a task that subtracts one second from duration_time every 1000 ms, with the first
     * tick right away, and posts the new text to the UI thread.
     */
    private void starttimer() {//创建倒计时线程
        if (timer==null){
            timer = new Timer();
        }
        // While a task exists, a second call schedules nothing, so the countdown never runs twice
        // as fast.
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    duration_time--;
                    final String timeduration = String.format(Locale.getDefault(),"%02d : %02d : %02d  ",duration_time/3600,duration_time%3600/60,duration_time%60);
                    Duration_time.post(new Runnable() {
                        @Override
                        public void run() {
                            Duration_time.setText(timeduration);
                        }
                    });
                    if (duration_time==0){
                        stoptimer();
                    }
                }
            };
            if (timer!=null&&timerTask!=null){
                // When the count reaches zero, the task calls stoptimer from inside itself, which
                // ends the schedule.
                timer.schedule(timerTask,0,1000);
            }
        }
    }

    /**
     * Both fields are set back to null because a cancelled java.util.Timer cannot schedule again;
     * the next starttimer therefore builds a new Timer and task.
     */
    private void stoptimer() {
        if (timer!=null){
            timer.cancel();
            timer=null;
        }
        if (timerTask!=null){
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Reports the screen's resume and pause to the analytics agent so that sessions are measured.
     */
    @Override//友盟数据
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override//友盟数据
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Unregisters the screen listener and any registered receivers and stops the countdown. The
     * receiver fields are set back to null so that they read as unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener!=null){
            listener.unregister();
        }
        if (panReceiver!=null){
            unregisterReceiver(panReceiver);
            panReceiver = null;
        }
        if (tiltReceiver!=null){
            unregisterReceiver(tiltReceiver);
            tiltReceiver = null;
        }
        stoptimer();
        ActivManager.getAppManager().finishActivity(this);
    }

}
