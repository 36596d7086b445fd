package app.remotelink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.projection.*;
import android.os.Looper;
import android.util.Base64;
import android.view.*;
import android.widget.*;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import okhttp3.*;
import okhttp3.mockwebserver.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MockWebServer server=new MockWebServer(); LinkedBlockingQueue<String> sent=new LinkedBlockingQueue<>(); WebSocket peer; MainActivity a; ActivityController<MainActivity> c;
    @Before public void start() throws Exception{server.start();Link.prefs.edit().putString("url",url()).putString("name","Pixel").apply();shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");}
    @After public void stop() throws Exception{Link.logout();server.shutdown();}
    String url(){return "http://127.0.0.1:"+server.getPort();}
    void open(){a=(c=Robolectric.buildActivity(MainActivity.class).setup()).get();}
    void idle(){shadowOf(Looper.getMainLooper()).idle();}
    void until(BooleanSupplier ok) throws Exception{for(int i=0;i<500&&!ok.getAsBoolean();i++){Thread.sleep(10);idle();}assertTrue(ok.getAsBoolean());}
    void click(String label){ArrayList<View> found=new ArrayList<>();a.getWindow().getDecorView().findViewsWithText(found,label,View.FIND_VIEWS_WITH_TEXT);found.get(0).performClick();idle();}
    void dialog(String text,int button){AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();if(text!=null)((EditText)shadowOf(d).getView()).setText(text);d.getButton(button).performClick();idle();}
    String status(){return a.status.getText().toString();}
    String account(){return a.account.getText().toString();}
    JSONObject body() throws Exception{return new JSONObject(server.takeRequest(5,TimeUnit.SECONDS).getBody().readUtf8());}
    void reply(int code,Object... kv){server.enqueue(new MockResponse().setResponseCode(code).setBody(Link.json(kv).toString()));}
    void connect() throws Exception{Link.prefs.edit().putString("token","t").apply();server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener(){
        @Override public void onOpen(WebSocket w,Response r){peer=w;} @Override public void onMessage(WebSocket w,String t){sent.add(t);} @Override public void onClosing(WebSocket w,int c,String r){w.close(1000,null);}}));
        click("Подключить");until(()->Link.connected&&peer!=null);}
    JSONObject next(String type) throws Exception{for(String m;(m=sent.poll(5,TimeUnit.SECONDS))!=null;)if(new JSONObject(m).getString("type").equals(type))return new JSONObject(m);throw new AssertionError(type);}
    void receive(Object... kv) throws Exception{peer.send(Link.json(kv).toString());for(int i=0;i<500&&shadowOf(Looper.getMainLooper()).isIdle();i++)Thread.sleep(10);idle();}
    void devices() throws Exception{receive("type","devices","devices",new JSONArray().put(Link.json("id",Link.id,"name","Me")).put(Link.json("id","d2","name","PC","platform","windows","sharing",true)));}
    Intent allow(String sid,int result) throws Exception{receive("type","request","session",sid,"name","PC");dialog(null,AlertDialog.BUTTON_POSITIVE);ShadowActivity.IntentForResult r=shadowOf(a).getNextStartedActivityForResult();assertEquals(42,r.requestCode);shadowOf(a).receiveResult(r.intent,result,new Intent());return shadowOf(a).getNextStartedService();}
    String jpeg(){ByteArrayOutputStream o=new ByteArrayOutputStream();Bitmap.createBitmap(10,40,Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG,80,o);return Base64.encodeToString(o.toByteArray(),0);}
    JSONObject touch(float x0,float x1,float y) throws Exception{a.screen.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_DOWN,x0,y,0));a.screen.dispatchTouchEvent(MotionEvent.obtain(0,9,MotionEvent.ACTION_UP,x1,y,0));return next("control");}

    @Test public void mainScreenShowsSavedLogin(){
        Link.prefs.edit().putString("account","a@b.c").apply(); open();
        assertEquals(url(),a.url.getText().toString()); assertEquals("Pixel",a.name.getText().toString()); assertEquals("a@b.c",account());
    }
    @Test public void serverKeyLogsInOrShowsError() throws Exception{
        open(); a.url.setText("127.0.0.1:1"); click("Ключ сервера"); assertTrue(status().startsWith("Адрес сервера"));
        a.url.setText(url()); reply(403,"error","bad key"); reply(200,"token","t1","account","k");
        click("Ключ сервера"); dialog("bad",AlertDialog.BUTTON_POSITIVE); assertEquals("bad",body().getString("key")); until(()->status().equals("bad key"));
        click("Ключ сервера"); dialog("good",AlertDialog.BUTTON_POSITIVE); until(()->account().equals("k")); assertEquals("t1",Link.prefs.getString("token",null));
    }
    @Test public void googleOpensBrowserAndPollsEveryTwoSeconds() throws Exception{
        open(); reply(200,"poll","p1","login_url","http://x/login"); reply(200); reply(200,"token","t2","account","g@b.c");
        click("Google"); until(()->shadowOf(a).peekNextStartedActivity()!=null); Intent i=shadowOf(a).getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW,i.getAction()); assertEquals("http://x/login",i.getDataString());
        until(()->server.getRequestCount()==2); Thread.sleep(300); idle(); assertEquals(2,server.getRequestCount());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); until(()->account().equals("g@b.c")); assertEquals("t2",Link.prefs.getString("token",null));
    }
    @Test public void logoutForgetsLogin(){
        Link.prefs.edit().putString("token","t").putString("account","a@b.c").apply(); open(); click("Выйти");
        assertEquals("Вход не выполнен",account()); assertNull(Link.prefs.getString("token",null));
    }
    @Test public void connectListsOtherDevices() throws Exception{
        open(); click("Подключить"); assertEquals("Сначала войдите: Google или ключ сервера",status());
        connect(); assertEquals("Подключено",status()); assertEquals(Link.id,next("hello").getString("id"));
        devices(); assertEquals(1,a.devices.getChildCount()); assertEquals("PC • windows • подключиться",((Button)a.devices.getChildAt(0)).getText());
        peer.close(1000,"down"); until(()->!Link.connected); assertEquals(0,a.devices.getChildCount());
    }
    @Test public void sharingSwitchNeedsConnectionAndEndsSession() throws Exception{
        open(); a.sharing.setChecked(true); assertFalse(a.sharing.isChecked()); assertEquals("Сначала подключитесь к серверу",status());
        connect(); a.sharing.setChecked(true); assertTrue(next("sharing").getBoolean("enabled"));
        receive("type","accepted","session","s1"); a.sharing.setChecked(false); assertFalse(next("sharing").getBoolean("enabled")); assertEquals("s1",next("end").getString("session"));
    }
    @Test public void tapOnDeviceAsksForControl() throws Exception{
        open(); connect(); devices(); a.devices.getChildAt(0).performClick(); assertEquals("d2",next("request").getString("target"));
        receive("type","error","message","busy"); assertEquals("busy",status());
        receive("type","waiting","session","s1"); assertTrue(status().startsWith("Ожидание"));
        receive("type","accepted","session","s1"); assertEquals("s1",Link.viewerSid);
    }
    @Test public void viewerControlsAreSentForViewedSession() throws Exception{
        open(); connect(); receive("type","accepted","session","s1");
        for(String[] b:new String[][]{{"Назад","BACK"},{"Домой","HOME"},{"Недавние","RECENTS"}}){click(b[0]);assertEquals(b[1],next("control").getString("key"));}
        click("Текст"); dialog("я".repeat(1200),AlertDialog.BUTTON_POSITIVE); assertEquals(1000,next("control").getString("text").length());
        click("Клавиши"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9); idle(); assertTrue(next("control").getBoolean("ctrl"));
        click("Завершить"); assertEquals("s1",next("end").getString("session"));
    }
    @Test public void requestWhilePausedNotifiesAndShowsOnResume() throws Exception{
        open(); connect(); c.pause(); receive("type","request","session","s2","name","PC");
        NotificationManager n=a.getSystemService(NotificationManager.class); assertEquals(1,shadowOf(n).size());
        c.resume(); dialog(null,AlertDialog.BUTTON_NEGATIVE); assertEquals("user_declined",next("answer").getString("reason")); assertEquals(0,shadowOf(n).size());
        c.pause(); receive("type","request","session","s3"); c.resume(); dialog(null,AlertDialog.BUTTON_NEGATIVE); assertEquals("s3",next("answer").getString("session"));
    }
    @Config(qualifiers="h900dp") @Test public void framesOfViewedSessionAreDrawnAndTouchesSent() throws Exception{
        open(); connect(); receive("type","accepted","session","s1"); receive("type","frame","session","s9","jpeg",jpeg()); assertNull(a.screen.picture);
        receive("type","frame","session","s1","jpeg",jpeg()); assertEquals(10,a.screen.picture.getWidth()); float w=a.screen.getWidth(),y=a.screen.getHeight()/2f;
        JSONObject t=touch(w/2,w/2,y); assertEquals("tap",t.getString("action")); assertEquals("s1",t.getString("session")); assertEquals(0.5,t.getDouble("x"),0.01);
        t=touch(0,w,y); assertEquals("swipe",t.getString("action")); assertEquals(1,t.getDouble("x2"),0.01);
        receive("type","ended","session","s1"); assertNull(a.screen.picture);
    }
    /** Stand-in for the device's screen capture, which Robolectric lacks: a projection for a granted capture. */
    @Implements(MediaProjectionManager.class) public static class Granted{@Implementation protected MediaProjection getMediaProjection(int r,Intent d){return r!=Activity.RESULT_OK?null:new MediaProjection(RuntimeEnvironment.getApplication(),(IMediaProjection)Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),new Class<?>[]{IMediaProjection.class},(p,m,x)->m.getReturnType()==boolean.class?true:m.getReturnType()==int.class?0:null));}}
    @Config(shadows=Granted.class) @Test public void hostAnswersStreamsAndCarriesOutControls() throws Exception{
        open(); connect(); allow("s2",Activity.RESULT_CANCELED); assertEquals("screen_permission_denied",next("answer").getString("reason"));
        Robolectric.buildService(ProjectionService.class,new Intent().putExtra("session","s3")).create().startCommand(0,1); assertEquals("projection_error",next("answer").getString("reason"));
        ProjectionService p=Robolectric.buildService(ProjectionService.class,allow("h1",Activity.RESULT_OK)).create().startCommand(0,1).get(); assertTrue(next("answer").getBoolean("accept"));
        p.frame(new Image(){public int getFormat(){return 1;} public int getWidth(){return 4;} public int getHeight(){return 2;} public long getTimestamp(){return 0;} public int getTransform(){return 0;} public int getScalingMode(){return 0;} public void close(){}
            public Plane[] getPlanes(){return new Plane[]{new Plane(){public int getRowStride(){return 16;} public int getPixelStride(){return 4;} public ByteBuffer getBuffer(){return ByteBuffer.allocate(32);}}};}});
        assertEquals("h1",next("frame").getString("session"));
        ControlService s=Robolectric.setupService(ControlService.class); s.onServiceConnected();
        for(String sid:new String[]{"h9","h1"})receive("type","control","session",sid,"action","nav","key","HOME");
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME),shadowOf(s).getGlobalActionsPerformed());
        receive("type","ended","session","h1"); assertNull(Link.hostSid); assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }
}
