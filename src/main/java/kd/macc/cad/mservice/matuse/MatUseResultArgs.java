package kd.macc.cad.mservice.matuse;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @Description 材料耗用归集结果: what one source bill kind or collection scheme collected, for the later
 * steps that save the bills, handle their allocation bills and write cost change records.
 */
public class MatUseResultArgs {

    /**
     * 涉及的成本核算对象
     */
    private DynamicObjectCollection existCostObjects;

    /**
     * 新增或更新的材料耗用归集单
     */
    private List<DynamicObject> newBillList;

    /**
     * 重新引入前的材料耗用归集单
     */
    private DynamicObject[] oldMatUseCollects;

    /**
     * 引入的成本中心
     */
    private Set<Long> impCostCenters;

    /**
     * Every field is null until set, unlike MatUseContext, whose collections start empty.
     */
    public DynamicObjectCollection getExistCostObjects() {
        return existCostObjects;
    }

    public void setExistCostObjects(DynamicObjectCollection existCostObjects) {
        this.existCostObjects = existCostObjects;
    }

    public List<DynamicObject> getNewBillList() {
        return newBillList;
    }

    public void setNewBillList(List<DynamicObject> newBillList) {
        this.newBillList = newBillList;
    }

    /**
     * This is null until set, so callers must check before looping over it.
     */
    public DynamicObject[] getOldMatUseCollects() {
        return oldMatUseCollects;
    }

    public void setOldMatUseCollects(DynamicObject[] oldMatUseCollects) {
        this.oldMatUseCollects = oldMatUseCollects;
    }

    public Set<Long> getImpCostCenters() {
        return impCostCenters;
    }

    public void setImpCostCenters(Set<Long> impCostCenters) {
        this.impCostCenters = impCostCenters;
    }
}
