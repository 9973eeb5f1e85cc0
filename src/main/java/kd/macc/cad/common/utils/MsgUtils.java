package kd.macc.cad.common.utils;

import java.util.Map;

/**
 * Writes the message of a service call into the result map it returns to the caller.
 */
public final class MsgUtils {

	private MsgUtils() {
	}

	/**
	 * Puts a message into a result map: its kind under "type" ("success", "tip", "error", "mutex", ...)
	 * and its text under "msg". A later message replaces an earlier one.
	 *
	 * @param type      消息类型
	 * @param msg       消息内容
	 * @param resultMap 返回结果
	 */
	public static void putMsg2Map(String type, String msg, Map<String, String> resultMap) {
		// The map must be mutable; both keys are overwritten on every call.
		resultMap.put("type", type);
		resultMap.put("msg", msg);
	}
}
