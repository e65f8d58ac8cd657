/*
 * Lets the user pick one of three track lengths and forwards that choice to the motion screen that
 * matches the mode received in the incoming intent. onCreate stores the mode string from the
 * "SLIDERMODEL" extra in a static field, styles the status bar and toolbar, and wires the three
 * buttons to onClick. onClick pairs the tapped button's length (590, 790 or 990) with the stored
 * mode and fills a Bundle with the keys that target expects. It then starts the target screen with
 * a slide-left animation and finishes this one. The toolbar's up arrow instead shuts down the
 * BleManager and returns to SearchActivity.
 */
package com.zenlaro.Main;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.clj.fastble.BleManager;
import com.zenlaro.Motion.SliderActivity;
import com.zenlaro.Motion.SliderAndPanActivity;
import com.zenlaro.Motion.SliderAndTitleActivity;
import com.zenlaro.Motion.ThreeAxisActivity;
import com.zenlaro.R;
import com.zenlaro.Tool.ActivManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

/**
 * Serves as the click listener for all three length buttons, so onClick tells them apart by view
 * id.
 */
public class SliderLength extends AppCompatActivity implements View.OnClickListener {
    private Button ShortBtn;
    private Button MiddleBtn;
    private Button LongBtn;
    private Toolbar toolbar;
    /**
     * The field is static, so the value outlives this instance and is shared by every
     * SliderLength. When a later intent carries no extras, the previous mode is kept. It starts as
     * null.
     */
    static String SPORTMODEL = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the shared ActivManager. onDestroy removes it again, so the
        // two calls must stay paired.
        ActivManager.getAppManager().addActivity(this);
        setContentView(R.layout.activity_slider_length);
        // FLAG_TRANSLUCENT_STATUS exists only from API 19, so older devices skip this step and
        // keep their normal status bar.
        if (Build.VERSION.SDK_INT >= 19) {
            this.setTranslucentStatus(true);
        }
        // Paints a view tinted with R.color.status behind the status bar, so the translucent bar
        // shows a solid colour instead of the content under it.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status);

        // getExtras returns null when the launching intent had no extras, and the check then
        // leaves SPORTMODEL unchanged. getString returns null if the key is absent.
        Bundle sliderbundle = this.getIntent().getExtras();
        if (sliderbundle != null) {
            SPORTMODEL = sliderbundle.getString("SLIDERMODEL");
        }
        ShortBtn = findViewById(R.id.shortbt);
        ShortBtn.setOnClickListener(this);
        MiddleBtn = findViewById(R.id.middlebt);
        MiddleBtn.setOnClickListener(this);
        LongBtn = findViewById(R.id.longbt);
        LongBtn.setOnClickListener(this);
        toolbar = findViewById(R.id.length_toolbar);
        // The toolbar must be installed as the support action bar before getSupportActionBar can
        // return it for configuration.
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        //显示左边的返回键
        actionBar.setDisplayHomeAsUpEnabled(true);
        //不显示标题
        actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * Sets or clears only the translucent-status bit and leaves the other window flags alone.
     * Changes to the LayoutParams object take effect only once setAttributes writes them back.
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
     * Each case compares SPORTMODEL with four mode strings in turn. The ifs are independent rather
     * than else-if, but the strings are distinct, so at most one branch runs. An unrecognised mode
     * leaves the screen open. SPORTMODEL must be non-null here, because equals is called on it.
     * Every branch forwards "SLIDERMODEL" as "SLIDER" whatever the incoming mode was.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This is the short length. SLIDER sends the 3000 cap as "SPEEDMAX" alone.
            // SLIDERANDPAN and SLIDERANDTILT send it as "SLIDERSPEEDMAX" plus a 960 cap for the
            // second axis. THREEAXIS sends "SPEEDMAX" and "CIRCLESPEED". The key set differs by
            // target, so each branch must keep its own keys.
            case R.id.shortbt: //590
                //SLIDER
                if (SPORTMODEL.equals("SLIDER")) {
                    Intent SliderIntentShort = new Intent(SliderLength.this, SliderActivity.class);
                    Bundle sportbundle = new Bundle();
                    sportbundle.putFloat("LENGTH", 590);
                    sportbundle.putFloat("SPEEDMAX", 3000);
                    sportbundle.putString("SLIDERMODEL", "SLIDER");
                    SliderIntentShort.putExtras(sportbundle);
                    // overridePendingTransition must come right after startActivity for the new
                    // screen to slide in from the right. finish then drops this screen from the
                    // back stack, so Back from the motion screen does not come here.
                    startActivity(SliderIntentShort);
                    //切换Activity动画效果
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                }

