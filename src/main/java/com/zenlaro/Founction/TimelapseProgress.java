/*
 * Shows the live progress of a time-lapse run on up to three Bluetooth motion devices (slider, pan
 * and tilt) and lets the user stop it. The launching intent supplies the frame count, frame rate,
 * total seconds, motion mode and whether to run the local clock. A one-second timer then counts
 * remaining time down and elapsed time up. Three receivers registered at creation take frame
 * counts per axis, update the bar and labels on the UI thread, and record when an axis reports
 * done. After Stop is pressed, each receiver resends the stop command to its device until that
 * axis is done, and QuickStop closes the screen once the axes the mode checks have all finished.
 */
package com.zenlaro.Founction;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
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
 * Receivers and the timer both touch the fields below; the receivers run on the main thread, while
 * the timer task runs on the Timer's own thread.
 */
public class TimelapseProgress extends AppCompatActivity {

    private ProgressBar  progressBar;
    private TextView     percent, Complet, LESS, PICTURES, TOTOL, FPS;
    private Button       stopBtn;
    /**
     * Filled once from the intent extras: totol is the expected frame count, fps the playback
     * rate, and time the remaining seconds, which the timer task decrements each tick.
     */
    private int          fps, time, totol;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Built once in InitView and reused on every blocked back press.
     */
    private Toast toast;

    /**
     * One receiver per axis; each is created and registered only while its field is null, and
     * onDestroy unregisters whichever are non-null.
     */
    SliderTimeLapseReceiver   slidertimeLapseRecever;
    PanTimeLapseReceiver      panTimeLapseReceiver;
    TiltTimeLapseReceiver     tiltTimeLapseReceiver;

    /**
     * Service and write-characteristic UUIDs used for every stop command, on all three devices.
     */
    final String UUID_SERVER = "0000fff0-0000-1000-8000-00805f9b34fb";
    final String UUID_WRITE  = "0000fff2-0000-1000-8000-00805f9b34fb";

    /**
     * Motion mode from the intent; the receivers and QuickStop compare it against exact spellings,
     * so a mode outside their lists never updates the bar or closes the screen.
     */
    private String SPORTMODEL;

    /**
     * Elapsed seconds shown in the completed label; only the timer task increments it.
     */
    private int starttime = 0;
    /**
     * Last frame index reported by a matching receiver; the back button compares it with totol to
     * decide whether the run is finished.
     */
    private int CurrentP = 0;

