/*
 * Handles an organization root-reset event by moving cost configuration and the cost center tree
 * under the new root organization. The event's JSON variables supply the subscription id and
 * change record id for the returned report, and the old and new root ids from the view whose
 * viewid is "10". Preset cost collection plans are repointed to the new root. If a top-level cost
 * center exists, a new root cost center is built from the new organization's number and name, and
 * the former top-level rows are hung beneath it. Long numbers and full names are then rebuilt by
 * walking the tree one level at a time, and every cost center's level is raised by one.
 */
package kd.macc.cad.mservice.event;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.event.AbstractOrgChangeEventServicePlugin;
import kd.bos.org.model.OrgChangeCheckReport;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CadResertRoots extends AbstractOrgChangeEventServicePlugin {

    private  static final Log logger = LogFactory.getLog(CadResertRoots.class);

    /**
     * Every step runs inside one try block. A failure at any point, such as a missing
     * base_orgchange_resetroot object or a non-numeric id, is only logged, all later steps are
     * skipped, and the report is still returned with whatever ids were already set on it.
     */
    @Override
    protected OrgChangeCheckReport handleEventAndReturnCheckReport(KDBizEvent evt) {
        OrgChangeCheckReport orgChangeCheckReport = new OrgChangeCheckReport();
        try {
            String variableStr = evt.getVariables();
            logger.info("重置跟组织返回参数==>{}",variableStr);
            JSONObject variables = (JSONObject) SerializationUtils.fromJsonString(variableStr, JSONObject.class);
            Object subscriptionId = variables.get("subscription_id");
            // The subscription id is optional, so the report's event id is left unset when it is
            // absent.
            if (Objects.nonNull(subscriptionId)) {
                orgChangeCheckReport.setEventId(Long.valueOf(subscriptionId.toString()));
            }
            JSONObject operationParams = variables.getJSONObject("base_orgchange_resetroot");

            String changeRecordId = operationParams.getString("changerecordid");
            orgChangeCheckReport.setChangeRecordId(Long.valueOf(changeRecordId));

            JSONArray synviewsJs = operationParams.getJSONArray("synviews");
            String oldrootid = "";
            String newrootid = "";
            // When several entries carry viewid "10", the last one wins. When none does, both ids
            // stay empty, the plan update is skipped, and Long.valueOf in the org lookup below
            // throws on the empty id, which ends the handler through the catch.
            for (int index = 0; index < synviewsJs.size(); index++) {
                JSONObject obj = synviewsJs.getJSONObject(index);
                String viewId = obj.getString("viewid");
                if ("10".equals(viewId)) {
                    oldrootid = obj.getString("oldrootid");
                    newrootid = obj.getString("newrootid");
                }
            }
            logger.info("重置跟组织，原组织id==>{},新组织id==>{}",oldrootid,newrootid);
            if (!CadEmptyUtils.isEmpty(oldrootid) && !CadEmptyUtils.isEmpty(newrootid)) {
                // Equal ids mean the root did not actually change, so the preset plans are left as
                // they are.
                if (!oldrootid.equals(newrootid)){
                    logger.info("重置跟组织-成本归集配置-开始");
                    String updateSql = "update t_cad_costconfigplan set forgid=%s where fpreset = '1'";
                    DB.execute(DBRoute.of("cal"), String.format(updateSql,Long.valueOf(newrootid)));
                    logger.info("重置跟组织-成本归集配置-结束");

                }
            }
            // Reads the new root organization's number and name. If no row matches, the map stays
            // empty and the new cost center gets null number, name and long number.
            String querySql = "select fid,fnumber,fname from t_org_org where fid ="+Long.valueOf(newrootid);
            Map<String,String> numberMap = new HashMap<>();
             DB.query(DBRoute.basedata,querySql,
                rh ->{
                    while (rh.next()){
                        numberMap.put("fid",rh.getString("fid"));
                        numberMap.put("fnumber",rh.getString("fnumber"));
                        numberMap.put("fname",rh.getString("fname"));
                    }
                     return null;
                });
            // An existing top-level cost center serves only as the source of the org duty for the
            // new root. Without one, the cost center tree is not touched at all.
            QFilter filter = new QFilter("parent", "=", 0);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_costcenter", "orgduty", filter.toArray());
            if (dynamicObject != null){
                DynamicObject dynamicObjectNew = BusinessDataServiceHelper.newDynamicObject("bos_costcenter");
                dynamicObjectNew.set("id",Long.valueOf(newrootid));
                dynamicObjectNew.set("orgduty",dynamicObject.getLong("orgduty.masterid"));
                dynamicObjectNew.set("number",numberMap.get("fnumber"));
                dynamicObjectNew.set("name",numberMap.get("fname"));
                dynamicObjectNew.set("parent",0);
                dynamicObjectNew.set("enable",'1');
                dynamicObjectNew.set("masterid",Long.valueOf(newrootid));
                dynamicObjectNew.set("status","C");
                dynamicObjectNew.set("longnumber",numberMap.get("fnumber"));
                dynamicObjectNew.set("isleaf",'0');
                dynamicObjectNew.set("creator", RequestContext.getOrCreate().getCurrUserId());
                dynamicObjectNew.set("modifier", RequestContext.getOrCreate().getCurrUserId());

                // 表级别更新
                String updateSql = "update t_bas_costcenter set fparentid=%s,faccountorgid =%s where fparentid =0 ";
                logger.info("重置跟组织-成本中心-更新旧组织开始");
                // This update runs before the save, so only the former top-level rows (parent 0)
                // are moved under the new root, and their accounting org is set to it as well. If
                // the new root were saved first, it would match this filter and be made its own
                // parent.
                DB.execute(new DBRoute("sys"),String.format(updateSql,Long.valueOf(newrootid),Long.valueOf(newrootid)));
                logger.info("重置跟组织-成本中心-更新旧组织结束");
                //save操作
                SaveServiceHelper.save(new DynamicObject[] {dynamicObjectNew});
                // By now the only parent-0 row is the root just saved, so each former tree has its
                // long number and full name rebuilt with the new root's number and name as the
                // prefix.
                logger.info("重置跟组织-成本中心-更新长编码开始");
                //更新长编码
                updateCostCenterLongNumber();
                logger.info("重置跟组织-成本中心-更新长编码结束");
                //更新层级
                logger.info("重置跟组织-成本中心-更新级次开始");
                // Loads every cost center with no filter, including the new root, and adds one to
                // each level to account for the extra top level. The whole array is then written
                // back in a single update.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_costcenter", "id,level", null);
                for (DynamicObject object : dynamicObjects) {
                    object.set("level", object.getInt("level") + 1);
                }
                SaveServiceHelper.update(dynamicObjects);
                logger.info("重置跟组织-成本中心-更新级次结束");

            }

        }catch (Exception e){
            logger.error(e.getMessage());
        }
        return orgChangeCheckReport;
    }

    /**
     * Seeds the long number and full name maps from the top-level cost centers, using each root's
     * own number and name unchanged. It then fills in the descendants through queryChildData and
     * saves both fields for every id collected.
     */
    private void updateCostCenterLongNumber(){
        QFilter qFilter = new QFilter("parent", "=", 0L);
        DataSet updateDataSet = QueryServiceHelper.queryDataSet("queryCostCenter",
            "bos_costcenter", "id,parent,number,name", qFilter.toArray(), null);

        Map<Long, String> longNumberMap = new HashMap<>(256);
        Map<Long, String> fullNameMap = new HashMap<>(256);

        Set<Long> rootParentIds = new HashSet<>(16);
        for (Row row : updateDataSet) {
            Long id = row.getLong("id");
            String number = row.getString("number");
            String name = row.getString("name");

            longNumberMap.put(id, number);
            fullNameMap.put(id, name);
            rootParentIds.add(id);
        }
        String longNumberDLM = getLongNumberDML();

        // The maps are filled in place, so after this call they hold entries for every cost center
        // reachable from the roots.
        queryChildData(rootParentIds, longNumberMap, fullNameMap, longNumberDLM);

        // Nothing is saved when no top-level cost center exists. Otherwise the rows are loaded by
        // the collected ids, and each gets the long number and full name from the maps.
        if (longNumberMap.size() > 0) {
            QFilter idQFilter = new QFilter("id", "in", longNumberMap.keySet());
            DynamicObject[] costCenterBills = BusinessDataServiceHelper.load("bos_costcenter", "id,longnumber,fullname",
                idQFilter.toArray());

            for (DynamicObject costCenter : costCenterBills) {
                long costCenterId = costCenter.getLong("id");
                costCenter.set("longnumber", longNumberMap.get(costCenterId));
                costCenter.set("fullname", fullNameMap.get(costCenterId));
            }

            SaveServiceHelper.update(costCenterBills);

        }
    }

    /**
     * Returns the long-number delimiter of the first parent-type property on bos_costcenter. It
     * falls back to "." when the metadata or its properties are missing, or when no such property
     * exists.
     */
    public static   String getLongNumberDML() {
        final String VALUE = ".";
        String longNumberDLM = VALUE;

        IDataEntityType costCenterEntityType = EntityMetadataCache.getDataEntityType("bos_costcenter");
        if (costCenterEntityType != null && costCenterEntityType.getProperties() != null) {
            for (IDataEntityProperty dymProperty : costCenterEntityType.getProperties()) {
                if (dymProperty instanceof ParentBasedataProp) {
                    longNumberDLM = ((ParentBasedataProp) dymProperty).getLongNumberDLM();
                    break;
                }
            }
        }

        return longNumberDLM;
    }

    /**
     * Handles one tree level per call: it queries the children of parentIds, builds their values
     * from the parents' entries in the maps, and recurses with those children as the next parents.
     * Every parent id comes from the previous level's map entries, so a parent lookup always finds
     * a value.
     */
    private void queryChildData(Set<Long> parentIds, Map<Long, String> longNumberMap, Map<Long, String> fullNameMap,
                                String longNumberDLM) {

        QFilter parentFilter = new QFilter("parent", "in", parentIds);
        DataSet levelDataSet = QueryServiceHelper.queryDataSet("queryCostCenter",
            "bos_costcenter", "id,parent,number,name", parentFilter.toArray(), null);
        // An empty level ends the recursion.
        if (levelDataSet == null || levelDataSet.isEmpty()) {
            return;
        }

        Set<Long> currentParentIds = new HashSet<>(16);

        String longNumberFormat = "%s" + longNumberDLM + "%s";
        for (Row row : levelDataSet) {
            long parentId = row.getLong("parent");
            Long id = row.getLong("id");
            String number = row.getString("number");
            String name = row.getString("name");

            String parentNumber = longNumberMap.get(parentId);
            String parentName = fullNameMap.get(parentId);

            // For example, with the "." delimiter, parent long number "R.A" and child number "B",
            // this gives "R.A.B"; full names are joined the same way.
            String longNumber = String.format(longNumberFormat, parentNumber, number);
            String fullName = String.format(longNumberFormat, parentName, name);

            longNumberMap.put(id, longNumber);
            fullNameMap.put(id, fullName);

            currentParentIds.add(id);
        }

        queryChildData(currentParentIds, longNumberMap, fullNameMap, longNumberDLM);
    }

}
