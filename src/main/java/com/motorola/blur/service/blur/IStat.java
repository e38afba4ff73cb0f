package com.motorola.blur.service.blur;

/** A running statistic that BlurServiceMother lists in its running stats. */
public interface IStat {
    /** One report line, or null while there is nothing to report. */
    String report(boolean dateFirst);
}
