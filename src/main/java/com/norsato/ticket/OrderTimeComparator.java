/*
 * Sorts orders by pay time, newest first.
 */
package com.norsato.ticket;

import java.util.Comparator;

final class OrderTimeComparator implements Comparator{
  @Override
  public final int compare(Object first, Object second) {
    AbstractOrder ticketOrder1 = (AbstractOrder)first;
    AbstractOrder ticketOrder2 = (AbstractOrder)second;
    // An order without a pay time compares equal to any other order.
    if (ticketOrder2.getPayTime() == null || ticketOrder1.getPayTime() == null) {
    	return 0;
    }
    // The arguments are swapped, so the order with the later pay time sorts first.
    return ticketOrder2.getPayTime().compareTo(ticketOrder1.getPayTime());
  }
}
