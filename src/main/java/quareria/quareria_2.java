/*
 * Posts a form entry to a CGI script, but only once a set number of seconds has passed since the
 * applet loaded. init reads the cginame, waitsec and logno parameters and fixes the earliest
 * allowed post time. DoPost builds the url-encoded form and the cookie, and refuses early posts.
 * DoPostSub tries a raw socket POST first and falls back to URLConnection. CheckResult scans the
 * reply for a success or error marker, and JumpErrmes sends the browser to the CGI error view.
 */
package quareria;

import java.applet.Applet;
import java.applet.AppletContext;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class quareria_2 extends Applet {
  boolean isStandalone = false;
  GregorianCalendar AllowDate;
  String cginame;
  String LogNo="";
  int WaitSec=15;

  /**
   * パラメータ処理 (スタンドアロン用）
   */
  public String getParameter(String key, String def) {
    // When standalone the value comes from a system property; otherwise it is the applet
    // parameter, or def when that parameter is absent.
    return isStandalone ? System.getProperty(key, def) :
      (getParameter(key) != null ? getParameter(key) : def);
  }
  //Construct the applet
  public quareria_2() {
  }
  //Initialize the applet
  public void init() {
    try {
      cginame=getParameter("cginame", "");

    }
    catch(Exception e) {
      e.printStackTrace();
    }
    try {
      String WaitStr=getParameter("waitsec", "15");
      // A non-numeric waitsec throws here, is printed, and WaitSec keeps its default of 15.
      WaitSec=Integer.parseInt(WaitStr);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    try {
      LogNo=getParameter("logno", "");

    }
    catch(Exception e) {
      e.printStackTrace();
    }
    try {
      // Runs after WaitSec is parsed, so the deadline uses the configured wait.
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  //Component initialization
  private void jbInit() throws Exception{
    AllowDate=new GregorianCalendar();
    // For example, with waitsec 15 AllowDate becomes load time plus 15 seconds, and DoPost rejects
    // any post before then.
    AllowDate.add(Calendar.SECOND,WaitSec);
  }
  //Start the applet
  public void start() {
  }
  //Stop the applet
  public void stop() {
  }
  //Destroy the applet
  public void destroy() {
  }
  //Get Applet information
  public String getAppletInfo() {
    return "Applet Information";
  }
  //Get parameter info
  public String[][] getParameterInfo() {
    String[][] pinfo =
    {
      {"cginame", "String", "CGIのURL"},
      {"waitsec", "String", "表示後に投稿許可する秒数"},
      {"logno", "String", "発言番号"}
    };
    return pinfo;
  }
  public void DoPost(String actor,String dorama,String cookie) {
    int PostRes;
    String SendData="";

    // cookieの追加
    try{
      if(cookie==null) {cookie="";}
      // The session value is put in front of whatever cookie string the caller passed.
      String dorama_sid="dorama_sid=s<>"+URLEncoder.encode(LogNo);
      cookie=dorama_sid+"; "+cookie;
    }
    catch(Exception e){
      e.printStackTrace();
      showStatus("cokkie獲得でエラー発生。");
      return;
    }

    try{
      SendData="mode=regist"
              +"&no="+URLEncoder.encode(LogNo)
              +"&actor="+URLEncoder.encode(actor)
              +"&dorama="+URLEncoder.encode(dorama);
    }
    catch(Exception e){
      e.printStackTrace();
      JumpErrmes("送信パラメタ設定でエラー発生。");
    }

    // The wait is checked only after the form data is built, and a post that comes too early stops
    // here without contacting the server.
    if(AllowDate.after(Calendar.getInstance())){
      JumpErrmes("表示されてから"+Integer.toString(WaitSec)+"秒以内の投稿はできません。");
      return;
    }
    showStatus("送信処理中");
    PostRes=DoPostSub(SendData,cookie);
    // -1 means the failure was already reported by DoPostSub or CheckResult; 0 means both
    // transports ended in exceptions.
    switch (PostRes){
      case -1:
        break;
      case 0:
        JumpErrmes("送信でエラー発生。");
        break;
      case 1:
        showStatus("生IPで送信完了。");
        break;
      case 2:
        showStatus("送信完了。");
        break;
    }
    // Only 1 (socket) or 2 (URLConnection) go on to open the view page for this number.
    if (PostRes<=0) {return;}
    try {
      AppletContext context = getAppletContext();
      context.showDocument(new URL(getDocumentBase(),
                                   cginame+"?mode=view"
                                  +"&no="+URLEncoder.encode(LogNo)
                                   ));
    }
    catch(Exception e) {
      e.printStackTrace();
      showStatus("URL移動時にエラー発生。");
    }
  }



  int DoPostSub(String SendStr,String AllCokie){
    URL absurl=null;
    String abs_urls="";
    //URL Connect用
    try{
      absurl=new URL(getDocumentBase(),cginame);
      abs_urls=absurl.toString();
    }
    catch(Exception e) {
      e.printStackTrace();
      showStatus("URL獲得でエラー発生。");
      return -1;
    }
    try {
// Socket Connect
      String host=absurl.getHost();
      int port=absurl.getPort();
      // getPort gives -1 when the URL names no port, so HTTP's default 80 is used.
      if (port<0) {port=80;}
      Socket socket = new Socket(host, port);
      PrintStream ps=new PrintStream(socket.getOutputStream());
      // Marks the request as sent over the direct socket; the fallback sends proxy instead.
      String data=SendStr+"&iptype=trueip";

      ps.println("POST "+absurl.getPath()+" HTTP/1.0");
      ps.println("Host: "+host+":"+port);
      ps.println("Referer: "+abs_urls);
      if(AllCokie!=null&&!AllCokie.equalsIgnoreCase("")) {
        ps.println("Cookie: "+AllCokie);
      }
      ps.println("Content-type: application/x-www-form-urlencoded");
      ps.println("Content-length: " + data.length());
      ps.println();
      ps.println(data);

      // 応答ストリームの取り出し
      BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      ps.flush();
      // ステータス行の確認
      String ResStr;
      ResStr = br.readLine();
      if(ResStr==null) {
        JumpErrmes("サーバーから応答がありません。");
        socket.close();
        return -1;
      }
      // Any status line containing 200 passes, for example "HTTP/1.0 200 OK".
      int respos = ResStr.indexOf("200");
      if(respos<0) {
        JumpErrmes("サーバーでエラー発生。"+ResStr);
        socket.close();
        return -1;
      }
      if(!CheckResult(br)) {
        socket.close();
        return -1;
      }
      socket.close();
      return 1;

    }
    catch(Exception e) {
      // Connection or I/O exceptions fall through to the URLConnection attempt, while status or
      // body failures have already returned -1 and are not retried.
      e.printStackTrace();
    }

// ★ プロクシ接続処理
    try{
      String data=SendStr+"&iptype=proxy";
      URLConnection uc = absurl.openConnection();
      uc.setDoOutput(true);
      uc.setUseCaches(false);
      uc.setRequestProperty("Referer", abs_urls);
      if(!AllCokie.equalsIgnoreCase("")) {
        uc.setRequestProperty("Cookie", AllCokie);
      }
      PrintWriter pw = new PrintWriter(uc.getOutputStream());
      pw.print(data);
      pw.flush();
      // getInputStream sends the written body and waits for the response.
      BufferedReader br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
      pw.close();
      if(!CheckResult(br)) {
        br.close();
        return -1;
      }
      br.close();
      return 2;
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    // Reached only when the URLConnection attempt also threw.
    return 0;
  }

  boolean CheckResult(BufferedReader br){
    // 応答本文の確認（20秒まで）
    String ResStr="  ";
    GregorianCalendar EndTime=new GregorianCalendar();
    EndTime.add(Calendar.SECOND,20);
    int respos;

    try {
      // Ends on a line containing the closing HTML tag or once 20 seconds pass; the deadline is
      // checked only between reads, so a blocking readLine is not cut short.
      while(ResStr.indexOf("</HTML>")<0){
        if (EndTime.before(Calendar.getInstance())) {
          break;
        }
        ResStr = br.readLine();
        // At end of stream null becomes an empty string, so the loop keeps going until the
        // deadline passes.
        if(ResStr==null) {
          ResStr="";
          continue;
        }
        // Regist Error is tested before the plain Error check so that its following line becomes
        // the message shown.
        respos = ResStr.indexOf("Regist OK");
        if(respos>=0) {return true;}
        respos = ResStr.indexOf("Regist Error");
        if(respos>=0) {
          ResStr = br.readLine();
          JumpErrmes(ResStr);
          return false;
        }
        respos = ResStr.indexOf("Error");
        if(respos>=0) {
          JumpErrmes("サーバーでエラー発生。"+ResStr);
          return false;
        }
        respos = ResStr.indexOf("エラーになりました");
        if(respos>=0) {
          ResStr = br.readLine();
          JumpErrmes("サーバーでエラー発生。"+ResStr);
          return false;
        }
      }
    }
    catch(Exception e) {
      e.printStackTrace();
      JumpErrmes("受信途中でエラー発生。");
      return false;
    }
    // Reached when the page ended or time ran out without any marker.
    JumpErrmes("投稿に失敗しました。");
    return false;
  }

  /**
   * Opens the CGI error view with the message as dorama plus the entry number, then also shows the
   * message in the status bar.
   */
  void JumpErrmes(String message){
    try {
      AppletContext context = getAppletContext();
      context.showDocument(new URL(getDocumentBase(),
                                 cginame+"?mode=error&dorama="
                                 +URLEncoder.encode(message)
                                 +"&no="+URLEncoder.encode(LogNo)
                                 ));
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    showStatus(message);
  }
}
