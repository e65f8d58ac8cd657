/*
 * Holds three BleDevice references in static fields, so any screen in the process can store and
 * fetch the slider, pan and TITLEDEVICE devices. Each getter returns null until its setter is
 * called, and a later set replaces the earlier value.
 */
package com.zenlaro.Tool;

import com.clj.fastble.data.BleDevice;

public class DeviceInfo {


    private static BleDevice SLIDERDEVICE;
    private static BleDevice PANDEVICE;
    private static BleDevice TITLEDEVICE;

    public static void setSliderDevice(BleDevice slider){
        SLIDERDEVICE = slider;
    }
    public static BleDevice getSliderDevice(){
        return SLIDERDEVICE;
    }

    public static void setPanDevice(BleDevice pan){
        PANDEVICE = pan;
    }

    public static BleDevice getPanDevice(){
        return PANDEVICE;
    }

    public static void setTitleDevice(BleDevice title){
        TITLEDEVICE = title;
    }

    public static BleDevice getTitleDevice(){
        return TITLEDEVICE;
    }




}
