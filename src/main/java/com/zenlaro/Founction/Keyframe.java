/*
 * Keyframe editing screen, reached from and returning to SliderActivity. onCreate sets the layout,
 * registers the activity with ActivManager, and builds the views in initView. initView sets up a
 * toolbar with an up arrow, a Rockerview joystick whose angle is printed, and a horizontal
 * RecyclerView backed by KeyFrameAdapter. CreateAdapterClick must run after initView, because the
 * adapter it configures is created there. onDestroy passes the activity back to ActivManager to
 * match the registration.
 */
package com.zenlaro.Founction;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zenlaro.Adapter.KeyFrameAdapter;
import com.zenlaro.Main.SpaceItemDecoration;
import com.zenlaro.Motion.SliderActivity;
import com.zenlaro.R;
import com.zenlaro.Tool.ActivManager;
import com.zenlaro.Tool.Rockerview;

import java.util.ArrayList;

public class Keyframe extends AppCompatActivity{
    private Rockerview framerockerview;
    private RecyclerView keyframetable;
    private ArrayList KEYS;
    private KeyFrameAdapter keyFrameAdapter;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyframe);
        // Paired with ActivManager's finishActivity call in onDestroy.
        ActivManager.getAppManager().addActivity(this);
        initView();
        // Must run after initView, since keyFrameAdapter is still null before it.
        CreateAdapterClick();
    }

    private void initView(){
        framerockerview = (Rockerview) findViewById(R.id.FrameRockerView);
        Toolbar mToolbar=(Toolbar) findViewById(R.id.keyframetoolbar);
        setSupportActionBar(mToolbar);
        // getSupportActionBar returns the toolbar just installed by setSupportActionBar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The joystick reports an angle as a float, and here it is only printed.
        framerockerview.setRockerChangeListener(new Rockerview.RockerChangeListener() {
            @Override
            public void report(float angle) {
                System.out.println(angle);
            }
        });

        // The activity itself is passed as the adapter's Context, and KEYS is handed over as it
        // stands.
        keyFrameAdapter=new KeyFrameAdapter(this,KEYS);
        keyframetable=(RecyclerView)findViewById(R.id.keyframerecycler);
        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        keyframetable.setLayoutManager(layoutManager);
        // Horizontal orientation turns the five adapter rows into a side-by-side strip.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        keyframetable.addItemDecoration(new SpaceItemDecoration(1));
        keyframetable.setAdapter(keyFrameAdapter);
        // Default animations apply to item insertions, removals and moves.
        keyframetable.setItemAnimator(new DefaultItemAnimator());

    }
    private void CreateAdapterClick(){
        // Set after setAdapter. The adapter holds the listener in its field.
        keyFrameAdapter.setkeyframeOnItemClickListener(new KeyFrameAdapter.keyframeOnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                System.out.println(index);
            }
        });
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up navigation starts SliderActivity and finishes this one; every selected item is
            // reported as handled, since true is returned.
            case android.R.id.home://返回键的id
                startActivity(new Intent(Keyframe.this,SliderActivity.class));
                // Called immediately after startActivity so the left slide-in and right slide-out
                // replace the default transition.
                overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
                finish();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands this activity back to ActivManager after the superclass teardown.
        ActivManager.getAppManager().finishActivity(this);
    }
}
