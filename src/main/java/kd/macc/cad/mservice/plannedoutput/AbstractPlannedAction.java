/*
 * Base class for the planned-output collection steps: it holds the shared PlannedContext, runs the
 * subclass's doExecute only while the context allows it to continue, and supplies helpers that the
 * steps use. getInnerSys reads cad_sysparam rows to decide which document ranges apply to which
 * cost centers, falling back from cost-center rows to the accounting-org row, and it also copies
 * each cost center's range string into the collect report. refreshProgress updates the cached
 * progress entry and then writes the percentage and elapsed seconds onto the t_cad_colreport row.
 * setContext must be called before execute or any helper other than getProgress, since they all
 * read the context.
 */
package kd.macc.cad.mservice.plannedoutput;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description: 抽象计算行为接口实现
 *
 */
public abstract class AbstractPlannedAction implements IPlannedAction {

    // 计算上下文
    private PlannedContext plannedContext;

    /**
     * 执行
     */
    protected abstract void doExecute();

    @Override
    public void execute() {
        // Skips the step once an earlier step has marked the context as not to continue, so each
        // subclass only implements doExecute.
        if (plannedContext.isContinueExecute()) {
            doExecute();
        }
    }

    /**
     * 获取计算上下文
     * @return
     */
    public PlannedContext getPlannedContext() {
        return this.plannedContext;
    }

    /**
     * 设置计算上下文
     * @param plannedContext
     */
    @Override
    public void setContext(PlannedContext plannedContext) {
        this.plannedContext = plannedContext;
    }

