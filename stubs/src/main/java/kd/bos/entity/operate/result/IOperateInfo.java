/* Stand-in for the ERP host platform's IOperateInfo: a message that an operation gives about a data object. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
	String getMessage();
}
