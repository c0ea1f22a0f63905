/*
 * Holds radius and full-cell stats with their valid time.
 */
package com.draveno.weathernotify;

import java.util.Date;

public class WxCell {

    public WxCellStats radius;
    public WxCellStats fullCell;
    public Date time;
}
