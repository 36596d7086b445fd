package app.remotelink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

/** The remote screen: frames of the viewed session scaled to fit; touches are sent as taps or swipes. */
public class ScreenView extends View {
    Bitmap picture; final RectF box=new RectF(); float x0,y0;
    public ScreenView(Context c){super(c);setBackgroundColor(Color.BLACK);}
    public void frame(String jpeg){byte[] b=Base64.decode(jpeg,Base64.DEFAULT);Bitmap p=BitmapFactory.decodeByteArray(b,0,b.length);if(p!=null){picture=p;invalidate();}}
    public void clear(){picture=null;invalidate();}
    boolean fit(){if(picture==null)return false;float s=Math.min(getWidth()/(float)picture.getWidth(),getHeight()/(float)picture.getHeight()),w=picture.getWidth()*s,h=picture.getHeight()*s;box.set((getWidth()-w)/2,(getHeight()-h)/2,(getWidth()+w)/2,(getHeight()+h)/2);return w>0&&h>0;}
    @Override protected void onDraw(Canvas c){if(fit())c.drawBitmap(picture,null,box,null);}
    float fx(float x){return Math.max(0,Math.min(1,(x-box.left)/box.width()));} float fy(float y){return Math.max(0,Math.min(1,(y-box.top)/box.height()));}
    @Override public boolean onTouchEvent(MotionEvent e){if(!fit())return false;
        if(e.getAction()==MotionEvent.ACTION_DOWN){x0=e.getX();y0=e.getY();}
        else if(e.getAction()==MotionEvent.ACTION_UP)Link.control(Math.hypot(e.getX()-x0,e.getY()-y0)<20?Link.json("action","tap","x",fx(x0),"y",fy(y0)):Link.json("action","swipe","x",fx(x0),"y",fy(y0),"x2",fx(e.getX()),"y2",fy(e.getY())));
        return true;}
}
