/*
 * Takes two doubles, such as a point's x and y, and returns one double.
 */
package app.ui;

public interface DoubleBinaryFunction { double evaluate(double a,double b); }
