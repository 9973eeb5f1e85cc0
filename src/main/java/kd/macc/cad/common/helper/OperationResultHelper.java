package kd.macc.cad.common.helper;

import java.util.StringJoiner;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Turns the result of an operation into a message for the user.
 */
public class OperationResultHelper {

	/**
	 * The messages of all errors and failed checks of an operation, one per line, or the result's own
	 * message when it names none.
	 *
	 * @param result 操作结果
	 * @return 错误信息
	 */
	public static String errorMsgHandle(OperationResult result) {
		StringJoiner msg = new StringJoiner("\n");
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			msg.add(info.getMessage());
		}
		// An empty joiner means no error or check gave a message, so the result's own message is
		// shown instead.
		return msg.length() == 0 ? result.getMessage() : msg.toString();
	}
}
