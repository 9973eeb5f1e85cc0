/*
 * Re-runs plan cost calculations recorded in sca_plancostcalclog, selected either by a date and
 * retry filter or by explicit ids. Both paths pass one QFilter to executeCalc. It loads the
 * matching log rows, groups them by bill type and passes them in batches to
 * PlanCostCalcHelper.planCostCalc, returning status and row count in a map.
 */
package kd.macc.cad.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.calc.PlanCostCalcHelper;
import kd.macc.cad.common.utils.TimeUtils;
import kd.macc.cad.mservice.api.PlanCostService;

public class PlanCostServiceImpl implements PlanCostService {

    private static final Integer BATCH_SIZE = 100;
    private static final Log logger = LogFactory.getLog(PlanCostServiceImpl.class);

    @Override
    public Map<String, Object> autoCalc(Set<Long> orgs) {
        // 查询昨日至今、状态不为01/02且重试次数小于5的计算记录
        LocalDateTime dateTime = LocalDateTime.of(LocalDate.now().minusDays(1),LocalTime.MIN);
        // The window starts at midnight of yesterday in the system time zone and ends at the day
        // end time TimeUtils gives for now; an empty org set applies no org filter.
        Date startTime = Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
        QFilter filter = new QFilter("syncdate",">=",startTime);
        filter.and("syncdate","<=", TimeUtils.getDayEndTime(new Date()));
        filter.and("status","not in", Sets.newHashSet("01","02"));
        filter.and("trytimes","<",5);
        if(!orgs.isEmpty()){
            filter.and("org","in",orgs);
        }
        return executeCalc(filter);
    }

    @Override
    public Map<String, Object> selCalc(Set<Long> ids) {
        // Selection by id skips the date, status and retry-count conditions used by autoCalc.
        QFilter filter = new QFilter("id","in",ids);
        return executeCalc(filter);
    }

    private Map<String,Object> executeCalc(QFilter filter){
        Map<String,Object> result = new HashMap<>();
        try {
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_plancostcalclog", "id,org,billtype," +
                            "accountcosttype.id as accountcosttype,plancosttype.id as plancosttype,orderentryid,releasedate"
                    , new QFilter[]{filter});

            logger.info("计划成本计算重新执行,当前执行时间==>{},获取此次查询范围 ==>{},本次查询条数==>{}",new Date(),filter,dynamicObjects.size());
            if(!dynamicObjects.isEmpty()){
                Map<String, List<DynamicObject>> map = new HashMap<>(20);
                // Grouping by billtype lets each group be calculated with its bill type as the
                // entity number.
                for(DynamicObject dynamicObject:dynamicObjects){
                    String key = dynamicObject.getString("billtype");
                    map.computeIfAbsent(key,r->new ArrayList<>()).add(dynamicObject);
                }
                for(Map.Entry<String, List<DynamicObject>> entry:map.entrySet()){
                    String entityNum = entry.getKey();
                    // Lists.partition splits each group into batches of BATCH_SIZE; for example,
                    // 250 rows give batches of 100, 100 and 50, each calculated in its own call.
                    List<List<DynamicObject>> partition = Lists.partition(entry.getValue(), BATCH_SIZE);
                    for(List<DynamicObject> list:partition){
                        PlanCostCalcHelper.planCostCalc(entityNum, list,false);
                    }
                }
            }
            result.put("status",true);
            result.put("count",dynamicObjects.size());
        }catch (Exception e){
            logger.error("计划成本计算重新执行失败：",e);
            result.put("status",false);
            result.put("count",0);
        }
        return result;
    }

}
