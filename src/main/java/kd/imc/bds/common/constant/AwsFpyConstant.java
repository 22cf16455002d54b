/*
 * Holds the match_file message type key, which AwsFpyEnum.MSG_MATCH_FILE reuses.
 */
package kd.imc.bds.common.constant;

public class AwsFpyConstant {
	public static final String MSG_MATCH_FILE = "match_file";
}
