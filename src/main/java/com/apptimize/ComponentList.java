/*
 * List of binding lists for a ViewTrackingManager that starts out holding the given root component
 * as element zero.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<BindingList> {
    final ViewTrackingManager owner;
    final BindingList rootComponent;

    ComponentList(ViewTrackingManager owner, BindingList rootComponent) {
        super();
        this.owner = owner;
        this.rootComponent = rootComponent;
        this.add(rootComponent);
    }
}
