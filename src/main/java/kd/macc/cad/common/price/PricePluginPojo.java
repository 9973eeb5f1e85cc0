package kd.macc.cad.common.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One result of a pricing plug-in: the price of a material, outsourced operation or resource that the
 * automatic pricing turns into a standard price bill (purchase, outsourcing, outsourced resource or
 * in-house resource). Ids of absent references are 0.
 */
public class PricePluginPojo {

	/** Material. */
	private long materialId;

	/** Auxiliary property. */
	private long auxptyId;

	/** Currency. */
	private Long currency;

	/** Data source. */
	private String dataSrc;

	/** Whether the new bill takes the default effective date (no current or expired bill has its key). */
	private boolean effFlag;

	/** Cost details by element (purchase prices). */
	private List<CostInfoDetail> costInfoDetailList = new ArrayList<>();

	/** Suppliers. */
	private List<Supplier> suppliers = new ArrayList<>();

	/** Additional costs (outsourcing and resource prices). */
	private List<AdditionalCost> additionalCosts = new ArrayList<>();

	/** Base amount (outsourcing price; resource price with a basis other than 001). */
	private BigDecimal amount = BigDecimal.ZERO;

	/** Quantity (resource price with basis 001). */
	private BigDecimal qty = BigDecimal.ZERO;

	/** Calculation basis of a resource price. */
	private String calcBasis;

	/** Element. */
	private long elementId;

	/** Sub-element. */
	private long subElementId;

	/** Resource. */
	private long resourceId;

	/** Unit of the resource. */
	private Long resourceUnit;

	/** Work centre (in-house resource price). */
	private long workCenterId;

	/** Manufacturing org (outsourced resource price). */
	private long manuOrgId;

	/** Route. */
	private long routeId;

	/** Source of the route. */
	private String srcRoute;

	/** Route of the product data. */
	private Long pdmRouteId;

	/** Process sequence. */
	private String processSeq;

	/** Operation number. */
	private String operationNo;

	/** Operation. */
	private Long operation;

	/** Operation description. */
	private String operationDesc;

	/** Work station. */
	private Long workStation;

	public long getMaterialId() {
		return materialId;
	}

	/**
	 * 0 means the result has no material.
	 */
	public void setMaterialId(long materialId) {
		this.materialId = materialId;
	}

	public long getAuxptyId() {
		return auxptyId;
	}

	public void setAuxptyId(long auxptyId) {
		this.auxptyId = auxptyId;
	}

	/**
	 * Unlike the long ids, this is boxed: it is null when the plug-in sets none, not 0.
	 */
	public Long getCurrency() {
		return currency;
	}

	public void setCurrency(Long currency) {
		this.currency = currency;
	}

	public String getDataSrc() {
		return dataSrc;
	}

	public void setDataSrc(String dataSrc) {
		this.dataSrc = dataSrc;
	}

	/**
	 * False unless the plug-in sets it.
	 */
	public boolean isEffFlag() {
		return effFlag;
	}

	public void setEffFlag(boolean effFlag) {
		this.effFlag = effFlag;
	}

	/**
	 * The live list, so a plug-in may add details to it directly.
	 */
	public List<CostInfoDetail> getCostInfoDetailList() {
		return costInfoDetailList;
	}

	/**
	 * Stores the caller's list itself, not a copy. Passing null leaves the field null.
	 */
	public void setCostInfoDetailList(List<CostInfoDetail> costInfoDetailList) {
		this.costInfoDetailList = costInfoDetailList;
	}

	public List<Supplier> getSuppliers() {
		return suppliers;
	}

	public void setSuppliers(List<Supplier> suppliers) {
		this.suppliers = suppliers;
	}

	public List<AdditionalCost> getAdditionalCosts() {
		return additionalCosts;
	}

	public void setAdditionalCosts(List<AdditionalCost> additionalCosts) {
		this.additionalCosts = additionalCosts;
	}

	/**
	 * Starts at zero, not null.
	 */
	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public String getCalcBasis() {
		return calcBasis;
	}

	public void setCalcBasis(String calcBasis) {
		this.calcBasis = calcBasis;
	}

	public long getElementId() {
		return elementId;
	}

	public void setElementId(long elementId) {
		this.elementId = elementId;
	}

	public long getSubElementId() {
		return subElementId;
	}

	public void setSubElementId(long subElementId) {
		this.subElementId = subElementId;
	}

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * Boxed: null when unset, not 0.
	 */
	public Long getResourceUnit() {
		return resourceUnit;
	}

	public void setResourceUnit(Long resourceUnit) {
		this.resourceUnit = resourceUnit;
	}

	public long getWorkCenterId() {
		return workCenterId;
	}

	public void setWorkCenterId(long workCenterId) {
		this.workCenterId = workCenterId;
	}

	public long getManuOrgId() {
		return manuOrgId;
	}

	public void setManuOrgId(long manuOrgId) {
		this.manuOrgId = manuOrgId;
	}

	public long getRouteId() {
		return routeId;
	}

	public void setRouteId(long routeId) {
		this.routeId = routeId;
	}

	public String getSrcRoute() {
		return srcRoute;
	}

	public void setSrcRoute(String srcRoute) {
		this.srcRoute = srcRoute;
	}

	/**
	 * Boxed: null when unset, unlike routeId.
	 */
	public Long getPdmRouteId() {
		return pdmRouteId;
	}

	public void setPdmRouteId(Long pdmRouteId) {
		this.pdmRouteId = pdmRouteId;
	}

	public String getProcessSeq() {
		return processSeq;
	}

	public void setProcessSeq(String processSeq) {
		this.processSeq = processSeq;
	}

	public String getOperationNo() {
		return operationNo;
	}

	public void setOperationNo(String operationNo) {
		this.operationNo = operationNo;
	}

	/**
	 * Boxed: null when unset.
	 */
	public Long getOperation() {
		return operation;
	}

	public void setOperation(Long operation) {
		this.operation = operation;
	}

	public String getOperationDesc() {
		return operationDesc;
	}

	public void setOperationDesc(String operationDesc) {
		this.operationDesc = operationDesc;
	}

	/**
	 * Boxed: null when unset.
	 */
	public Long getWorkStation() {
		return workStation;
	}

	public void setWorkStation(Long workStation) {
		this.workStation = workStation;
	}
}
