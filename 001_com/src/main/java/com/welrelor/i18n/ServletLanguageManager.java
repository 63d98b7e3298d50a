/*
 * LanguageManager that implements .webres loading by reading the path as a servlet context
 * resource; the context passed to the constructor is needed for that.
 */
package com.welrelor.i18n;

import java.io.InputStream;

import javax.servlet.ServletContext;

public class ServletLanguageManager extends LanguageManager {

  private ServletContext servletContext;

  protected LanguageBundle loadWebBundle(String languageCode, String languageName, String path) throws Exception {
    LanguageBundle bundle = new LanguageBundle(languageCode, languageName);
    InputStream stream = servletContext.getResourceAsStream(path);
    // A missing resource fails the whole loadLanguages run, with the path in the message.
    if (stream == null) {
      String location = path;
      if (servletContext.getRealPath(path) == null)
        location = "[war file]" + path;
      throw new Exception("Language file not found: " + path);
    }
    bundle.loadStream(stream);
    stream.close();
    return bundle;
  }

  public ServletLanguageManager(ServletContext context) throws Exception {
    servletContext = context;
  }
}
