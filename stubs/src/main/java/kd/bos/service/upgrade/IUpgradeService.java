/* Stand-in for the ERP host platform's upgrade plug-in interface. */
package kd.bos.service.upgrade;

public interface IUpgradeService {
	UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
