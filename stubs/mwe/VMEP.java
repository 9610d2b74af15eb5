/*
 * Stand-in for the platform's VM extension object, which no package registry here
 * provides. This program only receives it and passes it along (to the canvas's
 * attach), never calling into it, so an empty class is all that is needed.
 */
package mwe;

public class VMEP {
}
