package net.robotmedia.billing;

import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction.PurchaseState;

import java.util.ArrayList;

/**
 * Test code only: plays the app store's part for the billing stand-in. It alone records an item
 * as bought, or billing as unsupported.
 */
public class StoreForTests {
	public static void reset() {
		BillingController.purchased.clear();
		BillingController.billingSupported = true;
		BillingController.observers.clear();
	}

	public static void setBillingSupported(boolean supported) {
		BillingController.billingSupported = supported;
	}

	/**
	 * Records the item as bought and tells the registered observers, as the store's answer would.
	 */
	public static void buy(String itemId) {
		BillingController.purchased.add(itemId);
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(BillingController.observers)) {
			observer.onPurchaseStateChanged(itemId, PurchaseState.PURCHASED);
		}
	}
}
