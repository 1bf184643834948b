package com.fenriria.sdk.utils;

public class HanGulUtil {
    /**
     * @param c The character to be tested
     * @return true if the character is a hangul character or a hangul jamo
     */
    public static boolean isHangul (char c) {
        return (isHangulSyllables(c)
            || isHangulJamo(c)
            || isHangulCompatibilityJamo(c));
    }
    /**
     * Returns whether the given Unicode character is a Korean Hangul syllable.
     *<br>
     * Unicode U+AC00..U+D7A3 Hangul Syllables
     *
     * @param c The character to be tested
     * @return true if the character is a Korean Hangul syllable
     */
    public static boolean isHangulSyllables (char c) {
    	 // U+AC00..U+D7A3 is the full block of 11,172 precomposed syllables.
    	 return (c >= '\uac00' && c <= '\ud7a3');
    }
    /**
     * Returns whether the given Unicode character is a Korean Hangul Jamo.
     *<br>
     * Unicode U+1100..U+1159, 1161..U+11A2, U+11A8..U+11F9 Hangul Jamo
     *
     * @param c The character to be tested
     * @return true if the character is a Korean Hangul Jamo
     */
    public static boolean isHangulJamo (char c) {
    	// Leaves out U+115A..U+1160, U+11A3..U+11A7 and the Jamo Extended blocks.
    	return (    (c >= '\u1100' && c <= '\u1159')
    	            || (c >= '\u1161' && c <= '\u11a2')
    	            || (c >= '\u11a8' && c <= '\u11f9'));
    }
    /**
     * Returns whether the given Unicode character is a Korean Hangul compatibility Jamo.
     *<br>
     * Unicode U+3131..U+318E Compatibility Jamo
     *
     * @param c The character to be tested
     * @return true if the character is a Korean Hangul compatibility Jamo
     */
    public static boolean isHangulCompatibilityJamo (char c) {
    	return (c >= '\u3131' && c <= '\u318e');
    }

    public static void testHangul() {
    	StringBuffer renew = new StringBuffer();

    	
    	System.out.println(isHangul('\uac00'));
    	// Neither U+2019 nor U+2161 is Hangul, so every character here is appended to renew.
    	String str = "Int\u2019l\u2161";
    	for (int i=0; i<str.length(); i++) {
    		char c = str.charAt(i);
    		System.out.println("'"+ c + "': " + isHangul(c));
    		if (!isHangul(c)) renew.append(c);
    	}
    }
    
    public static void main (String[] args) {
    	String custName = "가나다(라마)바사아";
    	int left_bracket = custName.indexOf('(');
    	int right_bracket = custName.indexOf(')');
    	
    	// Needs both brackets, with '(' before ')'; otherwise substring throws.
    	String center = custName.substring(left_bracket+1, right_bracket);
    	String trailer = custName.substring(right_bracket+1, custName.length());
    	
    	boolean isAlpha = StringUtil.isAlpha(center);
    	
    	String str = "자바클루는11 JavaC123lue다. ㄱ은 Nice한글G이다.";
    	String [] ret = StringUtil.extractEnglishWords(str);
    	for (int i=0; i< ret.length; i++) {
    		System.out.println ("idx:" + i + " " + ret[i]);
    	}
    	
    	System.out.println("sfdfd");
    	testHangul();
    }
}
