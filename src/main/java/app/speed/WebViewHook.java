/*
 * Speeds up or slows down time inside the pages shown by WebViews and X5 WebViews of the top
 * activity, by running a JavaScript installer in each web view found under the activity's decor
 * view. setSpeed builds the script with the requested speed and enabled flag. injectIntoViews
 * walks the view tree and passes each web view to evalJavascript. If no web view is found while
 * scaling is on, scheduleRetry and retryInject search again on the view's queue with growing
 * delays, up to five times. The installer keeps its state on the page's top window, so later
 * injections reuse it and only pass new settings.
 */
package app.speed;

import util.Logger;
import android.app.Activity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.mirezo.core.ToolkitInit;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers find web views and run scripts in them, while the instance methods build the
 * speed script and drive the retries. The only Java state kept between calls is the cached X5
 * class; speed, enable state and virtual clocks live in each page.
 */
public final class WebViewHook {

    /**
     * Set by isX5WebView the first time the X5 class loads, then reused by every later check.
     * While that class can't be found it stays null, so each check tries to load it again.
     */
    public static Class<?> x5WebViewClass;

    /**
     * Runs js in webView and logs its result under tag. A standard WebView is called directly, and
     * an X5 view is called through reflection because its class is only found at run time. Any
     * other view is skipped without a log line. Nothing is returned, so callers can't tell whether
     * the script ran.
     */
    public static void evalJavascript(View webView, String js, String tag) {
        // evaluateJavascript hands back the script's value as JSON text. The speed script returns
        // a JSON string of its state, so that arrives here quoted and escaped a second time. A
        // script with no return value, such as the script-tag loader, logs null.
        ValueCallback<String> done = result ->
                Log.v("WebViewHook", tag + " eval cb=" + result);
        // Checked first, so a standard WebView takes the direct call and never goes through
        // reflection.
        if (webView instanceof WebView) {
            ((WebView) webView).evaluateJavascript(js, done);
            return;
        }
        // Only views whose class is the X5 WebView class or a subclass of it are tried; other
        // views fall through silently.
        if (isX5WebView(webView)) {
            try {
                // Looked up on every call by name and parameter types. getMethod finds public
                // methods, including inherited ones.
                Method m = webView.getClass().getMethod(
                        "evaluateJavascript", String.class, ValueCallback.class);
                m.invoke(webView, js, done);
            } catch (Throwable t) {
                // Errors from the reflective lookup and from the X5 method itself (the latter
                // wrapped in InvocationTargetException) end up here and are only logged, so
                // injectIntoViews still counts the view.
                Log.e("WebViewHook", tag + " X5 evaluateJavascript failed", t);
            }
        }
    }

