/*
 * Shows the device model images for the one connected device type in a RecyclerView. Both
 * getItemCount and onBindViewHolder read the first element of the model list and compare it
 * against the same fixed strings. getItemCount decides how many rows exist, and onBindViewHolder
 * picks a drawable for each row position. The two methods must stay in step, because a row counted
 * but not given an image keeps whatever its layout shows. Row taps are passed to a
 * modelOnItemClickListener with the row position.
 */
package com.zenlaro.Adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenlaro.Main.SearchActivity;
import com.zenlaro.R;

import java.util.ArrayList;

public class DeviceModelAdapter extends RecyclerView.Adapter<DeviceModelAdapter.DecemberHoder>{

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Raw list of which only element 0 is read, and only when the list holds exactly one element.
     * Matching uses case-sensitive equals, so "SLIDER" and "slider" select different drawables.
     */
    private ArrayList model;
    /**
     * Stays null until setmodelOnItemClickListener is called. Rows bound while it is null get no
     * click handler.
     */
    private modelOnItemClickListener mItemClickListener;
    /**
     * The inflater is created once from the activity context and reused for every row.
     */
    public DeviceModelAdapter(SearchActivity context, ArrayList model) {
        this.mContext = context;
        this.model=model;
        inflater = LayoutInflater.from(mContext);
    }

    public void setmodelOnItemClickListener(modelOnItemClickListener listener){
        this.mItemClickListener=listener;
    }

    @Override
    public DecemberHoder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View view = inflater.inflate(R.layout.item_devicemodelreccler, parent, false);
        DecemberHoder hoder = new DecemberHoder(view);
        return hoder;
    }

    @Override
    public void onBindViewHolder(DecemberHoder holder, final int position) {
        // Only a single-element list is handled. For any other size getItemCount returns 0, so
        // this method is not reached.
        if (model.size()==1){
            if(model.get(0).equals("SLIDER")){
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.carbonsliderbig));
            }
            if(model.get(0).equals("slider")){
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.slidermax));
            }
            if(model.get(0).equals("SLIDERANDPAN")){
                // The slider-and-pan models produce two rows (see getItemCount). Position 0 shows
                // the slider image and position 1 the tilt image.
                if(position==0){
                    holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.carbonsliderandpan));
                }
                if (position==1){
                    holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.sliderandtilt));
                }
            }
            if(model.get(0).equals("sliderandpan")){
                System.out.println("小轨道+旋转");
                if(position==0){
                    holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.sliderandpan));
                }
                if (position==1){
                    holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.sliderandtilt));
                }
            }
            if(model.get(0).equals("THREEAXIS"))
            {
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.carbonsliderthreeaxis));
                System.out.println("碳纤维三轴");
            }
            if(model.get(0).equals("threeaxis"))
            {
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.threeaxis));
                System.out.println("滑轨三轴");
            }
            if(model.get(0).equals("ROTATOR"))
            {
                // ROTATOR is counted as three rows, so positions 0, 1 and 2 each get their own
                // drawable.
                if(position==0){
                    holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.rotatorbig));
                }
                if(position==1){
                    holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.titlebig));
                }
                if(position==2){
                    holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.platformbig));
                }
            }
            if(model.get(0).equals("PANANDTITLE")) {
                if (position==0){
                    holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.panandtilt));
                }
            }
        }

        // The listener is read at bind time, so it has to be set before rows are bound to make
        // them clickable. The position captured at bind time is what the listener receives.
        if (mItemClickListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(position);
                    System.out.println(position);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        System.out.println("size"+model.size());
        System.out.println("model"+model);
        {
            // Maps the model string to a row count. For example, ["ROTATOR"] gives 3 and
            // ["sliderandpan"] gives 2, while ["rotator"] matches no branch and falls through to
            // 0.
            if ((model.size()==1)){
                if(model.get(0).equals("SLIDER")||model.get(0).equals("slider")){
                    System.out.println(model);
                    return 1;
                }
                if(model.get(0).equals("SLIDERANDPAN")||model.get(0).equals("sliderandpan")){
                    System.out.println("---+++");
                    return 2;
                }
                if(model.get(0).equals("THREEAXIS")||model.get(0).equals("threeaxis"))
                {
                    return 1;
                }
                if(model.get(0).equals("ROTATOR"))
                {
                    return 3;
                }
                if(model.get(0).equals("PANANDTITLE"))
                {
                    return 1;
                }
            }

        }
        // Reached for an empty list, a list with more than one element, or an unrecognised string,
        // so no rows are shown.
        return 0;
    }



    /**
     * Caches the modelimage view so binding avoids a findViewById call on each row.
     */
    class DecemberHoder extends RecyclerView.ViewHolder {
        ImageView imageView;
        public DecemberHoder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.modelimage);
        }
    }
    public interface modelOnItemClickListener{
        void onItemClick(int index);
    }
}
