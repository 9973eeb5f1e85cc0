package kd.macc.cad.business.config.engine.filter;

public class CollConfigFilterService {
}
