package kd.macc.cad.business.config.engine;

public class CollConfigEngine {
}
