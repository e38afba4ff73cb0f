package com.motorola.blur.service.blur.mediamule;

import com.motorola.blur.service.blur.ErrorTranslator;

/**
 * done() is called once per run, after the job leaves GUS's map, so it may restart it.
 */
public interface IGusto {
    /** Callback that a job has been completed
     * 
     * @param job The job that has been completed
     * @param err If the job has been completed, then the error for the job
     */
    void done(GusJob job, ErrorTranslator.ErrorCodes err);
}
