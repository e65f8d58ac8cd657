/*
 * Plans a grid of photos across a pan range and a tilt range, shows the resulting picture counts
 * and angles, and drives two motor devices over Bluetooth LE to shoot that grid. onCreate reads
 * the axis limits and current positions from the launching intent, then initView wires three
 * spinners (sensor format, focal length, overlap) whose selections feed syncData, which recomputes
 * the field of view, step counts and totals into shared fields and TextViews. The play button uses
 * those shared step counts to send matrix commands to the pan and tilt devices, first moving both
 * axes to their minimum on a background thread if they are not already there. Two broadcast
 * receivers track position, progress and completion reports from the devices, and together with
 * the START, STOP, PAN and TILT flags they drive the stop handshake and the button reset.
 */
package com.zenlaro.Founction;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.zenlaro.Adapter.FocusAdapter;
import com.zenlaro.Adapter.OverlapAdapter;
import com.zenlaro.Adapter.PictureAdapter;
import com.zenlaro.R;
import com.zenlaro.Tool.ActivManager;
import com.zenlaro.Tool.DeviceInfo;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Matrix extends AppCompatActivity {

    private Toolbar toolbar;
    private Spinner pictureSpinner,focusSpinner,overLapSpinner;
    private TextView HorizontalPicturestextview,
                     HorizontalAngle,
                     HorizontalOverlap,
                     VerticalPicturestextview,
                     VerticalAngle,
                     VerticalOverlap,
                     HorizontalViewAngle,
                     VerticalViewAngle,
                     TotalCount,
                     ProgressLable;
    /**
     * Axis limits and current positions in device units; every angle here converts them at 400
     * units per 360°, so a 200-unit span is 180°. The current positions are also updated by the
     * receivers.
     */
    private Float PANMAX,PANMIN,TILTMAX,TILTMIN,CURRENTPANPOSITION,CURRENTILTPOSITION;
    /**
     * Sensor height and width, the selected focal length, the overlap fraction (0.3 means 30%) and
     * a multiplier applied to the focal length; all of them are inputs to syncData.
     */
    private Float cmosheight, cmoswidth, focallength, overlap,focal;
    /**
     * Number of gaps between shots on each axis, as computed by syncData. Each axis takes one more
     * picture than its step count.
     */
    private int HorizontalSteps,VerticalSteps;
    /**
     * Total pictures in the grid, kept so the pan receiver can turn a reported shot count into a
     * percentage.
     */
    private int total;
    private Button PlayBTN;
    private Boolean ISHORIZONTAL;
    /**
     * Service and write-characteristic UUIDs used for every BLE write to both devices.
     */
    final String UUID_SERVER = "0000fff0-0000-1000-8000-00805f9b34fb";
    final String UUID_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
    private int SPEED = 800;
    /**
     * START is true while a run is active and decides what the play button does. STOP is set when
     * the user asks to stop, and it stays set until QuickStop has reset the run.
     */
    private Boolean START = false,STOP = false;
    PanReceiver panReceiver;
    TiltReceiver tiltReceiver;
    /**
     * Set when the pan device or the tilt device reports "Dn". QuickStop acts only once both are
     * true.
     */
    private Boolean PAN = false,TILT = false;
    /**
     * Reads the axis data from the extras before initView runs, because initView ends in syncData,
     * which needs PANMAX through TILTMIN. Any key missing from the bundle reads as 0, which
     * Bundle.getFloat returns by default.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matrix);
        ActivManager.getAppManager().addActivity(this);
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status);
        Bundle bundle = getIntent().getExtras();
        PANMAX = bundle.getFloat("PANMAX");
        PANMIN = bundle.getFloat("PANMIN");
        TILTMAX = bundle.getFloat("TILTMAX");
        TILTMIN = bundle.getFloat("TILTMIN");
        System.out.println(PANMAX + 1);
        System.out.println(PANMIN + 2);
        System.out.println(TILTMAX + 3);
        System.out.println(TILTMIN + 4);
        CURRENTPANPOSITION = bundle.getFloat("PANPOSITION");
        CURRENTILTPOSITION = bundle.getFloat("TILTPOSITION");
        // Must run after the extras are read, since the limits feed every calculation that
        // initView triggers.
        initView();
    }

    /**
     * Binds the toolbar, the spinners and the result views, and installs the play button handler.
     * It finds every TextView before calling initParameters and CreateReceiver, because syncData
     * writes into those views.
     */
    private void initView() {

        toolbar = findViewById(R.id.matrix_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pictureSpinner = findViewById(R.id.matrix_picturespinner);
        PictureAdapter pictureAdapter = new PictureAdapter(this,getPICTURE());
        pictureSpinner.setAdapter(pictureAdapter);
        // Index 1 is the full-frame entry, matching the 36×24 defaults with multiplier 1 that
        // initParameters sets.
        pictureSpinner.setSelection(1,true);

        pictureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Cases follow the order of getPICTURE: each index sets the sensor height and
                // width in millimetres plus the focal-length multiplier for that format. Any index
                // outside 0–10 leaves the previous values in place.
                switch (position){
                    case 0:
                        cmosheight = 33F;
                        cmoswidth = 44F;
                        focal = 0.7F;
                        break;
                    case 1:
                        cmosheight = 24F;
                        cmoswidth = 36F;
                        focal = 1F;
                        break;
                    case 2:
                        cmosheight = 18.6F;
                        cmoswidth = 27.9F;
                        focal = 1.3F;
                        break;
                    case 3:
                        cmosheight = 16.6F;
                        cmoswidth = 30.3F;
                        focal = 1.3F;
                        break;
                    case 4:
                        cmosheight = 15.6F;
                        cmoswidth = 23.5F;
                        focal = 1.5F;
                        break;
                    case 5:
                        cmosheight = 14.9F;
                        cmoswidth = 22.3F;
                        focal = 1.6F;
                        break;
                    case 6:
                        cmosheight = 14F;
                        cmoswidth = 18.7F;
                        focal = 1.9F;
                        break;
                    case 7:
                        cmosheight = 13.5F;
                        cmoswidth = 18F;
                        focal = 2F;
                        break;
                    case 8:
                        cmosheight = 14.6F;
                        cmoswidth = 27.7F;
                        focal = 1.3F;
                        break;
                    case 9:
                        cmosheight = 13.8F;
                        cmoswidth = 24.6F;
                        focal = 1.4F;
                        break;
                    case 10:
                        cmosheight = 8.8F;
                        cmoswidth = 13.2F;
                        focal = 2.7F;
                        break;
                }
                // Every spinner change recomputes all derived values and displays right away.
                syncData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        focusSpinner = findViewById(R.id.matrix_focus_spinner);
        FocusAdapter focusAdapter = new FocusAdapter(this,getFOCUS());
        focusSpinner.setAdapter(focusAdapter);
        // Index 19 of getFOCUS is "50mm", matching the focal length that initParameters sets by
        // default.
        focusSpinner.setSelection(19,true);
        focusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                System.out.println(getFOCUS().get(position));
                // Strips the "mm" suffix, so "135mm" parses to 135.
                String temp = getFOCUS().get(position).substring(0,getFOCUS().get(position).indexOf("mm"));
                focallength = Float.parseFloat(temp);
                syncData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        overLapSpinner = findViewById(R.id.matrix_overlapspinner);
        OverlapAdapter overlapAdapter = new OverlapAdapter(this,getOVERLAP());
        overLapSpinner.setAdapter(overlapAdapter);

        overLapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("over"+position);
                String temp = getOVERLAP().get(position).substring(0,getOVERLAP().get(position).indexOf("%"));
                // Strips the "%" and scales the value to a fraction, so "30%" becomes 0.30.
                overlap = Float.parseFloat(temp)/100;
                syncData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        HorizontalPicturestextview = findViewById(R.id.matrix_horizontalpictures);
        HorizontalAngle = findViewById(R.id.matrix_horizontalangle);
        HorizontalOverlap = findViewById(R.id.matrix_horizontaloverlap);
        VerticalPicturestextview = findViewById(R.id.matrix_verticalpictures);
        VerticalAngle = findViewById(R.id.matrix_verticalangle);
        VerticalOverlap = findViewById(R.id.matrix_verticaloverlap);
        HorizontalViewAngle = findViewById(R.id.horizontaldegree);
        VerticalViewAngle = findViewById(R.id.verticaldegree);
        TotalCount = findViewById(R.id.matrix_totalcount);


        PlayBTN = findViewById(R.id.matrix_play);
        PlayBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press starts a run and any later press requests a stop. The angle per
                // step is the whole range in degrees divided by the step count.
                if(!START) {
                    // A zero range has zero steps (one row or column); its angle is 0, not 0/0.
                    float panAngle = (PANMAX - PANMIN) / 400 * 360 / Math.max(HorizontalSteps, 1);
                    // With a 200-unit pan span and 7 steps, the pan angle is 180 / 7 ≈ 25.71°, and
                    // it is sent as "25.71".
                    float tiltAngle = (TILTMAX - TILTMIN) / 400 * 360 / Math.max(VerticalSteps, 1);
                    // If both axes already sit at their minimum, the matrix commands go out at
                    // once with no repositioning and no wait.
                    if (CURRENTPANPOSITION - PANMIN == 0 && CURRENTILTPOSITION - TILTMIN == 0) {
                        // Each device receives its own step angle and picture count first and the
                        // other axis's values second; the two strings differ only in that order
                        // and in C0 versus C1. Locale.US keeps a dot as the decimal separator
                        // whatever the phone's locale is.
                        String panordermatrix = String.format(Locale.US,"G96S%.2fP%dT%.2fQ%dC0R300D1000F800\r\n",panAngle,HorizontalSteps + 1,tiltAngle,VerticalSteps + 1);
                        String tiltordermatrix = String.format(Locale.US,"G96S%.2fP%dT%.2fQ%dC1R300D1000F800\r\n",tiltAngle,VerticalSteps + 1,panAngle,HorizontalSteps + 1);
                        byte[]  initpanmatrix = panordermatrix.getBytes();
                        byte[] inittiltmatrix = tiltordermatrix.getBytes();
                        BleManager.getInstance().write(
                                DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, initpanmatrix, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                }
                        );
                        // The tilt command goes to the device that DeviceInfo.getTitleDevice
                        // returns.
                        BleManager.getInstance().write(
                                DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, inittiltmatrix, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                }
                        );
                    } else {
                        // Repositioning needs a blocking sleep, so this work runs off the UI
                        // thread. It captures panAngle and tiltAngle as they were when the button
                        // was pressed.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // Move both axes back to their minimum before starting the matrix run
                                if (Math.abs(CURRENTPANPOSITION - PANMIN) > Math.abs(CURRENTILTPOSITION - TILTMIN)) {
                                    // The axis that is farther from its minimum sets the wait
                                    // time. Both axes receive a G0 move to their minimum position.
                                    String initpan = String.format(Locale.US, "G0X%.2fF%d\r\n", PANMIN, 800);
                                    String inittilt = String.format(Locale.US, "G0X%.2fF800\r\n", TILTMIN, Math.abs(CURRENTILTPOSITION - TILTMIN) / (Math.abs(CURRENTPANPOSITION - PANMIN) / 800));
                                    byte[] initpanbyte = initpan.getBytes();
                                    byte[] inittiltbyte = inittilt.getBytes();
                                    BleManager.getInstance().write(
                                            DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, initpanbyte, new BleWriteCallback() {
                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            }
                                    );
                                    BleManager.getInstance().write(
                                            DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, inittiltbyte, new BleWriteCallback() {
                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            }
                                    );
                                    try {
                                        // Waits the larger distance divided by 800, times 60, plus
                                        // one, in seconds. A 400-unit distance waits 400/800×60+1
                                        // = 31 s before the matrix commands are sent.
                                        Thread.sleep((long) ((Math.abs(CURRENTPANPOSITION - PANMIN) / 800 * 60 + 1) * 1000));
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // In this branch tilt is farther from its minimum or the
                                    // distances are equal, so the tilt distance sets the wait.
                                    String initpan = String.format(Locale.US, "G0X%.2fF800\r\n", PANMIN, Math.abs(CURRENTPANPOSITION - PANMIN) / (Math.abs(CURRENTILTPOSITION - TILTMIN) / 800));
                                    String inittilt = String.format(Locale.US, "G0X%.2fF%d\r\n", TILTMIN, 800);
                                    byte[] initpanbyte = initpan.getBytes();
                                    byte[] inittiltbyte = inittilt.getBytes();
                                    BleManager.getInstance().write(
                                            DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, initpanbyte, new BleWriteCallback() {
                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            }
                                    );
                                    BleManager.getInstance().write(
                                            DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, inittiltbyte, new BleWriteCallback() {
                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            }
                                    );
                                    try {
                                        // Same wait formula, based on the tilt distance.
                                        Thread.sleep((long) ((Math.abs(CURRENTILTPOSITION - TILTMIN) / 800 * 60 + 1) * 1000));
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Sent only after the sleep, so that both axes have had time to
                                // reach their minimum before the grid run starts.
                                String panordermatrix = String.format(Locale.US, "G96S%.2fP%dT%.2fQ%dC0R300D1000F800\r\n", panAngle, HorizontalSteps + 1, tiltAngle, VerticalSteps + 1);
                                String tiltordermatrix = String.format(Locale.US, "G96S%.2fP%dT%.2fQ%dC1R300D1000F800\r\n", tiltAngle, VerticalSteps + 1, panAngle, HorizontalSteps + 1);
                                System.out.println("pan"+panordermatrix);
                                System.out.println("tilt"+tiltordermatrix);
                                byte[] initpanmatrix = panordermatrix.getBytes();
                                byte[] inittiltmatrix = tiltordermatrix.getBytes();
                                BleManager.getInstance().write(
                                        DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, initpanmatrix, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        }
                                );
                                BleManager.getInstance().write(
                                        DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, inittiltmatrix, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                            }
                                        }
                                );
                            }
                        }.start();
                    }
                    // Switches the button to its stop label and marks the run active. This happens
                    // right after the thread is started, not after the commands are delivered.
                    PlayBTN.setText("停     止");
                    START = true;
                }else {
                    // Disables the button so it cannot be pressed again, and records the stop
                    // request. The receivers send M410 while STOP is set, and the button comes
                    // back only when QuickStop resets it.
                    STOP = true;
                    PlayBTN.setEnabled(false);
                    QuickStop();
                }
            }
        });

        ProgressLable = findViewById(R.id.matrix_progress);

        initParameters();

        CreateReceiver();
    }

    /**
     * Finishes a run once both devices have reported "Dn", and does nothing until both have. Each
     * receiver calls this after setting its own flag, so whichever report arrives second triggers
     * the reset.
     */
    private void QuickStop(){
        if(PAN&&TILT){
            PAN = false;
            TILT = false;
            // Clears both flags first, then sends the same M114 command to the tilt device and the
            // pan device.
            byte[] quickSTOP = "M114\r\n".getBytes();
            BleManager.getInstance().write(
                    DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, quickSTOP, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {

                        }
                    }
            );
            BleManager.getInstance().write(
                    DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, quickSTOP, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {

                        }
                    }
            );
            // Restores the start label, re-enables the button and clears START and STOP, so the
            // next press starts a new run.
            PlayBTN.setText("开      始");
            PlayBTN.setEnabled(true);
            STOP = false;
            START = false;
        }

    }
    /**
     * Registers one receiver for the "pan" action and one for the "tilt" action. They stay
     * registered until onDestroy unregisters them.
     */
    private void CreateReceiver(){
        IntentFilter panintentFilter = new IntentFilter();
        panintentFilter.addAction("pan");
        IntentFilter tiltintentFilter = new IntentFilter();
        tiltintentFilter.addAction("tilt");
        panReceiver = new PanReceiver();
        tiltReceiver = new TiltReceiver();
        registerReceiver(panReceiver,panintentFilter);
        registerReceiver(tiltReceiver,tiltintentFilter);
    }


    /**
     * Sets the starting inputs before any spinner callback has run: full-frame sensor, 50 mm, 30%
     * overlap and multiplier 1. It then computes the first set of displayed values.
     */
    private void initParameters() {
        ISHORIZONTAL = true;
        cmosheight = 24F;
        cmoswidth = 36F;
        focallength = 50F;
        overlap = 0.3F;
        focal = 1F;
        syncData();
    }

    /**
     * Recomputes the fields of view, the step counts and the total from the current inputs and
     * limits. It writes the results both to the TextViews and to HorizontalSteps, VerticalSteps
     * and total, which the play button and the progress display read.
     */
    private void syncData() {
        float hfovr,vfovr,PANLENGTH,TILTLENGTH;
        // The angle of view is 2·atan(half the sensor size / effective focal length). For 36×24 at
        // 50 mm with multiplier 1: horizontal 2·atan(0.36) ≈ 39.6°, vertical 2·atan(0.24) ≈ 27.0°.
        hfovr = (float) Math.toDegrees((Math.atan((double) cmoswidth/2/((double) focal*focallength))*2));
        vfovr = (float) Math.toDegrees((Math.atan((double) cmosheight/2/((double) focal*focallength))*2));
        // The total coverage is the axis range plus one frame's angle, since the frames at both
        // ends extend past the range by half a frame on each side. For example, 180° + 39.6° =
        // 219.6°.
        PANLENGTH = hfovr + Math.abs(PANMAX-PANMIN)/400*360;
        TILTLENGTH = vfovr + Math.abs(TILTMAX-TILTMIN)/400*360;
        System.out.println("h"+hfovr);
        System.out.println("v"+vfovr);
        // A zero range shows 0° instead of a coverage that would only be the single frame's angle.
        if(PANMAX-PANMIN==0){
            System.out.println("1相等");
            HorizontalViewAngle.setText("0°");
        }else {
            System.out.println("1不相等");
            String temp = String.format(Locale.getDefault(),"%.1f°",PANLENGTH);
            HorizontalViewAngle.setText(temp);
        }
        if(TILTMAX-TILTMIN==0){
            System.out.println("2相等");
            VerticalViewAngle.setText("0°");
        }else {
            System.out.println("2不相等");
            String temp = String.format(Locale.getDefault(),"%.1f°",TILTLENGTH);
            VerticalViewAngle.setText(temp);
        }
        // Number of steps needed to cover the range with the usable part of each frame
        HorizontalSteps = (int)Math.ceil(Math.abs(PANMAX-PANMIN)/400*360/((1-overlap)*hfovr));
        // Example: 180° pan, 39.6° frame and 30% overlap give 180 / 27.72 ≈ 6.49, rounded up to 7
        // steps and 8 pictures. A 90° tilt with a 27.0° frame gives 90 / 18.9 ≈ 4.76, so 5 steps
        // and 6 pictures. A zero range gives 0 steps and 1 picture.
        VerticalSteps = (int)Math.ceil(Math.abs(TILTMAX-TILTMIN)/400*360/((1-overlap)*vfovr));
        String hpictures = String.format(Locale.getDefault(),"%d",HorizontalSteps+1);
        String vpictures = String.format(Locale.getDefault(),"%d",VerticalSteps+1);
        HorizontalPicturestextview.setText(hpictures);
        VerticalPicturestextview.setText(vpictures);
        if(PANMAX-PANMIN==0){
            HorizontalAngle.setText("0°");
            HorizontalOverlap.setText("0°");
        }else {
            String hstep = String.format(Locale.getDefault(),"%.1f°",hfovr);
            // Shows the overlap actually achieved after rounding up: 1 − (180/7)/39.6 ≈ 0.351,
            // shown as 35.1. The zero-range check above keeps HorizontalSteps from being 0 here.
            String hoverlap = String.format(Locale.getDefault(), "%.1f", (1 - (Math.abs(PANMAX - PANMIN)) / 400 * 360 / HorizontalSteps / hfovr) * 100);
            HorizontalAngle.setText(hstep);
            HorizontalOverlap.setText(hoverlap);
        }
        if(TILTMAX-TILTMIN==0){
            VerticalAngle.setText("0°");
            VerticalOverlap.setText("0");
        }else {
            String vstep = String.format(Locale.getDefault(),"%.1f°",vfovr);
            String voverlap = String.format(Locale.getDefault(),"%.1f",(1-(Math.abs(TILTMAX-TILTMIN))/400*360/VerticalSteps/vfovr)*100);
            VerticalAngle.setText(vstep);
            VerticalOverlap.setText(voverlap);
        }
        // The grid size is the product of pictures per axis, so 8 × 6 = 48 in the example. The
        // same product is stored in total for the progress percentage.
        String totalcount = String.format(Locale.getDefault(),"%d张",(HorizontalSteps+1)*(VerticalSteps+1));
        TotalCount.setText(totalcount);
        total = (HorizontalSteps+1)*(VerticalSteps+1);
    }

    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS on the window attributes. onCreate calls it only on
     * API 19 and above.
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
     * The position of each entry must match the case index in the picture spinner's switch,
     * because selection is resolved by index and not by text.
     */
    private List<String> getPICTURE(){
        List<String> picture = new ArrayList<>();
        picture.add("中画幅");
        picture.add("全画幅/135");
        picture.add("APS-H佳能");
        picture.add("APS-H");
        picture.add("APS-C尼康");
        picture.add("APS-C佳能");
        picture.add("1.5英寸");
        picture.add("M4/3");
        picture.add("Red Epic");
        picture.add("Super 35mm");
        picture.add("1英寸");
        return picture;
    }
    /**
     * Each entry must end in "mm", because the focus listener cuts the number off at that suffix.
     */
    private List<String> getFOCUS(){
        List<String> focus = new ArrayList<>();
        focus.add("8mm");
        focus.add("10mm");
        focus.add("11mm");
        focus.add("12mm");
        focus.add("14mm");
        focus.add("15mm");
        focus.add("16mm");
        focus.add("17mm");
        focus.add("18mm");
        focus.add("20mm");
        focus.add("22mm");
        focus.add("24mm");
        focus.add("25mm");
        focus.add("28mm");
        focus.add("30mm");
        focus.add("32mm");
        focus.add("35mm");
        focus.add("40mm");
        focus.add("45mm");
        focus.add("50mm");
        focus.add("55mm");
        focus.add("58mm");
        focus.add("60mm");
        focus.add("70mm");
        focus.add("75mm");
        focus.add("85mm");
        focus.add("90mm");
        focus.add("100mm");
        focus.add("105mm");
        focus.add("110mm");
        focus.add("120mm");
        focus.add("130mm");
        focus.add("135mm");
        focus.add("140mm");
        focus.add("150mm");
        focus.add("160mm");
        focus.add("170mm");
        focus.add("180mm");
        focus.add("190mm");
        focus.add("200mm");
        focus.add("250mm");
        focus.add("300mm");
        focus.add("350mm");
        focus.add("360mm");
        focus.add("400mm");
        focus.add("450mm");
        focus.add("500mm");
        focus.add("600mm");
        focus.add("700mm");
        focus.add("800mm");
        focus.add("900mm");
        focus.add("1000mm");
        focus.add("1200mm");
        focus.add("1400mm");
        focus.add("1600mm");
        focus.add("1800mm");
        focus.add("2000mm");
        focus.add("3000mm");
        return focus;
    }
    /**
     * Each entry must contain "%", because the overlap listener parses the text before it.
     */
    private List<String> getOVERLAP(){
        List<String> overlap = new ArrayList<>();
        overlap.add("15%");
        overlap.add("20%");
        overlap.add("25%");
        overlap.add("30%");
        overlap.add("40%");
        overlap.add("45%");
        overlap.add("50%");
        overlap.add("55%");
        overlap.add("60%");
        overlap.add("65%");
        overlap.add("70%");
        overlap.add("75%");
        overlap.add("80%");
        return overlap;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up navigation closes the screen with a slide-out animation. Every item is reported as
        // handled.
        if(menuItem.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
        }
        return true;
    }
    /**
     * Handles "pan" broadcasts. One intent can carry several extras, and each one present is
     * handled in turn.
     */
    public class PanReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "pan")) {
                if(intent.getStringExtra("panposition")!= null){
                    // Keeps the current pan position up to date, so the next play press knows
                    // whether pan must move back to its minimum first.
                    CURRENTPANPOSITION = Float.parseFloat(intent.getStringExtra("panposition"));
                }
                if ((intent.getStringExtra("matrixpan") != null)){
                    // Divides the reported shot count by total to get a percentage: 12 shots out
                    // of 48 shows "25%".
                    float temp = (Float.parseFloat(intent.getStringExtra("matrixpan")))/total;
                    String progress = String.format(Locale.getDefault(), "%.0f", (temp * 100)) + "%";
                    ProgressLable.setText(progress);
                }
                // Marks pan as finished and tries to complete the run, which happens only if tilt
                // has finished too.
                if (intent.getStringExtra("Dn")!=null){
                    PAN = true;
                    QuickStop();
                }
                // Sends M410 to the pan device only while a stop has been requested; otherwise
                // this report is ignored.
                if (intent.getStringExtra("panposition2")!= null){
                    if(STOP) {
                        System.out.println("stoppan");
                        byte[] quickSTOP = "M410\r\n".getBytes();
                        BleManager.getInstance().write(
                                DeviceInfo.getPanDevice(), UUID_SERVER, UUID_WRITE, quickSTOP, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                }
                        );
                    }
                }
            }
        }
    }
    /**
     * Handles "tilt" broadcasts in the same way for the tilt device; there is no progress extra on
     * this axis.
     */
    public class TiltReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "tilt")) {
                if (intent.getStringExtra("tiltposition") != null) {
                    CURRENTILTPOSITION = Float.parseFloat(intent.getStringExtra("tiltposition"));
                }
                if (intent.getStringExtra("Dn")!=null){
                    TILT = true;
                    QuickStop();
                }
                // Sends M410 to the tilt device only while STOP is set.
                if (intent.getStringExtra("stopmatrixtilt") != null) {
                    if(STOP) {
                        System.out.println("stoptilt");
                        byte[] quickSTOP = "M410\r\n".getBytes();
                        BleManager.getInstance().write(
                                DeviceInfo.getTitleDevice(), UUID_SERVER, UUID_WRITE, quickSTOP, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                }
                        );
                    }
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen's resume and pause to the Umeng analytics agent.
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
        // The null checks cover a destroy that happens before CreateReceiver has run, such as a
        // failure in onCreate.
        if(panReceiver != null){
            unregisterReceiver(panReceiver);
        }
        if(tiltReceiver != null){
            unregisterReceiver(tiltReceiver);
        }
        // Removes this screen from the app's activity stack after it has been torn down.
        ActivManager.getAppManager().finishActivity(this);
    }
}
