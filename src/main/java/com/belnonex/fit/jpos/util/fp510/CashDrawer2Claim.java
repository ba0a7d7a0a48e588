/*
 * Keeps its own id-to-instance map, separate from POSPrinterClaim's and drawer 1's, so a drawer 2
 * claim never blocks those other claims for the same id.
 */
package com.belnonex.fit.jpos.util.fp510;

import java.util.HashMap;
import java.util.Map;

/**
 * ドロワ2の排他権。IDごとに1つ、POSPrinterClaimと同じ扱い。
 */
public class CashDrawer2Claim extends POSPrinterClaim {
	private static final Map<Integer, CashDrawer2Claim> instances = new HashMap<Integer, CashDrawer2Claim>();

	public static synchronized CashDrawer2Claim getInstance(int id) {
		return instances.computeIfAbsent(id, k -> new CashDrawer2Claim());
	}
}
