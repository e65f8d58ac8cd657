/*
 * Lists nearby Bluetooth LE devices, connects or disconnects them on tap, works out which motion
 * mode the connected set supports, and opens the matching control screen. A scan started in
 * onCreate fills devices with accepted names. On a tap, BleManager connects; onConnectSuccess
 * files the device as slider or rotator, sets its role in DeviceInfo, rebuilds devicesmodel
 * through CheckModel and subscribes to its notifications with SetNotify. Notification text is cut
 * into fields and rebroadcast as intents for other screens. Once a mode is picked, Check turns
 * later link drops into a reconnect flow: disconnect records the MAC, shows a dialog above other
 * windows, starts a 10 s watchdog and rescans in AutoScanAndConnect until every lost MAC is back.
 */
package com.zenlaro.Main;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.zenlaro.Adapter.DeviceModelAdapter;
import com.zenlaro.Adapter.MyRecyclerAdapter;
import com.zenlaro.Founction.PlatformActivity;
import com.zenlaro.Motion.PanActivity;
import com.zenlaro.Motion.PanAndTitleActivity;
import com.zenlaro.Motion.SliderActivity;
import com.zenlaro.Motion.SliderAndPanActivity;
import com.zenlaro.Motion.SliderAndTitleActivity;
import com.zenlaro.Motion.ThreeAxisActivity;
import com.zenlaro.Motion.TitleActivity;
import com.zenlaro.R;
import com.zenlaro.Tool.ActivManager;
import com.zenlaro.Tool.BottomLineLayout;
import com.zenlaro.Tool.DeviceInfo;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts two horizontal lists: found devices on top, and below them the pages of the mode that the
 * connected devices allow. BleGattCallback and BleNotifyCallback instances created here keep
 * running after finish(), because they are handed to the BleManager singleton and reach back into
 * this instance's fields and handler.
 */
public class SearchActivity extends AppCompatActivity {
    private ImageView searchcontentview;
    private ImageView searchingimage;
    private Button searchbutton;
    /**
     * Read and written only by the search button's click handler, where it picks between showing
     * and hiding the spinner.
     */
    private boolean searching = false;

    private ImageView searchingBack;
    private RotateAnimation animation;
    /**
     * False while the user is still choosing devices. Every mode branch in the model click
     * listener sets it to true just before leaving, so that later drops of a connection made here
     * start a reconnect instead of removing the device from the lists.
     */
    private Boolean Check=false;
    /**
     * Static, so it outlives this instance. AutoScanAndConnect sets it to true, and nothing in
     * this class resets it.
     */
    static Boolean RECONNECT=false;
    /**
     * Static and shared by disconnect, AutoScanAndConnect and the handler. It holds the current
     * reconnect dialog, which those places hide once the outcome is known.
     */
    static ProgressDialog progressdialog ;


    private MyRecyclerAdapter recyclerAdapter;
    private RecyclerView devicestable;
    private RecyclerView devicemodel;

    private BottomLineLayout bottomLineLayout;

    private DeviceModelAdapter deviceModelAdapter;

