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

/**
 * 通用单据转换: a new target bill per source row. Each target field mapped by the scheme takes the value
 * of the first of its source fields that has one, or else the scheme's select value for it; a field
 * "entry.field" is set on the first row of that entry. The bill also records the scheme (collconfig), the
 * source bill type and id, and the app. Unless a mapping gives the number, a target bill is numbered after
 * its source row (billno-entryseq, then -subentryseq for a row of a sub entry); the source row is marked with
 * its bill type (billtype, the source entity).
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
		Map<String, String> fieldMappingMap = mappingService.getCollConfigMappingMap(configs).get(configId);
		Map<String, String> selectValueMappingMap = mappingService.getCollSelectValueMappingMap(configs).get(configId);
		BillTransferResult result = new BillTransferResult();
		for (DynamicObject srcBill : srcBills) {
			DynamicObject targetBill = BusinessDataServiceHelper.newDynamicObject(targetEntity);
			srcBill.set("billtype", config.getString("sourcebill.id"));
			targetBill.set("billno", srcBill.containsProperty("entryseq") ? srcBill.getString("billno") + "-" + srcBill.getString("entryseq")
					: srcBill.getString("billno"));
			if (srcBill.containsProperty("subentryseq")) {
				targetBill.set("billno", targetBill.getString("billno") + "-" + srcBill.getString("subentryseq"));
			}
			for (Map.Entry<String, String> mapping : fieldMappingMap.entrySet()) {
				Object value = getSrcValue(srcBill, mapping.getValue());
				if (value == null) {
					value = toValue(selectValueMappingMap.get(mapping.getKey()));
				}
				setTargetValue(targetBill, mapping.getKey(), value);
			}
			for (Map.Entry<String, String> selectValue : selectValueMappingMap.entrySet()) {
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
				DynamicObject period = PeriodHelper.getPeriodByDate(targetBill.getDate("bizdate"), context.getParam().getCostAccountId());
				targetBill.set("period", period == null ? null : period.getLong("id"));
			}
			result.getSrcAndTargetBillsMap().put(srcBill, targetBill);
			if (srcBill.containsProperty("entryId")) {
				result.getEntryIdAndSeqMap().put(srcBill.getLong("entryId"), srcBill.getInt("entryseq"));
			}
		}
		return result;
	}

	/** The value of the first of the comma separated source fields that has one. */
	private Object getSrcValue(DynamicObject srcBill, String srcFields) {
		for (String srcField : srcFields.split(",")) {
			Object value = CadEmptyUtils.isEmpty(srcField) ? null : srcBill.get(srcField.trim());
			if (value != null && !"".equals(value)) {
				return value;
			}
		}
		return null;
	}

	/** A select value as the field takes it: a number is an id or a quantity, anything else text. */
	private Object toValue(String selectValue) {
		if (CadEmptyUtils.isEmpty(selectValue)) {
			return null;
		}
		return selectValue.matches("-?\\d+") ? (Object) Long.valueOf(selectValue) : selectValue;
	}

	private void setTargetValue(DynamicObject targetBill, String targetField, Object value) {
		int dot = targetField.indexOf('.');
		if (dot < 0) {
			targetBill.set(targetField, value);
			return;
		}
		DynamicObjectCollection entries = targetBill.getDynamicObjectCollection(targetField.substring(0, dot));
		DynamicObject entry = entries.isEmpty() ? entries.addNew() : entries.get(0);
		entry.set(targetField.substring(dot + 1), value);
	}
}
