package com.welrelor.mail.mime;

import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

/**
 * The observer that the nsDetector notifies with the detected charset.
 */
class DetectorObserver implements nsICharsetDetectionObserver {

	final CharsetDetector outer;

	DetectorObserver(CharsetDetector outer) {
		this.outer = outer;
	}

	public void Notify(String charsetName) {
		outer.charset = charsetName;
	}
}
