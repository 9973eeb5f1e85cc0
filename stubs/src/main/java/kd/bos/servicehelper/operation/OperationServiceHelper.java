/*
 * Stand-in for the ERP host platform's OperationServiceHelper: runs a named operation over the in-memory
 * store, one data object at a time; an object that a check refuses is not stored or changed, and is reported
 * under its position in the data array. The operations:
 *   save           gives the object a new id where it has none and stores it; refused when another stored
 *                  object of the entity has the same non-empty "billno"
 *   submit         status A (or none) to B      audit      B to C      unaudit      C to A
 *                  (the status field is "billstatus", or "status" on an object that has only that)
 *   delete         removes the object; refused when its status is C (audited)
 *   enable         "enable" to "1"              disable    "enable" to "0"
 *   effect         "effectstatus" to "E"
 *   op_confirm     "allocstatus" 1 to 2 on an object that has it, else "bizstatus" to B
 *   op_unconfirm   "allocstatus" 2 to 1 on an object that has it, else "bizstatus" B to A
 * Any other operation fails as a whole with a message. The objects of an operation other than save are the
 * stored ones of the given ids (or of the given objects' ids), and the given objects get the same change.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.Query;
import kd.bos.store.Store;
import kd.bos.store.Values;

public class OperationServiceHelper {
	private static final List<String> OPERATIONS = Arrays.asList("save", "submit", "audit", "unaudit", "delete", "enable", "disable",
			"effect", "op_confirm", "op_unconfirm");

	/**
	 * The option is ignored in this stub, unlike the host, which reads operation variables from
	 * it.
	 */
	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		return run(operationKey, entityNumber, dataEntities, null);
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
		return run(operationKey, entityNumber, null, pks);
	}

	private static OperationResult run(String op, String entity, DynamicObject[] given, Object[] pks) {
		OperationResult result = new OperationResult();
		if (!OPERATIONS.contains(op)) {
			result.addErrorInfo(new OperateErrorInfo("Unknown operation \"" + op + "\" of " + entity + "."));
			result.setMessage(result.getAllErrorOrValidateInfo().get(0).getMessage());
			return result;
		}
		ValidateResult check = new ValidateResult();
		int size = given != null ? given.length : pks.length;
		for (int i = 0; i < size; i++) {
			DynamicObject obj = given != null ? given[i] : null;
			Object pk = obj != null ? obj.getPkValue() : pks[i];
			String error;
			if ("save".equals(op)) {
				error = save(entity, obj);
			} else {
				DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, entity);
				error = stored == null ? "The " + entity + " object " + pk + " does not exist." : apply(op, entity, stored, obj);
				obj = obj == null ? stored : obj;
			}
			if (obj != null) {
				result.getBillNos().put(String.valueOf(obj.getPkValue()), obj.getString(obj.containsProperty("billno") ? "billno" : "number"));
			}
			if (error == null) {
				result.getSuccessPkIds().add(obj.getPkValue());
			} else {
				check.addErrorInfo(new OperateErrorInfo(error));
				result.getValidateResult().addValidateError(check, i);
			}
		}
		List<String> messages = new ArrayList<>();
		result.getAllErrorOrValidateInfo().forEach(e -> messages.add(e.getMessage()));
		result.setMessage(String.join(" ", messages));
		return result;
	}

	private static String save(String entity, DynamicObject obj) {
		if (Values.toLong(obj.getPkValue()) == 0L) {
			obj.set("id", Store.get().newId());
		}
		String billNo = obj.getString("billno");
		if (billNo != null && !billNo.isEmpty()) {
			for (DynamicObject other : Query.objects(entity, new QFilter[]{new QFilter("billno", "=", billNo)}, null)) {
				if (!Values.same(other.getPkValue(), obj.getPkValue())) {
					return "The bill number " + billNo + " of " + entity + " already exists.";
				}
			}
		}
		Store.get().save(obj);
		return null;
	}

	/** Applies a status operation to the stored object (and the given one), or says why it cannot. */
	private static String apply(String op, String entity, DynamicObject stored, DynamicObject given) {
		String status = stored.containsProperty("billstatus") || !stored.containsProperty("status") ? "billstatus" : "status";
		String now = stored.getString(status) == null ? "" : stored.getString(status);
		boolean alloc = stored.containsProperty("allocstatus");
		String field;
		String from;
		String to;
		switch (op) {
			case "submit":
				field = status; from = now.isEmpty() ? "" : "A"; to = "B";
				break;
			case "audit":
				field = status; from = "B"; to = "C";
				break;
			case "unaudit":
				field = status; from = "C"; to = "A";
				break;
			case "enable":
			case "disable":
				field = "enable"; from = null; to = "enable".equals(op) ? "1" : "0";
				break;
			case "effect":
				field = "effectstatus"; from = null; to = "E";
				break;
			case "op_confirm":
				field = alloc ? "allocstatus" : "bizstatus"; from = alloc ? "1" : null; to = alloc ? "2" : "B";
				break;
			case "op_unconfirm":
				field = alloc ? "allocstatus" : "bizstatus"; from = alloc ? "2" : "B"; to = alloc ? "1" : "A";
				break;
			default:
				if ("C".equals(now)) {
					return "The " + entity + " object " + stored.getPkValue() + " is audited and cannot be deleted.";
				}
				Store.get().delete(entity, Collections.singleton(Values.toLong(stored.getPkValue())));
				return null;
		}
		String current = stored.getString(field) == null ? "" : stored.getString(field).trim();
		if (from != null && !from.equals(current)) {
			return "The " + entity + " object " + stored.getPkValue() + " has " + field + " \"" + current + "\", not \"" + from + "\": cannot " + op + ".";
		}
		stored.set(field, to);
		Store.get().save(stored);
		if (given != null) {
			given.set(field, to);
		}
		return null;
	}
}
