/*
 * Holds one parsed ticket request as a single instance shared across the process. obtain creates
 * it on first use and afterwards parses the new input into the same object, resetting selection,
 * type, origin, date and entries, so every caller sees the latest input. The ticket type decides
 * which accessors return data: type 6 gives station names and a selected station, types 7 and 8
 * give the current raw entry, and isValid accepts only these three. Entries are read as
 * underscore-separated values.
 */
package com.norsato.station.gtg.ui;

import com.norsato.tern.cache.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class TicketData implements Serializable {

    /**
     * The one shared instance; null until the first obtain call.
     */
    private static TicketData instance;
    /**
     * Raw parts found between the origin and the type, in input order; the list object is created
     * once and cleared on each parse.
     */
    private List entries;
    private Date date;
    private String origin;
    private int selectedIndex;
    /**
     * Stays 0 after a reset or a failed parse; only 6, 7 and 8 count as valid.
     */
    private int ticketType;
    private List stationNames;
    private String rawInput;
    private String lineName;
    private String orderId;
    private List passengers;

    private TicketData(String rawInput) {
        this.entries = new ArrayList();
        parseInput(rawInput);
    }

    /**
     * For example obtain("A|L1_S1|L1_S2|6") yields origin A, two entries and type 6; a later call
     * replaces these in the same object, while passengers and orderId are not reset by parsing.
     */
    public static TicketData obtain(String rawInput) {
        if (instance == null) {
            instance = new TicketData(rawInput);
        } else {
            instance.parseInput(rawInput);
        }

        return TicketData.instance;
    }

    public final boolean isTicketType7() {
        return 7 == this.ticketType;
    }

    public final boolean isTicketType6() {
        return 6 == this.ticketType;
    }

    public final boolean isTicketType8() {
        return 8 == this.ticketType;
    }

    public final List getEntryList() {
        return this.entries;
    }

    /**
     * Rebuilds the list from entries on every call; an entry counts only when splitting on _ gives
     * exactly two parts and the second does not contain null, so L1_S1 adds S1 while L1_null and
     * A_B_C are skipped. The same list object is cleared and reused, so a list returned earlier
     * changes too.
     */
    public final List getStationNames() {
        if (stationNames == null) {
            stationNames = new ArrayList();
        }
        stationNames.clear();

        for (String entry : (List<String>) entries) {
            String[] parts = entry.split("_");
            if (parts.length == 2 && !parts[1].contains("null")) {
                stationNames.add(parts[1]);
            }
        }

        return this.stationNames;
    }

    public static int getMinuteMillis() {
        return 60000;
    }

    public static int getThreeMinuteMillis() {
        return 180000;
    }

    public final List getEntries() {
        return this.entries;
    }

    /**
     * Writes the same field as setSelectedIndex.
     */
    public final void setCurrentIndex(int currentIndex) {
        this.selectedIndex = currentIndex;
    }

    /**
     * Subtracts a fixed base of 240; for example 250 gives 10 and 100 gives -140.
     */
    public static int offsetFromBase(int offset) {
        return offset - 240;
    }

    public final boolean isValid() {
        return isTicketType7() || isTicketType8() || isTicketType6();
    }

    // Input is "origin|entry|...|type"; the entries lie between the first and the last part.
    private void parseInput(String input) {
        this.lineName = null;
        this.selectedIndex = 0;
        this.origin = null;
        this.ticketType = 0;
        this.stationNames = null;
        // Adding 0 days leaves the calendar at the current moment, so each parse resets the date
        // to now.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 0);
        this.date = cal.getTime();
        this.entries.clear();
        this.rawInput = StringUtil.toString(input);
        String[] parts = input.split("\\|");

        // With fewer than three parts, such as "A|6", the type stays 0, entries stays empty and
        // isValid is false.
        if (parts.length >= 3) {
            String typeStr = parts[parts.length - 1];
            // The reset value 0 is passed as the fallback for a last part that is not a number.
            this.ticketType = StringUtil.toIntOrDefault(typeStr, this.ticketType);
            this.origin = StringUtil.toString(parts[0]);

            for (int i = 1; i < parts.length - 1; i++) {
                this.entries.add(parts[i]);
            }
        }
    }

    public final String getSelectedStation() {
        // Only type 6 reads the station-name list; selectedIndex then counts among the filtered
        // names, not the raw entries, and must be below that list's size.
        return isTicketType6() ? (String) this.getStationNames().get(this.selectedIndex) : "";
    }

    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public final String getLineName() {
        if (isTicketType7() || isTicketType8()) return "";
        // For type 6 the name is recomputed from the first entry on every call, while other types
        // keep it after the first call; entry L1_S1 yields L1. entries must not be empty here.
        if (this.lineName == null || this.isTicketType6()) {
            lineName = ((String) (this.entries.get(0))).split("_")[0];
        }
        return this.lineName;
    }

    public final String getCurrentEntry() {
        // Types 7 and 8 return the raw entry at selectedIndex; every other type returns an empty
        // string.
        return !this.isTicketType7() && !this.isTicketType8() ? "" : (String) this.entries.get(this.selectedIndex);
    }

    public final Date getDate() {
        return this.date;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final String getOrigin() {
        return this.origin;
    }

    public final void setPassengers(List passengers) {
        this.passengers = passengers;
    }

    public final List getPassengers() {
        return this.passengers;
    }

    public final void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public final String getOrderId() {
        return this.orderId;
    }
}
