/*
 * Runs a controller's web app inside a locked-down WebView that only talks to the controller
 * through a local LoopbackBridge. At startup the encrypted profile is read from Vault on the
 * single background thread; the activity then either connects or shows the setup form. connect
 * picks a route, checks the certificate pin with TlsTrust, sends a test GET through Transport and
 * opens the bridge. Back on the UI thread it sets the bridge cookie and loads the loopback URL.
 * The UI thread edits the config JSONObject, and background work gets a copy of it. The generation
 * counter makes superseded connection attempts discard their results. Final text from VoiceCapture
 * reaches the voice page as a DOM event.
 */
package au.com.syvevan.homecompanion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.syvevan.homecompanion.core.Endpoint;
import au.com.syvevan.homecompanion.core.LoopbackBridge;
import au.com.syvevan.homecompanion.core.TlsTrust;
import au.com.syvevan.homecompanion.core.Transport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * DEFAULT_PATH carries a fragment, which connect strips before its test GET. voicePage compares
   * VOICE_PATH against the URI path only, so query strings and fragments do not matter.
   */
  private static final String DEFAULT_PATH="/apps/data/asg-home-lite/#home", VOICE_PATH="/apps/data/asg-voice/index.lp";
  /**
   * One thread runs every vault read and write, connection attempt, certificate read and temp-file
   * deletion in the order they were submitted. A save queued before a connect attempt therefore
   * finishes before that attempt starts.
   */
  private final ExecutorService io=Executors.newSingleThreadExecutor();
  /**
   * Diagnostic log that holds at most 60 entries. event() and copyDiagnostics() both lock on it,
   * because event() can be reached from Transport as well as from the UI.
   */
  private final ArrayDeque<String> events=new ArrayDeque<>();
  /**
   * routeKeys and routeLabels are parallel arrays: label() and showSettings pair index i of one
   * with index i of the other. Index 0 ("lan") is the route the form marks as required.
   */
  private final String[] routeKeys={"lan","tailscale","zerotier","custom"};
  private final String[] routeLabels={"Local LAN","Tailscale","ZeroTier","Custom / DDNS"};
  /**
   * bridge is volatile because WebView callbacks such as shouldInterceptRequest read it off the UI
   * thread, while connect and stopSession replace it on the UI thread.
   */
  private Vault vault; private JSONObject config=new JSONObject(); private volatile LoopbackBridge bridge;
  private LinearLayout root, content; private TextView status; private WebView web; private VoiceCapture voice; private Button mic;
  /**
   * destroyed is volatile so that background results, posted runnables and callbacks all see the
   * teardown from onDestroy.
   */
  private boolean settingsShowing,formAttempted,wasPaused,clearWebCacheOnCreate; private volatile boolean destroyed;
  /**
   * authPaused can be set from event() on any thread. generation is bumped by every stopSession;
   * connect captures it as a token and drops its result if the value has moved on.
   */
  private volatile boolean authPaused; private int generation; private String selectedRoute="", loadedOrigin="";
  /**
   * quickVoice is protected and returns false here. An override that returns true gives a
   * dialog-themed panel that always opens VOICE_PATH and adds a Close button.
   */
  private String version="0.1.0-alpha.3"; protected boolean quickVoice(){return false;}
  /**
   * Returns the page that Home and resume reload: the voice page in quick-voice mode, otherwise
   * the saved path or DEFAULT_PATH.
   */
  private String launchPath(){return quickVoice()?VOICE_PATH:config.optString("path",DEFAULT_PATH);}
  /**
   * True only when a bridge exists, the current URL belongs to it, and that URL's path equals
   * VOICE_PATH. A missing WebView, an unparsable URL or a URL on another host all give false.
   */
  private boolean voicePage(){if(web==null||bridge==null||!bridge.owns(web.getUrl()))return false;try{return VOICE_PATH.equals(new URI(web.getUrl()).getPath());}catch(Exception e){return false;}}

  /**
   * Callback for final recognised text from VoiceCapture. The text is dropped after destroy, off
   * the voice page, or while sign-in is paused.
   */
  private void finalSpeech(String text){if(destroyed||!voicePage()||authPaused)return;
    // Origin and text both go through JSONObject.quote, so they become JavaScript string literals.
    // The script checks origin and path again when it runs, because the page may have navigated
    // between the Java check and the evaluation.
    String script="if(location.origin==="+JSONObject.quote(loadedOrigin)+"&&location.pathname==='/apps/data/asg-voice/index.lp')window.dispatchEvent(new CustomEvent('asg-voice-final',{detail:"+JSONObject.quote(text)+"}));";
    web.evaluateJavascript(script,null);
  }

  /**
   * The dialog theme must be set before super.onCreate for it to take effect on this window.
   */
  @Override public void onCreate(Bundle b){if(quickVoice())setTheme(android.R.style.Theme_Material_Light_Dialog_NoActionBar);super.onCreate(b);
    voice=new VoiceCapture(this,this::finalSpeech,this::setStatus);
    // FLAG_SECURE keeps the window out of screenshots and out of the recent-apps preview.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);vault=new Vault(this);
    // If the package lookup fails, the built-in version string is kept. That string also feeds the
    // lastVersion comparison below.
    try{version=getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception ignored){}
    makeShell(); setStatus("Opening saved profile…");
    // The profile is loaded on the io thread, and the result is used only if the activity was not
    // destroyed in the meantime.
    io.execute(()->{try{JSONObject loaded=vault.load(); runOnUiThread(()->{if(destroyed)return; config=loaded;
        // When the stored lastVersion differs from the running version (an empty value on first
        // run also differs), the web cache and temp directory are cleared once and the new version
        // is saved.
        if(!version.equals(loaded.optString("lastVersion"))){clearAppCache(); put(config,"lastVersion",version);persist(config,null);}
        // The app connects automatically only if a LAN address is saved and autoOpen is not false;
        // a missing autoOpen key counts as true. Otherwise the setup form opens.
        if(!config.optString("lan").isEmpty()&&config.optBoolean("autoOpen",true))connect(false); else showSettings();
      });}catch(Exception e){runOnUiThread(()->{setStatus("Saved profile could not be read; it has not been erased.");
        // A load failure leaves the stored profile in place. The user can only close the app or go
        // through the explicit reset confirmation.
        new AlertDialog.Builder(this).setTitle("Profile recovery").setMessage("The saved profile is damaged, was created by a newer app, or its encryption key is missing. No settings were automatically deleted. Reinstall the appropriate newer build, or explicitly reset this app.")
          .setPositiveButton("Close",(d,w)->finish()).setNegativeButton("Reset this app",(d,w)->resetConfirm()).show();});}});
  }

  /**
   * Builds the whole UI in code: a top bar, the mic button, an optional close button, the status
   * line, and a content area. connect and showSettings swap what is shown in the content area.
   */
  private void makeShell(){
    root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(16,25,35));
    LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(12),dp(4),dp(8),dp(4));
    TextView title=new TextView(this); title.setText("ASG Home"); title.setTextSize(19); title.setTextColor(Color.WHITE);
    top.addView(title,new LinearLayout.LayoutParams(0,dp(44),1)); Button menu=new Button(this); menu.setText("Menu"); menu.setOnClickListener(v->showMenu()); top.addView(menu);
    // Voice opens through the current bridge. Without a session it only shows a dialog and never
    // starts a connection.
    Button voiceButton=new Button(this); voiceButton.setText("Voice"); voiceButton.setOnClickListener(v->{if(bridge!=null&&web!=null)web.loadUrl(bridge.localUrl(VOICE_PATH));else message("Connect first","Save and connect a permitted AC2/NAC2 account before using voice.");}); top.addView(voiceButton);
    root.addView(top);
    // Push-to-talk. ACTION_DOWN starts capture only on the voice page while sign-in is not paused,
    // using the saved language. ACTION_UP stops capture and calls performClick, because the
    // listener consumes every event. ACTION_CANCEL cancels.
    mic=new Button(this); mic.setText("Hold to talk · offline"); mic.setEnabled(false); mic.setOnTouchListener((v,e)->{if(e.getAction()==MotionEvent.ACTION_DOWN){if(voicePage()&&!authPaused)voice.start(speechPreference());return true;}if(e.getAction()==MotionEvent.ACTION_UP){voice.stop();v.performClick();return true;}if(e.getAction()==MotionEvent.ACTION_CANCEL)voice.cancel();return true;}); mic.setOnClickListener(v->{});
    root.addView(mic);
    if(quickVoice()){Button close=new Button(this);close.setText("Close PTT panel");close.setOnClickListener(v->finish());root.addView(close);}
    status=new TextView(this); status.setTextColor(Color.rgb(184,233,209)); status.setTextSize(12); status.setPadding(dp(16),dp(2),dp(12),dp(8)); root.addView(status);
    content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
    // The content area has height 0 and weight 1, so it fills whatever space the bar, mic and
    // status leave. On API 30 and later the root is padded by the system-bar and cutout insets.
    root.addView(content,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)root.setOnApplyWindowInsetsListener((v,i)->{Insets in=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());v.setPadding(in.left,in.top,in.right,in.bottom);return i;});
    // The quick-voice window is sized to the full width and 85% of the height; for example, 2400
    // px tall gives round(2040.0) = 2040 px.
    setContentView(root); if(quickVoice())getWindow().setLayout(getResources().getDisplayMetrics().widthPixels,Math.round(getResources().getDisplayMetrics().heightPixels*.85f));}

  /**
   * Converts dp to pixels and rounds. At density 2.75, dp(12) = round(33.0) = 33 px.
   */
  private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
  /**
   * Ignored after destroy, so late callbacks do not update a dead view.
   */
  private void setStatus(String s){if(!destroyed)status.setText(s);}

  /**
   * Wraps the checked JSONException in an unchecked exception, so this can be called inside
   * lambdas and inside the setup form's try block.
   */
  private static void put(JSONObject o,String k,Object v){try{o.put(k,v);}catch(JSONException e){throw new IllegalArgumentException(e);}}
  /**
   * The copy is taken on the caller's thread before queuing, so later edits to config cannot
   * change what is being written. after runs only if the save succeeds and the activity is still
   * alive; a failure shows a dialog and nothing else.
   */
  private void persist(JSONObject o,Runnable after){JSONObject copy=copy(o);io.execute(()->{try{vault.save(copy);runOnUiThread(()->{if(!destroyed&&after!=null)after.run();});}catch(Exception e){runOnUiThread(()->message("Settings not saved","The encrypted profile could not be written. Your existing profile has not intentionally been erased. Check device storage."));}});}
  /**
   * Deep copy made by serialising to a string and parsing it back; nested objects such as pins are
   * duplicated as well.
   */
  private static JSONObject copy(JSONObject o){try{return new JSONObject(o.toString());}catch(JSONException e){throw new IllegalArgumentException(e);}}

  private void message(String title,String text){if(!destroyed)new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("OK",null).show();}
  /**
   * Entries read "millis name code". Once 60 entries are held, each new one evicts the oldest.
   * "authentication-paused" sets authPaused at once, then on the UI thread, unless the activity is
   * destroyed by then, turns off autoOpen and saves, so the next launch does not retry the sign-in.
   */
  private void event(String name,int code){synchronized(events){if(events.size()>=60)events.removeFirst();events.addLast(System.currentTimeMillis()+" "+name+" "+code);} if(name.equals("authentication-paused")){authPaused=true;runOnUiThread(()->{if(destroyed)return;setStatus("Sign-in paused (HTTP "+code+"). Check credentials before reconnecting.");put(config,"autoOpen",false);persist(config,null);});}}

  /**
   * generation is bumped first, so any in-flight connect will throw away its bridge. bridge is
   * cleared before the WebView is destroyed, so late callbacks no longer treat loopback URLs as
   * owned. The old bridge is closed last.
   */
  private void stopSession(){if(voice!=null)voice.cancel();if(mic!=null)mic.setEnabled(false);generation++;LoopbackBridge old=bridge;bridge=null;loadedOrigin="";if(web!=null){web.stopLoading();web.loadUrl("about:blank");web.destroy();web=null;}content.removeAllViews();if(old!=null){old.close();}}

  /**
   * Returns true if any known network reports a VPN transport. A missing ConnectivityManager
   * counts as no VPN.
   */
  private boolean vpnActive(){ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);if(cm==null)return false;for(Network n:cm.getAllNetworks()){NetworkCapabilities c=cm.getNetworkCapabilities(n);if(c!=null&&c.hasTransport(NetworkCapabilities.TRANSPORT_VPN))return true;}return false;}

  /**
   * The config snapshot and the VPN state are captured on the UI thread, and the background
   * attempt uses only those. explicitRetry comes from the menu's Reconnect, and on success it
   * turns autoOpen back on.
   */
  private void connect(boolean explicitRetry){ if(destroyed)return; if(config.optString("lan").isEmpty()){showSettings();return;} stopSession(); settingsShowing=false;authPaused=false;formAttempted=false; int token=generation; JSONObject snapshot=copy(config); boolean vpn=vpnActive(); setStatus("Checking enrolled connections…");
    io.execute(()->{LoopbackBridge opened=null;Endpoint endpoint=null;Transport transport=null; try{
      // Route order: "auto" tries lan, then tailscale and zerotier only when a VPN is active;
      // custom is never tried in auto. Any other mode tries only that one key.
      String mode=snapshot.optString("mode","auto"); List<String> wanted=new ArrayList<>(); if(mode.equals("auto")){wanted.add("lan"); if(vpn){wanted.add("tailscale");wanted.add("zerotier");}}else wanted.add(mode); JSONObject pins=snapshot.optJSONObject("pins"); boolean pinMissing=false; String match="";
      // Empty addresses are skipped. The custom route fails the whole attempt unless customEnabled
      // is set, even when it was chosen explicitly.
      for(String r:wanted){String raw=snapshot.optString(r); if(raw.isEmpty())continue; if(r.equals("custom")&&!snapshot.optBoolean("customEnabled"))throw new IOException("Custom address needs its separate risk acknowledgement in Settings."); endpoint=new Endpoint(raw,snapshot.optBoolean("httpEnabled"));
        // A plain-HTTP endpoint is accepted only in an explicit mode, after a TCP connect succeeds
        // within 2000 ms. No pin is checked for it. In auto mode an HTTP address aborts the whole
        // attempt rather than skipping to the next route.
        if(!endpoint.https){if(!mode.equals("auto")){try(Socket s=new Socket()){s.connect(new InetSocketAddress(endpoint.host,endpoint.port),2000);} match=r;break;}else throw new IOException("Automatic mode requires HTTPS identity checks. Select the HTTP route explicitly.");}
        // Pins are keyed by origin. A missing pin skips the route but is remembered for the error
        // message. A certificate exception aborts the attempt, and any other failure moves on to
        // the next route. A pin mismatch aborts without fallback: if lan is unreachable and the
        // tailscale certificate differs, zerotier is never tried.
        String expected=pins==null?"":pins.optString(endpoint.origin); if(expected.isEmpty()){pinMissing=true;continue;} X509Certificate live; try{live=TlsTrust.inspect(endpoint);}catch(CertificateException e){throw new IOException("The controller certificate is expired or invalid. Check the phone clock and renew the controller certificate.");}catch(Exception e){continue;} if(!TlsTrust.matches(live,expected))throw new IOException("A controller certificate changed. No credentials were sent. Verify and re-enrol this address in Settings."); match=r;break;}
      // The message depends on whether at least one candidate was skipped for lacking a pin.
      if(match.isEmpty()||endpoint==null)throw new IOException(pinMissing?"Enrol the HTTPS certificate for each connection in Settings before opening it.":"No enrolled connection is reachable. Check Wi-Fi or enable the selected Tailscale / ZeroTier app. Custom/DDNS is never used automatically.");
      // Transport gets the same pin. The test GET drops the fragment, so
      // "/apps/data/asg-home-lite/#home" is requested as "/apps/data/asg-home-lite/". 401/429, 403
      // and other statuses of 400 or above each abort with their own text. The bridge gets the
      // port saved from the last session, or 0 when none is saved.
      String pin=pins==null?"":pins.optString(endpoint.origin); transport=new Transport(endpoint,pin,snapshot.optString("username"),snapshot.optString("password"),this::event); String target=Endpoint.path(quickVoice()?VOICE_PATH:snapshot.optString("path",DEFAULT_PATH)); Transport.Reply ready=transport.request("GET",target.split("#",2)[0],Collections.emptyMap(),new byte[0]); if(ready.status==401||ready.status==429)throw new IOException("Sign-in rejected or rate-limited. Check credentials before a deliberate retry. Auto-open has been disabled."); if(ready.status==403)throw new IOException("The SHAC refused this account (HTTP 403). This account needs native Apps access and an enabled Home Lite household grant. Android cannot grant controller permissions."); if(ready.status>=400)throw new IOException("The selected app returned HTTP "+ready.status+". Check its App path and installed IPK version."); opened=new LoopbackBridge(transport,snapshot.optInt("localPort",0));
      // A bridge that arrives after destroy or a newer session is closed. Otherwise the app saves
      // the bridge port and creates the WebView. It then clears all cookies, sets the bridge
      // cookie, and flushes, in that order. The page is loaded only if this bridge is still
      // current once those callbacks finish.
      LoopbackBridge finalBridge=opened; String route=match; runOnUiThread(()->{if(destroyed||generation!=token){finalBridge.close();return;} bridge=finalBridge; selectedRoute=route; loadedOrigin=finalBridge.origin; put(config,"localPort",finalBridge.port); if(explicitRetry)put(config,"autoOpen",true); persist(config,null); createWebView(); setStatus(label(route)+" · "+(routeHttps(snapshot,route)?"certificate pinned":"HTTP — unencrypted hop")); CookieManager cm=CookieManager.getInstance(); cm.removeAllCookies(ok->cm.setCookie(finalBridge.origin,finalBridge.cookie(),done->{cm.flush(); if(bridge==finalBridge&&web!=null)web.loadUrl(finalBridge.localUrl(target));}));});
    }catch(Exception e){if(opened!=null)opened.close();else if(transport!=null)transport.close();String msg=e instanceof IOException||e instanceof IllegalArgumentException?e.getMessage():"Connection could not be opened. Check the profile and enrolled certificate.";runOnUiThread(()->{if(!destroyed&&generation==token){setStatus("Not connected");message("ASG Home connection",msg==null?"Connection failed.":msg);}});}});
  }

  private boolean routeHttps(JSONObject s,String r){return !s.optString(r).toLowerCase(Locale.ROOT).startsWith("http://");}
  /**
   * Unknown keys come back unchanged as their own label.
   */
  private String label(String k){for(int i=0;i<routeKeys.length;i++)if(routeKeys[i].equals(k))return routeLabels[i];return k;}

  /**
   * A cache clear requested while no WebView existed is done here, once. resumeTimers is needed
   * because pauseTimers in onPause pauses timers for every WebView in the process. JavaScript and
   * DOM storage stay on; file, content and mixed-content access, extra windows, caching and form
   * saving are turned off.
   */
  private void createWebView(){ web=new WebView(this); if(clearWebCacheOnCreate){web.clearCache(true);clearWebCacheOnCreate=false;} web.resumeTimers(); web.setBackgroundColor(Color.rgb(16,25,35)); WebView.setWebContentsDebuggingEnabled(false); WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);s.setAllowFileAccess(false);s.setAllowContentAccess(false);s.setAllowFileAccessFromFileURLs(false);s.setAllowUniversalAccessFromFileURLs(false);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);s.setSupportMultipleWindows(false);s.setJavaScriptCanOpenWindowsAutomatically(false);s.setMediaPlaybackRequiresUserGesture(true);s.setCacheMode(WebSettings.LOAD_NO_CACHE);s.setSaveFormData(false);s.setSafeBrowsingEnabled(true);CookieManager.getInstance().setAcceptCookie(true);CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
 // Every web permission request is denied; speech goes through the native mic button and
 // VoiceCapture instead.
 web.setWebChromeClient(new WebChromeClient(){@Override public void onPermissionRequest(PermissionRequest request){request.deny();}});
 // TLS errors and HTTP auth prompts are cancelled. shouldInterceptRequest returns null, which lets
 // the load proceed, for bridge URLs, HTTPS subresources and about:blank; any other request gets
 // an empty 403. Starting a page cancels voice and disables the mic. When a page finishes, the mic
 // is enabled only on the voice page and the form fallback may run. Only main-frame errors change
 // the status.
 web.setWebViewClient(new WebViewClient(){@Override public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){h.cancel();event("external-tls-rejected",0);} @Override public void onReceivedHttpAuthRequest(WebView v,HttpAuthHandler h,String k,String r){h.cancel();} @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return navigation(r.getUrl().toString());} @Override public boolean shouldOverrideUrlLoading(WebView v,String u){return navigation(u);} @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){String u=r.getUrl().toString();LoopbackBridge b=bridge;if(b!=null&&b.owns(u))return null; if(!r.isForMainFrame()&&"https".equalsIgnoreCase(r.getUrl().getScheme()))return null;if(u.equals("about:blank"))return null;return new WebResourceResponse("text/plain","UTF-8",403,"Blocked",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));} @Override public void onFormResubmission(WebView v,Message d,Message r){d.sendToTarget();} @Override public void onPageStarted(WebView v,String u,Bitmap i){voice.cancel();mic.setEnabled(false);} @Override public void onPageFinished(WebView v,String u){mic.setEnabled(voicePage()&&!authPaused);LoopbackBridge b=bridge;if(b!=null&&b.owns(u))tryFormFallback(v,u);} @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame())setStatus("Page unavailable. Use Menu → Reconnect; no command is replayed.");}});
 // Downloads are never started; the user only sees an explanation.
 web.setDownloadListener((url,agent,disposition,mime,len)->message("Downloads not included in this alpha","Use your normal browser for controller layout exports and installer files. The companion does not send your saved credentials to an external downloader."));
 content.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT)); }

 /**
  * Returns false, letting the WebView load, only for about:blank and bridge URLs; every other URL
  * returns true and is blocked. HTTPS links without user info also get an offer to open in an
  * external browser. Malformed URLs are blocked silently.
  */
 private boolean navigation(String url){LoopbackBridge b=bridge;if(url.equals("about:blank")||(b!=null&&b.owns(url)))return false;try{URI u=URI.create(url);if("https".equalsIgnoreCase(u.getScheme())&&u.getUserInfo()==null){new AlertDialog.Builder(this).setTitle("Open external website?").setMessage("This leaves ASG Home and opens a separate browser. Controller credentials are not supplied.").setNegativeButton("Cancel",null).setPositiveButton("Open browser",(d,w)->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception ex){message("Unavailable","No browser accepted this link.");}}).show();}}catch(Exception ignored){}return true;}
 /**
  * Runs at most once per connect, since connect resets formAttempted, and only when enabled, a
  * username is saved and sign-in is not paused. A first script only checks for a same-origin POST
  * form with a username and a password field. If it finds one, a second script checks the origin
  * against loadedOrigin, fills in the JSON-quoted values, fires input and change events, and
  * submits.
  */
 private void tryFormFallback(WebView v,String u){if(formAttempted||authPaused||!config.optBoolean("formFallback",false)||config.optString("username").isEmpty())return;v.evaluateJavascript("(function(){var f=Array.from(document.forms).find(function(f){var u=f.querySelector('input[name=username],input[name=user],input[name=login]');return u&&f.querySelector('input[type=password]')&&f.method.toLowerCase()==='post'&&new URL(f.action,location.href).origin===location.origin;});return !!f;})()",r->{if("true".equals(r)&&bridge!=null&&bridge.owns(v.getUrl())){formAttempted=true;v.evaluateJavascript("(function(){if(location.origin!==" +JSONObject.quote(loadedOrigin)+")return;var f=Array.from(document.forms).find(function(f){return f.querySelector('input[name=username],input[name=user],input[name=login]')&&f.querySelector('input[type=password]')&&f.method.toLowerCase()==='post'&&new URL(f.action,location.href).origin===location.origin;});if(!f)return;var u=f.querySelector('input[name=username],input[name=user],input[name=login]'),p=f.querySelector('input[type=password]');u.value="+JSONObject.quote(config.optString("username"))+";p.value="+JSONObject.quote(config.optString("password"))+";[u,p].forEach(function(x){x.dispatchEvent(new Event('input',{bubbles:true}));x.dispatchEvent(new Event('change',{bubbles:true}));});if(f.requestSubmit)f.requestSubmit();else f.submit();})()",null);event("form-attempted-once",0);}});}

  /**
   * Adds a label and a single-line input to the form. The input is excluded from autofill.
   */
  private EditText field(LinearLayout parent,String labelText,String value,int type){TextView label=new TextView(this);label.setText(labelText);label.setTextSize(14);label.setPadding(0,dp(14),0,0);parent.addView(label);EditText input=new EditText(this);input.setText(value);input.setInputType(type);input.setSingleLine(true);input.setTextSize(16);input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);parent.addView(input,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));return input;}
  private CheckBox check(LinearLayout parent,String text,boolean checked){CheckBox c=new CheckBox(this);c.setText(text);c.setChecked(checked);parent.addView(c);return c;}

  /**
   * The session is torn down first, so no page or bridge stays live while the profile is edited.
   */
  private void showSettings(){stopSession();settingsShowing=true;setStatus("Connection setup · "+version);ScrollView scroll=new ScrollView(this);LinearLayout form=new LinearLayout(this);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(dp(18),dp(6),dp(18),dp(24));scroll.addView(form);content.addView(scroll);
    TextView intro=new TextView(this);intro.setText("One SHAC, up to four routes. Enrol its certificate on each HTTPS address. Tailscale / ZeroTier must already be installed and connected. End-user permissions belong to the SHAC IPK.");form.addView(intro);
    // s is a working copy, and pins enrolled from this form go into s's own pins object. Nothing
    // reaches config or the vault until Save passes validation.
    JSONObject s=copy(config); JSONObject pins=s.optJSONObject("pins")==null?new JSONObject():s.optJSONObject("pins"); put(s,"pins",pins);
    // Each route gets an address field and a verify button. The button reads the field's text at
    // click time, so the certificate inspected matches what is currently typed.
    EditText site=field(form,"Site name",s.optString("site","My home"),InputType.TYPE_CLASS_TEXT); LinkedHashMap<String,EditText> routes=new LinkedHashMap<>();for(int i=0;i<routeKeys.length;i++){String key=routeKeys[i];EditText f=field(form,routeLabels[i]+(i==0?" (required)":" (optional)"),s.optString(key),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);routes.put(key,f);Button verify=new Button(this);verify.setText("Verify / enrol "+routeLabels[i]+" certificate");verify.setOnClickListener(v->inspectCertificate(f.getText().toString(),pins));form.addView(verify);}    EditText path=field(form,"App path (no server address)",s.optString("path",DEFAULT_PATH),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
    // The password field always starts blank. Leaving it blank on save keeps the stored password.
    EditText user=field(form,"SHAC username",s.optString("username"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);EditText pass=field(form,"SHAC password (blank keeps saved password)","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);TextView passwordNote=new TextView(this);passwordNote.setText(s.optString("password").isEmpty()?"No password is saved.":"A password is encrypted on this phone. Use Forget login to remove it.");form.addView(passwordNote);
    // The spinner position maps to modeValues by index. An unknown stored mode falls back to index
    // 0, "auto".
    TextView modeLabel=new TextView(this);modeLabel.setText("Preferred connection");form.addView(modeLabel);Spinner mode=new Spinner(this);String[] modeNames={"Automatic: LAN, then active VPN (HTTPS)","Local LAN only","Tailscale only","ZeroTier only","Custom / DDNS only"};String[] modeValues={"auto","lan","tailscale","zerotier","custom"};mode.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,modeNames));int selectedMode=0;for(int i=0;i<modeValues.length;i++)if(modeValues[i].equals(s.optString("mode","auto")))selectedMode=i;mode.setSelection(selectedMode);form.addView(mode);CheckBox auto=check(form,"Open automatically on launch",s.optBoolean("autoOpen",true));CheckBox fallback=check(form,"Enable one same-origin POST login-form attempt (bench compatibility; unverified on this firmware)",s.optBoolean("formFallback",false));CheckBox httpAck=check(form,"Allow explicit HTTP routes: credentials and controls are not TLS-encrypted on that hop",s.optBoolean("httpEnabled",false));CheckBox customAck=check(form,"Allow custom / DDNS: I understand public controller exposure is not made safe by DDNS",s.optBoolean("customEnabled",false));
    // Checks run in order, and the first failure shows its message and leaves config unchanged.
    // LAN must be filled in. Each non-empty address is normalised to an origin by Endpoint, with
    // HTTP allowed only when httpAck is ticked. Custom needs its own acknowledgement. The username
    // must contain no colon or line break. After all checks pass, config is replaced and connect
    // runs only once the save succeeds.
    Button save=new Button(this);save.setText("Save and connect");save.setOnClickListener(v->{try{if(routes.get("lan").getText().toString().trim().isEmpty())throw new IllegalArgumentException("Local LAN address is required.");for(String k:routeKeys){String raw=routes.get(k).getText().toString().trim();if(!raw.isEmpty())raw=new Endpoint(raw,httpAck.isChecked()).origin;put(s,k,raw);} if(!s.optString("custom").isEmpty()&&!customAck.isChecked())throw new IllegalArgumentException("A custom/DDNS address needs its risk acknowledgement.");put(s,"path",Endpoint.path(path.getText().toString()));put(s,"site",site.getText().toString().trim());String username=user.getText().toString().trim();if(username.isEmpty()||username.contains(":")||username.contains("\n")||username.contains("\r"))throw new IllegalArgumentException("Enter a SHAC username without a colon or line break.");put(s,"username",username);if(!pass.getText().toString().isEmpty())put(s,"password",pass.getText().toString());put(s,"httpEnabled",httpAck.isChecked());put(s,"customEnabled",customAck.isChecked());put(s,"mode",modeValues[mode.getSelectedItemPosition()]);put(s,"autoOpen",auto.isChecked());put(s,"formFallback",fallback.isChecked());config=s;persist(s,()->connect(false));}catch(Exception e){message("Check setup",e.getMessage()==null?"Invalid setup.":e.getMessage());}});
    // Forget goes through a confirmation dialog before anything is cleared.
    form.addView(save);Button forget=new Button(this);forget.setText("Forget saved login");forget.setOnClickListener(v->forgetConfirm());form.addView(forget);
  }

  /**
   * Endpoint is built with HTTP disallowed, so only HTTPS addresses can be enrolled. The
   * certificate is read on the io thread and no credentials are sent. The subject is cut to 180
   * characters for display. The fingerprint is written into the form's unsaved pins, keyed by
   * origin, only if the user confirms.
   */
  private void inspectCertificate(String raw,JSONObject pins){Endpoint endpoint;try{endpoint=new Endpoint(raw,false);}catch(Exception e){message("HTTPS address required",e.getMessage());return;}setStatus("Reading certificate only; no login is being sent…");io.execute(()->{try{X509Certificate c=TlsTrust.inspect(endpoint);String fp=TlsTrust.fingerprint(c);String subject=c.getSubjectX500Principal().getName();String display=(subject.length()>180?subject.substring(0,180):subject);String text="Address: "+endpoint.origin+"\n\nSHA-256:\n"+fp+"\n\nSubject: "+display+"\nValid until: "+c.getNotAfter()+"\n\nCompare this fingerprint through a trusted LAN/browser or another trusted channel. Reading it here does not prove controller identity. A changed certificate must be deliberately re-verified. It is saved when you select Save and connect.";runOnUiThread(()->{if(destroyed)return;setStatus("Certificate read; verification required");new AlertDialog.Builder(this).setTitle(pins.has(endpoint.origin)?"Verify / replace enrolled certificate":"Enrol this controller certificate").setMessage(text).setNegativeButton("Cancel",null).setPositiveButton("Verified — trust this exact certificate",(d,w)->{put(pins,endpoint.origin,fp);setStatus("Certificate enrolled in unsaved setup");}).show();});}catch(Exception e){runOnUiThread(()->{setStatus("Certificate not enrolled");message("Certificate check failed","No credentials were sent. Check the address, connectivity, phone clock and certificate validity. Expired certificates are not accepted.");});}});}

  /**
   * Voice is cancelled before the menu opens. Item positions map to the switch cases. Home reloads
   * the launch path through the existing bridge, or connects if there is none; Reconnect always
   * starts a fresh session with explicitRetry.
   */
  private void showMenu(){voice.cancel();String[] items={"Home (fresh GET)","Reconnect (no command replay)","Connection settings","Open Tailscale","Open ZeroTier","Clear app web cache","Copy redacted diagnostics","Forget login","Reset this app","Speech language & models"};new AlertDialog.Builder(this).setTitle("ASG Home · "+version).setItems(items,(d,w)->{switch(w){case 0:if(web!=null&&bridge!=null)web.loadUrl(bridge.localUrl(launchPath()));else connect(false);break;case 1:connect(true);break;case 2:showSettings();break;case 3:openProvider("com.tailscale.ipn");break;case 4:openProvider("com.zerotier.one");break;case 5:clearAppCache();message("Web cache cleared","Only this app's cache was cleared. Saved addresses, certificate trust and encrypted login were retained. No controller layout was changed.");break;case 6:copyDiagnostics();break;case 7:forgetConfirm();break;case 8:resetConfirm();break;case 9:showSpeechSettings();break;}}).show();}

  /**
   * Saved speech language tag, or "auto" if none has been saved.
   */
  private String speechPreference(){return getSharedPreferences("voice-settings",MODE_PRIVATE).getString("language","auto");}
  /**
   * The spinner indexes tags and names in parallel. Check and Download report into the dialog's
   * text view. The tag is stored only when Save is pressed, and voice is cancelled both when the
   * dialog opens and when it closes.
   */
  private void showSpeechSettings(){voice.cancel();LinearLayout form=new LinearLayout(this);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(dp(20),dp(8),dp(20),dp(12));TextView intro=new TextView(this);intro.setText("Automatic uses an installed English on-device model. Model downloads may need an internet connection; speech recognition stays on-device.");form.addView(intro);Spinner language=new Spinner(this);String[] tags={"auto","en-AU","en-US","en-GB"};String[] names={"Automatic · installed English model","English (Australia) · en-AU","English (United States) · en-US","English (United Kingdom) · en-GB"};language.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,names));int cur=0;for(int i=0;i<tags.length;i++)if(tags[i].equals(speechPreference()))cur=i;language.setSelection(cur);form.addView(language);TextView result=new TextView(this);result.setText("Press Check models to see what is installed.");result.setPadding(0,dp(12),0,dp(12));form.addView(result);Button check=new Button(this);check.setText("Check models");check.setOnClickListener(v->voice.inspect(result::setText));form.addView(check);Button download=new Button(this);download.setText("Download selected offline model");download.setOnClickListener(v->voice.download(tags[language.getSelectedItemPosition()],result::setText));form.addView(download);ScrollView scroll=new ScrollView(this);scroll.addView(form);AlertDialog speechDialog=new AlertDialog.Builder(this).setTitle("Offline speech language").setView(scroll).setNegativeButton("Close",null).setPositiveButton("Save language",(d,w)->{getSharedPreferences("voice-settings",MODE_PRIVATE).edit().putString("language",tags[language.getSelectedItemPosition()]).apply();setStatus("Speech language saved. Hold to talk, then release to run.");}).create();speechDialog.setOnDismissListener(d->voice.cancel());speechDialog.show();}
  /**
   * Opens the named VPN app if it has a launch intent; otherwise shows a message.
   */
  private void openProvider(String pkg){Intent i=getPackageManager().getLaunchIntentForPackage(pkg);if(i==null)message("VPN app not available","Install the official Android VPN app and enrol the phone separately. The companion does not create a VPN or store your VPN account credentials.");else startActivity(i);}
  /**
   * With no WebView, the cache clear is deferred to the next createWebView through the flag. The
   * temp directory is removed on the io thread.
   */
  private void clearAppCache(){if(web!=null)web.clearCache(true);else clearWebCacheOnCreate=true;File d=new File(getCacheDir(),"companion-temp");io.execute(()->deleteTree(d));}
  /**
   * Deletes depth-first, children before the directory. A null listFiles result is treated as an
   * empty directory.
   */
  private static void deleteTree(File f){if(f.isDirectory()){File[] kids=f.listFiles();if(kids!=null)for(File k:kids)deleteTree(k);}if(f.exists())f.delete();}
  /**
   * Addresses and pins are kept. The credentials are blanked and autoOpen is turned off, so the
   * next launch opens setup, and the setup form is shown after the save finishes.
   */
  private void forgetConfirm(){new AlertDialog.Builder(this).setTitle("Forget saved login?").setMessage("Stops this connection, deletes the saved username/password and clears this app's session. Addresses and certificate pins remain. It does not revoke other sessions on the SHAC.").setNegativeButton("Cancel",null).setPositiveButton("Forget login",(d,w)->{stopSession();put(config,"username","");put(config,"password","");put(config,"autoOpen",false);CookieManager.getInstance().removeAllCookies(null);persist(config,this::showSettings);}).show();}
  /**
   * Cookies and web storage are cleared immediately. Voice settings and the in-memory config are
   * reset only after the vault erase succeeds on the io thread.
   */
  private void resetConfirm(){new AlertDialog.Builder(this).setTitle("Reset ASG Home on this phone?").setMessage("Deletes this app's enrolled connections, certificate pins and saved login. The SHAC, its layout, the VPN apps and your other phone data are not changed.").setNegativeButton("Cancel",null).setPositiveButton("Reset",(d,w)->{stopSession();CookieManager.getInstance().removeAllCookies(null);WebStorage.getInstance().deleteAllData();io.execute(()->{try{vault.erase();runOnUiThread(()->{getSharedPreferences("voice-settings",MODE_PRIVATE).edit().clear().apply();config=new JSONObject();showSettings();});}catch(Exception e){runOnUiThread(()->message("Reset incomplete","The app profile could not be fully removed."));}});}).show();}
  /**
   * Only the version, API level, route key, VPN flag, pause flag and the event log go into the
   * clipboard.
   */
  private void copyDiagnostics(){StringBuilder b=new StringBuilder();b.append("ASG Home Companion ").append(version).append("\nAndroid API: ").append(Build.VERSION.SDK_INT).append("\nRoute category: ").append(selectedRoute).append("\nVPN active: ").append(vpnActive()).append("\nAuthentication paused: ").append(authPaused).append("\n");synchronized(events){for(String e:events)b.append(e).append('\n');}ClipboardManager cb=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);cb.setPrimaryClip(ClipData.newPlainText("ASG redacted diagnostics",b.toString()));message("Diagnostics copied","Contains app/API version, route category, timestamps and HTTP status codes. No addresses, usernames, passwords, cookies, certificate pins or page content are included.");}

  /**
   * Voice is cancelled before super.onPause. wasPaused marks that onResume should reload the page.
   */
  @Override protected void onPause(){if(voice!=null)voice.cancel();super.onPause();wasPaused=true;if(web!=null){web.onPause();web.pauseTimers();}}
  /**
   * After a pause with a live bridge and sign-in not paused, the launch path is reloaded fresh
   * instead of restoring the previous page state.
   */
  @Override protected void onResume(){super.onResume();if(web!=null){web.onResume();web.resumeTimers();if(wasPaused&&bridge!=null&&!authPaused){web.stopLoading();web.loadUrl(bridge.localUrl(launchPath()));}}wasPaused=false;}
  /**
   * From setup with a LAN address saved, Back reconnects. Otherwise it walks the WebView's
   * history, then falls back to the default behaviour.
   */
  @Override public void onBackPressed(){if(settingsShowing&&!config.optString("lan").isEmpty())connect(false);else if(web!=null&&web.canGoBack())web.goBack();else super.onBackPressed();}
  /**
   * destroyed is set before stopSession, so runnables still queued see it and return. shutdown
   * lets queued io tasks finish but accepts no new ones.
   */
  @Override protected void onDestroy(){if(voice!=null)voice.cancel();destroyed=true;stopSession();io.shutdown();super.onDestroy();}
}
