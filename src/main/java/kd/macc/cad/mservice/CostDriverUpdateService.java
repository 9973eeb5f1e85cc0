/*
 * Runs as an upgrade step after the SQL scripts. It fills the element and subelement of cost
 * drivers allocated by cost object when both are empty, then puts either a success log or the
 * exception message into the upgrade result.
 */
package kd.macc.cad.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CostDriverUpdateService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(CostDriverUpdateService.class);
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try{
            // Starts with bounds 0 and 5000, and every later pass reuses these same bounds
            // unchanged.
            this.update(0,5000);
            logger.info("成本动因数据升级成功");
            result.setLog(ResManager.loadKDString("成本动因数据升级成功。","CostDriverUpdateService_0",
                    "macc-cad-mservice",new Object[0]));
        }catch (Exception e){
            logger.error("成本动因数据升级失败",e);
            // Any exception from loading or saving, on any pass of the recursion, ends up here and
            // marks the whole upgrade failed.
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
        }
        return result;
    }

    /**
     * 更新成本动因要素要素
     */
    private void update(int begainNum,int endNum){
        QFilter qFilter = new QFilter("allocclass","=","COSTOBJECT");
        // An empty value may be stored as null or as 0, so both forms are matched; the three
        // filters are combined with AND, so a row needs both fields empty.
        QFilter elementQf = new QFilter("element","is null",null).or(new QFilter("element","=",0L));
        QFilter subelementQf = new QFilter("subelement","is null",null).or(new QFilter("subelement","=",0L));
        DynamicObject[] cad_costdrivers = BusinessDataServiceHelper.load("cad_costdriver","element,subelement",
                new QFilter[]{qFilter,elementQf,subelementQf},null,begainNum,endNum);
        for(DynamicObject cad_costdriver :cad_costdrivers){
            // Every matched row gets the same two fixed ids.
            cad_costdriver.set("element",773173188837423104L);
            cad_costdriver.set("subelement",773176352911296512L);
        }
        SaveServiceHelper.save(cad_costdrivers);
        // A short page means no matching rows remain; a full page of 5000 triggers another pass.
        if(cad_costdrivers.length < 5000){
            return;
        }
        // Rows saved with an element no longer match the filter, so the same page is read again.
        update(begainNum,endNum);
    }
}
