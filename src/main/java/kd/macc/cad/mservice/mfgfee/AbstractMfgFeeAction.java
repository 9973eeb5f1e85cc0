package kd.macc.cad.mservice.mfgfee;

/**
 * 制造费用归集处理Action抽象类
 */
public abstract class AbstractMfgFeeAction implements IMfgFeeAction {

	/**
	 * 该Action执行的上下文对象
	 */
	private MfgFeeContext mfgFeeContext;

	/**
	 * Each subclass puts its step here; it runs through execute().
	 */
	protected abstract void doExecute();

	/**
	 * Must run before execute, since subclasses read everything through getMfgFeeContext and get
	 * null without it.
	 */
	@Override
	public void setContext(MfgFeeContext mfgFeeContext) {
		this.mfgFeeContext = mfgFeeContext;
	}

	public MfgFeeContext getMfgFeeContext() {
		return mfgFeeContext;
	}

	/**
	 * 执行
	 */
	@Override
	public void execute() {
		doExecute();
	}
}
