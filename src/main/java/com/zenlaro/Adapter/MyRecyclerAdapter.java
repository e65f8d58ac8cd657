/*
 * Lists the BLE devices found by SearchActivity, one row per BleDevice in the caller's list.
 * Binding picks a thumbnail from the device's exact name. A tap reports the row position to the
 * registered listener and then toggles a pick mark on that row. The row count always follows the
 * size of the shared list.
 */
package com.zenlaro.Adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.clj.fastble.data.BleDevice;
import com.zenlaro.Main.SearchActivity;
import com.zenlaro.R;

import java.util.ArrayList;

public class MyRecyclerAdapter extends  RecyclerView.Adapter<MyRecyclerAdapter.MyViewHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * List shared with the caller. getItemCount returns its size, so changes to it only appear
     * once the RecyclerView is notified.
     */
    private ArrayList<BleDevice> Datas;
    private OnItemClickListener mItemClickListener;

    public MyRecyclerAdapter(SearchActivity context, ArrayList<BleDevice> datas) {
        this.mContext = context;
        this.Datas = datas;
        inflater = LayoutInflater.from(mContext);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mItemClickListener=listener;

    }




    @Override
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_devicerecysler, parent, false);
        MyViewHolder hoder = new MyViewHolder(view);
        return hoder;
    }



    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Names are matched exactly against three strings. A device with any other name does not
        // have its imageView set by this method.
        BleDevice bleDevice = Datas.get(position);
        //根据设备名设置imageView图
        if(bleDevice.getName().equals("MicroSlider")){
            holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.slidermin));
        }
        if (bleDevice.getName().equals("MicroRotator")){
            holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.rotatorsmall));
        }
        if (bleDevice.getName().equals("CarbonSlider")){
            holder.imageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.carbonslidersmall));

        }


        // The click handler is only attached if the listener was set before binding.
        if (mItemClickListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is notified first, then the pick mark is flipped.
                    mItemClickListener.onItemClick(position);

                    // The check mark toggles on each tap: with no drawable the first tap shows
                    // R.drawable.pick, and a second tap clears it again.
                    if (holder.imageView1.getDrawable()==null){
                        holder.imageView1.setImageDrawable( ContextCompat.getDrawable(mContext,R.drawable.pick));
                    }else {
                        holder.imageView1.setImageDrawable(null);
                    }
                }
            });

        }
    }






    @Override
    public int getItemCount() {
        return Datas.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView imageView1;

        public MyViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.contentimageview);
            imageView1 = (ImageView) itemView.findViewById(R.id.selectedimageview);
            // New rows start without a pick mark.
            imageView1.setImageDrawable(null);
        }
    }

    public interface OnItemClickListener{
        void onItemClick(int index);
    }


}
