/*
 * Empty base class; RecordRenderer extends it and inherits no members from it.
 */
package com.rallaria.srp.recorder;

public class RecorderBase {
}
