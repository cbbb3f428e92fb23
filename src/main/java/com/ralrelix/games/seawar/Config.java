/*
 * Holds shared string constants: seven product ids from "1" to "7", three category tags, a
 * load-game action name, and the Google Play public key that GooglePlayHelper.initGooglePlay
 * passes to initWithKey.
 */
package com.ralrelix.games.seawar;

/**
 * 配置类统一管理常量
 * */
public class Config {
	
	// product id
	public static final String SKU_MIN = "1";
	/**
	 * Ids rise by one from SKU_MIN through SKU_IT1 to SKU_IT5 and up to SKU_MAX, stored as decimal
	 * strings rather than ints.
	 */
	public static final String SKU_IT1 = "2";
	public static final String SKU_IT2 = "3";
	public static final String SKU_IT3 = "4";
	public static final String SKU_IT4 = "5";
	public static final String SKU_IT5 = "6";
	public static final String SKU_MAX = "7";
	
	// productCategory
	public static final String category_main = "MAIN";
	public static final String category_login = "LOGIN";
	public static final String category_exit = "EXIT";

	public static final String action_loadgame = "load_game";
	
	// google play public key
	public static final String appkey_google = "MIIBIjANBgkqhkiG9w0BUPQJQFTQFX5FHGWSIgUXLJEGnAQfYo0kmLcQqd4bLh/GG//oDmF0qD0EacJB1Gxvk12ldyovrbVJH/kQduxvI09uRA7ZSN635SWl/IaP/R8qkeHo0ILiH6MV6ZNqFBXBppJnlzOSBvvwuZffIcYwUik3hQ/8TZflgSnBOX8434ESz4BkqTC9EdX3fP0u0+B+9MUt7RpOrZQ1kMVIEsqFlbCyOO3YjhrVPg5ucZEPq21Nnsu++ONeSS2QnpHgot5PXTUaOL/NPZnmk9nFAS6P6Ic9BWq3rNVznXlZ0W7/GH3RX8WF+Ku3ndWBJGUkXQwhZZE7BPxTZ8FhVo8ZcK3y2qaby8ZcXhSPkrRsRzWKCiFLYSLSZUIL";
	
}
