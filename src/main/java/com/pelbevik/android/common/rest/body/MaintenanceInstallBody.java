/*
 * Install request body; the stress-test flag starts true, and the compass and luxmeter readings
 * start at -1 until set.
 */
package com.pelbevik.android.common.rest.body;

public class MaintenanceInstallBody {

    public double Latitude;
    public double Longitude;
    public boolean PassStressTest = true;
    public String TypeFoundation;
    public int Compass = -1;
    public int Luxmeter = -1;
    public int StatusBattery;
    public int StatusSolar;
    public int StatusTemperature;
    public int StatusRtc;
}
