package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A COM error: an HRESULT with the source and description of an EXCEPINFO.
 */
public class AutomationException extends IOException {

	private long code;
	private String source;
	private String description;

	public AutomationException(long code) {
		this(code, null);
	}

	public AutomationException(long code, String description) {
		this(code, null, description);
	}

	AutomationException(long code, String source, String description) {
		super(description);
		this.code = code;
		this.source = source;
		this.description = description;
	}

	public long getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String getSource() {
		return source;
	}

	// the exception that a server call hands back as the call's error information
	static AutomationException wrap(Throwable failure) {
		if (failure instanceof AutomationException)
			return (AutomationException) failure;
		return new AutomationException(StdObjRef.DISP_E_EXCEPTION, failure.getClass().getName(), failure.getMessage());
	}
}
