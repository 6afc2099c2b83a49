package quararix;

/**
 * The platform's runtime exception: carries an error-code enum constant (whose toString gives the
 * message) and an optional detail.
 */
public class QuararixException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Enum<?> errorCode;

	private String detail;

	public QuararixException(Enum<?> errorCode) {
		this(errorCode, null);
	}

	public QuararixException(Enum<?> errorCode, Throwable cause) {
		// The message is the code's toString, so a code that localizes its toString gives a
		// localized message.
		super(String.valueOf(errorCode), cause);
		this.errorCode = errorCode;
	}

	public Enum<?> getErrorCode() {
		return errorCode;
	}

	public String getDetail() {
		return detail;
	}

	public QuararixException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	public String getMsg() {
		return getMessage();
	}

	@Override
	public String getMessage() {
		// The detail is appended on every read, so calling setDetail after construction still
		// changes the message.
		return detail == null ? super.getMessage() : super.getMessage() + ": " + detail;
	}
}
