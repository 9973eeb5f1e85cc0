package kd.macc.cad.common.price;

import java.math.BigDecimal;

/**
 * An additional cost of a pricing plug-in result (outsourcing and resource prices): an amount charged to
 * one element and sub-element on top of the base price.
 */
public class AdditionalCost {

	private long element;

	private long subElement;

	/**
	 * Starts at zero rather than null, so an unset amount still adds up.
	 */
	private BigDecimal amount = BigDecimal.ZERO;

	public long getElement() {
		return element;
	}

	public void setElement(long element) {
		this.element = element;
	}

	public long getSubElement() {
		return subElement;
	}

	public void setSubElement(long subElement) {
		this.subElement = subElement;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
}
