/*
 * Holds four integer blood glucose thresholds, low, target, normal and high, each read and written
 * through its own getter and setter.
 */
package com.selvavex.android.objects;

public class BloodGlucoseRange {

    /**
     * Every field starts at 0, and no ordering between the four values is enforced.
     */
    private int low;
    private int target;
    private int normal;
    private int high;
    
    public int getLow() {
        return low;
    }

    public void setLow(int valueLow) {
        this.low = valueLow;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int valueTarget) {
        this.target = valueTarget;
    }

    public int getNormal() {
        return normal;
    }

    public void setNormal(int valueNormal) {
        this.normal = valueNormal;
    }

    public int getHigh() {
        return high;
    }

    public void setHigh(int valueHigh) {
        this.high = valueHigh;
    }

}
