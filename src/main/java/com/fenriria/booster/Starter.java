/*
 * Sets GCD and PCD defaults, then starts the plugin through Pathway.initializePlugin.
 */
package com.fenriria.booster;

public class Starter {

	String key;

	public static void plugin() {
		System.setProperty("GCD", "IPM");
		System.setProperty("PCD", "IPM");
		// Normalizes STD to "true" or "false", so "yes" becomes "false". This happens before main
		// first touches Pathway, so its stdoutlog flag sees the value.
		System.setProperty("STD", System.getProperty("STD") == null ? "false" : System.getProperty("STD").equals("true") ? "true" : "false");
		if (System.getProperty("STD").equals("true")) {
			System.out.println(" == 표준 출력 사용 ==");
		}
		main(null);
	}

	public static void main(String[] args) {

		if (System.getProperty("GCD") == null) {
			System.setProperty("GCD", "n/a");
		}
		// The literal ${gcd} is treated the same as an absent GCD.
		if (System.getProperty("GCD").equals("${gcd}")) {
			System.setProperty("GCD", "n/a");
		}

		Pathway.initializePlugin();
	}

}
