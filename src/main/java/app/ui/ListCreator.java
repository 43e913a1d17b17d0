/*
 * Returns a new empty ArrayList for any key, suited to Map.computeIfAbsent.
 */
package app.ui;

import java.util.ArrayList;
import java.util.function.Function;

public final class ListCreator implements Function { @Override public Object apply(Object key){ return new ArrayList(); } }
