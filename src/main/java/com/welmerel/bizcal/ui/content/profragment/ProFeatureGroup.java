package com.welmerel.bizcal.ui.content.profragment;

import java.io.Serializable;

/**
 * A group of pro features whose details the Go-Pro screen shows.
 */
public class ProFeatureGroup implements Serializable {
}
