/*
 * Exposes BOM and routing synchronization as a service. Each call, with its use organization,
 * manufacturing organizations and progress id, goes unchanged to a static import helper, and the
 * helper's message map is returned as is.
 */
package kd.macc.cad.mservice;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.helper.CostBomImportHelper;
import kd.macc.cad.common.helper.CostRouterImportHelper;
import kd.macc.cad.mservice.api.CadBomRouteSyncService;

public class CadBomRouteSyncServiceImpl implements CadBomRouteSyncService {

    @Override
    public Map<String, String> doSyncBom(Long useOrgId, List<Long> manuOrgIds, String progressId) {
        return CostBomImportHelper.syncBom(useOrgId,manuOrgIds,progressId);
    }

    @Override
    public Map<String, String> doSyncRoute(Long useOrgId, List<Long> manuOrgIds, String progressId) {
        return CostRouterImportHelper.syncRoute(useOrgId,manuOrgIds,progressId);
    }
}
