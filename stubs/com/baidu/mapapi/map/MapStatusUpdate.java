package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's camera change: a rule from the current camera and view size to the new one. */
public final class MapStatusUpdate {
    /** The rule of a camera change. */
    interface Rule {
        MapStatus apply(MapStatus current, int width, int height, float minZoom, float maxZoom);
    }

    final Rule rule;

    MapStatusUpdate(Rule rule) {
        this.rule = rule;
    }
}