                //SLIDERANDPAN
                if (SPORTMODEL.equals("SLIDERANDPAN")) {
                    Intent SliderIntentShort = new Intent(SliderLength.this, SliderAndPanActivity.class);
                    Bundle sportbundle = new Bundle();
                    sportbundle.putFloat("LENGTH", 590);
                    sportbundle.putFloat("SLIDERSPEEDMAX", 3000);
                    sportbundle.putFloat("PANSPEEDMAX", 960);
                    sportbundle.putString("SLIDERMODEL", "SLIDER");
                    SliderIntentShort.putExtras(sportbundle);
                    startActivity(SliderIntentShort);
                    //切换Activity动画效果
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                }

                //SLIDERANDTILT
                if (SPORTMODEL.equals("SLIDERANDTILT")) {
                    Intent SliderIntentShort = new Intent(SliderLength.this, SliderAndTitleActivity.class);
                    Bundle sportbundle = new Bundle();
                    sportbundle.putFloat("LENGTH", 590);
                    sportbundle.putFloat("SLIDERSPEEDMAX", 3000);
                    sportbundle.putFloat("TILTSPEEDMAX", 960);
                    sportbundle.putString("SLIDERMODEL", "SLIDER");
                    SliderIntentShort.putExtras(sportbundle);
                    startActivity(SliderIntentShort);
                    //切换Activity动画效果
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                }

                //THREEAXIS
                if (SPORTMODEL.equals("THREEAXIS")) {
                    Intent ThreeAxisIntentShort = new Intent(SliderLength.this, ThreeAxisActivity.class);
                    Bundle sportbundle = new Bundle();
                    sportbundle.putFloat("LENGTH", 590);
                    sportbundle.putFloat("SPEEDMAX", 3000);
                    sportbundle.putFloat("CIRCLESPEED", 960);
                    sportbundle.putString("SLIDERMODEL", "SLIDER");
                    ThreeAxisIntentShort.putExtras(sportbundle);
                    startActivity(ThreeAxisIntentShort);
                    //切换Activity动画效果
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();

                }
                break;
            // The middle length uses the same four branches and keys as the short case; only
            // "LENGTH" changes, to 790.
            case R.id.middlebt://790
                //SLIDER
                if (SPORTMODEL.equals("SLIDER")) {
                    Intent SliderIntentMiddle = new Intent(SliderLength.this, SliderActivity.class);
                    Bundle sliderbundlemiddle = new Bundle();
                    sliderbundlemiddle.putFloat("LENGTH", 790);
                    sliderbundlemiddle.putFloat("SPEEDMAX", 3000);
                    sliderbundlemiddle.putString("SLIDERMODEL", "SLIDER");
                    SliderIntentMiddle.putExtras(sliderbundlemiddle);
                    startActivity(SliderIntentMiddle);
                    //切换Activity动画效果
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                }

                //SLIDERANDPAN
                if (SPORTMODEL.equals("SLIDERANDPAN")) {
                    Intent SliderIntentMiddle = new Intent(SliderLength.this, SliderAndPanActivity.class);
                    Bundle sliderbundlemiddle = new Bundle();
                    sliderbundlemiddle.putFloat("LENGTH", 790);
                    sliderbundlemiddle.putFloat("SLIDERSPEEDMAX", 3000);
                    sliderbundlemiddle.putFloat("PANSPEEDMAX", 960);
                    sliderbundlemiddle.putString("SLIDERMODEL", "SLIDER");
                    SliderIntentMiddle.putExtras(sliderbundlemiddle);
                    startActivity(SliderIntentMiddle);
                    //切换Activity动画效果
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                }

                //SLIDERANDTILT
                if (SPORTMODEL.equals("SLIDERANDTILT")) {
                    Intent SliderIntentMiddle = new Intent(SliderLength.this, SliderAndTitleActivity.class);
                    Bundle sliderbundlemiddle = new Bundle();
                    sliderbundlemiddle.putFloat("LENGTH", 790);
                    sliderbundlemiddle.putFloat("SLIDERSPEEDMAX", 3000);
                    sliderbundlemiddle.putFloat("TILTSPEEDMAX", 960);
                    sliderbundlemiddle.putString("SLIDERMODEL", "SLIDER");
                    SliderIntentMiddle.putExtras(sliderbundlemiddle);
                    startActivity(SliderIntentMiddle);
                    //切换Activity动画效果
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                }

