package com.fenriria.sdk.exception;

/**
 * Configuration and runtime error texts. "{0}", "{1}", ... in a text are replaced by the given
 * arguments in order.
 */
public enum ErrorCode {

	E0004, // -> pathway.xml 생성 오류
	E0007, // -> 인덱싱되지 않은 서비스
	E0011, // -> 디렉토리 생성 오류
	E2001, // -> 존재하지 않는 anchor
	UNKNOWN;

	/**
	 * Any string that is not a constant name, null included, gives UNKNOWN.
	 */
	public static ErrorCode find(String code) {
		try {
			return valueOf(code);
		} catch (Exception e) {
			return UNKNOWN;
		}
	}

	public static String getErrorMessage(String code) {
		String ret;
		switch (find(code)) {
		case E0004:
			ret = "Error Code[E0004] : pathway.xml 파일 생성 중 오류입니다. ";
			break;
		case E0007:
			ret = "Error Code[E0007] : {0} 서비스는 인덱싱되지 않았습니다. < services 디렉토리 확인요 >";
			break;
		case E0011:
			ret = "Error Code[E0011] : 디렉토리 생성 중 오류입니다. ";
			break;
		case E2001:
			ret = "Error Code[E2001] : {0} anchor 가 pathway.xml 에 없습니다. < anchor 설정 확인요 >";
			break;
		default:
			ret = "UNKNOWN";
			break;
		}
		return ret;
	}

	public static String getErrorMessage(String code, String[] args) {
		String ret = getErrorMessage(code);
		for (int i = 0; args != null && i < args.length; i++) {
			ret = ret.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return ret;
	}
}
