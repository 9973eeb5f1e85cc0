package kd.macc.cad.business.config.engine;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.engine.mapping.CollConfigMappingService;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.UUIDUtils;

/**
 * 通用单据转换: a new target bill per source row. Each target field mapped by the scheme takes the value
 * of the first of its source fields that has one, or else the scheme's select value for it; a field
 * "entry.field" is set on the first row of that entry. The cost center is the one that the source value
 * maps to when it is a work center, department or org that a cost center takes its source data from; its
 * select value is a mode ("2": set by hand), not a value. The bill also records the scheme (collconfig),
 * the source bill type and id, and the app. Unless a mapping gives the number, a target bill is numbered
 * after its source row as the collection actions read it: billno-entryseq for material usage,
 * billno-entryseq-subentryseq for resource use, else billno-entryseq-suffix, the suffix random so that two
 * bills of one source row stay apart.
 * A bill of a plan run (one with a plan scheme) records the run's cost account and plan scheme, and the period
 * of the cost account that its business date falls in.
 */
class CommonBillTransfer implements IBillTransfer {

	private final String targetEntity;

	CommonBillTransfer(String targetEntity) {
		this.targetEntity = targetEntity;
	}

	@Override
	public BillTransferResult doTransfer(DynamicObject[] srcBills, DynamicObject config, CollConifgContext context) {
		long configId = config.getLong("id");
		List<DynamicObject> configs = Collections.singletonList(config);
		CollConfigMappingService mappingService = new CollConfigMappingService();
		// Mappings are queried again for this scheme alone. The get is never null, since every
		// scheme asked for has a map.
		Map<String, String> fieldMappingMap = mappingService.getCollConfigMappingMap(configs).get(configId);
		Map<String, String> selectValueMappingMap = mappingService.getCollSelectValueMappingMap(configs).get(configId);
		// The cost center's select value is a mode, so it is removed here. It can then reach
		// neither the fallback nor the select value loop.
		selectValueMappingMap.remove("costcenter");
		BillTransferResult result = new BillTransferResult();
		for (DynamicObject srcBill : srcBills) {
			DynamicObject targetBill = BusinessDataServiceHelper.newDynamicObject(targetEntity);
			// A mapping whose target is "billno" overwrites this number in the loop below.
			targetBill.set("billno", getBillNo(srcBill));
			for (Map.Entry<String, String> mapping : fieldMappingMap.entrySet()) {
				Object value = getSrcValue(srcBill, mapping.getValue());
				if (value == null) {
					// The select value is used only when every source field is empty.
					value = toValue(selectValueMappingMap.get(mapping.getKey()));
				} else if ("costcenter".equals(mapping.getKey())) {
					// Only a value read from the source is mapped to a cost center. A select value
					// never is.
					value = getCostCenter(value, context);
				}
				setTargetValue(targetBill, mapping.getKey(), value);
			}
			for (Map.Entry<String, String> selectValue : selectValueMappingMap.entrySet()) {
				// Targets with no source fields still take their fixed select value.
				if (!fieldMappingMap.containsKey(selectValue.getKey())) {
					setTargetValue(targetBill, selectValue.getKey(), toValue(selectValue.getValue()));
				}
			}
			targetBill.set("collconfig", configId);
			targetBill.set("srcbilltype", config.getString("sourcebill.id"));
			targetBill.set("sourcebillid", srcBill.getLong("id"));
			targetBill.set("appnum", context.getParam().getAppnum());
			if (context.getParam().getPlanSchemeId() != null) {
				targetBill.set("costaccount", context.getParam().getCostAccountId());
				targetBill.set("planscheme", context.getParam().getPlanSchemeId());
				// The period is looked up from "bizdate", so a mapping must have set it by now. It
				// is null when no period of the cost account covers the date.
				DynamicObject period = PeriodHelper.getPeriodByDate(targetBill.getDate("bizdate"), context.getParam().getCostAccountId());
				targetBill.set("period", period == null ? null : period.getLong("id"));
			}
			result.getSrcAndTargetBillsMap().put(srcBill, targetBill);
			// "entryId" exists only when the select fields read an entry. In that case "entryseq"
			// is selected too.
			if (srcBill.containsProperty("entryId")) {
				result.getEntryIdAndSeqMap().put(srcBill.getLong("entryId"), srcBill.getInt("entryseq"));
			}
		}
		return result;
	}

	/**
	 * The number after the source row: billno-entryseq for material usage, billno-entryseq-subentryseq for
	 * resource use, as their actions match existing bills by number; any other bill adds a random suffix.
	 */
	private String getBillNo(DynamicObject srcBill) {
		// For example, bill "A1" at entry row 3 gives "A1-3". For resource use with sub row 2 it
		// gives "A1-3-2". Other targets get "A1-3-" plus a random suffix.
		String billNo = srcBill.containsProperty("entryseq") ? srcBill.getString("billno") + "-" + srcBill.getString("entryseq")
				: srcBill.getString("billno");
		if (targetEntity.endsWith("_matusecollect")) {
			return billNo;
		}
		if (targetEntity.endsWith("_resourceuse")) {
			return srcBill.containsProperty("subentryseq") ? billNo + "-" + srcBill.getString("subentryseq") : billNo;
		}
		return billNo + "-" + UUIDUtils.getUUIDN(5).toUpperCase();
	}

	/** The value of the first of the comma separated source fields that has one. */
	private Object getSrcValue(DynamicObject srcBill, String srcFields) {
		// For example, "qty, baseqty" tries "qty" and then "baseqty", each trimmed. An empty
		// string counts as no value.
		for (String srcField : srcFields.split(",")) {
			Object value = CadEmptyUtils.isEmpty(srcField) ? null : srcBill.get(srcField.trim());
			if (value != null && !"".equals(value)) {
				return value;
			}
		}
		return null;
	}

	/** The cost center whose source data (a work center, department or org) the value is; else the value itself. */
	private Object getCostCenter(Object value, CollConifgContext context) {
		for (Map.Entry<String, List<DynamicObject>> sourceData : context.getCostCenterSourceDataMap().entrySet()) {
			// The "@" is part of the match, so value 1001 matches "t@1001" but not "t@21001". The
			// first matching key wins, and within it the cost center of its first row.
			if (sourceData.getKey().endsWith("@" + value)) {
				return sourceData.getValue().get(0).getLong("costcenter");
			}
		}
		// A value that no cost center takes its source from is kept as it is.
		return value;
	}

	/** A select value as the field takes it: a number is an id or a quantity, anything else text. */
	private Object toValue(String selectValue) {
		if (CadEmptyUtils.isEmpty(selectValue)) {
			return null;
		}
		// "-12" becomes a Long, while "12.5" stays text. Digits beyond the range of long make
		// Long.valueOf throw NumberFormatException.
		return selectValue.matches("-?\\d+") ? (Object) Long.valueOf(selectValue) : selectValue;
	}

	private void setTargetValue(DynamicObject targetBill, String targetField, Object value) {
		// Only the first dot splits the path: "entry.a.b" sets field "a.b" on entry "entry".
		int dot = targetField.indexOf('.');
		if (dot < 0) {
			targetBill.set(targetField, value);
			return;
		}
		DynamicObjectCollection entries = targetBill.getDynamicObjectCollection(targetField.substring(0, dot));
		// All fields of one entry land on its first row, which is created on first use.
		DynamicObject entry = entries.isEmpty() ? entries.addNew() : entries.get(0);
		entry.set(targetField.substring(dot + 1), value);
	}
}