    /**
     * Tells whether view is an X5 WebView. A null view, or a class that can't be loaded, gives
     * false. Catching Throwable also covers class-loading errors, which are not Exceptions.
     */
    private static boolean isX5WebView(View view) {
        if (view == null) {
            return false;
        }
        try {
            // Class.forName with one argument searches this class's own loader, so the X5 classes
            // must be visible to it.
            if (x5WebViewClass == null) {
                x5WebViewClass = Class.forName("com.tencent.smtt.sdk.WebView");
            }
            // isAssignableFrom accepts the X5 class itself and any subclass, so app-specific X5
            // subclasses are matched too.
            return x5WebViewClass.isAssignableFrom(view.getClass());
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Walks the view tree depth-first from root and passes each WebView or X5 WebView two scripts:
     * js, then a loader that runs the time hooks from a page script element. Returns how many web
     * views were handed both scripts. Evaluation is asynchronous, so the count doesn't show
     * whether the pages ran them. A null root gives 0, since every type check fails.
     */
    public static int injectIntoViews(View root, String js) {
        int injected = 0;
        // A match here doesn't stop the descent below. android.webkit.WebView is itself a
        // ViewGroup, so its own child views are visited as well.
        if (root instanceof WebView || isX5WebView(root)) {
            try {
                // The identity hash in hex names this view in the logs, so the two evaluations and
                // any failure line for one view can be matched.
                String tag = "WebView@" + Integer.toHexString(System.identityHashCode(root));
                Log.d("WebViewHook", "inject " + tag);
                // When js is the speed script, each sync it runs resets both engine flags and sets
                // them again for every engine it finds, using t, which is spd while enabled and 1
                // otherwise. A Laya timer gets scale t and an Egret ticker gets timescale t; both
                // also set the delta-patch flag, so clocks and timers keep scaling as well.
                // Egret's own setTimeout and setInterval are wrapped once, so their delays go
                // through the same scaling.
                evalJavascript(root, js, tag);
                // 只含初始化部分的脚本，以 <script> 标签再注入一次
                String bootstrap = "(function(){try{var R=window.top||window;if(typeof R.__sg_setSpeed!=='function'){"
                        + "var _sgNDN=R.Date.now;"
                        + "var realDN=function(){return _sgNDN.call(R.Date);};"
                        + "var _sgNPN=(R.performance&&typeof R.performance.now==='function')?R.performance.now.bind(R.performance):null;"
                        + "var realRAF=R.requestAnimationFrame?R.requestAnimationFrame.bind(R):null;"
                        + "var realWR=R.webkitRequestAnimationFrame?R.webkitRequestAnimationFrame.bind(R):null;"
                        + "var realMR=R.msRequestAnimationFrame?R.msRequestAnimationFrame.bind(R):null;"
                        + "var realRIC=R.requestIdleCallback?R.requestIdleCallback.bind(R):null;"
                        + "var realST=R.setTimeout.bind(R);var realSI=R.setInterval.bind(R);"
                        + "var spd=1,en=false,gEngScaleOnly=false,gDtPatch=false;"
                        + "var br=realDN(),bv=br;"
                        + "var pr=_sgNPN?_sgNPN():0,pv=pr;"
                        + "R.addEventListener('error',function(ev){try{console.log('[Toolkit][err]',ev&&ev.message);}catch(_e){}});"
                        + "function vn(){var r=realDN();if(!en){bv+=r-br;br=r;return bv;}"
                        + "if(gEngScaleOnly&&!gDtPatch){bv+=r-br;br=r;return bv;}"
                        + "var d=(r-br)*spd;br=r;bv+=d;return bv;}"
                        + "function pn(){if(!_sgNPN)return 0;var r=_sgNPN();if(!en){pv+=r-pr;pr=r;return pv;}"
                        + "if(gEngScaleOnly&&!gDtPatch){pv+=r-pr;pr=r;return pv;}"
                        + "var d=(r-pr)*spd;pr=r;pv+=d;return pv;}"
                        + "function sdelay(delay){var d=Number(delay);if(!isFinite(d)||d<0)d=0;if(en&&spd>0&&d>0&&(!gEngScaleOnly||gDtPatch))d=d/spd;if(d<4)d=4;return d;}"
                        + "function sgRafDispatch(rr,cb){return rr(function(){try{cb(pn());}catch(x){throw x;}});}"
                        + "try{R.Date.now=function(){return vn();};}catch(e1){}"
                        + "if(_sgNPN)try{R.performance.now=function(){return pn();};}catch(e2){}"
                        + "var realPAF=R.requestPostAnimationFrame?R.requestPostAnimationFrame.bind(R):null;"
                        + "if(realRAF)try{R.requestAnimationFrame=function(cb){return sgRafDispatch(realRAF,cb);};}catch(e3){}"
                        + "if(realWR)try{R.webkitRequestAnimationFrame=function(cb){return sgRafDispatch(realWR,cb);};}catch(ew){}"
                        + "if(realMR)try{R.msRequestAnimationFrame=function(cb){return sgRafDispatch(realMR,cb);};}catch(em){}"
                        + "if(realPAF)try{R.requestPostAnimationFrame=function(cb){return sgRafDispatch(realPAF,cb);};}catch(ep){}"
                        + "if(realRIC)try{R.requestIdleCallback=function(cb,opts){var o=opts||{};if(en&&spd>0&&typeof o.timeout==='number'&&(!gEngScaleOnly||gDtPatch))o.timeout=Math.max(4,o.timeout/spd);return realRIC(cb,o);};}catch(er){}"
                        + "try{R.setTimeout=function(fn,delay){var args=[].slice.call(arguments,2),d=sdelay(delay);if(typeof fn==='function')return realST.call(R,function(){return fn.apply(R,args);},d);return realST.apply(R,[fn,delay].concat(args));};"
                        + "R.setInterval=function(fn,delay){var args=[].slice.call(arguments,2),d=sdelay(delay);if(typeof fn==='function')return realSI.call(R,function(){return fn.apply(R,args);},d);return realSI.apply(R,[fn,delay].concat(args));};"
                        + "}catch(e4){}"
                        + "function patchWin(w){if(!w||w===R)return;try{"
                        + "if(w.Date)try{w.Date.now=function(){return vn();};}catch(e5d){}"
                        + "if(w.performance)w.performance.now=function(){return pn();};"
                        + "var oST=w.setTimeout.bind(w),oSI=w.setInterval.bind(w),oRAF=w.requestAnimationFrame?w.requestAnimationFrame.bind(w):null;"
                        + "var oWR=w.webkitRequestAnimationFrame?w.webkitRequestAnimationFrame.bind(w):null,oMR=w.msRequestAnimationFrame?w.msRequestAnimationFrame.bind(w):null;"
                        + "var oPAF=w.requestPostAnimationFrame?w.requestPostAnimationFrame.bind(w):null;"
                        + "w.setTimeout=function(fn,delay){var a=[].slice.call(arguments,2),dd=sdelay(delay);if(typeof fn==='function')return oST(function(){return fn.apply(w,a);},dd);return oST.apply(w,[fn,delay].concat(a));};"
                        + "w.setInterval=function(fn,delay){var a=[].slice.call(arguments,2),dd=sdelay(delay);if(typeof fn==='function')return oSI(function(){return fn.apply(w,a);},dd);return oSI.apply(w,[fn,delay].concat(a));};"
                        + "if(oRAF)w.requestAnimationFrame=function(cb){return sgRafDispatch(oRAF,cb);};"
                        + "if(oWR)w.webkitRequestAnimationFrame=function(cb){return sgRafDispatch(oWR,cb);};"
                        + "if(oMR)w.msRequestAnimationFrame=function(cb){return sgRafDispatch(oMR,cb);};"
                        + "if(oPAF)w.requestPostAnimationFrame=function(cb){return sgRafDispatch(oPAF,cb);};"
                        + "}catch(e5){}}"
                        + "function walk(win,dp){if(dp>12)return;try{var n=win.frames.length;for(var i=0;i<n;i++){try{var f=win.frames[i];patchWin(f);walk(f,dp+1);}catch(e6){}}}catch(e7){}}"
                        + "function patchDirectorDeltaTime(dir){try{if(!dir||dir.__sg_dtPatched)return;if(typeof dir.calculateDeltaTime!=='function')return;var origDt=dir.calculateDeltaTime.bind(dir);dir.__sg_dtPatched=true;dir.calculateDeltaTime=function(now){origDt(now);if(en&&spd>1&&this._deltaTime>0){var nd=this._deltaTime*spd;if(nd>0.2)nd=0.2;this._deltaTime=nd;}};}catch(edp){}}"
                        + "function applyCocosEngineTimeScale(){var t=en?spd:1;if(!isFinite(t)||t<=0)t=1;gEngScaleOnly=false;gDtPatch=false;"
                        + "function cocosOne(win){try{var cc=win.cc||win.CC;if(!cc)return;var dir=cc.director;if(!dir&&cc.Director&&cc.Director.sharedDirector)dir=cc.Director.sharedDirector;if(!dir)return;var sch=dir.getScheduler&&dir.getScheduler();var am=dir.getActionManager&&dir.getActionManager();var ams=am&&am.getScheduler&&am.getScheduler();"
                        + "if(typeof dir.calculateDeltaTime==='function'){"
                        + "if(sch&&sch.setTimeScale)sch.setTimeScale(1);"
                        + "if(ams&&ams.setTimeScale)ams.setTimeScale(1);"
                        + "if(typeof dir.globalGameTimeScale==='number')dir.globalGameTimeScale=1;"
                        + "if(dir._globalGameTimeScale!==undefined)dir._globalGameTimeScale=1;"
                        + "patchDirectorDeltaTime(dir);"
                        + "gEngScaleOnly=true;gDtPatch=true;}else{"
                        + "if(sch&&sch.setTimeScale){sch.setTimeScale(t);gEngScaleOnly=true;}"
                        + "if(ams&&ams.setTimeScale){ams.setTimeScale(t);gEngScaleOnly=true;}"
                        + "if(typeof dir.globalGameTimeScale==='number'){dir.globalGameTimeScale=t;gEngScaleOnly=true;}"
                        + "if(dir._globalGameTimeScale!==undefined){dir._globalGameTimeScale=t;gEngScaleOnly=true;}}}catch(eco){}}"
                        + "function cocosWalk(win,dp){if(dp>12)return;try{cocosOne(win);var n=win.frames.length;for(var i=0;i<n;i++)cocosWalk(win.frames[i],dp+1);}catch(ecw){}}"
                        + "try{cocosOne(R);cocosWalk(R,0);}catch(ecr){}"
                        + "function layaOne(win){try{if(win.Laya&&win.Laya.timer&&typeof win.Laya.timer.scale==='number'){win.Laya.timer.scale=t;gEngScaleOnly=true;gDtPatch=true;}}catch(el){}}"
                        + "function layaWalk(win,dp){if(dp>12)return;try{layaOne(win);var n=win.frames.length;for(var i=0;i<n;i++)layaWalk(win.frames[i],dp+1);}catch(elw){}}"
                        + "try{layaOne(R);layaWalk(R,0);}catch(el0){}"
                        + "function patchEgretTimeouts(E){try{if(!E||E.__sg_egto)return;E.__sg_egto=true;"
                        + "if(typeof E.setTimeout==='function'){var f=E.setTimeout;E.setTimeout=function(){var a=[].slice.call(arguments);"
                        + "if(typeof a[2]==='number'&&a[2]>0)a[2]=sdelay(a[2]);else if(typeof a[0]==='function'&&typeof a[1]==='number'&&a[1]>0)a[1]=sdelay(a[1]);return f.apply(this,a);};}"
                        + "if(typeof E.setInterval==='function'){var fi=E.setInterval;E.setInterval=function(){var a=[].slice.call(arguments);"
                        + "if(typeof a[2]==='number'&&a[2]>0)a[2]=sdelay(a[2]);else if(typeof a[0]==='function'&&typeof a[1]==='number'&&a[1]>0)a[1]=sdelay(a[1]);return fi.apply(this,a);};}"
                        + "}catch(ex){}}"
                        + "function egretOne(win){try{var E=win.egret;if(!E||!E.Ticker)return;var tk=E.Ticker.getInstance&&E.Ticker.getInstance();if(tk&&tk.setTimeScale)tk.setTimeScale(t);"
                        + "gEngScaleOnly=true;gDtPatch=true;patchEgretTimeouts(E);}catch(ee){}}"
                        + "function egretWalk(win,dp){if(dp>12)return;try{egretOne(win);var n=win.frames.length;for(var i=0;i<n;i++)egretWalk(win.frames[i],dp+1);}catch(eew){}}"
                        + "try{egretOne(R);egretWalk(R,0);}catch(ee0){}}"
                        + "function syncFrames(){walk(R,0);applyCocosEngineTimeScale();}"
                        + "function startBurst(){try{if(R.__sg_iv)clearInterval(R.__sg_iv);}catch(e8){}var L=50;"
                        + "R.__sg_iv=setInterval(function(){syncFrames();if(--L<=0){try{clearInterval(R.__sg_iv);}catch(e9){}R.__sg_iv=null;}},100);}"
                        + "R.__sg_setSpeed=function(s){var ns=Number(s);if(!isFinite(ns)||ns<=0)return;vn();pn();spd=ns;syncFrames();startBurst();};"
                        + "R.__sg_setEnable=function(e){vn();pn();en=!!e;syncFrames();if(en)startBurst();else{try{if(R.__sg_iv)clearInterval(R.__sg_iv);}catch(ea){}R.__sg_iv=null;}};"
                        + "R.__sg_syncFrames=syncFrames;"
                        + "R.__sg_getState=function(){return{speed:spd,enabled:en,engineScaleOnly:gEngScaleOnly,dtPatch:gDtPatch,href:(R.location&&R.location.href)||'',frames:(function(){try{return R.frames.length;}catch(eb){return -1;}}())};};"
                        + "syncFrames();}"
                        + "}catch(ec){console.log('[Toolkit]sg',String(ec));}})()";
                // The installer text is Base64-encoded without line wraps and decoded with atob,
                // so it fits in one single-quoted JavaScript string without escaping its own
                // quotes. The page runs it by inserting a script element; an inline script runs
                // during appendChild, and the element is removed afterwards. The installer first
                // checks for __sg_setSpeed on the top window, so it does nothing where js already
                // installed the hooks. Where it installs first, it starts at speed 1 and disabled.
                String scriptTagLoader = "(function(){try{var c=atob('"
                        + Base64.encodeToString(bootstrap.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                        + "');var s=document.createElement('script');s.textContent=c;(document.head||document.documentElement).appendChild(s);if(s.parentNode)s.parentNode.removeChild(s);}catch(e){console.log('[Toolkit]pw',String(e));}})()";
                // The -pw suffix tells the loader's log line apart from the js evaluation of the
                // same view.
                evalJavascript(root, scriptTagLoader, tag + "-pw");
                // Counted once both scripts are queued, whatever the page later does with them. An
                // exception thrown earlier in this block leaves this view uncounted.
                injected++;
            } catch (Exception e) {
                // Logged and swallowed, so one failing web view doesn't stop the walk over its
                // siblings and children.
                Log.e("WebViewHook", "inject failed view@" + Integer.toHexString(System.identityHashCode(root)), e);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            // Each child's count is added to the total, so a web view nested at any depth is
            // counted once.
            for (int i = 0; i < vg.getChildCount(); i++) {
                injected += injectIntoViews(vg.getChildAt(i), js);
            }
        }
        return injected;
    }

    /**
     * Posts retryInject for attempt on root's message queue after 200 ms times (attempt + 1). For
     * attempts 0 to 4 that is 200, 400, 600, 800 and 1000 ms, so a chain started at 0 spans at
     * most 3000 ms. root only serves to post the action; retryInject looks up the top activity
     * again when it runs.
     */
    public final void scheduleRetry(final View root, final int attempt) {
        // Caps the chain at five retries: retryInject passes attempt + 1 back here, and attempt 5
        // ends it.
        if (attempt >= 5) return;
        root.postDelayed(() -> retryInject(attempt), 200L * (attempt + 1));
    }

    // 每轮用当前速度重新生成脚本
    private void retryInject(int attempt) {
        // Ends the chain once HookConfig is no longer running, so a pending retry does not turn
        // scaling back on.
        if (!HookConfig.getInstance().running) return;
        // The top activity may have changed since the retry was posted, so the decor view is
        // fetched again instead of reusing the posted root. A missing activity or window ends the
        // chain without posting another retry.
        Activity top = ToolkitInit.getTopActivity();
        if (top == null) return;
        View root = top.getWindow() != null ? top.getWindow().getDecorView() : null;
        if (root == null) return;
        // This is the same installer as in setSpeed, but it always enables and takes the speed
        // from HookConfig at this attempt, so a speed changed while retries are pending is used
        // by the next try. For Cocos directors with calculateDeltaTime, the engine timescales are
        // reset to 1 and each frame delta is multiplied by spd only when spd is above 1, capped at
        // 0.2 s, e.g. 1/60 s at spd 3 gives 0.05 s while spd 20 gives 0.33 s clipped to 0.2. Child
        // frames up to 12 levels deep get hooks bound to the top window's clocks; frames that
        // throw on access are skipped. After a speed change or enable, a burst re-syncs every 100
        // ms for 50 rounds so frames and engines that appear later are still patched; when the
        // script runs in the top window, that setInterval is the patched one, so its period is
        // scaled too.
        String script = "(function(){try{var R=window.top||window;if(typeof R.__sg_setSpeed!=='function'){"
                + "var _sgNDN=R.Date.now;"
                + "var realDN=function(){return _sgNDN.call(R.Date);};"
                + "var _sgNPN=(R.performance&&typeof R.performance.now==='function')?R.performance.now.bind(R.performance):null;"
                + "var realRAF=R.requestAnimationFrame?R.requestAnimationFrame.bind(R):null;"
                + "var realWR=R.webkitRequestAnimationFrame?R.webkitRequestAnimationFrame.bind(R):null;"
                + "var realMR=R.msRequestAnimationFrame?R.msRequestAnimationFrame.bind(R):null;"
                + "var realRIC=R.requestIdleCallback?R.requestIdleCallback.bind(R):null;"
                + "var realST=R.setTimeout.bind(R);var realSI=R.setInterval.bind(R);"
                + "var spd=1,en=false,gEngScaleOnly=false,gDtPatch=false;"
                + "var br=realDN(),bv=br;"
                + "var pr=_sgNPN?_sgNPN():0,pv=pr;"
                + "R.addEventListener('error',function(ev){try{console.log('[Toolkit][err]',ev&&ev.message);}catch(_e){}});"
                + "function vn(){var r=realDN();if(!en){bv+=r-br;br=r;return bv;}"
                + "if(gEngScaleOnly&&!gDtPatch){bv+=r-br;br=r;return bv;}"
                + "var d=(r-br)*spd;br=r;bv+=d;return bv;}"
                + "function pn(){if(!_sgNPN)return 0;var r=_sgNPN();if(!en){pv+=r-pr;pr=r;return pv;}"
                + "if(gEngScaleOnly&&!gDtPatch){pv+=r-pr;pr=r;return pv;}"
                + "var d=(r-pr)*spd;pr=r;pv+=d;return pv;}"
                + "function sdelay(delay){var d=Number(delay);if(!isFinite(d)||d<0)d=0;if(en&&spd>0&&d>0&&(!gEngScaleOnly||gDtPatch))d=d/spd;if(d<4)d=4;return d;}"
                + "function sgRafDispatch(rr,cb){return rr(function(){try{cb(pn());}catch(x){throw x;}});}"
                + "try{R.Date.now=function(){return vn();};}catch(e1){}"
                + "if(_sgNPN)try{R.performance.now=function(){return pn();};}catch(e2){}"
                + "var realPAF=R.requestPostAnimationFrame?R.requestPostAnimationFrame.bind(R):null;"
                + "if(realRAF)try{R.requestAnimationFrame=function(cb){return sgRafDispatch(realRAF,cb);};}catch(e3){}"
                + "if(realWR)try{R.webkitRequestAnimationFrame=function(cb){return sgRafDispatch(realWR,cb);};}catch(ew){}"
                + "if(realMR)try{R.msRequestAnimationFrame=function(cb){return sgRafDispatch(realMR,cb);};}catch(em){}"
                + "if(realPAF)try{R.requestPostAnimationFrame=function(cb){return sgRafDispatch(realPAF,cb);};}catch(ep){}"
                + "if(realRIC)try{R.requestIdleCallback=function(cb,opts){var o=opts||{};if(en&&spd>0&&typeof o.timeout==='number'&&(!gEngScaleOnly||gDtPatch))o.timeout=Math.max(4,o.timeout/spd);return realRIC(cb,o);};}catch(er){}"
                + "try{R.setTimeout=function(fn,delay){var args=[].slice.call(arguments,2),d=sdelay(delay);if(typeof fn==='function')return realST.call(R,function(){return fn.apply(R,args);},d);return realST.apply(R,[fn,delay].concat(args));};"
                + "R.setInterval=function(fn,delay){var args=[].slice.call(arguments,2),d=sdelay(delay);if(typeof fn==='function')return realSI.call(R,function(){return fn.apply(R,args);},d);return realSI.apply(R,[fn,delay].concat(args));};"
                + "}catch(e4){}"
                + "function patchWin(w){if(!w||w===R)return;try{"
                + "if(w.Date)try{w.Date.now=function(){return vn();};}catch(e5d){}"
                + "if(w.performance)w.performance.now=function(){return pn();};"
                + "var oST=w.setTimeout.bind(w),oSI=w.setInterval.bind(w),oRAF=w.requestAnimationFrame?w.requestAnimationFrame.bind(w):null;"
                + "var oWR=w.webkitRequestAnimationFrame?w.webkitRequestAnimationFrame.bind(w):null,oMR=w.msRequestAnimationFrame?w.msRequestAnimationFrame.bind(w):null;"
                + "var oPAF=w.requestPostAnimationFrame?w.requestPostAnimationFrame.bind(w):null;"
                + "w.setTimeout=function(fn,delay){var a=[].slice.call(arguments,2),dd=sdelay(delay);if(typeof fn==='function')return oST(function(){return fn.apply(w,a);},dd);return oST.apply(w,[fn,delay].concat(a));};"
                + "w.setInterval=function(fn,delay){var a=[].slice.call(arguments,2),dd=sdelay(delay);if(typeof fn==='function')return oSI(function(){return fn.apply(w,a);},dd);return oSI.apply(w,[fn,delay].concat(a));};"
                + "if(oRAF)w.requestAnimationFrame=function(cb){return sgRafDispatch(oRAF,cb);};"
                + "if(oWR)w.webkitRequestAnimationFrame=function(cb){return sgRafDispatch(oWR,cb);};"
                + "if(oMR)w.msRequestAnimationFrame=function(cb){return sgRafDispatch(oMR,cb);};"
                + "if(oPAF)w.requestPostAnimationFrame=function(cb){return sgRafDispatch(oPAF,cb);};"
                + "}catch(e5){}}"
                + "function walk(win,dp){if(dp>12)return;try{var n=win.frames.length;for(var i=0;i<n;i++){try{var f=win.frames[i];patchWin(f);walk(f,dp+1);}catch(e6){}}}catch(e7){}}"
                + "function patchDirectorDeltaTime(dir){try{if(!dir||dir.__sg_dtPatched)return;if(typeof dir.calculateDeltaTime!=='function')return;var origDt=dir.calculateDeltaTime.bind(dir);dir.__sg_dtPatched=true;dir.calculateDeltaTime=function(now){origDt(now);if(en&&spd>1&&this._deltaTime>0){var nd=this._deltaTime*spd;if(nd>0.2)nd=0.2;this._deltaTime=nd;}};}catch(edp){}}"
                + "function applyCocosEngineTimeScale(){var t=en?spd:1;if(!isFinite(t)||t<=0)t=1;gEngScaleOnly=false;gDtPatch=false;"
                + "function cocosOne(win){try{var cc=win.cc||win.CC;if(!cc)return;var dir=cc.director;if(!dir&&cc.Director&&cc.Director.sharedDirector)dir=cc.Director.sharedDirector;if(!dir)return;var sch=dir.getScheduler&&dir.getScheduler();var am=dir.getActionManager&&dir.getActionManager();var ams=am&&am.getScheduler&&am.getScheduler();"
                + "if(typeof dir.calculateDeltaTime==='function'){"
                + "if(sch&&sch.setTimeScale)sch.setTimeScale(1);"
                + "if(ams&&ams.setTimeScale)ams.setTimeScale(1);"
                + "if(typeof dir.globalGameTimeScale==='number')dir.globalGameTimeScale=1;"
                + "if(dir._globalGameTimeScale!==undefined)dir._globalGameTimeScale=1;"
                + "patchDirectorDeltaTime(dir);"
                + "gEngScaleOnly=true;gDtPatch=true;}else{"
                + "if(sch&&sch.setTimeScale){sch.setTimeScale(t);gEngScaleOnly=true;}"
                + "if(ams&&ams.setTimeScale){ams.setTimeScale(t);gEngScaleOnly=true;}"
                + "if(typeof dir.globalGameTimeScale==='number'){dir.globalGameTimeScale=t;gEngScaleOnly=true;}"
                + "if(dir._globalGameTimeScale!==undefined){dir._globalGameTimeScale=t;gEngScaleOnly=true;}}}catch(eco){}}"
                + "function cocosWalk(win,dp){if(dp>12)return;try{cocosOne(win);var n=win.frames.length;for(var i=0;i<n;i++)cocosWalk(win.frames[i],dp+1);}catch(ecw){}}"
                + "try{cocosOne(R);cocosWalk(R,0);}catch(ecr){}"
                + "function layaOne(win){try{if(win.Laya&&win.Laya.timer&&typeof win.Laya.timer.scale==='number'){win.Laya.timer.scale=t;gEngScaleOnly=true;gDtPatch=true;}}catch(el){}}"
                + "function layaWalk(win,dp){if(dp>12)return;try{layaOne(win);var n=win.frames.length;for(var i=0;i<n;i++)layaWalk(win.frames[i],dp+1);}catch(elw){}}"
                + "try{layaOne(R);layaWalk(R,0);}catch(el0){}"
                + "function patchEgretTimeouts(E){try{if(!E||E.__sg_egto)return;E.__sg_egto=true;"
                + "if(typeof E.setTimeout==='function'){var f=E.setTimeout;E.setTimeout=function(){var a=[].slice.call(arguments);"
                + "if(typeof a[2]==='number'&&a[2]>0)a[2]=sdelay(a[2]);else if(typeof a[0]==='function'&&typeof a[1]==='number'&&a[1]>0)a[1]=sdelay(a[1]);return f.apply(this,a);};}"
                + "if(typeof E.setInterval==='function'){var fi=E.setInterval;E.setInterval=function(){var a=[].slice.call(arguments);"
                + "if(typeof a[2]==='number'&&a[2]>0)a[2]=sdelay(a[2]);else if(typeof a[0]==='function'&&typeof a[1]==='number'&&a[1]>0)a[1]=sdelay(a[1]);return fi.apply(this,a);};}"
                + "}catch(ex){}}"
                + "function egretOne(win){try{var E=win.egret;if(!E||!E.Ticker)return;var tk=E.Ticker.getInstance&&E.Ticker.getInstance();if(tk&&tk.setTimeScale)tk.setTimeScale(t);"
                + "gEngScaleOnly=true;gDtPatch=true;patchEgretTimeouts(E);}catch(ee){}}"
                + "function egretWalk(win,dp){if(dp>12)return;try{egretOne(win);var n=win.frames.length;for(var i=0;i<n;i++)egretWalk(win.frames[i],dp+1);}catch(eew){}}"
                + "try{egretOne(R);egretWalk(R,0);}catch(ee0){}}"
                + "function syncFrames(){walk(R,0);applyCocosEngineTimeScale();}"
                + "function startBurst(){try{if(R.__sg_iv)clearInterval(R.__sg_iv);}catch(e8){}var L=50;"
                + "R.__sg_iv=setInterval(function(){syncFrames();if(--L<=0){try{clearInterval(R.__sg_iv);}catch(e9){}R.__sg_iv=null;}},100);}"
                + "R.__sg_setSpeed=function(s){var ns=Number(s);if(!isFinite(ns)||ns<=0)return;vn();pn();spd=ns;syncFrames();startBurst();};"
                + "R.__sg_setEnable=function(e){vn();pn();en=!!e;syncFrames();if(en)startBurst();else{try{if(R.__sg_iv)clearInterval(R.__sg_iv);}catch(ea){}R.__sg_iv=null;}};"
                + "R.__sg_syncFrames=syncFrames;"
                + "R.__sg_getState=function(){return{speed:spd,enabled:en,engineScaleOnly:gEngScaleOnly,dtPatch:gDtPatch,href:(R.location&&R.location.href)||'',frames:(function(){try{return R.frames.length;}catch(eb){return -1;}}())};};"
                + "syncFrames();}"
                + "R.__sg_setSpeed(" + HookConfig.getInstance().currentSpeed + ");"
                + "R.__sg_setEnable(true);if(R.__sg_syncFrames)R.__sg_syncFrames();"
                + "try{return JSON.stringify(R.__sg_getState?R.__sg_getState():{});}catch(ed){return JSON.stringify({err:String(ed)});}"
                + "}catch(ec){console.log('[Toolkit]sg',String(ec));}})()";
        // Only a count of zero keeps the chain going. Any web view found ends it, even if more web
        // views appear later.
        int count = injectIntoViews(root, script);
        // next is both the number logged and the attempt passed on, so the log numbers retries
        // from 1 to 5.
        int next = attempt + 1;
        Logger.log("WebViewHook", "inject retry #" + next + " count=" + count);
        if (count == 0) {
            scheduleRetry(root, next);
        }
    }

    /**
     * Applies speed spd and the enabled flag en to every web view under the top activity's decor
     * view. spd is written into the script the way Java formats a float, so 2.5f becomes 2.5 and
     * 1f becomes 1.0. NaN and Infinity come out as text that the script's finite check rejects, as
     * it also rejects zero or less, so the previous speed stays. Exceptions are logged, not
     * thrown.
     */
    public final void setSpeed(float spd, boolean en) {
        try {
            Activity top = ToolkitInit.getTopActivity();
            // With no top activity nothing is injected and, unlike an empty view tree, no retry is
            // scheduled.
            if (top == null) {
                Log.w("WebViewHook", "setSpeed skipped: top activity is null");
                return;
            }
            // Date.now and performance.now become virtual clocks. Each call adds the real time
            // passed since the last call to a running value, multiplied by spd while enabled. With
            // spd 2, 100 real ms move the clock 200 ms, and the clock never jumps back. setSpeed
            // and setEnable read both clocks before changing spd or en, so time already passed
            // counts at the old rate. When only an engine timescale carries the speed, as for a
            // Cocos director without calculateDeltaTime, clocks and delays run at the real rate so
            // the speed isn't applied twice.
            String script = "(function(){try{var R=window.top||window;if(typeof R.__sg_setSpeed!=='function'){"
                    + "var _sgNDN=R.Date.now;"
                    + "var realDN=function(){return _sgNDN.call(R.Date);};"
                    + "var _sgNPN=(R.performance&&typeof R.performance.now==='function')?R.performance.now.bind(R.performance):null;"
                    + "var realRAF=R.requestAnimationFrame?R.requestAnimationFrame.bind(R):null;"
                    + "var realWR=R.webkitRequestAnimationFrame?R.webkitRequestAnimationFrame.bind(R):null;"
                    + "var realMR=R.msRequestAnimationFrame?R.msRequestAnimationFrame.bind(R):null;"
                    + "var realRIC=R.requestIdleCallback?R.requestIdleCallback.bind(R):null;"
                    + "var realST=R.setTimeout.bind(R);var realSI=R.setInterval.bind(R);"
                    + "var spd=1,en=false,gEngScaleOnly=false,gDtPatch=false;"
                    + "var br=realDN(),bv=br;"
                    + "var pr=_sgNPN?_sgNPN():0,pv=pr;"
                    + "R.addEventListener('error',function(ev){try{console.log('[Toolkit][err]',ev&&ev.message);}catch(_e){}});"
                    + "function vn(){var r=realDN();if(!en){bv+=r-br;br=r;return bv;}"
                    + "if(gEngScaleOnly&&!gDtPatch){bv+=r-br;br=r;return bv;}"
                    + "var d=(r-br)*spd;br=r;bv+=d;return bv;}"
                    + "function pn(){if(!_sgNPN)return 0;var r=_sgNPN();if(!en){pv+=r-pr;pr=r;return pv;}"
                    + "if(gEngScaleOnly&&!gDtPatch){pv+=r-pr;pr=r;return pv;}"
                    + "var d=(r-pr)*spd;pr=r;pv+=d;return pv;}"
                    + "function sdelay(delay){var d=Number(delay);if(!isFinite(d)||d<0)d=0;if(en&&spd>0&&d>0&&(!gEngScaleOnly||gDtPatch))d=d/spd;if(d<4)d=4;return d;}"
                    + "function sgRafDispatch(rr,cb){return rr(function(){try{cb(pn());}catch(x){throw x;}});}"
                    + "try{R.Date.now=function(){return vn();};}catch(e1){}"
                    + "if(_sgNPN)try{R.performance.now=function(){return pn();};}catch(e2){}"
                    + "var realPAF=R.requestPostAnimationFrame?R.requestPostAnimationFrame.bind(R):null;"
                    + "if(realRAF)try{R.requestAnimationFrame=function(cb){return sgRafDispatch(realRAF,cb);};}catch(e3){}"
                    + "if(realWR)try{R.webkitRequestAnimationFrame=function(cb){return sgRafDispatch(realWR,cb);};}catch(ew){}"
                    + "if(realMR)try{R.msRequestAnimationFrame=function(cb){return sgRafDispatch(realMR,cb);};}catch(em){}"
                    + "if(realPAF)try{R.requestPostAnimationFrame=function(cb){return sgRafDispatch(realPAF,cb);};}catch(ep){}"
                    + "if(realRIC)try{R.requestIdleCallback=function(cb,opts){var o=opts||{};if(en&&spd>0&&typeof o.timeout==='number'&&(!gEngScaleOnly||gDtPatch))o.timeout=Math.max(4,o.timeout/spd);return realRIC(cb,o);};}catch(er){}"
                    + "try{R.setTimeout=function(fn,delay){var args=[].slice.call(arguments,2),d=sdelay(delay);if(typeof fn==='function')return realST.call(R,function(){return fn.apply(R,args);},d);return realST.apply(R,[fn,delay].concat(args));};"
                    + "R.setInterval=function(fn,delay){var args=[].slice.call(arguments,2),d=sdelay(delay);if(typeof fn==='function')return realSI.call(R,function(){return fn.apply(R,args);},d);return realSI.apply(R,[fn,delay].concat(args));};"
                    + "}catch(e4){}"
                    + "function patchWin(w){if(!w||w===R)return;try{"
                    + "if(w.Date)try{w.Date.now=function(){return vn();};}catch(e5d){}"
                    + "if(w.performance)w.performance.now=function(){return pn();};"
                    + "var oST=w.setTimeout.bind(w),oSI=w.setInterval.bind(w),oRAF=w.requestAnimationFrame?w.requestAnimationFrame.bind(w):null;"
                    + "var oWR=w.webkitRequestAnimationFrame?w.webkitRequestAnimationFrame.bind(w):null,oMR=w.msRequestAnimationFrame?w.msRequestAnimationFrame.bind(w):null;"
                    + "var oPAF=w.requestPostAnimationFrame?w.requestPostAnimationFrame.bind(w):null;"
                    + "w.setTimeout=function(fn,delay){var a=[].slice.call(arguments,2),dd=sdelay(delay);if(typeof fn==='function')return oST(function(){return fn.apply(w,a);},dd);return oST.apply(w,[fn,delay].concat(a));};"
                    + "w.setInterval=function(fn,delay){var a=[].slice.call(arguments,2),dd=sdelay(delay);if(typeof fn==='function')return oSI(function(){return fn.apply(w,a);},dd);return oSI.apply(w,[fn,delay].concat(a));};"
                    + "if(oRAF)w.requestAnimationFrame=function(cb){return sgRafDispatch(oRAF,cb);};"
                    + "if(oWR)w.webkitRequestAnimationFrame=function(cb){return sgRafDispatch(oWR,cb);};"
                    + "if(oMR)w.msRequestAnimationFrame=function(cb){return sgRafDispatch(oMR,cb);};"
                    + "if(oPAF)w.requestPostAnimationFrame=function(cb){return sgRafDispatch(oPAF,cb);};"
                    + "}catch(e5){}}"
                    + "function walk(win,dp){if(dp>12)return;try{var n=win.frames.length;for(var i=0;i<n;i++){try{var f=win.frames[i];patchWin(f);walk(f,dp+1);}catch(e6){}}}catch(e7){}}"
                    + "function patchDirectorDeltaTime(dir){try{if(!dir||dir.__sg_dtPatched)return;if(typeof dir.calculateDeltaTime!=='function')return;var origDt=dir.calculateDeltaTime.bind(dir);dir.__sg_dtPatched=true;dir.calculateDeltaTime=function(now){origDt(now);if(en&&spd>1&&this._deltaTime>0){var nd=this._deltaTime*spd;if(nd>0.2)nd=0.2;this._deltaTime=nd;}};}catch(edp){}}"
                    + "function applyCocosEngineTimeScale(){var t=en?spd:1;if(!isFinite(t)||t<=0)t=1;gEngScaleOnly=false;gDtPatch=false;"
                    + "function cocosOne(win){try{var cc=win.cc||win.CC;if(!cc)return;var dir=cc.director;if(!dir&&cc.Director&&cc.Director.sharedDirector)dir=cc.Director.sharedDirector;if(!dir)return;var sch=dir.getScheduler&&dir.getScheduler();var am=dir.getActionManager&&dir.getActionManager();var ams=am&&am.getScheduler&&am.getScheduler();"
                    + "if(typeof dir.calculateDeltaTime==='function'){"
                    + "if(sch&&sch.setTimeScale)sch.setTimeScale(1);"
                    + "if(ams&&ams.setTimeScale)ams.setTimeScale(1);"
                    + "if(typeof dir.globalGameTimeScale==='number')dir.globalGameTimeScale=1;"
                    + "if(dir._globalGameTimeScale!==undefined)dir._globalGameTimeScale=1;"
                    + "patchDirectorDeltaTime(dir);"
                    + "gEngScaleOnly=true;gDtPatch=true;}else{"
                    + "if(sch&&sch.setTimeScale){sch.setTimeScale(t);gEngScaleOnly=true;}"
                    + "if(ams&&ams.setTimeScale){ams.setTimeScale(t);gEngScaleOnly=true;}"
                    + "if(typeof dir.globalGameTimeScale==='number'){dir.globalGameTimeScale=t;gEngScaleOnly=true;}"
                    + "if(dir._globalGameTimeScale!==undefined){dir._globalGameTimeScale=t;gEngScaleOnly=true;}}}catch(eco){}}"
                    + "function cocosWalk(win,dp){if(dp>12)return;try{cocosOne(win);var n=win.frames.length;for(var i=0;i<n;i++)cocosWalk(win.frames[i],dp+1);}catch(ecw){}}"
                    + "try{cocosOne(R);cocosWalk(R,0);}catch(ecr){}"
                    + "function layaOne(win){try{if(win.Laya&&win.Laya.timer&&typeof win.Laya.timer.scale==='number'){win.Laya.timer.scale=t;gEngScaleOnly=true;gDtPatch=true;}}catch(el){}}"
                    + "function layaWalk(win,dp){if(dp>12)return;try{layaOne(win);var n=win.frames.length;for(var i=0;i<n;i++)layaWalk(win.frames[i],dp+1);}catch(elw){}}"
                    + "try{layaOne(R);layaWalk(R,0);}catch(el0){}"
                    + "function patchEgretTimeouts(E){try{if(!E||E.__sg_egto)return;E.__sg_egto=true;"
                    + "if(typeof E.setTimeout==='function'){var f=E.setTimeout;E.setTimeout=function(){var a=[].slice.call(arguments);"
                    + "if(typeof a[2]==='number'&&a[2]>0)a[2]=sdelay(a[2]);else if(typeof a[0]==='function'&&typeof a[1]==='number'&&a[1]>0)a[1]=sdelay(a[1]);return f.apply(this,a);};}"
                    + "if(typeof E.setInterval==='function'){var fi=E.setInterval;E.setInterval=function(){var a=[].slice.call(arguments);"
                    + "if(typeof a[2]==='number'&&a[2]>0)a[2]=sdelay(a[2]);else if(typeof a[0]==='function'&&typeof a[1]==='number'&&a[1]>0)a[1]=sdelay(a[1]);return fi.apply(this,a);};}"
                    + "}catch(ex){}}"
                    + "function egretOne(win){try{var E=win.egret;if(!E||!E.Ticker)return;var tk=E.Ticker.getInstance&&E.Ticker.getInstance();if(tk&&tk.setTimeScale)tk.setTimeScale(t);"
                    + "gEngScaleOnly=true;gDtPatch=true;patchEgretTimeouts(E);}catch(ee){}}"
                    + "function egretWalk(win,dp){if(dp>12)return;try{egretOne(win);var n=win.frames.length;for(var i=0;i<n;i++)egretWalk(win.frames[i],dp+1);}catch(eew){}}"
                    + "try{egretOne(R);egretWalk(R,0);}catch(ee0){}}"
                    + "function syncFrames(){walk(R,0);applyCocosEngineTimeScale();}"
                    + "function startBurst(){try{if(R.__sg_iv)clearInterval(R.__sg_iv);}catch(e8){}var L=50;"
                    + "R.__sg_iv=setInterval(function(){syncFrames();if(--L<=0){try{clearInterval(R.__sg_iv);}catch(e9){}R.__sg_iv=null;}},100);}"
                    + "R.__sg_setSpeed=function(s){var ns=Number(s);if(!isFinite(ns)||ns<=0)return;vn();pn();spd=ns;syncFrames();startBurst();};"
                    + "R.__sg_setEnable=function(e){vn();pn();en=!!e;syncFrames();if(en)startBurst();else{try{if(R.__sg_iv)clearInterval(R.__sg_iv);}catch(ea){}R.__sg_iv=null;}};"
                    + "R.__sg_syncFrames=syncFrames;"
                    + "R.__sg_getState=function(){return{speed:spd,enabled:en,engineScaleOnly:gEngScaleOnly,dtPatch:gDtPatch,href:(R.location&&R.location.href)||'',frames:(function(){try{return R.frames.length;}catch(eb){return -1;}}())};};"
                    + "syncFrames();}"
                    + "R.__sg_setSpeed(" + spd + ");"
                    + "R.__sg_setEnable(" + (en ? "true" : "false") + ");"
                    + "if(R.__sg_syncFrames)R.__sg_syncFrames();"
                    + "try{return JSON.stringify(R.__sg_getState?R.__sg_getState():{});}catch(ed){return JSON.stringify({err:String(ed)});}"
                    + "}catch(ec){console.log('[Toolkit]sg',String(ec));}})()";
            // No window or decor view means there is no tree to search. This returns without a
            // retry, as the missing-activity case does.
            View root = top.getWindow() != null ? top.getWindow().getDecorView() : null;
            if (root == null) {
                Log.w("WebViewHook", "setSpeed skipped: decorView is null, activity=" + top.getClass().getName());
                return;
            }
            // In each page reached, setTimeout and setInterval delays are divided by spd with a 4
            // ms floor. For example, 1000 ms at spd 4 waits 250 ms, and 10 ms waits 4 ms. Missing,
            // negative or non-numeric delays become 4 ms, even while disabled, and a string
            // callback keeps its original delay. requestIdleCallback timeouts scale the same way.
            // Animation-frame callbacks receive the virtual performance.now value instead of the
            // browser's timestamp.
            int count = injectIntoViews(root, script);
            Log.i("WebViewHook", "setSpeed done: speed=" + spd + ", enabled=" + en + ", injectedWebViewCount=" + count
                    + ", activity=" + top.getClass().getName());
            Logger.log("WebViewHook", "setSpeed injectedWebViewCount=" + count + ", activity=" + top.getClass().getName());
            // A disabled call never retries. The script calls __sg_setSpeed before __sg_setEnable,
            // and __sg_setSpeed always starts the 50-round re-sync burst. A following
            // __sg_setEnable(false) clears it again, so disabling leaves no interval running.
            if (count == 0 && en) {
                scheduleRetry(root, 0);
            }
        } catch (Exception e) {
            // Covers the whole call, including injection and retry scheduling, so no failure
            // reaches the caller. The speed and flag are logged to tie the failure to its request.
            Log.e("WebViewHook", "setSpeed failed: speed=" + spd + ", enabled=" + en, e);
        }
    }
}
