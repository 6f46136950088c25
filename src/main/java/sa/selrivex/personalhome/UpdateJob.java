/*
 * Refreshes the main, extra and news data in order on a worker thread, skipping the later steps
 * once the system stops the job.
 */
package sa.selrivex.personalhome;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class UpdateJob extends JobService {

    /**
     * Written by onStopJob and read by the worker thread.
     */
    volatile boolean stopped = false;

    @Override
    public boolean onStartJob(final JobParameters parameters) {
        stopped = false;

        new Thread(() -> {
            try {
                Data.refresh(UpdateJob.this);
            } catch (Exception ignored) {
                // a failed main refresh must not prevent the remaining refreshes
            } finally {
                if (!stopped)
                    ExtraData.refresh(UpdateJob.this, false);
                if (!stopped)
                    NewsData.refresh(UpdateJob.this, false);
                if (!stopped)
                    jobFinished(parameters, false);
            }
        }).start();

        // True keeps the job running until the thread calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        stopped = true;
        // True asks the scheduler to reschedule the stopped job.
        return true;
    }
}
