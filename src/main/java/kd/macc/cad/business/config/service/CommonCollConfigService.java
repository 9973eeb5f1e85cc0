package kd.macc.cad.business.config.service;

public class CommonCollConfigService {
}
