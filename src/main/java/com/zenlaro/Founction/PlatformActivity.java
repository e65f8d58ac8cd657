/*
 * Drives a Bluetooth LE pan platform by sending text command lines to one write characteristic on
 * the device from DeviceInfo.getPanDevice(), and updates the screen from "panplat" broadcasts that
 * report position, progress and completion. The user picks a picture count, then starts a
 * multi-shot run with Auto or Control, or jogs the head with long presses or the rocker, which
 * starts a 50 ms Timer that keeps sending the target position. The Boolean flags STOP, AUTO,
 * CONTROL, forward and reverse are shared by the click handlers, the timer thread and PanReceiver,
 * and they decide which actions are allowed at any moment. The receiver is registered in onCreate,
 * onResume and on user-present, and unregistered in onPause and onDestroy.
 */
package com.zenlaro.Founction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.zenlaro.Main.SearchActivity;
import com.zenlaro.R;
import com.zenlaro.Tool.ActivManager;
import com.zenlaro.Tool.DeviceInfo;
import com.zenlaro.Tool.Line;
import com.zenlaro.Tool.Rockerview;
import com.zenlaro.Tool.ScreenListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class PlatformActivity extends AppCompatActivity {

    private ImageButton LEFTBTN,RIGHTBTN;
    private Toolbar mtoolbar;
    private TextView PERPIC;

    private TextView PICTURES;
    private TextView PROGRESS; //获得当前进度
    /**
     * Stays 0 until the picker sets it, and Auto and Control refuse to start while it is 0, which
     * also keeps the 400/pictureCount division from running with a zero divisor.
     */
    private  int pictureCount;
    private int currentCount;


    private Line line;

    private Toast toast;

    private Button Auto,Control;

    private Rockerview rockerview;

    /**
     * Last position parsed from a "panposition" broadcast; it is copied into PanValue only when no
     * jog mode is active.
     */
    private float CurrentPanPosition;

    PanReceiver panReceiver;

    private Vibrator vibrator;

    /**
     * Both UUIDs are passed to every BleManager write in this class, so every command goes to the
     * same service and characteristic.
     */
    final String UUID_SERVER = "0000fff0-0000-1000-8000-00805f9b34fb";//服务
    final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

    private ScreenListener listener;


    private Button StopBtn;

    private Timer timer;

    private TimerTask timerTask;

    /**
     * STOP is true while no picture run is in progress: Auto and Control set it false, and
     * PanReceiver sets it true again. AUTO marks jogging started by a long press and CONTROL marks
     * jogging started by the rocker. The timer thread reads forward and reverse.
     */
    private  Boolean forward=false,reverse=false,CONTROL=false,AUTO=false,STOP=true;

    /**
     * Half the "SPEEDMAX" extra. It is sent as the F value of every timer move and also sets the
     * step size per tick.
     */
    private Float SPEED;

    /**
     * Target position sent on every timer tick. It starts from device reports and then moves by
     * one step per tick while forward or reverse is set.
     */
    private float PanValue;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_platform);

        ActivManager.getAppManager().addActivity(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status);//通知栏所需颜色

        // Requires the launching Intent to carry extras: getExtras() returns null when it has none
        // and this line would throw. A missing "SPEEDMAX" key gives 0, so jog steps would be 0.
        SPEED = (getIntent().getExtras().getFloat("SPEEDMAX"))/2;



        // Registered before initView ends with SyncPosition, so the position reply to that M114
        // can already be received.
        CreateReceiver();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        initView();
    }

    /**
     * The null check makes this idempotent, which matters because onCreate, onResume and
     * onUserPresent all call it, and onResume runs right after onCreate.
     */
    private void CreateReceiver() {
        if(panReceiver != null){ //already registered
            return;
        }
        IntentFilter panIntentFilter=new IntentFilter();
        panIntentFilter.addAction("panplat");
        panReceiver = new PanReceiver();
        registerReceiver(panReceiver,panIntentFilter);
    }


    private void initView() {
        Auto = (Button)findViewById(R.id.platform_auto);
        Control = (Button)findViewById(R.id.platform_control);

        Auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts only when long-press jogging is off and no run is in progress; otherwise
                // the shared "stop the current task" toast is shown.
                if(!AUTO && STOP){
                    if(pictureCount == 0){ //no picture count chosen yet
                        Toast.makeText(getApplicationContext(),"请先选择照片数量",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            STOP =false;
                            // Example with 12 pictures: 400/12 = 33.33, /800 = 0.0417, *60 = 2.5,
                            // +1 = 3.5, then *1000 gives 3500.
                            float TIME = (400.f/pictureCount)/800.f*60+1;
                            TIME = TIME*1000;
                            // With 12 pictures this sends "G95Q3500.0F800S33.33P12C300T1000" plus
                            // CR LF. S is 400 split evenly over the picture count, rounded to two
                            // decimals.
                            String send = String.format(Locale.US,"G95Q%.1fF800S%.2fP%dC%dT1000\r\n",TIME,400.f/pictureCount,pictureCount,300);
                            System.out.println(send);
                            byte[] value = send.getBytes();
                            BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER ,UUID_WRITE,value,new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(int current, int total,final byte[] justWrite) {

                                }
                                @Override
                                public void onWriteFailure(final BleException exception) {

                                }
                            });
                        }
                    }.start();
                }else {
                    toast.show();
                }
            }
        });


        Control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same gate as Auto, but it writes on the UI thread and clears STOP
                // before the write.
                if(STOP && !AUTO){
                    if(pictureCount == 0){ //no picture count chosen yet
                        Toast.makeText(getApplicationContext(),"请先选择照片数量",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    STOP=false;
                    byte[] value;
                    // With 8 pictures this sends "G98F800S50.00P8" plus CR LF.
                    String send = String.format(Locale.US,"G98F800S%.2fP%d\r\n",400.f/pictureCount,pictureCount);
                    value = send.getBytes();
                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER ,UUID_WRITE,value,new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total,final byte[] justWrite) {

                        }
                        @Override
                        public void onWriteFailure(final BleException exception) {

                        }
                    });
                }else {
                    toast.show();
                }
            }
        });

        listener=new ScreenListener(this);
        // Only onUserPresent acts: it re-registers PanReceiver if onPause removed it, and
        // CreateReceiver's null check prevents a second registration.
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

        line = (Line)findViewById(R.id.LineView);

        mtoolbar = (Toolbar)findViewById(R.id.platform_toolbar);
        setSupportActionBar(mtoolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        // Every choice divides 360 exactly (4 gives 90, 60 gives 6), so the integer division in
        // the degree label below loses nothing.
        final List<String> mOptionsItems = new ArrayList<>();

        mOptionsItems.add("4");
        mOptionsItems.add("6");
        mOptionsItems.add("8");
        mOptionsItems.add("10");
        mOptionsItems.add("12");
        mOptionsItems.add("15");
        mOptionsItems.add("18");
        mOptionsItems.add("20");
        mOptionsItems.add("24");
        mOptionsItems.add("30");
        mOptionsItems.add("36");
        mOptionsItems.add("40");
        mOptionsItems.add("45");
        mOptionsItems.add("60");


        final OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3,View v) {
                //返回的分别是三个级别的选中位置
                PICTURES.setText(mOptionsItems.get(options1).toString());
                // Passes the same count to the Line view so its drawing matches the selection.
                line.SetLineCount(Integer.parseInt(mOptionsItems.get(options1).toString()));

                pictureCount=Integer.parseInt(mOptionsItems.get(options1).toString());

                // For example, 24 pictures give "15°".
                String count=String.format(Locale.getDefault(),"%d°",360/Integer.parseInt(mOptionsItems.get(options1).toString()));
                PERPIC.setText(count);
            }
        }).build();

        pvOptions.setPicker(mOptionsItems);


        // PICTURES is assigned after the picker callback is built but before it can run, because
        // the picker opens only from this view's click.
        PICTURES = (TextView)findViewById(R.id.platform_pictures);
        PICTURES.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("点击");
                pvOptions.show();
            }
        });
        PERPIC = (TextView)findViewById(R.id.platform_perdegree);

        RIGHTBTN = (ImageButton)findViewById(R.id.platform_right);
        LEFTBTN = (ImageButton)findViewById(R.id.platform_left);

        // The first long press turns on AUTO, sends the acceleration command and starts the timer.
        // Later long presses only change direction. Refused while the rocker is in control or a
        // run is in progress.
        RIGHTBTN.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(!CONTROL && STOP){
                    if(!AUTO){
                        AUTO=true;
                        SyncACC();
                        starttimer();
                    }
                    vibrator.vibrate(300);
                    forward=true;
                    reverse=false;
                }else {
                    toast.show();
                }
                return false;
            }
        });

        // Mirrors the right button but sets reverse. Only one of forward and reverse is true after
        // either handler runs.
        LEFTBTN.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(!CONTROL && STOP){
                    vibrator.vibrate(300);
                    if(!AUTO){ //强制开启自动模式
                        AUTO=true;
                        SyncACC();
                        starttimer();
                    }
                    reverse=true;
                    forward=false;
                }else {
                    toast.show();
                }
                return false;
            }
        });

        rockerview = (Rockerview)findViewById(R.id.platform_rocker);
        // Handles the values 0, 3, 1 and -1 from Rockerview. While AUTO is on, only 3 gives
        // feedback (the toast); the other values are ignored.
        rockerview.setRockerChangeListener(new Rockerview.RockerChangeListener() {
            @Override
            public void report(float direction) {

                // Releasing the rocker clears both directions, leaves CONTROL mode and stops the
                // timer, so no further G0 moves are sent.
                if (direction == 0 && !AUTO) { //自动控制时不能用摇杆停止
                    forward = false;
                    reverse = false;
                    CONTROL = false;
                    stoptimer();
                }

                // Enters CONTROL mode: sends the acceleration command and starts the periodic
                // sender. Direction values 1 and -1 then move PanValue.
                if (direction == 3) {
                    if (AUTO) {
                        toast.show();
                    } else {
                        SyncACC();
                        CONTROL = true;
                        starttimer();
                    }
                }

                if (direction == 1 && !AUTO) //非自动模式下才能用摇杆
                {
                        forward = true;
                        reverse = false;
                }
                if (direction == -1 && !  AUTO)    //非自动模式下才能用摇杆
                {
                    forward = false;
                    reverse = true;
                }
            }
        });

        StopBtn = (Button)findViewById(R.id.Platform_stopbtn);
        StopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In AUTO mode, Stop only ends local jogging by cancelling the timer and clearing
                // the flags. Otherwise it sends M410 to the device. Neither branch sets STOP back
                // to true; only PanReceiver does that.
                if(AUTO){
                    stoptimer();
                    forward=false;
                    reverse=false;
                    AUTO=false;
                }else {                                    //发送M410指令
                    String send = String.format(Locale.US,"M410\r\n");
                    byte[] value = send.getBytes();
                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER ,UUID_WRITE,value,new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total,final byte[] justWrite) {

                        }
                        @Override
                        public void onWriteFailure(final BleException exception) {

                        }
                    });
                }
            }
        });

        // Created at the end of initView; the handlers above that show it can only run after
        // onCreate returns, so it is set by then.
        toast = Toast.makeText(getApplicationContext(),"请先停止当前任务",Toast.LENGTH_SHORT);

        PROGRESS = (TextView)findViewById(R.id.platform_currenprogresstextview);

        // Asks the device for its position so PanReceiver can set PanValue before any jogging
        // starts.
        SyncPosition();
    }

    private void SyncPosition() { //发送M114同步位置
        String send = String.format(Locale.US,"M114\r\n");
        byte[] value = send.getBytes();
        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER ,UUID_WRITE,value,new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total,final byte[] justWrite) {

            }
            @Override
            public void onWriteFailure(final BleException exception) {

            }
        });
    }

    private void SyncACC() { //发送M204T100设置加速度
        String send = String.format(Locale.US,"M204T100\r\n");
        byte[] value = send.getBytes();
        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER ,UUID_WRITE,value,new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total,byte[] justWrite) {

            }
            @Override
            public void onWriteFailure(final BleException exception) {

            }
        });
    }



    /**
     * Creates the Timer and task if needed, then schedules the task every 50 ms after a 50 ms
     * delay. The task runs on the Timer's own thread, not the UI thread.
     */
    private void starttimer() {
        if(timer==null){
            timer = new Timer();
        }

        if(timerTask == null){
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if(forward){
                        // Each tick moves SPEED*0.05/60 units. With SPEED 600 that is 0.5 per
                        // tick, or 10 per second, which is SPEED per minute.
                        PanValue = (float) (PanValue+SPEED*0.05/60.0);
                    }
                    if(reverse){ //不可能同时正反转
                        PanValue = (float) (PanValue-SPEED*0.05/60.0);
                    }

                    // Sent on every tick even when neither direction is set, so the last target is
                    // repeated. Example: "G0X12.50F600.00" plus CR LF.
                    String send = String.format(Locale.US,"G0X%.2fF%.2f\r\n",PanValue,SPEED);
                    System.out.println(send);
                    byte[] value = send.getBytes();
                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER ,UUID_WRITE,value,new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total,byte[] justWrite) {

                        }
                        @Override
                        public void onWriteFailure(final BleException exception) {

                        }
                    });
                }
            };
        }
        if(timer != null && timerTask != null){
            timer.schedule(timerTask,50,50); //启动定时器
        }
    }

    /**
     * A cancelled Timer or TimerTask cannot be scheduled again, so both are set to null and
     * starttimer builds fresh ones next time.
     */
    private void stoptimer(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }

        if(timerTask != null){
            timerTask.cancel();
            timerTask = null;
        }
    }



    /**
     * Sets or clears only the FLAG_TRANSLUCENT_STATUS bit and leaves the other window flags as
     * they are.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int ItemID = item.getItemId();

        if(ItemID == android.R.id.home){

            // Up navigation is refused while a run is in progress or AUTO jogging is on. In that
            // case the toast shows and the item falls through to the superclass.
            if(!STOP || AUTO){
                toast.show();
            }else {
                // Stops any scan and tears down BleManager before returning to SearchActivity with
                // a slide-out animation.
                BleManager.getInstance().cancelScan();
                BleManager.getInstance().destroy();
                Intent intentEXIT = new Intent(this, SearchActivity.class);
                startActivity(intentEXIT);
                overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    //更新UI
    public class PanReceiver extends BroadcastReceiver{
        /**
         * Each extra is checked on its own, so one intent may update position, progress and
         * completion together.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Objects.equals(intent.getAction(), "panplat")){
                //当前位置
                if(intent.getStringExtra("panposition")!=null){
                    String position = intent.getStringExtra("panposition");

                    // Float.parseFloat throws on text that is not a number, so the sender must put
                    // a numeric string here.
                    CurrentPanPosition= Float.parseFloat(position);
                    // While jogging, PanValue stays owned by the timer, so position reports cannot
                    // pull the target back mid-move.
                    if(!CONTROL && !AUTO){
                        PanValue = CurrentPanPosition;
                    }
                }

                //当前进度
                if(intent.getStringExtra("progress")!=null){
                    // With progress "5" and 12 pictures the label reads "5/12". When the two
                    // counts are equal, a new position is requested and STOP returns to true.
                    currentCount=Integer.parseInt(intent.getStringExtra("progress"));
                    System.out.println(currentCount);
                    String progress=String.format(Locale.getDefault(),"%d/%d", currentCount,pictureCount);
                    PROGRESS.setText(progress);
                    if(currentCount==pictureCount){

                        //请求当前位置
                        String send = String.format(Locale.US,"M114\r\n");
                        byte[] value = send.getBytes();
                        BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER ,UUID_WRITE,value,new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total,final byte[] justWrite) {

                            }
                            @Override
                            public void onWriteFailure(final BleException exception) {

                            }
                        });

                        STOP=true;
                    }
                 }

                // Any non-null "Dn" value ends the run the same way as reaching the last picture:
                // STOP becomes true and the position is requested again.
                if(intent.getStringExtra("Dn")!=null){

                    STOP=true;
                    String send = String.format(Locale.US,"M114\r\n");
                    byte[] value = send.getBytes();
                    BleManager.getInstance().write(DeviceInfo.getPanDevice(), UUID_SERVER ,UUID_WRITE,value,new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total,final byte[] justWrite) {

                        }
                        @Override
                        public void onWriteFailure(final BleException exception) {

                        }
                    });
                }

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Set to null after unregistering so the null check in CreateReceiver lets onResume or
        // onUserPresent register again.
        if(panReceiver != null){
            unregisterReceiver(panReceiver);
            panReceiver = null;
        }


        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CreateReceiver(); //onPause unregistered it
    }


    /**
     * Removes the screen listener, stops the timer so no more writes are queued, unregisters the
     * receiver only if onPause has not already done so (unregistering twice throws), and drops
     * this activity from ActivManager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(listener != null){
            listener.unregister();
        }
        stoptimer();
        if(panReceiver != null){
            unregisterReceiver(panReceiver);
            panReceiver = null;
        }
        ActivManager.getAppManager().finishActivity(this);

    }

}
