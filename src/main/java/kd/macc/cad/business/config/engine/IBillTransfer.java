package kd.macc.cad.business.config.engine;

public interface IBillTransfer {
}
