/*
 * Plain holder for one plan entry: a caption, plus a time and a fare stored as integers.
 */
package com.norsato.route;

/**
 * 一个方案项目
 * 
 * 
 */
public class PlanItem {

    private String caption;

    private int time;

    private int fare;

    public final String getCaption() {
        return this.caption;
    }

    public final void setCaption(String caption) {
        this.caption = caption;
    }

    public final int getTime() {
        return this.time;
    }

    public final void setTime(int time) {
        this.time = time;
    }

    public final int getFare() {
        return this.fare;
    }

    public final void setFare(int fare) {
        this.fare = fare;
    }

    public final String getDisplayCaption() {
        // Throws NullPointerException if the caption was never set.
        return caption.replace("", "").replace("", "");
    }

}
