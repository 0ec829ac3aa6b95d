/*
 * Sorts coaches by depot code. At the same depot a Coach96900 comes before a BookCoach, and any
 * other pairing is sorted by departure time.
 */
package com.norsato.ticket;

import java.util.Comparator;

final class CoachStationComparator implements Comparator {
  @Override
  public final int compare(Object first, Object second) {
    AbstractCoach coach1 = (AbstractCoach)first;
    AbstractCoach coach2 = (AbstractCoach)second;
    int i = coach1.getDepot().compareTo(coach2.getDepot());
    if (i == 0) {
    	 // Type order overrides time: a Coach96900 leaving at 10:00 still sorts before a BookCoach
    	 // leaving at 08:00 at the same depot.
    	 if(coach1 instanceof Coach96900 && coach2 instanceof BookCoach) {
    		 i = -1;
    	 }
    	 else if(coach1 instanceof BookCoach && coach2 instanceof Coach96900) {
    		 i = 1;
    	 }
    	 else {
    		 // For example, two BookCoach runs at one depot leaving at 09:00 and 08:00 sort 08:00
    		 // first.
    		 i=coach1.getDepartTime().compareTo(coach2.getDepartTime());
    	 }
    }
    return i;
  }
}
