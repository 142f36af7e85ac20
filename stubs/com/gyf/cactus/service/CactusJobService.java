// Stand-in for Cactus's CactusJobService (the library is not served): a plain JobService.
package com.gyf.cactus.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class CactusJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
