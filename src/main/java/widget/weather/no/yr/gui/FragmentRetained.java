/*
 * Fragment kept across activity recreation that queues Runnables while it is not resumed and runs
 * them on its next onResume, so background work delivers results only to a usable UI.
 */
package widget.weather.no.yr.gui;

import android.app.Fragment;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FragmentRetained extends Fragment {
    private List<Runnable> runWhenResumed = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(runWhenResumed.size() == 0)
            return;
        List<Runnable> runWhenResumedNow = null;
        synchronized (runWhenResumed) {
            runWhenResumedNow = runWhenResumed;
            runWhenResumed = new ArrayList<>();
        }
        // Runs queued work in posting order; anything queued meanwhile goes into the fresh list.
        for(Runnable r : runWhenResumedNow)
            r.run();
    }

    /**
     * Runs r at once when resumed; otherwise r waits in runWhenResumed until the next onResume.
     */
    public void executeWhenResumed(Runnable r) {
        if(isResumed())
            r.run();
        else
            runWhenResumed.add(r);
    }
}
