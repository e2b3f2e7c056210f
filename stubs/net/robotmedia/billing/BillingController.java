/*
 * Stand-in for the in-app billing library's BillingController: no app store is reached here.
 * It answers unpaid: billing is supported, nothing is owned, restoring finds no transactions
 * and a purchase request buys nothing. Nothing in this folder or in the app fills purchased or
 * clears billingSupported; only test code does.
 */
package net.robotmedia.billing;

import android.content.Context;

import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.helper.AbstractBillingObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingController {
	static final Set<String> purchased = new HashSet<String>();
	static boolean billingSupported = true;
	static final List<AbstractBillingObserver> observers = new ArrayList<AbstractBillingObserver>();

	public static void registerObserver(AbstractBillingObserver observer) {
		observers.add(observer);
	}

	public static void unregisterObserver(AbstractBillingObserver observer) {
		observers.remove(observer);
	}

	public static void checkBillingSupported(Context context) {
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
			observer.onBillingChecked(billingSupported);
		}
	}

	/**
	 * The store holds no earlier transactions, so restoring only marks the observers restored.
	 */
	public static void restoreTransactions(Context context) {
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
			observer.onTransactionsRestored();
		}
	}

	public static boolean isPurchased(Context context, String itemId) {
		return purchased.contains(itemId);
	}

	/**
	 * No store can sell the item here: the observers hear that it is unavailable.
	 */
	public static void requestPurchase(Context context, String itemId, boolean confirm) {
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
			observer.onRequestPurchaseResponse(itemId, ResponseCode.RESULT_ITEM_UNAVAILABLE);
		}
	}
}
