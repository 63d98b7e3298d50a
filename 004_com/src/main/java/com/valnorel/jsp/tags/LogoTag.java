/*
 * Picks the logo URL for the current request and stores it under the page attribute strings[1]
 * before the body is included. FileDownloadServlet is asked for a file that matches the request.
 * When a file is found, the URL is strings[0] followed by that file's extension in lower case, so
 * an extension of "PNG" gives strings[0] + "png". When no file is found and
 * ThemeResTag.resourceFlag is 0, the fixed URL strings[2] is stored instead.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.web2.FileDownloadServlet;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class LogoTag extends TagSupport {
    /**
     * the various strings used in this tag
     */
    private static String[] strings = {
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars(""))
    };

    public int doStartTag() throws JspException {
        String logoUrl;

        File file = FileDownloadServlet.findFileForRequest(
                (HttpServletRequest)pageContext.getRequest());

        if(file == null) {
            logoUrl = strings[2];
            // The flag is a static shared by all requests, so its value when this tag runs decides
            // which branch is taken.
            if(ThemeResTag.resourceFlag == 0) {
                pageContext.setAttribute(strings[1], logoUrl);
                return EVAL_BODY_INCLUDE;
            }
        }

        String extension = CommonUtil.extractFileExtension(file.getName());
        // Lower-casing makes files that differ only in the case of their extension map to the same
        // URL.
        logoUrl = strings[0] + extension.toLowerCase();

        pageContext.setAttribute(strings[1], logoUrl);
        return EVAL_BODY_INCLUDE;
    }

    private static char[] encodeChars(String string) {
        char[] arr = string.toCharArray();
        if(arr.length < 2)
            arr[0] ^= 9;
        return arr;
    }

    /**
     * Each character is XORed with one of five values chosen by its index modulo 5, and the result
     * is interned.
     */
    private static String decodeChars(char[] arr) {
        for(int len = arr.length, i = 0; len > i; i++) {
            arr[i] ^= i % 5 == 0 ? 0x50 :
                i % 5 == 1 ? 0x41 :
                i % 5 == 2 ? 0x68 :
                i % 5 == 3 ? 0x5 : 0x9;
        }
        return new String(arr).intern();
    }
}
