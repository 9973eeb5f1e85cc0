/*
 * Event service handler whose source is a JSON array of {type, json} entries. Each entry's json
 * text is parsed to an object. Entries whose type equals the calc-settle task value start that
 * task by id. The event id is always returned, also when the source is empty.
 */
package kd.macc.cad.mservice.event;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.settle.CalcSettleEngine;
import kd.macc.cad.common.enums.CadCommonEventEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CadCommonBusEvent implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(CadCommonBusEvent.class);

    @Override
    public Object handleEvent(KDBizEvent e) {
        String jsonSource = e.getSource();
        logger.info("接收工单关闭事件参数：" +jsonSource);
        if (StringUtils.isEmpty(jsonSource)) {
            return e.getEventId();
        }
        // Entries are handled in array order; any type other than the calc-settle value is
        // skipped.
        JSONArray custparamJs = JSONArray.fromObject(jsonSource);
        for (int index = 0; index < custparamJs.size(); index++) {
            JSONObject obj = custparamJs.getJSONObject(index);
            String type = obj.getString("type");
            String json = obj.getString("json");
            JSONObject paramObj = null;
            // An empty json string leaves paramObj null, and calcSettleTaskExec then returns
            // without doing anything.
            if (!StringUtils.isEmpty(json)) {
                paramObj = JSONObject.fromObject(json);
            }
            if (CadCommonEventEnum.CALC_SETTLE_TASK_EXEC.getValue().equals(type)) {
                //月结任务执行
                calcSettleTaskExec(paramObj);
            }
        }
        return e.getEventId();
    }

    /**
     * 月结任务执行
     * @param paramObj
     */
    private void calcSettleTaskExec(JSONObject paramObj) {
        if(paramObj == null){
            return ;
        }

        // Errors from reading taskId or running the task are logged and swallowed, so later
        // entries still run and handleEvent still returns the event id.
        try {
            Long taskId =  paramObj.getLong("taskId");
            if( !CadEmptyUtils.isEmpty(taskId)) {
                CalcSettleEngine.executeTask(taskId);
            }
        } catch (Exception ex) {
            logger.error("月结任务执行报错", ex);
        }
    }
}
