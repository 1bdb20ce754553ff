package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's logo places (the SDK's own spelling). */
public enum LogoPosition {
    logoPostionleftBottom, logoPostionleftTop, logoPostionCenterBottom, logoPostionCenterTop,
    logoPostionRightBottom, logoPostionRightTop
}
