package com.norsato.ticket;

import java.util.Comparator;

final class CoachTimeComparator implements Comparator {
  @Override
  public final int compare(Object first, Object second) {
    AbstractCoach bookCoach1 = (AbstractCoach)first;
    AbstractCoach bookCoach2 = (AbstractCoach)second;
    // Earliest departure first. Both depart times must be non-null.
    return bookCoach1.getDepartTime().compareTo(bookCoach2.getDepartTime());
  }
}
