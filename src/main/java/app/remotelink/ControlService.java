package app.remotelink;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONObject;

/** Accessibility service: carries out the controls of the session this phone hosts. */
public class ControlService extends AccessibilityService {
    static ControlService instance;
    @Override protected void onServiceConnected(){instance=this;}
    @Override public void onDestroy(){instance=null;super.onDestroy();}
    @Override public void onAccessibilityEvent(AccessibilityEvent e){} @Override public void onInterrupt(){}
    void perform(JSONObject m){String a=m.optString("action"),k=m.optString("key");DisplayMetrics d=new DisplayMetrics();getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(d);
        if("tap".equals(a)||"swipe".equals(a)){Path p=new Path();p.moveTo((float)m.optDouble("x")*d.widthPixels,(float)m.optDouble("y")*d.heightPixels);if("swipe".equals(a))p.lineTo((float)m.optDouble("x2")*d.widthPixels,(float)m.optDouble("y2")*d.heightPixels);
            dispatchGesture(new GestureDescription.Builder().addStroke(new GestureDescription.StrokeDescription(p,0,"tap".equals(a)?50:300)).build(),null,null);}
        else if("nav".equals(a))performGlobalAction("HOME".equals(k)?GLOBAL_ACTION_HOME:"RECENTS".equals(k)?GLOBAL_ACTION_RECENTS:GLOBAL_ACTION_BACK);
        else if("text".equals(a)){AccessibilityNodeInfo f=findFocus(AccessibilityNodeInfo.FOCUS_INPUT);if(f!=null){Bundle b=new Bundle();b.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,m.optString("text"));f.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT,b);}}}
}
