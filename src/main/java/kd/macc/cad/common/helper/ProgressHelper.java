package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The progress shown to the user while a long run works, kept under the run's progress id. A run
 * without a progress id, or whose id has no progress stored, shows nothing.
 */
public final class ProgressHelper {

	/**
	 * Progress is kept per process and may be read and written from several threads. An entry
	 * stays until it is cleared.
	 */
	private static final Map<String, ProgressParamDto> PROGRESS = new ConcurrentHashMap<>();

	private ProgressHelper() {
	}

	/** The progress stored under the id; null for none. */
	public static ProgressParamDto getProgressParam(String progressId) {
		return progressId == null ? null : PROGRESS.get(progressId);
	}

	/** Stores the progress under the id. */
	public static void setProgressParam(String progressId, ProgressParamDto paramDto) {
		if (progressId != null && paramDto != null) {
			PROGRESS.put(progressId, paramDto);
		}
	}

	/** Drops the progress stored under the id: the run is over and shows nothing more. */
	public static void clearProgressParam(String progressId) {
		if (progressId != null) {
			PROGRESS.remove(progressId);
		}
	}

	/**
	 * Shows a step of a run.
	 *
	 * @param opContent   text of the step
	 * @param nowComplete steps done; -1 ends the run and fills the bar to the total
	 * @param total       total steps; 0 keeps the total
	 * @param isAddNum    true: nowComplete steps are added to both done and total; false: done is set to
	 *                    nowComplete
	 * @param progressId  progress id of the run
	 */
	public static void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum, String progressId) {
		ProgressParamDto paramDto = getProgressParam(progressId);
		if (paramDto == null) {
			return;
		}
		paramDto.setOpContent(opContent);
		// isAddNum must not be null, because unboxing it throws NullPointerException.
		if (isAddNum) {
			paramDto.setComplete(paramDto.getComplete() + nowComplete);
			// In add mode the steps grow the total too, so the bar shows work as it is discovered.
			paramDto.setTotal(paramDto.getTotal() + nowComplete);
		} else {
			paramDto.setComplete(nowComplete);
		}
		// This runs after the add, so a non-zero total overrides what adding did.
		if (!CadEmptyUtils.isEmpty(total)) {
			paramDto.setTotal(total);
		}
		paramDto.setUnit(ResManager.loadKDString("步", "ProgressHelper_0", "macc-cad-common"));
		paramDto.setDurationTimes(0);
		// This comes after the total is set, so -1 fills the bar to the final total.
		if (nowComplete == -1) {
			paramDto.setComplete(paramDto.getTotal());
		}
		setProgressParam(progressId, paramDto);
	}

	/** Ends the run's progress showing the error. */
	public static void showError(String progressId, String errorMsg) {
		ProgressParamDto paramDto = getProgressParam(progressId);
		if (paramDto == null) {
			return;
		}
		paramDto.setOpContent(errorMsg);
		// Filling the bar to the total ends the run, with the error shown as its text.
		paramDto.setComplete(paramDto.getTotal());
		setProgressParam(progressId, paramDto);
	}
}
