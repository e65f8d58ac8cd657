/*
 * Feeds the horizontal keyframe strip in the Keyframe activity. It always reports five rows, each
 * inflated from item_keyframerecycler, and binding leaves every row exactly as inflated. The list
 * handed to the constructor is only stored, and the row count does not depend on it. Item and
 * camera listeners are kept in fields through their setters.
 */
package com.zenlaro.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlaro.Founction.Keyframe;
import com.zenlaro.R;

import java.util.ArrayList;

public class KeyFrameAdapter extends RecyclerView.Adapter<KeyFrameAdapter.KeyFrameHolder>{
    private Context mContext;
    private LayoutInflater inflater;
    private keyframeOnItemClickListener mItemClickListener;
    private CameraOnClickListener CameraOnClickListener;
    private ArrayList keyframe;
    /**
     * The keyframe list is only assigned here, and nothing in this class dereferences it.
     */
    public KeyFrameAdapter(Keyframe context, ArrayList keyframe) {
        this.mContext=context;
        this.keyframe =keyframe;
        inflater = LayoutInflater.from(mContext);
    }
    public void setkeyframeOnItemClickListener(keyframeOnItemClickListener listener){
        this.mItemClickListener=listener;
    }
    public void setCameraOnClickListener(CameraOnClickListener listener){
        this.CameraOnClickListener=listener;
    }
    @Override
    public KeyFrameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_keyframerecycler, parent, false);
        KeyFrameHolder hoder = new KeyFrameHolder(view);
        return hoder;
    }




    /**
     * Nothing is bound, so each of the five rows shows only its layout's default content.
     */
    @Override
    public void onBindViewHolder(KeyFrameHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // Fixed at five rows, whatever the keyframe list holds.
        return 5;
    }

    class KeyFrameHolder extends RecyclerView.ViewHolder {
        public KeyFrameHolder(View itemView) {
            super(itemView);
        }
    }
    public interface keyframeOnItemClickListener{
        void onItemClick(int index);
    }
    public interface CameraOnClickListener{
        void onCameraClick(int index);
    }
}
