/*
 * Records cost-roll change entries for resource rate records. A resource rate names no single
 * material, so the affected materials are worked out by joining rates to routers that use the same
 * resource, then to router settings of type A in the rate's cost type, then to materials that do
 * not use auxiliary properties. Each resource rate then yields one change record per matched
 * material. The lookup builds a map from bill number to material ids, and getListByKey supplies
 * the resource ids for the router query without using up the rate data set.
 */
package kd.macc.cad.mservice.calcdatachange.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.calcdatachange.AbstractBaseCalcDataChangeService;

/**
 * ClassName: ResourceRateDataChangeServiceImpl
 * Description: 资源分配率基础资料的变更数据记录服务实现类
 */
public class ResourceRateDataChangeServiceImpl extends AbstractBaseCalcDataChangeService {
    /**
     * Used only to log the resolved material map and any lookup failure.
     */
    private static final Log logger = LogFactory.getLog(ResourceRateDataChangeServiceImpl.class);

    @Override
    public List<String> getPropertiesByEntity(String entityName) {
        // Only billno and material are added, because handleDiffValues writes just the source bill
        // number.
        List<String> propertyList = super.getPropertiesByEntity(entityName);
        propertyList.add("billno");
        propertyList.add("material");
        return propertyList;
    }

    @Override
    public int saveChangedDatasBySource(String entityName, List<Object> pks, String opKey) {
        // Out-of-scope entity or operation throws before any query runs.
        if (!checkDataValid(entityName, opKey)) {
            throw new KDBizException(String.format(ResManager.loadKDString("基础资料“%1$s”或操作“%2$s”不属于卷算变更记录范围，请检查。",
                    "ResourceRateDataChangeServiceImpl_1", "macc-cad-mservice", new Object[0]),
                    entityName, opKey));
        }
        DynamicObject[] datas = this.getDynamicObjectsByPks(entityName, pks);
        List<DynamicObject> calcChangedDatas = new ArrayList<>(datas.length);
        Date time = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        // Collects the loaded record ids so the material lookup can run as one query over the
        // whole batch.
        Set<Object> ids = new HashSet<>(datas.length);
        for (DynamicObject data : datas) {
            ids.add(data.getLong("id"));
        }
        // The cost type of the first loaded record is used for the whole batch, so all given keys
        // are expected to share one cost type.
        Map<String, Set<Long>> resMatMap = this.getResourceRelatedMatIds(ids, datas[0].getLong("costtype.id"));
        for (DynamicObject data : datas) {
            String billNo = data.getString("billno");
            // A rate whose bill number found no material gets no change record. For example,
            // {R1=[100,200]} gives two change records for R1 and none for the other rates.
            if (resMatMap.containsKey(billNo)) {
                for (Long matId : resMatMap.get(billNo)) {
                    calcChangedDatas.add(this.createNewChangedData(data, opKey, time, userId, matId));
                }
            }
        }
        // 批量保存到单据中
        if (!CadEmptyUtils.isEmpty(calcChangedDatas)) {
            // The count can exceed the number of source records, because one rate can fan out to
            // several materials.
            return SaveServiceHelper.save(calcChangedDatas.toArray(new DynamicObject[]{})).length;
        }
        return 0;
    }

