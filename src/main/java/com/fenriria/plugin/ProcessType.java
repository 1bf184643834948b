package com.fenriria.plugin;

/**
 * <pre>
 *    <strong>Process Type 종류를 정의함</strong>
 * </pre>
 */
public enum ProcessType {
	/** 독립형 프로세스 */
	JVM_PROC, 
	/** 독립형 프로세스 엔진 */
	JVM_ENGINE,
	/** 통합 프로세스 */
	IPM_VM_PROCS,
	/** 통합 프로세스의 엔진 */
	IPM_ENGINE, 
	/**
	 * EXPLORER has no Korean description, so commentString returns its name in parentheses.
	 */
	EXPLORER; 

	/**
	 * <pre>
	 *    해당 <code>ProcessType</code>에 대한 
	 * '한글설명' 문자열을 반환한다.
	 * </pre>
	 * @return
	 */
	public String commentString() {
		switch (this) {
		case JVM_PROC:
			return "(독립형 프로세스)";
		case JVM_ENGINE:
			return "(독립형 프로세스 엔진)";
		case IPM_VM_PROCS:
			return "(통합 프로세스)";
		case IPM_ENGINE:
			return "(통합 프로세스의 엔진)";
		case EXPLORER:
			return "(EXPLORER)";
		}
		// Reached only if a constant has no case above, so add a case whenever a constant is
		// added.
		throw new IllegalArgumentException();

	}

}
