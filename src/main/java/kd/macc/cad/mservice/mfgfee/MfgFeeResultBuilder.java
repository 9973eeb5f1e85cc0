package kd.macc.cad.mservice.mfgfee;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.utils.MsgUtils;

/**
 *
 * 构建引入结果类
 */
public class MfgFeeResultBuilder {

	private final MfgFeeContext mfgFeeContext;

	/**
	 * 构建引入结果入参为上下文
	 * @param mfgFeeContext 上下文
	 */
	public MfgFeeResultBuilder(MfgFeeContext mfgFeeContext) {
		this.mfgFeeContext = mfgFeeContext;
	}

	/**
	 * 构建引入结果: "success" with the numbers of bills added and deleted, or "tip" when the report holds
	 * source rows that could not be collected, whose reasons follow; "successQty" is the number of bills
	 * added and deleted.
	 * @return 引入结果
	 */
	public Map<String, String> buildResult() {
		Map<String, String> resultInfo = new HashMap<>(4);
		int addNum = mfgFeeContext.getAddNum();
		int delNum = mfgFeeContext.getDelNum();
		StringBuilder msg = new StringBuilder();
		// With 2 added and 1 deleted the message is "引入成功。新增2条。删除1条。" and successQty is "3"; when
		// both are zero it is the all-collected message.
		if (addNum + delNum <= 0) {
			msg.append(ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "MfgFeeResultBuilder_0", "macc-cad-mservice"));
		} else {
			msg.append(String.format(ResManager.loadKDString("引入成功。新增%1$s条。删除%2$s条。", "MfgFeeResultBuilder_1", "macc-cad-mservice"),
					addNum, delNum));
		}
		Map<String, String> errorMsgMap = mfgFeeContext.getReport().getErrorMsgMap();
		if (errorMsgMap.isEmpty()) {
			MsgUtils.putMsg2Map("success", msg.toString(), resultInfo);
		} else {
			// Any error changes the type from success to tip. The count text stays at the front,
			// and each source row follows as key, space, reason and "; ".
			msg.append(String.format(ResManager.loadKDString("%s行源单未引入：", "MfgFeeResultBuilder_2", "macc-cad-mservice"), errorMsgMap.size()));
			errorMsgMap.forEach((key, error) -> msg.append(key).append(' ').append(error).append("; "));
			MsgUtils.putMsg2Map("tip", msg.toString(), resultInfo);
		}
		resultInfo.put("successQty", String.valueOf(addNum + delNum));
		return resultInfo;
	}
}
