package com.draveno.weathernotify;

/**
 * Figures for one part of a cell; area is in square kilometres and intensities in dBZ.
 */
public class WxCellStats {
    public int area;
    public int avgDbz;
    public int maxDbz;
    public double latitude;
    public double longitude;
    /**
     * Rank used by WxCellManager.getClosestCell: the highest score is taken as the closest cell.
     */
    public double score;
}