    /**
     * 获取资源分配率所关联的物料id
     *
     * @param ids        资源分配率id集合
     * @param costTypeId 成本类型id
     * @return 资源分配率所关联的物料信息集合，key=单据编号，value=物料id集合
     */
    public Map<String, Set<Long>> getResourceRelatedMatIds(Set<Object> ids, Long costTypeId) {
        // The map stays empty when ids is null or empty, and also when the lookup fails.
        Map<String, Set<Long>> resultMap = new HashMap<>(16);
        // One cost-type filter is shared by the resource rate query and the router setting query.
        QFilter costTypeFilter = new QFilter("costtype", QCP.equals, costTypeId);
        if (null != ids && ids.size() > 0) {
            QFilter idFilter = new QFilter("id", QCP.in, ids);
            DataSet resRates = null;
            DataSet routers = null;
            DataSet routerSettings = null;
            DataSet materialsByNotUseAuxpty = null;
            try {
                // 资源分配率信息
                resRates = QueryServiceHelper.queryDataSet("BaseCalcDataChangedHelper#cad_resourcerate", "cad_resourcerate",
                        "billno,resource", new QFilter[]{costTypeFilter, idFilter}, null);
                // 获取工艺路线中，包含了指定资源分配率中资源的行
                QFilter routerFilter = new QFilter("processentry.actentryentity.actresource", QCP.in,
                        this.getListByKey(resRates, "resource"));
                // Each row pairs a router id with one activity resource, so a router that uses a
                // resource in several activities gives several rows.
                routers = QueryServiceHelper.queryDataSet("BaseCalcDataChangedHelper#cad_router", "cad_router",
                        "id as routerid,processentry.actentryentity.actresource as resource",
                        new QFilter[]{routerFilter}, null);
                // 获取指定成本类型下、路线类型为A的工艺路线设置
                QFilter typeFilter = new QFilter("routertype", QCP.equals, "A");
                // Only type A router settings in the same cost type are considered, matching the
                // router setting service that records only type A settings.
                routerSettings = QueryServiceHelper.queryDataSet("BaseCalcDataChangedHelper#cad_routersetting",
                        "cad_routersetting", "router,materialentry.material as material",
                        new QFilter[]{costTypeFilter, typeFilter}, null);
                // 获取不启用辅助属性的物料信息
                QFilter mauxptyFilter = new QFilter("isuseauxpty", QCP.equals, "0");
                // Uses the material's master id as the join key, which matches the master id form
                // used elsewhere for material keys.
                materialsByNotUseAuxpty = QueryServiceHelper.queryDataSet("BaseCalcDataChangedHelper#bd_material",
                        "bd_material", "masterid as materialid", new QFilter[]{mauxptyFilter}, null);
                // Rates inner-join routers on resource. The result left-joins router settings on
                // router id, and the filter drops rows with no matched setting or an empty
                // material. The remaining rows inner-join materials without auxiliary properties.
                // Example: rate R1 has resource X, router 10 uses X, and router 10's type A
                // setting lists materials 100 and 200; if 200 uses auxiliary properties, the
                // result is {R1=[100]}.
                resRates = resRates.join(routers, JoinType.INNER).on("resource", "resource").select(
                        new String[]{"billno", "routerid"}).finish().join(routerSettings, JoinType.LEFT).on(
                        "routerid", "router").select(new String[]{"billno", "material"}).finish().filter(
                        "material<>0 and material is not null").join(materialsByNotUseAuxpty, JoinType.INNER)
                        .on("material", "materialid").select(new String[]{"billno", "material"}).finish();
                while (resRates.hasNext()) {
                    Row row = resRates.next();
                    // Rows are grouped by bill number, and the set removes materials repeated
                    // through several routers or settings.
                    Set<Long> matIds = resultMap.computeIfAbsent(row.getString("billno"), s -> new HashSet<>());
                    if (null != row.getLong("material")) {
                        matIds.add(row.getLong("material"));
                    }
                }
                logger.info("资源关联的物料：" + resultMap);
            } catch (Exception e) {
                // Failures are logged and not rethrown, so the caller receives whatever the map
                // held at that point and saves fewer or no change records.
                logger.error("查询资源关联的物料失败，失败原因：" + e.getMessage());
            } finally {
                // Each data set is closed if it was created, whether or not the query succeeded.
                if (null != resRates) {
                    resRates.close();
                }
                if (null != routers) {
                    routers.close();
                }
                if (null != routerSettings) {
                    routerSettings.close();
                }
                if (null != materialsByNotUseAuxpty) {
                    materialsByNotUseAuxpty.close();
                }
            }
        }
        return resultMap;
    }

    /**
     * 获取数据集中指定name的值，并放入到List后返回
     *
     * @param ds      数据集
     * @param keyName key名称
     * @return List
     */
    private List<Object> getListByKey(DataSet ds, String keyName) {
        List<Object> result = new ArrayList<>(16);
        // Iterates a copy, so the rate data set is still unconsumed for the later join.
        DataSet temp = ds.copy();
        Throwable error = null;
        try {
            while (temp.hasNext()) {
                Row row = temp.next();
                result.add(row.get(keyName));
            }
        } catch (Throwable thrown) {
            // Remembers the primary failure so that a failure while closing the copy is attached
            // as suppressed and does not replace it.
            error = thrown;
            throw thrown;
        } finally {
            if (temp != null) {
                if (error != null) {
                    try {
                        temp.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    temp.close();
                }
            }
        }
        // The list keeps duplicates and nulls in row order, and is empty when the data set has no
        // rows.
        return result;
    }


    /**
     * Only the source bill number is copied, because each change record's material is supplied
     * through the lookup, not read from the rate.
     */
    @Override
    public void handleDiffValues(DynamicObject source, DynamicObject target) {
        // 基础资料-变更数据记录实体的字段赋值
        target.set("srcbillno", source.getString("billno"));
    }
}