    /**
     * Created with the no-argument constructor while the activity is being built, so it is bound
     * to the main thread's looper. That lets the watchdog thread in disconnect safely ask for UI
     * work through it.
     */
    Handler handler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what == 1 is handled. disconnect's watchdog posts it when a lost MAC is still
            // missing after 10 s.
            switch (msg.what) {
                case 1:

                    // The reconnect dialog is only hidden here, not dismissed. The next disconnect
                    // call dismisses it before replacing it.
                    progressdialog.hide();

                    // An application context is used because by this point the activity has
                    // usually finished, so the dialog needs its own window type, set below, to
                    // appear.
                    ProgressDialog dialog = new ProgressDialog(SearchActivity.this.getApplicationContext(), R.style.Theme_AppCompat_Light_Dialog);
                    dialog.setTitle("提示");
                    dialog.setMessage("重新连接失败");
                    dialog.setButton("退出",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            ActivManager.getAppManager().finishAllActivity();
                        }
                    });
                    // TYPE_APPLICATION_OVERLAY exists from API 26; earlier releases use
                    // TYPE_SYSTEM_ALERT. Both need the app to hold permission to draw over other
                    // apps.
                    if(Build.VERSION.SDK_INT>=26){
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    }else {
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                    dialog.show();


                    break;
            }
        }
    };

    //可识别的设备名称
    ArrayList<String> devicelist = new ArrayList<String>(){{
        // onScanning compares scan names against these exact strings. A device with no name or any
        // other name is never listed.
        add("MicroRotator");
        add("SliderPlus");
        add("MicroSlider");
        add("ZenlaRo");
        add("CarbonSlider");

    }};
    //掉线的数据
    ArrayList lostlist=new ArrayList();

    //连接设备列表的数据
    ArrayList devices=new ArrayList();
    //设备分类的数据
    ArrayList SliderDevices =new ArrayList();
    /**
     * SliderDevices and RotatorDevices hold the connected BleDevice objects by kind. The tap
     * handler checks membership in them to decide between connect and disconnect. devices holds
     * every accepted scan result in the order it arrived, and the list's click position indexes
     * into it.
     */
    ArrayList RotatorDevices =new ArrayList();

    //设置模式的数据
    ArrayList devicesmodel=new ArrayList();




    /**
     * The order matters. CreateBleManager starts the scan, and initView must build recyclerAdapter
     * before the first onScanning callback runs, because that callback notifies it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ActivManager.getAppManager().addActivity(this);
        //透明状态栏
        if (Build.VERSION.SDK_INT >= 19) {
            // On API 19 and later the status bar is made translucent first. SystemBarTintManager
            // then paints the R.color.status tint behind it.
            setTranslucentStatus(true);
        }
        SystemBarTintManager mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setStatusBarTintResource(R.color.status);

        CreateBleManager();
        initView();
        // Matches the spinner that CreateAnimation has already started, so the first press of the
        // search button takes the stop branch.
        searching=true;

    }
    //透明状态栏
    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        // Changes the window's layout flags directly: on sets FLAG_TRANSLUCENT_STATUS, off clears
        // it. Other flags are left as they are.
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

    //初始化界面
    private void initView() {
        // Home-as-up is turned on so that the toolbar's back arrow reaches onOptionsItemSelected
        // as android.R.id.home.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);



        searchcontentview=(ImageView)findViewById(R.id.searchcontent);
        searchbutton=(Button)findViewById(R.id.searchingBtn);
        searchingBack=(ImageView)findViewById(R.id.searchingback);
        // The listener only touches views and the flag; no BleManager call is made here. The
        // listener may be set before searchingimage is looked up, because it only runs later on a
        // click.
        searchbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Searching branch: hides the spinner and its background and stops the rotation.
                // The else branch restarts the shared RotateAnimation from CreateAnimation.
                if(searching){
                    searching=false;
                    searchingimage.setVisibility(View.GONE);
                    searchingBack.setVisibility(View.GONE);
                    searchbutton.setText("开始搜索");
                    searchingimage.clearAnimation();

                }else {
                    searching=true;
                    searchbutton.setText("停止搜索");
                    searchingimage.startAnimation(animation);
                    searchingimage.setVisibility(View.VISIBLE);
                    searchingBack.setVisibility(View.VISIBLE);
                }

            }
        });

        // Must be assigned before CreateAnimation runs near the end of initView, since that method
        // starts the animation on this view.
        searchingimage=(ImageView)findViewById(R.id.searchimage);

        //连接的设备列表
        devicestable = (RecyclerView)findViewById(R.id.devicesrecycler);
        // The adapter gets the same devices list that the scan callback appends to. Appending to
        // it and calling notifyDataSetChanged is how new results appear.
        recyclerAdapter=new MyRecyclerAdapter(SearchActivity.this,devices);
        LinearLayoutManager layoutManager=new LinearLayoutManager(SearchActivity.this);
        devicestable.setLayoutManager(layoutManager);
        // The orientation is set after the layout manager is attached. That still takes effect,
        // because LinearLayoutManager asks for a fresh layout when its orientation changes.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        SpaceItemDecoration decoration = new SpaceItemDecoration(10);
        devicestable.addItemDecoration(decoration);
        devicestable.setAdapter(recyclerAdapter);
        devicestable.setItemAnimator(new DefaultItemAnimator());

        bottomLineLayout=(BottomLineLayout)findViewById(R.id.bottom);


        //设备模式的列表
        devicemodel=(RecyclerView)findViewById(R.id.DeviceModelRecycler);
        // Backed by devicesmodel, which CheckModel fills. Page positions in this list become the
        // pos values that the model click listener switches on.
        deviceModelAdapter=new DeviceModelAdapter(SearchActivity.this,devicesmodel);
        LinearLayoutManager modellayoutManager=new LinearLayoutManager(SearchActivity.this);
        devicemodel.setLayoutManager(modellayoutManager);
        modellayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        devicemodel.setAdapter(deviceModelAdapter);
        devicemodel.setItemAnimator(new DefaultItemAnimator());
        // PagerSnapHelper snaps to one page at a time, so the first visible item is also the page
        // the user is on.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(devicemodel);
        devicemodel.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With snapping in place, this position moves step by step as the user swipes. It
                // is passed to bottomLineLayout to move its page marker.
                int currentpos=((LinearLayoutManager)devicemodel.getLayoutManager()).findFirstVisibleItemPosition();
                System.out.println("当前位置"+currentpos);
                bottomLineLayout.changePosition(currentpos);
            }
        });


        // CreateAnimation starts the spinner immediately, so it turns from the moment the screen
        // opens. CreateAdapterClick needs both adapters built above.
        CreateAnimation();
        CreateAdapterClick();

    }

    /**
     * 列表点击
     */
    private void CreateAdapterClick() {
        // A tap toggles: if the device is in neither kind list, connect; otherwise disconnect. A
        // disconnect here then arrives through the onDisConnected of the callback registered when
        // the device was connected.
        recyclerAdapter.setOnItemClickListener(new MyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                //根据设备判断连接或者断开连接
                if(!SliderDevices.contains(devices.get(pos))&&!RotatorDevices.contains(devices.get(pos))){
                    // The callback is bound to this one device. All later link events for it,
                    // including drops after a mode screen has opened, arrive in these methods.
                    BleManager.getInstance().connect((BleDevice) devices.get(pos), new BleGattCallback() {


                        // No UI is shown while connecting or on failure. A failed attempt leaves
                        // the device out of both kind lists, so another tap tries again.
                        @Override
                        public void onStartConnect() {


                        }

                        @Override
                        public void onConnectFail(BleDevice bleDevice, BleException e) {


                        }

                        //连接成功后
                        @Override
                        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {


                            // devicesmodel is emptied before CheckModel adds the new mode. That
                            // keeps it at no more than one entry, which the model click listener
                            // depends on.
                            if(devicesmodel.size()>0){
                                devicesmodel.clear();
                                bottomLineLayout.setVisibility(View.GONE);
                                System.out.println("消失");
                            }

                            //判断设备模式
                            if(bleDevice.getName().equals("MicroSlider")||bleDevice.getName().equals("CarbonSlider")){

                                // Each slider connection overwrites the slider role in DeviceInfo,
                                // so the one connected last holds it.
                                SliderDevices.add(bleDevice);
                                    DeviceInfo.setSliderDevice(bleDevice);

                            }
                            // Rotator roles depend on arrival order. The first rotator connected
                            // becomes the pan device and the second the tilt device. A third joins
                            // RotatorDevices but gets no role, and CheckModel finds no mode for
                            // three rotators.
                            if(bleDevice.getName().equals("MicroRotator")){

                                RotatorDevices.add(bleDevice);
                                System.out.println("旋转"+RotatorDevices.size());
                                if(RotatorDevices.size()==1){
                                    DeviceInfo.setPanDevice(bleDevice);
                                    System.out.println("set"+DeviceInfo.getPanDevice().getMac());
                                    //保存数据后面使用



                                }
                                if(RotatorDevices.size()==2){
                                    DeviceInfo.setTitleDevice(bleDevice);
                                    System.out.println("set"+DeviceInfo.getTitleDevice().getMac());
                                    //保存数据后面使用

                                }

                            }

                            //判断模式

                                CheckModel();



                            //接收返回数据,判断设备
                            SetNotify(bleDevice);

                        }

                        // Check tells a drop after a mode was chosen apart from a plain disconnect
                        // while still on this screen.
                        @Override
                        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {

                            // Reconnect path: the device stays in its kind list and keeps its
                            // DeviceInfo role, so SetNotify can route its data again once it is
                            // back.
                            if(Check){
                                //掉线
                                disconnect(bleDevice);
                            }else {
                                //移除设备

                                if(SliderDevices.contains(bleDevice)){
                                    // Removing it from its kind list makes the next tap on the
                                    // same device take the connect branch again.
                                    SliderDevices.remove(bleDevice);

                                }
                                if(RotatorDevices.contains(bleDevice)){
                                    RotatorDevices.remove(bleDevice);

                                }
                                // The roles are set again from the devices that remain, as on connect.
                                if(SliderDevices.size()>0){
                                    DeviceInfo.setSliderDevice((BleDevice) SliderDevices.get(0));
                                }
                                if(RotatorDevices.size()>0){
                                    DeviceInfo.setPanDevice((BleDevice) RotatorDevices.get(0));
                                }
                                if(RotatorDevices.size()>1){
                                    DeviceInfo.setTitleDevice((BleDevice) RotatorDevices.get(1));
                                }

                                // The mode is cleared and worked out again from the devices that
                                // remain. Example: with one MicroSlider and one MicroRotator,
                                // losing the rotator turns "sliderandpan" into "slider".
                                if(devicesmodel.size()>0){
                                    devicesmodel.clear();
                                    bottomLineLayout.setVisibility(View.GONE);
                                    System.out.println("消失");
                                }



                                //判断剩余模式
                                CheckModel();

                            }

                        }
                    });
                }else {

                    // Only asks for the disconnect. The list cleanup runs later in onDisConnected
                    // of the connect callback.
                    BleManager.getInstance().disconnect((BleDevice) devices.get(pos));
                }

            }
        });

        // pos is the page index inside the single mode entry. The page counts given to
        // bottomLineLayout.initViews in CheckModel match the pos cases here: 3 for ROTATOR, 2 for
        // the two slider-and-pan modes, 1 for the rest.
        deviceModelAdapter.setmodelOnItemClickListener(new DeviceModelAdapter.modelOnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Only acts when exactly one mode entry exists; with an empty list, a tap does
                // nothing. Lower-case keys come from MicroSlider sets and upper-case keys from
                // CarbonSlider sets.
                if(devicesmodel.size()==1){
                    //模式为微型滑轨
                    if(devicesmodel.get(0).equals("slider")){
                        // Set before startActivity and finish, so any drop after this point takes
                        // the reconnect path in onDisConnected.
                        Check=true;
                        Intent intent=new Intent(SearchActivity.this,SliderActivity.class);
                        Bundle bundle=new Bundle();
                        // The float extras are fixed values passed on as given. The target
                        // activity reads them under these exact key names.
                        bundle.putFloat("LENGTH",200);
                        bundle.putFloat("SPEEDMAX",960);
                        bundle.putString("SLIDERMODEL","slider");
                        intent.putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                        finish();
                    }
                    //模式为长滑轨
                    if(devicesmodel.get(0).equals("SLIDER")){
                        // Upper-case slider modes go through SliderLength first and pass the mode
                        // on as SLIDERMODEL. The lower-case modes skip that step and send LENGTH
                        // directly.
                        Check=true;
                        Intent intent=new Intent(SearchActivity.this,SliderLength.class);
                        Bundle bundle=new Bundle();
                        bundle.putString("SLIDERMODEL","SLIDER");
                        intent.putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                        finish();
                    }
                    //存在一个旋转模块
                    if(devicesmodel.get(0).equals("ROTATOR")){
                        // One rotator offers three pages: pos 0 opens PanActivity, 1 opens
                        // TitleActivity and 2 opens PlatformActivity. Any other pos starts
                        // nothing, but Check is already true.
                        Check=true;
                        if(pos==0){
                            //旋转
                            Intent intent=new Intent(SearchActivity.this,PanActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putString("SPORTMODEL","PAN");
                            bundle.putFloat("PANSPEEDMAX",960);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                            finish();
                        }
                        if(pos==1){
                            //倾斜
                            Intent intent=new Intent(SearchActivity.this,TitleActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putString("SPORTMODEL","TILT");
                            bundle.putFloat("TILTSPEEDMAX",960);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                            finish();
                        }
                        if(pos==2){
                            //平台
                            Intent intent=new Intent(SearchActivity.this,PlatformActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putFloat("SPEEDMAX",960);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                            finish();
                        }
                    }
                    //存在旋转和倾斜
                    if(devicesmodel.get(0).equals("PANANDTITLE")){
                        // Two rotators give a single page, so pos is ignored here.
                        Check=true;
                        Intent intent=new Intent(SearchActivity.this,PanAndTitleActivity.class);
                        Bundle bundle=new Bundle();
                        bundle.putFloat("PANSPEEDMAX",960);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                        finish();
                    }

                    //存在一个长滑轨和旋转
                    if(devicesmodel.get(0).equals("SLIDERANDPAN")){
                        // Both pages go to SliderLength and differ only in SLIDERMODEL:
                        // "SLIDERANDPAN" for pos 0 and "SLIDERANDTILT" for pos 1.
                        Check=true;
                         if(pos==0){
                             //旋转
                             Intent intent=new Intent(SearchActivity.this,SliderLength.class);
                             Bundle bundle=new Bundle();
                             bundle.putString("SLIDERMODEL","SLIDERANDPAN");
                             intent.putExtras(bundle);
                             startActivity(intent);
                             overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                             finish();

                         }
                         if(pos==1){
                             //倾斜
                             Intent intent=new Intent(SearchActivity.this,SliderLength.class);
                             Bundle bundle=new Bundle();
                             bundle.putString("SLIDERMODEL","SLIDERANDTILT");
                             intent.putExtras(bundle);
                             startActivity(intent);
                             overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                             finish();

                         }
                    }

                    //存在一个微型滑块和旋转
                    if(devicesmodel.get(0).equals("sliderandpan")){
                        // The MicroSlider pair opens the combined screen directly. Pos 0 opens the
                        // slider-and-pan screen and pos 1 the slider-and-tilt screen, each with
                        // its own speed key.
                        Check=true;
                        if(pos==0){
                            //旋转
                            Intent intent=new Intent(SearchActivity.this,SliderAndPanActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putFloat("LENGTH",200);
                            bundle.putFloat("SLIDERSPEEDMAX",960);
                            bundle.putFloat("PANSPEEDMAX",960);
                            bundle.putString("SLIDERMODEL","slider");
                            intent.putExtras(bundle);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                            finish();

                        }
                        if(pos==1){
                            //倾斜
                            Intent intent=new Intent(SearchActivity.this,SliderAndTitleActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putFloat("LENGTH",200);
                            bundle.putFloat("SLIDERSPEEDMAX",960);
                            bundle.putFloat("TILTSPEEDMAX",960);
                            bundle.putString("SLIDERMODEL","slider");
                            intent.putExtras(bundle);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                            finish();

                        }
                    }
                    //存在一个微型滑块和两个旋转
                    if(devicesmodel.get(0).equals("threeaxis")){
                        // A single page, so pos is ignored. CIRCLESPEED is put twice with the same
                        // value, so the bundle holds it once.
                        Check=true;
                            Intent intent=new Intent(SearchActivity.this,ThreeAxisActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putFloat("LENGTH",200);
                            bundle.putFloat("SPEEDMAX",960);
                            bundle.putFloat("CIRCLESPEED",960);
                            bundle.putFloat("CIRCLESPEED",960);
                            bundle.putString("SLIDERMODEL","slider");
                            intent.putExtras(bundle);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                            finish();

                    }
                    if(devicesmodel.get(0).equals("THREEAXIS")){
                        // The CarbonSlider three-axis set goes through SliderLength with
                        // SLIDERMODEL "THREEAXIS", like the other upper-case modes.
                        Check=true;
                        Intent intent=new Intent(SearchActivity.this,SliderLength.class);
                        Bundle bundle=new Bundle();
                        bundle.putString("SLIDERMODEL","THREEAXIS");
                        intent.putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                        finish();
                    }
                }

            }
        });

    }

    /**
     * Sets up the BleManager singleton and starts the first scan. The scan rule set here stays in
     * force for the scan that AutoScanAndConnect starts later.
     */
    private void CreateBleManager(){
        BleManager.getInstance().init(getApplication());
        // One reconnect attempt with a 5000 ms gap, and a 5000 ms limit for each GATT operation.
        BleManager.getInstance()
                .setReConnectCount(1, 5000)
                .setOperateTimeout(5000);
        BleManager.getInstance().enableLog(false);

        // The scan stops on its own after 100000 ms (100 s). After that no new devices appear in
        // the list until the activity is recreated.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(100000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        // Results reach onScanning one device at a time, while the scan runs.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {


            }

            @Override
            public void onScanning(BleDevice bleDevice) {


                // Filtered by exact name match against devicelist only. A device reported more
                // than once is added once for each report.
                if (devicelist.contains(bleDevice.getName())){
                    devices.add(bleDevice);
                }




                    // Runs for every result, accepted or not, and uses recyclerAdapter, so
                    // initView must have run first.
                    recyclerAdapter.notifyDataSetChanged();

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {


            }
        });


    }

    //创建动画
    private void CreateAnimation(){
        //创建一个RotateAnimation渐变动画对象
        animation=new RotateAnimation(360,0, RotateAnimation.RELATIVE_TO_SELF,0.32f,RotateAnimation.RELATIVE_TO_SELF,0.7f);
        // With a start of 360 and an end of 0 the image turns counter-clockwise, one full turn
        // every 1500 ms. The pivot is at 32% of the view's width and 70% of its height.
        animation.setDuration(1500);
        animation.setFillAfter(true);
        //设置动画的插值器，LinearInterpolator线性插值器/匀速
        animation.setInterpolator(new LinearInterpolator());
        // RESTART with INFINITE repeats keeps it spinning until the search button calls
        // clearAnimation.
        animation.setRepeatMode(RotateAnimation.RESTART);
        animation.setRepeatCount(RotateAnimation.INFINITE);
        // The same animation object is started again by the search button, so it is built once
        // here.
        searchingimage.startAnimation(animation);

    }

    /**
     * Maps how many sliders and rotators are connected, and which slider model it is, to one mode
     * key in devicesmodel. Zero sliders with one or two rotators gives ROTATOR or PANANDTITLE. One
     * slider with zero, one or two rotators gives slider/SLIDER, sliderandpan/SLIDERANDPAN or
     * threeaxis/THREEAXIS, the case following the slider name. Other counts add nothing. The
     * method never clears the list, so callers empty it first.
     */
    private void CheckModel(){
        // The branches use exclusive size and name tests, so one call adds no more than one key.
        if(SliderDevices.size()==0){
            if(RotatorDevices.size()==1){
                devicesmodel.add("ROTATOR");
                bottomLineLayout.initViews(3,15,20);
            }
            if(RotatorDevices.size()==2){
                devicesmodel.add("PANANDTITLE");
                bottomLineLayout.initViews(1,15,20);
            }
        }
        if(SliderDevices.size()==1){
            // Only the first slider is looked at. Its name picks the lower-case key for
            // MicroSlider and the upper-case key for CarbonSlider.
            BleDevice bleDevice= (BleDevice) SliderDevices.get(0);
            if(RotatorDevices.size()==0){
                if(bleDevice.getName().equals("MicroSlider")){
                    devicesmodel.add("slider");
                    bottomLineLayout.initViews(1,15,20);
                }
                if(bleDevice.getName().equals("CarbonSlider")){
                    devicesmodel.add("SLIDER");
                    bottomLineLayout.initViews(1,15,20);
                }
            }
            // Example: one CarbonSlider and one MicroRotator give "SLIDERANDPAN" with two pages,
            // matching the pos 0 and pos 1 cases in the model click listener.
            if(RotatorDevices.size()==1){
                if(bleDevice.getName().equals("MicroSlider")){
                    devicesmodel.add("sliderandpan");
                    bottomLineLayout.initViews(2,15,20);
                }
                if(bleDevice.getName().equals("CarbonSlider")){
                    devicesmodel.add("SLIDERANDPAN");
                    bottomLineLayout.initViews(2,15,20);
                }
            }
            if(RotatorDevices.size()==2){
                if(bleDevice.getName().equals("MicroSlider")){
                    devicesmodel.add("threeaxis");
                    bottomLineLayout.initViews(1,15,20);
                }
                if(bleDevice.getName().equals("CarbonSlider")){
                    devicesmodel.add("THREEAXIS");
                    bottomLineLayout.initViews(1,15,20);
                }
            }
        }

        // The callers have already hidden the page marker when they cleared the list, so it shows
        // again only if a key was added.
        if(devicesmodel.size()>0){
            bottomLineLayout.setVisibility(View.VISIBLE);
        }

        // Refreshes the mode pager even when nothing was added, so an emptied list disappears from
        // the screen.
        deviceModelAdapter.notifyDataSetChanged();

    }

    /**
     * Toolbar back arrow: stops scanning and tears down BleManager before returning to
     * WelcomeActivity. Any device connected from this screen is then no longer managed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            // cancelScan comes before destroy, so the scan callback stops before the manager is
            // torn down.
            BleManager.getInstance().cancelScan();
            BleManager.getInstance().destroy();
            // The left-to-right transition mirrors the right-to-left one used when opening a mode
            // screen.
            Intent intent=new Intent(SearchActivity.this,WelcomeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
            finish();

            return true;
        }
        // Other menu items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
    //自动扫描链接
    private void AutoScanAndConnect(){
        //标记正在重连
        RECONNECT=true;

        // Stops any scan still running, since the library runs one scan at a time. Each new drop
        // therefore restarts scanning, with lostlist holding every MAC still missing.
        BleManager.getInstance().cancelScan();

        // Uses the scan rule set in CreateBleManager, so this scan also ends after 100 s if the
        // devices never come back.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                System.out.println("开始重新搜索");

            }

            @Override
            public void onScanning(BleDevice bleDevice) {

                // lostlist holds MAC strings, so a device is matched by address, not by name.
                for(int i=0;i<lostlist.size();i++){
                    if (bleDevice.getMac().equals(lostlist.get(i))){
                        // Each match gets a new GATT callback. If this link drops again, its
                        // onDisConnected calls disconnect, which starts the reconnect cycle over.
                        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
                            @Override
                            public void onStartConnect() {
                                System.out.println("开始连接"+bleDevice.getName());
                            }

                            @Override
                            public void onConnectFail(BleDevice bleDevice, BleException e) {

                            }

                            @Override
                            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                                System.out.println("连接成功"+bleDevice.getName());
                                // ArrayList.remove(Object) removes the first entry equal to this
                                // MAC, so success is counted per address.
                                lostlist.remove(bleDevice.getMac());

                                // Notifications are subscribed again because the new connection
                                // carries none. The device keeps its DeviceInfo role, so SetNotify
                                // routes it as before.
                                SetNotify(bleDevice);
                                System.out.println("设备列表"+lostlist);

                                // Only when every lost device is back is the dialog hidden, the
                                // "reconnected" broadcast sent and the scan stopped. If two
                                // devices dropped, the first reconnect leaves the dialog up.
                                if(lostlist.size()==0){
                                    System.out.println("重连成功");
                                    progressdialog.hide();
                                    Intent intent=new Intent("reconnected");
                                    intent.putExtra("reconnected","reconnected");
                                    sendBroadcast(intent);
                                    BleManager.getInstance().cancelScan();
                                }
                            }

                            // A drop of a reconnected device goes straight to disconnect, whatever
                            // the value of Check.
                            @Override
                            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {


                                //掉线
                                disconnect(bleDevice);

                            }
                        });
                    }
                }

            }

            // When this scan ends nothing is retried. The watchdog in disconnect reports failure
            // on its own.
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {


            }
        });
    }

    /**
     * Subscribes to notifications on one service and characteristic UUID pair for the device. Each
     * packet is decoded as text and checked against the roles in DeviceInfo: the slider role by
     * device name, the pan and tilt roles by MAC. For each role it looks for several markers, and
     * more than one can match in the same packet, each sending its own broadcasts.
     */
    private void SetNotify(BleDevice bleDevice){
        BleManager.getInstance().notify(
                bleDevice,
                "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff1-0000-1000-8000-00805f9b34fb",
                new BleNotifyCallback() {


                    @Override
                    public void onNotifySuccess() {
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {

                       // Decoded with the platform default charset. All the parsing below is plain
                       // substring search on this text.
                       String response=new String(data);

                        // Each role block first checks that the role is set, so a device with no
                        // role sends nothing.
                        if(DeviceInfo.getSliderDevice()!=null){
                            // Matched by name, so any notifying device whose name equals the
                            // slider device's name is treated as the slider.
                            if(bleDevice.getName().equals(DeviceInfo.getSliderDevice().getName())) {

                                // Needs both markers, with X: before Y:. The position is the text
                                // between them; for "X:120Y:0" it is "120". It is sent to three
                                // listeners under the same key.
                                if (response.contains("X:") && response.contains("Y:") && response.indexOf("X:") < response.indexOf("Y:")) {
                                    String sliderposition = response.substring(response.indexOf("X:") + 2, response.indexOf("Y:"));

                                    Intent intent = new Intent("slider");
                                    Intent timelapseintent = new Intent("slidertimelapse");
                                    Intent stopintent = new Intent("sliderstop");
                                    timelapseintent.putExtra("sliderposition", sliderposition);
                                    intent.putExtra("sliderposition", sliderposition);
                                    stopintent.putExtra("sliderposition", sliderposition);
                                    sendBroadcast(intent);
                                    sendBroadcast(timelapseintent);
                                    sendBroadcast(stopintent);

                                }
                                // The text printed here is raw packet content.
                                if (response.contains("I:")) {
                                    System.out.println(response);
                                    //延时摄影进度条
                                    if (response.indexOf("I:") < response.indexOf("\n")) {
                                        // indexOf("\n") is -1 when no newline was received, so the
                                        // check above fails and nothing is sent. For "I:45\n" the
                                        // progress is "45".
                                        String progress = response.substring(response.indexOf("I:") + 2, response.indexOf("\n"));
                                        Intent intent = new Intent("slidertimelapseprogress");
                                        intent.putExtra("sliderprogress", progress);
                                        sendBroadcast(intent);
                                    }

                                }

                                // Requires an "ok" somewhere after Q:. A Q: that has no later "ok"
                                // sends nothing.
                                if (response.contains("Q:") && response.indexOf("ok", response.indexOf("Q:")) != -1) {
                                    // Everything between Q: and the first "ok" after it is passed on
                                    // unparsed under the key "q:". For "Q:1,2,3ok" it is "1,2,3".
                                    String position = response.substring(response.indexOf("Q:") + 2, response.indexOf("ok", response.indexOf("Q:")));

                                    Intent intent = new Intent("slider");
                                    intent.putExtra("q:", position);
                                    sendBroadcast(intent);
                                }
                                // The two markers can sit anywhere in the packet, in any order,
                                // and only a fixed "arv" flag is sent, with no payload.
                                if (response.contains("Arv") && response.contains("ok")) {

                                    Intent intent = new Intent("slider");
                                    Intent timelapseintent = new Intent("slidertimelapse");
                                    Intent stopintent = new Intent("sliderstop");
                                    timelapseintent.putExtra("arv", "arv");
                                    intent.putExtra("arv", "arv");
                                    stopintent.putExtra("arv", "arv");
                                    sendBroadcast(intent);
                                    sendBroadcast(timelapseintent);
                                    sendBroadcast(stopintent);

                                }
                                //归零
                                if (response.contains("Dn")) {
                                    // Any packet containing "Dn" sends a fixed flag to the slider
                                    // and slider-progress listeners.
                                    Intent intent = new Intent("slider");
                                    Intent timelapseintent1 = new Intent("slidertimelapseprogress");
                                    intent.putExtra("Dn", "Dn");
                                    timelapseintent1.putExtra("Dn", "Dn");
                                    sendBroadcast(intent);
                                    sendBroadcast(timelapseintent1);

                                }

                            }
                        }


                        // Pan and tilt are matched by MAC, so two rotators with the same name are
                        // still told apart.
                        if(DeviceInfo.getPanDevice()!=null){
                            // Two rotators with the same name are still routed apart here, since
                            // the check is on address.
                            if(bleDevice.getMac().equals(DeviceInfo.getPanDevice().getMac())){

                                // Every non-empty pan packet is first sent whole under
                                // "panposition2", before and alongside any parsed broadcast below.
                                if(response.length()>0){
                                    Intent intent=new Intent("pan");
                                    intent.putExtra("panposition2",response);
                                    sendBroadcast(intent);
                                }

                                // Same X: and Y: rule as the slider, sent to four pan listeners
                                // including the "panplat" one.
                                if(response.contains("X:")&&response.contains("Y:")&&response.indexOf("X:")<response.indexOf("Y:")){

                                    String panposition=response.substring(response.indexOf("X:")+2,response.indexOf("Y:"));
                                    Intent intent=new Intent("pan");
                                    Intent timelapseintent=new Intent("pantimelapse");
                                    Intent platintent=new Intent("panplat");
                                    Intent stopintent=new Intent("panstop");
                                    timelapseintent.putExtra("panposition",panposition);
                                    intent.putExtra("panposition",panposition);
                                    platintent.putExtra("panposition",panposition);
                                    stopintent.putExtra("panposition",panposition);
                                    sendBroadcast(intent);
                                    sendBroadcast(timelapseintent);
                                    sendBroadcast(platintent);
                                    sendBroadcast(stopintent);
                                }

                                //矩阵运动
                                if(response.contains("T:")&&response.indexOf("ok",response.indexOf("T:"))!=-1){

                                    // The value runs from after T: to the first "ok" after it. For
                                    // "T:30ok" it is "30".
                                    String matrixpan=response.substring(response.indexOf("T:")+2,response.indexOf("ok",response.indexOf("T:")));

                                    Intent intent=new Intent("pan");
                                    intent.putExtra("matrixpan",matrixpan);
                                    sendBroadcast(intent);
                                }
                                //延时摄影
                                if(response.contains("I:") && response.indexOf("I:") < response.indexOf("\n")){
                                    //延时摄影进度条
                                    String progress=response.substring(response.indexOf("I:")+2,response.indexOf("\n"));
                                    // The same progress value goes to the time-lapse listener
                                    // under "panprogress" and to the platform listener under
                                    // "progress".
                                    Intent timelapseintent=new Intent("pantimelapseprogress");
                                    timelapseintent.putExtra("panprogress",progress);
                                    Intent platintent=new Intent("panplat");
                                    platintent.putExtra("progress",progress);
                                    sendBroadcast(timelapseintent);
                                    sendBroadcast(platintent);

                                }
                                //本地参数
                                if(response.contains("Q:")&&response.indexOf("ok",response.indexOf("Q:"))!=-1){

                                    // Same Q: and ok cut as for the slider, sent only on the "pan"
                                    // action.
                                    String position=response.substring(response.indexOf("Q:")+2,response.indexOf("ok",response.indexOf("Q:")));

                                    Intent intent=new Intent("pan");
                                    intent.putExtra("q:",position);
                                    sendBroadcast(intent);
                                }
                                //arv
                                if(response.contains("Arv")&&response.contains("ok")){
                                    // As for the slider, "Arv" and "ok" anywhere in the packet
                                    // send a fixed flag to three listeners.
                                    Intent intent=new Intent("pan");
                                    Intent timelapseintent=new Intent("pantimelapse");
                                    Intent stopintent=new Intent("panstop");
                                    timelapseintent.putExtra("arv","arv");
                                    intent.putExtra("arv","arv");
                                    stopintent.putExtra("arv","arv");
                                    sendBroadcast(intent);
                                    sendBroadcast(timelapseintent);
                                    sendBroadcast(stopintent);

                                }
                                //归零
                                if(response.contains("Dn")){
                                    // "Dn" reaches the platform listener as well, unlike the
                                    // slider, which has no platform action.
                                    Intent intent=new Intent("pan");
                                    Intent timelapseintent=new Intent("pantimelapseprogress");
                                    Intent platintent=new Intent("panplat");
                                    intent.putExtra("Dn","Dn");
                                    timelapseintent.putExtra("Dn","Dn");
                                    platintent.putExtra("Dn","Dn");
                                    sendBroadcast(intent);
                                    sendBroadcast(timelapseintent);
                                    sendBroadcast(platintent);

                                }

                            }
                        }

                        // The tilt role is the second rotator to connect; its parsing mirrors pan,
                        // but with tilt action names.
                        if(DeviceInfo.getTitleDevice()!=null){
                            // Matched by MAC, like pan. If one rotator ever held both roles, each
                            // packet would reach both blocks.
                            if(bleDevice.getMac().equals(DeviceInfo.getTitleDevice().getMac())) {

                                // Every non-empty tilt packet is sent whole under "stopmatrixtilt"
                                // before the parsed cases.
                                if(response.length()>0){
                                    Intent intent=new Intent("tilt");
                                    intent.putExtra("stopmatrixtilt",response);
                                    sendBroadcast(intent);
                                }

                                // The X: and Y: cut goes to three tilt listeners. Unlike pan,
                                // there is no platform action for tilt.
                                if(response.contains("X:")&&response.contains("Y:")&&response.indexOf("X:")<response.indexOf("Y:")){
                                    String tiltposition=response.substring(response.indexOf("X:")+2,response.indexOf("Y:"));

                                    Intent intent=new Intent("tilt");
                                    Intent timelapseintent=new Intent("tilttimelapse");
                                    Intent stopintent=new Intent("tiltstop");
                                    timelapseintent.putExtra("tiltposition",tiltposition);
                                    intent.putExtra("tiltposition",tiltposition);
                                    stopintent.putExtra("tiltposition",tiltposition);
                                    sendBroadcast(intent);
                                    sendBroadcast(timelapseintent);
                                    sendBroadcast(stopintent);
                                }
                                //延时摄影
                                if(response.contains("I:") && response.indexOf("I:") < response.indexOf("\n")){
                                    //延时摄影进度条
                                    String progress=response.substring(response.indexOf("I:")+2,response.indexOf("\n"));
                                    // Tilt progress goes to a single listener, with no platform
                                    // copy.
                                    Intent timelapseintent=new Intent("tilttimelapseprogress");
                                    timelapseintent.putExtra("tiltprogress",progress);
                                    sendBroadcast(timelapseintent);
                                }
                                //本地参数
                                if(response.contains("Q:")&&response.indexOf("ok",response.indexOf("Q:"))!=-1){
                                    System.out.println("报错"+response);
                                    // Same Q: and ok rule as the other two roles. The print above
                                    // shows the raw packet.
                                    String position=response.substring(response.indexOf("Q:")+2,response.indexOf("ok",response.indexOf("Q:")));

                                    Intent intent=new Intent("tilt");
                                    intent.putExtra("q:",position);
                                    sendBroadcast(intent);
                                }
                                //arv
                                if(response.contains("Arv")&&response.contains("ok")){
                                    System.out.println("到达1111111111");
                                    // The three "arv" broadcasts mirror the slider and pan blocks.
                                    Intent intent=new Intent("tilt");
                                    Intent timelapseintent=new Intent("tilttimelapse");
                                    Intent stopintent=new Intent("tiltstop");
                                    timelapseintent.putExtra("arv","arv");
                                    intent.putExtra("arv","arv");
                                    stopintent.putExtra("arv","arv");
                                    sendBroadcast(intent);
                                    sendBroadcast(timelapseintent);
                                    sendBroadcast(stopintent);
                                }
                                //归零
                                if(response.contains("Dn")){
                                    // "Dn" goes to the tilt and tilt-progress listeners only.
                                    Intent intent=new Intent("tilt");
                                    Intent timelapseintent=new Intent("tilttimelapseprogress");
                                    intent.putExtra("Dn","Dn");
                                    timelapseintent.putExtra("Dn","Dn");
                                    sendBroadcast(intent);
                                    sendBroadcast(timelapseintent);
                                }

                            }
                        }



                    }

                    // A failed subscription is ignored, so that device's data simply never reaches
                    // the broadcasts.
                    @Override
                    public void onNotifyFailure(BleException exception) {

                    }

                });

    }

    /**
     * Records the lost MAC, shows a reconnect dialog above other windows, and starts a 10 s
     * watchdog. If this MAC is still in lostlist when the watchdog ends, it posts message 1 so the
     * main thread can show the failure dialog.
     */
    private void disconnect(BleDevice bleDevice){




        // The MAC stays in the list until AutoScanAndConnect reconnects it. The watchdog checks
        // this entry.
        lostlist.add(bleDevice.getMac());


        // The field holds one dialog, so a dialog from an earlier drop is closed before it is replaced.
        if(progressdialog!=null){
            // dismiss, not hide, drops the earlier dialog's window before the field points to a
            // new one.
            progressdialog.dismiss();
        }
        // As in the handler, an application context and an overlay window type let this dialog
        // appear after the activity has finished.
        progressdialog=new ProgressDialog(SearchActivity.this.getApplicationContext(),R.style.Theme_AppCompat_Light_Dialog);
        progressdialog.setTitle("提示");
        progressdialog.setMessage("设备断开连接,正在重连...");
        // The exit button closes every activity tracked by ActivManager, not only this one.
        progressdialog.setButton("退出",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                ActivManager.getAppManager().finishAllActivity();
            }
        });
        // Same API 26 split between window types as the failure dialog.
        if(Build.VERSION.SDK_INT>=26){
            progressdialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }else {
            progressdialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // Shown before the watchdog starts, so the user sees the reconnect notice for the whole 10
        // s wait.
        progressdialog.show();



        // A plain thread is used so the 10 s wait does not block the main thread. Each drop starts
        // its own watchdog, bound to that device's MAC.
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    // 10000 ms is the reconnect window. AutoScanAndConnect removes the MAC on
                    // success, which stops the failure report.
                    Thread.sleep(10000);
                    // Read from the background thread. Example: if the MAC was removed at 6 s,
                    // nothing is posted; if it is still there at 10 s, failure is reported.
                    if(lostlist.contains(bleDevice.getMac())){
                        // Goes through handler so the failure dialog is built on the main thread.
                        // handleMessage switches on what == 1.
                        Message msg=handler.obtainMessage();
                        Bundle bundle=new Bundle();
                        bundle.putInt("id",1);
                        bundle.putString("name","失败");
                        msg.setData(bundle);
                        msg.what=1;
                        handler.sendMessage(msg);
                    }



                } catch (InterruptedException e) {
                    // An interrupted wait reports nothing, so no failure dialog appears for that
                    // drop.
                    e.printStackTrace();
                }

            }
        }.start();
        // Runs right after the dialog and the watchdog are set up. Each call cancels and restarts
        // the scan, matching against the whole lostlist.
        AutoScanAndConnect();
    }

    /**
     * Umeng analytics session calls are paired in onResume and onPause so the time spent on this
     * screen is recorded.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    /**
     * Removes this instance from ActivManager's list. The BLE callbacks registered here stay with
     * BleManager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Called after super.onDestroy, so ActivManager drops this activity only once it has been
        // destroyed.
        ActivManager.getAppManager().finishActivity(this);

    }


}
