package com.syvonix.lib.applet.modules.report.model;

parcelable ExtDataEventInfo;