                //THREEAXIS
                if (SPORTMODEL.equals("THREEAXIS")) {
                    Intent ThreeAxisIntentMiddle = new Intent(SliderLength.this, ThreeAxisActivity.class);
                    Bundle sliderbundlemiddle = new Bundle();
                    sliderbundlemiddle.putFloat("LENGTH", 790);
                    sliderbundlemiddle.putFloat("SPEEDMAX", 3000);
                    sliderbundlemiddle.putFloat("CIRCLESPEED", 960);
                    sliderbundlemiddle.putString("SLIDERMODEL", "SLIDER");
                    ThreeAxisIntentMiddle.putExtras(sliderbundlemiddle);
                    startActivity(ThreeAxisIntentMiddle);
                    //切换Activity动画效果
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                }
                break;
            // The long length uses the same branches and keys again, with "LENGTH" set to 990.
            case R.id.longbt://990
                //SLIDER
                if (SPORTMODEL.equals("SLIDER")) {
                    Intent SliderIntentLong = new Intent(SliderLength.this, SliderActivity.class);
                    Bundle sportbundle = new Bundle();
                    sportbundle.putFloat("LENGTH", 990);
                    sportbundle.putFloat("SPEEDMAX", 3000);
                    sportbundle.putString("SLIDERMODEL", "SLIDER");
                    SliderIntentLong.putExtras(sportbundle);
                    startActivity(SliderIntentLong);
                    //切换Activity动画效果
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                }

                //SLIDERANDPAN
                if (SPORTMODEL.equals("SLIDERANDPAN")) {
                    Intent SliderIntentLong = new Intent(SliderLength.this, SliderAndPanActivity.class);
                    Bundle sportbundle = new Bundle();
                    sportbundle.putFloat("LENGTH", 990);
                    sportbundle.putFloat("SLIDERSPEEDMAX", 3000);
                    sportbundle.putFloat("PANSPEEDMAX", 960);
                    sportbundle.putString("SLIDERMODEL", "SLIDER");
                    SliderIntentLong.putExtras(sportbundle);
                    startActivity(SliderIntentLong);
                    //切换Activity动画效果
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                }

                //SLIDERANDTILT
                if (SPORTMODEL.equals("SLIDERANDTILT")) {
                    Intent SliderIntentLong = new Intent(SliderLength.this, SliderAndTitleActivity.class);
                    Bundle sportbundle = new Bundle();
                    sportbundle.putFloat("LENGTH", 990);
                    sportbundle.putFloat("SLIDERSPEEDMAX", 3000);
                    sportbundle.putFloat("TILTSPEEDMAX", 960);
                    sportbundle.putString("SLIDERMODEL", "SLIDER");
                    SliderIntentLong.putExtras(sportbundle);
                    startActivity(SliderIntentLong);
                    //切换Activity动画效果
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                }

                //THREEAXIS
                if (SPORTMODEL.equals("THREEAXIS")) {
                    Intent ThreeAxisIntentLong = new Intent(SliderLength.this, ThreeAxisActivity.class);
                    Bundle sportbundle = new Bundle();
                    sportbundle.putFloat("LENGTH", 990);
                    sportbundle.putFloat("SPEEDMAX", 3000);
                    sportbundle.putFloat("CIRCLESPEED", 960);
                    sportbundle.putString("SLIDERMODEL", "SLIDER");
                    ThreeAxisIntentLong.putExtras(sportbundle);
                    startActivity(ThreeAxisIntentLong);
                    //切换Activity动画效果
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                }
                break;
            // Clicks from any other view id are ignored.
            default:
                break;
        }

    }

    //左上角按钮的事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home because setDisplayHomeAsUpEnabled
        // was turned on in onCreate.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Stops any scan in progress, then destroys the BleManager instance. It then opens
                // SearchActivity with the reverse slide animation and finishes this screen.
                // Returning true marks the event as handled.
                BleManager.getInstance().cancelScan();
                BleManager.getInstance().destroy();
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                //切换Activity动画效果
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                return true;
        }
        // Other menu items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this page's resume to the Umeng analytics agent. The onPause call below must
        // match it.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    //Activity结束时销毁Activity
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this activity from ActivManager, balancing the addActivity call in onCreate.
        ActivManager.getAppManager().finishActivity(this);
    }
}
