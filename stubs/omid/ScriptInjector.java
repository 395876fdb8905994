// Stand-in for the IAB Open Measurement SDK class omid.ScriptInjector (the SDK is not in any
// registry): puts a script element right after the <head> tag, else after the <html> tag, else
// at the start of the HTML.
package omid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScriptInjector {
  private static final Pattern HEAD = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
  private static final Pattern HTML = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

  private ScriptInjector() {
  }

  public static String injectScriptContentIntoHtml(String scriptContent, String html) {
    String script = "<script type=\"text/javascript\">" + scriptContent + "</script>";
    Matcher head = HEAD.matcher(html);
    if (head.find()) {
      return html.substring(0, head.end()) + script + html.substring(head.end());
    }
    Matcher htmlTag = HTML.matcher(html);
    if (htmlTag.find()) {
      return html.substring(0, htmlTag.end()) + script + html.substring(htmlTag.end());
    }
    return script + html;
  }
}
