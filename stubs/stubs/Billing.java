/*
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid for
 * every product; only a test's own call to setPaid may change that.
 */
package stubs;

public class Billing {
	private static boolean paid = false;

	/** Asks the store to buy the product; true when the purchase went through. */
	public static boolean purchase(String sku) {
		return paid;
	}

	/** For tests only. */
	public static void setPaid(boolean value) {
		paid = value;
	}
}
