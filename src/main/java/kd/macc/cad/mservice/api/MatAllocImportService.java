package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

/**
 * Imports material allocation from work-in-process manufacturing order entries.
 */
public interface MatAllocImportService {

	/**
	 * Takes only the order entry ids and an operate option, with no org or cost account.
	 */
	Map<String, String> importByWIP(List<Long> mftorderentryids, OperateOption option);
}