    /**
     * 获取内部系统的计划产量单据对应的成本对象
     *
     * @param accountOrg
     *            核算组织
     * @param costCenters
     *            成本中心
     * @param appNum
     *            应用编码
     * @return 已配置计划产量归集范围的成本中心对应的归集范围及单据范围的数据 key为单据类型即范围，value为对应的成本中心列表
     */
    protected Map<String, List<Long>> getInnerSys(Long accountOrg, List<Long> costCenters, String appNum) {
        // Works on a copy because cost centers that have their own parameter row are removed from
        // it below; whatever remains falls back to the org-level row, and the caller's list is
        // left as is.
        List<Long> costCentersCopy = Lists.newArrayList(costCenters);
        Map<String, List<Long>> billCostCentersMap = Maps.newHashMapWithExpectedSize(8);
        Map<Long, String> ccRangeMap = Maps.newHashMapWithExpectedSize(8);
        List<QFilter> filters = new ArrayList<>();
        QFilter orgQf = new QFilter("accountorg", "=", accountOrg);
        // The org and cost-center filters are added only when present, so a null org or an empty
        // list widens the query to every row for the app.
        if(!CadEmptyUtils.isEmpty(accountOrg)){
            filters.add(orgQf);
        }
        if(!CadEmptyUtils.isEmpty(costCentersCopy)){
            filters.add(new QFilter("costcenter", "in", costCentersCopy));
        }
        filters.add(new QFilter("appnum", "=", appNum));

        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam",
            "costcenter,plancollecttype,plancollectrange", filters.toArray(new QFilter[0]));
        filters.clear();
        filters.add(orgQf);
        filters.add(new QFilter("appnum", "=", appNum));
        // Cost center 0 selects the accounting-org level parameter row that serves as the
        // fallback.
        filters.add(new QFilter("costcenter", "=", 0L));
        DynamicObject orgSysParam = QueryServiceHelper.queryOne("cad_sysparam",
            "costcenter,plancollecttype,plancollectrange", filters.toArray(new QFilter[0]));
        // 以成本中心参数找对应的成本中心，如果找不到，再找核算组织级的参数
        if (sysParams != null && sysParams.size() > 0) {
            for (DynamicObject sysParam : sysParams) {
                String planCollectRange = sysParam.getString("plancollectrange");
                long costCenter = sysParam.getLong("costcenter");
                if (StringUtils.isNotBlank(planCollectRange)) {
                    ccRangeMap.put(costCenter, planCollectRange);
                    // 固定值多选 以,分隔
                    String[] ranges = planCollectRange.split(",");
                    for (String range : ranges) {
                        // A comma-separated range puts one cost center under several keys, e.g.
                        // range "A,B" for cost center 10 gives {A=[10], B=[10]}.
                        billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>()).add(costCenter);
                    }
                    costCentersCopy.remove(Long.valueOf(costCenter));
                }else{
                    // A blank range is still recorded, and the cost center is filed under that
                    // blank value as key, so it counts as configured and gets no org-level
                    // fallback.
                    ccRangeMap.put(costCenter,planCollectRange);
                    billCostCentersMap.computeIfAbsent(planCollectRange, cc -> new ArrayList<>()).add(costCenter);
                    costCentersCopy.remove(Long.valueOf(costCenter));
                }
            }
            // Only cost centers without a row of their own reach this point, and they all share
            // the org row's ranges.
            if (!costCentersCopy.isEmpty() && orgSysParam != null) {
                String planCollectRange = orgSysParam.getString("plancollectrange");
                if (StringUtils.isNotBlank(planCollectRange)) {
                    String[] ranges = planCollectRange.split(",");
                    for (String range : ranges) {
                        billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>()).addAll(costCentersCopy);
                    }
                    for(Long costCenter:costCentersCopy){
                        ccRangeMap.put(costCenter,planCollectRange);
                    }
                }else{
                    for(Long costCenter:costCentersCopy){
                        ccRangeMap.put(costCenter,planCollectRange);
                    }
                }
            }
        } else {
            // With no cost-center rows, every requested cost center takes the org row; the result
            // stays empty if there is no org row or the list is empty.
            if (!costCentersCopy.isEmpty() && orgSysParam != null) {
                String planCollectRange = orgSysParam.getString("plancollectrange");
                if (StringUtils.isNotBlank(planCollectRange)) {
                    String[] ranges = planCollectRange.split(",");
                    for (String range : ranges) {
                        billCostCentersMap.computeIfAbsent(range, cc -> new ArrayList<>()).addAll(costCentersCopy);
                    }
                    for(Long costCenter:costCentersCopy) {
                        ccRangeMap.put(costCenter,planCollectRange);
                    }
                }else{
                    // Unlike the branch above, a blank org range here files the cost centers under
                    // the blank key.
                    billCostCentersMap.computeIfAbsent(planCollectRange, cc -> new ArrayList<>()).addAll(costCentersCopy);
                    for(Long costCenter:costCentersCopy) {
                        ccRangeMap.put(costCenter,planCollectRange);
                    }
                }
            }
        }
        // Merges into the report's map, so entries from earlier calls for other orgs are kept and
        // a repeated cost center is overwritten.
        getPlannedContext().getCollectReport().getCcRangeMap().putAll(ccRangeMap);
        return billCostCentersMap;
    }

    /**
     * Updates the cached progress entry for this run and then pushes the percentage to the report
     * row; isAddNum true adds nowComplete to the stored count, false replaces it, and nowComplete
     * -1 marks completion.
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
        PlannedContext plannedContext = this.getPlannedContext();
        String progressId = plannedContext.getPlannedArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        // Without a cached entry for this id no progress is tracked, so neither the cache nor the
        // report row is touched.
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // The total is overwritten only when CadEmptyUtils does not treat it as empty; otherwise
        // the stored total stays.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "AbstractPlannedAction_0", "macc-cad-mservice"));
        paramDto.setDurationTimes(0);
        // 如果是-1,就说明已经是完成状态
        if (nowComplete == -1) {
            // Runs after the total is set, so -1 picks up the newest total; e.g. total 8 gives
            // complete 8 and 100 percent.
            paramDto.setComplete(paramDto.getTotal());
        }
        // 刷新跟新进度
        ProgressHelper.setProgressParam(progressId, paramDto);

        // Must follow setProgressParam, because the percentage is read back from the cache.
        setReportPressAndDur(progressId);
    }

    private void setReportPressAndDur(String progressId) {
        int progress = getProgress(progressId);
        Long id = getPlannedContext().getCollectReport().getId();
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_colreport", "coldate", qFilter.toArray());
        String duration = "";
        if (dynamicObject != null) {
            Date coldate = dynamicObject.getDate("coldate");
            if (coldate != null) {
                // Seconds since the report's collection date; any positive time under one second
                // is raised to 1, so a fresh run does not show 0.
                double time = (double) (System.currentTimeMillis() - coldate.getTime()) / 1000;
                if (0 < time && time < 1) {
                    time = 1;
                }
                // The cast truncates, so 2.5 seconds is stored as "2"; without a report row or a
                // date, duration stays empty and only the progress column is updated.
                duration = String.valueOf((int)time);
            }
        }

        // A new transaction lets the progress update commit on its own, apart from any transaction
        // the collection is running in.
        try (TXHandle handle = TX.requiresNew()) {
            DB.execute(DBRoute.of("cal"), "update t_cad_colreport set "
                    + "fprogress" + "=" + progress
                    + (duration.isEmpty() ? "" : "," + "fduration" + "=" + duration)
                    + " where fid =" + id);
        }
    }

    /**
     * 获取进度
     *
     * @param progressId
     * @return int
     */
    public int getProgress(String progressId) {
        // Returns 0 rather than dividing when there is no id, no cached entry, or an empty total
        // or count.
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(progressId)){
            return 0;
        }else{
            ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
            if (paramDto == null) {
                return 0;
            } else if (CadEmptyUtils.isEmpty(paramDto.getTotal()) || CadEmptyUtils.isEmpty(paramDto.getComplete())) {
                return 0;
            } else {
                // Integer percent, truncated: 3 complete of 7 gives 42.
                return (int) ((double) paramDto.getComplete() / paramDto.getTotal() * 100);
            }
        }
    }

}
