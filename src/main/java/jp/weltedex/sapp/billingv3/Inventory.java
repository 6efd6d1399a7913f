/*
 * Collects the verified purchases that a query adds. getAllPurchases returns a copy of the list.
 */
package jp.weltedex.sapp.billingv3;

import java.util.ArrayList;
import java.util.List;

/**
 * 在庫照会の結果（所持している購入）
 */
public class Inventory {
	private List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase p) {
		mPurchases.add(p);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}
}
