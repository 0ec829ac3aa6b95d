package com.norsato.ticket;

import java.util.Comparator;

final class CoachStationComparator implements Comparator {
  @Override
  public final int compare(Object first, Object second) {
    AbstractCoach bookCoach1 = (AbstractCoach)first;
    AbstractCoach bookCoach2 = (AbstractCoach)second;
    // Both coaches need non-null station codes.
    int i = bookCoach1.getDepot().compareTo(bookCoach2.getDepot());
    if (i == 0) {
    	 // At the same station a Coach96900 sorts before a BookCoach. Any other pair falls back to
    	 // departure time, which must be non-null.
    	 if(bookCoach1 instanceof Coach96900 && bookCoach2 instanceof BookCoach) {
    		 i = -1;
    	 }
    	 else if(bookCoach1 instanceof BookCoach && bookCoach2 instanceof Coach96900) {
    		 i = 1;
    	 }
    	 else {
    		 i=bookCoach1.getDepartTime().compareTo(bookCoach2.getDepartTime());
    	 }
    }
    return i;
  }
}
