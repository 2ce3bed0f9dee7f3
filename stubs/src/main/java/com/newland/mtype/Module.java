package com.newland.mtype;

/**
 * Stand-in for the Newland ME3x SDK's common type of a device's modules.
 */
public interface Module {
}
