/*
 * Marker interface making implementers Serializable without adding any methods.
 */
package com.rallaria.srp.recorder;

import java.io.Serializable;

public interface SerializableRecord extends Serializable {

}
