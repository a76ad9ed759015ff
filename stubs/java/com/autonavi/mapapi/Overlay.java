/*
 * Stand-in for the AutoNavi map SDK (com.autonavi.mapapi), which can't be had here: something
 * drawn over the map. This stand-in draws no overlays.
 */
package com.autonavi.mapapi;

public abstract class Overlay {
}
