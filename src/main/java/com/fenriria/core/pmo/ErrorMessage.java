package com.fenriria.core.pmo;

public enum ErrorMessage {

	E1001, // -> 전문 처리 예외
	E1002,
	E1003,
	E1004, // -> "전문 오브젝트 생성 문자열이 숫자로 구성된 값이 아닙니다."
	E1005, // -> "전문 오브젝트 생성 문자열이 숫자로 구성된 값이 아닙니다."
	E1006, // -> "전문 오브젝트 생성 Embedded Field 생성에 문제, 입력항목 확인요"
	E1007, // -> "전문 오브젝트 멤버값 이없습니다. 멤버값 확인요"
	E1008,
	E1009, // -> "동적 필드 의존 멤버가 존제하지 않습니다.
	E1010, // -> "수신된 전문번호는 존제하지 않습니다. 확인요.
	UNKNOWN;

	/**
	 * Maps a code string to its constant. Any string that is not a constant name, null included,
	 * gives UNKNOWN instead of throwing.
	 */
	public static ErrorMessage find(String code) {
		try {
			return valueOf(code);
		} catch (Exception e) {
			return UNKNOWN;
		}
	}

	/**
	 * Returns the fixed text for a code. A code that is not recognised, or is null, gives the
	 * literal "UNKNOWN" and never an empty string.
	 */
	public static String getErrorMessage(String code) {

		String ret = "";
		switch (find(code)) {
		case E1001:
			ret = "Error Code[E1001] : 전문생성중 오류입니다. ";
			break;
		case E1002:
			ret = "Error Code[E1002] : 수신된 전문으로 전문 오프젝트 생성 중 문자열 추출 오류 입니다.< 수신 전문 데이타 확인요 >";
			break;
		case E1003:
			ret = "Error Code[E1003] : 전문 필드길이 확인 중 오류입니다..< 전문필드 길이 annotation는 필수입력 입력입니다 >";
			break;
		case E1004:
			ret = "Error Code[E1004] : 전문 오브젝트 생성중 오류입니다, 숫자로 구성된 값이 아닙니다. < 문자 >";
			break;
		case E1005:
			ret = "Error Code[E1005] : 전문 오브젝트 생성중 오류입니다, 숫자로 구성된 값이 아닙니다. < 공백 또는 NULL >";
			break;
		case E1006:
			ret = "Error Code[E1006] : 전문 오브젝트 생성중 오류입니다, Embedded Field 생성중 오류입니다. < 입력항목  확인요 >";
			break;
		case E1007:
			ret = "Error Code[E1007] : 전문 오브젝트의 멤버값이 없습니다. < 멤버값  확인요 >";
			break;
		case E1008:
			ret = "Error Code[E1008] : 동적 핃드는 byte[] 만 유효합니다. < 멤버 Type byte[]  확인요 >";
			break;
		case E1009:
			ret = "Error Code[E1009] : 동적 핃드의 의존 멤버가 존제하지 않습니다. < 의존 멤버 확인요 >";
			break;
		case E1010:
			ret = "Error Code[E1010] : 수신된 전문번호는 존제하지 않습니다. < 수신로그 전문번호 확인요 >";
			break;
		default:
			ret ="UNKNOWN";break;
		}
		return ret;
	}
}
