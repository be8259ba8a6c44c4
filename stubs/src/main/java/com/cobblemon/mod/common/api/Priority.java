// Stand-in for Cobblemon (not the real mod): event handler priority.
package com.cobblemon.mod.common.api;

public enum Priority { NORMAL }
