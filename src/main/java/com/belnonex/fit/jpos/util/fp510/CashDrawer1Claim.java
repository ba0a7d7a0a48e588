/*
 * Keeps its own id-to-instance map, separate from POSPrinterClaim's, so the same id yields a claim
 * distinct from the printer's and from drawer 2's.
 */
package com.belnonex.fit.jpos.util.fp510;

import java.util.HashMap;
import java.util.Map;

/**
 * ドロワ1の排他権。IDごとに1つ、POSPrinterClaimと同じ扱い。
 */
public class CashDrawer1Claim extends POSPrinterClaim {
	private static final Map<Integer, CashDrawer1Claim> instances = new HashMap<Integer, CashDrawer1Claim>();

	public static synchronized CashDrawer1Claim getInstance(int id) {
		return instances.computeIfAbsent(id, k -> new CashDrawer1Claim());
	}
}
