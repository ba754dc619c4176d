// Stand-in for the browser's Java Plug-in and the page's script: it loads quareria_2 for a page URL,
// with its parameters from system properties, calls DoPost as the page's form does, and prints what
// the applet shows through its context.
package quareria;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.net.URL;

public class AppletHost {
  public static void main(String[] args) throws Exception {
    quareria_2 applet = load(args[0]);
    applet.DoPost(args[1], args[2], args.length > 3 ? args[3] : "");
    applet.stop();
    applet.destroy();
  }

  static quareria_2 load(String page) throws Exception {
    URL base = new URL(page);
    Object host = Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
        new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, m, a) -> {
          switch (m.getName()) {
            case "getDocumentBase": return base;
            case "getAppletContext": return proxy;
            case "showStatus":
            case "showDocument": System.out.println(m.getName() + ": " + a[0]);
          }
          return null;
        });
    quareria_2 applet = new quareria_2();
    applet.isStandalone = true;
    applet.setStub((AppletStub) host);
    applet.init();
    applet.start();
    return applet;
  }
}
