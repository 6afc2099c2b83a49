/*
 * Error codes for free-query failures, carried by QuararixException.
 */
package quararix.freequery;

import quararix.util.MessageHelper;

/**
 * Error codes of the free-query module; toString gives the localized message.
 */
public enum FreeQueryErrorCode {

	FUNCTION_CANNOT_INIT, BUSINESSVIEW_DATASOURCE_DELETED, META_DATASOURCE_EXIST, EXPRESSION_SYNTAX_ERROR,
	USER_PROPERTY_NOT_EXIST, BUSINESSVIEW_NOT_EXIST, JAVAQUERY_DEFINE_NOT_EXIST, JAVAQUERY_CLASS_ERROR,
	REPORT_NOT_EXIST, PARAM_NOT_EXIST, SQL_EXECUTE_ERROR;

	private static final MessageHelper helper = MessageHelper.getInstance(FreeQueryErrorCode.class);

	/**
	 * The message is looked up by constant name, so renaming a constant needs its message key
	 * renamed too.
	 */
	public String toString() {
		return helper.getMessage(name());
	}
}