    /**
     * Set by the stop button and never cleared; it makes each receiver resend the stop command and
     * lets the back button close the screen.
     */
    private Boolean Stop = false;
    /**
     * Per-axis done flags, set when that axis's broadcast carries a "Dn" extra; QuickStop reads
     * them to decide whether the mode's axes have all ended.
     */
    private Boolean SLIDER = false;
    private Boolean PAN = false;
    private Boolean TILT = false;
    /**
     * When true the timer is not started, so the remaining and completed labels keep their initial
     * values.
     */
    private Boolean CONTROL = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timelapse_progress);
        ActivManager.getAppManager().addActivity(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status);//通知栏所需颜色

        // Missing int extras read as 0 and a missing boolean as false, so a launch without CONTROL
        // starts the timer.
        Bundle bundle = getIntent().getExtras();
        totol = bundle.getInt("TOTOL");//总数
        fps = bundle.getInt("FPS");//每秒数
        time = bundle.getInt("TOTOLTIME");
        SPORTMODEL = bundle.getString("SPORTMODEL");//模式
        CONTROL = bundle.getBoolean("CONTROL");//为true时不启动计时器
        //初始化
        CreateReceiver();
        InitView();
    }

    //点击结束 然后点击返回的处理
    private void QuickStop(){
        // Each branch closes the screen only once every axis it checks has reported done; for
        // example in "sliderandpan" mode a slider Dn alone sets SLIDER but leaves the screen open
        // until the pan Dn sets PAN too.
        if ((SPORTMODEL.equals("slider") || SPORTMODEL.equals("SLIDER")) && SLIDER){
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right );
            finish();
        }
        // "TILT" mode is tracked through the pan receiver, so it finishes on the PAN flag just
        // like "PAN".
        if ((SPORTMODEL.equals("PAN") || SPORTMODEL.equals("TILT")) && PAN){
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right );
            finish();
        }
        if ((SPORTMODEL.equals("SLIDERANDPAN") || SPORTMODEL.equals("SLIDERANDTILT") ||
                SPORTMODEL.equals("sliderandpan") || SPORTMODEL.equals("sliderandtilt")) && SLIDER && PAN){
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right );
            finish();
        }
        // By operator precedence this reads as ((three-axis mode and SLIDER) or "PANANDTILT") and
        // PAN and TILT: three-axis needs all three flags, "PANANDTILT" needs only PAN and TILT.
        if (((SPORTMODEL.equals("threeaxis") || SPORTMODEL.equals("THREEAXIS")) && SLIDER || SPORTMODEL.equals("PANANDTILT")) && PAN && TILT){
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right );
            finish();
        }
    }
    //注册广播
    private void CreateReceiver(){

        //滑轨
        if (slidertimeLapseRecever == null){
            slidertimeLapseRecever = new SliderTimeLapseReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("slidertimelapseprogress");
            registerAppReceiver(slidertimeLapseRecever,filter);//注册广播
        }

        //云台左右
        if (panTimeLapseReceiver == null){
            panTimeLapseReceiver = new PanTimeLapseReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("pantimelapseprogress");
            registerAppReceiver(panTimeLapseReceiver,filter);//注册广播
        }

        //云台上下
        if (tiltTimeLapseReceiver == null){
            tiltTimeLapseReceiver = new TiltTimeLapseReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("tilttimelapseprogress");
            registerAppReceiver(tiltTimeLapseReceiver,filter);//注册广播
        }
    }

    //仅接收本应用发出的广播
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the overload that takes a flags value is used; older releases only offer the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, 0x4);//Context.RECEIVER_NOT_EXPORTED
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Returns false for text that is not a decimal int, including null and values beyond the int
     * range, so callers can parse the extra afterwards without catching exceptions.
     */
    private static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    //初始化UI
    private void InitView(){
        Toolbar toolbar = findViewById(R.id.timelapseprogresstoolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//显示返回
        getSupportActionBar().setDisplayShowTitleEnabled(false);//去除标题

        progressBar = findViewById(R.id.timelapseprogress);
        // The bar runs from 0 to 100 and receives percentages, not frame counts.
        progressBar.setMax(100);
        progressBar.setProgress(0);

        percent = findViewById(R.id.progresstext);
        percent.setText("0%");

        Complet = findViewById(R.id.complettime);
        Complet.setText("00 : 00 : 00");

        LESS = findViewById(R.id.lesstime);
        // Splits total seconds into hours, minutes and seconds; for example time 3725 gives
        // 3725/3600 = 1, (3725 % 3600)/60 = 2 and 3725 % 60 = 5, shown as "01 : 02 : 05". The
        // timer task uses the same format.
        @SuppressLint("DefaultLocale")
        String t = String.format(Locale.getDefault(), "%02d : %02d : %02d  ",time/ 3600, (time % 3600) / 60, (time % 60));
        LESS.setText(t);

        PICTURES = findViewById(R.id.currentp);
        // Shows frames done over the total, e.g. "0/180" for a 180-frame run.
        PICTURES.setText("0/" + totol);

        FPS = findViewById(R.id.fps);
        FPS.setText(fps + "fps");

        TOTOL = findViewById(R.id.totoltime);
        TOTOL.setText("0s");

        // Shown when back is pressed before the run has finished or been stopped; the text asks
        // the user to pause the current task first.
        toast = Toast.makeText(getApplicationContext(),"请先暂停当前任务", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0 , 0);

        stopBtn = findViewById(R.id.timelapsestop);
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before sending, so any progress broadcast that follows triggers the per-axis
                // resend in the receivers.
                Stop = true;
                //发送停止指令
                sendStopCommand();
            }
        });
        if (!CONTROL){
            starttimer();
        }
    }

    /**
     * Writes the command to each device that DeviceInfo returns non-null, whatever the mode, and
     * ignores the outcome in both callbacks; the receivers resend it while that axis keeps
     * reporting.
     */
    private void sendStopCommand() {
        final byte[] stop = "M410\r\n".getBytes();
                if (DeviceInfo.getSliderDevice() != null) {
                    BleManager.getInstance().write(
                            DeviceInfo.getSliderDevice(),
                            UUID_SERVER,
                            UUID_WRITE,
                            stop,
                            new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(int current, int total,byte[] justWrite) {
                                }

                                @Override
                                public void onWriteFailure(BleException exception) {

                                }
                            });
                }
                if ( DeviceInfo.getPanDevice() != null) {
                    BleManager.getInstance().write(
                            DeviceInfo.getPanDevice(),
                            UUID_SERVER,
                            UUID_WRITE,
                            stop,
                            new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(int current, int total,byte[] justWrite) {
                                }

                                @Override
                                public void onWriteFailure(BleException exception) {

                                }
                            });

                }
                if (DeviceInfo.getTitleDevice() != null) {
                    BleManager.getInstance().write(
                            DeviceInfo.getTitleDevice(),
                            UUID_SERVER,
                            UUID_WRITE,
                            stop,
                            new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(int current, int total,byte[] justWrite) {
                                }

                                @Override
                                public void onWriteFailure(BleException exception) {

                                }
                            });
                }
    }

    //点击返回
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Back closes only when the last reported frame equals totol or Stop was pressed;
            // otherwise it shows the toast and stays.
            if (CurrentP != totol && !Stop){
                //提示
                toast.show();

            } else {
                finish();
                overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right );
            }
        }
        // Every menu item is reported as handled, not only the home button.
        return true;
    }

    //运行计时器
    private void starttimer(){
        // Timer and task are created only when null; stoptimer nulls both, so a later call builds
        // fresh ones, since a cancelled Timer cannot be scheduled again.
        if (timer == null){
            timer =new Timer();
        }
        if (timerTask == null){
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread, not the UI thread, which is why the label updates
                    // are posted to the views.
                    time--;
                    starttime++;

                    final String s1 = String.format(Locale.getDefault(), "%02d : %02d : %02d  ",time/ 3600, (time % 3600) / 60, (time % 60));
                    LESS.post(new Runnable() {
                        @Override
                        public void run() {
                            LESS.setText(s1);
                        }
                    });

                    final String s = String.format(Locale.getDefault(), "%02d : %02d : %02d  ",starttime/ 3600, (starttime % 3600) / 60, (starttime % 60));
                    Complet.post(new Runnable() {
                        @Override
                        public void run() {
                            Complet.setText(s);
                        }
                    });

                    // Cancels from inside the task once the countdown reaches zero; the final zero
                    // values have already been posted above.
                    if (time==0){
                        stoptimer();
                    }
                }
            };
        }

        if (timer != null && timerTask != null){
            // The first run happens at once (delay 0), so the remaining time drops by one second
            // as soon as the timer starts, then again every 1000 ms.
            timer.schedule(timerTask,0,1000);
        }

    }
    //停止计时器
    private void stoptimer(){
        // Fields that are already null are skipped, so the call from onDestroy after the task has
        // cancelled itself does nothing more.
        if (timer!=null){
            timer.cancel();
            timer=null;
        }
        if (timerTask!=null){
            timerTask.cancel();
            timerTask=null;
        }
    }

    //倾斜
    public class TiltTimeLapseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "tilttimelapseprogress")) {

                //结束TILT
                final byte[] stop = "M410\r\n".getBytes();
                // Once Stop is set, every tilt broadcast resends the stop command to the tilt
                // device until a "Dn" extra sets TILT.
                if (Stop && !TILT){
                    if (DeviceInfo.getTitleDevice() != null) {
                        BleManager.getInstance().write(
                                DeviceInfo.getTitleDevice(),
                                UUID_SERVER,
                                UUID_WRITE,
                                stop,
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total,byte[] justWrite) {
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                });
                    }
                }
                //监听进度条
                String progress = intent.getStringExtra("progress");
                // Only a mode spelled exactly "tilt" uses this extra; the upper-case "TILT" mode
                // is driven by the pan receiver instead.
                if (progress != null && isInteger(progress) && SPORTMODEL.equals("tilt")){
                    CurrentP = Integer.parseInt(progress);
                    progressBar.post(new Runnable() {
                        @Override
                        public void run() {
                            // Percent is frames over totol times 100, truncated; for example
                            // progress "45" with totol 180 gives 0.25 × 100 = 25, so the bar and
                            // label show 25, PICTURES shows "45/180", and with fps 25 the time
                            // label shows 45/25 = "1.80s" of footage.
                            progressBar.setProgress((int) ((Float.parseFloat(progress) / totol) * 100));
                            percent.setText((int) ((Float.parseFloat(progress) / totol) * 100) + "%");
                            PICTURES.setText(Integer.parseInt(progress) + "/" + totol);
                            String s1 = String.format(Locale.getDefault(), "%.2fs", Float.parseFloat(progress)/fps);
                            TOTOL.setText(s1);
                        }

                    });
                }

                //结束TILT
                String done = intent.getStringExtra("Dn");
                // The value of "Dn" is not read; its presence alone marks the axis done.
                if (done != null){
                    TILT = true;
                    QuickStop();
                }
            }
        }
    }
     //云台左右
    public class PanTimeLapseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "pantimelapseprogress")) {

                //结束PAN
                final byte[] stop = "M410\r\n".getBytes();
                // Same resend rule as the tilt receiver, for the pan device and the PAN flag.
                if (Stop && !PAN) {
                    if (DeviceInfo.getPanDevice() != null) {
                        BleManager.getInstance().write(
                                DeviceInfo.getPanDevice(),
                                UUID_SERVER,
                                UUID_WRITE,
                                stop,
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

                //监听进度条
                String progress = intent.getStringExtra("panprogress");
                // Pan progress drives the bar in "PAN", "TILT" (same rotator) and "PANANDTILT" modes.
                if (progress != null && isInteger(progress) && (SPORTMODEL.equals("PAN") || SPORTMODEL.equals("TILT") || SPORTMODEL.equals("PANANDTILT"))) {
                    // The frame count is stored at once so the back button sees it, while the bar
                    // and labels are updated in a posted runnable using the same formula as the
                    // tilt receiver.
                    CurrentP = Integer.parseInt(progress);
                    progressBar.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress((int) ((Float.parseFloat(progress) / totol) * 100));
                            percent.setText((int) ((Float.parseFloat(progress) / totol) * 100) + "%");
                            PICTURES.setText(Integer.parseInt(progress) + "/" + totol);
                            String s1 = String.format(Locale.getDefault(), "%.2fs", Float.parseFloat(progress) / fps);
                            TOTOL.setText(s1);
                        }

                    });

                }
                //结束PAN
                String done = intent.getStringExtra("Dn");
                // "Dn" is checked apart from the progress extra, so one broadcast can both update
                // the bar and mark PAN done.
                if (done != null) {
                    System.out.println("dntimelapseprogress");
                    PAN = true;
                    QuickStop();

                }
            }
        }
    }
      //滑轨
    public class SliderTimeLapseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "slidertimelapseprogress")) {

                //结束SLIDER
                final byte[] stop = "M410\r\n".getBytes();
                // Same resend rule, for the slider device and the SLIDER flag.
                if (Stop && !SLIDER){
                    if (DeviceInfo.getSliderDevice() != null) {
                        BleManager.getInstance().write(
                                DeviceInfo.getSliderDevice(),
                                UUID_SERVER,
                                UUID_WRITE,
                                stop,
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total,byte[] justWrite) {
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                });
                    }
                }


                //监听进度条
                String progress = intent.getStringExtra("sliderprogress");
                // Slider frames drive the bar in every mode that includes the slider, so in
                // combined modes the bar follows the slider count, not the pan or tilt count.
                if (progress != null && isInteger(progress) && (SPORTMODEL.equals("slider") || SPORTMODEL.equals("SLIDER") || SPORTMODEL.equals("sliderandpan") ||
                        SPORTMODEL.equals("SLIDERANDPAN") || SPORTMODEL.equals("sliderandtilt") || SPORTMODEL.equals("SLIDERANDTILT")
                        || SPORTMODEL.equals("threeaxis") || SPORTMODEL.equals("THREEAXIS"))){
                    CurrentP = Integer.parseInt(progress);
                    System.out.println(progress);
                    progressBar.post(new Runnable() {
                         @SuppressLint("SetTextI18n")
                         @Override
                         public void run() {
                             progressBar.setProgress((int) ((Float.parseFloat(progress) / totol) * 100));
                             percent.setText((int) ((Float.parseFloat(progress) / totol) * 100) + "%");
                             PICTURES.setText(Integer.parseInt(progress) + "/" + totol);
                             String s1 = String.format(Locale.getDefault(), "%.2fs ", Float.parseFloat(progress)/fps);
                             TOTOL.setText(s1);
                         }

                         });
                }
                //结束SLIDER
                String done = intent.getStringExtra("Dn");
                // In slider-only modes this alone closes the screen; combined modes also need the
                // other axis flags.
                if (done != null){
                    SLIDER = true;
                    QuickStop();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the resumed activity to the analytics SDK, paired with the onPause call below.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    //设置状态栏透明
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Sets or clears just the translucent-status bit, leaving other window flags unchanged;
        // onCreate calls it only with true, on KitKat and later.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    //销毁
    @Override
    public void onDestroy(){
        super.onDestroy();
        // The timer is stopped first so no further ticks are scheduled, then each receiver that
        // was created is unregistered.
        stoptimer();
        if (slidertimeLapseRecever != null){
            unregisterReceiver(slidertimeLapseRecever);
        }
        if (panTimeLapseReceiver != null){
            unregisterReceiver(panTimeLapseReceiver);
        }
        if (tiltTimeLapseReceiver != null){
            unregisterReceiver(tiltTimeLapseReceiver);
        }
        ActivManager.getAppManager().finishActivity(this);
    }
}
