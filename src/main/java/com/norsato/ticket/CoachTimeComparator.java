/*
 * Sorts coaches by departure time alone, earliest first. Both coaches must have a non-null
 * departTime.
 */
package com.norsato.ticket;

import java.util.Comparator;

final class CoachTimeComparator implements Comparator {
  @Override
  public final int compare(Object first, Object second) {
    AbstractCoach coach1 = (AbstractCoach)first;
    AbstractCoach coach2 = (AbstractCoach)second;
    return coach1.getDepartTime().compareTo(coach2.getDepartTime());
  }
}
