/*
 * Stand-in for the ERP host platform's ConvertServiceHelper: pushes source bills to a target entity in the
 * plainest form. Each selected source bill gives one target bill that takes the source's same-named fields
 * (those the target entity knows, or all when it knows none yet), entries row by row likewise, with new ids
 * and the bill status "A" (saved); the target bill is then saved by the "save" operation.
 */
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ConvertServiceHelper {
	public static ConvertOperationResult pushAndSave(PushArgs args) {
		ConvertOperationResult result = new ConvertOperationResult();
		String source = args.getSourceEntityNumber();
		String target = args.getTargetEntityNumber();
		DynamicObjectType targetType = MetadataServiceHelper.getDataEntityType(target);
		int failed = 0;
		for (ListSelectedRow row : args.getSelectedRows()) {
			DynamicObject src = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), source);
			String error;
			if (src == null) {
				error = "The " + source + " bill " + row.getPrimaryKeyValue() + " does not exist.";
			} else {
				DynamicObject bill = new DynamicObject(targetType);
				copy(src, bill);
				if (bill.containsProperty("billstatus")) {
					bill.set("billstatus", "A");
				}
				OperationResult saved = OperationServiceHelper.executeOperate("save", target, new DynamicObject[]{bill}, OperateOption.create());
				error = saved.isSuccess() ? null : saved.getMessage();
			}
			failed += error == null ? 0 : 1;
			result.getBillReports().add(new SourceBillReport(error));
		}
		if (failed > 0) {
			result.setMessage(failed + " of " + args.getSelectedRows().size() + " " + source + " bills could not be pushed to " + target + ". ");
		}
		return result;
	}

	/** Copies the fields of src that dst's type knows (all when it knows none), entries row by row, ids left out. */
	private static void copy(DynamicObject src, DynamicObject dst) {
		DynamicObjectType type = dst.getDataEntityType();
		boolean all = type.getProperties().isEmpty();
		src.values().forEach((name, v) -> {
			if ("id".equals(name) || !all && type.getProperty(name) == null) {
				return;
			}
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
				((DynamicObjectCollection) v).forEach(r -> copy(r, rows.addNew()));
			} else {
				dst.set(name, v);
			}
		});
	}
}
