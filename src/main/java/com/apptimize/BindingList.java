package com.apptimize;

import java.util.HashMap;

/** A tracked component, as a map of its properties (serializable, so it can travel in a builder). */
class BindingList extends HashMap<String, Object> {
}
