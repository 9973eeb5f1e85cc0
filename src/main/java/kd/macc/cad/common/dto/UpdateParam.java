package kd.macc.cad.common.dto;

import java.util.List;

import kd.bos.context.RequestContext;

/**
 * What a standard cost update runs on: the update bills, the cost type their results come from, the kind
 * of update and the request context it was submitted in.
 */
public class UpdateParam {

	/** 提交更新的请求上下文 */
	private RequestContext rc;

	/** 发起更新的页面 */
	private String pageId;

	/** 快速更新 */
	private Boolean quickUpdateFlag;

	/** 外购物料更新 */
	private Boolean isPurMat;

	/** 源成本类型：卷算结果所在的成本类型 */
	private Long srcCostTypeId;

	/** 成本更新单id */
	private List<Long> updatBillIds;

	/** 配置号更新 */
	private Boolean isConfigUpdate;

	/** 跟踪号更新 */
	private Boolean isTrackUpdate;

	/**
	 * Kept so the update can run under the context it was submitted in.
	 */
	public RequestContext getRc() {
		return rc;
	}

	public void setRc(RequestContext rc) {
		this.rc = rc;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	/**
	 * The flags are boxed, so one never set is null, not false.
	 */
	public void setQuickUpdateFlag(Boolean quickUpdateFlag) {
		this.quickUpdateFlag = quickUpdateFlag;
	}

	public void setIsPurMat(Boolean isPurMat) {
		this.isPurMat = isPurMat;
	}

	public Long getSrcCostTypeId() {
		return srcCostTypeId;
	}

	public void setSrcCostTypeId(Long srcCostTypeId) {
		this.srcCostTypeId = srcCostTypeId;
	}

	/**
	 * Null until set.
	 */
	public List<Long> getUpdatBillIds() {
		return updatBillIds;
	}

	public void setUpdatBillIds(List<Long> updatBillIds) {
		this.updatBillIds = updatBillIds;
	}

	public void setIsConfigUpdate(Boolean isConfigUpdate) {
		this.isConfigUpdate = isConfigUpdate;
	}

	public void setIsTrackUpdate(Boolean isTrackUpdate) {
		this.isTrackUpdate = isTrackUpdate;
	}
}
