/*
 * Calibration request body; box number defaults to 1 and scale weight to 1000.
 */
package com.pelbevik.android.common.rest.body;

public class MaintenanceCalibrationBody {
    public int ScaleMeasure;
    public int ScaleEmpty;
    public int BoxNo = 1;
    public int ScaleWeight = 1000;
    public int Temperature;
}
