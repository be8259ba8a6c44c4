// Stand-in for Cobblemon (not the real mod): event handler priority, highest runs first.
package com.cobblemon.mod.common.api;

public enum Priority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
