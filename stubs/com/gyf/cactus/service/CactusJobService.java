// Stand-in for Cactus's CactusJobService (the library is not served): a plain JobService.
package com.gyf.cactus.service;

import android.app.job.JobParameters;

public class CactusJobService extends android.app.job.JobService {
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
