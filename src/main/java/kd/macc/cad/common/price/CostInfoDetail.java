package kd.macc.cad.common.price;

import java.math.BigDecimal;

/**
 * One cost detail of a pricing plug-in result for a purchased material: the price of one element and
 * sub-element.
 */
public class CostInfoDetail {

	private long element;

	private long subElement;

	/**
	 * Starts at zero rather than null, so an unset price still computes.
	 */
	private BigDecimal price = BigDecimal.ZERO;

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

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}
}
