// Stand-in da camada Java do SDL (não é o código do SDL): só o que a MainActivity usa.
// O "SDL3" é esta própria classe; a biblioteca do jogo ("main") é o stand-in de stubs/native.
package org.libsdl.app;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected static RelativeLayout mLayout;
    protected static SDLSurface mSurface;
    protected static SDLClipboardHandler mClipboardHandler;

    public String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) {
            if (!lib.equals("SDL3")) System.loadLibrary(lib);
        }
        mSurface = new SDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
        mClipboardHandler = new SDLClipboardHandler();
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(mClipboardHandler);
    }

    public static native void onNativeTouch(int action, float x, float y);
    public static native void onNativeClipboardChanged();

    // A surface do jogo: entrega cada toque ao nativo.
    public static class SDLSurface extends SurfaceView implements View.OnTouchListener {
        public SDLSurface(Context context) {
            super(context);
            setOnTouchListener(this);
            setFocusable(true);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            onNativeTouch(event.getActionMasked(), event.getX(), event.getY());
            return true;
        }
    }

    // Ponte da área de transferência para o jogo.
    public static class SDLClipboardHandler implements ClipboardManager.OnPrimaryClipChangedListener {
        @Override
        public void onPrimaryClipChanged() {
            onNativeClipboardChanged();
        }
    }
}
