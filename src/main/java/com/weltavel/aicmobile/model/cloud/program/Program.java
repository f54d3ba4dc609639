package com.weltavel.aicmobile.model.cloud.program;

import com.weltavel.aicmobile.model.StartTime;
import com.weltavel.aicmobile.model.cloud.ZoneDuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A controller program as the cloud service returns it, with the same field names as the
 * controller's own program JSON (daysToRun, evenOdd, everyNDays, startTimes, zoneDuration).
 * It goes back to the service as form fields named by the JSON path, e.g. "daysToRun[mon]" or
 * "zoneDuration[2][min]".
 */
public class Program implements Serializable {

    private static final int serialVersionUID = 902337;

    /**
     * The most zones a W1 controller can have: 11 of its own and four expansion blocks of 8. A new
     * Program holds this many empty durations, so a zone screen can set any zone up to it.
     */
    private static final int MAX_ZONES = 43;

    private int id;
    private int controllerId;
    private int programNumber;
    private boolean allowRun;
    private boolean runNow;
    private DaysToRun daysToRun;
    private EvenOdd evenOdd;
    private int everyNDays;
    private List<StartTime> startTimes;
    private List<ZoneDuration> zoneDuration = new ArrayList<ZoneDuration>();

    public Program() {
        for (int i = 0; i < MAX_ZONES; i++) {
            zoneDuration.add(new ZoneDuration());
        }
    }

    /**
     * Every field of the program, for saving it or running it now.
     */
    public Map<String, Object> programAsHTTPParams() {
        return programAsHTTPParams(false);
    }

    /**
     * With zonesOnly the days, even/odd, every-N-days and start times are left out, so the
     * service keeps the ones it has; the zone screens send a new Program, which has none of them.
     */
    public Map<String, Object> programAsHTTPParams(boolean zonesOnly) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("controllerId", controllerId);
        params.put("programNumber", programNumber);
        params.put("allowRun", allowRun);
        params.put("runNow", runNow);
        for (int i = 0; i < zoneDuration.size(); i++) {
            params.put("zoneDuration[" + i + "][hr]", zoneDuration.get(i).getHr());
            params.put("zoneDuration[" + i + "][min]", zoneDuration.get(i).getMin());
        }
        if (!zonesOnly) {
            params.put("daysToRun[mon]", daysToRun.isMon());
            params.put("daysToRun[tue]", daysToRun.isTue());
            params.put("daysToRun[wed]", daysToRun.isWed());
            params.put("daysToRun[thu]", daysToRun.isThu());
            params.put("daysToRun[fri]", daysToRun.isFri());
            params.put("daysToRun[sat]", daysToRun.isSat());
            params.put("daysToRun[sun]", daysToRun.isSun());
            params.put("evenOdd[isEven]", evenOdd.isEven());
            params.put("evenOdd[isUse]", evenOdd.isUse());
            params.put("everyNDays", everyNDays);
            for (int i = 0; i < startTimes.size(); i++) {
                params.put("startTimes[" + i + "][hr]", startTimes.get(i).getHr());
                params.put("startTimes[" + i + "][min]", startTimes.get(i).getMin());
                params.put("startTimes[" + i + "][isOn]", startTimes.get(i).isOn());
            }
        }
        return params;
    }

    public int getId() {
        return id;
    }

    public void setControllerId(int controllerId) {
        this.controllerId = controllerId;
    }

    public void setProgramNumber(int programNumber) {
        this.programNumber = programNumber;
    }

    public boolean isAllowRun() {
        return allowRun;
    }

    public void setAllowRun(boolean allowRun) {
        this.allowRun = allowRun;
    }

    public boolean isRunNow() {
        return runNow;
    }

    public void setRunNow(boolean runNow) {
        this.runNow = runNow;
    }

    public DaysToRun getDaysToRun() {
        return daysToRun;
    }

    public EvenOdd getEvenOdd() {
        return evenOdd;
    }

    public int getEveryNDays() {
        return everyNDays;
    }

    public void setEveryNDays(int everyNDays) {
        this.everyNDays = everyNDays;
    }

    public List<StartTime> getStartTimes() {
        return startTimes;
    }

    public List<ZoneDuration> getzoneDuration() {
        return zoneDuration;
    }

    public void setzoneDuration(List<ZoneDuration> zoneDuration) {
        this.zoneDuration = zoneDuration;
    }

    /**
     * The weekdays the program runs on.
     */
    public static class DaysToRun implements Serializable {

        private static final int serialVersionUID = 902338;

        private boolean mon, tue, wed, thu, fri, sat, sun;

        public boolean isMon() {
            return mon;
        }

        public void setMon(boolean mon) {
            this.mon = mon;
        }

        public boolean isTue() {
            return tue;
        }

        public void setTue(boolean tue) {
            this.tue = tue;
        }

        public boolean isWed() {
            return wed;
        }

        public void setWed(boolean wed) {
            this.wed = wed;
        }

        public boolean isThu() {
            return thu;
        }

        public void setThu(boolean thu) {
            this.thu = thu;
        }

        public boolean isFri() {
            return fri;
        }

        public void setFri(boolean fri) {
            this.fri = fri;
        }

        public boolean isSat() {
            return sat;
        }

        public void setSat(boolean sat) {
            this.sat = sat;
        }

        public boolean isSun() {
            return sun;
        }

        public void setSun(boolean sun) {
            this.sun = sun;
        }
    }

    /**
     * Running on even or odd days instead of weekdays: isUse turns it on, isEven picks even days.
     */
    public static class EvenOdd implements Serializable {

        private static final int serialVersionUID = 902339;

        private boolean isEven;
        private boolean isUse;

        public boolean isEven() {
            return isEven;
        }

        public void setEven(boolean even) {
            isEven = even;
        }

        public boolean isUse() {
            return isUse;
        }

        public void setUse(boolean use) {
            isUse = use;
        }
    }
}
