/*
 * Tests the quareria_2 applet by running it through AppletHost against a BoardCgi server on a free
 * loopback port. Each test sets the system properties the applet reads as parameters, captures
 * what it shows by redirecting System.out, and reads the board's view page to see what was stored.
 * setUp must run first because post and view rely on base and the captured stream. tearDown
 * restores stdout, closes the server and clears every property a test may have set, so no setting
 * leaks into the next test.
 */
package quareria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class quareria_2Test {
  final PrintStream stdout = System.out;
  final ByteArrayOutputStream shown = new ByteArrayOutputStream();
  BoardCgi cgi;
  String base;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, so base must be built from the port actually bound.
    cgi = new BoardCgi(0);
    base = "http://localhost:" + cgi.server.getLocalPort() + "/";
    // BoardCgi also prints a summary of each request to System.out, so this capture holds the
    // server's request lines as well as the applet's showStatus and showDocument lines.
    System.setOut(new PrintStream(shown, true, "UTF-8"));
    System.setProperty("logno", "3");
  }

  @After
  public void tearDown() throws Exception {
    System.setOut(stdout);
    cgi.close();
    for (String key : new String[] {"cginame", "logno", "waitsec", "http.proxyHost", "http.proxyPort", "http.nonProxyHosts"}) {
      System.clearProperty(key);
    }
  }

  /** Posts through the host as the page's form script does; returns what the applet showed. */
  String post(String cginame, String actor, String dorama) throws Exception {
    System.setProperty("cginame", cginame);
    // Clearing the buffer keeps output from earlier posts out of this call's result.
    shown.reset();
    AppletHost.main(new String[] {base + "board.html", actor, dorama});
    return shown.toString("UTF-8");
  }

  String errorPage(String cgiUrl, String message) throws Exception {
    // Builds the expected redirect: the same CGI URL in error mode, with the message encoded as
    // UTF-8 and no=3 taken from the logno set in setUp.
    return "showDocument: " + cgiUrl + "?mode=error&dorama=" + URLEncoder.encode(message, "UTF-8") + "&no=3";
  }

  String view() throws Exception {
    StringBuilder page = new StringBuilder();
    // Here no=3 matches logno, so the page lists only the lines posted to that log.
    BufferedReader in = new BufferedReader(new InputStreamReader(new URL(base + "board.cgi?mode=view&no=3").openStream(), "UTF-8"));
    for (String line; (line = in.readLine()) != null; ) {page.append(line).append('\n');}
    return page.toString();
  }

  @Test
  public void postsLinesOverTheDirectSocket() throws Exception {
    // The test sets waitsec to 0, while refusesAnEarlyPost leaves it unset and expects the
    // 15-second refusal.
    System.setProperty("waitsec", "0");
    for (String dorama : new String[] {"一行目", "二行目"}) {
      String out = post("board.cgi", "太郎", dorama);
      assertTrue(out, out.contains("showStatus: 生IPで送信完了。\nshowDocument: " + base + "board.cgi?mode=view&no=3"));
      // A name-based virtual host needs the Host header to pick the board's site.
      assertTrue(out, out.contains("POST /board.cgi HTTP/1.0 Host: localhost:" + cgi.server.getLocalPort() + " Cookie: "));
    }
    assertTrue(view().contains("<P>太郎: 一行目 (trueip)</P>\n<P>太郎: 二行目 (trueip)</P>"));
  }

  @Test
  public void refusesAnEarlyPost() throws Exception {
    String out = post("board.cgi", "太郎", "早い");
    assertTrue(out, out.contains(errorPage(base + "board.cgi", "表示されてから15秒以内の投稿はできません。")));
    assertFalse(view().contains("早い"));
  }

  @Test
  public void fallsBackToTheProxyAndReportsFailedConnections() throws Exception {
    System.setProperty("waitsec", "0");
    // Binding a free port and then closing it leaves dead pointing at a port where nothing
    // listens, so the direct connection fails.
    ServerSocket free = new ServerSocket(0);
    String dead = "http://localhost:" + free.getLocalPort() + "/board.cgi";
    free.close();
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", Integer.toString(cgi.server.getLocalPort()));
    // JDK defaults exclude localhost from proxying, so this empty value is needed to route
    // localhost through the proxy.
    System.setProperty("http.nonProxyHosts", "");
    String out = post(dead, "次郎", "プロクシ経由");
    assertTrue(out, out.contains("showStatus: 送信完了。\nshowDocument: " + dead + "?mode=view&no=3"));
    assertTrue(view().contains("<P>次郎: プロクシ経由 (proxy)</P>"));

    // With no proxy host set, both the direct route and the proxy route fail, and the test expects
    // the connection error page.
    System.clearProperty("http.proxyHost");
    out = post(dead, "次郎", "届かない");
    assertTrue(out, out.contains(errorPage(dead, "送信でエラー発生。")));
  }

  @Test
  public void reportsTheServersRefusal() throws Exception {
    System.setProperty("waitsec", "0");
    // An empty dorama makes BoardCgi answer with "Regist Error" and its message, which the test
    // expects to see on the error page.
    String out = post("board.cgi", "太郎", "");
    assertTrue(out, out.contains(errorPage(base + "board.cgi", "発言が入力されていません。")));
    assertFalse(view().contains("太郎"));
  }

  @Test
  public void checksTheReplysOtherRules() throws Exception {
    System.setProperty("cginame", "board.cgi");
    // load only initialises and starts the applet without posting, so canned replies can be fed
    // straight to CheckResult.
    quareria_2 applet = AppletHost.load(base + "board.html");
    String[][] cases = {
      {"<P>Error: disk full</P>\n</HTML>", "サーバーでエラー発生。<P>Error: disk full</P>"},
      {"エラーになりました\n容量不足\n</HTML>", "サーバーでエラー発生。容量不足"},
      {"<P>done</P>\n</HTML>\nRegist OK", "投稿に失敗しました。"},
    };
    for (String[] c : cases) {
      shown.reset();
      assertFalse(c[0], applet.CheckResult(new BufferedReader(new StringReader(c[0]))));
      // No request is made here, so the exact output must be the error redirect followed by the
      // status line carrying the same message.
      assertEquals(errorPage(base + "board.cgi", c[1]) + "\nshowStatus: " + c[1] + "\n", shown.toString("UTF-8"));
    }
  }
}
