/*
 * Calculates custom in-process allocation standards through InproAlloStdValListHelper.inproCal,
 * logging and absorbing any exception.
 */
package kd.macc.cad.mservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.calc.InproAlloStdValListHelper;
import kd.macc.cad.mservice.api.InproAlloStdValListService;

/**
 * <p>自定义在产品分配标准计算</p>
 *
 */
public class InproAlloStdValListServiceImpl implements InproAlloStdValListService {

    private final static Log LOGGER = LogFactory.getLog(InproAlloStdValListServiceImpl.class);

    @Override
    public String inproCal(Long orgId, Long costAccountId, Long period, String sourcetype){
        String msg = null;
        try {
            msg = InproAlloStdValListHelper.inproCal(orgId, costAccountId, period, sourcetype);
        } catch (Exception e) {
            LOGGER.error("自定义在产品分配标准计算异常。", e);
        }
        // Null when the helper threw; otherwise the helper's message as returned.
        return msg;
    }
}
