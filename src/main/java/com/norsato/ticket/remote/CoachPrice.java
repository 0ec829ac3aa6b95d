/*
 * Immutable price of one coach from the remote calls; fees are kept exactly as received, and only
 * buyable is turned into a boolean.
 */
package com.norsato.ticket.remote;

/**
 * A coach's price as getPrices and priceUpdate return it. Fees are in fen.
 */
final class CoachPrice {

	final int fee;
	final boolean buyable;
	final int originalFee;

	/**
	 * buyable arrives as 1 or 0; only 1 counts as buyable.
	 */
	CoachPrice(int fee, int buyable, int originalFee) {
		this.fee = fee;
		this.buyable = buyable == 1;
		this.originalFee = originalFee;
	}
}
