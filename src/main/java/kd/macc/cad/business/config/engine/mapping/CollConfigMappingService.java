package kd.macc.cad.business.config.engine.mapping;

public class CollConfigMappingService {
}
