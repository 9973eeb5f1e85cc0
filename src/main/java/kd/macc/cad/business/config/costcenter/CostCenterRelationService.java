package kd.macc.cad.business.config.costcenter;

public class CostCenterRelationService {
}
