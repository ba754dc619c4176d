// Stand-in for the board's CGI, which the project does not hold: it stores posted lines in memory
// and serves the regist, view and error modes that quareria_2 uses, on plain JDK sockets.
package quareria;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardCgi implements AutoCloseable {
  final ServerSocket server;
  final Map<String, List<String[]>> logs = new HashMap<>();

  public static void main(String[] args) throws Exception {
    System.out.println(new BoardCgi(args.length > 0 ? Integer.parseInt(args[0]) : 8080).server.getLocalPort());
  }

  public BoardCgi(int port) throws Exception {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try {
        while (true) {
          Socket s = server.accept();
          new Thread(() -> serve(s)).start();
        }
      }
      catch (Exception e) {
        // closed
      }
    }).start();
  }

  public void close() throws Exception {
    server.close();
  }

  void serve(Socket s) {
    try {
      // ISO-8859-1 keeps one char a byte, so Content-length counts chars; readLine takes LF or CRLF.
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
      String request = in.readLine(), host = "", cookie = "", line;
      int length = 0;
      while ((line = in.readLine()) != null && !line.isEmpty()) {
        String name = line.substring(0, Math.max(line.indexOf(':'), 0)).trim().toLowerCase();
        String value = line.substring(line.indexOf(':') + 1).trim();
        if (name.equals("content-length")) {length = Integer.parseInt(value);}
        if (name.equals("host")) {host = value;}
        if (name.equals("cookie")) {cookie = value;}
      }
      System.out.println(request + " Host: " + host + " Cookie: " + cookie);
      char[] body = new char[length];
      for (int n = 0, r; n < length && (r = in.read(body, n, length - n)) > 0; n += r) {}
      // Origin form or, as sent to a proxy, absolute form.
      String target = request.split(" ")[1].replaceFirst("^http://[^/]*", "");
      String path = target.split("\\?")[0];
      Map<String, String> f = new HashMap<>();
      for (String pair : (target.substring(path.length()) + "&" + new String(body)).split("[?&]")) {
        String[] kv = pair.split("=", 2);
        if (kv.length == 2) {f.put(URLDecoder.decode(kv[0]), URLDecoder.decode(kv[1]));}
      }
      PrintStream out = new PrintStream(s.getOutputStream());
      out.print("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<HTML><BODY>\n");
      out.println(page(path, f));
      out.println("</BODY></HTML>");
      out.flush();
      // Read on to the client's close: a socket closed with request bytes unread is reset.
      s.shutdownOutput();
      s.setSoTimeout(5000);
      while (in.read() >= 0) {}
    }
    catch (Exception e) {
      // the client went away
    }
    finally {
      try {s.close();} catch (Exception e) {}
    }
  }

  String page(String path, Map<String, String> f) {
    String no = f.getOrDefault("no", ""), actor = f.getOrDefault("actor", ""), dorama = f.getOrDefault("dorama", "");
    if ("regist".equals(f.get("mode"))) {
      if (actor.isEmpty()) {return "Regist Error\n名前が入力されていません。";}
      if (dorama.isEmpty()) {return "Regist Error\n発言が入力されていません。";}
      synchronized (logs) {
        logs.computeIfAbsent(no, k -> new ArrayList<>()).add(new String[] {actor, dorama, f.get("iptype")});
      }
      return "Regist OK";
    }
    if ("error".equals(f.get("mode"))) {
      return "<P>" + dorama + "</P>\n<A HREF=\"" + path + "?mode=view&no=" + URLEncoder.encode(no) + "\">戻る</A>";
    }
    StringBuilder view = new StringBuilder("<H1>" + no + "</H1>");
    synchronized (logs) {
      for (String[] l : logs.getOrDefault(no, new ArrayList<>())) {
        view.append("\n<P>").append(l[0]).append(": ").append(l[1]).append(" (").append(l[2]).append(")</P>");
      }
    }
    return view.toString();
  }
}
