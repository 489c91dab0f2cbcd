package com.lantatra.f4.bbm.an.contants;

/**
 * Methods a page calls as "bb-api://method(params)".
 */
public enum Api {
	/**
	 * These names must match the method names that pages write in their bb-api calls.
	 */
	itemTransaction,
	noahOffer,
	openUrl,
}
