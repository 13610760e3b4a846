/*
 * Subtype of Otto's Bus with no extra behavior, giving the app's bus its own type.
 */
package com.norlaren.android.advisor.events;

import com.squareup.otto.Bus;

public class EventBus extends Bus {
}
