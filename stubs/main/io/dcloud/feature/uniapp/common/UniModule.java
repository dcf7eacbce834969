package io.dcloud.feature.uniapp.common;

/** Stand-in for the uni-app runtime's base of plugin modules (DCloud's SDK, served by no registry). */
public abstract class UniModule {
}
