package kd.macc.cad.business.config.engine.helper;

public class CollectEngineHelper {
}
