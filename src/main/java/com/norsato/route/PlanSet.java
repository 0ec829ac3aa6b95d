/*
 * Holds the result of a plan query: the start and destination, the plan list, candidate start and
 * destination stations, and an obscured flag. state starts at 1. A non-empty plan list raises it
 * to 2, and non-empty start or destination candidates set it to 3. The last such call wins, so
 * setStarts followed by setPlans leaves state at 2.
 */
package com.norsato.route;

import java.util.ArrayList;
import java.util.List;

/**
 * 方案结果集
 * 
 * 
 */
public class PlanSet {

    private StationName start;

    private StationName dest;

    private List plans;

    private List starts;

    private List dests;

    /**
     * Only setPlans, setStarts and setDests change this value.
     */
    private int state = 1;

    private boolean obscured;

    public PlanSet() {
    }

    public final StationName getStart() {
        return start;
    }

    public final void setStart(StationName start) {
        this.start = start;
    }

    public final StationName getDest() {
        return dest;
    }

    public final void setDest(StationName dest) {
        this.dest = dest;
    }

    public final List getPlans() {
        return plans;
    }

    public final void setPlans(List plans) {
        // The list is stored even when it is null or empty, but in that case state stays as it
        // was.
        if (null != plans && plans.size() > 0) {
            this.state = 2;
        }
        this.plans = plans;
    }

    public final List getStarts() {
        return starts;
    }

    public final void setStarts(String[] starts) {
        // A null or empty array leaves both starts and state unchanged. Otherwise each string is
        // parsed into a StationName.
        if (null != starts && starts.length > 0) {
            this.state = 3;
            this.starts = new ArrayList(starts.length);
            for (int i = 0; i < starts.length; i++) {
                this.starts.add(
                        new StationName(starts[i]));
            }
        }
    }

    public final List getDests() {
        return this.dests;
    }

    public final void setDests(String[] dests) {
        if (null != dests && dests.length > 0) {
            this.state = 3;
            this.dests = new ArrayList(dests.length);
            for (int i = 0; i < dests.length; i++) {
                this.dests.add(new StationName(dests[i]));
            }
        }
    }

    public final int getState() {
        return this.state;
    }

    public final boolean isObscured() {
        return obscured;
    }

    public final void setObscured(boolean obscured) {
        this.obscured = obscured;
    }

}
