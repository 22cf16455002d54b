/*
 * A runtime exception that carries an error code and a message separately;
 * OpenServiceConstant.submitApi turns it into a failure ApiResult. The constructors without a
 * cause turn off suppression and stack trace capture, while those with a cause keep both.
 */
package kd.imc.bds.common.open.exception;

import kd.imc.bds.common.constant.ErrorType;

public class MsgException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private String errorCode;

	private String errorMsg;

	public MsgException(ErrorType errorType) {
		super(errorType.getName(), null, false, false);
		this.errorMsg = errorType.getName();
		this.errorCode = errorType.getCode();
	}

	public MsgException(String errorMsg) {
		super(errorMsg, null, false, false);
		// Only the message is set here, so errorCode stays null.
		this.errorMsg = errorMsg;
	}

	public MsgException(String errorCode, String errorMsg) {
		super(errorMsg, null, false, false);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public MsgException(Throwable cause, String errorMsg) {
		super(errorMsg, cause);
		// When a cause is given but no code, the code is fixed to "0999".
		this.errorCode = "0999";
		this.errorMsg = errorMsg;
	}

	public MsgException(Throwable cause, String errorCode, String errorMsg) {
		super(errorMsg, cause);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	@Override
	public String toString() {
		// The output takes the form {"errcode":"...","description":"..."}. A null code or message
		// is printed as the word null inside the quotes.
		final StringBuilder sb = new StringBuilder("{");
		sb.append("\"errcode\":\"")
			.append(errorCode).append('"');
		sb.append(",\"description\":\"")
			.append(errorMsg).append('"');
		sb.append('}');
		return sb.toString();
	}
}
