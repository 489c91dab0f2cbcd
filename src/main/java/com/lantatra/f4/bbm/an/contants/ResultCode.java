package com.lantatra.f4.bbm.an.contants;

/**
 * Codes a reward answer begins with.
 */
public enum ResultCode {
	REWARD_DUPLICATE_CODE("REWARD_DUPLICATE"),
	REWARD_INVALID_CODE("REWARD_INVALID"),
	REWARD_OVERLIMIT_CODE("REWARD_OVERLIMIT");

	/**
	 * The answer begins with this code string, not with the constant's name.
	 */
	public final String code;

	private ResultCode(String code) {
		this.code = code;
	}
}
