package kd.macc.cad.common.helper;

public class SimpleMutexHelper {
}
