/*
 * Drives a stop-motion run across three Bluetooth LE devices (slider, pan and tilt) using motion
 * commands computed in advance, one per picture. onCreate reads the ranges, speeds, picture count,
 * direction and frame rate from the intent extras. CreateSportArray turns them into three parallel
 * command lists before InitView wires up the buttons. Each press of the next button writes "M6
 * \r\n" to all three devices, waits, then sends the commands at index currentp and advances it;
 * the stay button writes only "M6 \r\n". Both buttons bump the frame counter p, and SyncPercent
 * and SyncPictures post the progress, picture count and clip length to the UI thread.
 */
package com.zenlaro.Founction;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.zenlaro.R;
import com.zenlaro.Tool.ActivManager;
import com.zenlaro.Tool.DeviceInfo;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class StopmotionProgress extends AppCompatActivity {

    /**
     * Range ends and speeds from the intent extras. CreateSportArray overwrites either the MIN or
     * the MAX set in place while building the commands.
     */
    private Float SLIDERMIN, SLIDERMAX, PANMIN, PANMAX, TILTMIN, TILTMAX, SLIDERSPEED, PANSPEED, TILTSPEED;

    /**
     * Service and write characteristic UUIDs used for every write to all three devices.
     */
    final String UUID_SERVER = "0000fff0-0000-1000-8000-00805f9b34fb";
    final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

    private TextView completpictures, currentsec, percent, fps;
    private Button camerastay, cameranext;

    /**
     * PICTURES is the number of commands per list, currentp the index of the next command to send,
     * p the count of frames taken by either button, and FPS the frame rate used to turn p into
     * seconds.
     */
    private int PICTURES, currentp = 0, p = 0, FPS;

    private String SPORTMODEL;

    /**
     * Read with getBoolean, so a missing "STARTPOSITION" extra gives false and the MAX-to-MIN
     * direction. The value is unboxed in CreateSportArray.
     */
    private Boolean STARTFROMA;
    private ProgressBar stopgress;

    /**
     * Raw lists that hold the formatted command Strings. The click handler reads them back with
     * toString and indexes them by currentp.
     */
    ArrayList sport = new ArrayList();
    ArrayList sportpan = new ArrayList();
    ArrayList sporttilt = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stopmotion_progress);
        ActivManager.getAppManager().addActivity(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status);//通知栏所需颜色

        Bundle bundle = this.getIntent().getExtras();
        // Bundle.getFloat and getInt return 0 for a missing key, so an absent extra silently
        // becomes a zero range, speed or count.
        SLIDERMIN = bundle.getFloat("SLIDERMIN");
        SLIDERMAX = bundle.getFloat("SLIDERMAX");

        PANMIN = bundle.getFloat("PANMIN");
        PANMAX = bundle.getFloat("PANMAX");

        TILTMIN = bundle.getFloat("TILTMIN");
        TILTMAX = bundle.getFloat("TILTMAX");

        PICTURES = bundle.getInt("TOTAL");
        SPORTMODEL = bundle.getString("SPORTMODEL");
        System.out.println("SPORTMODEL" + SPORTMODEL);
        SLIDERSPEED = bundle.getFloat("SLIDERSPEED");
        PANSPEED = bundle.getFloat("PANSPEED");
        TILTSPEED = bundle.getFloat("TILTSPEED");

        STARTFROMA = bundle.getBoolean("STARTPOSITION");
        FPS = bundle.getInt("FPS");
        // Must run after every extra above is read, because it divides by PICTURES and walks the
        // MIN or MAX fields chosen by STARTFROMA.
        CreateSportArray();
        InitView();

    }

    /**
     * Sets or clears only the translucent-status flag in the window attributes and leaves the
     * other flag bits untouched.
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

    private void InitView() {
        percent = (TextView) findViewById(R.id.stopmotionpercent);

        completpictures = (TextView) findViewById(R.id.completpictures);
        completpictures.setText("0张");
        fps = (TextView) findViewById(R.id.stopfps);
        // Shows the frame rate that SyncPictures later divides by.
        fps.setText(FPS + "fps");
        currentsec = (TextView) findViewById(R.id.stopmotiontotalsec);
        stopgress = (ProgressBar) findViewById(R.id.stopprogressBar);
        stopgress.setProgress(0);
        cameranext = (Button) findViewById(R.id.cameranext);
        // Swaps the button image on press and release. Returning false leaves the event
        // unconsumed, so the click listener below still fires.
        cameranext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    cameranext.setBackgroundResource(R.drawable.next);
                else if (event.getAction() == MotionEvent.ACTION_UP)
                    cameranext.setBackgroundResource(R.drawable.next_gray);
                return false;

            }
        });

        cameranext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each click starts a new thread because of the 300 ms sleep below. Rapid clicks
                // can therefore run several of these threads, all reading and updating currentp
                // and p.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        try {
                            byte[] a = "M6 \r\n".getBytes();
                            // BleManager writes are asynchronous, and the empty callbacks drop
                            // both success and failure. The code never waits for a write to
                            // complete, and a failed write does not stop the sequence.
                            BleManager.getInstance().write(
                                    DeviceInfo.getSliderDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    a,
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
                                    a,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });

                            // The tilt commands go to the device returned by getTitleDevice.
                            BleManager.getInstance().write(
                                    DeviceInfo.getTitleDevice(),
                                    UUID_SERVER,
                                    UUID_WRITE,
                                    a,
                                    new BleWriteCallback() {

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                            // Pauses between the "M6" writes and the motion writes. Because this
                            // happens on the worker thread, the UI does not freeze.
                            Thread.sleep(300);
                            // True while currentp < PICTURES. With PICTURES 4, the first four
                            // presses send indices 0 to 3 and leave currentp at 4. A fifth press
                            // takes the else branch: it sends only "M6" and counts a frame. With
                            // PICTURES 0, every press takes the else branch.
                            if (currentp <= PICTURES - 1) {
                                System.out.println(currentp);
                                // The slider, pan and tilt commands at the same index belong to
                                // the same picture.
                                byte[] b = sport.get(currentp).toString().getBytes();
                                BleManager.getInstance().write(
                                        DeviceInfo.getSliderDevice(),
                                        UUID_SERVER,
                                        UUID_WRITE,
                                        b,
                                        new BleWriteCallback() {

                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {
                                            }
                                        });

                                byte[] c = sportpan.get(currentp).toString().getBytes();
                                System.out.println("pan发送" + sportpan.get(currentp).toString());
                                BleManager.getInstance().write(
                                        DeviceInfo.getPanDevice(),
                                        UUID_SERVER,
                                        UUID_WRITE,
                                        c,
                                        new BleWriteCallback() {

                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {
                                            }
                                        });

                                byte[] d = sporttilt.get(currentp).toString().getBytes();
                                System.out.println("tilt发送" + sporttilt.get(currentp).toString());
                                BleManager.getInstance().write(
                                        DeviceInfo.getTitleDevice(),
                                        UUID_SERVER,
                                        UUID_WRITE,
                                        d,
                                        new BleWriteCallback() {

                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {
                                            }
                                        });
                                // Inside this branch currentp is always below PICTURES, so this
                                // check always passes and currentp never exceeds PICTURES.
                                if (currentp < PICTURES) {
                                    currentp++;
                                }
                                p++;
                                // SyncPercent is reached only when PICTURES is at least 1, so its
                                // division by PICTURES has a nonzero divisor.
                                SyncPercent();
                            } else {
                                p++;
                                SyncPictures();
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

            }
        });
        camerastay = (Button) findViewById(R.id.camerastay);
        camerastay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    camerastay.setBackgroundResource(R.drawable.stop_now_blue);
                else if (event.getAction() == MotionEvent.ACTION_UP)
                    camerastay.setBackgroundResource(R.drawable.stop_now);
                return false;

            }
        });
        // Runs on the UI thread with no sleep. It counts a frame in p but leaves currentp alone,
        // so the next press of the next button sends the same index again.
        camerastay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                byte[] a = "M6 \r\n".getBytes();
                BleManager.getInstance().write(
                        DeviceInfo.getSliderDevice(),
                        UUID_SERVER,
                        UUID_WRITE,
                        a,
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
                        a,
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                            }
                        });

                BleManager.getInstance().write(
                        DeviceInfo.getTitleDevice(),
                        UUID_SERVER,
                        UUID_WRITE,
                        a,
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                            }
                        });
                p++;
                SyncPictures();


            }
        });

        // The toolbar's home arrow is handled in onOptionsItemSelected.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.stopmotionprogresstoolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//设置返回键可用
        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    /**
     * Percentage and progress come from currentp, not p, so presses of the stay button and presses
     * after the last command do not move them. For example, currentp 1 of PICTURES 4 shows
     * "25.00%" and sets progress to 25.
     */
    private void SyncPercent() {

        // Called from the worker thread, so the view updates are posted to the UI thread through
        // the view.
        percent.post(new Runnable() {
            @Override
            public void run() {
                DecimalFormat df = new DecimalFormat("0.00");
                percent.setText(df.format((float) currentp / (float) PICTURES * 100) + "%");
                // The cast truncates. With currentp 1 and PICTURES 3, the text shows "33.33%" and
                // the bar gets 33.
                stopgress.setProgress((int) (((float) currentp / (float) PICTURES) * 100));

            }
        });
        SyncPictures();
    }


    /**
     * Shows p pictures and p / FPS seconds to two decimals, for example p 48 at FPS 24 gives
     * "2.00s". The division is in float, so FPS 0 gives an infinite or NaN value instead of
     * throwing.
     */
    private void SyncPictures() {

        completpictures.post(new Runnable() {
            @Override
            public void run() {
                completpictures.setText(p + "张");
                DecimalFormat df = new DecimalFormat("0.00");
                currentsec.setText(df.format((float) p / (float) FPS) + "s");
            }
        });

    }

    /**
     * Every item returns true, but only the home arrow acts: it closes the screen with a
     * left-to-right slide.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            System.out.println("点击返回");
            this.finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return true;
    }

    /**
     * Builds one motion command per picture for each of the three devices, so all three lists end
     * up PICTURES long and share the same index. The step is the signed distance from MIN to MAX
     * divided by PICTURES, so the targets walk toward the other end whichever end is larger. For
     * example, with SLIDERMIN 0, SLIDERMAX 100 and PICTURES 4, the step is 25 and the slider
     * targets are 25, 50, 75 and 100. The first target is one step in from the start, not the
     * start itself. With PICTURES 0 the float division gives Infinity or NaN, but the loop does
     * not run and the lists stay empty.
     */
    private void CreateSportArray() {
        // Division is in float, so a zero PICTURES does not throw.
        float mslider = (SLIDERMAX - SLIDERMIN) / (float) PICTURES;
        float mpan = (PANMAX - PANMIN) / (float) PICTURES;
        float mtilt = (TILTMAX - TILTMIN) / (float) PICTURES;

        for (int i = 0; i < PICTURES; i++) {
            // When starting from A, the MIN fields are advanced in place, so after this method
            // they hold the last target rather than the value from the bundle. Otherwise the MAX
            // fields are walked toward MIN the same way.
            if (STARTFROMA) {
                SLIDERMIN = SLIDERMIN + mslider;
                PANMIN = PANMIN + mpan;
                TILTMIN = TILTMIN + mtilt;
                // Numbers use a decimal point (Locale.US) whatever the phone's locale. Each command
                // ends with CR LF.
                String mSlider = String.format(Locale.US, "G0 X%.2f F%.2f\r\n", SLIDERMIN, SLIDERSPEED);
                String mpanA = String.format(Locale.US, "G0 X%.2f F%.2f\r\n", PANMIN, PANSPEED);
                String mtiltA = String.format(Locale.US, "G0 X%.2f F%.2f\r\n", TILTMIN, TILTSPEED);
                sport.add(mSlider);
                sportpan.add(mpanA);
                sporttilt.add(mtiltA);
            } else {
                SLIDERMAX = SLIDERMAX - mslider;
                PANMAX = PANMAX - mpan;
                TILTMAX = TILTMAX - mtilt;
                String mSlider = String.format(Locale.US, "G0 X%.2f F%.2f\r\n", SLIDERMAX, SLIDERSPEED);
                String mpanA = String.format(Locale.US, "G0 X%.2f F%.2f\r\n", PANMAX, PANSPEED);
                String mtiltA = String.format(Locale.US, "G0 X%.2f F%.2f\r\n", TILTMAX, TILTSPEED);
                sport.add(mSlider);
                sportpan.add(mpanA);
                sporttilt.add(mtiltA);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen's resume to the analytics agent. onPause reports the matching pause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addActivity call in onCreate on the same app manager.
        ActivManager.getAppManager().finishActivity(this);
    }
}
