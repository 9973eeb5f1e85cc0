/*
 * Holds the state that the three manufacturing fee actions share within one run. The transfer step
 * adds each cost account's source/target bill maps and field mappings with putAll, so a later cost
 * account's entry replaces an equal key. The save step deletes the listed ids, saves the listed
 * bills and then stores the two counts, which the result builder turns into its message. The
 * collections are final and are changed in place through their getters; only the arguments, target
 * entity, report and counts can be replaced.
 */
package kd.macc.cad.mservice.mfgfee;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.dto.MfgFeeImportReport;

/**
 * 制造费用归集程序操作 上下文对象
 */
public class MfgFeeContext implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 执行时传递过来的参数
	 */
	private MfgFeeArgs mfgFeeArgs;

	/**
	 * 目标单据: cad_mfgfeebill or cad_planfeebill
	 */
	private String targetEntity;

	/**
	 * 归集报告; the caller's replaces this one
	 */
	private MfgFeeImportReport report = new MfgFeeImportReport();

	/**
	 * 成本账簿 -> 引入的源单类型
	 */
	private final Map<Long, Set<String>> costAccountBillTypeMap = new HashMap<>(8);

	/**
	 * 收集配置 -> (源头单据 -> 生成的制造费用归集单)
	 */
	private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = new HashMap<>(8);

	/**
	 * 归集方案 -> (目标字段 -> 源单字段)
	 */
	private final Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(8);

	/**
	 * 归集方案 -> (成本核算对象规则字段 -> 源单字段)
	 */
	private final Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>(8);

	/**
	 * 待删除的归集单
	 */
	private final Set<Long> deleteMfgBillIds = new HashSet<>(16);

	/**
	 * 待保存的归集单
	 */
	private final List<DynamicObject> mfgFeeBills = new ArrayList<>(64);

	/**
	 * Both stay 0 until the save step sets them from list sizes, so a run that never reaches
	 * saving gets the message that all bills were already collected.
	 */
	private int addNum = 0;
	private int delNum = 0;

	public MfgFeeArgs getMfgFeeArgs() {
		return mfgFeeArgs;
	}

	public void setMfgFeeArgs(MfgFeeArgs mfgFeeArgs) {
		this.mfgFeeArgs = mfgFeeArgs;
	}

	public String getTargetEntity() {
		return targetEntity;
	}

	public void setTargetEntity(String targetEntity) {
		this.targetEntity = targetEntity;
	}

	public MfgFeeImportReport getReport() {
		return report;
	}

	public void setReport(MfgFeeImportReport report) {
		this.report = report;
	}

	public Map<Long, Set<String>> getCostAccountBillTypeMap() {
		return costAccountBillTypeMap;
	}

	/**
	 * Keyed by config and source-bill objects; the transfer step fills it and the import step reads it.
	 */
	public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
		return configSrcAndTargetBillsMap;
	}

	public Map<Long, Map<String, String>> getCollConfigMappingMap() {
		return collConfigMappingMap;
	}

	public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
		return collConfigRuleMappingMap;
	}

	/**
	 * A set, so an id queued twice is deleted once and counted once in delNum.
	 */
	public Set<Long> getDeleteMfgBillIds() {
		return deleteMfgBillIds;
	}

	public List<DynamicObject> getMfgFeeBills() {
		return mfgFeeBills;
	}

	public int getAddNum() {
		return addNum;
	}

	public void setAddNum(int addNum) {
		this.addNum = addNum;
	}

	public int getDelNum() {
		return delNum;
	}

	public void setDelNum(int delNum) {
		this.delNum = delNum;
	}
}
