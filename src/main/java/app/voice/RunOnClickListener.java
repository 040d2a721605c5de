/*
 * Click listener that runs the given Runnable on the thread delivering the click.
 */
package app.voice;

import android.view.View;

public final class RunOnClickListener implements View.OnClickListener {
    public final Runnable action;

    public RunOnClickListener(Runnable action) {
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        action.run();
    }
}
