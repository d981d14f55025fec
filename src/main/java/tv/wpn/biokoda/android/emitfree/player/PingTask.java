/*
 * Background task that requests the first URL passed to it every two seconds until stop is called
 * or the sleep is interrupted. It always returns null.
 */
package tv.wpn.biokoda.android.emitfree.player;

import android.os.AsyncTask;

import tv.wpn.biokoda.android.emitfree.util.HttpUtil;

public final class PingTask extends AsyncTask {
    private boolean running = true;

    private Void pingLoop(String... urls){
        String url = urls[0];
        while(this.running){
            HttpUtil.getHttp(url);

            try{
                Thread.sleep(2000L);
            }
            catch(InterruptedException ex){
                ex.printStackTrace();
                // An interruption ends the loop, so the task finishes instead of pinging again.
                running = false;
            }
        }

        return null;
    }

    public final void stop(){
        this.running = false;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return this.pingLoop((String[]) params);
    }
}
