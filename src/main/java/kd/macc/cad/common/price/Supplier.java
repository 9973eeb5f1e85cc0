package kd.macc.cad.common.price;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * A supplier of a pricing plug-in result: its quota ratio and unit price, whether the price was entered
 * by hand, and extension fields copied to the supplier entry row of the price bill where it has them.
 */
public class Supplier {

	private long supplierId;

	/**
	 * The ratio and the price start at zero, not null.
	 */
	private BigDecimal quoaratio = BigDecimal.ZERO;

	private BigDecimal unitPrice = BigDecimal.ZERO;

	/**
	 * False unless set: the price counts as not entered by hand.
	 */
	private boolean manualPrice;

	private Map<String, Object> extFieldMap = new HashMap<>();

	public long getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(long supplierId) {
		this.supplierId = supplierId;
	}

	public BigDecimal getQuoaratio() {
		return quoaratio;
	}

	public void setQuoaratio(BigDecimal quoaratio) {
		this.quoaratio = quoaratio;
	}

	public BigDecimal getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public boolean isManualPrice() {
		return manualPrice;
	}

	public void setManualPrice(boolean manualPrice) {
		this.manualPrice = manualPrice;
	}

	/**
	 * The live map. Its keys are field names of the price bill's supplier entry row.
	 */
	public Map<String, Object> getExtFieldMap() {
		return extFieldMap;
	}

	/**
	 * Stores the caller's map itself, not a copy.
	 */
	public void setExtFieldMap(Map<String, Object> extFieldMap) {
		this.extFieldMap = extFieldMap;
	}
}
