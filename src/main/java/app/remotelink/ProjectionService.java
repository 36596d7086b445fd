package app.remotelink;

import android.app.*;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.*;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;

/** Streams this phone's screen to the session's viewer as JPEG frames, at most 5 a second. */
public class ProjectionService extends Service {
    MediaProjection projection; VirtualDisplay display; ImageReader reader; String session; long last;
    @Override public IBinder onBind(Intent i){return null;}
    @Override public int onStartCommand(Intent i,int flags,int startId){
        session=i.getStringExtra("session"); Handler main=new Handler(Looper.getMainLooper());
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("screen","Трансляция экрана",NotificationManager.IMPORTANCE_LOW));
        startForeground(2,new Notification.Builder(this,"screen").setSmallIcon(android.R.drawable.ic_menu_view).setContentTitle("RemoteLink транслирует экран").build(),ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        projection=getSystemService(MediaProjectionManager.class).getMediaProjection(i.getIntExtra("result",0),i.getParcelableExtra("permission"));
        if(projection==null){Link.send(Link.json("type","answer","session",session,"accept",false,"reason","projection_error"));stopSelf();return START_NOT_STICKY;}
        projection.registerCallback(new MediaProjection.Callback(){@Override public void onStop(){if(session.equals(Link.hostSid))Link.end();}},main);
        DisplayMetrics m=new DisplayMetrics(); getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(m); int w=m.widthPixels/2,h=m.heightPixels/2;
        reader=ImageReader.newInstance(w,h,PixelFormat.RGBA_8888,2); reader.setOnImageAvailableListener(r->{Image img=r.acquireLatestImage();if(img!=null)frame(img);},main);
        display=projection.createVirtualDisplay("RemoteLink",w,h,m.densityDpi/2,DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,reader.getSurface(),null,null);
        Link.hostSid=session;
        Link.send(Link.json("type","answer","session",session,"accept",true));
        return START_NOT_STICKY;
    }
    void frame(Image img){try(img){if(SystemClock.uptimeMillis()-last<200)return;last=SystemClock.uptimeMillis();
        Image.Plane p=img.getPlanes()[0]; Bitmap b=Bitmap.createBitmap(p.getRowStride()/p.getPixelStride(),img.getHeight(),Bitmap.Config.ARGB_8888); b.copyPixelsFromBuffer(p.getBuffer());
        ByteArrayOutputStream o=new ByteArrayOutputStream(); Bitmap.createBitmap(b,0,0,img.getWidth(),img.getHeight()).compress(Bitmap.CompressFormat.JPEG,60,o);
        Link.send(Link.json("type","frame","session",session,"jpeg",Base64.encodeToString(o.toByteArray(),Base64.NO_WRAP)));}}
    @Override public void onDestroy(){if(session!=null&&session.equals(Link.hostSid))Link.hostSid=null;if(display!=null)display.release();if(reader!=null)reader.close();if(projection!=null)projection.stop();super.onDestroy();}
}
